/*
 * Turns a --from reference into a source directory and copies that directory's contents over a
 * project tree. resolve sorts the reference into one of four kinds: GitHub shorthand, a git URL
 * with an optional #ref, a file: path, or an existing directory. overlay then either uses the
 * local directory or shallow-clones the URL into a fresh temp directory through clone. An optional
 * subpath narrows the source and must stay inside it. copyTree then writes every file into the
 * project, and the temp clone is deleted in a finally block whether or not the copy succeeded.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * Materialise a remote template (git URL / GitHub shorthand / local path) and overlay
 * its contents on top of a project tree.
 *
 * <p>Existing files in the project are overwritten; {@code .git} directories are skipped.
 */
final class RemoteTemplate {

    private RemoteTemplate() {}

    static void overlay(Path projectRoot, String ref, String subpath) {
        Resolved resolved = resolve(ref);
        // Stays null for local sources, so the finally block never deletes a user's own template
        // directory.
        Path tmp = null;
        try {
            Path source;
            if (resolved.local) {
                source = resolved.localPath;
                if (!Files.isDirectory(source)) {
                    throw new CliException("Remote template path is not a directory: " + source);
                }
            } else {
                tmp = Files.createTempDirectory("melsaren-template-");
                System.out.println("Cloning " + resolved.url + (resolved.ref == null ? "" : " @" + resolved.ref) + " into " + tmp);
                // A failed clone throws CliException, which is not caught here, but the finally
                // block still removes the temp directory.
                clone(resolved.url, resolved.ref, tmp);
                source = tmp;
            }
            // Normalising collapses '..' segments before the containment check, so a subpath such
            // as ../other lands outside the source and is rejected below.
            Path effective = (subpath == null || subpath.isBlank()) ? source : source.toAbsolutePath().resolve(subpath).normalize();
            // Both forms of the source are accepted. The absolute normalised form covers resolved
            // subpaths. The form as given covers a blank subpath, where effective is the source
            // itself and may be relative.
            if (!effective.startsWith(source.toAbsolutePath().normalize()) && !effective.startsWith(source)) {
                throw new CliException("--from-subpath escapes the cloned tree: " + subpath);
            }
            if (!Files.isDirectory(effective)) {
                throw new CliException("Remote template subpath not found: " + subpath);
            }
            copyTree(effective, projectRoot);
            System.out.println("Overlaid remote template from " + ref + (subpath == null || subpath.isBlank() ? "" : " (" + subpath + ")"));
        } catch (IOException e) {
            throw new CliException("Failed to load remote template: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the InterruptedException cleared, before turning it
            // into a CliException.
            Thread.currentThread().interrupt();
            throw new CliException("Interrupted while loading remote template");
        } finally {
            if (tmp != null) {
                try {
                    deleteRecursively(tmp);
                } catch (IOException ignored) {
                    // Leftover temp files are not fatal.
                }
            }
        }
    }

    private static void clone(String url, String ref, Path target) throws IOException, InterruptedException {
        // --depth 1 fetches only the newest commit. --branch is added only when a ref was parsed,
        // so a null ref clones the remote's default branch.
        List<String> argv = ref == null
                ? List.of("git", "clone", "--depth", "1", url, target.toString())
                : List.of("git", "clone", "--depth", "1", "--branch", ref, url, target.toString());
        // inheritIO sends git's progress output and any credential prompts straight to the user's
        // terminal, and waitFor blocks until git exits.
        Process p = new ProcessBuilder(argv).inheritIO().start();
        int exit = p.waitFor();
        if (exit != 0) {
            throw new CliException("git clone failed (exit " + exit + "): " + url);
        }
        // Remove the clone's .git directory.
        Path gitDir = target.resolve(".git");
        if (Files.isDirectory(gitDir)) {
            deleteRecursively(gitDir);
        }
    }

    private static void copyTree(Path source, Path dest) throws IOException {
        // walkFileTree reports paths under the start path it is given, so using the absolute
        // normalised form keeps relativize consistent for every visited entry.
        Path sourceAbs = source.toAbsolutePath().normalize();
        Files.walkFileTree(sourceAbs, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
                // Matches .git at any depth, so nested repositories inside a template are skipped
                // as well as the top-level one.
                if (".git".equals(name)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // For the start directory, relativize yields an empty path, so target is dest
                // itself and the project root is created if missing.
                Path target = dest.resolve(sourceAbs.relativize(dir).toString());
                Files.createDirectories(target);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path target = dest.resolve(sourceAbs.relativize(file).toString());
                Files.createDirectories(target.getParent());
                // REPLACE_EXISTING is what lets template files overwrite project files of the same
                // name.
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void deleteRecursively(Path path) throws IOException {
        // Files are deleted as they are visited, and each directory only in postVisitDirectory
        // after all its entries, so every directory is empty when it is removed.
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static Resolved resolve(String ref) {
        if (ref == null || ref.isBlank()) {
            throw new CliException("Empty --from reference");
        }
        String trimmed = ref.trim();

        // GitHub shorthand: gh:owner/repo[@ref]
        if (trimmed.startsWith("gh:")) {
            String body = trimmed.substring(3);
            String rev = null;
            // The first '@' splits the repository from the revision: gh:owner/repo@main becomes
            // the GitHub clone URL for owner/repo with ref main.
            int at = body.indexOf('@');
            if (at >= 0) {
                rev = body.substring(at + 1);
                body = body.substring(0, at);
            }
            // Only the presence of a slash is checked; otherwise the body is appended to the URL
            // unchanged.
            if (!body.contains("/")) {
                throw new CliException("Expected gh:owner/repo, got: " + ref);
            }
            return Resolved.remote("https://github.com/" + body + ".git", rev);
        }

        // HTTP(S) / SSH git URL: https://..., http://..., git@host:owner/repo or ssh://...
        if (trimmed.startsWith("https://")
                || trimmed.startsWith("http://")
                || trimmed.startsWith("git@")
                || trimmed.startsWith("ssh://")) {
            String url = trimmed;
            String rev = null;
            // Optional trailing #ref suffix
            int hash = url.lastIndexOf('#');
            if (hash > 0) {
                rev = url.substring(hash + 1);
                url = url.substring(0, hash);
            }
            return Resolved.remote(url, rev);
        }

        // Local path: file: prefix or a path that points at an existing directory
        if (trimmed.startsWith("file:")) {
            // Whether a file: path is a directory is checked later, in overlay, not here.
            return Resolved.local(Path.of(trimmed.substring("file:".length())));
        }
        // A bare path is accepted only if it already names a directory; anything else falls
        // through to the error below.
        Path local = Path.of(trimmed);
        if (Files.isDirectory(local)) {
            return Resolved.local(local);
        }

        throw new CliException("Unrecognized --from reference: " + ref
                + " (expected gh:owner/repo, https URL, git URL, or local path)");
    }

    /**
     * The local flag selects which fields are filled: localPath for local sources, or url and a
     * possibly null ref for remote ones.
     */
    private static final class Resolved {
        boolean local;
        Path localPath;
        String url;
        String ref;
        static Resolved local(Path path) { Resolved r = new Resolved(); r.local = true; r.localPath = path; return r; }
        static Resolved remote(String url, String ref) { Resolved r = new Resolved(); r.local = false; r.url = url; r.ref = ref; return r; }
    }
}
