/*
 * Creates the files for a project mode, checks that they exist, and reads and edits the router
 * settings kept in each mode's descriptor. scaffold normalizes the mode name to kebab case and
 * dispatches to a per-mode method. Those methods chain: pwa, desktop and mobile first run the web
 * scaffold, and android, ios, ubuntu-touch and windows-mobile first run the mobile one. Every file
 * goes through write or writeExecutable, which share one set that collects only newly written
 * paths. validate checks the same descriptor and marker files that the scaffold methods produce.
 * configureRouter rewrites the same router object that routerJson, routerMode and historyFallback
 * read, so the edited value is what later reads return.
 */
package io.melsaren.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates, checks and edits the files behind each Melsaren mode. Router settings are read from and
 * written into mode descriptors with regular expressions, not a JSON parser.
 */
final class ModeScaffolder {
    /**
     * Insertion-ordered and unmodifiable. It holds every name the scaffold switch handles except
     * "mvc".
     */
    static final Set<String> BUILT_IN_MODES = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(
            "web",
            "pwa",
            "mobile",
            "android",
            "ios",
            "desktop",
            "ubuntu-touch",
            "windows-mobile",
            "ssr")));
    /**
     * Built-in modes followed by "mvc", in the same order, with "mvc" last.
     */
    static final Set<String> CREATE_MODES;

    static {
        LinkedHashSet<String> create = new LinkedHashSet<>(BUILT_IN_MODES);
        create.add("mvc");
        CREATE_MODES = Collections.unmodifiableSet(create);
    }

    private ModeScaffolder() {
    }

    /**
     * Records the mode in the config object, scaffolds it, and prints each new file relative to
     * root. Nothing in this method saves the config.
     */
    static void enableInto(Path root, MelsarenConfig config, String rawMode) {
        String mode = NameStyle.kebab(rawMode);
        config.enableMode(mode);
        Set<Path> created = scaffold(root, config, mode);
        // The set is empty when every file the mode needs already existed. For example, running it
        // again for a mode that is already scaffolded only prints the "already exist" line.
        if (created.isEmpty()) {
            System.out.println("Mode " + mode + " assets already exist");
            return;
        }
        for (Path path : created) {
            System.out.println("Created " + root.relativize(path));
        }
    }

    /**
     * The LinkedHashSet keeps creation order. Shared steps such as the web scaffold add to this
     * same set, so files from the base modes are listed before the mode's own files.
     */
    static Set<Path> scaffold(Path root, MelsarenConfig config, String rawMode) {
        String mode = NameStyle.kebab(rawMode);
        Set<Path> created = new LinkedHashSet<>();
        switch (mode) {
            case "web" -> scaffoldWeb(root, config, created);
            case "pwa" -> scaffoldPwa(root, config, created);
            case "android" -> scaffoldAndroid(root, config, created);
            case "ios" -> scaffoldIos(root, config, created);
            case "desktop" -> scaffoldDesktop(root, config, created);
            case "ubuntu-touch" -> scaffoldUbuntuTouch(root, config, created);
            case "windows-mobile" -> scaffoldWindowsMobile(root, config, created);
            case "mobile" -> scaffoldMobile(root, config, created);
            case "ssr" -> scaffoldSsr(root, config, created);
            case "mvc" -> scaffoldMvc(root, config, created);
            // Any name not listed above, including a misspelled built-in, becomes a custom mode
            // with only a descriptor.
            default -> scaffoldCustom(root, config, mode, created);
        }
        return created;
    }

    /**
     * Every mode must have modes/<mode>.json. Each built-in mode also needs one or two of its own
     * marker files. Failure raises a CliException that names the add command.
     */
    static void validate(Path root, String rawMode) {
        String mode = NameStyle.kebab(rawMode);
        Path resources = FileSupport.resourcesPath(root);
        Path melsaren = FileSupport.melsarenPath(root);
        require(melsaren.resolve("modes/" + mode + ".json"), mode);
        switch (mode) {
            case "web" -> require(resources.resolve("index.html"), mode);
            case "pwa" -> {
                require(resources.resolve("manifest.webmanifest"), mode);
                require(resources.resolve("service-worker.js"), mode);
            }
            case "desktop" -> require(melsaren.resolve("desktop/window.json"), mode);
            case "mobile" -> require(melsaren.resolve("mobile/capabilities.json"), mode);
            case "android" -> require(melsaren.resolve("android/host.json"), mode);
            case "ios" -> require(melsaren.resolve("ios/host.json"), mode);
            case "ubuntu-touch" -> require(melsaren.resolve("ubuntu-touch/host.json"), mode);
            case "windows-mobile" -> require(melsaren.resolve("windows-mobile/host.json"), mode);
            case "ssr" -> require(melsaren.resolve("ssr/rendering.json"), mode);
            // Covers "mvc" and custom modes, where only the descriptor is required.
            default -> { }
        }
    }

    /**
     * Returns the raw text of the descriptor's router object. It falls back to the template for
     * history mode without fallback when the descriptor is missing or has no router key.
     */
    static String routerJson(Path root, String rawMode) {
        String mode = NameStyle.kebab(rawMode);
        Path descriptor = FileSupport.melsarenPath(root).resolve("modes/" + mode + ".json");
        if (!Files.exists(descriptor)) {
            return Templates.routerJson("history", false);
        }
        // The lazy match ends at the first closing brace, so the router object is expected to hold
        // no nested object. For example, "router": {"mode": "hash", "historyFallback": true}
        // captures {"mode": "hash", "historyFallback": true}.
        Matcher matcher = Pattern.compile("\"router\"\\s*:\\s*(\\{.*?\\})", Pattern.DOTALL).matcher(FileSupport.read(descriptor));
        return matcher.find() ? matcher.group(1).stripTrailing() : Templates.routerJson("history", false);
    }

    static boolean historyFallback(Path root, String rawMode) {
        // Defaults to false when the router object has no literal true or false for
        // historyFallback.
        return booleanValue(routerJson(root, rawMode), "historyFallback", false);
    }

    static String routerMode(Path root, String rawMode) {
        // Defaults to "history" when the router object has no quoted mode value.
        return stringValue(routerJson(root, rawMode), "mode", "history");
    }

    /**
     * Normalizes both names and accepts only history, hash or anchor. It then either replaces the
     * existing router object in place or appends one as the last property of the descriptor.
     */
    static void configureRouter(Path root, String rawMode, String routerMode, boolean historyFallback) {
        String mode = NameStyle.kebab(rawMode);
        String key = NameStyle.kebab(routerMode);
        // The check runs after kebab normalization, so the stored key is always one of these three
        // strings.
        if (!List.of("history", "hash", "anchor").contains(key)) {
            throw new CliException("Router mode must be history, hash, or anchor.");
        }
        Path descriptor = FileSupport.melsarenPath(root).resolve("modes/" + mode + ".json");
        // The descriptor must already exist, so a mode has to be scaffolded before its router can
        // be configured.
        require(descriptor, mode);
        String json = FileSupport.read(descriptor);
        // stripTrailing removes any trailing whitespace from the template, so nothing is left
        // dangling before the text that follows the splice.
        String router = "\"router\": " + Templates.routerJson(key, historyFallback).stripTrailing();
        // The same lazy pattern as in routerJson, without a capture group. Only the first router
        // object is replaced.
        Matcher matcher = Pattern.compile("\"router\"\\s*:\\s*\\{.*?\\}", Pattern.DOTALL).matcher(json);
        String updated;
        if (matcher.find()) {
            // Everything outside the matched object, including the following comma or brace, is
            // kept as it was.
            updated = json.substring(0, matcher.start()) + router + json.substring(matcher.end());
        } else {
            // Without a router key, the new property goes just before the top-level closing brace,
            // which must start its own line. For example, {\n  "name": "web"\n} splits at "\n}".
            // The prefix becomes {\n  "name": "web", and "\n  " plus the router property is
            // inserted before "\n}".
            int end = json.lastIndexOf("\n}");
            if (end < 0) {
                throw new CliException("Could not update router config in " + descriptor);
            }
            String prefix = json.substring(0, end).stripTrailing();
            // Adds the separating comma only when the previous property does not already end with
            // one.
            if (!prefix.endsWith(",")) {
                prefix += ",";
            }
            updated = prefix + "\n  " + router + json.substring(end);
        }
        FileSupport.write(descriptor, updated);
    }

    /**
     * Writes the web descriptor and the anchor-routing files. ar.txt gets the same text as
     * .well-known/anchor-routing.txt.
     */
    private static void scaffoldWeb(Path root, MelsarenConfig config, Set<Path> created) {
        write(created, FileSupport.melsarenPath(root).resolve("modes/web.json"),
                Templates.modeDescriptor("web", "Browser app served from src/main/resources.", "src/main/resources/index.html", "target/melsaren/web"));
        write(created, FileSupport.resourcesPath(root).resolve(".well-known/anchor-routing.txt"), Templates.anchorRoutingTxt(config.appName));
        write(created, FileSupport.resourcesPath(root).resolve(".well-known/anchor-routing.json"), Templates.anchorRoutingJson(config.appName));
        write(created, FileSupport.resourcesPath(root).resolve("ar.txt"), Templates.anchorRoutingTxt(config.appName));
    }

    /**
     * Builds on the web scaffold and adds the manifest and service worker that validate checks for
     * pwa.
     */
    private static void scaffoldPwa(Path root, MelsarenConfig config, Set<Path> created) {
        scaffoldWeb(root, config, created);
        write(created, FileSupport.melsarenPath(root).resolve("modes/pwa.json"),
                Templates.modeDescriptor("pwa", "Installable browser app with manifest and service worker.", "src/main/resources/index.html", "target/melsaren/pwa"));
        write(created, FileSupport.resourcesPath(root).resolve("manifest.webmanifest"), Templates.pwaManifest(config.appName));
        write(created, FileSupport.resourcesPath(root).resolve("service-worker.js"), Templates.serviceWorker());
    }

    /**
     * Adds window and host JSON plus a Java bridge class under the source package, on top of the
     * web files.
     */
    private static void scaffoldDesktop(Path root, MelsarenConfig config, Set<Path> created) {
        scaffoldWeb(root, config, created);
        write(created, FileSupport.melsarenPath(root).resolve("modes/desktop.json"),
                Templates.modeDescriptor("desktop", "Desktop JavaFX native target generated from Melsaren templates.", "src/main/resources/index.html", "target/melsaren/desktop"));
        write(created, FileSupport.melsarenPath(root).resolve("desktop/window.json"), Templates.desktopWindow(config.appName));
        write(created, FileSupport.melsarenPath(root).resolve("desktop/host.json"), Templates.desktopHost(config.appName));
        write(created, FileSupport.javaPackagePath(root, config.sourcePackage).resolve("desktop/DesktopBridge.java"), Templates.desktopBridge(config.sourcePackage));
    }

    /**
     * Shared base for the four native mobile targets. It adds a capabilities file and a bridge
     * class on top of the web files.
     */
    private static void scaffoldMobile(Path root, MelsarenConfig config, Set<Path> created) {
        scaffoldWeb(root, config, created);
        write(created, FileSupport.melsarenPath(root).resolve("modes/mobile.json"),
                Templates.modeDescriptor("mobile", "Shared mobile native target configuration for Android, iOS, Ubuntu Touch, and Windows Mobile.", "src/main/resources/index.html", "target/melsaren/mobile"));
        write(created, FileSupport.melsarenPath(root).resolve("mobile/capabilities.json"), Templates.mobileCapabilities());
        write(created, FileSupport.javaPackagePath(root, config.sourcePackage).resolve("mobile/MobileBridge.java"), Templates.mobileBridge(config.sourcePackage));
    }

    /**
     * A blank androidPackageId falls back to an id derived from the source package.
     */
    private static void scaffoldAndroid(Path root, MelsarenConfig config, Set<Path> created) {
        scaffoldMobile(root, config, created);
        String packageId = config.androidPackageId.isBlank() ? defaultNativeId(config) : config.androidPackageId;
        // Project-level tooling scripts. Executable bit is set so the
        // generated helpers are runnable out of the box.
        writeExecutable(created, root.resolve("scripts/build-apk.sh"), Templates.projectBuildApkSh());
        writeExecutable(created, root.resolve("scripts/build-aab.sh"), Templates.projectBuildAabSh());
        writeExecutable(created, root.resolve("scripts/install-android-tools.sh"), Templates.projectInstallAndroidToolsSh());
        // The README is written as a plain file, without the executable bit.
        write(created, root.resolve("tools/README.md"), Templates.projectToolsReadme());
        write(created, FileSupport.melsarenPath(root).resolve("modes/android.json"),
                Templates.androidModeDescriptor("Android native target generated from Melsaren templates.", "src/main/resources/index.html", "target/melsaren/android", packageId));
        write(created, FileSupport.melsarenPath(root).resolve("android/host.json"), Templates.androidHost(config.appName, packageId));
    }

    private static void scaffoldIos(Path root, MelsarenConfig config, Set<Path> created) {
        scaffoldMobile(root, config, created);
        // Uses the same fallback as Android, so with both ids blank the two targets get the same
        // derived id.
        String bundleId = config.iosBundleId.isBlank() ? defaultNativeId(config) : config.iosBundleId;
        write(created, FileSupport.melsarenPath(root).resolve("modes/ios.json"),
                Templates.iosModeDescriptor("iOS SwiftUI native target generated from Melsaren templates.", "src/main/resources/index.html", "target/melsaren/ios", bundleId));
        write(created, FileSupport.melsarenPath(root).resolve("ios/host.json"), Templates.iosHost(config.appName, bundleId));
    }

    private static void scaffoldUbuntuTouch(Path root, MelsarenConfig config, Set<Path> created) {
        scaffoldMobile(root, config, created);
        write(created, FileSupport.melsarenPath(root).resolve("modes/ubuntu-touch.json"),
                Templates.modeDescriptor("ubuntu-touch", "Ubuntu Touch QML native target generated from Melsaren templates.", "src/main/resources/index.html", "target/melsaren/ubuntu-touch"));
        write(created, FileSupport.melsarenPath(root).resolve("ubuntu-touch/host.json"), Templates.ubuntuTouchHost(config.appName));
    }

    private static void scaffoldWindowsMobile(Path root, MelsarenConfig config, Set<Path> created) {
        scaffoldMobile(root, config, created);
        write(created, FileSupport.melsarenPath(root).resolve("modes/windows-mobile.json"),
                Templates.modeDescriptor("windows-mobile", "Windows mobile-style WinUI XAML native target generated from Melsaren templates.", "src/main/resources/index.html", "target/melsaren/windows-mobile"));
        write(created, FileSupport.melsarenPath(root).resolve("windows-mobile/host.json"), Templates.windowsMobileHost(config.appName));
    }

    /**
     * Does not build on the web scaffold. The descriptor's entry is a Java source path: package
     * com.acme gives src/main/java/com/acme/ssr/SsrEntry.java.
     */
    private static void scaffoldSsr(Path root, MelsarenConfig config, Set<Path> created) {
        write(created, FileSupport.melsarenPath(root).resolve("modes/ssr.json"),
                Templates.modeDescriptor("ssr", "Server-side rendering entry point for pre-rendered HTML.", "src/main/java/" + config.sourcePackage.replace('.', '/') + "/ssr/SsrEntry.java", "target/melsaren/ssr"));
        write(created, FileSupport.melsarenPath(root).resolve("ssr/rendering.json"), Templates.ssrRendering());
        write(created, FileSupport.javaPackagePath(root, config.sourcePackage).resolve("ssr/SsrEntry.java"), Templates.ssrEntry(config.sourcePackage, config.appName));
    }

    /**
     * Only the descriptor goes through write. The files and pom changes made by
     * MvcDemoCommand.scaffold are not added to the created set. mvcKind picks the variant.
     */
    private static void scaffoldMvc(Path root, MelsarenConfig config, Set<Path> created) {
        write(created, FileSupport.melsarenPath(root).resolve("modes/mvc.json"),
                Templates.modeDescriptor("mvc", "JVM-rendered MVC target (" + config.mvcKind + ") served by an MvcServer.",
                        "src/main/java/" + config.sourcePackage.replace('.', '/') + "/mvc/MvcServer.java", "target/melsaren/mvc"));
        MvcDemoCommand.scaffold(root, config, config.mvcKind);
    }

    /**
     * A custom mode gets only a descriptor, whose build output directory is
     * target/melsaren/<mode>.
     */
    private static void scaffoldCustom(Path root, MelsarenConfig config, String mode, Set<Path> created) {
        write(created, FileSupport.melsarenPath(root).resolve("modes/" + mode + ".json"),
                Templates.modeDescriptor(mode, "Custom Melsaren mode.", "src/main/resources/index.html", "target/melsaren/" + mode));
    }

    private static void write(Set<Path> created, Path path, String content) {
        // Scaffolding is strictly non-destructive: files that already exist are
        // left untouched, and nothing is overwritten. Only files newly created
        // here are reported.
        if (FileSupport.writeIfMissing(path, content)) {
            created.add(path);
        }
    }

    /**
     * Same as {@link #write(Set, Path, String)} but marks the written file
     * as executable. Used for the Android tooling scripts.
     */
    private static void writeExecutable(Set<Path> created, Path path, String content) {
        // Only a newly written file gets the executable bit. A script that already exists keeps
        // its permissions.
        if (FileSupport.writeIfMissing(path, content)) {
            try {
                // Passing false for ownerOnly grants execute permission to every user, not just
                // the owner.
                path.toFile().setExecutable(true, false);
            } catch (SecurityException e) {
                // If this throws, the file stays on disk but is not added to the created set.
                throw new CliException("Could not mark " + path + " as executable: " + e.getMessage());
            }
            created.add(path);
        }
    }

    /**
     * A name with no dot gets a prefix: "myapp" becomes "dev.melsaren.myapp". "org.demo-app"
     * becomes "org.demo.app" and is used as is.
     */
    private static String defaultNativeId(MelsarenConfig config) {
        // The empty-name case is not special-cased, so an empty source package yields
        // "dev.melsaren.".
        String normalized = safePackage(config.sourcePackage);
        return normalized.contains(".") ? normalized : "dev.melsaren." + normalized;
    }

    private static String safePackage(String packageName) {
        // Any character other than letters, digits, underscore and dot becomes a dot, then runs of
        // dots collapse to one. For example, "my--app" becomes "my..app", then "my.app". Leading
        // or trailing dots are kept.
        return packageName.replaceAll("[^A-Za-z0-9_.]", ".").replaceAll("\\.+", ".");
    }

    /**
     * Shared by validate and configureRouter. The message tells the user how to scaffold the
     * missing mode.
     */
    private static void require(Path path, String mode) {
        if (!Files.exists(path)) {
            throw new CliException("Mode '" + mode + "' is missing " + path + ". Run: melsaren mode add " + mode);
        }
    }

    private static String stringValue(String json, String key, String fallback) {
        // Matches the first occurrence of the key anywhere in the text, quoted literally by
        // Pattern.quote. The value must be a double-quoted string with no quote inside it.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : fallback;
    }

    private static boolean booleanValue(String json, String key, boolean fallback) {
        // Only the lowercase literals true or false count. A quoted "true" or any other value
        // returns the fallback.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(true|false)").matcher(json);
        return matcher.find() ? Boolean.parseBoolean(matcher.group(1)) : fallback;
    }
}
