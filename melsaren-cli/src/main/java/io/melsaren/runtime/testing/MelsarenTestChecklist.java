/*
 * Defines a fixed testing checklist: a list of test items, each tagged with a category and a
 * coverage kind, plus the evidence, command and notes that say how it is checked. standard()
 * builds the list through small factory helpers that fill in category and coverage defaults. The
 * private constructor copies the list and rejects duplicate ids. Per-category filtering and the
 * automated count are computed from that list on demand and feed both renderers. These write a
 * Markdown checklist grouped by category and a flat JSON document with its own string escaping.
 */
package io.melsaren.runtime.testing;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class MelsarenTestChecklist {
    /**
     * Unmodifiable copy kept in construction order; every query and renderer reads from it and
     * none changes it.
     */
    private final List<MelsarenTestItem> items;

    private MelsarenTestChecklist(List<MelsarenTestItem> items) {
        this.items = List.copyOf(items);
        // Checks the copied list, so a duplicate id throws IllegalArgumentException and no
        // checklist is created.
        ensureUniqueIds(this.items);
    }

    /**
     * Builds 39 items: 9 unit, 11 integration, 6 device and 13 hardware. Ids must stay unique
     * across all categories or construction fails.
     */
    public static MelsarenTestChecklist standard() {
        List<MelsarenTestItem> items = new ArrayList<>();
        // Unit items name test classes and methods as evidence and give the Maven command that
        // runs them; several items share one command.
        items.add(item("manifest-parser", MelsarenTestCategory.UNIT, "Manifest parser", "JvlPackageRuntimeTest.validatesAndInstallsPackage", "./mvnw -q -pl melsaren-runtime -Dtest=JvlPackageRuntimeTest test"));
        items.add(item("package-validator", MelsarenTestCategory.UNIT, "Package validator", "JvlPackageRuntimeTest.rejectsUnsafeZipEntry, rejectsPermissionMissingDetails", "./mvnw -q -pl melsaren-runtime -Dtest=JvlPackageRuntimeTest test"));
        items.add(item("signature-validator", MelsarenTestCategory.UNIT, "Signature validator", "JvlPackageRuntimeTest.validatesAndInstallsPackage, rejectsUpdateSignedByDifferentDeveloper", "./mvnw -q -pl melsaren-runtime -Dtest=JvlPackageRuntimeTest test"));
        items.add(item("permission-checker", MelsarenTestCategory.UNIT, "Permission checker", "MelsarenPermissionManagerTest and MelsarenAppSessionTest.authorizesBridgeUrlsThroughGrantedPermissions", "./mvnw -q -pl melsaren-runtime -Dtest='*MelsarenPermissionManagerTest,*MelsarenAppSessionTest' test"));
        items.add(item("bridge-router", MelsarenTestCategory.UNIT, "Bridge router", "MelsarenAppSessionTest.executesBridgeHandlersAndLogsOutcomes", "./mvnw -q -pl melsaren-runtime -Dtest=MelsarenAppSessionTest test"));
        items.add(item("storage-module", MelsarenTestCategory.UNIT, "Storage module", "MelsarenLocalDatabaseTest and MelsarenAppSessionTest.defaultBridgeRouterProvidesAppScopedLocalStorage", "./mvnw -q -pl melsaren-runtime -Dtest='*MelsarenLocalDatabaseTest,*MelsarenAppSessionTest' test"));
        items.add(item("runtime-lifecycle", MelsarenTestCategory.UNIT, "Runtime lifecycle", "MelsarenAppSessionTest.recordsLifecycleAndCrashEvents", "./mvnw -q -pl melsaren-runtime -Dtest=MelsarenAppSessionTest test"));
        items.add(item("openlogs-writer", MelsarenTestCategory.UNIT, "OpenLogs writer", "OpenLogWriterTest", "./mvnw -q -pl melsaren-runtime -Dtest=OpenLogWriterTest test"));
        items.add(item("tps-generator", MelsarenTestCategory.UNIT, "TPS generator", "MelsarenTpsTest", "./mvnw -q -pl melsaren-runtime -Dtest=MelsarenTpsTest test"));

        // Integration items differ only in id and name; evidence and command come from
        // integration().
        items.add(integration("install-app", "Install app"));
        items.add(integration("open-app", "Open app"));
        items.add(integration("update-app", "Update app"));
        items.add(integration("remove-app", "Remove app"));
        items.add(integration("grant-permission", "Grant permission"));
        items.add(integration("deny-permission", "Deny permission"));
        items.add(integration("bridge-call-success", "Bridge call success"));
        items.add(integration("bridge-call-denied", "Bridge call denied"));
        items.add(integration("app-crash-recovery", "App crash recovery"));
        items.add(integration("offline-app-launch", "Offline app launch"));
        items.add(integration("store-install-flow", "Store install flow"));

        // This is the only item with emulator coverage, which counts as automated, so it is ticked
        // in Markdown alongside the unit and integration items.
        items.add(device(
                "android-emulator",
                "Android emulator",
                MelsarenTestCoverage.EMULATOR,
                "scripts/dev-settings-android-emulator-demo.sh --headless --smoke --stop-emulator-on-exit",
                "Run from a machine with Android SDK and an AVD."
        ));
        // These use the device-lab defaults of the two-argument overload, so they count as manual
        // items.
        items.add(device("pixel-device", "Pixel device"));
        items.add(device("samsung-device", "One Samsung device"));
        items.add(device("honor-xiaomi-device", "One Honor/Xiaomi device"));
        items.add(device("low-end-device", "One low-end device"));
        items.add(device("tablet-device", "One tablet"));

        // Hardware items all use hardware-lab coverage and share the same evidence, command and
        // notes.
        items.add(hardware("camera", "Camera"));
        items.add(hardware("mic", "Mic"));
        items.add(hardware("speaker", "Speaker"));
        items.add(hardware("gps", "GPS"));
        items.add(hardware("nfc", "NFC"));
        items.add(hardware("bluetooth", "Bluetooth"));
        items.add(hardware("fingerprint", "Fingerprint"));
        items.add(hardware("vibration", "Vibration"));
        items.add(hardware("battery", "Battery"));
        items.add(hardware("network", "Network"));
        items.add(hardware("file-picker", "File picker"));
        items.add(hardware("notifications", "Notifications"));
        items.add(hardware("background-tasks", "Background tasks"));
        return new MelsarenTestChecklist(items);
    }

    public List<MelsarenTestItem> items() {
        return items;
    }

    /**
     * Filters while keeping list order, and returns an empty list for a category that has no
     * items.
     */
    public List<MelsarenTestItem> items(MelsarenTestCategory category) {
        return items.stream().filter(item -> item.category() == category).toList();
    }

    /**
     * Puts an entry for every category, including those with zero items, so the map has one entry
     * per category, iterated in enum order.
     */
    public Map<MelsarenTestCategory, Long> countsByCategory() {
        Map<MelsarenTestCategory, Long> counts = new EnumMap<>(MelsarenTestCategory.class);
        for (MelsarenTestCategory category : MelsarenTestCategory.values()) {
            counts.put(category, items(category).stream().count());
        }
        return counts;
    }

    /**
     * Counts items whose coverage is automated or emulator; for the standard list this is 9 + 11 +
     * 1 = 21.
     */
    public long automatedCount() {
        return items.stream().filter(MelsarenTestItem::automated).count();
    }

    public String toMarkdown() {
        StringBuilder out = new StringBuilder();
        out.append("# MelsarenOS Phase 19 Testing Checklist\n\n");
        out.append("Generated: ").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())).append("\n\n");
        // The manual count is the total minus the automated count: 39 - 21 = 18 for the standard
        // list.
        out.append("Summary: ").append(items.size()).append(" items, ")
                .append(automatedCount()).append(" automated or emulator-backed, ")
                .append(items.size() - automatedCount()).append(" device/hardware lab items.\n");
        // A heading is written for every category, in enum order, even when it has no items.
        for (MelsarenTestCategory category : MelsarenTestCategory.values()) {
            out.append("\n## ").append(category.label()).append("\n\n");
            for (MelsarenTestItem item : items(category)) {
                out.append("- [").append(item.automated() ? "x" : " ").append("] ")
                        .append(item.name()).append(" (`").append(item.id()).append("`) - ")
                        .append(item.coverage().label());
                // Each optional field is appended only when non-blank, so unit and integration
                // items get no notes part.
                if (!item.evidence().isBlank()) out.append("; evidence: ").append(item.evidence());
                if (!item.command().isBlank()) out.append("; command: `").append(item.command()).append('`');
                if (!item.notes().isBlank()) out.append("; notes: ").append(item.notes());
                out.append('\n');
            }
        }
        return out.toString();
    }

    public String toJson() {
        StringBuilder out = new StringBuilder();
        out.append('{');
        out.append("\"phase\":\"Phase 19\",");
        out.append("\"title\":\"Testing Checklist\",");
        // The timestamp is taken at render time, so each call yields a different generatedAt.
        out.append("\"generatedAt\":\"").append(escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()))).append("\",");
        out.append("\"summary\":{")
                .append("\"total\":").append(items.size()).append(',')
                .append("\"automated\":").append(automatedCount()).append(',')
                .append("\"manual\":").append(items.size() - automatedCount())
                .append("},");
        out.append("\"items\":[");
        // A comma before every item but the first keeps the array free of a trailing comma.
        boolean first = true;
        for (MelsarenTestItem item : items) {
            if (!first) out.append(',');
            first = false;
            out.append('{')
                    .append("\"id\":\"").append(escape(item.id())).append("\",")
                    .append("\"category\":\"").append(item.category().id()).append("\",")
                    .append("\"name\":\"").append(escape(item.name())).append("\",")
                    .append("\"coverage\":\"").append(item.coverage().id()).append("\",")
                    .append("\"automated\":").append(item.automated()).append(',')
                    .append("\"evidence\":\"").append(escape(item.evidence())).append("\",")
                    .append("\"command\":\"").append(escape(item.command())).append("\",")
                    .append("\"notes\":\"").append(escape(item.notes())).append("\"")
                    .append('}');

        }
        out.append("]}");
        return out.toString();
    }

    private static MelsarenTestItem item(String id, MelsarenTestCategory category, String name, String evidence, String command) {
        return new MelsarenTestItem(id, category, name, MelsarenTestCoverage.AUTOMATED, evidence, command, "");
    }

    private static MelsarenTestItem integration(String id, String name) {
        return new MelsarenTestItem(
                id,
                MelsarenTestCategory.INTEGRATION,
                name,
                MelsarenTestCoverage.AUTOMATED,
                "JavellePhase19IntegrationTest",
                "./mvnw -q -pl melsaren-runtime -Dtest=MelsarenPhase19IntegrationTest test",
                ""
        );
    }

    private static MelsarenTestItem device(String id, String name) {
        // Five of the six device items go through this overload, which fills in device-lab
        // coverage, the shared device-lab script and a common note.
        return device(id, name, MelsarenTestCoverage.DEVICE_LAB, "scripts/test-javelleos-phase19.sh --device-lab", "Requires the named physical device profile.");
    }

    // Device items use their command as the evidence as well.
    private static MelsarenTestItem device(String id, String name, MelsarenTestCoverage coverage, String command, String notes) {
        return new MelsarenTestItem(id, MelsarenTestCategory.DEVICE, name, coverage, command, command, notes);
    }

    /**
     * Hardware-lab coverage is not automated, so all these items count toward the manual total.
     */
    private static MelsarenTestItem hardware(String id, String name) {
        return new MelsarenTestItem(
                id,
                MelsarenTestCategory.HARDWARE,
                name,
                MelsarenTestCoverage.HARDWARE_LAB,
                "Notes app plugin tests and scripts/test-javelleos-phase19.sh --hardware-lab",
                "scripts/test-javelleos-phase19.sh --hardware-lab",
                "Requires real hardware permission prompts and sensor/media validation."
        );
    }

    /**
     * Checks each id against all earlier ones with a list search; the first item whose id repeats
     * an earlier one is named in the exception.
     */
    private static void ensureUniqueIds(List<MelsarenTestItem> items) {
        List<String> seen = new ArrayList<>();
        for (MelsarenTestItem item : items) {
            if (seen.contains(item.id())) {
                throw new IllegalArgumentException("Duplicate test item id: " + item.id());
            }
            seen.add(item.id());
        }
    }

    /**
     * Escapes a value for the body of a JSON string. Quote and backslash get a leading backslash,
     * and the five common control characters get their short forms. Any other character below 0x20
     * becomes backslash and u followed by four lowercase hex digits. Everything else, including
     * non-ASCII, is copied unchanged.
     */
    private static String escape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i += 1) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // For example, 0x1F becomes the six characters backslash, u, 0, 0, 1, f.
                    if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
                }
            }
        }
        return out.toString();
    }
}
