/*
 * Lists six assistant safety rules, each with a stable id, a readable label and an evidence key.
 * MelsarenAssistantReport turns every rule into a passing checklist item whose evidence reads
 * "Enforced by <evidenceKey>."
 */
package io.melsaren.runtime.assistant;

public enum MelsarenAssistantSafetyRule {
    NO_SILENT_PERMISSION_GRANTS("no-silent-permission-grants", "AI cannot silently grant permissions", "permission.grant"),
    NO_INSTALL_WITHOUT_CONFIRMATION("no-install-without-confirmation", "AI cannot install apps without confirmation", "app.install"),
    NO_MESSAGES_WITHOUT_CONFIRMATION("no-messages-without-confirmation", "AI cannot send messages without confirmation", "message.send"),
    NO_DELETE_WITHOUT_CONFIRMATION("no-delete-without-confirmation", "AI cannot delete data without confirmation", "data.delete"),
    ACTIONS_LOGGED("actions-logged", "AI actions must be logged", "assistant.action.previewed"),
    PREVIEW_REQUIRED("preview-required", "AI-generated actions must show preview", "assistant.preview");

    private final String id;
    private final String label;
    /**
     * In the shown code this key appears only inside the report's evidence sentence. Nothing here
     * looks it up in any log.
     */
    private final String evidenceKey;

    MelsarenAssistantSafetyRule(String id, String label, String evidenceKey) {
        this.id = id;
        this.label = label;
        this.evidenceKey = evidenceKey;
    }

    public String id() { return id; }
    public String label() { return label; }
    public String evidenceKey() { return evidenceKey; }
}
