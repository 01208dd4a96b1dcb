/*
 * Answers the demo status request with JSON: a fixed "ok", the service's greeting for the name
 * parameter, and the current instant as ISO-8601 text from Instant.toString.
 */
package app.controllers;

import app.services.GreetingService;
import io.melsaren.core.Controller;
import io.melsaren.mvc.MvcRequest;
import io.melsaren.mvc.MvcResponse;

import java.time.Instant;

/** GET /api/status?name=...: the backend endpoint of the MVC demo, as JSON. */
@Controller("status")
public final class StatusController {
    private final GreetingService greetings;

    /**
     * The demo server passes in the same GreetingService that the dashboard page uses.
     */
    public StatusController(GreetingService greetings) {
        this.greetings = greetings;
    }

    public MvcResponse status(MvcRequest request) {
        return MvcResponse.json(new Status("ok", greetings.greet(request.param("name")), Instant.now().toString()));
    }

    public record Status(String status, String greeting, String time) {
    }
}
