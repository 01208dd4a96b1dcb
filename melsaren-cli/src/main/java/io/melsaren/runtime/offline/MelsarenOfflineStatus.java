package io.melsaren.runtime.offline;

/**
 * Result of one offline-first metric. The id goes to the report JSON and the label to the Markdown.
 */
public enum MelsarenOfflineStatus {
    PASS("pass", "Pass"),
    PENDING("pending", "Pending"),
    FAIL("fail", "Fail");

    private final String id;
    private final String label;

    MelsarenOfflineStatus(String id, String label) {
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
