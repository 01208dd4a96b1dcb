package app.axis;

/** The answer of the status.read intent. */
public record StatusResult(String service, String status, long uptimeSeconds) {
}
