/*
 * Fixed list of what the assistant can do, each with an id written into action and preview JSON, a
 * display label and a dotted intent string. MelsarenAssistantPolicy.capabilities() returns every
 * constant in declaration order, and each action type points at one of them.
 */
package io.melsaren.runtime.assistant;

public enum MelsarenAssistantCapability {
    OPEN_APPS("open-apps", "Open apps", "app.open"),
    CREATE_NOTES("create-notes", "Create notes", "note.create"),
    SUMMARIZE_NOTES("summarize-notes", "Summarize notes", "notes.summarize"),
    SEARCH_FILES("search-files", "Search files", "files.search"),
    CREATE_TASKS("create-tasks", "Create tasks", "task.create"),
    EXPLAIN_PERMISSIONS("explain-permissions", "Explain permissions", "permission.explain"),
    SUGGEST_APP_ACTIONS("suggest-app-actions", "Suggest app actions", "app.suggest"),
    HELP_BUILD_MELSAREN_APPS("help-build-melsaren-apps", "Help build Melsaren apps", "melsaren.help"),
    CONVERT_IDEA_TO_APP_DRAFT("convert-idea-to-app-draft", "Convert idea to app draft", "app.draft"),
    GENERATE_LAW_FILE("generate-law-file", "Generate Law file", "law.generate"),
    GENERATE_MANIFEST("generate-manifest", "Generate manifest", "manifest.generate"),
    INSPECT_OPENLOGS("inspect-openlogs", "Inspect OpenLogs", "openlogs.inspect");

    private final String id;
    private final String label;
    private final String intent;

    MelsarenAssistantCapability(String id, String label, String intent) {
        this.id = id;
        this.label = label;
        this.intent = intent;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    /**
     * A dotted form of the capability, such as "note.create" for CREATE_NOTES.
     */
    public String intent() {
        return intent;
    }
}
