/*
 * Holds a StatusResult. The demo server builds this page on each request to / by calling the
 * handler directly with a blank service, which StatusQuery turns into "melsaren".
 */
package app.pages;

import app.axis.StatusResult;
import io.melsaren.core.Component;
import io.melsaren.core.State;
import io.melsaren.core.Template;

/** Shows the result of the status.read AXIS intent. */
@Component("spring-fabric-dashboard-page")
public final class SpringFabricDashboardPage {
    @State
    public String title = "SpringFabric dashboard";

    @State
    public StatusResult status;

    public SpringFabricDashboardPage(StatusResult status) {
        this.status = status;
    }

    @Template("SpringFabricDashboardPage.html")
    public String template() {
        return "";
    }
}
