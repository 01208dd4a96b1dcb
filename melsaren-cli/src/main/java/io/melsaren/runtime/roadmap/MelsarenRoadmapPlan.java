/*
 * Holds a fixed execution plan of milestones and renders it in two formats. first90Days is the
 * only way to obtain an instance, and its milestones and items are checked by their own
 * constructors as the plan is built. toMarkdown and toJson both read the same counts from
 * milestoneCount, itemCount and durationDays, then walk milestones and items in list order. Both
 * stamp the current time, so two calls never give byte-identical output.
 */
package io.melsaren.runtime.roadmap;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Immutable: the fields are final and the milestone list is copied into an unmodifiable list.
 */
public final class MelsarenRoadmapPlan {
  private final String id;
  private final String title;
  private final List<MelsarenRoadmapMilestone> milestones;

  /**
   * Private, so plans come only from the factory below.
   */
  private MelsarenRoadmapPlan(String id, String title, List<MelsarenRoadmapMilestone> milestones) {
    this.id = id;
    this.title = title;
    this.milestones = List.copyOf(milestones);
  }

  /**
   * Builds six contiguous 15-day milestones covering days 1-90. They hold 9, 8, 7, 7, 8 and 7
   * items, 46 in total. A malformed id, an empty milestone or a bad day range here would throw on
   * every call.
   */
  public static MelsarenRoadmapPlan first90Days() {
    return new MelsarenRoadmapPlan(
        "first-90-day-execution-plan",
        "First 90-Day Execution Plan",
        List.of(
            milestone("days-1-15-foundation", "Foundation", 1, 15,
                item("create-repositories", "Create repositories", "Repo map exists.", "core team"),
                item("define-package-format", "Define package format", ".jvlpkg specification exists.", "framework"),
                item("define-manifest-schema", "Define manifest schema", "manifest.json schema exists.", "framework"),
                item("define-permission-schema", "Define permission schema", "permissions.json schema exists.", "security"),
                item("define-law-schema", "Define Law schema", "law.json schema exists.", "security"),
                item("melsaren-home-ui-design", "Create UI design for Melsaren Home", "Launcher design draft exists.", "design"),
                item("android-launcher-skeleton", "Create Android launcher skeleton", "Launcher app boots.", "android"),
                item("webview-runtime-skeleton", "Create WebView runtime skeleton", "Runtime WebView loads local shell.", "android"),
                item("first-thoughts-app", "Create first app: Thoughts", "Thoughts app opens locally.", "framework")
            ),
            milestone("days-16-30-runtime-mvp", "Runtime MVP", 16, 30,
                item("load-local-app-webview", "Load local Melsaren app in WebView", "Local app entry renders.", "android"),
                item("bridge-prototype", "Add bridge prototype", "Bridge call returns a typed response.", "android"),
                item("local-storage", "Add local storage", "Local records persist across launches.", "runtime"),
                item("jvlpkg-install", "Add app install from .jvlpkg", "Package installer writes app store state.", "framework"),
                item("app-grid", "Add app grid", "Launcher displays installed apps.", "android"),
                item("app-details-page", "Add app details page", "User can inspect app metadata.", "android"),
                item("permission-prompt", "Add permission prompt", "User can grant or deny a declared permission.", "security"),
                item("basic-openlogs", "Add OpenLogs basic events", "Install, launch, and bridge actions log locally.", "security")
            ),
            milestone("days-31-45-system-apps", "System Apps", 31, 45,
                item("thoughts-app", "Thoughts app", "Notes system app package exists.", "framework"),
                item("tasks-app", "Tasks app", "Tasks system app package exists.", "framework"),
                item("files-app", "Files app", "Files app plan or package exists.", "framework"),
                item("settings-app", "Settings app", "Settings system app package exists.", "android"),
                item("store-mock-app", "Store mock app", "Store mock lists local packages.", "backend"),
                item("browser-app", "Browser app", "Browser app plan or package exists.", "android"),
                item("clock-tps-app", "Clock/TPS app", "Clock or TPS app plan exists.", "runtime")
            ),
            milestone("days-46-60-sdk-cli", "SDK/CLI", 46, 60,
                item("melsaren-create", "melsaren create", "CLI can scaffold a project.", "cli"),
                item("melsaren-build", "melsaren build", "CLI can build selected modes.", "cli"),
                item("melsaren-package", "melsaren package", "CLI can create .jvlpkg.", "cli"),
                item("melsaren-sign", "melsaren sign", "CLI can sign packages.", "cli"),
                item("melsaren-install", "melsaren install", "CLI can install a package into a store.", "cli"),
                item("developer-docs", "Developer docs", "Getting started and packaging docs exist.", "docs"),
                item("sample-apps", "Sample apps", "Samples cover core app patterns.", "framework")
            ),
            milestone("days-61-75-security-polish", "Security and Polish", 61, 75,
                item("signature-verification", "Signature verification", "Runtime rejects invalid signatures.", "security"),
                item("permission-enforcement", "Permission enforcement", "Bridge checks declared and granted permissions.", "security"),
                item("webview-hardening", "WebView hardening", "Runtime disables unsafe WebView defaults.", "android"),
                item("bridge-allowlist", "Bridge allowlist", "Only approved bridge modules are exposed.", "security"),
                item("developer-mode", "Developer mode", "Developer diagnostics are gated and logged.", "developer-experience"),
                item("logs-viewer", "Logs viewer", "OpenLogs can be inspected locally.", "android"),
                item("app-update-flow", "App update flow", "Installed app can update to newer package.", "framework"),
                item("app-uninstall-flow", "App uninstall flow", "Installed app and local data can be removed.", "framework")
            ),
            milestone("days-76-90-aosp-start", "AOSP Start", 76, 90,
                item("aosp-environment", "Set up AOSP environment", "AOSP checkout and build deps are documented.", "aosp"),
                item("emulator-image", "Build emulator image", "Emulator image boots.", "aosp"),
                item("home-default-launcher", "Add Melsaren Home as default launcher", "Home is default launcher in product config.", "aosp"),
                item("runtime-system-app", "Add Melsaren Runtime as system app", "Runtime is included in product image.", "aosp"),
                item("store-system-app", "Add Melsaren Store", "Store app is included in image.", "aosp"),
                item("test-on-emulator", "Test on emulator", "Smoke suite runs against emulator image.", "qa"),
                item("first-pixel-target", "Select first Pixel target", "Target device and build variant are selected.", "aosp")
            )
        )
    );
  }

