/*
 * Wraps NIO file operations for the CLI so that each IOException they raise becomes a CliException
 * naming the path. It also computes the conventional project paths under a root: Java sources,
 * resources and melsaren sources. writeNew and writeNewExecutable refuse an existing path, while
 * writeIfMissing skips it quietly; all three end in write, which creates parent directories first.
 * requireProjectRoot combines findProjectRoot with launcherCommand, so a missing
 * melsaren.config.json produces a hint whose commands match how the CLI was launched.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

final class FileSupport {
    private FileSupport() {}

    static void ensureDirectory(Path path) {
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new CliException("Could not create directory " + path + ": " + e.getMessage());
        }
    }

    static void writeNew(Path path, String content) {
        // Any existing path, whether a file or a directory, aborts the call before anything is
        // written.
        if (Files.exists(path)) {
            throw new CliException("Refusing to overwrite existing file: " + path);
        }
        write(path, content);
    }

    static void writeNewExecutable(Path path, String content) {
        writeNew(path, content);
        try {
            // The second argument false grants execute permission to all users, not only the
            // owner. The boolean result is ignored, so only a SecurityException is reported.
            path.toFile().setExecutable(true, false);
        } catch (SecurityException e) {
            throw new CliException("Could not mark " + path + " as executable: " + e.getMessage());
        }
    }

    static boolean writeIfMissing(Path path, String content) {
        // Returns false without touching an existing file, which lets callers tell which files
        // were actually created.
        if (Files.exists(path)) return false;
        write(path, content);
        return true;
    }

    static void write(Path path, String content) {
        try {
            Path parent = path.getParent();
            // getParent is null for a bare relative file name, and then there is no directory to
            // create.
            if (parent != null) Files.createDirectories(parent);
            // With no open options, writeString creates the file or truncates an existing one.
            Files.writeString(path, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CliException("Could not write " + path + ": " + e.getMessage());
        }
    }

    static String read(Path path) {
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CliException("Could not read " + path + ": " + e.getMessage());
        }
    }

    static Path javaPackagePath(Path root, String packageName) {
        // Dots in the package become directories, so package "app.web" under root /p maps to
        // /p/src/main/java/app/web.
        return root.resolve("src/main/java").resolve(packageName.replace('.', '/'));
    }

    static Path resourcesPath(Path root) {
        return root.resolve("src/main/resources");
    }

    static Path resourcePackagePath(Path root, String packageName) {
        return resourcesPath(root).resolve(packageName.replace('.', '/'));
    }

    static Path melsarenPath(Path root) {
        return root.resolve("src/main/melsaren");
    }

    /**
     * Builds the launcher text shown in hints. An unset or blank melsaren.launcher property gives
     * plain "melsaren".
     */
    static String launcherCommand(Path fromDirectory) {
        String launcher = System.getProperty("melsaren.launcher", "").trim();
        if (launcher.isEmpty()) {
            return "melsaren";
        }
        // A relative property value is resolved against the JVM working directory before any
        // comparison.
        Path target = Path.of(launcher).toAbsolutePath().normalize();
        // A launcher inside the CLI's own repository checkout is shown as plain "melsaren" rather
        // than as a path.
        if (isRepoLocalLauncher(target)) {
            return "melsaren";
        }
        // fromDirectory is where the user will stand when running the hint, which is why
        // requireProjectRoot passes start/my-app for the dev command.
        Path base = fromDirectory.toAbsolutePath().normalize();
        try {
            Path relative = base.relativize(target);
            // The relative form is kept only if it has no more segments than the absolute one.
            // Example: from /a/b/c/d to /x/melsaren the relative form ../../../../x/melsaren has 6
            // names against 2, so the absolute path is used.
            if (relative.getNameCount() <= target.getNameCount()) {
                return relative.toString();
            }
        } catch (IllegalArgumentException ignored) {
            // Paths cannot be relativized (e.g. different roots). Keep the absolute path.
        }
        return target.toString();
    }

    /**
     * Matches a layout of <repo>/bin/melsaren where <repo> also holds a melsaren-cli directory.
     */
    private static boolean isRepoLocalLauncher(Path launcher) {
        // For launchers at or one level below the file-system root, such as /melsaren, repo is
        // null, and the repo null check stops evaluation before getFileName is called on bin.
        Path bin = launcher.getParent();
        Path repo = bin == null ? null : bin.getParent();
        return repo != null
                && "melsaren".equals(launcher.getFileName().toString())
                && "bin".equals(bin.getFileName().toString())
                && Files.isDirectory(repo.resolve("melsaren-cli"));
    }

    /**
     * Walks up to the file-system root. The nearest directory holding melsaren.config.json wins.
     */
    static Optional<Path> findProjectRoot(Path start) {
        // Normalizing first removes ".." segments, so the climb follows the lexical path.
        Path current = start.toAbsolutePath().normalize();
        while (current != null) {
            if (Files.exists(current.resolve("melsaren.config.json"))) {
                return Optional.of(current);
            }
            // getParent returns null above the root, which ends the loop.
            current = current.getParent();
        }
        return Optional.empty();
    }

    static Path requireProjectRoot(Path start) {
        // Each hint is relative to where it will be typed. With launcher /x/bin/melsaren, start
        // /x, and no /x/melsaren-cli directory, create shows bin/melsaren (2 names against 3) and
        // dev, typed from /x/my-app, shows ../bin/melsaren (3 against 3).
        String createCommand = launcherCommand(start);
        String devCommand = launcherCommand(start.resolve("my-app"));
        return findProjectRoot(start).orElseThrow(() -> new CliException("""
                No melsaren.config.json found in this directory or its parents.
                Create an app first, then run dev from inside that app:
                  %s create my-app --package app
                  cd my-app
                  %s dev --mode web --port 3000
                """.formatted(createCommand, devCommand).stripTrailing()));
    }
}
