/*
 * Builds a Maven-based app for one mode or for every enabled mode, then writes per-mode output
 * under target/melsaren/<mode>. For each mode, buildMode runs Maven package (unless skipped),
 * writes build.json, rewrites a PWA index, generates any native shell, and copies runtime scripts.
 * Native modes get a www folder holding the web assets and an index.html that embeds the routes
 * and templates. Android gets either a WebView host activity or, with native view, generated
 * layouts and activities plus a manifest whose permissions are gathered by
 * AndroidNativeManifestRequirements. Other native platforms get exported source for one screen
 * plus a project scaffold. The order of steps matters: the native shell clears www before
 * copyRuntime writes runtime files into it.
 */
package io.melsaren.cli;

import io.melsaren.nativeui.AndroidNativeBinding;
import io.melsaren.nativeui.AndroidNativeHost;
import io.melsaren.nativeui.AndroidNativeScreen;
import io.melsaren.nativeui.AndroidNativeThemeCompiler;
import io.melsaren.nativeui.AndroidNativeThemeResources;
import io.melsaren.nativeui.AndroidNativeThemeTokens;
import io.melsaren.nativeui.MelsarenNativeExporter;
import io.melsaren.nativeui.MelsarenNativeFallbackIsland;
import io.melsaren.nativeui.MelsarenNativeFallbackPolicy;
import io.melsaren.nativeui.NativePlatform;
import io.melsaren.nativeui.NativeRenderResult;
import io.melsaren.nativeui.NativeStateBinding;
import io.melsaren.plugins.webview.AndroidWebViewHost;
import io.melsaren.runtime.json.Json;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class BuildCommand {
    private BuildCommand() {
    }

    /**
     * Entry point for the build command. It checks for a pom.xml, then either builds the single
     * requested mode or, for "all", loops over the configured modes and builds each one that is
     * enabled.
     */
    static void run(Path root, Args args) {
        root = FileSupport.requireProjectRoot(root);
        if (!Files.exists(root.resolve("pom.xml"))) {
            throw new CliException("No pom.xml found. The current build command expects a Maven Melsaren app.");
        }
        // The mode defaults to "web". The value passes through NameStyle.kebab before it is
        // compared with "all" and with the configured modes.
        String mode = NameStyle.kebab(args.option("--mode", "web"));
        MelsarenConfig config = MelsarenConfig.load(root);

        // --dry-run only skips Maven. The manifest, native shells and runtime copies are still
        // written.
        boolean skipMaven = args.has("--skip-maven") || args.has("--dry-run");
        // Native Android view is turned on either by the flag or by the environment variable, as
        // read by envEnabled.
        boolean nativeView = args.has("--native-view") || envEnabled("MELSAREN_ANDROID_NATIVE_VIEW");

        // "all" builds only modes whose config says enabled. If none are enabled, nothing is built
        // and no error is raised.
        if ("all".equals(mode)) {
            for (MelsarenConfig.ModeConfig configuredMode : config.modes.values()) {
                if (configuredMode.enabled()) {
                    buildMode(root, config, configuredMode.name(), skipMaven, nativeView, args);
                }
            }
            return;
        }

        // A single named mode must be enabled in the config. A disabled or unknown mode stops the
        // build before Maven runs.
        if (!config.isModeEnabled(mode)) {
            throw new CliException("Mode '" + mode + "' is not enabled. Run: melsaren mode add " + mode);
        }
        buildMode(root, config, mode, skipMaven, nativeView, args);
    }

    /**
     * Builds one mode in a fixed order: validate, Maven, manifest, PWA index, native shell,
     * runtime copies. copyRuntime must run after writeNativeShell, because the shell deletes and
     * recreates www, and copyRuntime then places runtime scripts inside it.
     */
    private static void buildMode(
            Path root,
            MelsarenConfig config,
            String mode,
            boolean skipMaven,
            boolean nativeView,
            Args args) {
        // Validation comes first, so an invalid mode layout fails before Maven spends time
        // packaging.
        ModeScaffolder.validate(root, mode);
        System.out.println("Building Melsaren app in " + mode + " mode...");
        if ("android".equals(mode) && nativeView) {
            System.out.println("Using Melsaren Native Android view host.");
        }

        if (skipMaven) {
            System.out.println("Skipping Maven package step for " + mode + " mode.");
        } else {
            // A non-zero Maven exit code is rethrown with the same code, so the CLI can report
            // Maven's own status.
            int exitCode = runMaven(root, mode);
            if (exitCode != 0) {
                throw new CliException("Maven build failed with exit code " + exitCode, exitCode);
            }
        }

        // The manifest goes to target/melsaren/<mode>/build.json and records the app name, the
        // mode and the project folder name. It is written even when Maven was skipped.
        Path manifest = root.resolve("target/melsaren").resolve(mode).resolve("build.json");
        FileSupport.write(manifest, Templates.buildManifest(config.appName, mode, root.getFileName().toString()));
        System.out.println("Wrote " + root.relativize(manifest));
        Path index = manifest.resolveSibling("index.html");
        // Only an existing index.html is rewritten in pwa mode. It is read and then replaced with
        // Templates.pwaIndex applied to its current text.
        if ("pwa".equals(mode) && Files.isRegularFile(index)) {
            FileSupport.write(index, Templates.pwaIndex(FileSupport.read(index)));
        }

        writeNativeShell(root, config, mode, nativeView, args);
        copyRuntime(root, config, mode);
    }

    /**
     * Runs "<maven> package -Djavelle.mode=<mode>" in the project root and blocks until it
     * finishes. inheritIO sends Maven's output straight to this console.
     */
    private static int runMaven(Path root, String mode) {
        ProcessBuilder processBuilder = ProcessSupport.builder(
                root,
                List.of(mavenCommand(root), "package", "-Djavelle.mode=" + mode));
        processBuilder.inheritIO();
        try {
            return processBuilder.start().waitFor();
        } catch (IOException e) {
            throw new CliException("Could not start Maven: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before turning the interruption into a
            // CliException, so callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new CliException("Build interrupted.");
        }
    }

    /**
     * melsaren-runtime.js is always attempted. The two PDF scripts are copied only when the
     * file-preview plugin is enabled; otherwise they are deleted, so copies left by an earlier
     * build with the plugin do not remain.
     */
    private static void copyRuntime(Path root, MelsarenConfig config, String mode) {
        copyRuntimeResource(root, mode, "melsaren-runtime.js");

        if (config.isPluginEnabled("file-preview")) {
            copyRuntimeResource(root, mode, "melsaren-pdf.js");
            copyRuntimeResource(root, mode, "melsaren-pdf.worker.js");
        } else {
            deleteRuntimeResource(root, mode, "melsaren-pdf.js");
            deleteRuntimeResource(root, mode, "melsaren-pdf.worker.js");
        }

        copyExtraRuntime(root, mode);
        copyNpmBundles(root, mode);
    }

    /**
     * Removes a runtime file from the mode folder, and from www in native modes. A failure is only
     * printed as a warning and never stops the build.
     */
    private static void deleteRuntimeResource(Path root, String mode, String resourceName) {
        Path outDir = root.resolve("target/melsaren").resolve(mode);
        try {
            Files.deleteIfExists(outDir.resolve(resourceName));
            if (isNativeMode(mode)) {
                Files.deleteIfExists(outDir.resolve("www").resolve(resourceName));
            }
        } catch (IOException e) {
            System.err.println("[warn] Could not remove " + resourceName + ": " + e.getMessage());
        }
    }

    /**
     * Reads the resource from the classpath root. If the resource is absent, it is silently
     * skipped.
     */
    private static void copyRuntimeResource(Path root, String mode, String resourceName) {
        try (InputStream in = BuildCommand.class.getResourceAsStream("/" + resourceName)) {
            if (in == null) {
                return;
            }
            Path outDir = root.resolve("target/melsaren").resolve(mode);
            Files.createDirectories(outDir);
            Path dest = outDir.resolve(resourceName);
            byte[] runtime = in.readAllBytes();
            Files.write(dest, runtime);
            System.out.println("Wrote " + root.relativize(dest));
            
            if (isNativeMode(mode)) {
                Path webRuntime = outDir.resolve("www").resolve(resourceName);
                Files.createDirectories(webRuntime.getParent());
                Files.write(webRuntime, runtime);
            }
        } catch (IOException e) {
            System.err.println("[warn] Could not copy " + resourceName + ": " + e.getMessage());
        }
    }

    /**
     * Copies the project's optional extra-runtime.js from the resources folder, overwriting any
     * earlier copy, into the mode folder and also into www for native modes. A missing file is a
     * no-op, and I/O errors are only warnings.
     */
    private static void copyExtraRuntime(Path root, String mode) {
        Path source = FileSupport.resourcesPath(root).resolve("extra-runtime.js");
        if (!Files.isRegularFile(source)) {
            return;
        }
        try {
            Path outDir = root.resolve("target/melsaren").resolve(mode);
            Files.createDirectories(outDir);
            Path dest = outDir.resolve("extra-runtime.js");
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Wrote " + root.relativize(dest));

            if (isNativeMode(mode)) {
                Path nativeDest = outDir.resolve("www").resolve("extra-runtime.js");
                Files.createDirectories(nativeDest.getParent());
                Files.copy(source, nativeDest, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            System.err.println("[warn] Could not copy extra-runtime.js: " + e.getMessage());
        }
    }

    /**
     * Mirrors every file under resources/assets/npm into assets/npm of the mode output, and into
     * www/assets/npm for native modes, keeping relative paths.
     */
    private static void copyNpmBundles(Path root, String mode) {
        Path sourceDir = FileSupport.resourcesPath(root).resolve("assets/npm");
        if (!Files.isDirectory(sourceDir)) {
            return;
        }
        Path outDir = root.resolve("target/melsaren").resolve(mode).resolve("assets/npm");
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            // The stream is cast to Iterable so a plain for-each loop can be used. Files.copy can
            // then throw IOException straight to the catch below, which a lambda inside forEach
            // could not do. An error stops the remaining copies but is only a warning.
            for (Path source : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                Path relative = sourceDir.relativize(source);
                Path dest = outDir.resolve(relative);
                Files.createDirectories(dest.getParent());
                Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
                if (isNativeMode(mode)) {
                    Path nativeDest = root.resolve("target/melsaren").resolve(mode).resolve("www/assets/npm").resolve(relative);
                    Files.createDirectories(nativeDest.getParent());
                    Files.copy(source, nativeDest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            System.err.println("[warn] Could not copy app npm bundles: " + e.getMessage());
        }
    }

    /**
     * Does nothing for web and pwa. For native modes it rebuilds www from scratch, then writes the
     * platform-specific project.
     */
    private static void writeNativeShell(Path root, MelsarenConfig config, String mode, boolean nativeView, Args args) {
        if (!isNativeMode(mode)) {
            return;
        }
        Path output = root.resolve("target/melsaren").resolve(mode);
        Path www = output.resolve("www");
        // www is deleted first so that files removed from the sources do not linger from a
        // previous build.
        deleteDirectory(www);
        // Copies the resource files next to the index, then writeNativeIndex writes
        // www/index.html.
        copyWebAssets(root, www, config.sourcePackage);
        writeNativeIndex(root, config, www, mode);

        switch (mode) {
            case "android" -> {
                String packageName = androidPackageId(root, config);
                Path android = output.resolve("android");
                AndroidNativeThemeCompiler themeCompiler = new AndroidNativeThemeCompiler();
                // Stays empty in WebView mode. In that mode the manifest is built from the package
                // name alone, not from any requirements.
                AndroidNativeManifestRequirements nativeManifestRequirements =
                        AndroidNativeManifestRequirements.empty();
                if (nativeView) {
                    nativeManifestRequirements = writeAndroidNativeView(root, config, args, android, packageName);
                } else {
                    // Without native view, a single MainActivity is generated under the package
                    // path, for example com/acme/app/MainActivity.java for "com.acme.app". It
                    // loads www/index.html with the MelsarenNativeBridge bridge name.
                    FileSupport.write(
                            android.resolve("src/main/java").resolve(packageName.replace('.', '/')).resolve("MainActivity.java"),
                            AndroidWebViewHost.mainActivitySource(new AndroidWebViewHost.Options(
                                    packageName,
                                    "www/index.html",
                                    "MelsarenNativeBridge")));
                }
                // The theme resources are compiled in both Android variants, from the ui config
                // through androidNativeThemeTokens.
                AndroidNativeThemeResources themeResources =
                        themeCompiler.compile(androidNativeThemeTokens(config.ui));
                // Both variants pass false to the manifest template. The native-view variant also
                // passes the collected permissions and features.
                String manifest = nativeView
                        ? Templates.androidManifest(
                                packageName,
                                nativeManifestRequirements.toManifestOptions(false))
                        : Templates.androidManifest(packageName, false);
                FileSupport.write(android.resolve("AndroidManifest.xml"), manifest);
                FileSupport.write(android.resolve("res/values/strings.xml"), Templates.androidStrings(config.appName));
                FileSupport.write(android.resolve("res/values/colors.xml"), themeResources.colorsXml());
                FileSupport.write(android.resolve("res/values/dimens.xml"), themeResources.dimensXml());
                FileSupport.write(android.resolve("res/values/styles.xml"), themeResources.stylesXml());
                FileSupport.write(android.resolve("res/drawable/ic_launcher.xml"), Templates.androidLauncherIcon());
                // The overlay is copied after the generated files, so an overlay file at the same
                // path replaces the generated one.
                copyNativeOverlay(root, "android", android);
                // Runs after the overlay, so launcher PNGs supplied by the overlay are seen when
                // the manifest icon is chosen.
                preferAndroidMipmapLauncher(android);
                System.out.println("Wrote native shell: " + android);
            }
            case "ios" -> writeDeclarativeNativeTarget(root, config, args, output.resolve("ios"), NativePlatform.IOS);
            case "desktop" -> writeDeclarativeNativeTarget(root, config, args, output.resolve("desktop"), NativePlatform.DESKTOP);
            case "ubuntu-touch" -> writeDeclarativeNativeTarget(root, config, args, output.resolve("ubuntu-touch"), NativePlatform.UBUNTU_TOUCH);
            case "windows-mobile" -> writeDeclarativeNativeTarget(root, config, args, output.resolve("windows-mobile"), NativePlatform.WINDOWS_MOBILE);
            // web and pwa never reach this switch, because isNativeMode returned early for them.
            default -> { }
        }
    }

    /**
     * Exports only the first screen from nativeViewTemplates. That list is never empty: each of
     * its branches returns at least one entry or throws.
     */
    private static void writeDeclarativeNativeTarget(Path root, MelsarenConfig config, Args args, Path output, NativePlatform platform) {
        AndroidNativeViewTemplate screen = nativeViewTemplates(root, config, args).get(0);
        Path source = output.resolve(nativeArtifactName(platform));
        try {
            NativeRenderResult result = new MelsarenNativeExporter().write(platform, screen.template(), source, screen.route());
            // The scaffold is generated from the actions and state bindings found in the exported
            // screen, so the state and action files match that screen.
            writeNativeProjectScaffold(root, config, output, platform, result.actions(), result.stateBindings());
            // As with Android, the overlay is copied last so its files win over the generated
            // ones.
            copyNativeOverlay(root, platform.id(), output);
            
            System.out.println("Wrote native " + platform.displayName() + " source: " + root.relativize(source) + " (" + screen.route() + ")");
            if (result.hasWarnings()) {
                System.out.println("Native " + platform.displayName() + " warnings:");
                for (String warning : result.warnings()) {
                    System.out.println("  - " + warning);
                }
            }
            if (result.hasActions()) {
                System.out.println("Native " + platform.displayName() + " actions:");
                for (String action : result.actions()) {
                    System.out.println("  - " + action);
                }
            }
        } catch (IOException e) {
            // Both I/O and runtime failures are reported as CliException, naming the platform id.
            throw new CliException("Could not write native " + platform.id() + " source: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CliException("Could not export native " + platform.id() + " source: " + e.getMessage());
        }
    }

    /**
     * Writes the supporting project files for one declarative platform. The screen source itself
     * was written by MelsarenNativeExporter, so only the app, state, lifecycle, component and
     * theme files and the build metadata are produced here.
     */
    private static void writeNativeProjectScaffold(
            Path root,
            MelsarenConfig config,
            Path output,
            NativePlatform platform,
            List<String> actions,
            List<NativeStateBinding> stateBindings) throws IOException {
        switch (platform) {
            case IOS -> {
                // The iOS bundle id goes through requireDottedId, so an undotted or malformed id
                // fails here before any iOS file is written.
                String bundleId = iosBundleId(root, config);
                FileSupport.write(output.resolve("MelsarenNativeApp.swift"), Templates.iosNativeAppSwift(config.appName, actions, stateBindings));
                FileSupport.write(output.resolve("MelsarenNativeState.swift"), Templates.iosNativeStateSwift(stateBindings));
                FileSupport.write(output.resolve("MelsarenNativeLifecycle.swift"), Templates.iosNativeLifecycleSwift());
                FileSupport.write(output.resolve("MelsarenNativeComponents.swift"), Templates.iosNativeComponentsSwift());
                FileSupport.write(output.resolve("MelsarenNativeTheme.swift"), Templates.iosNativeThemeSwift(config.ui));
                FileSupport.write(output.resolve("Info.plist"), Templates.iosNativeInfoPlist(config.appName, bundleId));
                FileSupport.write(output.resolve("MelsarenNative.xcodeproj/project.pbxproj"), Templates.iosNativeXcodeProject(config.appName, bundleId));
                FileSupport.write(output.resolve("build-ios-native.sh"), Templates.iosNativeBuildSh());
                // The second argument false makes the build script executable for all users, not
                // just the owner.
                output.resolve("build-ios-native.sh").toFile().setExecutable(true, false);
            }
            case DESKTOP -> {
                FileSupport.write(output.resolve("MelsarenNativeApp.java"), Templates.desktopNativeAppJava(config.appName));
                FileSupport.write(output.resolve("MelsarenNativeState.java"), Templates.desktopNativeStateJava(stateBindings));
                FileSupport.write(output.resolve("MelsarenNativeActions.java"), Templates.desktopNativeActionsJava(actions, stateBindings));
                FileSupport.write(output.resolve("MelsarenNativeLifecycle.java"), Templates.desktopNativeLifecycleJava());
                FileSupport.write(output.resolve("MelsarenNativeComponents.java"), Templates.desktopNativeComponentsJava());
                FileSupport.write(output.resolve("MelsarenNativeTheme.css"), Templates.desktopNativeThemeCss(config.ui));
                FileSupport.write(output.resolve("run-desktop-native.sh"), Templates.desktopNativeRunSh());
                output.resolve("run-desktop-native.sh").toFile().setExecutable(true, false);
            }
            case UBUNTU_TOUCH -> {
                // Ubuntu Touch uses the sanitised package without the dev.melsaren prefix. Neither
                // this id nor the Windows one goes through requireDottedId.
                String appId = safePackage(config.sourcePackage);
                FileSupport.write(output.resolve("Main.qml"), Templates.ubuntuTouchMainQml(config.appName));
                FileSupport.write(output.resolve("manifest.json"), Templates.ubuntuTouchManifest(config.appName, appId));
                FileSupport.write(output.resolve("melsaren-native.desktop"), Templates.ubuntuTouchDesktopFile(config.appName, appId));
                FileSupport.write(output.resolve("melsaren-native.apparmor"), Templates.ubuntuTouchAppArmor(appId));
                FileSupport.write(output.resolve("clickable.yaml"), Templates.ubuntuTouchClickableYaml(appId));
                FileSupport.write(output.resolve("MelsarenNativeState.qml"), Templates.ubuntuTouchNativeStateQml(stateBindings));
                FileSupport.write(output.resolve("MelsarenNativeLifecycle.qml"), Templates.ubuntuTouchNativeLifecycleQml());
                FileSupport.write(output.resolve("MelsarenNativeActions.qml"), Templates.ubuntuTouchNativeActionsQml(actions, stateBindings));
                FileSupport.write(output.resolve("MelsarenNativeComponents.qml"), Templates.ubuntuTouchNativeComponentsQml());
                FileSupport.write(output.resolve("MelsarenNativeTheme.qml"), Templates.ubuntuTouchNativeThemeQml(config.ui));
                // Ubuntu Touch gets a single generated 256-pixel icon.
                writeUbuntuTouchAssets(output.resolve("assets"));
            }
            case WINDOWS_MOBILE -> {
                // Windows Mobile uses the package name with the dev.melsaren prefix added only
                // when the name has no dot, as in safeBundleId.
                String appId = safeBundleId(config.sourcePackage);
                FileSupport.write(output.resolve("MelsarenNative.csproj"), Templates.windowsMobileCsproj());
                FileSupport.write(output.resolve("App.xaml"), Templates.windowsMobileAppXaml());
                FileSupport.write(output.resolve("App.xaml.cs"), Templates.windowsMobileAppCode());
                FileSupport.write(output.resolve("MainWindow.xaml"), Templates.windowsMobileMainWindowXaml());
                FileSupport.write(output.resolve("MainWindow.xaml.cs"), Templates.windowsMobileMainWindowCode());
                FileSupport.write(output.resolve("MelsarenNativeScreen.xaml.cs"), Templates.windowsMobileScreenCode());
                FileSupport.write(output.resolve("MelsarenNativeState.cs"), Templates.windowsMobileStateCode(stateBindings));
                FileSupport.write(output.resolve("MelsarenNativeLifecycle.cs"), Templates.windowsMobileLifecycleCode());
                FileSupport.write(output.resolve("MelsarenNativeActions.cs"), Templates.windowsMobileActionsCode(actions, stateBindings));
                FileSupport.write(output.resolve("MelsarenNativeComponents.cs"), Templates.windowsMobileComponentsCode());
                FileSupport.write(output.resolve("MelsarenNativeTheme.xaml"), Templates.windowsMobileThemeXaml(config.ui));
                FileSupport.write(output.resolve("Package.appxmanifest"), Templates.windowsMobilePackageManifest(config.appName, appId));
                FileSupport.write(output.resolve("build-windows-native.ps1"), Templates.windowsMobileBuildPs1());
                // Writes the three logo PNGs that the Windows package assets folder holds.
                writeWindowsMobileAssets(output.resolve("Assets"));
            }
            default -> {
                // Android is written by writeNativeShell.
            }
        }
    }

    /**
     * Generates placeholder logos at 44, 150 and 50 pixels square.
     */
    private static void writeWindowsMobileAssets(Path assets) throws IOException {
        writeNativePng(assets.resolve("Square44x44Logo.png"), 44);
        writeNativePng(assets.resolve("Square150x150Logo.png"), 150);
        writeNativePng(assets.resolve("StoreLogo.png"), 50);
    }

    private static void writeUbuntuTouchAssets(Path assets) throws IOException {
        writeNativePng(assets.resolve("icon.png"), 256);
    }

    /**
     * Draws a placeholder icon: a dark square, an inset light-blue rounded square, and a white
     * plus sign centred in it. For size 44: inset = max(4, 7) = 7, radius = max(4, 5) = 5 and mark
     * = max(2, 3) = 3. The vertical bar is 3 by 24 at (21, 10), and the horizontal bar is 24 by 3
     * at (10, 21).
     */
    private static void writeNativePng(Path path, int size) throws IOException {
        Files.createDirectories(path.getParent());
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(15, 23, 42));
            g.fillRect(0, 0, size, size);
            int inset = Math.max(4, size / 6);
            int radius = Math.max(4, size / 8);
            g.setColor(new Color(56, 189, 248));
            g.fillRoundRect(inset, inset, size - inset * 2, size - inset * 2, radius, radius);
            g.setColor(new Color(240, 249, 255));
            int mark = Math.max(2, size / 14);
            g.fillRect(size / 2 - mark / 2, inset + mark, mark, size - inset * 2 - mark * 2);
            g.fillRect(inset + mark, size / 2 - mark / 2, size - inset * 2 - mark * 2, mark);
        } finally {
            // Disposes the graphics context even if drawing throws, releasing its resources.
            g.dispose();
        }
        // ImageIO.write returns false rather than throwing when no writer handles the format, so
        // that case is turned into an IOException here.
        if (!ImageIO.write(image, "png", path.toFile())) {
            throw new IOException("No PNG writer is available");
        }
    }

    /**
     * Maps each platform to the file name its exported screen is written to. The switch expression
     * has no default, so it must name every NativePlatform constant.
     */
    private static String nativeArtifactName(NativePlatform platform) {
        return switch (platform) {
            case IOS -> "MelsarenNativeScreen.swift";
            case DESKTOP -> "MelsarenNativeScreen.java";
            case UBUNTU_TOUCH -> "MelsarenNativeScreen.qml";
            case WINDOWS_MOBILE -> "MelsarenNativeScreen.xaml";
            case ANDROID -> "melsaren_native_screen.xml";
        };
    }

    /**
     * Turns the ui config into Android theme tokens. A null ui falls back to defaults and a null
     * theme to the minimal theme. The font is the first configured family, or "Inter" when there
     * is none. Dark mode is on only for darkMode "dark", in any case.
     */
    private static AndroidNativeThemeTokens androidNativeThemeTokens(MelsarenConfig.UiConfig ui) {
        MelsarenConfig.UiConfig config = ui == null ? MelsarenConfig.UiConfig.defaults() : ui;
        MelsarenConfig.ThemeConfig theme = config.theme == null ? MelsarenConfig.ThemeConfig.minimal() : config.theme;
        String fontFamily = "Inter";
        if (config.fonts != null && config.fonts.families != null && !config.fonts.families.isEmpty()) {
            fontFamily = config.fonts.families.get(0).name;
        }
        // A LinkedHashMap keeps the colours in the theme's own order, after each name and value
        // passes through the MelsarenConfig converters.
        java.util.LinkedHashMap<String, String> colors = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> color : theme.colors.entrySet()) {
            colors.put(
                    MelsarenConfig.themeColorName(color.getKey()),
                    MelsarenConfig.themeColorValue(color.getValue()));
        }
        return new AndroidNativeThemeTokens(
                theme.primary,
                theme.secondary,
                theme.tertiary,
                theme.error,
                theme.radius,
                theme.density,
                fontFamily,
                "dark".equalsIgnoreCase(config.darkMode),
                colors);
    }

    /**
     * Exports every native view screen as its own layout and writes the activity and helper
     * classes that host them. It returns the permissions and features that the manifest needs.
     */
    private static AndroidNativeManifestRequirements writeAndroidNativeView(
            Path root,
            MelsarenConfig config,
            Args args,
            Path android,
            String packageName) {
        List<AndroidNativeViewTemplate> screens = nativeViewTemplates(root, config, args);
        List<AndroidNativeScreen> nativeScreens = new ArrayList<>();
        // Actions from all screens are merged in a LinkedHashSet, so each action appears once, in
        // the order it was first seen.
        Set<String> nativeActions = new LinkedHashSet<>();
        List<AndroidNativeBinding> nativeBindings = new ArrayList<>();
        List<MelsarenNativeFallbackIsland> nativeComponentIslands = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        AndroidNativeManifestRequirements manifestRequirements = AndroidNativeManifestRequirements.empty();
        MelsarenNativeExporter exporter = new MelsarenNativeExporter();
        try {
            for (AndroidNativeViewTemplate screen : screens) {
                // The raw template markup is scanned for permission-bearing tags before export,
                // independently of what the exporter reports.
                manifestRequirements.addTemplate(screen.template());
                Path layout = android.resolve("res/layout")
                        .resolve(screen.layoutName() + ".xml");
                // Each screen's layout goes to res/layout/<layoutName>.xml. The layout names are
                // made unique by nativeLayoutName, so screens never overwrite each other's layout.
                NativeRenderResult result = exporter.writeAndroidLayout(screen.template(), layout, screen.route());
                nativeScreens.add(new AndroidNativeScreen(screen.route(), screen.layoutName()));
                System.out.println("Wrote native Android layout: " + root.relativize(layout)
                        + " (" + screen.route() + ")");
                if (result.hasWarnings()) {
                    for (String warning : result.warnings()) {
                        // Warnings are prefixed with the route, for example "/users: <warning>",
                        // so the combined list shows which screen each came from.
                        warnings.add(screen.route() + ": " + warning);
                    }
                }
                nativeActions.addAll(result.actions());
                manifestRequirements.addActions(result.actions());
                nativeBindings.addAll(result.androidBindings());
                nativeComponentIslands.addAll(result.fallbackIslands());
                // Fallback islands can declare permissions through their policy, and these are
                // added to the manifest alongside those found in the markup and the actions.
                for (MelsarenNativeFallbackIsland island : result.fallbackIslands()) {
                    manifestRequirements.addPermissions(island.policy().permissions());
                }
            }
            Path source = android.resolve("src/main/java")
                    .resolve(packageName.replace('.', '/'))
                    .resolve("NativeMainActivity.java");
            // The native activity receives the screen list, the de-duplicated actions, the
            // bindings and the fallback islands collected above.
            FileSupport.write(source, AndroidNativeHost.nativeMainActivitySourceNoWebView(new AndroidNativeHost.Options(
                    packageName,
                    "NativeMainActivity",
                    nativeScreens,
                    new ArrayList<>(nativeActions),
                    nativeBindings,
                    List.of(),
                    MelsarenNativeFallbackPolicy.androidRouteLevel(),
                    nativeComponentIslands)));
            System.out.println("Wrote native Android activity: " + root.relativize(source));
            Path delegate = android.resolve("src/main/java")
                    .resolve(packageName.replace('.', '/'))
                    .resolve("MelsarenNativeHostDelegate.java");
            FileSupport.write(delegate, AndroidNativeHost.nativeHostDelegateSource(packageName));
            System.out.println("Wrote native Android delegate: " + root.relativize(delegate));
            Path stateDelegate = android.resolve("src/main/java")
                    .resolve(packageName.replace('.', '/'))
                    .resolve("MelsarenNativeStateDelegate.java");
            FileSupport.write(stateDelegate, AndroidNativeHost.nativeStateDelegateSource(packageName));
            System.out.println("Wrote native Android state delegate: " + root.relativize(stateDelegate));
            Path context = android.resolve("src/main/java")
                    .resolve(packageName.replace('.', '/'))
                    .resolve("MelsarenNativeContext.java");
            FileSupport.write(context, AndroidNativeHost.nativeContextSource(packageName));
            System.out.println("Wrote native Android context: " + root.relativize(context));
            Path plugins = android.resolve("src/main/java")
                    .resolve(packageName.replace('.', '/'))
                    .resolve("MelsarenNativePlugins.java");
            FileSupport.write(plugins, AndroidNativeHost.nativePluginsSource(packageName));
            System.out.println("Wrote native Android plugin adapters: " + root.relativize(plugins));
            // A fallback policy file left in res/raw is removed, and res/raw itself is deleted if
            // that leaves it empty.
            Path fallbackPolicyFile = android.resolve("res/raw/melsaren_native_fallback_policy.json");
            Files.deleteIfExists(fallbackPolicyFile);
            if (Files.isDirectory(fallbackPolicyFile.getParent())) {
                // Files.list is closed by try-with-resources before the folder is deleted,
                // releasing the directory handle.
                try (Stream<Path> files = Files.list(fallbackPolicyFile.getParent())) {
                    if (files.findAny().isEmpty()) {
                        Files.deleteIfExists(fallbackPolicyFile.getParent());
                    }
                }
            }
            if (!warnings.isEmpty()) {
                System.out.println("Native Android view warnings:");
                for (String warning : warnings) {
                    System.out.println("  - " + warning);
                }
            }
            // Lists every fallback island as route:viewId with its source tag, so the user can see
            // which components were left as placeholders.
            if (!nativeComponentIslands.isEmpty()) {
                System.out.println("Native Android custom component placeholders:");
                for (MelsarenNativeFallbackIsland island : nativeComponentIslands) {
                    System.out.println("  - " + island.route() + ":" + island.viewId()
                            + " (" + island.sourceTag() + ")");
                }
            }
            return manifestRequirements;
        } catch (IOException e) {
            throw new CliException("Could not write native Android view host: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CliException("Could not export native Android view host: " + e.getMessage());
        }
    }

    /**
     * Chooses the screens to export. --template wins, then --file, then the screens derived from
     * the app's routes, then a single default template. An explicit file is resolved against the
     * project root and always becomes route "/" with layout melsaren_native_screen.
     */
    private static List<AndroidNativeViewTemplate> nativeViewTemplates(Path root, MelsarenConfig config, Args args) {
        String explicit = args.option("--template", args.option("--file", ""));
        if (!explicit.isBlank()) {
            Path path = resolveProjectPath(root, explicit);
            if (!Files.isRegularFile(path)) {
                throw new CliException("Native Android template does not exist: " + path);
            }
            return List.of(new AndroidNativeViewTemplate("/", path, "melsaren_native_screen"));
        }

        List<AndroidNativeViewTemplate> routeTemplates = routeNativeViewTemplates(root, config);
        if (!routeTemplates.isEmpty()) {
            return routeTemplates;
        }

        // The two-argument record constructor gives this fallback screen the layout name
        // melsaren_native_screen.
        return List.of(new AndroidNativeViewTemplate("/", defaultNativeTemplatePath(root, config)));
    }

    /**
     * Returns the first existing file among the home page, App, and the resources index.html, in
     * that order. If none exists, the build stops.
     */
    private static Path defaultNativeTemplatePath(Path root, MelsarenConfig config) {
        Path resourcePackage = FileSupport.resourcePackagePath(root, config.sourcePackage);
        List<Path> candidates = List.of(
                resourcePackage.resolve("pages/HomePage.html"),
                resourcePackage.resolve("pages/HomePage.jvl"),
                resourcePackage.resolve("App.html"),
                resourcePackage.resolve("App.jvl"),
                FileSupport.resourcesPath(root).resolve("index.html"));
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        throw new CliException("No Melsaren template found for native Android view. Pass --template < file>.");
    }

    /**
     * Pulls the path and page values out of the routes JSON text with a regex and pairs each route
     * with its page template. Routes whose page has no template file are skipped and do not use up
     * a layout name.
     */
    private static List<AndroidNativeViewTemplate> routeNativeViewTemplates(Path root, MelsarenConfig config) {
        String routesJson = DevCommand.buildRoutesJson(root.resolve("src/main/java"));
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("\\{\"path\":\"((?:\\\\.|[^\"])*)\",\"page\":\"((?:\\\\.|[^\"])*)\"")
                .matcher(routesJson);
        List<AndroidNativeViewTemplate> screens = new ArrayList<>();
        // Shared across the loop, so every layout name handed out in one build is distinct.
        Set<String> layoutNames = new LinkedHashSet<>();
        while (matcher.find()) {
            String route = unescapeJson(matcher.group(1));
            String page = unescapeJson(matcher.group(2));
            Path template = pageTemplatePath(root, config, page);
            if (template == null) {
                continue;
            }
            screens.add(new AndroidNativeViewTemplate(route, template, nativeLayoutName(route, layoutNames)));
        }
        return screens;
    }

    /**
     * Looks under the package's pages folder for the page using the configured extension, then
     * .html, then .jvl, and returns the first that exists. It returns null for a blank page or
     * when no file exists.
     */
    private static Path pageTemplatePath(Path root, MelsarenConfig config, String page) {
        if (page == null || page.isBlank()) {
            return null;
        }
        Path pages = FileSupport.resourcePackagePath(root, config.sourcePackage).resolve("pages");
        List<Path> candidates = List.of(
                pages.resolve(page + "." + config.pageExtension()),
                pages.resolve(page + ".html"),
                pages.resolve(page + ".jvl"));
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static String nativeLayoutName(String route, Set<String> used) {
        // A null, empty or "/" route maps to the root layout name.
        String normalized = route == null ? "" : route.trim();
        String base;
        if (normalized.isEmpty() || "/".equals(normalized)) {
            base = "melsaren_native_screen";
        } else {
            // For example, "/Users/:id" becomes "/users/:id", then "_users_id", then "users_id",
            // giving "melsaren_native_users_id". Upper-case letters fold to lower case and every
            // run of other characters becomes one underscore.
            String slug = normalized.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", "_")
                    .replaceAll("_+", "_")
                    .replaceAll("^_+|_+$", "");
            // A route with no letters or digits, such as "/!!!", ends up as "screen", giving
            // "melsaren_native_screen". That name then collides with a root route and receives the
            // "_2" suffix.
            if (slug.isBlank()) {
                slug = "screen";
            }
            // Names starting with a digit are prefixed. For example, "/404" becomes "screen_404",
            // giving "melsaren_native_screen_404".
            if (!Character.isLetter(slug.charAt(0))) {
                slug = "screen_" + slug;
            }
            base = "melsaren_native_" + slug;
        }
        String candidate = base;
        int index = 2;
        // Collisions get a numeric suffix starting at 2. If "/a-b" and "/a_b" both map to
        // "melsaren_native_a_b", the second becomes "melsaren_native_a_b_2". A second root route
        // becomes "melsaren_native_screen_2".
        while (!used.add(candidate)) {
            candidate = base + "_" + index++;
        }
        return candidate;
    }

    /**
     * Decodes JSON string escapes in a captured value. A trailing lone backslash is kept, and an
     * unknown escape such as "\x" keeps only the character after the backslash.
     */
    private static String unescapeJson(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) {
                out.append(c);
                continue;
            }
            char next = value.charAt(++i);
            switch (next) {
                case '"' -> out.append('"');
                case '\\' -> out.append('\\');
                case '/' -> out.append('/');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (i + 4 < value.length()) {
                        String hex = value.substring(i + 1, i + 5);
                        try {
                            out.append((char) Integer.parseInt(hex, 16));
                            i += 4;
                        } catch (NumberFormatException e) {
                            // Hex that does not parse is copied through literally, and its four
                            // characters are still skipped.
                            out.append("\\u").append(hex);
                            i += 4;
                        }
                    } else {
                        out.append("\\u");
                    }
                }
                default -> out.append(next);
            }
        }
        return out.toString();
    }

    /**
     * Relative paths are taken from the project root rather than the working directory, and ".."
     * segments are folded by normalize.
     */
    private static Path resolveProjectPath(Path root, String raw) {
        Path path = Path.of(raw);
        if (!path.isAbsolute()) {
            path = root.resolve(path);
        }
        return path.normalize();
    }

    /**
     * Writes www/index.html for native modes. It embeds the routes, the templates JSON, the source
     * package, whether extra-runtime.js exists, the router keep-alive settings, and the project
     * properties serialised as JSON.
     */
    static void writeNativeIndex(Path root, MelsarenConfig config, Path www, String mode) {
        String routesJson = DevCommand.buildRoutesJson(root.resolve("src/main/java"));
        String templatesJson = nativeTemplatesJson(root, config, routesJson);
        String routerBlock = ModeScaffolder.routerJson(root, mode);
        String keepAliveJson = DevCommand.extractKeepAliveJson(routerBlock);
        int keepAliveMax = DevCommand.extractKeepAliveMax(routerBlock);
        FileSupport.write(
                www.resolve("index.html"),
                Templates.nativeAssetIndex(
                        config.appName,
                        routesJson,
                        templatesJson,
                        config.sourcePackage,
                        Files.isRegularFile(FileSupport.resourcesPath(root).resolve("extra-runtime.js")),
                        keepAliveJson,
                        keepAliveMax,
                        Json.write(DevCommand.properties(root))));
    }

    /**
     * Builds a JSON object mapping template paths to HTML. If the package folder is missing, the
     * resources "app" folder is used instead. If both are missing, the result is "{}". .jvl sources
     * are held as well, and the classes the routes name under "__melsaren/source/", as the dev
     * server serves them, since the runtime reads a page's state from them.
     */
    private static String nativeTemplatesJson(Path root, MelsarenConfig config, String routesJson) {
        Path resources = FileSupport.resourcesPath(root);
        Path packageResources = resources.resolve(config.sourcePackage.replace('.', '/'));
        if (!Files.isDirectory(packageResources)) {
            packageResources = resources.resolve("app");
        }
        if (!Files.isDirectory(packageResources)) {
            return "{}";
        }

        StringBuilder json = new StringBuilder("{");
        try (Stream<Path> walk = Files.walk(packageResources)) {
            for (Path source : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                // Only .html and .jvl files are embedded; other resources are copied as files by
                // copyWebAssets instead.
                if (!source.getFileName().toString().matches(".*\\.(html|jvl)")) {
                    continue;
                }
                // Each template gets two keys. For package com.acme,
                // resources/com/acme/pages/Home.html is stored as "com/acme/pages/Home.html" and
                // also as "app/pages/Home.html". When the app folder is the fallback, the two keys
                // are equal and only one entry is written.
                String key = resources.relativize(source).toString().replace('\\', '/');
                String appKey = "app/" + packageResources.relativize(source).toString().replace('\\', '/');
                String html = normalizeNativeAssetUrls(FileSupport.read(source));
                appendJsonTemplate(json, key, html);
                if (!appKey.equals(key)) {
                    appendJsonTemplate(json, appKey, html);
                }
            }
        } catch (IOException e) {
            throw new CliException("Could not prepare native HTML templates: " + e.getMessage());
        }
        ((List<?>) Json.parse(routesJson)).stream().map(route -> ((Map<?, ?>) route).get("source")).filter(java.util.Objects::nonNull).distinct()
                .forEach(source -> appendJsonTemplate(json, "__melsaren/source/" + source, FileSupport.read(root.resolve("src/main/java").resolve((String) source))));
        json.append('}');
        return json.toString();
    }

    /**
     * Adds a comma before every entry except the first. This relies on the builder starting as
     * exactly "{".
     */
    private static void appendJsonTemplate(StringBuilder json, String key, String html) {
        if (json.length() > 1) {
            json.append(',');
        }
        json.append('"').append(escapeJson(key)).append("\":\"").append(escapeJson(html)).append('"');
    }

    /**
     * Rewrites root-relative /assets/ URLs in src, href and CSS url() into relative ones, so they
     * resolve against the page location. For example, src="/assets/logo.png" becomes
     * src="assets/logo.png".
     */
    private static String normalizeNativeAssetUrls(String html) {
        return html
                .replace("src=\"/assets/", "src=\"assets/")
                .replace("src='/assets/", "src='assets/")
                .replace("href=\"/assets/", "href=\"assets/")
                .replace("href='/assets/", "href='assets/")
                .replace("url(\"/assets/", "url(\"assets/")
                .replace("url('/assets/", "url('assets/")
                .replace("url(/assets/", "url(assets/");
    }

    private static String escapeJson(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> escaped.append("\\\\");
                case '"' -> escaped.append("\\\"");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                case '&' -> escaped.append("\\u0026");
                case '<' -> escaped.append("\\u003c");
                case '>' -> escaped.append("\\u003e");
                case '\u2028' -> escaped.append("\\u2028");
                case '\u2029' -> escaped.append("\\u2029");
                default -> {
                    if (c < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
                }
            }
        }
        return escaped.toString();
    }

    /**
     * Copies every resource file into www with the same relative layout, except .jvl files and the
     * HTML templates already embedded by nativeTemplatesJson. If there is no resources folder,
     * nothing is copied.
     */
    private static void copyWebAssets(Path root, Path target, String sourcePackage) {
        Path resources = FileSupport.resourcesPath(root);
        if (!Files.isDirectory(resources)) {
            return;
        }
        // True only when a non-blank package has its own folder under resources. This decides
        // whether app/ HTML counts as embedded.
        boolean packageFolder = sourcePackage != null && !sourcePackage.isBlank()
                && Files.isDirectory(resources.resolve(sourcePackage.replace('.', '/')));
        try (Stream<Path> walk = Files.walk(resources)) {
            for (Path source : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(source) || source.getFileName().toString().endsWith(".jvl")) {
                    continue;
                }
                Path relative = resources.relativize(source);
                // HTML under the package folder, or under app/ when there is no package folder,
                // is already embedded through nativeTemplatesJson, so it is not copied as a
                // separate file. .jvl sources are never copied.
                if (isBundledTemplateAsset(relative, sourcePackage, packageFolder)) {
                    continue;
                }
                Path destination = target.resolve(relative);
                Files.createDirectories(destination.getParent());
                Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new CliException("Could not copy web assets for native shell: " + e.getMessage());
        }
    }

    /**
     * Files under app/ count as bundled templates only when the package has no folder, as
     * nativeTemplatesJson embeds one or the other. With a blank source package, only files under
     * app/ count.
     */
    private static boolean isBundledTemplateAsset(Path relative, String sourcePackage, boolean packageFolder) {
        // Only .html files can count as bundled. For package com.acme, "com/acme/pages/Home.html"
        // counts, while "app/x.html" counts only when com/acme does not exist.
        if (!relative.getFileName().toString().endsWith(".html")) {
            return false;
        }
        String normalized = relative.toString().replace('\\', '/');
        String packageRoot = sourcePackage == null || sourcePackage.isBlank()
                ? ""
                : sourcePackage.replace('.', '/') + "/";
        return (!packageRoot.isBlank() && normalized.startsWith(packageRoot))
                || (!packageFolder && normalized.startsWith("app/"));
    }

    /**
     * Copies a mode's overlay folder over the generated output in sorted order, replacing existing
     * files. A host.json at the overlay's top level is not copied, while one in a subfolder is.
     */
    private static void copyNativeOverlay(Path root, String mode, Path target) {
        Path overlay = FileSupport.melsarenPath(root).resolve(mode);
        if (!Files.isDirectory(overlay)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(overlay)) {
            for (Path source : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                Path relative = overlay.relativize(source);
                if ("host.json".equals(relative.toString().replace('\\', '/'))) {
                    continue;
                }
                Path destination = target.resolve(relative);
                Files.createDirectories(destination.getParent());
                Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new CliException("Could not copy native " + mode + " overlay: " + e.getMessage());
        }
    }

    /**
     * When any mipmap folder holds ic_launcher.png, the manifest icon is switched from the
     * generated drawable to the mipmap. A roundIcon line is inserted when ic_launcher_round.png
     * exists and the manifest has none.
     */
    private static void preferAndroidMipmapLauncher(Path android) {
        Path res = android.resolve("res");
        if (!hasAndroidResource(res, "mipmap", "ic_launcher.png")) {
            return;
        }

        Path manifest = android.resolve("AndroidManifest.xml");
        if (!Files.exists(manifest)) {
            return;
        }

        // The roundIcon insertion matches the label attribute only with exactly four spaces of
        // indentation, as the manifest template produces it. With other indentation, no roundIcon
        // is added.
        String text = FileSupport.read(manifest)
                .replace("android:icon=\"@drawable/ic_launcher\"", "android:icon=\"@mipmap/ic_launcher\"");
        if (hasAndroidResource(res, "mipmap", "ic_launcher_round.png") && !text.contains("android:roundIcon=")) {
            text = text.replace(
                    "    android:label=\"@string/app_name\"",
                    "    android:label=\"@string/app_name\"\n    android:roundIcon=\"@mipmap/ic_launcher_round\"");
        }
        FileSupport.write(manifest, text);

        // The generated vector icon is only a fallback. Keep dependency/user resources authoritative.
        if (!text.contains("@drawable/ic_launcher")
                && !androidResourcesReference(res, "@drawable/ic_launcher")) {
            try {
                Files.deleteIfExists(res.resolve("drawable/ic_launcher.xml"));
            } catch (IOException e) {
                throw new CliException("Could not remove generated Android launcher fallback: " + e.getMessage());
            }
        }
    }

    private static boolean hasAndroidResource(Path res, String directoryPrefix, String fileName) {
        if (!Files.isDirectory(res)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(res, 2)) {
            return walk.anyMatch(path -> Files.isRegularFile(path)
                    && fileName.equals(path.getFileName().toString())
                    && path.getParent() != null
                    && path.getParent().getFileName().toString().startsWith(directoryPrefix));
        } catch (IOException e) {
            throw new CliException("Could not inspect Android resources: " + e.getMessage());
        }
    }

    /**
     * Returns true as soon as any XML file anywhere under res contains the text as a plain
     * substring.
     */
    private static boolean androidResourcesReference(Path res, String value) {
        if (!Files.isDirectory(res)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(res)) {
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                if (!path.getFileName().toString().endsWith(".xml")) {
                    continue;
                }
                if (FileSupport.read(path).contains(value)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new CliException("Could not inspect Android resource references: " + e.getMessage());
        }
    }

    /**
     * Deletes a tree by visiting paths in reverse order, so every child is removed before its
     * parent folder. A failure stops the deletion part-way and ends the build.
     */
    private static void deleteDirectory(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path entry : (Iterable<Path>) walk.sorted(java.util.Comparator.reverseOrder())::iterator) {
                Files.delete(entry);
            }
        } catch (IOException e) {
            throw new CliException("Could not clean native web assets under " + path + ": " + e.getMessage());
        }
    }

    /**
     * The five modes that get a www folder and a native shell; web and pwa are not among them.
     */
    private static boolean isNativeMode(String mode) {
        return "android".equals(mode)
                || "ios".equals(mode)
                || "desktop".equals(mode)
                || "ubuntu-touch".equals(mode)
                || "windows-mobile".equals(mode);
    }

    /**
     * Takes the Android id from the first non-blank of these: modes/android.json packageId,
     * modes/android.json applicationId, android/host.json packageId, and finally the source
     * package through safeBundleId. The result must pass requireDottedId.
     */
    private static String androidPackageId(Path root, MelsarenConfig config) {
        String fallback = safeBundleId(config.sourcePackage);
        String value = firstNonBlank(
                modeString(root, "android", "packageId"),
                modeString(root, "android", "applicationId"),
                hostString(root, "android", "packageId"),
                fallback);
        return requireDottedId(value, "Android package id");
    }

    private static String iosBundleId(Path root, MelsarenConfig config) {
        String fallback = safeBundleId(config.sourcePackage);
        String value = firstNonBlank(
                modeString(root, "ios", "bundleId"),
                modeString(root, "ios", "packageId"),
                hostString(root, "ios", "bundleId"),
                fallback);
        return requireDottedId(value, "iOS bundle id");
    }

    private static String modeString(Path root, String mode, String key) {
        return jsonString(root.resolve("src/main/melsaren/modes/" + mode + ".json"), key);
    }

    private static String hostString(Path root, String platform, String key) {
        return jsonString(root.resolve("src/main/melsaren/" + platform + "/host.json"), key);
    }

    /**
     * Finds the first "key": "value" pair anywhere in the file with a regex, including inside
     * nested objects. Escapes are not decoded, and a value cannot contain a quote. A missing file
     * or a read error yields "".
     */
    private static String jsonString(Path file, String key) {
        if (!Files.isRegularFile(file)) {
            return "";
        }
        try {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"")
                    .matcher(Files.readString(file));
            return matcher.find() ? matcher.group(1).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns the first value that is non-null and not blank, trimmed, or "" when all are blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Only 1, true, yes or on, ignoring case and surrounding spaces, enable the flag; any other
     * value or an unset variable means off.
     */
    private static boolean envEnabled(String name) {
        String value = System.getenv(name);
        return value != null && ("1".equals(value.trim())
                || "true".equalsIgnoreCase(value.trim())
                || "yes".equalsIgnoreCase(value.trim())
                || "on".equalsIgnoreCase(value.trim()));
    }

    /**
     * Requires at least two dot-separated segments, each starting with a letter or underscore.
     * "com.acme.app" passes, while "myapp" and "1com.acme" fail.
     */
    private static String requireDottedId(String value, String label) {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.matches("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)+")) {
            throw new CliException(label + " must be a dotted package name, got: " + value);
        }
        return normalized;
    }

    /**
     * Turns each disallowed character into a dot and collapses runs of dots. For example, "my-app
     * core" becomes "my.app.core".
     */
    private static String safePackage(String packageName) {
        return packageName.replaceAll("[^A-Za-z0-9_.]", ".").replaceAll("\\.+", ".");
    }

    private static String safeBundleId(String packageName) {
        String normalized = safePackage(packageName);
        // A single-segment name gets a prefix so it becomes dotted. For example, "myapp" becomes
        // "dev.melsaren.myapp".
        return normalized.contains(".") ? normalized : "dev.melsaren." + normalized;
    }

    /**
     * MELSAREN_MAVEN is passed as a single argument. A value such as "mvn -q" is therefore taken as
     * the name of the executable, not split into a command and flags. The project wrapper is used
     * only when it is executable.
     */
    static String mavenCommand(Path root) {
        String configured = System.getenv("MELSAREN_MAVEN");
        if (configured != null && !configured.isBlank()) {
            // A non-blank MELSAREN_MAVEN wins over the wrapper. Otherwise "mvn" is the last
            // resort.
            return configured;
        }
        Path wrapper = root.resolve("mvnw");
        if (Files.isExecutable(wrapper)) {
            return wrapper.toString();
        }
        return "mvn";
    }

    /**
     * One screen to export: its route, its template file and the Android layout name it is written
     * under.
     */
    private record AndroidNativeViewTemplate(String route, Path template, String layoutName) {
        /**
         * Used for the single default screen, which always takes the root layout name.
         */
        AndroidNativeViewTemplate(String route, Path template) {
            this(route, template, "melsaren_native_screen");
        }
    }

    /**
     * Collects the Android permissions and hardware features the native view needs, from template
     * tags, exported actions and fallback island policies. Both are insertion-ordered sets, so
     * repeats from several screens collapse while the first-seen order is kept.
     */
    private static final class AndroidNativeManifestRequirements {
        /**
         * Captures the tag name of an opening or closing tag. For example, "<j-camera id=x>" gives
         * "j-camera" and "</ j-qr>" gives "j-qr".
         */
        private static final Pattern TAG_PATTERN = Pattern.compile("<\\s*/?\\s*([A-Za-z][A-Za-z0-9:_-]*)");

        private final Set<String> permissions = new LinkedHashSet<>();
        private final Set<Templates.AndroidFeature> features = new LinkedHashSet<>();

        static AndroidNativeManifestRequirements empty() {
            return new AndroidNativeManifestRequirements();
        }

        /**
         * A template path that is not a regular file is ignored; a read failure stops the build.
         */
        void addTemplate(Path template) {
            if (!Files.isRegularFile(template)) {
                return;
            }
            try {
                addMarkup(Files.readString(template));
            } catch (IOException e) {
                throw new CliException("Could not inspect native Android template permissions: " + e.getMessage());
            }
        }

        void addActions(List<String> actions) {
            if (actions == null) {
                return;
            }
            for (String action : actions) {
                addAction(action);
            }
        }

        /**
         * Null lists are ignored. Each entry is trimmed, and blank entries are skipped.
         */
        void addPermissions(List<String> declaredPermissions) {
            if (declaredPermissions == null) {
                return;
            }
            for (String permission : declaredPermissions) {
                String value = permission == null ? "" : permission.trim();
                if (!value.isEmpty()) {
                    addPermission(value);
                }
            }
        }

        Templates.AndroidManifestOptions toManifestOptions(boolean usesCleartextTraffic) {
            return Templates.AndroidManifestOptions.nativeView(usesCleartextTraffic, permissions, features);
        }

        /**
         * Every matched tag goes through addComponentTag. A j-file with capture is then judged
         * across the whole document text, not per element.
         */
        private void addMarkup(String markup) {
            String source = markup == null ? "" : markup;
            Matcher matcher = TAG_PATTERN.matcher(source);
            while (matcher.find()) {
                addComponentTag(matcher.group(1));
            }

            String lower = source.toLowerCase(Locale.ROOT);
            if (lower.contains("<j-file") && lower.contains("capture")) {
                if (lower.contains("accept=\"audio") || lower.contains("accept='audio")
                        || lower.contains("capture=\"microphone") || lower.contains("capture='microphone")) {
                    addMicrophone();
                } else {
                    addCamera();
                }
            }
        }

        private void addAction(String action) {
            // Actions are trimmed and lower-cased before matching. Values starting with "/" or
            // "#/" are skipped, as they are routes rather than device actions.
            String value = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
            if (value.isEmpty() || value.startsWith("/") || value.startsWith("#/")) {
                return;
            }

            // One action can match several groups. For example, "Camera.takePhoto" becomes
            // "camera.takephoto" and adds CAMERA and the camera feature, and "network.fetch" adds
            // INTERNET and ACCESS_NETWORK_STATE.
            if (startsWithAny(value, "camera.", "qr.", "barcode.", "scanner.")
                    || value.contains(".camera") || value.contains("capturephoto")
                    || value.contains("capture-photo")) {
                addCamera();
            }

            if (startsWithAny(value, "recorder.", "microphone.", "audio.record", "media.record")
                    || value.contains("recordaudio") || value.contains("record-audio")
                    || value.contains(".microphone")) {
                addMicrophone();
            }

            if (startsWithAny(value, "geolocation.", "location.current", "location.watch")
                    || value.contains("currentlocation") || value.contains("current-location")) {
                addLocation();
            }

            if (startsWithAny(value, "vibration.", "vibrate.", "haptics.")
                    || "vibrate".equals(value) || "app.vibrate".equals(value)) {
                addPermission("android.permission.VIBRATE");
            }

            if (startsWithAny(value, "biometric.", "auth.biometric", "app.biometric")
                    || value.contains(".biometric")) {
                addPermission("android.permission.USE_BIOMETRIC");
                addPermission("android.permission.USE_FINGERPRINT");
            }

            if (startsWithAny(value, "network.", "http.", "https.", "fetch.")) {
                addPermission("android.permission.INTERNET");
                addPermission("android.permission.ACCESS_NETWORK_STATE");
            }
        }

        /**
         * Tag names must match exactly after lower-casing. A video recorder needs both camera and
         * microphone, and the network status tag needs only ACCESS_NETWORK_STATE.
         */
        private void addComponentTag(String tag) {
            String value = tag == null ? "" : tag.trim().toLowerCase(Locale.ROOT);
            if (value.isEmpty()) {
                return;
            }
            if ("j-camera".equals(value) || "j-qr".equals(value) || "j-barcode-scanner".equals(value)
                    || "j-scanner".equals(value)) {
                addCamera();
            }
            if ("j-recorder".equals(value) || "j-audio-recorder".equals(value)
                    || "j-microphone".equals(value) || "j-voice-recorder".equals(value)) {
                addMicrophone();
            }
            if ("j-video-recorder".equals(value)) {
                addCamera();
                addMicrophone();
            }
            if ("j-location".equals(value) || "j-geolocation".equals(value)
                    || "j-current-location".equals(value)) {
                addLocation();
            }
            if ("j-network-status".equals(value)) {
                addPermission("android.permission.ACCESS_NETWORK_STATE");
            }
        }

        private void addCamera() {
            addPermission("android.permission.CAMERA");
            addFeature("android.hardware.camera");
        }

        private void addMicrophone() {
            addPermission("android.permission.RECORD_AUDIO");
            addFeature("android.hardware.microphone");
        }

        /**
         * Location asks for both the coarse and the fine permission along with the GPS feature.
         */
        private void addLocation() {
            addPermission("android.permission.ACCESS_COARSE_LOCATION");
            addPermission("android.permission.ACCESS_FINE_LOCATION");
            addFeature("android.hardware.location.gps");
        }

        private void addPermission(String permission) {
            permissions.add(permission);
        }

        private void addFeature(String feature) {
            // Every feature is recorded with the flag false.
            features.add(new Templates.AndroidFeature(feature, false));
        }

        /**
         * Returns true if the value starts with any of the given prefixes, and false for an empty
         * prefix list.
         */
        private static boolean startsWithAny(String value, String... prefixes) {
            for (String prefix : prefixes) {
                if (value.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
