package app.axis;

import io.melsaren.springfabric.AxisHandler;

import java.lang.management.ManagementFactory;

/** Serves the status.read intent: the service is up for as long as this JVM runs. */
public final class StatusAxisHandler implements AxisHandler<StatusQuery, StatusResult> {
    @Override
    public String intent() {
        return "status.read";
    }

    @Override
    public StatusResult handle(StatusQuery query) {
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
        return new StatusResult(query.service(), "up", uptime);
    }
}
