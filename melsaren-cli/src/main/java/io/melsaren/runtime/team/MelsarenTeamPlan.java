/*
 * Builds a team staffing plan with one assignment per role and reports it as summary numbers, a
 * Markdown document or a JSON document. The only factory, minimum(), plans every role at exactly
 * its minimum count. The headcount and staffing totals are recomputed from the immutable
 * assignment list on each call, and both renderers call them. The two outputs therefore agree on
 * the numbers but each carries its own generation timestamp.
 */
package io.melsaren.runtime.team;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class MelsarenTeamPlan {
    /**
     * Unmodifiable copy made in the constructor, so callers reading assignments() cannot change
     * the plan.
     */
    private final List<MelsarenTeamAssignment> assignments;

    private MelsarenTeamPlan(List<MelsarenTeamAssignment> assignments) {
        this.assignments = List.copyOf(assignments);
    }

    /**
     * One assignment per role in enum declaration order, each planned at exactly its role minimum,
     * so every assignment is staffed and ready() returns true for this plan.
     */
    public static MelsarenTeamPlan minimum() {
        List<MelsarenTeamAssignment> assignments = new ArrayList<>();
        for (MelsarenTeamRole role : MelsarenTeamRole.values()) {
            assignments.add(new MelsarenTeamAssignment(
                    role,
                    role.minimumCount(),
                    "",
                    "Minimum Phase 23 staffing."
            ));
        }
        return new MelsarenTeamPlan(assignments);
    }

    public List<MelsarenTeamAssignment> assignments() {
        return assignments;
    }

    /**
     * Sums each role's minimum over the assignments, not the planned counts; with the eight
     * current roles at 1 each this gives 8.
     */
    public int requiredHeadcount() {
        return assignments.stream().mapToInt(assignment -> assignment.role().minimumCount()).sum();
    }

    public int plannedHeadcount() {
        return assignments.stream().mapToInt(MelsarenTeamAssignment::plannedCount).sum();
    }

    public long staffedRoles() {
        return assignments.stream().filter(MelsarenTeamAssignment::staffed).count();
    }

    /**
     * True only when every assignment is staffed; with an empty list it would also be true, since
     * 0 equals 0.
     */
    public boolean ready() {
        return staffedRoles() == assignments.size();
    }

    public String toMarkdown() {
        StringBuilder out = new StringBuilder();
        out.append("# MelsarenOS Phase 23 Build Team Structure\n\n");
        // The timestamp is taken at render time, so two calls produce different text.
        out.append("Generated: ").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())).append("\n\n");
        // For the minimum plan this reads 8/8 roles staffed, 8/8 minimum headcount planned.
        out.append("Summary: ").append(staffedRoles()).append("/").append(assignments.size()).append(" roles staffed, ")
                .append(plannedHeadcount()).append("/").append(requiredHeadcount()).append(" minimum headcount planned.\n\n");
        out.append("## Minimum Team\n\n");
        for (MelsarenTeamAssignment assignment : assignments) {
            // The checkbox is ticked from staffed(), and the line shows the role minimum before
            // the title and the planned count after the id.
            out.append("- [").append(assignment.staffed() ? "x" : " ").append("] ")
                    .append(assignment.role().minimumCount()).append(" ").append(assignment.role().title())
                    .append(" (`").append(assignment.role().id()).append("`) - planned: ")
                    .append(assignment.plannedCount());
            // Owner and notes are added only when non-blank, which after the assignment's trimming
            // means non-empty.
            if (!assignment.owner().isBlank()) out.append("; owner: ").append(assignment.owner());
            if (!assignment.notes().isBlank()) out.append("; notes: ").append(assignment.notes());
            out.append('\n');
        }
        out.append("\n## Responsibilities\n\n");
        // A second pass over the same assignments lists each role's responsibilities under its own
        // heading, in the same order as the checklist above.
        for (MelsarenTeamAssignment assignment : assignments) {
            out.append("### ").append(assignment.role().title()).append("\n\n");
            for (String responsibility : assignment.role().responsibilities()) {
                out.append("- ").append(responsibility).append('\n');
            }
            out.append('\n');
        }
        return out.toString();
    }

    public String toJson() {
        StringBuilder out = new StringBuilder();
        out.append('{');
        out.append("\"phase\":\"Phase 23\",");
        out.append("\"title\":\"Build Team Structure\",");
        // String values go through escape, while numbers and booleans are appended unquoted.
        out.append("\"generatedAt\":\"").append(escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()))).append("\",");
        out.append("\"summary\":{")
                .append("\"roles\":").append(assignments.size()).append(',')
                .append("\"staffedRoles\":").append(staffedRoles()).append(',')
                .append("\"requiredHeadcount\":").append(requiredHeadcount()).append(',')
                .append("\"plannedHeadcount\":").append(plannedHeadcount()).append(',')
                .append("\"ready\":").append(ready())
                .append("},");
        out.append("\"roles\":[");
        // A comma goes before every element except the first, which keeps the array free of a
        // trailing comma; the inner responsibilities array uses the same pattern.
        boolean firstRole = true;
        for (MelsarenTeamAssignment assignment : assignments) {
            if (!firstRole) out.append(',');
            firstRole = false;
            out.append('{')
                    .append("\"id\":\"").append(escape(assignment.role().id())).append("\",")
                    .append("\"title\":\"").append(escape(assignment.role().title())).append("\",")
                    .append("\"minimumCount\":").append(assignment.role().minimumCount()).append(',')
                    .append("\"plannedCount\":").append(assignment.plannedCount()).append(',')
                    .append("\"staffed\":").append(assignment.staffed()).append(',')
                    .append("\"owner\":\"").append(escape(assignment.owner())).append("\",")
                    .append("\"notes\":\"").append(escape(assignment.notes())).append("\",")
                    .append("\"responsibilities\":[");
            boolean firstResponsibility = true;
            for (String responsibility : assignment.role().responsibilities()) {
                if (!firstResponsibility) out.append(',');
                firstResponsibility = false;
                out.append('"').append(escape(responsibility)).append('"');
            }
            out.append("]}");
        }
        out.append("]}");
        return out.toString();
    }

    /**
     * Delegates to MelsarenTeamJson.escape for every string value written by toJson; toMarkdown
     * writes the same values without it.
     */
    private static String escape(String value) {
        return MelsarenTeamJson.escape(value);
    }
}
