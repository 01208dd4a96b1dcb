/*
 * Tests that a Signal update reaches a Computed and an Effect, and that each step is reported to
 * dev tools. batchSize(1) sends every event on its own, so the in-memory transport holds them
 * without a flush. The static facade is disabled afterwards.
 */
package io.melsaren.reactive;

import io.melsaren.devtools.DevToolsConfig;
import io.melsaren.devtools.DevToolsEvent;
import io.melsaren.devtools.InMemoryDevToolsTransport;
import io.melsaren.devtools.MelsarenDevTools;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreReactiveDevToolsTest {

    @AfterEach
    void disableDevTools() {
        MelsarenDevTools.disable();
    }

    @Test
    void signalComputedAndEffectUpdateAndEmitToDevTools() {
        MelsarenDevTools.enable(DevToolsConfig.builder().batchSize(1).build());
        InMemoryDevToolsTransport transport = new InMemoryDevToolsTransport();
        MelsarenDevTools.addTransport(transport);

        Signal<Integer> count = Signal.of("count", 2);
        Computed<Integer> doubled = Computed.of("doubled", () -> count.get() * 2);
        List<Integer> seen = new ArrayList<>();
        // The effect runs once when created, seeing 2 * 2 = 4, and again after count.set(5),
        // seeing 10.
        Effect.create("log", () -> seen.add(doubled.get()));

        count.set(5);

        assertEquals(10, doubled.get());
        assertEquals(List.of(4, 10), seen);
        List<String> types = transport.events().stream().map(DevToolsEvent::type).toList();
        for (String type : List.of("signal.created", "computed.created", "effect.created",
                "signal.updated", "computed.invalidated", "computed.evaluated", "effect.finished")) {
            assertTrue(types.contains(type), type + " in " + types);
        }
        // The signal.updated payload names the signal and carries its previous and next values.
        Map<?, ?> update = (Map<?, ?>) transport.events().stream()
                .filter(e -> e.type().equals("signal.updated")).findFirst().orElseThrow().payload();
        assertEquals("count", update.get("name"));
        assertEquals(2, update.get("previousValue"));
        assertEquals(5, update.get("nextValue"));
    }
}
