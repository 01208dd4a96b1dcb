/*
 * Takes assistant actions through preview and confirmation and stores them under one root
 * directory. Each public step builds or updates an action, writes it as JSON to
 * assistant/actions/<id>.json, and then appends events to openlogs.jsonl in the same root. A later
 * write for the same id replaces the file. No step here carries out the action; confirm only
 * records the approval.
 */
package io.melsaren.runtime.assistant;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MelsarenAssistantManager {
    private final Path storeRoot;
    private final OpenLogWriter openLogs;

    private MelsarenAssistantManager(Path storeRoot) {
        // Absolute and normalized, so the startsWith check in record compares paths in the same
        // form.
        this.storeRoot = storeRoot.toAbsolutePath().normalize();
        this.openLogs = OpenLogWriter.to(this.storeRoot.resolve("openlogs.jsonl"));
    }

    public static MelsarenAssistantManager at(Path storeRoot) {
        return new MelsarenAssistantManager(storeRoot);
    }

    public Path storeRoot() {
        return storeRoot;
    }

    /**
     * The type is inferred and confirmed is false, so a type needing confirmation logs both the
     * previewed and the blocked event.
     */
    public MelsarenAssistantAction plan(String prompt, String appId, String argsJson) {
        MelsarenAssistantAction action = MelsarenAssistantPolicy.preview(prompt, appId, argsJson);
        record(action);
        log(action, "assistant.action.previewed", "previewed");
        if (action.confirmationRequired()) {
            log(action, "assistant.action.confirmation.required", "blocked");
        }
        return action;
    }

    public MelsarenAssistantAction preview(
            MelsarenAssistantActionType type,
            String prompt,
            String appId,
            String argsJson,
            boolean confirmed
    ) {
        MelsarenAssistantAction action = MelsarenAssistantPolicy.preview(
                MelsarenAssistantPolicy.DEFAULT_ASSISTANT_NAME,
                type,
                prompt,
                appId,
                argsJson,
                confirmed
        );
        record(action);
        log(action, "assistant.action.previewed", "previewed");
        // Confirmation still owed logs "blocked"; a confirmed action logs "confirmed"; otherwise
        // only "previewed" is logged.
        if (action.confirmationRequired() && !action.confirmed()) {
            log(action, "assistant.action.confirmation.required", "blocked");
        } else if (action.confirmed()) {
            log(action, "assistant.action.confirmed", "confirmed");
        }
        return action;
    }

    /**
     * Accepts any action, even one never recorded here; the copy keeps the id, so its file
     * overwrites the earlier preview.
     */
    public MelsarenAssistantAction confirm(MelsarenAssistantAction action) {
        MelsarenAssistantAction confirmed = action.withConfirmation();
        record(confirmed);
        log(confirmed, "assistant.action.confirmed", "confirmed");
        return confirmed;
    }

    public Path actionPath(MelsarenAssistantAction action) {
        return storeRoot.resolve("assistant").resolve("actions").resolve(action.id() + ".json").normalize();
    }

    private void record(MelsarenAssistantAction action) {
        Path out = actionPath(action);
        // Rejects a path that normalizes to somewhere outside the root, before any directory is
        // created.
        if (!out.startsWith(storeRoot)) {
            throw new IllegalStateException("Invalid assistant action path.");
        }
        try {
            Files.createDirectories(out.getParent());
            // Overwrites an earlier file with the same id; an IOException becomes an
            // IllegalStateException that names the path.
            Files.writeString(out, action.toJson() + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write assistant action " + out + ": " + e.getMessage(), e);
        }
    }

    private void log(MelsarenAssistantAction action, String type, String result) {
        // Each event carries the action's app id, the actor "~cmate", the result word and a
        // details object that repeats the action's state.
        openLogs.append(OpenLogEvent.create(
                type,
                action.appId(),
                "",
                "",
                "~cmate",
                result,
                OpenLogEvent.jsonDetails(
                        "assistant", action.assistantName(),
                        "actionId", action.id(),
                        "actionType", action.type().id(),
                        "status", action.status().id(),
                        "confirmationRequired", Boolean.toString(action.confirmationRequired()),
                        "confirmed", Boolean.toString(action.confirmed())
                )
        ));
    }
}