  public String id() {
    return id;
  }

  public String title() {
    return title;
  }

  public List<MelsarenRoadmapMilestone> milestones() {
    return milestones;
  }

  /**
   * Counts milestones, here 6.
   */
  public int milestoneCount() {
    return milestones.size();
  }

  /**
   * Adds up the item lists of all milestones: 9 + 8 + 7 + 7 + 8 + 7 = 46 for the built-in plan.
   */
  public int itemCount() {
    return milestones.stream().mapToInt(milestone -> milestone.items().size()).sum();
  }

  /**
   * Sums each milestone's inclusive length, 6 x 15 = 90 here. Overlapping or gapped ranges are
   * neither merged nor detected, so the sum is not the calendar span.
   */
  public int durationDays() {
    return milestones.stream().mapToInt(MelsarenRoadmapMilestone::durationDays).sum();
  }

  public String toMarkdown() {
    StringBuilder out = new StringBuilder();
    // The heading is a fixed string and does not use the title field.
    out.append("# MelsarenOS First 90-Day Execution Plan\n\n");
    // The generation time is the current local offset time in ISO form, so this line changes on
    // every call.
    out.append("Generated: ").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())).append("\n\n");
    // For the built-in plan this prints "6 milestones, 46 tasks, 90 execution days."
    out.append("Summary: ").append(milestoneCount()).append(" milestones, ")
        .append(itemCount()).append(" tasks, ")
        .append(durationDays()).append(" execution days.\n\n");
    for (MelsarenRoadmapMilestone milestone : milestones) {
      // Each milestone becomes a level-two heading such as "## Days 1-15: Foundation", followed by
      // a blank line.
      out.append("## Days ").append(milestone.startDay()).append("-").append(milestone.endDay())
          .append(": ").append(milestone.title()).append("\n\n");
      for (MelsarenRoadmapItem item : milestone.items()) {
        // Each item becomes an unchecked task-list entry with its id in backticks, for example "-
        // [ ] Create repositories (`create-repositories`) - owner: core team; evidence: Repo map
        // exists."
        out.append("- [ ] ").append(item.title()).append(" (`").append(item.id()).append("`)");
        // The owner and evidence parts are each left out when blank. An item with evidence but no
        // owner therefore runs straight into "; evidence: ".
        if (!item.ownerHint().isBlank()) {
          out.append(" - owner: ").append(item.ownerHint());
        }
        if (!item.evidence().isBlank()) {
          out.append("; evidence: ").append(item.evidence());
        }
        out.append('\n');
      }
      // Blank line after each milestone's list so the next heading starts a new block.
      out.append('\n');
    }
    return out.toString();
  }

  /**
   * Builds the JSON text by hand, with no library. The top level holds fixed section text, the
   * title, id, generation time, a summary object with the three counts, and a milestones array
   * whose entries each hold an items array. Text values go through escape; numbers are appended as
   * they are.
   */
  public String toJson() {
    StringBuilder out = new StringBuilder();
    out.append('{');
    // The section label is a literal that does not depend on the title field.
    out.append("\"section\":\"First 90-Day Execution Plan\",");
    out.append("\"title\":\"").append(escape(title)).append("\",");
    out.append("\"id\":\"").append(escape(id)).append("\",");
    // The timestamp is taken separately from the one toMarkdown uses, so the two outputs do not
    // share a time.
    out.append("\"generatedAt\":\"").append(escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()))).append("\",");
    out.append("\"summary\":{")
        .append("\"milestones\":").append(milestoneCount()).append(',')
        .append("\"tasks\":").append(itemCount()).append(',')
        .append("\"durationDays\":").append(durationDays())
        .append("},");
    out.append("\"milestones\":[");
    // The flag puts a comma before every milestone except the first, so the array never starts or
    // ends with a comma.
    boolean firstMilestone = true;
    for (MelsarenRoadmapMilestone milestone : milestones) {
      if (!firstMilestone) {
        out.append(',');
      }
      firstMilestone = false;
      // Every milestone's duration is written next to its range, for example startDay 16, endDay
      // 30 and durationDays 15.
      out.append('{')
          .append("\"id\":\"").append(escape(milestone.id())).append("\",")
          .append("\"title\":\"").append(escape(milestone.title())).append("\",")
          .append("\"startDay\":").append(milestone.startDay()).append(',')
          .append("\"endDay\":").append(milestone.endDay()).append(',')
          .append("\"durationDays\":").append(milestone.durationDays()).append(',')
          .append("\"items\":[");
      // Reset for each milestone, so item commas never cross into a neighbouring milestone's
      // array.
      boolean firstItem = true;
      for (MelsarenRoadmapItem item : milestone.items()) {
        if (!firstItem) {
          out.append(',');
        }
        firstItem = false;
        // Each item is written with status "planned" no matter what; no other status is read from
        // the item.
        out.append('{')
            .append("\"id\":\"").append(escape(item.id())).append("\",")
            .append("\"title\":\"").append(escape(item.title())).append("\",")
            .append("\"status\":\"planned\",")
            .append("\"ownerHint\":\"").append(escape(item.ownerHint())).append("\",")
            .append("\"evidence\":\"").append(escape(item.evidence())).append("\"")
            .append('}');
      }
      // Closes both the items array and the milestone object.
      out.append("]}");
    }
    // Closes the milestones array and then the top-level object.
    out.append("]}");
    return out.toString();
  }

  /**
   * Varargs helper: List.of copies the items and rejects any null item before the milestone runs
   * its own checks.
   */
  private static MelsarenRoadmapMilestone milestone(
      String id,
      String title,
      int startDay,
      int endDay,
      MelsarenRoadmapItem... items
  ) {
    return new MelsarenRoadmapMilestone(id, title, startDay, endDay, List.of(items));
  }

  /**
   * Takes evidence before ownerHint and forwards all four arguments in that same order.
   */
  private static MelsarenRoadmapItem item(String id, String title, String evidence, String ownerHint) {
    return new MelsarenRoadmapItem(id, title, evidence, ownerHint);
  }

  /**
   * Routes every text value in toJson through MelsarenRoadmapJson.escape.
   */
  private static String escape(String value) {
    return MelsarenRoadmapJson.escape(value);
  }
}
