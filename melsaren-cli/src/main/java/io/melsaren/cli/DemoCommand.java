/*
 * Implements the `melsaren demo` subcommands. Each action finds the repo root, and most then check
 * the JDK release pinned in pom.xml and may install a local build with Maven and relaunch. After
 * that they create or reuse a demo app directory, enable a mode in its config, and hand off to
 * BuildCommand, DevCommand, JvlCommand or CreateCommand with synthetic argument arrays. The only
 * shared state is the static TARGETS table, filled once at class load and read by `build` and
 * `list`. Within an action the order is: locate the root, check Java, optionally install, prepare
 * the app, build, then start the dev server.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class DemoCommand {
    /**
     * Keyed by target name. LinkedHashMap keeps registration order, which is the order listTargets
     * prints. The static block is the only writer; everything after it only reads.
     */
    private static final Map<String, TargetDemo> TARGETS = new LinkedHashMap<>();

    static {
        // "spa" and "web" differ only in name, so both resolve to the spa-app directory and web
        // mode. Browser targets get history routing with fallback enabled.
        register(new TargetDemo("spa", "SPA/web", "spa-app", "web", "history", true));
        register(new TargetDemo("web", "SPA/web", "spa-app", "web", "history", true));
        register(new TargetDemo("pwa", "PWA", "pwa-app", "pwa", "history", true));
        // An empty router mode makes prepareTargetApp skip router configuration for SSR.
        register(new TargetDemo("ssr", "SSR", "ssr-app", "ssr", "", false));
        // Native targets all use hash routing without history fallback.
        register(new TargetDemo("mobile", "mobile native config", "mobile-app", "mobile", "hash", false));
        register(new TargetDemo("android", "Android native", "android-app", "android", "hash", false));
        register(new TargetDemo("ios", "iOS SwiftUI native", "ios-app", "ios", "hash", false));
        register(new TargetDemo("desktop", "desktop JavaFX native", "desktop-app", "desktop", "hash", false));
        register(new TargetDemo("ubuntu-touch", "Ubuntu Touch QML native", "ubuntu-touch-app", "ubuntu-touch", "hash", false));
        register(new TargetDemo("windows-mobile", "Windows Mobile XAML native", "windows-mobile-app", "windows-mobile", "hash", false));
    }

    /**
     * Only static entry points exist, so the class is never instantiated.
     */
    private DemoCommand() {
    }

    /**
     * Entry point for `melsaren demo`. The action is the first positional after "demo", and --help
     * or -h wins over any action.
     */
    static void run(Path cwd, Args args) {
        // With offset 1, index 0 is the action; subactions read the same list from offset 2 to get
        // their own argument.
        List<String> positional = args.positionalFrom(1);
        // Help is checked before the empty check, so `melsaren demo --help` prints help instead of
        // the usage error.
        if (args.has("--help") || args.has("-h")) {
            help();
            return;
        }
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren demo <list|build|dev|run|jvl> [...]");
        }
        // The action is normalized with kebab before matching, while the error message echoes the
        // raw text as typed.
        switch (NameStyle.kebab(positional.get(0))) {
            case "list" -> listTargets();
            case "build" -> buildTarget(cwd, args);
            case "dev" -> dev(cwd, args);
            case "workspace" -> workspace(cwd, args);
            case "run" -> runExisting(cwd, args);
            case "jvl" -> jvl(cwd, args);
            default -> throw new CliException("Unknown demo action '" + positional.get(0) + "'.");
        }
    }

    private static void buildTarget(Path cwd, Args args) {
        // Offset 2 skips the action, leaving the target name at index 0.
        List<String> positional = args.positionalFrom(2);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren demo build <spa|pwa|ssr|mobile|android|ios|desktop|ubuntu-touch|windows-mobile|all> [options]");
        }
        String requested = NameStyle.kebab(positional.get(0));
        // "all" lists nine targets and leaves out "web", which would rebuild spa-app. It passes
        // appDirIsBase true so each target gets its own subdirectory instead of all sharing one
        // --app-dir.
        if ("all".equals(requested)) {
            buildTargets(cwd, args, List.of(
                    requireTarget("spa"),
                    requireTarget("pwa"),
                    requireTarget("ssr"),
                    requireTarget("mobile"),
                    requireTarget("android"),
                    requireTarget("ios"),
                    requireTarget("desktop"),
                    requireTarget("ubuntu-touch"),
                    requireTarget("windows-mobile")
            ), true);
            return;
        }
        // requireTarget runs while the argument list is built, so an unknown name fails before any
        // repo lookup or Java check.
        buildTargets(cwd, args, List.of(requireTarget(requested)), false);
    }

    private static void buildTargets(Path cwd, Args args, List<TargetDemo> targets, boolean appDirIsBase) {
        // Root lookup, package name, Java check and optional local install happen once; only app
        // preparation and the build repeat per target. A CliException from one target stops the
        // loop, so later targets are not built.
        Path repoRoot = findRepoRoot(cwd);
        String packageName = NameStyle.packageName(args.option("--package", "app"));
        requireJavaRelease(repoRoot);
        // If a relaunch happens, runMavenInstallAndRelaunch exits this JVM, so the loop below only
        // runs in the child process.
        if (useLocalBuild(args)) {
            runMavenInstallAndRelaunch(repoRoot, args);
        }
        for (TargetDemo target : targets) {
            Path appDir = demoAppDir(repoRoot, args, target, appDirIsBase);
            prepareTargetApp(appDir, target, packageName, args.has("--clean"));
            System.out.println("==> Building demo app in " + target.mode() + " mode");
            // BuildCommand receives a fresh argv carrying only the mode; none of the user's other
            // flags reach it.
            BuildCommand.run(appDir, new Args(new String[]{"build", "--mode", target.mode()}));
            System.out.println("==> Melsaren " + target.title() + " build ready:");
            // Each mode writes its build under target/melsaren/<mode>/build.json, e.g.
            // target/melsaren/web/build.json.
            System.out.println("    " + appDir.resolve("target/melsaren").resolve(target.mode()).resolve("build.json"));
        }
    }

    private static void dev(Path cwd, Args args) {
        Path repoRoot = findRepoRoot(cwd);
        // Each setting follows the same precedence: command-line option, then a non-blank
        // environment variable, then the default. Relative paths are resolved against the repo
        // root, not the working directory.
        Path appDir = resolve(repoRoot, optionOrEnv(args, "--app-dir", "MELSAREN_DEMO_DIR", "target/melsaren-demo/demo-app"));
        String mode = NameStyle.kebab(optionOrEnv(args, "--mode", "MELSAREN_DEV_MODE", "web"));
        // Offset 2 lets a bare number after the action act as the port, e.g. `melsaren demo dev
        // 9000`.
        String port = portOptionOrEnv(args, 2, "MELSAREN_DEV_PORT", "8080");
        requireJavaRelease(repoRoot);
        if (useLocalBuild(args)) {
            runMavenInstallAndRelaunch(repoRoot, args);
        }
        // The ad hoc target has an empty router mode, so prepareTargetApp only enables the mode
        // and skips router setup. The mode also serves as the title in messages.
        TargetDemo target = new TargetDemo(mode, mode, appDir.getFileName().toString(), mode, "", false);
        // New apps created here always use package "app"; --package is not read by dev.
        prepareTargetApp(appDir, target, "app", args.has("--clean"));
        System.out.println("==> Building demo app in " + mode + " mode");
        BuildCommand.run(appDir, new Args(new String[]{"build", "--mode", mode}));
        startDev(appDir, mode, port, args.has("--no-open"));
    }

    private static void workspace(Path cwd, Args args) {
        Path repoRoot = findRepoRoot(cwd);
        Path appDir = resolve(repoRoot, optionOrEnv(args, "--app-dir", "MELSAREN_WORKSPACE_LAUNCHER_DIR", "target/melsaren-demo/workspace-launcher"));
        String port = portOptionOrEnv(args, 2, "MELSAREN_WORKSPACE_PORT", "8094");
        String packageName = NameStyle.packageName(args.option("--package", "app"));
        requireJavaRelease(repoRoot);
        if (useLocalBuild(args)) {
            runMavenInstallAndRelaunch(repoRoot, args);
        }
        // This mirrors prepareTargetApp but passes `--template workspace` to create, which
        // prepareTargetApp has no way to do.
        if (args.has("--clean")) {
            System.out.println("==> Removing existing Melsaren Workspace Launcher demo app: " + appDir);
            deleteRecursively(appDir);
        }
        if (Files.exists(appDir.resolve("melsaren.config.json"))) {
            System.out.println("==> Reusing Melsaren Workspace Launcher demo app: " + appDir);
        } else if (Files.exists(appDir)) {
            throw new CliException(appDir + " exists but is not a Melsaren app. Use --clean or choose --app-dir.");
        } else {
            Path parent = appDir.getParent();
            String appName = appDir.getFileName().toString();
            System.out.println("==> Creating Melsaren Workspace Launcher demo app: " + appDir);
            FileSupport.ensureDirectory(parent);
            CreateCommand.run(parent, new Args(new String[]{"create", appName, "--package", packageName, "--template", "workspace"}));
        }
        // The web mode is enabled on every run, including when an existing app is reused.
        enableMode(appDir, "web");
        startDev(appDir, "web", port, args.has("--no-open"));
    }

    /**
     * Unlike dev, this action does no Java check or local install and never creates an app. It
     * requires one that already exists.
     */
    private static void runExisting(Path cwd, Args args) {
        Path repoRoot = findRepoRoot(cwd);
        Path appDir = resolve(repoRoot, optionOrEnv(args, "--app-dir", "MELSAREN_DEMO_DIR", "target/melsaren-demo/demo-app"));
        String mode = NameStyle.kebab(optionOrEnv(args, "--mode", "MELSAREN_DEV_MODE", "web"));
        // Only --port is read here; a bare numeric positional is not treated as a port, unlike in
        // dev and workspace.
        String port = optionOrEnv(args, "--port", "MELSAREN_DEV_PORT", "8080");
        if (!Files.exists(appDir.resolve("melsaren.config.json"))) {
            throw new CliException("No Melsaren app found at " + appDir + ". Run: melsaren demo dev first.");
        }
        if (!args.has("--skip-build")) {
            System.out.println("==> Building demo app in " + mode + " mode");
            BuildCommand.run(appDir, new Args(new String[]{"build", "--mode", mode}));
        }
        startDev(appDir, mode, port, args.has("--no-open"));
    }

    private static void jvl(Path cwd, Args args) {
        // Offset 2 skips "jvl", leaving its subaction at index 0.
        List<String> positional = args.positionalFrom(2);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren demo jvl <dev|run> [options]");
        }
        switch (NameStyle.kebab(positional.get(0))) {
            case "dev" -> jvlDev(cwd, args);
            case "run" -> jvlRun(cwd, args);
            default -> throw new CliException("Unknown JVL demo action '" + positional.get(0) + "'.");
        }
    }

    private static void jvlDev(Path cwd, Args args) {
        Path repoRoot = findRepoRoot(cwd);
        Path appDir = resolve(repoRoot, optionOrEnv(args, "--app-dir", "MELSAREN_DEMO_DIR", "target/melsaren-demo/jvl-app"));
        String mode = NameStyle.kebab(optionOrEnv(args, "--mode", "MELSAREN_DEV_MODE", "web"));
        String port = optionOrEnv(args, "--port", "MELSAREN_DEV_PORT", "8080");
        requireJavaRelease(repoRoot);
        if (useLocalBuild(args)) {
            runMavenInstallAndRelaunch(repoRoot, args);
        }
        // The title ".jvl" appears only in the progress messages; the user-chosen mode drives
        // enabling and building.
        TargetDemo target = new TargetDemo("jvl", ".jvl", appDir.getFileName().toString(), mode, "", false);
        prepareTargetApp(appDir, target, "app", args.has("--clean"));
        System.out.println("==> Scaffolding .jvl demo via CLI");
        // Scaffolding runs after the app exists and the mode is enabled, and before the build, so
        // the build picks up the generated files.
        JvlCommand.run(appDir, new Args(new String[]{"jvl", "demo"}));
        System.out.println("==> Building demo app in " + mode + " mode");
        BuildCommand.run(appDir, new Args(new String[]{"build", "--mode", mode}));
        startDev(appDir, mode, port, args.has("--no-open"));
    }

    private static void jvlRun(Path cwd, Args args) {
        Path repoRoot = findRepoRoot(cwd);
        Path appDir = resolve(repoRoot, optionOrEnv(args, "--app-dir", "MELSAREN_DEMO_DIR", "target/melsaren-demo/jvl-app"));
        String mode = NameStyle.kebab(optionOrEnv(args, "--mode", "MELSAREN_DEV_MODE", "web"));
        String port = optionOrEnv(args, "--port", "MELSAREN_DEV_PORT", "8080");
        if (!Files.exists(appDir.resolve("melsaren.config.json"))) {
            throw new CliException("No Melsaren app found at " + appDir + ". Run: melsaren demo jvl dev first.");
        }
        boolean skipBuild = args.has("--skip-build");
        // --skip-build implies --skip-compile, so with it neither step runs and the server starts
        // on the existing output.
        boolean skipCompile = args.has("--skip-compile") || skipBuild;
        if (!skipCompile) {
            System.out.println("==> Compiling .jvl -> .html");
            // Compiles the .jvl sources under src/main/resources before building.
            JvlCommand.run(appDir, new Args(new String[]{"jvl", "src/main/resources"}));
        }
        if (!skipBuild) {
            System.out.println("==> Building demo app in " + mode + " mode");
            BuildCommand.run(appDir, new Args(new String[]{"build", "--mode", mode}));
        }
        startDev(appDir, mode, port, args.has("--no-open"));
    }

    private static void startDev(Path appDir, String mode, String port, boolean noOpen) {
        System.out.println("==> Starting dev server at http://localhost:" + port);
        // The two branches differ only in the trailing --no-open flag.
        if (noOpen) {
            DevCommand.run(appDir, new Args(new String[]{"dev", "--mode", mode, "--port", port, "--no-open"}));
        } else {
            DevCommand.run(appDir, new Args(new String[]{"dev", "--mode", mode, "--port", port}));
        }
    }

    /**
     * The --skip-melsaren-build check comes first. The relaunched child gets that flag, so it never
     * installs and relaunches again.
     */
    private static boolean useLocalBuild(Args args) {
        if (args.has("--skip-melsaren-build")) {
            return false;
        }
        if (args.has("--use-local-build")) {
            return true;
        }
        // Any non-blank value enables the local build except "0" and "false" in any letter case.
        // For example "1" or "yes" enables it, while "FALSE" does not.
        String configured = System.getenv("MELSAREN_USE_LOCAL_BUILD");
        return configured != null && !configured.isBlank() && !"0".equals(configured) && !"false".equalsIgnoreCase(configured);
    }

    /**
     * A directory holding melsaren.config.json counts as an app and is reused. Any other existing
     * directory is refused rather than overwritten.
     */
    private static void prepareTargetApp(Path appDir, TargetDemo target, String packageName, boolean clean) {
        // Deleting first means the checks below find no directory, so a fresh app is created.
        if (clean) {
            System.out.println("==> Removing existing " + target.title() + " demo app: " + appDir);
            deleteRecursively(appDir);
        }
        // melsaren.config.json is the sole marker of an existing app.
        if (Files.exists(appDir.resolve("melsaren.config.json"))) {
            System.out.println("==> Reusing " + target.title() + " demo app: " + appDir);
        } else if (Files.exists(appDir)) {
            throw new CliException(appDir + " exists but is not a Melsaren app. Use --clean or choose --app-dir.");
        } else {
            Path appParent = appDir.getParent();
            String appName = appDir.getFileName().toString();
            System.out.println("==> Creating " + target.title() + " demo app: " + appDir);
            FileSupport.ensureDirectory(appParent);
            // Create runs in the parent directory with the leaf name, so it produces exactly
            // appDir.
            CreateCommand.run(appParent, new Args(new String[]{"create", appName, "--package", packageName}));
        }
        // The mode is enabled and the router configured on every call, reuse included.
        enableMode(appDir, target.mode());
        if (!target.routerMode().isBlank()) {
            ModeScaffolder.configureRouter(appDir, target.mode(), target.routerMode(), target.historyFallback());
        }
    }

    private static void enableMode(Path appDir, String mode) {
        // Saving comes last, after scaffold has seen the updated config. If scaffolding throws,
        // the newly enabled mode is not written to disk.
        MelsarenConfig config = MelsarenConfig.load(appDir);
        config.enableMode(mode);
        ModeScaffolder.scaffold(appDir, config, mode);
        config.save(appDir);
        System.out.println("==> Enabled Melsaren " + mode + " mode");
    }

    private static void runMavenInstall(Path repoRoot) {
        String maven = mavenCommand(repoRoot);
        System.out.println("==> Building and installing Melsaren");
        // Runs with -q and skips tests. A nonzero exit becomes a CliException carrying that exit
        // code.
        run(repoRoot, List.of(maven, "-q", "install", "-DskipTests"), "Maven install failed");
    }

    /**
     * When the melsaren.launcher property is set, the CLI is re-run with the original args plus
     * --skip-melsaren-build, so the freshly installed build does the work. Its exit code becomes
     * this process's exit code. Without the property, execution continues in this process.
     */
    private static void runMavenInstallAndRelaunch(Path repoRoot, Args args) {
        runMavenInstall(repoRoot);
        // The property is trimmed; if it is absent or blank, there is no relaunch and the caller
        // continues in this process after the install.
        String launcher = System.getProperty("melsaren.launcher", "").trim();
        if (launcher.isBlank()) {
            return;
        }
        List<String> command = new ArrayList<>();
        command.add(launcher);
        // Every original argument is copied by index, keeping its order.
        for (int i = 0; i < args.size(); i++) {
            command.add(args.get(i));
        }
        // The appended flag makes useLocalBuild return false in the child.
        command.add("--skip-melsaren-build");
        int exitCode = runRelaunched(repoRoot, command);
        // The JVM exits here, so nothing after the install step runs in this process.
        System.exit(exitCode);
    }

    private static int runRelaunched(Path directory, List<String> command) {
        ProcessBuilder processBuilder = ProcessSupport.builder(directory, command);
        // Sharing this terminal lets the child print and read input directly.
        processBuilder.inheritIO();
        try {
            // A nonzero exit is not an error here; it is returned and becomes this process's exit
            // code.
            return processBuilder.start().waitFor();
        } catch (IOException exception) {
            throw new CliException("Could not relaunch " + command.get(0) + ": " + exception.getMessage());
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the interruption is reported as a
            // CliException.
            Thread.currentThread().interrupt();
            throw new CliException("Relaunched command interrupted.");
        }
    }

    /**
     * Order of preference: MELSAREN_MAVEN if non-blank, then an executable mvnw in the repo root,
     * then mvn from PATH.
     */
    private static String mavenCommand(Path repoRoot) {
        String configured = System.getenv("MELSAREN_MAVEN");
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        Path wrapper = repoRoot.resolve("mvnw");
        // isExecutable fails for a missing file or one without execute permission; either case
        // falls through to "mvn".
        if (Files.isExecutable(wrapper)) {
            return wrapper.toString();
        }
        return "mvn";
    }

    private static void requireJavaRelease(Path repoRoot) {
        // Blank means pom.xml is missing or has no numeric release property, and then no Java
        // check is made.
        String release = requiredJavaRelease(repoRoot);
        if (release.isBlank()) {
            return;
        }
        // capture never throws: a failure to start yields a nonzero result, which is reported here
        // as java missing from PATH.
        CommandResult javaVersion = capture(repoRoot, List.of("java", "-version"));
        if (javaVersion.exitCode() != 0) {
            throw new CliException("""
                    java was not found on PATH.
                    Run: %s/scripts/install-java.sh
                    """.formatted(repoRoot).stripTrailing());
        }
        // javac fails `--release N` when it cannot target N. For example, pom sets 21 and the
        // active javac is 17.
        CommandResult javacRelease = capture(repoRoot, List.of("javac", "--release", release, "-version"));
        if (javacRelease.exitCode() != 0) {
            // These extra diagnostics are gathered only on the failure path.
            String javac = capture(repoRoot, List.of("javac", "-version")).output().strip();
            // stderr is merged into the output, so the first line of `java -version` is usable
            // even though java prints it to stderr.
            String javaFirstLine = javaVersion.output().lines().findFirst().orElse("").strip();
            String javaHome = System.getenv("JAVA_HOME");
            // The JAVA_HOME line is added only when the variable is set and non-blank.
            String javaHomeLine = javaHome == null || javaHome.isBlank() ? "" : "\nJAVA_HOME: " + javaHome;
            throw new CliException("""
                    Melsaren requires JDK %s to build and run.
                    root pom.xml sets maven.compiler.release=%s.
                    Active java: %s
                    Active javac: %s%s
                    Run: %s/scripts/install-java.sh
                    """.formatted(release, release, javaFirstLine, javac, javaHomeLine, repoRoot).stripTrailing());
        }
    }

    private static String requiredJavaRelease(Path repoRoot) {
        Path pom = repoRoot.resolve("pom.xml");
        if (!Files.exists(pom)) {
            return "";
        }
        // Only the first match counts, and only digits between the tags, with surrounding
        // whitespace ignored. For example, "<maven.compiler.release> 21 </maven.compiler.release>"
        // yields "21", while a property reference such as "${x}" does not match and yields "".
        Matcher matcher = Pattern
                .compile("<maven\\.compiler\\.release>\\s*(\\d+)\\s*</maven\\.compiler\\.release>")
                .matcher(FileSupport.read(pom));
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void run(Path directory, List<String> command, String failureMessage) {
        ProcessBuilder processBuilder = ProcessSupport.builder(directory, command);
        processBuilder.inheritIO();
        try {
            // Output streams live to the terminal; on a nonzero exit the CliException carries that
            // code.
            Process process = processBuilder.start();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new CliException(failureMessage + " with exit code " + exitCode, exitCode);
            }
        } catch (IOException exception) {
            throw new CliException("Could not start " + command.get(0) + ": " + exception.getMessage());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new CliException("Command interrupted.");
        }
    }

    private static CommandResult capture(Path directory, List<String> command) {
        // Unlike run, this uses a plain ProcessBuilder and collects stdout and stderr together
        // instead of showing them.
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(directory.toFile());
        processBuilder.redirectErrorStream(true);
        try {
            Process process = processBuilder.start();
            // All output is read before waitFor so the child cannot stall on a full pipe. Bytes
            // are decoded with the platform default charset.
            String output = new String(process.getInputStream().readAllBytes());
            int exitCode = process.waitFor();
            return new CommandResult(exitCode, output);
        } catch (IOException exception) {
            // A start failure maps to 127, the code shells report for a missing command, so
            // callers see it as an ordinary nonzero result.
            return new CommandResult(127, exception.getMessage());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return new CommandResult(130, "Command interrupted.");
        }
    }

    /**
     * Walks up from start toward the filesystem root. The repo root is the first directory holding
     * both pom.xml and a melsaren-cli directory.
     */
    private static Path findRepoRoot(Path start) {
        // Normalizing first removes "." and ".." segments before the walk. getParent returns null
        // at the filesystem root, which ends the loop.
        for (Path current = start.toAbsolutePath().normalize(); current != null; current = current.getParent()) {
            if (Files.exists(current.resolve("pom.xml")) && Files.isDirectory(current.resolve("melsaren-cli"))) {
                return current;
            }
        }
        throw new CliException("Could not find the Melsaren repo root from " + start);
    }

    private static Path resolve(Path repoRoot, String path) {
        // Absolute paths are kept as given; relative ones are joined to the repo root. For
        // example, "out" under /repo becomes /repo/out.
        Path resolved = Path.of(path);
        if (!resolved.isAbsolute()) {
            resolved = repoRoot.resolve(resolved);
        }
        return resolved.toAbsolutePath().normalize();
    }

    private static String optionOrEnv(Args args, String option, String env, String fallback) {
        // A null default separates "option absent" from a value actually given, so only absence
        // falls through to the environment.
        String fromArgs = args.option(option, null);
        if (fromArgs != null) {
            return fromArgs;
        }
        String fromEnv = System.getenv(env);
        // A blank environment value is treated like an unset one.
        return fromEnv != null && !fromEnv.isBlank() ? fromEnv : fallback;
    }

    // Accepts the port as --port, as a bare numeric positional argument, or from the environment.
    private static String portOptionOrEnv(Args args, int positionalOffset, String env, String fallback) {
        String fromArgs = args.option("--port", null);
        if (fromArgs != null) {
            return fromArgs;
        }
        // The first all-digit positional wins. For `demo dev 9000`, the list from offset 2 is
        // ["9000"], so the port is "9000"; a value such as "9000x" is skipped.
        for (String value : args.positionalFrom(positionalOffset)) {
            if (value.matches("\\d+")) {
                return value;
            }
        }
        String fromEnv = System.getenv(env);
        return fromEnv != null && !fromEnv.isBlank() ? fromEnv : fallback;
    }

    private static void deleteRecursively(Path path) {
        // A missing path is a no-op, so --clean on a fresh checkout succeeds.
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts deeper paths first, e.g. a/b/c.txt before a/b before a, so each
            // directory is empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(candidate -> {
                try {
                    Files.deleteIfExists(candidate);
                } catch (IOException exception) {
                    // forEach cannot throw checked exceptions, so the error is wrapped here and
                    // unwrapped in the handler below.
                    throw new UncheckedIOException(exception);
                }
            });
        } catch (UncheckedIOException exception) {
            throw new CliException("Could not delete " + path + ": " + exception.getCause().getMessage());
        } catch (IOException exception) {
            throw new CliException("Could not delete " + path + ": " + exception.getMessage());
        }
    }

    private static void listTargets() {
        System.out.println("Demo build targets:");
        // distinct compares whole records, so spa and web, which differ in name, are both printed.
        TARGETS.values().stream()
                .distinct()
                .forEach(target -> System.out.println("  " + target.name() + " -> mode " + target.mode() + " (" + target.title() + ")"));
        // The "all" line is fixed text and matches the list hard-coded in buildTarget.
        System.out.println("  all -> spa, pwa, ssr, mobile, android, ios, desktop, ubuntu-touch, windows-mobile");
    }

    private static TargetDemo requireTarget(String rawName) {
        // The name is normalized before lookup, while the error message shows the raw input.
        String name = NameStyle.kebab(rawName);
        TargetDemo target = TARGETS.get(name);
        if (target == null) {
            throw new CliException("Unknown demo target '" + rawName + "'. Run: melsaren demo list");
        }
        return target;
    }

    private static void register(TargetDemo target) {
        // put replaces any earlier entry with the same name.
        TARGETS.put(target.name(), target);
    }

    /**
     * With appDirIsBase, --app-dir (or target/melsaren-demo) is a base, e.g. --app-dir out gives
     * out/pwa-app for pwa. Otherwise --app-dir is used as the app directory itself.
     */
    private static Path demoAppDir(Path repoRoot, Args args, TargetDemo target, boolean appDirIsBase) {
        String configured = args.option("--app-dir", null);
        if (!appDirIsBase) {
            // Without the base flag, the default is target/melsaren-demo/<defaultAppDir>, e.g.
            // target/melsaren-demo/spa-app for spa.
            return resolve(repoRoot, configured == null ? "target/melsaren-demo/" + target.defaultAppDir() : configured);
        }
        Path base = resolve(repoRoot, configured == null ? "target/melsaren-demo" : configured);
        // The base is resolved against the repo root first, then the target's leaf directory is
        // appended.
        return base.resolve(target.defaultAppDir()).toAbsolutePath().normalize();
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren demo list
                  melsaren demo build <spa|pwa|ssr|mobile|android|ios|desktop|ubuntu-touch|windows-mobile|all> [options]
                  melsaren demo dev [options]
                  melsaren demo workspace [options]
                  melsaren demo run [options]
                  melsaren demo jvl <dev|run> [options]

                Build options:
                  --app-dir <path>      Demo app directory; for target all, base directory.
                  --package <name>      Java package for newly created apps. Defaults to app.
                  --clean               Delete and recreate the demo app first.
                  --use-local-build     Build/install the checkout before running the demo.
                  --skip-melsaren-build  Deprecated no-op kept for old scripts.

                Dev/run options:
                  --mode <mode>         Melsaren mode to run. Defaults to web.
                  --port <port>         Dev server port. Defaults to 8080.
                  --app-dir <path>      Demo app directory. Defaults to target/melsaren-demo/demo-app.
                                        For demo workspace, defaults to target/melsaren-demo/workspace-launcher.
                  --no-open             Do not open the browser automatically.
                  --skip-compile        For demo jvl run only: skip compiling .jvl files.
                  --skip-build          For demo run / demo jvl run: start without building first.
                """);
    }

    /**
     * name is the lookup key and title appears in messages. defaultAppDir is the leaf directory
     * name, and mode goes to enabling, building and the output path. A blank routerMode skips
     * router setup, and historyFallback is passed to configureRouter.
     */
    private record TargetDemo(
            String name,
            String title,
            String defaultAppDir,
            String mode,
            String routerMode,
            boolean historyFallback
    ) {
    }

    /**
     * output holds merged stdout and stderr, or an error message when the process could not run.
     */
    private record CommandResult(int exitCode, String output) {
    }
}
