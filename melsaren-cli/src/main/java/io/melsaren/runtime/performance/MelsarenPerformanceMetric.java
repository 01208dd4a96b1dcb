/*
 * Holds the result of one checklist item: its status, an actual value compared with a target in a
 * unit, and free-text evidence, command and notes. The compact constructor trims and validates
 * every field, so the factories and direct callers get the same guarantees. passOrFail derives the
 * status by comparing numbers, pass records an enabled feature as 1 of 1 "enabled", and pending
 * uses -1 as the actual value, meaning not measured.
 */
package io.melsaren.runtime.performance;

public record MelsarenPerformanceMetric(
        String id,
        String name,
        MelsarenPerformanceStatus status,
        long actual,
        long target,
        String unit,
        String evidence,
        String command,
        String notes
) {
    /**
     * Null text fields become empty strings, a blank id or name throws IllegalArgumentException,
     * and a null status becomes PENDING instead of failing.
     */
    public MelsarenPerformanceMetric {
        id = normalizeId(id);
        name = requireText(name, "name");
        status = status == null ? MelsarenPerformanceStatus.PENDING : status;
        unit = normalize(unit);
        evidence = normalize(evidence);
        command = normalize(command);
        notes = normalize(notes);
    }

    public boolean passed() {
        return status == MelsarenPerformanceStatus.PASS;
    }

    public static MelsarenPerformanceMetric passOrFail(String id,
                                                      String name,
                                                      long actual,
                                                      long target,
                                                      String unit,
                                                      String evidence,
                                                      String command,
                                                      String notes) {
        // An actual value equal to the target counts as a pass.
        return new MelsarenPerformanceMetric(
                id,
                name,
                actual <= target ? MelsarenPerformanceStatus.PASS : MelsarenPerformanceStatus.FAIL,
                actual,
                target,
                unit,
                evidence,
                command,
                notes
        );
    }

    public static MelsarenPerformanceMetric pass(String id,
                                                String name,
                                                String evidence,
                                                String command,
                                                String notes) {
        // The 1-of-1 "enabled" values let the Markdown report print an actual and a target the
        // same way it does for numeric metrics.
        return new MelsarenPerformanceMetric(id, name, MelsarenPerformanceStatus.PASS, 1L, 1L, "enabled", evidence, command, notes);
    }

    public static MelsarenPerformanceMetric pending(String id,
                                                   String name,
                                                   long target,
                                                   String unit,
                                                   String evidence,
                                                   String command,
                                                   String notes) {
        // The -1 actual value is skipped by the report's Markdown, which prints only non-negative
        // actual values, but it still appears in the JSON.
        return new MelsarenPerformanceMetric(id, name, MelsarenPerformanceStatus.PENDING, -1L, target, unit, evidence, command, notes);
    }

    private static String normalizeId(String value) {
        String normalized = requireText(value, "id");
        // The id must be lowercase letters or digits in segments joined by single '.', '_' or '-'
        // characters. "app-bundle-size-limit" is accepted; "App-Size", "a--b", "-a" and "a." are
        // rejected. The check runs after trimming, so surrounding spaces are allowed.
        if (!normalized.matches("[a-z0-9]+(?:[._-][a-z0-9]+)*")) {
            throw new IllegalArgumentException("Invalid performance metric id: " + value);
        }
        return normalized;
    }

    private static String requireText(String value, String field) {
        String normalized = normalize(value);
        // Whitespace-only text counts as missing, because it is trimmed to empty first.
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Missing performance metric " + field);
        }
        return normalized;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
