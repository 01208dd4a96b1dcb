/*
 * Dispatches the `melsaren native` subcommands on the first positional argument after "native".
 * list, coverage, css and smoke call the nativeui library in-process and print reports. export and
 * build turn the options into a new "build --mode <platform>" argument list for BuildCommand.run,
 * and run does an export before start launches the platform's script or tool. doctor checks
 * environment variables and tools on PATH and, if a project config loads, the matching modes.
 * Failures are reported as CliException, and the strict checks and smoke failures give exit code
 * 1.
 */
package io.melsaren.cli;

import io.melsaren.nativeui.MelsarenNativeCoverage;
import io.melsaren.nativeui.MelsarenNativeCssDiagnostics;
import io.melsaren.nativeui.MelsarenNativeExporter;
import io.melsaren.nativeui.NativeComponentCoverage;
import io.melsaren.nativeui.NativeComponentStatus;
import io.melsaren.nativeui.NativeCoverageReport;
import io.melsaren.nativeui.NativeCssDiagnostic;
import io.melsaren.nativeui.NativeCssDiagnosticsReport;
import io.melsaren.nativeui.NativePlatform;
import io.melsaren.nativeui.NativeRenderResult;
import io.melsaren.template.sfc.SfcParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Runs the "native" subcommands. Exports and builds go through BuildCommand (its --native-view,
 * --dry-run and --template options); coverage, CSS diagnostics and smoke renders use the nativeui
 * library directly. The platform toolchains are only started by "run" and "smoke --apk".
 */
final class NativeCommand {
    /** Fixed markup for "smoke": text, a two-way model, a text binding and a click action. */
    private static final String SMOKE_MARKUP = """
            <j-page>
              <h1>Melsaren native smoke</h1>
              <p data-jv-text="name">Melsaren</p>
              <input type="text" data-jv-model="name" />
              <j-button data-jvl-on-click="increment">Add click</j-button>
            </j-page>
            """;

    /** Makes the "build --mode android" inside scripts/build-apk.sh export native views. */
    private static final Map<String, String> NATIVE_VIEW_ENV = Map.of("MELSAREN_ANDROID_NATIVE_VIEW", "1");

    private NativeCommand() {
    }

