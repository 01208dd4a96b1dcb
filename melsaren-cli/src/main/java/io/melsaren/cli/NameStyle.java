/*
 * Turns free-form input into the names a generated project needs: class and member names,
 * kebab-case artifact names, titles and package names, plus two format checks. Most converters
 * start from words, which splits input into tokens, and the ones that produce identifiers finish
 * in safeJavaIdentifier. Bad input raises CliException.
 */
package io.melsaren.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class NameStyle {
    private NameStyle() {
    }

    /**
     * Capitalises each token and joins the tokens, so "my-app name" gives MyAppName. Tokens hold
     * only ASCII letters and digits, so only a leading digit needs fixing, as in "2fa" becoming
     * J2fa.
     */
    static String pascal(String raw) {
        List<String> words = words(raw);
        if (words.isEmpty()) {
            throw new CliException("Name must contain at least one letter or digit.");
        }
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            out.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                out.append(word.substring(1));
            }
        }
        return safeJavaIdentifier(out.toString(), true);
    }

    /**
     * The J added for a leading digit becomes j here, so "2fa" gives j2fa.
     */
    static String camel(String raw) {
        String pascal = pascal(raw);
        return Character.toLowerCase(pascal.charAt(0)) + pascal.substring(1);
    }

    /**
     * A run of capitals with no lowercase letter before it stays one word, so "HTTPServer" gives
     * httpserver while "myApp" gives my-app.
     */
    static String kebab(String raw) {
        List<String> words = words(raw);
        if (words.isEmpty()) {
            throw new CliException("Name must contain at least one letter or digit.");
        }
        return String.join("-", words).toLowerCase(Locale.ROOT);
    }

    static String artifact(String raw) {
        return kebab(raw);
    }

    /**
     * Unlike pascal this does not throw: input with no letters or digits, even null, is returned
     * unchanged.
     */
    static String title(String raw) {
        List<String> words = words(raw);
        if (words.isEmpty()) {
            return raw;
        }
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                out.append(word.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * Each dot-separated segment keeps only letters, digits and underscores, and segments left
     * empty are dropped, with app as the fallback. For example, "My-Co.1app" becomes myco.j1app.
     */
    static String packageName(String raw) {
        if (raw == null || raw.isBlank()) {
            return "app";
        }
        String[] parts = raw.trim().toLowerCase(Locale.ROOT).split("\\.");
        List<String> cleaned = new ArrayList<>();
        for (String part : parts) {
            StringBuilder token = new StringBuilder();
            for (char ch : part.toCharArray()) {
                if (Character.isLetterOrDigit(ch) || ch == '_') {
                    token.append(ch);
                }
            }
            if (!token.isEmpty()) {
                cleaned.add(safeJavaIdentifier(token.toString(), false));
            }
        }
        return cleaned.isEmpty() ? "app" : String.join(".", cleaned);
    }

    static String packageSegment(String raw) {
        return safeJavaIdentifier(kebab(raw).replace('-', '_'), false).toLowerCase(Locale.ROOT);
    }

    /**
     * With suffix Service, "user" gives UserService and "UserService" stays unchanged.
     */
    static String withSuffix(String raw, String suffix) {
        String name = pascal(raw);
        return name.endsWith(suffix) ? name : name + suffix;
    }

    static String requirePackageId(String raw, String label) {
        if (raw == null || !raw.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+")) {
            throw new CliException(label + " must be a reverse-DNS id like com.example.app, got: " + raw);
        }
        return raw;
    }

    static String requireCoordinate(String raw, String label) {
        if (raw == null || !raw.matches("[A-Za-z0-9_.-]+")) {
            throw new CliException(label + " may only contain letters, digits, '.', '-', '_', got: " + raw);
        }
        return raw;
    }

    /**
     * Splits at lowercase-to-uppercase boundaries and at runs of anything but ASCII letters and
     * digits, then lowercases only the first character of each token. Null or blank input gives an
     * empty list.
     */
    private static List<String> words(String raw) {
        String normalized = raw == null ? "" : raw.trim()
                .replaceAll("([a-z])([A-Z])", "$1 $2");
        String[] split = normalized.split("[^A-Za-z0-9]+");
        List<String> words = new ArrayList<>();
        for (String part : split) {
            if (!part.isBlank()) {
                String cleaned = part.substring(0, 1).toLowerCase(Locale.ROOT) + part.substring(1);
                words.add(cleaned);
            }
        }
        return words;
    }

    /**
     * Prefixes J for class names, or j otherwise, when the first character cannot start an
     * identifier, then turns each character that is illegal in an identifier into an underscore.
     */
    private static String safeJavaIdentifier(String value, boolean className) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (i == 0 && !Character.isJavaIdentifierStart(ch)) {
                out.append(className ? 'J' : 'j');
            }
            out.append(Character.isJavaIdentifierPart(ch) ? ch : '_');
        }
        return out.toString();
    }
}
