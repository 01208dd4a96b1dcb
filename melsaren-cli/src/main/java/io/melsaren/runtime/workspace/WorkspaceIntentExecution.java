/*
 * Result of running an intent plan. Null status and message become empty, and both are trimmed.
 * executed() always sets status "executed", while blocked() carries the caller's status, such as
 * "confirmation_required".
 */
package io.melsaren.runtime.workspace;

public record WorkspaceIntentExecution(
        WorkspaceIntentPlan plan,
        boolean executed,
        String status,
        String message) {
    public WorkspaceIntentExecution {
        status = status == null ? "" : status.trim();
        message = message == null ? "" : message.trim();
    }

    public static WorkspaceIntentExecution executed(WorkspaceIntentPlan plan, String message) {
        return new WorkspaceIntentExecution(plan, true, "executed", message);
    }

    public static WorkspaceIntentExecution blocked(WorkspaceIntentPlan plan, String status, String message) {
        return new WorkspaceIntentExecution(plan, false, status, message);
    }
}
