package io.melsaren.runtime.testing;

/**
 * One checklist row. Text fields are trimmed and never null, because the checklist tests them with
 * isBlank() and escapes them without a null check.
 */
public record MelsarenTestItem(
        String id,
        MelsarenTestCategory category,
        String name,
        MelsarenTestCoverage coverage,
        String evidence,
        String command,
        String notes
) {
    /**
     * Id, category and name are required. A null coverage is taken as AUTOMATED.
     */
    public MelsarenTestItem {
        id = normalize(id);
        if (id.isBlank()) {
            throw new IllegalArgumentException("Missing test item id");
        }
        if (category == null) {
            throw new IllegalArgumentException("Missing test item category: " + id);
        }
        name = normalize(name);
        if (name.isBlank()) {
            throw new IllegalArgumentException("Missing test item name: " + id);
        }
        coverage = coverage == null ? MelsarenTestCoverage.AUTOMATED : coverage;
        evidence = normalize(evidence);
        command = normalize(command);
        notes = normalize(notes);
    }

    /**
     * Automated and emulator-backed items count as automated; lab items do not.
     */
    public boolean automated() {
        return coverage.automated();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
