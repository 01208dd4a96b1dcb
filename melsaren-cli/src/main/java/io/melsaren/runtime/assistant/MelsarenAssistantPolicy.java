/*
 * Stateless rules for the assistant: which capabilities and safety rules exist, how a prompt maps
 * to an action type, and how a preview action and its JSON are built. preview never carries
 * anything out; the JSON it builds always says willExecute false. requireConfirmation throws for
 * an action that still owes confirmation.
 */
package io.melsaren.runtime.assistant;

import java.util.List;
import java.util.Locale;

public final class MelsarenAssistantPolicy {
    public static final String DEFAULT_ASSISTANT_NAME = "cMate";

    private MelsarenAssistantPolicy() {
    }

    public static List<MelsarenAssistantCapability> capabilities() {
        return List.of(MelsarenAssistantCapability.values());
    }

    public static List<MelsarenAssistantSafetyRule> safetyRules() {
        return List.of(MelsarenAssistantSafetyRule.values());
    }

    public static MelsarenAssistantAction preview(String prompt, String appId, String argsJson) {
        // Prompt-only entry: default name, inferred type, not confirmed.
        return preview(DEFAULT_ASSISTANT_NAME, inferType(prompt), prompt, appId, argsJson, false);
    }

    public static MelsarenAssistantAction preview(
            String assistantName,
            MelsarenAssistantActionType type,
            String prompt,
            String appId,
            String argsJson,
            boolean confirmed
    ) {
        // A null type falls back to inference, and an explicit type wins even when the prompt
        // suggests another.
        MelsarenAssistantActionType resolvedType = type == null ? inferType(prompt) : type;
        // This gets the name, prompt and app id as passed in, before any defaulting or trimming;
        // for example, a null name appears as "" in the preview while the action gets cMate.
        String preview = previewJson(assistantName, resolvedType, prompt, appId, confirmed);
        return new MelsarenAssistantAction(
                "",
                assistantName == null || assistantName.isBlank() ? DEFAULT_ASSISTANT_NAME : assistantName,
                resolvedType,
                appId,
                prompt,
                argsJson,
                preview,
                resolvedType.confirmationRequired(),
                confirmed,
                null,
                null
        );
    }

    /**
     * Plain substring checks on the lowercased prompt, and the first match wins. The types that
     * need confirmation are tested first, so "open app then delete it" gives DELETE_DATA. Blank or
     * unmatched prompts give HELP_BUILD_MELSAREN_APPS.
     */
    public static MelsarenAssistantActionType inferType(String prompt) {
        String text = MelsarenAssistantAction.normalize(prompt).toLowerCase(Locale.ROOT);
        if (containsAny(text, "grant permission", "allow permission", "approve permission")) {
            return MelsarenAssistantActionType.GRANT_PERMISSION;
        }
        if (containsAny(text, "install app", "install package", "store install")) {
            return MelsarenAssistantActionType.INSTALL_APP;
        }
        // The bare "message " with a trailing space also matches, so "message bob" gives
        // SEND_MESSAGE.
        if (containsAny(text, "send message", "send whisper", "message ")) {
            return MelsarenAssistantActionType.SEND_MESSAGE;
        }
        // "delete" matches anywhere, so "undelete" and "deleted" also give DELETE_DATA.
        if (containsAny(text, "delete", "remove data", "reset data", "wipe")) {
            return MelsarenAssistantActionType.DELETE_DATA;
        }
        if (containsAny(text, "open app", "launch app")) {
            return MelsarenAssistantActionType.OPEN_APP;
        }
        if (containsAny(text, "create note", "new note", "write note")) {
            return MelsarenAssistantActionType.CREATE_NOTE;
        }
        if (containsAny(text, "summarize note", "summary of notes", "summarise note")) {
            return MelsarenAssistantActionType.SUMMARIZE_NOTES;
        }
        if (containsAny(text, "search file", "find file", "look for file")) {
            return MelsarenAssistantActionType.SEARCH_FILES;
        }
        if (containsAny(text, "create task", "new task", "todo")) {
            return MelsarenAssistantActionType.CREATE_TASK;
        }
        // Bare "permission" catches the other permission prompts; grant wording was taken above,
        // so it never reaches here.
        if (containsAny(text, "explain permission", "why permission", "permission")) {
            return MelsarenAssistantActionType.EXPLAIN_PERMISSIONS;
        }
        if (containsAny(text, "suggest action", "what can i do", "next action")) {
            return MelsarenAssistantActionType.SUGGEST_APP_ACTIONS;
        }
        if (containsAny(text, "law file", "generate law", "law.json")) {
            return MelsarenAssistantActionType.GENERATE_LAW_FILE;
        }
        // Tested before the OpenLogs and draft rules, so "manifest for my app draft" gives
        // GENERATE_MANIFEST.
        if (containsAny(text, "manifest", "manifest.json")) {
            return MelsarenAssistantActionType.GENERATE_MANIFEST;
        }
        if (containsAny(text, "openlogs", "open logs", "inspect logs")) {
            return MelsarenAssistantActionType.INSPECT_OPENLOGS;
        }
        if (containsAny(text, "app draft", "idea to app", "convert idea")) {
            return MelsarenAssistantActionType.CONVERT_IDEA_TO_APP_DRAFT;
        }
        return MelsarenAssistantActionType.HELP_BUILD_MELSAREN_APPS;
    }

    /**
     * Throws only while confirmation is owed; types that do not need it pass even when
     * unconfirmed.
     */
    public static void requireConfirmation(MelsarenAssistantAction action) {
        if (action.confirmationRequired() && !action.confirmed()) {
            throw new IllegalStateException(action.type().label() + " requires explicit confirmation.");
        }
    }

    /**
     * confirmationRequired here comes from the type alone and willExecute is fixed at false; text
     * fields are escaped, ids are written raw.
     */
    static String previewJson(String assistantName, MelsarenAssistantActionType type, String prompt, String appId, boolean confirmed) {
        return "{"
                + "\"assistant\":\"" + escape(assistantName) + "\","
                + "\"action\":\"" + type.id() + "\","
                + "\"capability\":\"" + type.capability().id() + "\","
                + "\"title\":\"" + escape(type.label()) + "\","
                + "\"prompt\":\"" + escape(prompt) + "\","
                + "\"appId\":\"" + escape(appId) + "\","
                + "\"confirmationRequired\":" + type.confirmationRequired() + ","
                + "\"confirmed\":" + confirmed + ","
                + "\"willExecute\":false,"
                + "\"message\":\"" + escape(previewMessage(type, confirmed)) + "\""
                + "}";
    }

    /**
     * Uses the same test as requireConfirmation to decide which message to show.
     */
    private static String previewMessage(MelsarenAssistantActionType type, boolean confirmed) {
        if (type.confirmationRequired() && !confirmed) {
            return "Preview only. This action requires explicit confirmation before execution.";
        }
        return "Preview generated. Execution is separate and auditable.";
    }

    /**
     * Case-sensitive contains, which is why inferType lowercases first; called with no needles it
     * returns false.
     */
    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static String escape(String value) {
        // Null becomes empty before escaping, so missing text shows as "" in the preview.
        return MelsarenAssistantJson.escape(value == null ? "" : value);
    }
}
