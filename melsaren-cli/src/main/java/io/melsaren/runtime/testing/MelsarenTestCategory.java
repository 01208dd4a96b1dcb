package io.melsaren.runtime.testing;

/**
 * Checklist sections. Declaration order is the order of the Markdown sections.
 */
public enum MelsarenTestCategory {
    UNIT("unit", "Unit tests"),
    INTEGRATION("integration", "Integration tests"),
    DEVICE("device", "Device tests"),
    HARDWARE("hardware", "Hardware tests");

    private final String id;
    private final String label;

    MelsarenTestCategory(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }
}
