/*
 * Holds the sign-in form state. error is "" for a plain GET and the failure message after a
 * rejected sign-in, which AuthController sends with status 401.
 */
package app.pages;

import io.melsaren.core.Component;
import io.melsaren.core.State;
import io.melsaren.core.Template;

/** The sign-in form of the secure MVC demo. */
@Component("login-page")
public final class LoginPage {
    @State
    public String title = "Sign in";

    @State
    public String error;

    public LoginPage(String error) {
        this.error = error;
    }

    @Template("LoginPage.html")
    public String template() {
        return "";
    }
}
