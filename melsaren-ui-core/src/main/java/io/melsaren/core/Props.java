package io.melsaren.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Props - typed declarative property definitions.
 *
 *  <pre>
 *  public class AlertBanner extends Component {
 *      public static final Props.Definition<String> MESSAGE =
 *          Props.required("message", String.class);
 *      public static final Props.Definition<String> TITLE =
 *          Props.with("title", String.class).defaultValue("Notice").build();
 *  }
 *  </pre>
 *
 *  {@code MESSAGE.read(inputs)} pulls the value from an inputs map,
 *  checking required, coercion or type, and default. */
public final class Props {
    private Props() {}

    /** Strong-typed prop definition. */
    public static final class Definition<T> {
        private final String name;
        private final Class<T> type;
        private final boolean required;
        private final T defaultValue;
        private final Function<Object, T> coerce;

        private Definition(Builder<T> b) {
            this.name = b.name; this.type = b.type; this.required = b.required;
            this.defaultValue = b.defaultValue; this.coerce = b.coerce;
        }

        public String name() { return name; }
        public Class<T> type() { return type; }
        public boolean required() { return required; }

        /**
         * A null inputs map, a missing key and a null value are all treated as missing.
         */
        public T read(Map<String, Object> inputs) {
            Object raw = inputs == null ? null : inputs.get(name);
            if (raw == null) {
                // Required wins over a default, so a required prop that has a default still throws
                // when it is missing.
                if (required) throw new IllegalArgumentException("Missing required prop: " + name);
                // This may be null when no default was set.
                return defaultValue;
            }
            // Coerce sees only non-null values, and its result skips the type check below.
            if (coerce != null) return coerce.apply(raw);
            // Use boxed types such as Integer.class. With int.class, isInstance never matches, so
            // every supplied value fails.
            if (!type.isInstance(raw)) {
                throw new IllegalArgumentException(
                    "Prop '" + name + "' expected " + type.getSimpleName() +
                    " but got " + raw.getClass().getSimpleName());
            }
            return type.cast(raw);
        }
    }

    public static final class Builder<T> {
        private final String name;
        private final Class<T> type;
        private boolean required;
        private T defaultValue;
        private Function<Object, T> coerce;

        Builder(String name, Class<T> type) {
            // A null name or type fails here rather than later in read.
            this.name = Objects.requireNonNull(name);
            this.type = Objects.requireNonNull(type);
        }

        public Builder<T> required(boolean r) { this.required = r; return this; }
        public Builder<T> defaultValue(T v)   { this.defaultValue = v; return this; }
        public Builder<T> coerce(Function<Object, T> fn) { this.coerce = fn; return this; }
        public Definition<T> build() { return new Definition<>(this); }
    }

    /** Convenience: required, with type check. */
    public static <T> Definition<T> required(String name, Class<T> type) {
        return new Builder<>(name, type).required(true).build();
    }

    /** Convenience: builder for optional props with default values. */
    public static <T> Builder<T> with(String name, Class<T> type) {
        return new Builder<>(name, type);
    }

    /** Collects definitions into a map keyed by prop name, in the given order. */
    public static Map<String, Definition<?>> map(Definition<?>... defs) {
        Map<String, Definition<?>> out = new LinkedHashMap<>();
        // When two definitions share a name, the later one replaces the earlier but keeps the
        // earlier one's position.
        for (Definition<?> d : defs) out.put(d.name(), d);
        return out;
    }
}
