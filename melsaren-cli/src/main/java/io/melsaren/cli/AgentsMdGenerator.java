/*
 * Generates an AGENTS.md guide at the project root: it loads the project config only to read the
 * app name, inserts that name into a fixed Markdown template, and writes the result. The file is
 * overwritten on every run.
 */
package io.melsaren.cli;

import java.nio.file.Files;
import java.nio.file.Path;

/** Writes an {@code AGENTS.md} file describing the project for AI coding agents. */
final class AgentsMdGenerator {

    private AgentsMdGenerator() {}

    static void run(Path root, Args args) {
        // Rebinding root means the config load and the output path both use the project root
        // returned here rather than the path passed in.
        root = FileSupport.requireProjectRoot(root);
        MelsarenConfig cfg = MelsarenConfig.load(root);

        // The text block goes through String.formatted, so its only placeholder is the single %s
        // for appName. Any literal percent sign added to this text must be written as %% or
        // formatting fails.
        String body = """
                # AGENTS.md

                Project: **%s**
                Framework: Melsaren (Java SFC framework, Melsaren-style)

                ## Layout
                - `src/main/java/<package>/` — Java sources (boots, layouts, pages, components, stores).
                - `src/main/resources/<package>/` — `.html`/`.jvl` templates that pair 1:1 with Java classes.
                - `src/main/resources/styles/` — global CSS (`app.css`, `melsaren-utilities.css`) plus Melsaren-compatible SCSS variables.
                - `src/main/resources/index.html` — app shell.
                - `melsaren.config.json` — modes, modules, preset, routing.

                ## Common tasks
                - Add a page:        `melsaren generate page <Name>`
                - Add a component:   `melsaren generate component <Name>`
                - Add a store:       `melsaren generate store <Name>`
                - Add a module:      `melsaren generate module <name>` then `melsaren module enable <name>`
                - Run dev server:    `melsaren dev --mode web`
                - Build:             `melsaren build`

                ## Conventions
                - Pages live under `pages/`, layouts under `layouts/`, components under `components/`.
                - File-based routing: `pages/[id].html` -> `/:id`, `pages/index.html` -> `/`.
                - Reactivity primitives: `Signal`, `Ref`, `Computed`, `Effect`, `Watch.watch(...)`.
                - State: `Stores.defineStore(...)`. Persist with `PersistedStore.attach(...)`.

                ## Do
                - Keep templates and Java classes co-located by name (`HomePage.java` + `HomePage.html`).
                - Prefer `useX()` composables from `io.melsaren.core.Composables`.

                ## Don't
                - Don't edit files under `target/`.
                - Don't commit secrets to `melsaren.config.json`.
                """.formatted(cfg.appName);

        // The output file always sits directly in the project root under a fixed name.
        Path out = root.resolve("AGENTS.md");
        try {
            // With no open options, Files.writeString creates the file or truncates an existing
            // one and encodes the text as UTF-8.
            java.nio.file.Files.writeString(out, body);
        } catch (Exception exception) {
            throw new CliException("Failed to write AGENTS.md: " + exception.getMessage());
        }
        System.out.println("Wrote " + out);
    }
}
