/*
 * Holds the name of the signed-in user. AuthController builds this page only when the session
 * cookie resolves to a user; otherwise it redirects to /login.
 */
package app.pages;

import io.melsaren.core.Component;
import io.melsaren.core.State;
import io.melsaren.core.Template;

/** The page only signed-in users see. */
@Component("secure-dashboard-page")
public final class SecureDashboardPage {
    @State
    public String title = "Secure dashboard";

    @State
    public String user;

    public SecureDashboardPage(String user) {
        this.user = user;
    }

    @Template("SecureDashboardPage.html")
    public String template() {
        return "";
    }
}
