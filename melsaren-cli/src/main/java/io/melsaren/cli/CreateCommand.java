/*
 * Scaffolds a new app directory from command-line options, or from answers typed at a console
 * prompt. The flow validates names and options first and creates the directory only when it is new
 * or empty. It then writes the base project files, scaffolds the web target and applies the
 * material UI preset. Extra modes, the JVL demo, a built-in template or sample, and a remote
 * overlay are layered on in that order. The MelsarenConfig object is filled from the options,
 * shared by every scaffolding step and saved after the preset and again after modes are enabled.
 */
package io.melsaren.cli;

import java.io.Console;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

final class CreateCommand {
    private CreateCommand() {
    }

    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);

        // Checked before the app name so that listing templates needs no positional argument.
        if (args.has("--list-templates")) {
            listTemplates();
            return;
        }

        if (positional.isEmpty()) {
            // Interactive prompt: if a console is available, ask for the few
            // required fields one by one. Otherwise, fail with usage.
            if (!args.has("--no-interactive") && System.console() != null) {
                // The synthesized arguments always contain a non-blank name and --no-interactive,
                // so this recursive call cannot prompt again.
                run(cwd, promptForArgs(System.console()));
                return;
            }
            throw new CliException(
                    "Usage: melsaren new <app-name> [--package <package>] [--mode <m,...>] [--jvl]\n"
                    + "       melsaren create <app-name> [--package <package>] [--mode <m,...>] [--jvl|--template <id>]"
                    + " [--sample <id>] [--from <gh:owner/repo|https://...|path>] [--from-subpath <dir>]\n"
                    + "       melsaren create --list-templates\n"
                    + "  --mode targets: " + String.join(", ", ModeScaffolder.CREATE_MODES)
                    + ", all"
            );
        }

        String rawName = positional.get(0);
        // Three forms are derived from one raw name: the artifact id names the directory and pom,
        // and the title form becomes the app name.
        String artifactId = NameStyle.artifact(rawName);
        String appName = NameStyle.title(rawName);
        String packageName = NameStyle.packageName(args.option("--package", "app"));

        boolean jvlDemo = isJvlStarter(args);
        // The inner option call is the fallback of the outer one, so precedence is --format, then
        // --template-format, then "jvl" for a JVL starter and "html" otherwise.
        String pageFormat = MelsarenConfig.normalizeFormat(args.option("--format",
                args.option("--template-format", jvlDemo ? "jvl" : "html")));
        // Any normalized format other than "jvl" uses the html extension for page templates.
        String ext = "jvl".equals(pageFormat) ? "jvl" : "html";
        String mvcKind = MelsarenConfig.normalizeMvcKind(args.option("--mvc-kind", "basic"));
        String androidPackageId = args.option("--android-package", "");
        // Blank platform ids skip validation and are stored in the config as empty strings.
        if (!androidPackageId.isBlank()) {
            NameStyle.requirePackageId(androidPackageId, "--android-package");
        }
        String iosBundleId = args.option("--ios-bundle-id", "");
        if (!iosBundleId.isBlank()) {
            NameStyle.requirePackageId(iosBundleId, "--ios-bundle-id");
        }
        String groupId = args.option("--group-id", "app");
        // Unlike the optional ids, the group id is always validated, including the default "app".
        NameStyle.requireCoordinate(groupId, "--group-id");
        String melsarenVersion = args.option("--melsaren-version", "");
        if (!melsarenVersion.isBlank()) {
            NameStyle.requireCoordinate(melsarenVersion, "--melsaren-version");
        }

        String templateId = resolveTemplateId(args);
        String sampleId = args.option("--sample", null);
        String fromRef = args.option("--from", null);
        String fromSubpath = args.option("--from-subpath", null);

        // Template and sample ids are checked against their registries here, before any file is
        // written, so an unknown id leaves no partial directory.
        StarterRegistry.Starter starter = templateId == null ? null : StarterRegistry.get(templateId);
        StarterRegistry.Starter sample = sampleId == null ? null : SampleRegistry.get(sampleId);
        if (templateId != null && starter == null) {
            throw new CliException("Unknown --template '" + templateId + "'. Run: melsaren create --list-templates");
        }
        if (sampleId != null && sample == null) {
            throw new CliException("Unknown --sample '" + sampleId + "'. Run: melsaren create --list-templates");
        }

        // The app directory is named by the artifact id. An existing but empty directory is
        // reused.
        Path root = cwd.resolve(artifactId);
        if (Files.exists(root) && !isEmpty(root)) {
            throw new CliException("Directory is not empty: " + root);
        }

        FileSupport.ensureDirectory(root);
        MelsarenConfig config = MelsarenConfig.create(appName, packageName);
        config.pageFormat = pageFormat;
        config.mvcKind = mvcKind;
        config.androidPackageId = androidPackageId;
        config.iosBundleId = iosBundleId;
        config.groupId = groupId;
        config.melsarenVersion = melsarenVersion;
        Path packageRoot = FileSupport.javaPackagePath(root, packageName);
        // One launcher command is computed per root and embedded in all of the add/run/build
        // wrapper scripts below.
        String launcherCommand = FileSupport.launcherCommand(root);

        FileSupport.writeNew(root.resolve("pom.xml"), Templates.appPom(artifactId, config.groupId, config.melsarenVersion));
        FileSupport.writeNew(root.resolve("melsaren.config.json"), config.toJson());
        FileSupport.writeNew(FileSupport.resourcesPath(root).resolve("application.properties"), Templates.appProperties());
        // Shell scripts are written as executable; the .bat and .ps1 variants are plain files.
        FileSupport.writeNewExecutable(root.resolve("add.sh"), Templates.addSh(launcherCommand));
        FileSupport.writeNew(root.resolve("add.bat"), Templates.addBat(launcherCommand));
        FileSupport.writeNew(root.resolve("add.ps1"), Templates.addPs1(launcherCommand));
        FileSupport.writeNewExecutable(root.resolve("run.sh"), Templates.runSh(launcherCommand));
        FileSupport.writeNewExecutable(root.resolve("dev.sh"), Templates.devSh());
        FileSupport.writeNew(root.resolve("run.bat"), Templates.runBat(launcherCommand));
        FileSupport.writeNew(root.resolve("run.ps1"), Templates.runPs1(launcherCommand));
        FileSupport.writeNewExecutable(root.resolve("build.sh"), Templates.buildSh(launcherCommand));
        FileSupport.writeNew(root.resolve("build.bat"), Templates.buildBat(launcherCommand));
        FileSupport.writeNew(root.resolve("build.ps1"), Templates.buildPs1(launcherCommand));
        writeProjectScripts(root);

        FileSupport.writeNew(packageRoot.resolve("App.java"), Templates.appClass(packageName, appName));
        FileSupport.writeNew(FileSupport.resourcePackagePath(root, packageName).resolve("App.html"), Templates.appHtml());
        FileSupport.writeNew(packageRoot.resolve("boot/RouterBoot.java"), Templates.routerBoot(packageName));
        FileSupport.writeNew(packageRoot.resolve("layouts/MainLayout.java"), Templates.layout(packageName, "MainLayout", ext));
        FileSupport.writeNew(
                FileSupport.resourcePackagePath(root, packageName).resolve("layouts/MainLayout." + ext),
                Templates.asPageTemplate(Templates.layoutHtml(appName), ext));
        FileSupport.writeNew(packageRoot.resolve("pages/HomePage.java"), Templates.homePage(packageName, appName, ext));
        FileSupport.writeNew(
                FileSupport.resourcePackagePath(root, packageName).resolve("pages/HomePage." + ext),
                Templates.asPageTemplate(Templates.homePageHtml(appName), ext));
        FileSupport.writeNew(packageRoot.resolve("components/DemoMetricCard.java"), Templates.demoMetricCard(packageName, ext));
        FileSupport.writeNew(
                FileSupport.resourcePackagePath(root, packageName).resolve("components/DemoMetricCard." + ext),
                Templates.asPageTemplate(Templates.demoMetricCardHtml(), ext));
        FileSupport.writeNew(packageRoot.resolve("pages/NotFoundPage.java"), Templates.notFoundPage(packageName, ext));
        FileSupport.writeNew(
                FileSupport.resourcePackagePath(root, packageName).resolve("pages/NotFoundPage." + ext),
                Templates.asPageTemplate(Templates.notFoundPageHtml(), ext));
        FileSupport.writeNew(FileSupport.resourcesPath(root).resolve("index.html"), Templates.indexHtml(appName));
        FileSupport.writeNew(FileSupport.resourcesPath(root).resolve("404.html"), Templates.notFoundHtml(appName));
        FileSupport.writeNew(FileSupport.resourcesPath(root).resolve(".well-known/anchor-routing.txt"), Templates.anchorRoutingTxt(appName));
        FileSupport.writeNew(FileSupport.resourcesPath(root).resolve(".well-known/anchor-routing.json"), Templates.anchorRoutingJson(appName));
        // ar.txt receives the same content as .well-known/anchor-routing.txt.
        FileSupport.writeNew(FileSupport.resourcesPath(root).resolve("ar.txt"), Templates.anchorRoutingTxt(appName));
        FileSupport.writeNew(FileSupport.resourcesPath(root).resolve("styles/app.css"), Templates.starterAppCss());
        FileSupport.writeNew(FileSupport.resourcesPath(root).resolve("styles/app.scss"), Templates.starterAppScss());
        writePackageMetadata(root, config, artifactId);
        // The web target is scaffolded for every app, which is why resolveModes ignores "web".
        ModeScaffolder.scaffold(root, config, "web");

        UiScaffolder.applyPreset(root, config, "material");
        // Saved after the preset so that the config file reflects whatever the preset changed on
        // the shared config object.
        config.save(root);

        List<String> requestedModes = resolveModes(args);
        // enableInto updates the same config object, so it is saved again only when at least one
        // mode was requested.
        if (!requestedModes.isEmpty()) {
            for (String mode : requestedModes) {
                ModeScaffolder.enableInto(root, config, mode);
            }
            config.save(root);
        }

        if (jvlDemo) {
            // The demo receives its own synthesized arguments, not the user's, so options such as
            // --template do not leak into it.
            JvlCommand.runDemo(root, new Args(new String[]{"jvl", "demo"}));
        }

        // The starter is applied before the sample, and the remote overlay runs last, so each
        // later step works on the files left by the earlier ones.
        if (starter != null) {
            TemplateApplier.apply(root, config, starter);
        }
        if (sample != null) {
            TemplateApplier.apply(root, config, sample);
        }
        if (fromRef != null) {
            RemoteTemplate.overlay(root, fromRef, fromSubpath);
        }

        System.out.println("Created Melsaren app at " + root);
        if (starter != null) {
            System.out.println("Template: " + starter.id() + " — " + starter.summary());
        }
        if (sample != null) {
            System.out.println("Sample:   " + sample.id() + " — " + sample.summary());
        }
        System.out.println("Next:");
        System.out.println("  cd " + artifactId);
        System.out.println("  ./add.sh mobile ssr   # or: melsaren mode add <target> — enable more targets");
        System.out.println("  ./dev.sh              # development server with hot reload + port handling");
        System.out.println("  ./run.sh");
        System.out.println("  ./build.sh all");
        System.out.println("  scripts/build-apk.sh --skip-aab");
        System.out.println("  # Windows: run.bat or powershell -ExecutionPolicy Bypass -File .\\run.ps1");
    }

    /**
     * Asks for each field in turn and rebuilds an argument list equivalent to a typed command
     * line. Only the app name is required, and the loop repeats until it is non-blank.
     */
    private static Args promptForArgs(Console console) {
        console.printf("%n  Create a new Melsaren app%n%n");
        String name = "";
        while (name.isBlank()) {
            name = readLine(console, "  App name (kebab-case)", "");
            if (name.isBlank()) {
                console.printf("  An app name is required.%n");
            }
        }
        String pkg = readLine(console, "  Java package", "app");
        String format = readLine(console, "  Page format (html/jvl)", "html");
        String modes = readLine(console, "  Extra targets (comma list, blank = web only)", "");
        String starter = readLine(console, "  Template or sample id (blank = none)", "");

        List<String> argv = new java.util.ArrayList<>();
        argv.add("create");
        argv.add(name);
        argv.add("--package");
        argv.add(pkg.isBlank() ? "app" : pkg);
        argv.add("--format");
        argv.add(format.isBlank() ? "html" : format);
        if (!modes.isBlank()) {
            argv.add("--mode");
            argv.add(modes);
        }
        // The id is looked up lowercased in both registries. An id found in neither is still
        // passed as --template, so run reports it as an unknown template.
        if (!starter.isBlank()) {
            if (StarterRegistry.get(starter.toLowerCase()) != null) {
                argv.add("--template");
                argv.add(starter);
            } else if (SampleRegistry.get(starter.toLowerCase()) != null) {
                argv.add("--sample");
                argv.add(starter);
            } else {
                argv.add("--template");
                argv.add(starter);
            }
        }
        // Added so that the recursive run call treats these arguments as final and never prompts.
        argv.add("--no-interactive");
        return new Args(argv.toArray(new String[0]));
    }

    /**
     * Shows the default in brackets when there is one, for example "  Java package [app]: ". End
     * of input (null) or a blank answer returns the default, and any other answer is trimmed.
     */
    private static String readLine(Console console, String label, String def) {
        String suffix = def.isBlank() ? ": " : " [" + def + "]: ";
        String line = console.readLine(label + suffix);
        if (line == null || line.isBlank()) {
            return def;
        }
        return line.trim();
    }

    /**
     * Takes the first present option among --mode, --feature and --target and splits it on commas
     * and whitespace. Each token is normalized to kebab case, and duplicates keep their first
     * position. For example, "mobile, ssr,mobile" gives [mobile, ssr]. An absent or blank value
     * yields an empty list.
     */
    private static List<String> resolveModes(Args args) {
        String raw = args.option("--mode", null);
        if (raw == null) {
            raw = args.option("--feature", null);
        }
        if (raw == null) {
            raw = args.option("--target", null);
        }
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        List<String> modes = new ArrayList<>();
        for (String token : raw.split("[,\\s]+")) {
            if (token.isBlank()) {
                continue;
            }
            String mode = NameStyle.kebab(token);
            // "all" expands to every built-in mode without checking those names against
            // CREATE_MODES.
            if ("all".equals(mode)) {
                for (String builtIn : ModeScaffolder.BUILT_IN_MODES) {
                    addMode(modes, builtIn);
                }
                continue;
            }
            if ("web".equals(mode)) {
                continue;
            }
            if (!ModeScaffolder.CREATE_MODES.contains(mode)) {
                throw new CliException("Unknown --mode '" + mode + "'. Valid: " + String.join(", ", ModeScaffolder.CREATE_MODES) + ", all");
            }
            addMode(modes, mode);
        }
        return modes;
    }

    private static void addMode(List<String> modes, String mode) {
        if (!modes.contains(mode)) {
            modes.add(mode);
        }
    }

    /**
     * --template takes precedence over --starter. "jvl" in either option yields null because
     * isJvlStarter covers that case, and other ids are lowercased before the registry lookup.
     */
    private static String resolveTemplateId(Args args) {
        String template = args.option("--template", null);
        if (template == null) {
            template = args.option("--starter", null);
        }
        if (template == null) {
            return null;
        }
        if ("jvl".equalsIgnoreCase(template)) {
            // Special — handled by the JVL demo path.
            return null;
        }
        return template.toLowerCase();
    }

    private static void listTemplates() {
        System.out.println("Built-in starter templates (use: melsaren create <app> --template <id>):");
        for (StarterRegistry.Starter s : StarterRegistry.all().values()) {
            System.out.println("  " + pad(s.id(), 12) + s.summary());
        }
        System.out.println();
        System.out.println("Built-in samples (use: melsaren create <app> --sample <id>):");
        for (StarterRegistry.Starter s : SampleRegistry.all().values()) {
            System.out.println("  " + pad(s.id(), 12) + s.summary());
        }
        System.out.println();
        System.out.println("Special:");
        System.out.println("  jvl         Scaffold the JVL Single-File-Component demo");
        System.out.println();
        System.out.println("Remote (npm-like) templates: --from <gh:owner/repo|https://...|path> [--from-subpath <dir>]");
    }

    /**
     * Left-aligns ids into a column of the given width. For example, "blog" at width 12 gets 8
     * trailing spaces, while an id of 12 or more characters gets exactly one space so it never
     * runs into the summary.
     */
    private static String pad(String value, int width) {
        if (value.length() >= width) {
            return value + " ";
        }
        StringBuilder b = new StringBuilder(value);
        while (b.length() < width) {
            b.append(' ');
        }
        return b.toString();
    }

    /**
     * The empty-string fallback lets equalsIgnoreCase run safely when neither option is given.
     */
    private static boolean isJvlStarter(Args args) {
        return args.has("--jvl")
                || "jvl".equalsIgnoreCase(args.option("--template", ""))
                || "jvl".equalsIgnoreCase(args.option("--starter", ""));
    }

    private static void writeProjectScripts(Path root) {
        // Two scripts are written for each of the ten listed targets, regardless of which modes
        // were requested, followed by the shared build, Android and tools files.
        for (String mode : List.of("web", "spa", "pwa", "mobile", "ssr", "android", "ios", "desktop", "ubuntu-touch", "windows-mobile")) {
            FileSupport.writeNewExecutable(root.resolve("scripts/run-" + mode + ".sh"), Templates.projectRunModeSh(mode));
            FileSupport.writeNewExecutable(root.resolve("scripts/build-" + mode + ".sh"), Templates.projectBuildModeSh(mode));
        }
        FileSupport.writeNewExecutable(root.resolve("scripts/build-all.sh"), Templates.projectBuildAllSh());
        FileSupport.writeNewExecutable(root.resolve("scripts/build-apk.sh"), Templates.projectBuildApkSh());
        FileSupport.writeNewExecutable(root.resolve("scripts/build-aab.sh"), Templates.projectBuildAabSh());
        FileSupport.writeNewExecutable(root.resolve("scripts/install-android-tools.sh"), Templates.projectInstallAndroidToolsSh());
        FileSupport.writeNew(root.resolve("tools/README.md"), Templates.projectToolsReadme());
    }

    /**
     * Writes package descriptors under the Melsaren directory's "package" folder. Every descriptor
     * that needs an app id uses the one derived from the source package and artifact id.
     */
    private static void writePackageMetadata(Path root, MelsarenConfig config, String artifactId) {
        Path packageRoot = FileSupport.melsarenPath(root).resolve("package");
        String appId = PackageCommand.defaultAppId(config.sourcePackage, artifactId);
        FileSupport.writeNew(packageRoot.resolve("manifest.json"), Templates.jvlPackageManifest(
                appId,
                config.appName,
                "1.0.0",
                "0.1.0",
                "~developer",
                "app/index.html"));
        FileSupport.writeNew(packageRoot.resolve("permissions.json"), Templates.jvlPermissions());
        FileSupport.writeNew(packageRoot.resolve("law.json"), Templates.jvlLaw(appId, config.appName));
        FileSupport.writeNew(packageRoot.resolve("openlogs.policy.json"), Templates.jvlOpenLogsPolicy());
        FileSupport.writeNew(packageRoot.resolve("meta/icon.visig.json"), Templates.jvlVisigIcon(appId, config.appName));
    }

    private static boolean isEmpty(Path path) {
        // try-with-resources closes the directory stream, and findAny stops after the first entry
        // instead of listing the whole directory.
        try (Stream<Path> children = Files.list(path)) {
            return children.findAny().isEmpty();
        } catch (IOException e) {
            throw new CliException("Could not inspect directory " + path + ": " + e.getMessage());
        }
    }
}
