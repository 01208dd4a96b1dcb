package app.services;

import io.melsaren.core.Service;

/** The business logic of the MVC demo: a greeting for a name. */
@Service
public final class GreetingService {
    public String greet(String name) {
        String who = name == null || name.isBlank() ? "Melsaren" : name.trim();
        return "Hello, " + who + "!";
    }
}
