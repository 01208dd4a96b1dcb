/*
 * Holds page state for the MVC demo root: a fixed title, the two demo routes, and a greeting
 * fetched when the server builds the page, which it does on each request.
 */
package app.pages;

import app.services.GreetingService;
import io.melsaren.core.Component;
import io.melsaren.core.State;
import io.melsaren.core.Template;

import java.util.List;

/** The page the MVC server renders at /. */
@Component("mvc-dashboard-page")
public final class MvcDashboardPage {
    @State
    public String title = "MVC dashboard";

    @State
    public String greeting;

    @State
    public List<String> endpoints = List.of("GET /", "GET /api/status?name=Ada");

    public MvcDashboardPage(GreetingService greetings) {
        greeting = greetings.greet("MVC");
    }

    @Template("MvcDashboardPage.html")
    public String template() {
        return "";
    }
}
