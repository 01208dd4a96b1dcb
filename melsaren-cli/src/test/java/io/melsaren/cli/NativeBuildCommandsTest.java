/*
 * Tests build, native, plugin and doctor commands on apps made by create, using --skip-maven or
 * --dry-run so no external toolchain runs. Every command class is called through run with a method
 * reference to its static run method, and run returns the captured standard output. app() creates
 * my-app with package app and adds the given modes in order, since build and native commands act
 * only on enabled modes. Checks look at the printed text and at files written under
 * target/melsaren.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build, native, plugin and doctor jobs, on apps made by create (Maven is always skipped). */
class NativeBuildCommandsTest {
  @TempDir
  Path cwd;

  /**
   * Matches the static run(Path, Args) method of each command class, so one helper can call any of
   * them by method reference.
   */
  interface Command {
    void run(Path cwd, Args args);
  }

  private static String run(Command command, Path dir, String... args) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      command.run(dir, new Args(args));
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  /**
   * Each mode is added with ModeCommand after the app is created; with no arguments only the
   * default web mode exists.
   */
  private Path app(String... modes) {
    run(CreateCommand::run, cwd, "create", "my-app", "--package", "app");
    Path root = cwd.resolve("my-app");
    for (String mode : modes) {
      run(ModeCommand::run, root, "mode", "add", mode);
    }
    return root;
  }

  @Test
  void buildWebWritesManifestAndRuntime() {
    Path root = app();
    String out = run(BuildCommand::run, root, "build", "--skip-maven");
    assertTrue(out.contains("Skipping Maven package step for web mode."), out);
    assertTrue(Files.isRegularFile(root.resolve("target/melsaren/web/build.json")));
    assertTrue(Files.isRegularFile(root.resolve("target/melsaren/web/melsaren-runtime.js")));
  }

  @Test
  void buildRefusesAModeThatIsNotEnabled() {
    Path root = app();
    CliException e = assertThrows(CliException.class, () -> run(BuildCommand::run, root, "build", "--mode", "ios", "--skip-maven"));
    // ios was never added, so the build stops and the message names the command that would enable
    // it.
    assertEquals("Mode 'ios' is not enabled. Run: melsaren mode add ios", e.getMessage());
  }

  @Test
  void buildAllWritesEveryEnabledTarget() {
    // The mode "all" enables every target, so one build writes a build.json for each listed mode.
    Path root = app("all");
    run(BuildCommand::run, root, "build", "--mode", "all", "--skip-maven");
    for (String mode : new String[] {"web", "pwa", "ssr", "mobile", "android", "ios", "desktop", "ubuntu-touch", "windows-mobile"}) {
      assertTrue(Files.isRegularFile(root.resolve("target/melsaren/" + mode + "/build.json")), mode);
    }
    Path target = root.resolve("target/melsaren");
    // Native targets also get platform shell projects, in a folder named after the mode inside the
    // mode's output folder.
    assertTrue(Files.isRegularFile(target.resolve("android/android/src/main/java/dev/melsaren/app/MainActivity.java")));
    assertTrue(Files.isRegularFile(target.resolve("android/www/index.html")));
    assertTrue(Files.isRegularFile(target.resolve("ios/ios/MelsarenNativeScreen.swift")));
    assertTrue(Files.isRegularFile(target.resolve("desktop/desktop/run-desktop-native.sh")));
    assertTrue(Files.isRegularFile(target.resolve("ubuntu-touch/ubuntu-touch/clickable.yaml")));
    assertTrue(Files.isRegularFile(target.resolve("windows-mobile/windows-mobile/MelsarenNativeScreen.xaml")));
  }

  @Test
  void aNativeShellKeepsTheAppFolderHtmlBesideThePackageFolder() throws Exception {
    run(CreateCommand::run, cwd, "create", "acme", "--package", "com.acme");
    Path root = cwd.resolve("acme");
    run(ModeCommand::run, root, "mode", "add", "android");
    // The package is com.acme, so src/main/resources/app is not the package folder; files there
    // are still copied into the shell's www/app.
    Files.createDirectories(root.resolve("src/main/resources/app"));
    Files.writeString(root.resolve("src/main/resources/app/extra.html"), "<p>extra</p>");
    run(BuildCommand::run, root, "build", "--mode", "android", "--skip-maven");
    assertTrue(Files.isRegularFile(root.resolve("target/melsaren/android/www/app/extra.html")));
  }

  @Test
  void buildAndroidNativeViewWritesLayoutsActivityAndManifest() throws Exception {
    Path root = app("android");
    // --native-view switches the Android host to native layouts, and --dry-run writes files
    // without running a build.
    String out = run(BuildCommand::run, root, "build", "--mode", "android", "--native-view", "--dry-run");
    assertTrue(out.contains("Using Melsaren Native Android view host."), out);
    Path android = root.resolve("target/melsaren/android/android");
    assertTrue(Files.isRegularFile(android.resolve("res/layout/melsaren_native_screen.xml")));
    assertTrue(Files.isRegularFile(android.resolve("src/main/java/dev/melsaren/app/NativeMainActivity.java")));
    // The manifest launches the native activity instead of the default one.
    assertTrue(Files.readString(android.resolve("AndroidManifest.xml")).contains(".NativeMainActivity"));
  }

  @Test
  void nativeListShowsEveryPlatformWithCoverage() {
    String out = run(NativeCommand::run, cwd, "native", "list");
    for (String id : new String[] {"android", "ios", "desktop", "ubuntu-touch", "windows-mobile"}) {
      // Each platform line starts with "- " and its id, followed by coverage figures.
      assertTrue(out.contains("- " + id + " "), out);
    }
    assertTrue(out.contains("fallback "), out);
  }

