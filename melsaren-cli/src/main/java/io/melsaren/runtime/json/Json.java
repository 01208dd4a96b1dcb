/*
 * Turns JSON text into plain Java collections and back. Parsing runs a recursive-descent Reader
 * whose single cursor, pos, every reading method advances, and parse then checks that only white
 * space is left. Writing walks the same shapes recursively into one StringBuilder, so a parse
 * followed by write compacts a document to one line in its original key order. Each field lookup
 * parses the whole text again through tryParse, which turns blank or malformed input into null, so
 * those lookups fall back instead of throwing, and a caller reading several fields pays one parse
 * per field.
 */
package io.melsaren.runtime.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared JSON reader and writer behind the package-level *Json helpers of the runtime and the
 * CLI's config files. Values parse to LinkedHashMap, List, String, Long, Double, Boolean or null.
 * Lookups read top-level keys of an object and return "", the fallback or null when a key is absent
 * or of another type; only parse and requireObject throw, with IllegalArgumentException, which the
 * package helpers turn into their own exception types.
 */
public final class Json {
    private Json() {
    }

    /** Escapes a string for use between JSON quotes; null gives "". */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        // The eight extra chars of capacity leave room for a few escapes before the builder has to
        // grow.
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // Other control chars below 0x20 have no short escape, so each becomes a
                    // backslash, the letter u and four lowercase hex digits; char 0x1f, for
                    // example, is written with the digits 001f. Chars from 0x20 up, non-ASCII
                    // included, pass through unchanged.
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    /** Parses one JSON value; trailing text other than white space is an error. */
    public static Object parse(String json) {
        if (json == null) {
            throw new IllegalArgumentException("JSON text is missing");
        }
        Reader reader = new Reader(json);
        Object value = reader.value();
        // Trailing white space is allowed; any other leftover char means the text held junk or a
        // second value after the first, e.g. "{} x" parses {} and then fails at offset 3.
        reader.skipSpace();
        if (reader.pos < json.length()) {
            throw reader.error("unexpected text after the JSON value");
        }
        return value;
    }

