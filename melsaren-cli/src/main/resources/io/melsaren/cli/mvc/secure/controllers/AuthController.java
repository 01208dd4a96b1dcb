package app.controllers;

import app.pages.LoginPage;
import app.pages.SecureDashboardPage;
import app.services.SecurityService;
import io.melsaren.core.Controller;
import io.melsaren.mvc.MvcRequest;
import io.melsaren.mvc.MvcResponse;

import java.util.Map;
import java.util.Optional;

/** Sign-in, sign-out and the pages behind them; the session travels in an HttpOnly cookie. */
@Controller("auth")
public final class AuthController {
    public static final String SESSION_COOKIE = "MELSAREN_SESSION";

    private final SecurityService security;

    public AuthController(SecurityService security) {
        this.security = security;
    }

    /** GET /login */
    public MvcResponse loginPage(MvcRequest request) {
        return MvcResponse.page(new LoginPage(""));
    }

    /** POST /login with the form fields user and password. */
    public MvcResponse login(MvcRequest request) {
        Optional<String> session = security.signIn(request.param("user"), request.param("password"));
        if (session.isEmpty()) {
            return MvcResponse.page(new LoginPage("Wrong user name or password.")).withStatus(401);
        }
        return MvcResponse.redirect("/dashboard").withCookie(SESSION_COOKIE, session.get());
    }

    /** POST /logout */
    public MvcResponse logout(MvcRequest request) {
        security.signOut(request.cookie(SESSION_COOKIE));
        return MvcResponse.redirect("/login").withCookie(SESSION_COOKIE, "");
    }

    /** GET /dashboard: signed-in users only. */
    public MvcResponse dashboard(MvcRequest request) {
        return security.user(request.cookie(SESSION_COOKIE))
                .map(user -> MvcResponse.page(new SecureDashboardPage(user)))
                .orElseGet(() -> MvcResponse.redirect("/login"));
    }

    /** GET /api/me: the signed-in user as JSON, or 401. */
    public MvcResponse me(MvcRequest request) {
        return security.user(request.cookie(SESSION_COOKIE))
                .map(user -> MvcResponse.json(Map.of("user", user)))
                .orElseGet(() -> MvcResponse.json(Map.of("error", "not signed in")).withStatus(401));
    }
}