  @Test
  void nativeDoctorReportsToolchainsAndModes() {
    Path root = app("android");
    String out = run(NativeCommand::run, root, "native", "doctor");
    assertTrue(out.contains("mode android: enabled"), out);
    assertTrue(out.contains("mode ios: not enabled (melsaren mode add ios)"), out);
  }

  @Test
  void nativeCoverageStrictFailsOnlyWithFallbackComponents() {
    String out = run(NativeCommand::run, cwd, "native", "coverage", "android", "--strict");
    // Android has no fallback components, so --strict passes.
    assertTrue(out.contains("Android native coverage: ") && out.contains("fallback  0"), out);
    // iOS has at least one fallback component, so --strict fails with the count in its message.
    CliException e = assertThrows(CliException.class, () -> run(NativeCommand::run, cwd, "native", "coverage", "ios", "--strict"));
    assertTrue(e.getMessage().matches("Native coverage has \\d+ fallback component\\(s\\)\\."), e.getMessage());
  }

  @Test
  void nativeCssReadsTheJvlTemplateBlockAndFailsStrictOnWarnings() throws Exception {
    // The template has two class tokens and one inline style; only custom-box lacks a native
    // mapping, which gives one warning.
    Files.writeString(cwd.resolve("Page.jvl"), """
        <template><div class="j-card custom-box" style="padding: var(--space-2)">Hi</div></template>
        <code lang="java">public final class Page { java.util.List<String> items; }</code>
        """);
    String out = run(NativeCommand::run, cwd, "native", "css", "android", "--template", "Page.jvl");
    assertTrue(out.contains("Page.jvl: 2 class token(s), 1 inline style declaration(s)"), out);
    assertTrue(out.contains("warning <div> class \"custom-box\""), out);
    CliException e = assertThrows(CliException.class,
        () -> run(NativeCommand::run, cwd, "native", "css", "android", "--template", "Page.jvl", "--strict"));
    assertEquals("Native CSS diagnostics found 1 warning(s) for android.", e.getMessage());
  }

  @Test
  void nativeBuildSkipMavenExportsThePlatform() {
    Path root = app("ios");
    String out = run(NativeCommand::run, root, "native", "build", "ios", "--skip-maven");
    assertTrue(out.contains("Skipping Maven package step for ios mode."), out);
    // Skipping Maven still exports the Xcode project.
    assertTrue(Files.isRegularFile(root.resolve("target/melsaren/ios/ios/MelsarenNative.xcodeproj/project.pbxproj")));
  }

  @Test
  void nativeSmokeRendersEveryPlatform() {
    String out = run(NativeCommand::run, cwd, "native", "smoke");
    // One "[ok] " line is printed for each of the five platforms.
    assertEquals(5, out.lines().filter(line -> line.startsWith("[ok] ")).count(), out);
    CliException e = assertThrows(CliException.class, () -> run(NativeCommand::run, cwd, "native", "smoke", "symbian"));
    assertTrue(e.getMessage().startsWith("Unknown native platform: symbian"), e.getMessage());
  }

  @Test
  void nativeRunDryRunPrintsTheLauncher() {
    Path root = app("desktop", "android");
    String out = run(NativeCommand::run, root, "native", "run", "desktop", "--dry-run");
    // The desktop launcher is a shell script run from the desktop shell folder.
    assertTrue(out.contains("Would run: sh run-desktop-native.sh (in " + root.resolve("target/melsaren/desktop/desktop") + ")"), out);
    out = run(NativeCommand::run, root, "native", "run", "android", "--dry-run");
    // The Android run sets the native-view variable and skips the app bundle step.
    assertTrue(out.contains("Would run: MELSAREN_ANDROID_NATIVE_VIEW=1 sh scripts/build-apk.sh --skip-aab"), out);
  }

  @Test
  void pluginAddWritesTheManifestThatDoctorReads() throws Exception {
    Path root = app();
    run(PluginCommand::run, root, "plugin", "add", "gps", "camera", "qr-scanner");
    String manifest = Files.readString(root.resolve("melsaren.plugins.json"));
    assertTrue(manifest.contains("\"gps\"") && manifest.contains("\"camera\"") && manifest.contains("\"qr-scanner\""), manifest);
    String out = run(PluginCommand::run, root, "plugin", "doctor");
    // doctor reads back the manifest that add wrote and prints its path.
    assertTrue(out.contains("qr-scanner: ") && out.contains("Manifest: " + root.resolve("melsaren.plugins.json")), out);
    assertTrue(run(PluginCommand::run, root, "plugin", "list").contains("- gps (GPS)"));
  }

  @Test
  void pluginCreateWritesOnlyTheChosenPlatforms() {
    // Only the listed platforms get plugin sources.
    run(PluginCommand::run, cwd, "plugin", "create", "payments", "--platforms", "android,ios");
    Path plugin = cwd.resolve("plugins/payments");
    assertTrue(Files.isRegularFile(plugin.resolve("melsaren-plugin.json")));
    assertTrue(Files.isRegularFile(plugin.resolve("android/src/main/java/PaymentsPlugin.kt")));
    assertTrue(Files.isRegularFile(plugin.resolve("ios/Sources/PaymentsPlugin.swift")));
    assertTrue(Files.notExists(plugin.resolve("windows")));
  }

  @Test
  void doctorOutsideAProjectWarnsAndStrictFails() {
    CliException e = assertThrows(CliException.class, () -> run(DoctorCommand::run, cwd, "doctor", "--strict"));
    // Outside a project, strict doctor fails with exit code 1.
    assertEquals(1, e.exitCode());
    Path root = app();
    String out = run(DoctorCommand::run, root, "doctor");
    // Inside a created app, the config file and runtime checks pass.
    assertTrue(out.contains("[ok] melsaren.config.json") && out.contains("[ok] runtime "), out);
  }
}
