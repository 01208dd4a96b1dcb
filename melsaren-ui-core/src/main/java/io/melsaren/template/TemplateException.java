package io.melsaren.template;

/**
 * A template that cannot be parsed, evaluated or rendered.
 */
public class TemplateException extends RuntimeException {
    public TemplateException(String message) {
        super(message);
    }

    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
