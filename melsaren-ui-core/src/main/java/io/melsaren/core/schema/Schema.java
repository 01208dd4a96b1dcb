/*
 * Composable validators that check loosely typed values, such as map-based view models, and report
 * problems as a list of messages instead of throwing. Each concrete schema is set up through
 * fluent methods that change and return the same instance. validate then checks the value:
 * ObjectSchema looks each declared key up in a Map, passes the entry to that field's schema and
 * prefixes any messages with the key. An empty list means the value passed. Null passes string and
 * number schemas marked optional but always fails ObjectSchema.
 */
package io.melsaren.core.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Zod-style schemas for validating view models.
 *
 * <pre>{@code
 * Schema.ObjectSchema bookSchema = Schemas.object()
 *     .field("id",     Schemas.string().min(1))
 *     .field("title",  Schemas.string().min(1).max(200))
 *     .field("price",  Schemas.number().min(0))
 *     .field("inStock",Schemas.string().optional());
 *
 * List<String> errors = bookSchema.validate(book);
 * }</pre>
 */
public abstract class Schema<T> {

    /** Returns the list of validation errors. Empty list = valid. */
    public abstract List<String> validate(Object value);

    /** Convenience for {@code validate(value).isEmpty()}. */
    public final boolean isValid(Object value) { return validate(value).isEmpty(); }

    // ---------------------- Concrete primitives ----------------------

    public static final class StringSchema extends Schema<String> {
        /**
         * A null bound means no limit; bounds are compared with String.length(), which counts
         * UTF-16 chars.
         */
        private Integer min;
        private Integer max;
        private boolean required = true;
        /**
         * rules and ruleMessages are parallel lists that match keeps in step, so message i belongs
         * to rule i.
         */
        private final List<Predicate<String>> rules = new ArrayList<>();
        private final List<String> ruleMessages = new ArrayList<>();

        public StringSchema min(int n) { this.min = n; return this; }
        public StringSchema max(int n) { this.max = n; return this; }
        public StringSchema optional() { this.required = false; return this; }
        public StringSchema match(Pattern p) {
            // matches() needs the whole string to match, so "[a-z]+" rejects "ab1".
            rules.add(s -> p.matcher(s).matches());
            ruleMessages.add("must match " + p.pattern());
            return this;
        }

        @Override
        public List<String> validate(Object value) {
            List<String> errs = new ArrayList<>();
            // Null is handled before the type check, so an optional schema passes null without
            // running any rule.
            if (value == null) {
                if (required) errs.add("required");
                return errs;
            }
            if (!(value instanceof String s)) {
                errs.add("must be a string");
                return errs;
            }
            // Every check runs and adds its own message; for example, min(5) plus match("\\d+") on
            // "abc" yields two errors.
            if (min != null && s.length() < min) errs.add("must be at least " + min + " chars");
            if (max != null && s.length() > max) errs.add("must be at most " + max + " chars");
            for (int i = 0; i < rules.size(); i++) {
                if (!rules.get(i).test(s)) errs.add(ruleMessages.get(i));
            }
            return errs;
        }
    }

    public static final class NumberSchema extends Schema<Number> {
        private Double min;
        private Double max;
        private boolean required = true;

        public NumberSchema min(double n) { this.min = n; return this; }
        public NumberSchema max(double n) { this.max = n; return this; }
        public NumberSchema optional() { this.required = false; return this; }

        @Override
        public List<String> validate(Object value) {
            List<String> errs = new ArrayList<>();
            if (value == null) {
                if (required) errs.add("required");
                return errs;
            }
            if (!(value instanceof Number n)) {
                errs.add("must be a number");
                return errs;
            }
            // Any Number subclass is accepted and compared through doubleValue, so Integer 3
            // passes min(0).
            double d = n.doubleValue();
            // The bound prints as a double, so min(0) reports "must be >= 0.0".
            if (min != null && d < min) errs.add("must be >= " + min);
            if (max != null && d > max) errs.add("must be <= " + max);
            return errs;
        }
    }

    public static final class ObjectSchema extends Schema<Map<String, Object>> {
        /**
         * The LinkedHashMap keeps declaration order, so errors come out in field order; declaring
         * a name again replaces its schema.
         */
        private final Map<String, Schema<?>> shape = new LinkedHashMap<>();

        public ObjectSchema field(String name, Schema<?> schema) {
            shape.put(name, schema);
            return this;
        }

        @Override
        public List<String> validate(Object value) {
            List<String> errs = new ArrayList<>();
            // Null or any non-Map value fails at once with a single message.
            if (!(value instanceof Map<?, ?> m)) {
                errs.add("must be an object");
                return errs;
            }
            for (var e : shape.entrySet()) {
                // A missing key yields null, so a required field reports "title: required" and an
                // optional one passes. Map keys not in the shape are ignored. Nested objects stack
                // prefixes, e.g. "author: name: required".
                List<String> sub = e.getValue().validate(m.get(e.getKey()));
                for (String err : sub) errs.add(e.getKey() + ": " + err);
            }
            return errs;
        }
    }
}
