package app.axis;

/** The query of the status.read intent: which service to report on. */
public record StatusQuery(String service) {
    public StatusQuery {
        service = service == null || service.isBlank() ? "melsaren" : service.trim();
    }
}
