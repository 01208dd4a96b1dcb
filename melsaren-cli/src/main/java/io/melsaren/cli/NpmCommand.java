/*
 * Runs the `melsaren npm` subcommands against the project root found from cwd. `add` runs `npm
 * install --save` in that root, creating package.json through init first when it is absent. For
 * each spec it then reads the installed package's manifest, picks one entry file and copies it
 * into the npm assets folder. `wrapper` later reads that folder, takes the first script file by
 * name, appends a marked loader block to extra-runtime.js and inserts a script tag into index.html
 * if none is there. Both steps use npmAssets for the folder layout and packageName for the folder
 * name, so wrapper fails with a hint until add has copied a bundle.
 */
package io.melsaren.cli;

import io.melsaren.runtime.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Brings browser packages from npm into an app without putting JavaScript into templates.
 * `npm init` writes a private package.json, `npm add` installs packages with the real npm and copies
 * each one's browser bundle to src/main/resources/assets/npm/<name>/, and `npm wrapper` adds a loader
 * for a bundled package to src/main/resources/extra-runtime.js. The build copies both into every
 * mode's output.
 */
final class NpmCommand {
    private NpmCommand() {
    }

    static void run(Path cwd, Args args) {
        Path root = FileSupport.requireProjectRoot(cwd);
        // The first remaining positional argument is the action and the rest are package specs.
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren npm <init|add|wrapper> [package...]");
        }
        String action = positional.get(0);
        // This is a view, empty when only the action is given; add and wrapper reject an empty
        // list themselves, and init ignores it.
        List<String> packages = positional.subList(1, positional.size());
        switch (action) {
            case "init" -> init(root);
            case "add" -> add(root, packages);
            case "wrapper" -> {
                if (packages.isEmpty()) {
                    throw new CliException("Usage: melsaren npm wrapper <package> [package...]");
                }
                for (String spec : packages) {
                    // Specs may carry versions as in add, so "pkg@2" looks for the folder of
                    // "pkg".
                    wrapper(root, packageName(spec));
                }
            }
            default -> throw new CliException("Unknown npm action '" + action + "'. Use init, add or wrapper.");
        }
    }

    /** Writes package.json unless it exists; node_modules stays out of the app resources. */
    private static void init(Path root) {
        Path packageJson = root.resolve("package.json");
        MelsarenConfig config = MelsarenConfig.load(root);
        // The package name comes from the root folder's name; both values are escaped before going
        // inside the quoted JSON strings, so a quote or backslash in them cannot break the file.
        String name = NameStyle.artifact(root.getFileName().toString());
        boolean created = FileSupport.writeIfMissing(packageJson, """
                {
                  "name": "%s",
                  "version": "1.0.0",
                  "description": "%s",
                  "private": true
                }
                """.formatted(Json.escape(name), Json.escape(config.appName)));
        System.out.println(created ? "Created package.json" : "package.json already exists");
    }

    private static void add(Path root, List<String> specs) {
        if (specs.isEmpty()) {
            throw new CliException("Usage: melsaren npm add <package> [package...]");
        }
        // Creating package.json first gives `--save` a manifest in the root to record the
        // dependencies in.
        if (!Files.exists(root.resolve("package.json"))) {
            init(root);
        }
        // All specs go to npm in one call, unchanged, so versions, tags and scopes are interpreted
        // by npm.
        List<String> command = new ArrayList<>(List.of("npm", "install", "--save"));
        command.addAll(specs);
        int exit;
        try {
            // inheritIO shows npm's output and prompts in the user's terminal, and waitFor blocks
            // until npm exits.
            exit = ProcessSupport.builder(root, command).inheritIO().start().waitFor();
        } catch (IOException e) {
            throw new CliException("Could not run npm (is Node.js installed?): " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a CLI error.
            Thread.currentThread().interrupt();
            throw new CliException("npm install was interrupted.");
        }
        if (exit != 0) {
            // npm's exit code is carried into the CliException.
            throw new CliException("npm install failed (exit " + exit + ").", exit);
        }
        // Copying starts only after the whole install succeeded; if one package has no usable file
        // the loop stops, and bundles already copied for earlier specs stay in place.
        for (String spec : specs) {
            String name = packageName(spec);
            Path bundle = copyBundle(root, name);
            System.out.println("Bundled " + name + " -> " + root.relativize(bundle));
        }
        System.out.println("Next: melsaren npm wrapper <package> to load it from extra-runtime.js");
    }

    /**
     * Copies the browser entry of node_modules/<name> (unpkg, jsdelivr, browser, main, then
     * module, as named in its package.json) to assets/npm/<name>/.
     */
    private static Path copyBundle(Path root, String name) {
        Path packageDir = root.resolve("node_modules").resolve(name);
        Path manifest = packageDir.resolve("package.json");
        if (!Files.isRegularFile(manifest)) {
            throw new CliException("npm did not install " + name + " into " + root.relativize(packageDir));
        }
        Map<String, Object> json;
        try {
            json = Json.parseObject(FileSupport.read(manifest));
        } catch (IllegalArgumentException e) {
            throw new CliException("Could not read " + manifest + ": " + e.getMessage());
        }
        // Used when none of the keys holds a non-blank string. A `browser` field given as an
        // object fails the instanceof test, so the next key is tried.
        String entry = "index.js";
        for (String key : List.of("unpkg", "jsdelivr", "browser", "main", "module")) {
            if (json.get(key) instanceof String value && !value.isBlank()) {
                entry = value;
                break;
            }
        }
        // normalize removes "./" and ".." parts, so the startsWith check below sees where the file
        // really is.
        Path source = packageDir.resolve(entry).normalize();
        // An entry without an extension, such as "dist/lib", falls back to "dist/lib.js" when that
        // file exists.
        if (!Files.isRegularFile(source) && Files.isRegularFile(Path.of(source + ".js"))) {
            source = Path.of(source + ".js");
        }
        // An entry like "../other/x.js" normalizes to node_modules/other/x.js, which is not inside
        // node_modules/<name>, so it is rejected.
        if (!source.startsWith(packageDir) || !Files.isRegularFile(source)) {
            throw new CliException("Package " + name + " has no browser file at " + entry + ".");
        }
        // Only the file name is kept: "dist/umd/lib.min.js" becomes assets/npm/<name>/lib.min.js,
        // and a scoped name such as "@scope/pkg" gives two folder levels. REPLACE_EXISTING lets a
        // repeated add overwrite the same file.
        Path target = npmAssets(root).resolve(name).resolve(source.getFileName().toString());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CliException("Could not copy " + source + ": " + e.getMessage());
        }
        return target;
    }

    /**
     * Appends a loader block for the package to extra-runtime.js (once) and makes index.html load
     * that file. The loader resolves the bundle against the URL of extra-runtime.js itself, so the
     * same file works from a web server root and from a native www/ folder.
     */
    private static void wrapper(Path root, String name) {
        Path bundleDir = npmAssets(root).resolve(name);
        List<String> files = new ArrayList<>();
        if (Files.isDirectory(bundleDir)) {
            try (var list = Files.list(bundleDir)) {
                // Keeps regular .js, .mjs and .cjs files, sorted by name, so the choice below does
                // not depend on directory listing order.
                list.filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(file -> file.endsWith(".js") || file.endsWith(".mjs") || file.endsWith(".cjs"))
                        .sorted()
                        .forEach(files::add);
            } catch (IOException e) {
                throw new CliException("Could not list " + bundleDir + ": " + e.getMessage());
            }
        }
        if (files.isEmpty()) {
            throw new CliException("No bundle for " + name + " under " + root.relativize(bundleDir) + ". Run: melsaren npm add " + name);
        }
        // With several script files present, the first in name order is loaded; for example a.js
        // comes before b.min.js.
        String file = files.get(0);
        Path runtime = FileSupport.resourcesPath(root).resolve("extra-runtime.js");
        // A missing extra-runtime.js counts as empty, so the first block starts the file.
        String existing = Files.exists(runtime) ? FileSupport.read(runtime) : "";
        // The trailing newline keeps names apart: the marker for "foo" does not match "//
        // melsaren:npm foobar", because "b" follows "foo" there instead of a newline.
        String marker = "// melsaren:npm " + name + "\n";
        if (existing.contains(marker)) {
            System.out.println("extra-runtime.js already loads " + name);
        } else {
            // document.currentScript is read while extra-runtime.js runs, so the relative asset
            // path resolves beside that file; the page URL is the fallback. The third placeholder
            // adds `script.type = "module"` only for .mjs files. Name and file are escaped because
            // they sit inside JavaScript string literals.
            String block = marker + """
                    (function () {
                      var base = document.currentScript ? document.currentScript.src : location.href;
                      var script = document.createElement("script");
                      script.src = new URL("assets/npm/%1$s/%2$s", base).href;%3$s
                      document.head.appendChild(script);
                    })();
                    """.formatted(Json.escape(name), Json.escape(file), file.endsWith(".mjs") ? "\n  script.type = \"module\";" : "");
            // Leaves exactly one blank line before the block: "x;\n" gets one more "\n", "x;" gets
            // two, and an empty file or one already ending in a blank line gets none.
            String separator = existing.isEmpty() || existing.endsWith("\n\n") ? "" : existing.endsWith("\n") ? "\n" : "\n\n";
            FileSupport.write(runtime, existing + separator + block);
            System.out.println("Added " + name + " loader to " + root.relativize(runtime));
        }
        // Runs even when the marker already existed, so a rerun still adds the script tag to
        // index.html.
        ensureRuntimeScript(root);
    }

    private static void ensureRuntimeScript(Path root) {
        Path index = FileSupport.resourcesPath(root).resolve("index.html");
        // Without index.html there is nothing to patch.
        if (!Files.exists(index)) {
            return;
        }
        String html = FileSupport.read(index);
        // Any mention of extra-runtime.js counts as already loaded; a page without `</body>` is
        // left unchanged.
        if (html.contains("extra-runtime.js") || !html.contains("</body>")) {
            return;
        }
        // Goes in on its own line just above the `</body>` line.
        int lineStart = html.lastIndexOf('\n', html.lastIndexOf("</body>")) + 1;
        // For "...</p>\n  </body>", lineStart is the index just after that newline, so the new tag
        // goes between the two lines and the `</body>` line keeps its indentation. The absolute
        // src loads the file from the server root.
        FileSupport.write(index, html.substring(0, lineStart)
                + "    <script src=\"/extra-runtime.js\"></script>\n" + html.substring(lineStart));
    }

    private static Path npmAssets(Path root) {
        return FileSupport.resourcesPath(root).resolve("assets/npm");
    }

    /** "wavesurfer.js@7" gives "wavesurfer.js", "@scope/pkg@^1" gives "@scope/pkg". */
    private static String packageName(String spec) {
        // Searching from index 1 skips the leading '@' of a scope. A spec without a version, such
        // as "@scope/pkg" or "pkg", gives -1 and is returned whole.
        int at = spec.indexOf('@', 1);
        return at > 0 ? spec.substring(0, at) : spec;
    }
}
