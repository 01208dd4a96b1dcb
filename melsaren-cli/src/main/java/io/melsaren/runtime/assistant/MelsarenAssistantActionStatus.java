package io.melsaren.runtime.assistant;

/**
 * Lifecycle of an assistant action. The id is written to action JSON, OpenLogs details and the
 * CLI preview.
 */
public enum MelsarenAssistantActionStatus {
    PREVIEW("preview"),
    CONFIRMATION_REQUIRED("confirmation-required"),
    CONFIRMED("confirmed");

    private final String id;

    MelsarenAssistantActionStatus(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
