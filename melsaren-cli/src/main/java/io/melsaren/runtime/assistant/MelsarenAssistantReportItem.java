package io.melsaren.runtime.assistant;

/**
 * One row of the assistant checklist. Text fields are trimmed and never null, because the report
 * tests them with isBlank() and escapes them.
 */
public record MelsarenAssistantReportItem(
        String id,
        String name,
        boolean pass,
        String evidence,
        String command,
        String notes
) {
    public MelsarenAssistantReportItem {
        id = MelsarenAssistantAction.normalize(id);
        name = MelsarenAssistantAction.normalize(name);
        evidence = MelsarenAssistantAction.normalize(evidence);
        command = MelsarenAssistantAction.normalize(command);
        notes = MelsarenAssistantAction.normalize(notes);
    }
}
