/*
 * Splits raw command-line tokens into options and positional values. Options are read by linear
 * scan, accepting either "--name value" or "--name=value", and the first match wins. The token
 * list is fixed when the object is built.
 */
package io.melsaren.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Args {
    private final List<String> values;

    Args(String[] values) {
        this.values = List.copyOf(Arrays.asList(values));
    }

    int size() {
        return values.size();
    }

    String get(int index) {
        return values.get(index);
    }

    boolean has(String name) {
        return values.contains(name);
    }

    /**
     * Takes the next token as the value when the name stands alone. When the name is the last
     * token, this throws a CliException instead of returning the fallback.
     */
    String option(String name, String fallback) {
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            if (value.equals(name)) {
                if (i + 1 >= values.size()) {
                    throw new CliException("Missing value for " + name);
                }
                return values.get(i + 1);
            }
            if (value.startsWith(name + "=")) {
                return value.substring(name.length() + 1);
            }
        }
        return fallback;
    }

    /**
     * Drops every "--" token and, when it lacks "=", the token after it as its value. For example,
     * ["create","app","--package","x"] from offset 1 gives ["app"].
     */
    List<String> positionalFrom(int offset) {
        List<String> result = new ArrayList<>();
        for (int i = offset; i < values.size(); i++) {
            String value = values.get(i);
            if (value.startsWith("--")) {
                if (!value.contains("=")) {
                    i++;
                }
                continue;
            }
            result.add(value);
        }
        return result;
    }
}
