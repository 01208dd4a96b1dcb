/*
 * Sets up and runs the Quorium demo app. Its directory, title and port each come from an option,
 * then an environment variable, then a default. The app is created, reused or recreated with
 * --clean, and its template files are then overwritten from classpath resources. Finally, the .jvl
 * pages are compiled and the web build runs, followed by the dev server unless --no-run is given.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

final class QuoriumCommand {
  /**
   * Classpath folder that holds the demo templates read by resource().
   */
  private static final String RESOURCE_ROOT = "/io/melsaren/cli/quorium/";

  private QuoriumCommand() {
  }

  static void run(Path cwd, Args args) {
    List<String> positional = args.positionalFrom(1);
    if (args.has("--help") || args.has("-h")) {
      help();
      return;
    }
    // A help flag wins over everything; otherwise the first positional word, after
    // NameStyle.kebab, must be "demo".
    if (positional.isEmpty() || !"demo".equals(NameStyle.kebab(positional.get(0)))) {
      throw new CliException("Usage: melsaren quorium demo [options]");
    }

    // The repo root is the nearest ancestor holding both pom.xml and bin/melsaren, or else the
    // current directory. A relative --app-dir resolves against it, so the location does not depend
    // on the subdirectory the command runs from.
    Path repoRoot = findRepoRoot(cwd);
    Path appDir = resolve(
        repoRoot,
        optionOrEnv(args, "--app-dir", "MELSAREN_QUORIUM_DEMO_DIR", "target/melsaren-demo/quorium-app"));
    String title = optionOrEnv(args, "--title", "MELSAREN_QUORIUM_APP_TITLE", "Quorium Demo");
    String port = optionOrEnv(args, "--port", "MELSAREN_QUORIUM_DEMO_PORT", "8097");

    // Order matters: the app must exist before templates are written, and the pages must be
    // compiled before the web build. --no-run stops after the build; otherwise DevCommand starts
    // on the chosen port.
    prepareApp(appDir, title, args.has("--clean"));
    writeDemoFiles(appDir, title);

    System.out.println("==> Compiling .jvl page");
    JvlCommand.run(appDir, new Args(new String[] {"jvl", "src/main/resources/app/pages"}));

    System.out.println("==> Building Quorium demo");
    BuildCommand.run(appDir, new Args(new String[] {"build", "--mode", "web"}));

    if (args.has("--no-run")) {
      System.out.println("==> Quorium demo ready:");
      System.out.println("    " + appDir);
      return;
    }

    System.out.println("==> Starting Quorium demo on http://localhost:" + port);
    DevCommand.run(appDir, new Args(new String[] {"dev", "--mode", "web", "--port", port, "--no-open"}));
  }

  private static void prepareApp(Path appDir, String title, boolean clean) {
    if (clean) {
      System.out.println("==> Removing existing Quorium demo: " + appDir);
      deleteRecursively(appDir);
    }
    // melsaren.config.json marks a Melsaren app. A directory without it is refused rather than
    // written into.
    if (!Files.exists(appDir.resolve("melsaren.config.json"))) {
      if (Files.exists(appDir)) {
        throw new CliException(appDir + " exists but is not a Melsaren app. Use --clean or choose --app-dir.");
      }
      System.out.println("==> Creating Melsaren Quorium demo: " + appDir);
      // CreateCommand runs in the parent directory with the app's folder name, so the parent is
      // created first.
      FileSupport.ensureDirectory(appDir.getParent());
      CreateCommand.run(appDir.getParent(), new Args(new String[] {"create", appDir.getFileName().toString(), "--package", "app"}));
      return;
    }
    // A reused app keeps its other files, but writeDemoFiles still overwrites the four template
    // files on every run.
    System.out.println("==> Reusing Melsaren Quorium demo: " + appDir);
  }

  private static void writeDemoFiles(Path appDir, String title) {
    System.out.println("==> Writing Quorium demo from CLI templates");
    Path resources = FileSupport.resourcesPath(appDir);
    Path pages = resources.resolve("app/pages");
    Path styles = resources.resolve("styles");
    Path javaDir = appDir.resolve("src/main/java/app/quorium");

    FileSupport.write(pages.resolve("HomePage.jvl"), resource("HomePage.jvl"));
    FileSupport.write(styles.resolve("app.css"), resource("app.css"));
    FileSupport.write(javaDir.resolve("QuoriumDemoModules.java"), resource("QuoriumDemoModules.java"));
    FileSupport.write(resources.resolve("index.html"), indexHtml(title));
  }

  /**
   * The title is HTML-escaped and used for both the description meta tag and the title element;
   * everything after the app div comes verbatim from the index-script.html template.
   */
  private static String indexHtml(String title) {
    return """
        <!doctype html>
        <html lang="en">
          <head>
            <meta charset="utf-8" />
            <meta name="viewport" content="width=device-width, initial-scale=1" />
            <meta name="description" content="%s" />
            <meta name="format-detection" content="telephone=no" />
            <title>%s</title>
            <link rel="stylesheet" href="/styles/app.css" />
          </head>
          <body>
            <!-- melsaren:entry-point -->
            <div id="app"></div>
        %s
        """.formatted(escapeHtml(title), escapeHtml(title), resource("index-script.html"));
  }

  /**
   * A missing template raises a CliException naming it, and read errors become an
   * UncheckedIOException. Content is decoded as UTF-8.
   */
  private static String resource(String name) {
    try (InputStream input = QuoriumCommand.class.getResourceAsStream(RESOURCE_ROOT + name)) {
      if (input == null) {
        throw new CliException("Missing Quorium demo template: " + name);
      }
      return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  /**
   * A non-blank option wins, then a non-blank environment variable, then the fallback. With no
   * --port and MELSAREN_QUORIUM_DEMO_PORT=9000 the port is "9000"; with neither it is "8097".
   */
  private static String optionOrEnv(Args args, String option, String env, String fallback) {
    String value = args.option(option, null);
    if (value != null && !value.isBlank()) {
      return value;
    }
    value = System.getenv(env);
    if (value != null && !value.isBlank()) {
      return value;
    }
    return fallback;
  }

  /**
   * Absolute values are used as given, and relative ones are placed under base, so the default
   * becomes <repo>/target/melsaren-demo/quorium-app.
   */
  private static Path resolve(Path base, String value) {
    Path path = Path.of(value);
    return path.isAbsolute() ? path.normalize() : base.resolve(path).normalize();
  }

  /**
   * Climbs from cwd until getParent returns null past the filesystem root.
   */
  private static Path findRepoRoot(Path cwd) {
    Path current = cwd.toAbsolutePath().normalize();
    while (current != null) {
      if (Files.exists(current.resolve("pom.xml")) && Files.exists(current.resolve("bin/melsaren"))) {
        return current;
      }
      current = current.getParent();
    }
    return cwd.toAbsolutePath().normalize();
  }

  private static void deleteRecursively(Path path) {
    if (!Files.exists(path)) {
      return;
    }
    try (Stream<Path> walk = Files.walk(path)) {
      // Reverse order puts each child path before its parent, because a parent is a prefix of its
      // children, so each directory is empty when it is deleted.
      walk.sorted(Comparator.reverseOrder()).forEach(p -> {
        try {
          Files.deleteIfExists(p);
        } catch (IOException exception) {
          throw new UncheckedIOException(exception);
        }
      });
    } catch (IOException exception) {
      throw new CliException("Could not delete " + path + ": " + exception.getMessage());
    } catch (UncheckedIOException exception) {
      throw new CliException("Could not delete " + path + ": " + exception.getCause().getMessage());
    }
  }

  private static String escapeHtml(String value) {
    // "&" is replaced first so entities added later are not escaped again. A & "B" becomes A &amp;
    // &quot;B&quot;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void help() {
    System.out.println("""
        Melsaren Quorium demo

        Usage:
          melsaren quorium demo [options]

        Options:
          --app-dir <path>  Demo app directory.
          --title <name>    App title.
          --port <port>     Dev server port.
          --clean           Delete and recreate the app first.
          --no-run          Generate and build the app, then stop.
        """);
  }
}
