/*
 * Tests the scaffolding and configuration commands: create, generate, mode, jvl, module, add, ui,
 * icon, font, extras, npm and agents. Each test calls a command's static run method through the
 * local run helper, which captures standard output. Results are checked in files under the temp
 * dir and in values read back with MelsarenConfig.load. Most tests first create "my-app" with
 * create; bareProject writes only a config for commands that need no generated sources.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScaffoldingCommandsTest {
  @TempDir
  Path cwd;

  /**
   * Matches the (Path, Args) shape of each command's run method so method references can be passed
   * in.
   */
  interface Command {
    void run(Path cwd, Args args);
  }

  private static String run(Command command, Path dir, String... args) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Uses the platform charset both here and in the toString below, so the two agree.
    System.setOut(new PrintStream(out, true));
    try {
      command.run(dir, new Args(args));
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  /**
   * Prepends "create my-app" to the extra flags and returns the new project directory:
   * app("--template", "dashboard") runs create my-app --template dashboard.
   */
  private Path app(String... extra) {
    String[] args = new String[2 + extra.length];
    args[0] = "create";
    args[1] = "my-app";
    System.arraycopy(extra, 0, args, 2, extra.length);
    run(CreateCommand::run, cwd, args);
    return cwd.resolve("my-app");
  }

  /** A project with only a config, for the commands that need no generated files. */
  private Path bareProject() {
    // "Bare" is the project name that AGENTS.md must show later.
    MelsarenConfig.create("Bare", "app").save(cwd);
    return cwd;
  }

  @Test
  void createWritesAWebAppWithPackageMetadata() throws Exception {
    Path root = app("--package", "app");

    MelsarenConfig config = MelsarenConfig.load(root);
    // "my-app" yields the display name "My App" and the id dev.melsaren.my_app.
    assertEquals("My App", config.appName);
    assertTrue(config.isModeEnabled("web"));
    assertEquals("material3", config.ui.preset);
    assertEquals(List.of("app.boot.RouterBoot"), config.boot);
    assertTrue(Files.readString(root.resolve("src/main/melsaren/package/manifest.json")).contains("dev.melsaren.my_app"));
    assertTrue(Files.exists(root.resolve("src/main/java/app/pages/HomePage.java")));
    assertTrue(Files.readString(root.resolve("pom.xml")).contains("melsaren-ui"));
  }

  @Test
  void createListsTemplatesAndRejectsUnknownOnes() {
    String out = run(CreateCommand::run, cwd, "create", "--list-templates");
    assertTrue(out.contains("startup") && out.contains("notes"), out);
    CliException e = assertThrows(CliException.class, () -> run(CreateCommand::run, cwd, "create", "x", "--template", "nope"));
    assertEquals("Unknown --template 'nope'. Run: melsaren create --list-templates", e.getMessage());
    // An unknown template is refused before the project directory is created.
    assertFalse(Files.exists(cwd.resolve("x")));
  }

  @Test
  void createWithStarterGeneratesItsPagesModulesAndPlugins() throws Exception {
    Path root = app("--template", "dashboard");

    String boot = Files.readString(root.resolve("src/main/java/app/boot/RouterBoot.java"));
    // The dashboard template registers its page routes, enables the billing module and the
    // clipboard plugin.
    assertTrue(boot.contains("app.route(\"/users\", UsersPage.class);"), boot);
    MelsarenConfig config = MelsarenConfig.load(root);
    assertTrue(config.modules.get("billing").enabled());
    assertTrue(config.isPluginEnabled("clipboard"));
    assertTrue(Files.exists(root.resolve("src/main/java/app/components/StatCard.java")));
  }

  @Test
  void createWithSampleKeepsExistingPagesAndParameterRoutes() throws Exception {
    Path root = app("--sample", "notes");
    String boot = Files.readString(root.resolve("src/main/java/app/boot/RouterBoot.java"));
    assertTrue(boot.contains("app.route(\"/notes/:id\", NoteEditorPage.class);"), boot);

    // A separate directory, since cwd already holds my-app.
    Path mobile = cwd.resolve("mobile");
    Files.createDirectories(mobile);
    run(CreateCommand::run, mobile, "create", "my-app", "--sample", "mobile");
    String mobileBoot = Files.readString(mobile.resolve("my-app/src/main/java/app/boot/RouterBoot.java"));
    assertTrue(mobileBoot.contains("app.route(\"/feed\", FeedPage.class);"), mobileBoot);
  }

  @Test
  void createWithStartupTemplateWritesTheStartupPages() throws Exception {
    Path root = app("--template", "startup");
    assertTrue(Files.exists(root.resolve("src/main/java/app/pages/PricingPage.java")));
    // The startup template writes its own pages but not the dashboard's components.
    assertFalse(Files.exists(root.resolve("src/main/java/app/components/DemoMetricCard.java")));
  }

  @Test
  void generateWritesEachKindAndAPageRoute() throws Exception {
    Path root = app();
    // Generated modules start disabled, and a generated boot class is added to config.boot.
    for (String kind : List.of("component", "store", "service", "boot", "layout", "module")) {
      run(GenerateCommand::run, root, "generate", kind, "Billing");
    }
    String out = run(GenerateCommand::run, root, "generate", "page", "About");

    assertTrue(out.contains("Registered route /about -> AboutPage"), out);
    String boot = Files.readString(root.resolve("src/main/java/app/boot/RouterBoot.java"));
    // The new page route must be inserted ahead of the notFound fallback.
    assertTrue(boot.indexOf("app.route(\"/about\", AboutPage.class);") < boot.indexOf("app.notFound("), boot);
    assertTrue(Files.exists(root.resolve("src/main/java/app/stores/BillingStore.java")));
    MelsarenConfig config = MelsarenConfig.load(root);
    assertTrue(config.boot.contains("app.boot.BillingBoot"));
    assertFalse(config.modules.get("billing").enabled());
    CliException e = assertThrows(CliException.class, () -> run(GenerateCommand::run, root, "generate", "widget", "X"));
    assertEquals("Unknown generator 'widget'.", e.getMessage());
  }

  @Test
  void modeAddListAndRouting() throws Exception {
    Path root = app();
    run(ModeCommand::run, root, "mode", "add", "pwa");
    run(ModeCommand::run, root, "mode", "routing", "web", "hash");
    String out = run(ModeCommand::run, root, "mode", "list");

    // "*" marks an enabled mode; pwa defaults to history routing. Carriage returns are stripped so
    // the check holds on any platform.
    assertEquals("* web (router: hash)\n* pwa (router: history)\n", out.replace("\r", ""));
    assertTrue(Files.exists(root.resolve("src/main/melsaren/modes/pwa.json")));
  }

  @Test
  void jvlDemoFromASubdirectoryCompilesInsideTheProject() {
    Path root = app();
    // Run from the src subdirectory, output still lands under the project's resources.
    run(JvlCommand::run, root.resolve("src"), "jvl", "demo");
    assertTrue(Files.exists(root.resolve("src/main/resources/app/pages/WaveformPage.html")));
  }

  @Test
  void jvlScopedStyleMarksOnlyRealStartTags() throws Exception {
    // "<max" inside an attribute and an interpolation is not a tag; only the real <p start tag may
    // receive the data-jvl- scope attribute.
    Files.writeString(cwd.resolve("Page.jvl"), """
        <template><p v-if="count<max">{{ count<max ? "low" : "high" }}</p></template>
        <style scoped>p { color: red; }</style>
        """);
    run(JvlCommand::run, cwd, "jvl");
    String html = Files.readString(cwd.resolve("Page.html"));
    assertTrue(html.startsWith("<p data-jvl-"), html);
    assertTrue(html.contains(" v-if=\"count<max\">{{ count<max ? \"low\" : \"high\" }}</p>"), html);
  }

  @Test
  void moduleEnableDisableAndList() {
    Path root = bareProject();
    // The module name is lower-cased to "billing"; a disabled module still shows in the list.
    run(AddCommand::run, root, "add", "module", "Billing");
    run(ModuleCommand::run, root, "module", "disable", "billing");

    assertEquals("- billing -> app.modules.billing.BillingModule\n",
        run(ModuleCommand::run, root, "module", "list").replace("\r", ""));
    CliException e = assertThrows(CliException.class, () -> run(ModuleCommand::run, root, "module", "enable", "Shop"));
    // The unknown name is lower-cased in the message too.
    assertEquals("Unknown module 'shop'. Run: melsaren generate module shop", e.getMessage());
  }

  @Test
  void uiIconFontExtrasAndAddUpdateConfigAndStyles() throws Exception {
    Path root = app();
    run(UiCommand::run, root, "ui", "preset", "enterprise");
    // Color names are stored lower-cased.
    run(UiCommand::run, root, "ui", "theme", "color", "Brand", "#7c3aed");
    run(UiCommand::run, root, "ui", "theme", "set", "dark");
    // The suffix of the icon set name becomes the icon style.
    run(IconCommand::run, root, "icon", "set", "material-symbols-sharp");
    // Inter is the second family, so one family already precedes it.
    run(FontCommand::run, root, "font", "add", "Inter", "--weights", "400,600", "--self-host");
    run(ExtrasCommand::run, root, "extras", "add", "animations");
    run(AddCommand::run, root, "add", "store", "cart");

    MelsarenConfig config = MelsarenConfig.load(root);
    assertEquals("enterprise", config.ui.preset);
    assertEquals("#7c3aed", config.ui.theme.colors.get("brand"));
    assertEquals("dark", config.ui.darkMode);
    assertEquals("sharp", config.ui.icons.style);
    assertEquals("self-host", config.ui.fonts.mode);
    assertEquals(List.of(400, 600), config.ui.fonts.families.get(1).weights);
    assertTrue(Files.readString(root.resolve("src/main/resources/index.html")).contains("/styles/melsaren-animations.css"));
    assertTrue(Files.exists(root.resolve("src/main/resources/fonts/inter/README.md")));
    assertTrue(Files.exists(root.resolve("src/main/java/app/stores/CartStore.java")));
    run(UiCommand::run, root, "ui", "remove");
    assertFalse(MelsarenConfig.load(root).ui.enabled);
    // A color value containing ";" and "}" is refused.
    assertThrows(CliException.class, () -> run(UiCommand::run, root, "ui", "theme", "color", "x", "red;}"));
  }

  @Test
  void iconGenerateAndListAndExtrasList() throws Exception {
    Path root = app();
    // --force lets the icon overwrite the existing one.
    run(IconCommand::run, root, "icon", "generate", "--force");
    assertTrue(Files.exists(root.resolve("src/main/melsaren/package/meta/icon.svg")));
    assertTrue(run(IconCommand::run, root, "icon", "list").startsWith("material-symbols"));
    assertTrue(run(ExtrasCommand::run, root, "extras", "list").startsWith("Animation extras: "));
  }

  @Test
  void npmInitAndWrapperLoadABundledPackage() throws Exception {
    Path root = bareProject();
    // A bundled copy the wrapper can point at, and a page whose body receives the script tag.
    Files.createDirectories(root.resolve("src/main/resources/assets/npm/wavesurfer.js"));
    Files.writeString(root.resolve("src/main/resources/assets/npm/wavesurfer.js/wavesurfer.min.js"), "window.WaveSurfer={};");
    Files.writeString(root.resolve("src/main/resources/index.html"), "<html>\n  <body>\n  </body>\n</html>\n");

    run(NpmCommand::run, root, "npm", "init");
    run(NpmCommand::run, root, "npm", "wrapper", "wavesurfer.js@7");
    // Wrapping twice, with and without a version, must leave one marker; split with -1 gives
    // count+1 pieces, so one marker means 2 pieces.
    run(NpmCommand::run, root, "npm", "wrapper", "wavesurfer.js");

    assertTrue(Files.readString(root.resolve("package.json")).contains("\"private\": true"));
    String runtime = Files.readString(root.resolve("src/main/resources/extra-runtime.js"));
    assertEquals(1, runtime.split("melsaren:npm wavesurfer.js", -1).length - 1, runtime);
    assertTrue(runtime.contains("\"assets/npm/wavesurfer.js/wavesurfer.min.js\""), runtime);
    // The script tag is inserted before </body>, indented one level deeper.
    assertEquals("<html>\n  <body>\n    <script src=\"/extra-runtime.js\"></script>\n  </body>\n</html>\n",
        Files.readString(root.resolve("src/main/resources/index.html")));
    CliException e = assertThrows(CliException.class, () -> run(NpmCommand::run, root, "npm", "wrapper", "left-pad"));
    assertTrue(e.getMessage().startsWith("No bundle for left-pad"), e.getMessage());
    // publish is not an npm subcommand here and fails.
    assertThrows(CliException.class, () -> run(NpmCommand::run, root, "npm", "publish"));
  }

  @Test
  void agentsWritesAgentsMd() throws Exception {
    Path root = bareProject();
    run(AgentsMdGenerator::run, root, "agents");
    assertTrue(Files.readString(root.resolve("AGENTS.md")).contains("Project: **Bare**"));
  }
}
