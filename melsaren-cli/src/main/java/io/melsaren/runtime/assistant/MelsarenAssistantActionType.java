/*
 * List of assistant action kinds, each with an id written into JSON, a display label, the
 * capability it counts under and whether it needs explicit confirmation. MelsarenAssistantAction
 * forces confirmation on for the flagged types, and MelsarenAssistantPolicy.inferType maps prompts
 * to these constants.
 */
package io.melsaren.runtime.assistant;

public enum MelsarenAssistantActionType {
    OPEN_APP("open-app", "Open app", MelsarenAssistantCapability.OPEN_APPS, false),
    CREATE_NOTE("create-note", "Create note", MelsarenAssistantCapability.CREATE_NOTES, false),
    SUMMARIZE_NOTES("summarize-notes", "Summarize notes", MelsarenAssistantCapability.SUMMARIZE_NOTES, false),
    SEARCH_FILES("search-files", "Search files", MelsarenAssistantCapability.SEARCH_FILES, false),
    CREATE_TASK("create-task", "Create task", MelsarenAssistantCapability.CREATE_TASKS, false),
    EXPLAIN_PERMISSIONS("explain-permissions", "Explain permissions", MelsarenAssistantCapability.EXPLAIN_PERMISSIONS, false),
    SUGGEST_APP_ACTIONS("suggest-app-actions", "Suggest app actions", MelsarenAssistantCapability.SUGGEST_APP_ACTIONS, false),
    /**
     * Fallback type, used when the action constructor gets a null type and when inferType matches
     * nothing.
     */
    HELP_BUILD_MELSAREN_APPS("help-build-melsaren-apps", "Help build Melsaren apps", MelsarenAssistantCapability.HELP_BUILD_MELSAREN_APPS, false),
    CONVERT_IDEA_TO_APP_DRAFT("convert-idea-to-app-draft", "Convert idea to app draft", MelsarenAssistantCapability.CONVERT_IDEA_TO_APP_DRAFT, false),
    GENERATE_LAW_FILE("generate-law-file", "Generate Law file", MelsarenAssistantCapability.GENERATE_LAW_FILE, false),
    GENERATE_MANIFEST("generate-manifest", "Generate manifest", MelsarenAssistantCapability.GENERATE_MANIFEST, false),
    INSPECT_OPENLOGS("inspect-openlogs", "Inspect OpenLogs", MelsarenAssistantCapability.INSPECT_OPENLOGS, false),
    /**
     * The four types from here on are the only ones needing confirmation. They reuse existing
     * capabilities, so, for example, GRANT_PERMISSION is reported under "explain-permissions".
     */
    GRANT_PERMISSION("grant-permission", "Grant permission", MelsarenAssistantCapability.EXPLAIN_PERMISSIONS, true),
    INSTALL_APP("install-app", "Install app", MelsarenAssistantCapability.SUGGEST_APP_ACTIONS, true),
    SEND_MESSAGE("send-message", "Send message", MelsarenAssistantCapability.SUGGEST_APP_ACTIONS, true),
    DELETE_DATA("delete-data", "Delete data", MelsarenAssistantCapability.SUGGEST_APP_ACTIONS, true);

    private final String id;
    private final String label;
    private final MelsarenAssistantCapability capability;
    private final boolean confirmationRequired;

    MelsarenAssistantActionType(String id, String label, MelsarenAssistantCapability capability, boolean confirmationRequired) {
        this.id = id;
        this.label = label;
        this.capability = capability;
        this.confirmationRequired = confirmationRequired;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public MelsarenAssistantCapability capability() {
        return capability;
    }

    /**
     * The action constructor ORs this into its own flag; the policy also uses it for the preview
     * message and the preview JSON.
     */
    public boolean confirmationRequired() {
        return confirmationRequired;
    }
}
