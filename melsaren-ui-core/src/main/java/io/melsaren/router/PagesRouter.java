/*
 * Turns the .html and .jvl files under a directory into routes on an existing Router, with one
 * route per file and that file's path string as the handler. toRoutePath maps each relative path
 * to a route pattern, and files are added in sorted order so static names register before
 * bracketed ones.
 */
package io.melsaren.router;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Adds routes to a {@link Router} from a pages directory (file-based routing). */
public final class PagesRouter {

    private PagesRouter() {}

    /**
     * Scans {@code pagesDir} for {@code .html}/{@code .jvl} files:
     * {@code index.html -> /}, {@code about.jvl -> /about}, {@code blog/[slug].jvl -> /blog/:slug},
     * {@code docs/[...rest].html -> /docs/*}. Each route's handler is the page file's path (String).
     */
    public static Router scan(Router router, Path pagesDir) {
        // A missing or non-directory path adds nothing and returns the router unchanged.
        if (!Files.isDirectory(pagesDir)) {
            return router;
        }
        try (Stream<Path> walk = Files.walk(pagesDir)) {
            List<Path> pages = walk
                .filter(Files::isRegularFile)
                .filter(p -> {
                    String n = p.getFileName().toString();
                    return n.endsWith(".html") || n.endsWith(".jvl");
                })
                .sorted(Comparator.comparing((Path p) -> p.toString().replace('[', '\uffff')))
                .toList();
            for (Path page : pages) {
                // Backslashes become slashes so toRoutePath sees the same separators on every
                // platform.
                String rel = pagesDir.relativize(page).toString().replace('\\', '/');
                String routePath = toRoutePath(rel);
                router.add(Route.builder(routePath).handler(page.toString()).build());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to scan pages directory: " + pagesDir, e);
        }
        return router;
    }

    static String toRoutePath(String relFile) {
        String p = relFile.replaceAll("\\.(html|jvl)$", "");
        // Only a whole index segment is dropped: blog/index gives /blog and index gives /, while
        // reindex stays /reindex.
        if (p.endsWith("/index") || p.equals("index")) {
            p = p.substring(0, p.length() - "index".length());
        }
        StringBuilder out = new StringBuilder();
        for (String seg : p.split("/")) {
            if (seg.isEmpty()) {
                continue;
            }
            out.append('/');
            // The spread form is tested first because it also starts with '[' and would otherwise
            // become a parameter.
            if (seg.startsWith("[...") && seg.endsWith("]")) {
                out.append('*');
            } else if (seg.startsWith("[") && seg.endsWith("]")) {
                out.append(':').append(seg, 1, seg.length() - 1);
            } else {
                out.append(seg);
            }
        }
        String result = out.toString();
        return result.isEmpty() ? "/" : result;
    }
}