    /**
     * positional.get(0) is the subcommand and get(1), when present, the platform; --help or -h
     * anywhere wins over any subcommand.
     */
    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty() || args.has("--help") || args.has("-h")) {
            help();
            return;
        }
        switch (positional.get(0)) {
            case "list" -> list();
            case "doctor" -> doctor(cwd);
            case "coverage" -> coverage(positional, args.has("--strict"));
            case "css" -> css(cwd, positional, args);
            case "export" -> build(cwd, platformArg(positional, "export"), args, true);
            // export always passes skipMaven true, while build skips Maven only with --skip-maven.
            case "build" -> build(cwd, platformArg(positional, "build"), args, args.has("--skip-maven"));
            case "smoke" -> smoke(cwd, positional, args);
            case "run" -> runPlatform(cwd, platformArg(positional, "run"), args);
            default -> throw new CliException("Unknown native command '" + positional.get(0) + "'. Run: melsaren native --help");
        }
    }

    private static void list() {
        System.out.println("Melsaren native platforms");
        for (NativePlatform platform : NativePlatform.values()) {
            NativeCoverageReport report = MelsarenNativeCoverage.platform(platform);
            System.out.printf("- %-15s %-15s %-6s %s%n",
                    platform.id(),
                    platform.displayName(),
                    platform.defaultExtension(),
                    countsLine(report));
        }
    }

    private static void doctor(Path cwd) {
        // The config is optional here; without a project root it stays null and the per-mode lines
        // are skipped.
        MelsarenConfig config = FileSupport.findProjectRoot(cwd).map(MelsarenConfig::load).orElse(null);
        System.out.println("Melsaren native doctor");
        for (NativePlatform platform : NativePlatform.values()) {
            // A switch expression over the enum with no default must name every NativePlatform
            // constant, so a new platform will not compile until a check is added here.
            ToolCheck check = switch (platform) {
                case ANDROID -> envSet("ANDROID_HOME") || envSet("ANDROID_SDK_ROOT")
                        ? new ToolCheck(true, "Android SDK environment is configured")
                        : new ToolCheck(false, "ANDROID_HOME or ANDROID_SDK_ROOT is not set (scripts/install-android-tools.sh)");
                // Off macOS no tool lookup is done and iOS is reported as a warning.
                case IOS -> System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")
                        ? toolCheck("xcodebuild", "Xcode")
                        : new ToolCheck(false, "Xcode builds need macOS");
                case DESKTOP -> envSet("JAVAFX_HOME")
                        ? new ToolCheck(true, "JAVAFX_HOME is set")
                        : new ToolCheck(false, "JAVAFX_HOME is not set (run-desktop-native.sh needs a JavaFX SDK)");
                case UBUNTU_TOUCH -> toolCheck("clickable", "clickable");
                case WINDOWS_MOBILE -> toolCheck("dotnet", ".NET SDK");
            };
            // A failed check prints "warn" but does not throw, so doctor completes even when no
            // toolchain is present.
            System.out.printf("[%s] %-15s %s%n", check.ok() ? "ok" : "warn", platform.id(), check.message());
            if (config != null) {
                System.out.println("       mode " + platform.id() + ": "
                        + (config.isModeEnabled(platform.id())
                        ? "enabled"
                        : "not enabled (melsaren mode add " + platform.id() + ")"));
            }
        }
        if (config == null) {
            System.out.println("No melsaren.config.json found from " + cwd + "; project modes not checked.");
        }
    }

    /** Without a platform, or with "all", every platform is reported. */
    private static void coverage(List<String> positional, boolean strict) {
        // "all" or no argument reports every platform; any other value must parse as one platform.
        List<NativePlatform> platforms = positional.size() < 2 || "all".equals(positional.get(1))
                ? List.of(NativePlatform.values())
                : List.of(parsePlatform(positional.get(1)));
        // Fallback counts are summed over all reported platforms, so --strict fails if any single
        // platform has a fallback.
        long fallbacks = 0;
        for (NativePlatform platform : platforms) {
            NativeCoverageReport report = MelsarenNativeCoverage.platform(platform);
            System.out.println(platform.displayName() + " native coverage: " + report.total() + " component(s)");
            for (NativeComponentStatus status : NativeComponentStatus.values()) {
                System.out.printf("  %-9s %d%n", status.name().toLowerCase(Locale.ROOT), report.count(status));
            }
            // Only CUSTOM and FALLBACK components are listed by tag; the other statuses appear
            // only as counts.
            for (NativeComponentStatus status : List.of(NativeComponentStatus.CUSTOM, NativeComponentStatus.FALLBACK)) {
                List<NativeComponentCoverage> components = report.byStatus(status);
                if (!components.isEmpty()) {
                    System.out.println("  " + status.name().toLowerCase(Locale.ROOT) + ": "
                            + String.join(", ", components.stream().map(NativeComponentCoverage::tag).toList()));
                }
            }
            fallbacks += report.count(NativeComponentStatus.FALLBACK);
        }
        if (strict && fallbacks > 0) {
            throw new CliException("Native coverage has " + fallbacks + " fallback component(s).", 1);
        }
    }

    private static void css(Path cwd, List<String> positional, Args args) {
        // The platform is used for the heading and the strict error message; analyze is given only
        // the markup.
        NativePlatform platform = platformArg(positional, "css");
        // Without a project root, cwd is used, so an explicit --template is resolved against the
        // working directory.
        Path root = FileSupport.findProjectRoot(cwd).orElse(cwd);
        MelsarenNativeCssDiagnostics diagnostics = new MelsarenNativeCssDiagnostics();
        int warnings = 0;
        System.out.println(platform.displayName() + " native CSS diagnostics");
        for (Path template : cssTemplates(root, args)) {
            NativeCssDiagnosticsReport report = diagnostics.analyze(templateMarkup(template));
            System.out.println(root.relativize(template) + ": "
                    + report.classTokenCount() + " class token(s), "
                    + report.inlineStyleDeclarationCount() + " inline style declaration(s), "
                    + report.tokenReferenceCount() + " token reference(s)");
            for (NativeCssDiagnostic diagnostic : report.diagnostics()) {
                System.out.println("  " + diagnostic.severity() + " <" + diagnostic.tag() + "> "
                        + diagnostic.kind() + " \"" + diagnostic.value() + "\": " + diagnostic.message());
                // Only diagnostics flagged as warnings count toward the summary and --strict; the
                // others are printed only.
                if (diagnostic.warning()) {
                    warnings++;
                }
            }
        }
        System.out.println("Summary: " + warnings + " warning(s).");
        if (args.has("--strict") && warnings > 0) {
            throw new CliException("Native CSS diagnostics found " + warnings + " warning(s) for " + platform.id() + ".", 1);
        }
    }

    /**
     * --template/--file picks one file (relative to the project root, as in BuildCommand).
     * Otherwise every page under pages/ is checked, one file per page name, preferring the
     * configured page extension, then .html, then .jvl; without pages, the same default candidates
     * as the native Android export.
     */
    private static List<Path> cssTemplates(Path root, Args args) {
        // --template takes precedence over --file; both empty means the page scan below.
        String explicit = args.option("--template", args.option("--file", ""));
        if (!explicit.isBlank()) {
            Path path = root.resolve(explicit).normalize();
            if (!Files.isRegularFile(path)) {
                throw new CliException("Native template does not exist: " + path);
            }
            return List.of(path);
        }
        // The config supplies sourcePackage, to locate resources, and the preferred page
        // extension.
        MelsarenConfig config = MelsarenConfig.load(FileSupport.requireProjectRoot(root));
        Path resourcePackage = FileSupport.resourcePackagePath(root, config.sourcePackage);
        Map<String, Path> pages = new LinkedHashMap<>();
        Path pagesDir = resourcePackage.resolve("pages");
        if (Files.isDirectory(pagesDir)) {
            try (Stream<Path> files = Files.list(pagesDir)) {
                // Files are visited in sorted order; with pageFormat "jvl" and both home.html and
                // home.jvl present, the first visit (home.html) already tries home.jvl first and
                // stores it, and the later visit leaves it unchanged through putIfAbsent.
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".html") || name.endsWith(".jvl")) {
                        String page = name.substring(0, name.lastIndexOf('.'));
                        for (String extension : List.of(config.pageExtension(), "html", "jvl")) {
                            Path candidate = pagesDir.resolve(page + "." + extension);
                            if (Files.isRegularFile(candidate)) {
                                pages.putIfAbsent(page, candidate);
                                // Stops at the first extension that exists, so each page name
                                // resolves to exactly one file.
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new CliException("Could not list page templates: " + e.getMessage());
            }
        }
        if (!pages.isEmpty()) {
            return new ArrayList<>(pages.values());
        }
        // Fallbacks are tried in order and only the first existing file is returned.
        for (Path candidate : List.of(
                resourcePackage.resolve("App.html"),
                resourcePackage.resolve("App.jvl"),
                FileSupport.resourcesPath(root).resolve("index.html"))) {
            if (Files.isRegularFile(candidate)) {
                return List.of(candidate);
            }
        }
        throw new CliException("No Melsaren template found. Pass --template <file>.");
    }

    /** A .jvl file is a single-file component; only its template block is markup. */
    private static String templateMarkup(Path template) {
        String source = FileSupport.read(template);
        // Any other extension, including .html, is analysed as the whole file.
        return template.getFileName().toString().endsWith(".jvl") ? SfcParser.parse(source).template() : source;
    }

    /**
     * export always skips Maven; build runs it unless --skip-maven. Android is exported as native
     * views, the other platforms always are.
     */
    private static void build(Path cwd, NativePlatform platform, Args args, boolean skipMaven) {
        // The new argument list is parsed by BuildCommand exactly as if typed as "melsaren build
        // --mode <id> ...".
        List<String> buildArgs = new ArrayList<>(List.of("build", "--mode", platform.id()));
        if (skipMaven) {
            buildArgs.add("--skip-maven");
        }
        if (platform == NativePlatform.ANDROID) {
            buildArgs.add("--native-view");
        }
        if (args.has("--dry-run")) {
            buildArgs.add("--dry-run");
        }
        // Each of --template and --file is forwarded only when given a non-blank value, so
        // BuildCommand applies its own precedence if both are set.
        for (String option : List.of("--template", "--file")) {
            String value = args.option(option, "");
            if (!value.isBlank()) {
                buildArgs.add(option);
                buildArgs.add(value);
            }
        }
        BuildCommand.run(cwd, new Args(buildArgs.toArray(String[]::new)));
    }

    private static void smoke(Path cwd, List<String> positional, Args args) {
        // Without a platform every platform is rendered; unlike coverage, "all" is passed to
        // parsePlatform.
        List<NativePlatform> platforms = positional.size() < 2
                ? List.of(NativePlatform.values())
                : List.of(parsePlatform(positional.get(1)));
        MelsarenNativeExporter exporter = new MelsarenNativeExporter();
        int failures = 0;
        for (NativePlatform platform : platforms) {
            // A RuntimeException from one platform's render is printed and counted, and the loop
            // carries on with the rest.
            try {
                NativeRenderResult result = exporter.render(platform, SMOKE_MARKUP, "/");
                boolean ok = !result.content().isBlank() && result.actions().contains("increment");
                System.out.println("[" + (ok ? "ok" : "fail") + "] " + platform.id() + ": "
                        + result.content().length() + " chars, "
                        + result.actions().size() + " action(s), "
                        + result.warnings().size() + " warning(s)");
                for (String warning : result.warnings()) {
                    System.out.println("       - " + warning);
                }
                if (!ok) {
                    failures++;
                }
            } catch (RuntimeException e) {
                System.out.println("[fail] " + platform.id() + ": " + e.getMessage());
                failures++;
            }
        }
        // Render failures throw before the APK step, so --apk builds only after every smoke check
        // passed.
        if (failures > 0) {
            throw new CliException("Native smoke failed for " + failures + " platform(s).", 1);
        }
        // --apk has no effect unless Android is among the smoked platforms; the script runs from
        // the project root.
        if (args.has("--apk") && platforms.contains(NativePlatform.ANDROID)) {
            Path root = FileSupport.requireProjectRoot(cwd);
            start(List.of("sh", "scripts/build-apk.sh", "--skip-aab"), root, args.has("--dry-run"), NATIVE_VIEW_ENV);
        }
    }

    /**
     * Exports the platform (no Maven), then starts the launcher written next to the screen source.
     * Android builds the debug APK through the project script with native views switched on.
     */
    private static void runPlatform(Path cwd, NativePlatform platform, Args args) {
        Path root = FileSupport.requireProjectRoot(cwd);
        // Exports without Maven from the project root; --template, --file and --dry-run are
        // forwarded from the same args.
        build(root, platform, args, true);
        // The launcher directory repeats the platform id, so desktop gives
        // target/melsaren/desktop/desktop.
        Path output = root.resolve("target/melsaren").resolve(platform.id()).resolve(platform.id());
        switch (platform) {
            // Android alone runs from the project root, through the APK script with native views
            // switched on.
            case ANDROID -> start(List.of("sh", "scripts/build-apk.sh", "--skip-aab"), root, args.has("--dry-run"), NATIVE_VIEW_ENV);
            case IOS -> start(List.of("sh", "build-ios-native.sh"), output, args.has("--dry-run"), Map.of());
            case DESKTOP -> start(List.of("sh", "run-desktop-native.sh"), output, args.has("--dry-run"), Map.of());
            case UBUNTU_TOUCH -> start(List.of("clickable"), output, args.has("--dry-run"), Map.of());
            case WINDOWS_MOBILE -> start(List.of("pwsh", "-File", "build-windows-native.ps1"), output, args.has("--dry-run"), Map.of());
        }
    }

    /** --dry-run prints the command, with its extra environment, instead of starting it. */
    private static void start(List<String> command, Path directory, boolean dryRun, Map<String, String> env) {
        List<String> shown = new ArrayList<>();
        // Environment entries come first, as NAME=value, so the Android line reads
        // "MELSAREN_ANDROID_NATIVE_VIEW=1 sh scripts/build-apk.sh --skip-aab".
        env.forEach((name, value) -> shown.add(name + "=" + value));
        shown.addAll(command);
        if (dryRun) {
            System.out.println("Would run: " + String.join(" ", shown) + " (in " + directory + ")");
            return;
        }
        System.out.println("Running: " + String.join(" ", shown) + " (in " + directory + ")");
        ProcessBuilder processBuilder = ProcessSupport.builder(directory, command);
        // The extra variables are added to the builder's environment, and inheritIO sends the
        // child's output straight to this terminal.
        processBuilder.environment().putAll(env);
        processBuilder.inheritIO();
        try {
            // Blocks until the process ends; a non-zero exit becomes a CliException carrying the
            // same exit code.
            int exitCode = processBuilder.start().waitFor();
            if (exitCode != 0) {
                throw new CliException(String.join(" ", command) + " failed with exit code " + exitCode, exitCode);
            }
        } catch (IOException e) {
            throw new CliException("Could not start " + command.get(0) + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the failure is reported, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
            throw new CliException("Native run interrupted.");
        }
    }

    private static NativePlatform platformArg(List<String> positional, String command) {
        // export, build, run and css need the platform; its absence gives a usage message rather
        // than an index error.
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren native " + command
                    + " <android|ios|desktop|ubuntu-touch|windows-mobile>");
        }
        return parsePlatform(positional.get(1));
    }

    private static NativePlatform parsePlatform(String value) {
        try {
            return NativePlatform.parse(value);
        } catch (IllegalArgumentException e) {
            // The library's message is kept and the list of accepted platform ids is appended.
            throw new CliException(e.getMessage() + ". Use android, ios, desktop, ubuntu-touch or windows-mobile.");
        }
    }

    private static String countsLine(NativeCoverageReport report) {
        List<String> parts = new ArrayList<>();
        // One "status count" pair per status in enum declaration order, joined with commas.
        for (NativeComponentStatus status : NativeComponentStatus.values()) {
            parts.add(status.name().toLowerCase(Locale.ROOT) + " " + report.count(status));
        }
        return String.join(", ", parts);
    }

    private static boolean envSet(String name) {
        String value = System.getenv(name);
        // A variable set to blank counts as unset.
        return value != null && !value.isBlank();
    }

    private static ToolCheck toolCheck(String command, String label) {
        // Presence on PATH is decided by DoctorCommand.commandExists; the tool is not run.
        return DoctorCommand.commandExists(command)
                ? new ToolCheck(true, label + " found (" + command + ")")
                : new ToolCheck(false, command + " not found on PATH");
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren native list
                  melsaren native doctor
                  melsaren native coverage [platform|all] [--strict]
                  melsaren native css <platform> [--template <file>] [--strict]
                  melsaren native export <platform> [--template <file>] [--dry-run]
                  melsaren native build <platform> [--skip-maven] [--template <file>] [--dry-run]
                  melsaren native smoke [platform] [--apk] [--dry-run]
                  melsaren native run <platform> [--dry-run]

                Platforms: android, ios, desktop, ubuntu-touch, windows-mobile.
                export/build/run need the platform's mode: melsaren mode add <platform>
                --strict fails coverage on fallback components and css on warnings.
                """);
    }

    /**
     * ok selects the "ok" or "warn" tag that doctor prints before the message.
     */
    private record ToolCheck(boolean ok, String message) {
    }
}