    /** Parses a JSON object; anything else is an error. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String json) {
        Object value = parse(json);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("expected a JSON object");
        }
        return (Map<String, Object>) value;
    }

    /** Writes a value compactly: maps, lists, strings, numbers, booleans and null; others as strings. */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append('"').append(escape(String.valueOf(entry.getKey()))).append("\":");
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable<?> items) {
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Boolean || value instanceof Number) {
            out.append(value);
        } else {
            // Anything else, e.g. an enum or a Path, becomes the quoted and escaped text of
            // String.valueOf.
            out.append('"').append(escape(String.valueOf(value))).append('"');
        }
    }

    /** A top-level string field, or "" when the text is no object or the field is absent. */
    public static String string(String json, String key) {
        // field gives null for an absent key, a JSON null, a non-object text or a bad text alike,
        // and all of these read as "".
        return field(json, key) instanceof String text ? text : "";
    }

    /** The first string field of that name at any depth (document order), or the fallback. */
    public static String firstString(String json, String key, String fallback) {
        // Unlike the other lookups, this searches every depth through first, not only the top
        // level.
        Object found = first(tryParse(json), key);
        return found instanceof String text ? text : fallback;
    }

    public static boolean bool(String json, String key, boolean fallback) {
        return field(json, key) instanceof Boolean flag ? flag : fallback;
    }

    private static long longValue(String json, String key, long fallback) {
        // Any Number narrows through longValue, so a Double 2.9 reads as 2.
        return field(json, key) instanceof Number number ? number.longValue() : fallback;
    }

    public static int integer(String json, String key, int fallback) {
        // The cast keeps only the low 32 bits, so a stored long outside int range wraps around
        // instead of failing.
        return (int) longValue(json, key, fallback);
    }

    /** A top-level object field as compact JSON text, or "" when absent. */
    public static String objectField(String json, String key) {
        // The nested object is written again, so the returned text is compact even when the source
        // was indented.
        return field(json, key) instanceof Map<?, ?> map ? write(map) : "";
    }

    /** A top-level array field as compact JSON text, or "" when absent. */
    public static String arrayField(String json, String key) {
        return field(json, key) instanceof List<?> list ? write(list) : "";
    }

    /** The string items of a top-level array field; other items are skipped. */
    public static List<String> stringArray(String json, String key) {
        List<String> result = new ArrayList<>();
        if (field(json, key) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String text) {
                    result.add(text);
                }
            }
        }
        return result;
    }

    /** Each object of a JSON array text as compact JSON text; a blank or bad text gives none. */
    public static List<String> objectArray(String arrayJson) {
        List<String> result = new ArrayList<>();
        if (tryParse(arrayJson) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?>) {
                    // Items that are not objects are dropped, so result positions can differ from
                    // the array's indices.
                    result.add(write(item));
                }
            }
        }
        return result;
    }

    public static String stringArrayJson(List<String> values) {
        // A null list is written as [].
        return write(values == null ? List.of() : values);
    }

    /** Checks that the text is one JSON object and returns it compacted to a single line. */
    public static String requireObject(String json, String label) {
        Object value;
        try {
            value = parse(json);
        } catch (IllegalArgumentException e) {
            // The parse message, with its offset, follows the label, e.g. "config must be valid
            // JSON: expected ':' at offset 7".
            throw new IllegalArgumentException(label + " must be valid JSON: " + e.getMessage());
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException(label + " must be a JSON object");
        }
        return write(value);
    }

    private static Object field(String json, String key) {
        return tryParse(json) instanceof Map<?, ?> map ? map.get(key) : null;
    }

    private static Object tryParse(String json) {
        // Blank text is reported as absent here, before parse could fail on it with "unexpected
        // end of JSON".
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return parse(json);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Depth first in insertion order, and within each entry the key is checked before its value is
     * searched, so {"a":{"id":"x"},"id":"y"} gives "x".
     */
    private static Object first(Object node, String key) {
        if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // A matching key whose value is not a string does not end the search; the walk
                // goes on into that value.
                if (key.equals(entry.getKey()) && entry.getValue() instanceof String) {
                    return entry.getValue();
                }
                Object nested = first(entry.getValue(), key);
                if (nested != null) {
                    return nested;
                }
            }
        } else if (node instanceof List<?> list) {
            for (Object item : list) {
                Object nested = first(item, key);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Holds the text and one cursor. Every method starts at pos and leaves pos just past what it
     * consumed, which is how object and array hand over to value and take back control.
     */
    private static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + pos);
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Dispatches on the first char after white space; true, false and null are matched by
         * prefix, and anything else is left to number, which rejects a char that cannot start a
         * number.
         */
        Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end of JSON");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                return object();
            }
            if (c == '[') {
                return array();
            }
            if (c == '"') {
                return string();
            }
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            return number();
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            // Steps over the '{' that value saw.
            pos++;
            skipSpace();
            // The empty object is handled before the loop because the loop demands a field name
            // first.
            if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != '"') {
                    throw error("expected a field name");
                }
                String key = string();
                skipSpace();
                expect(':');
                // A duplicate key overwrites the earlier value but keeps the first key's position
                // in the LinkedHashMap.
                map.put(key, value());
                skipSpace();
                // A comma continues, anything else must close the object; so a trailing comma
                // before '}' fails with "expected a field name".
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                    continue;
                }
                expect('}');
                return map;
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            // Steps over '['.
            pos++;
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return list;
            }
            while (true) {
                // A trailing comma before ']' sends ']' to value, which fails in number with
                // "unexpected character ']'".
                list.add(value());
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                    continue;
                }
                expect(']');
                return list;
            }
        }

        private void expect(char c) {
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw error("expected '" + c + "'");
            }
            pos++;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            // Steps over the opening quote.
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                // A backslash as the last char breaks out to the unterminated-string error.
                if (pos >= text.length()) {
                    break;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (pos + 4 > text.length()) {
                            throw error("bad unicode escape");
                        }
                        try {
                            // Each escape yields one char, so a character outside the basic plane
                            // arrives as two escapes whose chars are appended in order.
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad unicode escape");
                        }
                        pos += 4;
                    }
                    // Any other escaped char stands for itself, which covers the quote, the
                    // backslash and the slash.
                    default -> out.append(e);
                }
            }
            throw error("unterminated string");
        }

        private Object number() {
            int start = pos;
            // Collects a run of number chars without checking their order; parseLong or
            // parseDouble then rejects a bad run such as "1-2".
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String raw = text.substring(start, pos);
            if (raw.isEmpty()) {
                // pos is still inside the text here, since value has already checked for the end,
                // so charAt names the offending char.
                throw error("unexpected character '" + text.charAt(pos) + "'");
            }
            try {
                // A dot or exponent picks Double, so "1e3" reads as 1000.0 and "42" as the Long
                // 42; a run too large for a long, such as 20 digits, fails as a bad number.
                if (raw.contains(".") || raw.contains("e") || raw.contains("E")) {
                    return Double.parseDouble(raw);
                }
                return Long.parseLong(raw);
            } catch (NumberFormatException e) {
                throw error("bad number '" + raw + "'");
            }
        }
    }
}
