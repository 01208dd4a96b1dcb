/*
 * Coverage kinds for checklist items, each with an id used in JSON and a label used in Markdown;
 * automated() treats both automated and emulator coverage as automated, which drives checkboxes
 * and counts.
 */
package io.melsaren.runtime.testing;

public enum MelsarenTestCoverage {
    AUTOMATED("automated", "Automated"),
    EMULATOR("emulator", "Android emulator"),
    DEVICE_LAB("device-lab", "Device lab"),
    HARDWARE_LAB("hardware-lab", "Hardware lab");

    private final String id;
    private final String label;

    MelsarenTestCoverage(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public boolean automated() {
        return this == AUTOMATED || this == EMULATOR;
    }
}
