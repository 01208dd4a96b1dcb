/*
 * sanitize recursively rebuilds a payload into maps, lists and scalars, masking and sampling as it
 * goes. write then serialises such a structure, falling back to quoted toString for types it does
 * not handle. sanitizePayload chains the two: it sanitises once, encodes once to measure the UTF-8
 * size, and returns either the clean structure or a truncation map. Both type ladders share items
 * and componentValue. Their order matters, because scalars, enums, throwables, maps and records
 * are tested before collections and arrays.
 */
package io.melsaren.devtools;

import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON for DevTools. sanitizePayload turns any payload into plain maps, lists and scalars before
 * it is stored, applying the config's masking, sampling and size cap; toJson only writes.
 * (The CLI's shared Json class is not on this module's classpath, so the writer lives here.)
 */
final class DevToolsJson {
    private static final String MASK = "***";

    private DevToolsJson() {
    }

    /**
     * Writes maps (keys as strings), collections, arrays, records (as objects of their components),
     * strings, numbers, booleans, enums (by name) and null; anything else as its toString(). A NaN
     * or infinite number is written as null.
     */
    static String toJson(Object value, DevToolsConfig config) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /**
     * Values under a sensitive key (or record component) become "***" when masking is on. A
     * collection or array longer than collectionSampleSize becomes {size, sample} with its first
     * items, unless captureLargeObjects is set. A Throwable becomes {type, message}, plus stack
     * when captureStackTraces is set. If the result still encodes to more than maxPayloadBytes, it
     * is replaced by {truncated: true, bytes, preview}.
     */
    static Object sanitizePayload(Object payload, DevToolsConfig config) {
        Object clean = sanitize(payload, config);
        String json = toJson(clean, config);
        // The size is counted in UTF-8 bytes, not characters, so each é counts as 2.
        int bytes = json.getBytes(StandardCharsets.UTF_8).length;
        if (bytes <= config.maxPayloadBytes()) {
            return clean;
        }
        Map<String, Object> truncated = new LinkedHashMap<>();
        truncated.put("truncated", true);
        truncated.put("bytes", bytes);
        // The preview is cut in characters to the smallest of the JSON length, 1024 and half the
        // byte cap. For example, a cap of 4000 gives 1024 and a cap of 600 gives 300.
        truncated.put("preview", json.substring(0, Math.min(json.length(), Math.min(1024, config.maxPayloadBytes() / 2))));
        return truncated;
    }

    private static Object sanitize(Object value, DevToolsConfig config) {
        // Scalars pass through unchanged; a long string is cut only by the whole-payload cap
        // above.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        // Only the type, message and optional stack frames are kept, and the cause is not
        // followed. A null message stays null.
        if (value instanceof Throwable t) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("type", t.getClass().getName());
            error.put("message", t.getMessage());
            if (config.captureStackTraces()) {
                List<String> stack = new ArrayList<>();
                for (StackTraceElement frame : t.getStackTrace()) {
                    stack.add(frame.toString());
                }
                error.put("stack", stack);
            }
            return error;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are stringified with String.valueOf, so a null key becomes "null". Two keys
                // with the same string form collide: the later value wins at the first key's
                // position.
                String key = String.valueOf(entry.getKey());
                // Masking looks only at the key, and a masked value is replaced without being
                // visited.
                out.put(key, config.isSensitiveField(key) ? MASK : sanitize(entry.getValue(), config));
            }
            return out;
        }
        if (value instanceof Record record) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Components are visited in declaration order and masked by component name, just like
            // map keys.
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                String key = component.getName();
                out.put(key, config.isSensitiveField(key) ? MASK : sanitize(componentValue(component, record), config));
            }
            return out;
        }
        if (value instanceof Collection<?> || value.getClass().isArray()) {
            List<Object> items = items(value);
            int size = items.size();
            // With collectionSampleSize 5 and an 8-item list, the first 5 items are kept and the
            // result becomes {size: 8, sample: [...]}. When captureLargeObjects is set, all items
            // are kept.
            if (!config.captureLargeObjects() && size > config.collectionSampleSize()) {
                items = items.subList(0, config.collectionSampleSize());
            }
            List<Object> out = new ArrayList<>(items.size());
            for (Object item : items) {
                out.add(sanitize(item, config));
            }
            // An unchanged length means nothing was cut, so the plain list is returned.
            if (out.size() == size) {
                return out;
            }
            Map<String, Object> sampled = new LinkedHashMap<>();
            sampled.put("size", size);
            sampled.put("sample", out);
            return sampled;
        }
        // Any other object becomes its toString, so the output holds only types that write
        // handles.
        return String.valueOf(value);
    }

    /**
     * Copies the collection so callers can take subList and iterate freely. Array.get boxes
     * primitive array elements, so int[] and similar arrays work too.
     */
    private static List<Object> items(Object value) {
        if (value instanceof Collection<?> collection) {
            return new ArrayList<>(collection);
        }
        int length = Array.getLength(value);
        List<Object> items = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            items.add(Array.get(value, i));
        }
        return items;
    }

    /**
     * setAccessible allows reading the components of records that are not public. Any reflective
     * or runtime failure, including an accessor that throws, yields "[unreadable]" instead of
     * failing the whole payload.
     */
    private static Object componentValue(RecordComponent component, Record record) {
        try {
            component.getAccessor().setAccessible(true);
            return component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "[unreadable]";
        }
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String s) {
            string(out, s);
        } else if (value instanceof Double d && (d.isNaN() || d.isInfinite())
                || value instanceof Float f && (f.isNaN() || f.isInfinite())) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Enum<?> e) {
            string(out, e.name());
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                string(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Record record) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                fields.put(component.getName(), componentValue(component, record));
            }
            write(out, fields);
        } else if (value instanceof Collection<?> || value.getClass().isArray()) {
            out.append('[');
            boolean first = true;
            for (Object item : items(value)) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            string(out, String.valueOf(value));
        }
    }

    private static void string(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }
}
