package io.melsaren.cli;

import io.melsaren.plugins.webview.AndroidWebViewHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Holds only static methods and cannot be instantiated; run is the single entry point.
 */
final class AndroidCommand {

  private AndroidCommand() {}

  /**
   * The action is the first positional argument after the one skipped by positionalFrom(1),
   * normalized with NameStyle.kebab before matching; the error message shows the raw text the user
   * typed.
   */
  static void run(Path cwd, Args args) {
    var positional = args.positionalFrom(1);
    if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
      help();
      return;
    }
    switch (NameStyle.kebab(positional.get(0))) {
      case "demo", "prepare-demo" -> prepareDemo(cwd, args);
      default -> throw new CliException("Unknown android action '" + positional.get(0) + "'.");
    }
  }

  /**
   * Every option has a default, so a bare "demo" builds into <repo
   * root>/target/melsaren-demo/mobile-apk-app with Android package dev.melsaren.mobileapk and Java
   * package app.
   */
  private static void prepareDemo(Path cwd, Args args) {
    Path repoRoot = findRepoRoot(cwd);
    Path appDir = resolve(
        repoRoot,
        args.option("--app-dir", "target/melsaren-demo/mobile-apk-app"));
    String androidPackage =
        requireAndroidPackage(args.option("--android-package", "dev.melsaren.mobileapk"));
    String appTitle = args.option("--title", "Melsaren Mobile");
    String devServerUrl = args.option("--dev-server-url", "").trim();
    String packageName = NameStyle.packageName(args.option("--package", "app"));
    String sampleId = args.option("--sample", "").trim();
    // The sample id is checked before any build or file change, so an unknown id fails before
    // anything on disk is touched.
    if (!sampleId.isBlank() && SampleRegistry.get(sampleId) == null) {
      throw new CliException("Unknown --sample '" + sampleId + "'. Run: melsaren create --list-templates");
    }

    // When a local build is requested and the melsaren.launcher property is set,
    // runMavenInstallAndRelaunch ends the JVM through System.exit, so the rest of this method only
    // runs here if no relaunch happens.
    if (useLocalBuild(args)) {
      runMavenInstallAndRelaunch(repoRoot, args);
    }

    // Wiping before prepareApp makes prepareApp take its create path instead of the reuse path.
    if (args.has("--clean")) {
      System.out.println("==> Removing existing Android demo app: " + appDir);
      deleteRecursively(appDir);
    }

    prepareApp(appDir, packageName, appTitle, sampleId);
    // Loaded only after prepareApp, which may already have saved a changed appName.
    MelsarenConfig config = MelsarenConfig.load(appDir);
    enableMobile(appDir, config);
    writeMobileDemoSources(appDir, config);

    System.out.println("==> Compiling .jvl mobile page");
    // This compile and the mobile build below must finish before writeAndroidAssets, which copies
    // pages/HomePage.html and target/melsaren/mobile/melsaren-runtime.js.
    JvlCommand.run(appDir, new Args(new String[] { "jvl", "src/main/resources" }));

    System.out.println("==> Building Melsaren app in mobile mode");
    BuildCommand.run(appDir, new Args(new String[] { "build", "--mode", "mobile" }));

    // An empty --dev-server-url makes the shell load the bundled www/index.html rather than a URL.
    writeAndroidShell(appDir, androidPackage, appTitle, devServerUrl);
    writeAndroidAssets(appDir);

    System.out.println("==> Android demo assets ready:");
    System.out.println("    " + appDir.resolve("android"));
  }

  /**
   * There are three cases: the config file exists, so the app is reused; the directory is missing,
   * so it is created through CreateCommand; or the directory exists without a config, which is
   * refused.
   */
  private static void prepareApp(Path appDir, String packageName, String appTitle, String sampleId) {
    if (!Files.exists(appDir.resolve("melsaren.config.json"))) {
      // An existing directory that is not a Melsaren app is never overwritten; the user must pass
      // --clean or pick another --app-dir.
      if (Files.exists(appDir)) {
        throw new CliException(appDir + " exists but is not a Melsaren app. Use --clean or choose --app-dir.");
      }
      Path parent = appDir.getParent();
      String appName = appDir.getFileName().toString();
      FileSupport.ensureDirectory(parent);
      System.out.println("==> Creating Android demo app: " + appDir);
      if (sampleId.isBlank()) {
        // CreateCommand runs with the parent directory as its working directory and the last path
        // segment as the app name; --sample is added only when a sample id was given.
        CreateCommand.run(parent, new Args(new String[] { "create", appName, "--package", packageName }));
      } else {
        CreateCommand.run(parent, new Args(new String[] { "create", appName, "--package", packageName,
            "--sample", sampleId }));
      }
    } else {
      System.out.println("==> Reusing Android demo app: " + appDir);
    }

    MelsarenConfig config = MelsarenConfig.load(appDir);
    // The config is rewritten only when the title differs from the stored appName, so a reused app
    // with the same title is left as it is.
    if (!appTitle.equals(config.appName)) {
      config.appName = appTitle;
      config.save(appDir);
    }
  }

  /**
   * The mode is enabled and scaffolded before the save, and the router is configured with hash
   * routing only after the config is on disk.
   */
  private static void enableMobile(Path appDir, MelsarenConfig config) {
    config.enableMode("mobile");
    ModeScaffolder.scaffold(appDir, config, "mobile");
    config.save(appDir);
    ModeScaffolder.configureRouter(appDir, "mobile", "hash", false);
    System.out.println("==> Enabled Melsaren mobile mode");
  }

  /**
   * This runs on every demo, so a reused app's HomePage.jvl and styles/app.css are overwritten
   * each time.
   */
  private static void writeMobileDemoSources(Path appDir, MelsarenConfig config) {
    Path resourcesPackage = FileSupport.resourcePackagePath(appDir, config.sourcePackage);
    FileSupport.write(resourcesPackage.resolve("pages/HomePage.jvl"), """
        <template>
          <j-page class="j-page jvl-golden" data-jv-component="golden-runtime-page">
            <header class="jvl-golden__header">
              <h1>Golden Runtime</h1>
              <p>
                This page is the P0 acceptance path: a compiled <code>.jvl</code> page,
                local state, text binding, two-way model binding, list rendering, and
                click handlers all running through <code>melsaren-runtime.js</code>.
              </p>
            </header>

            <section class="jvl-golden__panel">
              <label class="jvl-golden__field">
                <span>Name</span>
                <input type="text" data-jv-model="name" />
              </label>

              <div class="jvl-golden__actions">
                <j-button class="j-button" data-jvl-on-click="increment">Add click</j-button>
                <j-button class="j-button" data-jvl-on-click="reset">Reset</j-button>
              </div>

              <dl class="jvl-golden__stats">
                <dt>Name</dt><dd data-jv-text="name">Melsaren</dd>
                <dt>Clicks</dt><dd data-jv-text="clicks">0</dd>
                <dt>Summary</dt><dd data-jv-text="summary">Melsaren clicked 0 times</dd>
              </dl>

              <ul class="jvl-golden__log" data-jv-list="history">
                <li>created</li>
              </ul>
            </section>
          </j-page>
        </template>

        <code lang="java">
        @Component("golden-runtime-page")
        public final class GoldenRuntimePage {
          @State
          private String name = "Melsaren";

          @State
          private int clicks = 0;

          @State
          private java.util.List<String> history = new java.util.ArrayList<>();

          @Computed
          public String summary() {
            return name + " clicked " + clicks + " times";
          }

          @OnMounted
          public void mounted() {
            history.add("mounted through shared runtime");
          }

          public void increment() {
            clicks++;
            history.add(name + " clicked " + clicks + " times");
          }

          public void reset() {
            clicks = 0;
            history.clear();
            history.add("reset");
          }
        }
        </code>

        <style scoped>
        .jvl-golden {
          max-width: 760px;
          margin: 0 auto;
          padding: 1rem;
        }
        .jvl-golden__header h1 {
          margin: 0 0 .35rem;
          font-size: 1.8rem;
        }
        .jvl-golden__header p {
          margin: 0 0 1.25rem;
          color: #475569;
          line-height: 1.55;
        }
        .jvl-golden__header code {
          background: #eef2ff;
          border-radius: 4px;
          padding: 1px 6px;
        }
        .jvl-golden__panel {
          background: #fff;
          border: 1px solid #e2e8f0;
          border-radius: 12px;
          padding: 1rem;
        }
        .jvl-golden__field {
          display: grid;
          gap: .35rem;
          color: #334155;
          font-size: .875rem;
        }
        .jvl-golden__field input {
          min-height: 40px;
          border: 1px solid #cbd5e1;
          border-radius: 8px;
          padding: 0 .75rem;
          font: inherit;
        }
        .jvl-golden__actions {
          display: flex;
          gap: .5rem;
          margin: 1rem 0;
        }
        .jvl-golden__actions button {
          border: 1px solid #6750a4;
          border-radius: 8px;
          background: #6750a4;
          color: #fff;
          min-height: 40px;
          padding: 0 .9rem;
          font: inherit;
          cursor: pointer;
        }
        .jvl-golden__actions button + button {
          background: #fff;
          color: #6750a4;
        }
        .jvl-golden__stats {
          display: grid;
          grid-template-columns: max-content 1fr;
          gap: .35rem 1rem;
          margin: 0 0 1rem;
        }
        .jvl-golden__stats dt {
          color: #64748b;
        }
        .jvl-golden__stats dd {
          margin: 0;
          font-weight: 600;
        }
        .jvl-golden__log {
          margin: 0;
          padding-left: 1.2rem;
          color: #334155;
          font: 12px/1.6 ui-monospace, SFMono-Regular, Menlo, monospace;
        }
        </style>
        """);
    FileSupport.write(FileSupport.resourcesPath(appDir).resolve("styles/app.css"), Templates.androidDemoAppCss());
  }

  /**
   * Lays out android/ with AndroidManifest.xml, res/values, res/drawable and the MainActivity
   * source under a directory derived from the package; files are written fresh on every run.
   */
  private static void writeAndroidShell(
      Path appDir, String androidPackage, String appTitle, String devServerUrl) {
    Path androidDir = appDir.resolve("android");
    // Dots become directories, e.g. "dev.melsaren.mobileapk" gives
    // src/main/java/dev/melsaren/mobileapk.
    Path sourceDir = androidDir.resolve("src/main/java").resolve(androidPackage.replace('.', '/'));
    Path resDir = androidDir.resolve("res");
    FileSupport.ensureDirectory(sourceDir);
    FileSupport.ensureDirectory(resDir.resolve("drawable"));
    FileSupport.ensureDirectory(resDir.resolve("values"));

    // start is either the relative asset path or the dev server URL exactly as given.
    String start = devServerUrl.isBlank() ? "www/index.html" : devServerUrl;
    boolean usesCleartextTraffic = start.startsWith("http://");
    FileSupport.write(
        androidDir.resolve("AndroidManifest.xml"),
        Templates.androidManifest(androidPackage, usesCleartextTraffic));
    FileSupport.write(resDir.resolve("values/strings.xml"), Templates.androidStrings(appTitle));
    FileSupport.write(resDir.resolve("values/styles.xml"), Templates.androidStyles());
    FileSupport.write(resDir.resolve("drawable/ic_launcher.xml"), Templates.androidLauncherIcon());
    // The generated activity loads start and exposes its bridge under the fixed name
    // MelsarenNativeBridge.
    FileSupport.write(sourceDir.resolve("MainActivity.java"),
        AndroidWebViewHost.mainActivitySource(
            new AndroidWebViewHost.Options(androidPackage, start, "MelsarenNativeBridge")));
  }

  private static void writeAndroidAssets(Path appDir) {
    Path assetDir = appDir.resolve("android/src/main/assets/www");
    // The whole www tree is cleared first, so files left by an earlier run cannot linger beside
    // the new ones.
    deleteRecursively(assetDir);
    FileSupport.ensureDirectory(assetDir.resolve("styles"));
    FileSupport.ensureDirectory(assetDir.resolve("app/pages"));
    // The config is reloaded from disk to read sourcePackage, which locates the page beside the
    // HomePage.jvl written earlier.
    Path page = FileSupport.resourcePackagePath(appDir, MelsarenConfig.load(appDir).sourcePackage)
        .resolve("pages/HomePage.html");
    Path css = FileSupport.resourcesPath(appDir).resolve("styles/app.css");
    Path runtime = appDir.resolve("target/melsaren/mobile/melsaren-runtime.js");

    copy(page, assetDir.resolve("app/pages/HomePage.html"));
    copy(css, assetDir.resolve("styles/app.css"));
    copyRuntime(runtime, assetDir.resolve("melsaren-runtime.js"));
    // index.html embeds the routes, templates, page code and env, as a native build's does.
    BuildCommand.writeNativeIndex(appDir, MelsarenConfig.load(appDir), assetDir, "mobile");
  }

  /**
   * Creates the target's parent directory and replaces any existing file; an IOException becomes a
   * CliException naming both paths.
   */
  private static void copy(Path from, Path to) {
    try {
      FileSupport.ensureDirectory(to.getParent());
      Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new CliException("Could not copy " + from + " to " + to + ": " + e.getMessage());
    }
  }

  /**
   * Prefers the mobile build output and falls back to /melsaren-runtime.js on the CLI's classpath;
   * if neither exists, the demo fails.
   */
  private static void copyRuntime(Path fromBuild, Path to) {
    if (Files.exists(fromBuild)) {
      copy(fromBuild, to);
      return;
    }
    try (InputStream in = AndroidCommand.class.getResourceAsStream("/melsaren-runtime.js")) {
      if (in == null) {
        throw new CliException("Could not find melsaren-runtime.js in the mobile build output or CLI resources.");
      }
      FileSupport.ensureDirectory(to.getParent());
      Files.write(to, in.readAllBytes());
    } catch (IOException e) {
      throw new CliException("Could not copy melsaren-runtime.js: " + e.getMessage());
    }
  }

  private static String requireAndroidPackage(String value) {
    String normalized = value == null ? "" : value.trim();
    // Needs at least two dotted segments, each starting with a letter or underscore:
    // "dev.melsaren.mobileapk" passes, "app" and "com.1x" fail. A null value becomes "" and is
    // rejected.
    if (!normalized.matches("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)+")) {
      throw new CliException("Android package must be a dotted Java package name, got: " + value);
    }
    return normalized;
  }

  /**
   * Walks from start up through each parent. If no ancestor matches, the normalized absolute start
   * itself is used as the root.
   */
  private static Path findRepoRoot(Path start) {
    Path current = start.toAbsolutePath().normalize();
    while (current != null) {
      // A directory counts as the repo root only if it has both a pom.xml and a melsaren-cli
      // directory.
      if (Files.exists(current.resolve("pom.xml")) && Files.isDirectory(current.resolve("melsaren-cli"))) {
        return current;
      }
      current = current.getParent();
    }
    return start.toAbsolutePath().normalize();
  }

  /**
   * Relative paths resolve against the repo root, not the working directory, so the default app
   * dir lands under <root>/target/melsaren-demo.
   */
  private static Path resolve(Path repoRoot, String path) {
    // With root /r, "demo/app" becomes /r/demo/app, while an absolute path is kept and only
    // normalized.
    Path resolved = Path.of(path);
    if (!resolved.isAbsolute()) {
      resolved = repoRoot.resolve(resolved);
    }
    return resolved.toAbsolutePath().normalize();
  }

  private static String mavenCommand(Path repoRoot) {
    // MELSAREN_MAVEN overrides everything, then an executable mvnw in the repo root, then mvn from
    // PATH.
    String configured = System.getenv("MELSAREN_MAVEN");
    if (configured != null && !configured.isBlank()) {
      // The value is used as one command token and is not split on spaces.
      return configured;
    }
    Path wrapper = repoRoot.resolve("mvnw");
    if (Files.isExecutable(wrapper)) {
      return wrapper.toString();
    }
    return "mvn";
  }

  /**
   * Runs a quiet install with tests skipped from the repo root; a nonzero Maven exit throws a
   * CliException carrying that exit code. Without a melsaren.launcher property there is nothing to
   * relaunch, so control returns and the demo continues in this process.
   */
  private static void runMavenInstallAndRelaunch(Path repoRoot, Args args) {
    System.out.println("==> Building and installing Melsaren");
    run(repoRoot, List.of(mavenCommand(repoRoot), "-q", "install", "-DskipTests"), "Maven install failed");
    String launcher = System.getProperty("melsaren.launcher", "").trim();
    if (launcher.isBlank()) {
      return;
    }
    // Re-run the same command through the freshly installed launcher, without rebuilding again.
    List<String> command = new ArrayList<>();
    command.add(launcher);
    // Every raw argument, including the command words, is forwarded in order, so the child runs
    // the same demo with the same options.
    for (int i = 0; i < args.size(); i++) {
      command.add(args.get(i));
    }
    // Without this flag the child would see --use-local-build or MELSAREN_USE_LOCAL_BUILD again and
    // loop on install and relaunch.
    command.add("--skip-melsaren-build");
    int exitCode = runRelaunched(repoRoot, command);
    // The child's exit code becomes this process's exit code, and the caller never regains
    // control.
    System.exit(exitCode);
  }

  /**
   * The skip flag wins over --use-local-build, which wins over the environment. The variable
   * counts as on unless it is blank, "0" or "false" in any case, so "yes" gives true and "FALSE"
   * gives false.
   */
  private static boolean useLocalBuild(Args args) {
    if (args.has("--skip-melsaren-build")) {
      return false;
    }
    if (args.has("--use-local-build")) {
      return true;
    }
    String configured = System.getenv("MELSAREN_USE_LOCAL_BUILD");
    return configured != null
        && !configured.isBlank()
        && !"0".equals(configured)
        && !"false".equalsIgnoreCase(configured);
  }

  /**
   * Unlike run, this returns the child's exit code instead of throwing on a nonzero one; inheritIO
   * sends the child's output straight to this terminal.
   */
  private static int runRelaunched(Path directory, List<String> command) {
    ProcessBuilder processBuilder = ProcessSupport.builder(directory, command);
    processBuilder.inheritIO();
    try {
      return processBuilder.start().waitFor();
    } catch (IOException e) {
      throw new CliException("Could not relaunch " + command.get(0) + ": " + e.getMessage());
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the CliException is thrown, so callers can still see
      // the interruption.
      Thread.currentThread().interrupt();
      throw new CliException("Relaunched command interrupted.");
    }
  }

  /**
   * Blocks until the process ends; a nonzero exit becomes a CliException with failureMessage and
   * the exit code, and a launch failure names the executable.
   */
  private static void run(Path directory, List<String> command, String failureMessage) {
    ProcessBuilder processBuilder = ProcessSupport.builder(directory, command);
    processBuilder.inheritIO();
    try {
      int exitCode = processBuilder.start().waitFor();
      if (exitCode != 0) {
        throw new CliException(failureMessage + " with exit code " + exitCode, exitCode);
      }
    } catch (IOException e) {
      throw new CliException("Could not start " + command.get(0) + ": " + e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CliException("Command interrupted.");
    }
  }

  /**
   * A missing path is a no-op. Reverse sorting places each child before its parent, so every
   * directory is already empty when it is deleted.
   */
  private static void deleteRecursively(Path path) {
    if (!Files.exists(path)) {
      return;
    }
    try (Stream<Path> walk = Files.walk(path)) {
      walk.sorted(Comparator.reverseOrder()).forEach(candidate -> {
        try {
          Files.deleteIfExists(candidate);
        } catch (IOException e) {
          // The lambda cannot throw a checked exception, so the IOException is wrapped here and
          // unwrapped into a CliException by the catch below.
          throw new UncheckedIOException(e);
        }
      });
    } catch (UncheckedIOException e) {
      throw new CliException("Could not delete " + path + ": " + e.getCause().getMessage());
    } catch (IOException e) {
      throw new CliException("Could not delete " + path + ": " + e.getMessage());
    }
  }

  /**
   * Prints usage text only; it changes no files.
   */
  private static void help() {
    System.out.println("""
        Usage:
          melsaren android demo [options]

        Options:
          --app-dir <path>       Demo app directory.
          --package <name>       Java source package for newly created apps.
          --sample <id>          Built-in sample to create when the app dir is new.
          --android-package <id> Android package id.
          --title <name>         Android app label and Melsaren app name.
          --dev-server-url <url> Generate a WebView shell that loads a dev server URL.
          --clean                Delete and recreate the demo app first.
          --use-local-build      Build/install the checkout before preparing the demo.
          --skip-melsaren-build   Deprecated no-op kept for old scripts.
          -h, --help             Show this help.
        """);
  }
}
