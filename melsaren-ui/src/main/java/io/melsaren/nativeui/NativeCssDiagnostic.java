package io.melsaren.nativeui;

/**
 * One CSS finding: severity ("warning"), the element tag, the kind (class, bound-class, style or
 * bound-style), the offending value and a message. Null texts become "".
 */
public record NativeCssDiagnostic(
    String severity,
    String tag,
    String kind,
    String value,
    String message
) {
    public NativeCssDiagnostic {
        severity = severity == null ? "" : severity.trim();
        tag = tag == null ? "" : tag;
        kind = kind == null ? "" : kind;
        value = value == null ? "" : value;
        message = message == null ? "" : message;
    }

    public boolean warning() {
        return "warning".equals(severity);
    }
}
