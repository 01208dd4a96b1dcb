/*
 * Lists a fixed catalog of built-in MelsarenOS apps, or builds each selected one as an offline
 * .jvlpkg zip. run picks the subcommand. packageApps resolves the version, publisher, output
 * directory and selection. For each selected app, writePackage fills an ordered map from entry
 * path to UTF-8 bytes: manifest, permissions, law, logging policy, icon, a static web app, and
 * seed and offline descriptors. It signs the digest of that map and writes the zip.
 * JvlPackageValidator then re-reads the file before success is printed. APPS is the only shared
 * state, and json and html escape every value spliced into the text templates.
 */
package io.melsaren.cli;

import io.melsaren.runtime.packages.JvlPackageInfo;
import io.melsaren.runtime.packages.JvlPackageValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SystemAppsCommand {
    /**
     * The catalog order sets both the list output and the order in which packages are built. Slugs
     * and app ids must stay lowercase, because selectedApps lowercases the requested tokens before
     * comparing, so an uppercase entry here could never be selected.
     */
    private static final List<SystemAppSpec> APPS = List.of(
        app("thoughts", "one.nextera.thoughts", "Thoughts", "Notes and local reflections.", List.of("storage.local", "clipboard.write")),
        app("tasks", "one.nextera.tasks", "Tasks", "Task manager with local due dates.", List.of("storage.local", "notifications")),
        app("files", "one.nextera.files", "Files", "Local file manager and exports.", List.of("storage.local", "files.read", "files.write")),
        app("settings", "one.nextera.settings", "Settings", "MelsarenOS runtime and shell settings.", List.of("storage.local", "device", "system.bars")),
        app("store", "one.nextera.store", "Store", "Local-first app catalog and package install flow.", List.of("storage.local", "network")),
        app("browser", "one.nextera.browser", "Browser", "Controlled browser for approved navigation.", List.of("storage.local", "network", "clipboard.write")),
        app("whisper", "one.nextera.whisper", "Whisper", "Private local communication workspace.", List.of("storage.local", "notifications", "clipboard.read", "clipboard.write", "network")),
        app("calendar", "one.nextera.calendar", "Calendar", "Calendar events and TPS time planning.", List.of("storage.local", "calendar.read", "calendar.write", "notifications")),
        app("clock", "one.nextera.clock", "Clock", "Alarms, timers, and TPS clock.", List.of("storage.local", "notifications", "device")),
        app("gallery", "one.nextera.gallery", "Gallery", "Local media gallery.", List.of("storage.local", "files.read", "files.write")),
        app("recorder", "one.nextera.recorder", "Recorder", "Audio recorder with local exports.", List.of("storage.local", "microphone", "files.write"))
    );

    private SystemAppsCommand() {
    }

    /**
     * Reads positional arguments from index 1. Help wins whenever there is no subcommand or
     * --help/-h is present, even if a valid subcommand is also given. "package" and "build" run
     * the same code path.
     */
    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty() || args.has("--help") || args.has("-h")) {
            help();
            return;
        }
        switch (positional.get(0)) {
            case "list" -> list();
            case "package", "build" -> packageApps(cwd, args);
            default -> throw new CliException("Unknown system-apps command: " + positional.get(0));
        }
    }

    private static void help() {
        System.out.println("""
            Usage:
              melsaren system-apps list
              melsaren system-apps package [--app <id|slug>] [--output <dir>] [--version <version>] [--publisher <~softid>] [--force]

            Builds the required MelsarenOS system apps as offline .jvlpkg files.
            """.trim());
    }

    private static void list() {
        for (SystemAppSpec app : APPS) {
            System.out.println(app.slug() + " -> " + app.appId() + " (" + app.name() + ")");
        }
    }

    private static void packageApps(Path cwd, Args args) {
        // Defaults are version 1.0.0, publisher ~nextera and a target/melsaren/system-apps
        // directory under cwd. The version is used verbatim both in the manifest and in the file
        // name, for example one.nextera.tasks-1.0.0.jvlpkg.
        String version = args.option("--version", "1.0.0");
        String publisher = normalizePublisher(args.option("--publisher", "~nextera"));
        // Path.resolve returns an absolute --output unchanged and resolves a relative one against
        // cwd. Normalizing removes "." and ".." segments before the directory is created.
        Path output = cwd.resolve(args.option("--output", "target/melsaren/system-apps")).toAbsolutePath().normalize();
        // An empty default means every app in the catalog is packaged.
        List<SystemAppSpec> selected = selectedApps(args.option("--app", ""));
        try {
            Files.createDirectories(output);
        } catch (IOException e) {
            throw new CliException("Could not create system app output directory: " + e.getMessage());
        }

        for (SystemAppSpec app : selected) {
            Path packageFile = output.resolve(app.appId() + "-" + version + ".jvlpkg");
            // The existence check runs per app inside the loop. With several apps selected,
            // packages written earlier in the loop stay on disk if a later one collides without
            // --force.
            if (Files.exists(packageFile) && !args.has("--force")) {
                throw new CliException("System app package already exists: " + packageFile + " (use --force)");
            }
            writePackage(app, version, publisher, packageFile);
            // Re-reads the file just written. The printed id and version come from the validated
            // package rather than from the spec.
            JvlPackageInfo verified = JvlPackageValidator.validate(packageFile);
            System.out.println("Packaged system app " + verified.appId() + " " + verified.version() + " -> " + packageFile);
        }
    }

    private static List<SystemAppSpec> selectedApps(String option) {
        // Null, blank, or "all" in any letter case selects the whole catalog.
        if (option == null || option.isBlank() || "all".equalsIgnoreCase(option.trim())) {
            return APPS;
        }
        Set<String> requested = new LinkedHashSet<>();
        // Tokens are lowercased, split on commas, trimmed, and blank ones are skipped. For
        // example, "Tasks, one.nextera.files,," becomes {"tasks", "one.nextera.files"}. Tokens
        // that match nothing are ignored as long as at least one app matches.
        for (String token : option.toLowerCase(Locale.ROOT).split(",")) {
            if (!token.isBlank()) {
                requested.add(token.trim());
            }
        }
        List<SystemAppSpec> selected = new ArrayList<>();
        // Walking APPS rather than the requested set keeps catalog order and adds each app at most
        // once. "files,tasks" yields tasks then files, and naming an app by both slug and id still
        // adds it once.
        for (SystemAppSpec app : APPS) {
            if (requested.contains(app.slug()) || requested.contains(app.appId())) {
                selected.add(app);
            }
        }
        // Throws only when not a single token matched an app.
        if (selected.isEmpty()) {
            throw new CliException("No matching system apps for --app " + option);
        }
        return selected;
    }

    private static void writePackage(SystemAppSpec app, String version, String publisher, Path packageFile) {
        // LinkedHashMap keeps insertion order, and writeZip emits entries in exactly that order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        put(entries, "manifest.json", manifest(app, version, publisher));
        put(entries, "permissions.json", permissions(app));
        put(entries, "law.json", law(app));
        put(entries, "openlogs.policy.json", Templates.jvlOpenLogsPolicy());
        put(entries, "meta/icon.visig.json", Templates.jvlVisigIcon(app.appId(), app.name()));
        put(entries, "app/index.html", indexHtml(app));
        put(entries, "app/styles.css", stylesCss());
        put(entries, "app/app.js", appJs());
        put(entries, "app/data/seed.json", seedJson(app));
        put(entries, "app/offline.json", offlineJson(app));
        // The signature has to be put last. payloadSha256 is taken from the map as filled so far,
        // so any content entry added after this line would not be reflected in that digest.
        put(entries, "signature.jws", Templates.jvlDevSignature(publisher, JvlPackageValidator.payloadSha256(entries)));
        // writeZip creates or truncates the file, so --force overwrites the old package in place.
        writeZip(entries, packageFile);
    }

    /**
     * Writes the entries, in map order, as one .jvlpkg zip. PackageCommand writes app packages
     * through this too.
     */
    static void writeZip(Map<String, byte[]> entries, Path packageFile) {
        // Any IOException, from creating directories, opening the file or writing entries, is
        // turned into a CliException that names the package path.
        try {
            // Creates the parent directory so callers need not have done so themselves.
            Files.createDirectories(packageFile.getParent());
            // Files.newOutputStream with no options creates or truncates the file.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(packageFile))) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    // Each map key becomes the zip entry name as given, including its "/" folder
                    // separators such as "app/data/seed.json".
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new CliException("Could not write package " + packageFile + ": " + e.getMessage());
        }
    }

    private static void put(Map<String, byte[]> entries, String path, String content) {
        // All text entries are stored as UTF-8 bytes.
        entries.put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The publisher reaching this method has already passed normalizePublisher, so it always
     * starts with '~'. substring(1) drops that tilde for the author name: "~nextera" gives name
     * "nextera" and softId "~nextera". The permission lines arrive pre-indented from
     * permissionArray.
     */
    private static String manifest(SystemAppSpec app, String version, String publisher) {
        return """
            {
              "id": "%s",
              "name": "%s",
              "version": "%s",
              "runtime": "melsaren",
              "entry": "app/index.html",
              "minRuntime": "0.1.0",
              "author": {
                "name": "%s",
                "softId": "%s"
              },
              "permissions": [
            %s
              ],
              "icon": "meta/icon.visig.json",
              "law": "law.json",
              "signature": "signature.jws"
            }
            """.formatted(json(app.appId()), json(app.name()), json(version), json(publisher.substring(1)), json(publisher), permissionArray(app.permissions()));
    }

    /**
     * Emits one quoted, four-space-indented item per line, with commas between items.
     * ["storage.local", "network"] gives two lines, the first ending in a comma. stripTrailing
     * removes the final newline so the template's own line break closes the array. An empty list
     * yields "", which leaves valid empty brackets.
     */
    private static String permissionArray(List<String> permissions) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < permissions.size(); i++) {
            out.append("    \"").append(json(permissions.get(i))).append("\"");
            if (i + 1 < permissions.size()) {
                out.append(',');
            }
            out.append('\n');
        }
        return out.toString().stripTrailing();
    }

    /**
     * Builds one object per permission in catalog order, with a comma after every object except
     * the last.
     */
    private static String permissions(SystemAppSpec app) {
        StringBuilder out = new StringBuilder();
        out.append("{\n  \"permissions\": [\n");
        for (int i = 0; i < app.permissions().size(); i++) {
            String permission = app.permissions().get(i);
            // StringBuilder.append(boolean) writes an unquoted true or false, so only
            // storage.local is marked required. Every other permission gets false.
            out.append("    {\"name\":\"").append(json(permission)).append("\",\"required\":").append("storage.local".equals(permission))
                .append(",\"reason\":\"").append(json(reason(app, permission))).append("\"}");
            if (i + 1 < app.permissions().size()) {
                out.append(',');
            }
            out.append('\n');
        }
        out.append("  ]\n}\n");
        return out.toString();
    }

    /**
     * Each permission used in the current catalog has its own case. The default branch produces a
     * generic sentence for any permission name added without one.
     */
    private static String reason(SystemAppSpec app, String permission) {
        return switch (permission) {
            case "storage.local" -> "Store " + app.name() + " data in the app-scoped local database.";
            case "notifications" -> "Show reminders or user-approved system notifications.";
            case "files.read" -> "Read files selected by the user for " + app.name() + ".";
            case "files.write" -> "Write exports, backups, or media selected by the user.";
            case "network" -> "Connect only when the user requests online data.";
            case "clipboard.read" -> "Read clipboard after direct user action.";
            case "clipboard.write" -> "Copy user-selected content.";
            case "calendar.read" -> "Read approved calendar events.";
            case "calendar.write" -> "Create or update approved calendar events.";
            case "microphone" -> "Record audio only after user starts recording.";
            case "device" -> "Read coarse device status for local UI.";
            case "system.bars" -> "Adjust system bar presentation for MelsarenOS settings.";
            default -> "Use " + permission + " only after user approval.";
        };
    }

    /**
     * The app id forms the law id, for example "law.one.nextera.tasks". The app name fills both
     * the title and article A1, so it is passed twice.
     */
    private static String law(SystemAppSpec app) {
        return """
            {
              "id": "law.%s",
              "version": "1.0.0",
              "title": "%s App Law",
              "articles": [
                {"id":"A1","type":"right","text":"User owns all %s data stored on this device."},
                {"id":"A2","type":"obligation","text":"The app must work offline for core local workflows."},
                {"id":"A3","type":"obligation","text":"Import, export, backup, and restore actions must be user initiated."},
                {"id":"A4","type":"evidence","text":"Important local actions should emit OpenLogs with TPS timestamps."}
              ]
            }
            """.formatted(json(app.appId()), json(app.name()), json(app.name()));
    }

    /**
     * The seven placeholders are filled in order: title, data-app-id, data-app-name, heading,
     * summary, and the two section labels. Every value is HTML-escaped because it lands in element
     * text or a double-quoted attribute. app.js reads the app identity back from the two body data
     * attributes.
     */
    private static String indexHtml(SystemAppSpec app) {
        return """
            <!doctype html>
            <html lang="en">
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1">
              <meta name="theme-color" content="#c0000a">
              <title>%s</title>
              <link rel="stylesheet" href="./styles.css">
              <script defer src="./app.js"></script>
            </head>
            <body data-app-id="%s" data-app-name="%s">
              <main class="app-shell" aria-labelledby="app-title">
                <header class="hero">
                  <p class="eyebrow">MelsarenOS system app</p>
                  <h1 id="app-title">%s</h1>
                  <p>%s</p>
                </header>
                <section class="toolbar" aria-label="%s tools">
                  <button type="button" data-action="new-record">New</button>
                  <button type="button" data-action="export-data">Export</button>
                  <button type="button" data-action="backup-data">Backup</button>
                  <label class="restore-label">Restore <input type="file" data-action="restore-data" accept="application/json"></label>
                  <button type="button" data-action="toggle-theme" aria-pressed="false">Theme</button>
                </section>
                <section class="grid" aria-label="%s workspace">
                  <article class="panel" aria-labelledby="records-title">
                    <h2 id="records-title">Local database</h2>
                    <ul id="records" tabindex="0" aria-live="polite"></ul>
                  </article>
                  <article class="panel" aria-labelledby="logs-title">
                    <h2 id="logs-title">OpenLogs</h2>
                    <ol id="logs" tabindex="0" aria-live="polite"></ol>
                  </article>
                </section>
              </main>
            </body>
            </html>
            """.formatted(html(app.name()), html(app.appId()), html(app.name()), html(app.name()), html(app.summary()), html(app.name()), html(app.name()));
    }

    /**
     * Returned without formatted() because the text contains a literal "%" (100%), which
     * String.formatted would reject. Light values are the default, a prefers-color-scheme media
     * query switches to dark, and body[data-theme] rules set by the script's theme toggle override
     * both. They win because body's own custom properties take precedence over those inherited
     * from :root.
     */
    private static String stylesCss() {
        return """
            :root {
              color-scheme: light dark;
              --bg: #fff7f7;
              --panel: #ffffff;
              --ink: #161313;
              --muted: #686064;
              --accent: #c0000a;
              --line: rgba(192, 0, 10, 0.18);
            }

            @media (prefers-color-scheme: dark) {
              :root {
                --bg: #080000;
                --panel: #160505;
                --ink: #fff7f7;
                --muted: #c9a9a9;
                --accent: #ff3b30;
                --line: rgba(255, 59, 48, 0.28);
              }
            }

            body[data-theme="light"] {
              color-scheme: light;
              --bg: #fff7f7;
              --panel: #ffffff;
              --ink: #161313;
              --muted: #686064;
              --accent: #c0000a;
              --line: rgba(192, 0, 10, 0.18);
            }

            body[data-theme="dark"] {
              color-scheme: dark;
              --bg: #080000;
              --panel: #160505;
              --ink: #fff7f7;
              --muted: #c9a9a9;
              --accent: #ff3b30;
              --line: rgba(255, 59, 48, 0.28);
            }

            * {
              box-sizing: border-box;
            }

            body {
              margin: 0;
              background: var(--bg);
              color: var(--ink);
              font-family: Inter, Roboto, Arial, sans-serif;
              letter-spacing: 0;
            }

            button,
            input {
              font: inherit;
            }

            .app-shell {
              width: min(100%, 980px);
              min-height: 100vh;
              margin: 0 auto;
              padding: 24px;
              display: grid;
              gap: 18px;
            }

            .hero,
            .panel,
            .toolbar {
              border: 1px solid var(--line);
              background: var(--panel);
              border-radius: 8px;
            }

            .hero,
            .panel {
              padding: 18px;
            }

            .eyebrow,
            h2 {
              color: var(--accent);
              text-transform: uppercase;
              font-size: 12px;
              font-weight: 800;
            }

            h1 {
              margin: 4px 0 8px;
              font-size: clamp(32px, 8vw, 64px);
            }

            p {
              color: var(--muted);
              margin: 0;
            }

            .toolbar {
              display: flex;
              flex-wrap: wrap;
              gap: 10px;
              padding: 10px;
            }

            button,
            .restore-label {
              min-height: 40px;
              border: 1px solid var(--line);
              background: transparent;
              color: var(--ink);
              border-radius: 6px;
              padding: 0 12px;
              display: inline-grid;
              place-items: center;
            }

            input[type="file"] {
              inline-size: 1px;
              block-size: 1px;
              opacity: 0;
              position: absolute;
            }

            .grid {
              display: grid;
              grid-template-columns: repeat(2, minmax(0, 1fr));
              gap: 18px;
            }

            li {
              margin: 8px 0;
            }

            :focus-visible {
              outline: 3px solid var(--accent);
              outline-offset: 3px;
            }

            @media (max-width: 720px) {
              .app-shell {
                padding: 14px;
              }

              .grid {
                grid-template-columns: 1fr;
              }
            }
            """;
    }

    /**
     * The same script ships in every package and takes its app identity only from the body data
     * attributes. Records and logs live in localStorage under "<appId>:local-db" and
     * "<appId>:openlogs". load falls back to the default on a missing key or malformed JSON.
     * Stored logs are capped at 40 entries, newest first, and 10 are rendered. On boot, an empty
     * database gets one record before the ready log is written.
     */
    private static String appJs() {
        // New record titles count from the current size: with two records, the next is "<name>
        // item 3". Export only copies JSON to the clipboard and does nothing without the clipboard
        // API. Backup writes to "<appId>:backup" in localStorage. Restore replaces records with
        // the file's array, or with an empty list when it has none, and keeps the current logs if
        // the file has no log array. The theme toggle goes to dark from an unset theme. Ctrl+N and
        // Ctrl+E mirror the New and Export buttons.
        return """
            (() => {
              const body = document.body;
              const appId = body.dataset.appId;
              const appName = body.dataset.appName;
              const records = document.querySelector('#records');
              const logs = document.querySelector('#logs');
              const dbKey = `${appId}:local-db`;
              const logKey = `${appId}:openlogs`;

              const tps = () => `tps://T:${new Date().toISOString()}`;

              const load = (key, fallback) => {
                try {
                  return JSON.parse(localStorage.getItem(key) || JSON.stringify(fallback));
                } catch (error) {
                  return fallback;
                }
              };

              const save = (key, value) => localStorage.setItem(key, JSON.stringify(value));

              let db = load(dbKey, []);
              let openlogs = load(logKey, []);

              const log = (type, detail) => {
                openlogs.unshift({ type, detail, tps: tps(), at: new Date().toISOString() });
                openlogs = openlogs.slice(0, 40);
                save(logKey, openlogs);
                render();
              };

              const render = () => {
                records.innerHTML = '';
                db.forEach((item) => {
                  const li = document.createElement('li');
                  li.textContent = `${item.title} - ${item.tps}`;
                  records.appendChild(li);
                });
                logs.innerHTML = '';
                openlogs.slice(0, 10).forEach((item) => {
                  const li = document.createElement('li');
                  li.textContent = `${item.type} - ${item.tps}`;
                  logs.appendChild(li);
                });
              };

              const addRecord = () => {
                const item = { id: crypto.randomUUID(), title: `${appName} item ${db.length + 1}`, tps: tps() };
                db.unshift(item);
                save(dbKey, db);
                log(`${appId}.record.created`, item.id);
              };

              const exportData = () => {
                const payload = JSON.stringify({ appId, exportedAt: new Date().toISOString(), records: db, openlogs }, null, 2);
                if (!navigator.clipboard) return;
                navigator.clipboard.writeText(payload)
                  .then(() => log(`${appId}.data.exported`, `${payload.length} bytes`))
                  .catch(() => {});
              };

              const backupData = () => {
                save(`${appId}:backup`, { records: db, openlogs, tps: tps() });
                log(`${appId}.backup.created`, `${db.length} records`);
              };

              const restoreData = async (file) => {
                if (!file) return;
                const payload = JSON.parse(await file.text());
                db = Array.isArray(payload.records) ? payload.records : [];
                openlogs = Array.isArray(payload.openlogs) ? payload.openlogs : openlogs;
                save(dbKey, db);
                save(logKey, openlogs);
                log(`${appId}.backup.restored`, file.name);
              };

              const toggleTheme = (button) => {
                const next = body.dataset.theme === 'dark' ? 'light' : 'dark';
                body.dataset.theme = next;
                button.setAttribute('aria-pressed', String(next === 'dark'));
                log(`${appId}.theme.changed`, next);
              };

              document.addEventListener('click', (event) => {
                const action = event.target?.dataset?.action;
                if (action === 'new-record') addRecord();
                if (action === 'export-data') exportData();
                if (action === 'backup-data') backupData();
                if (action === 'toggle-theme') toggleTheme(event.target);
              });

              document.addEventListener('change', (event) => {
                if (event.target?.dataset?.action === 'restore-data') restoreData(event.target.files?.[0]);
              });

              document.addEventListener('keydown', (event) => {
                if (event.ctrlKey && event.key.toLowerCase() === 'n') {
                  event.preventDefault();
                  addRecord();
                }
                if (event.ctrlKey && event.key.toLowerCase() === 'e') {
                  event.preventDefault();
                  exportData();
                }
              });

              if (!db.length) addRecord();
              log(`${appId}.offline.ready`, 'local package boot');
              render();
            })();
            """;
    }

    /**
     * Only the app id and name vary. The table and feature lists are identical for every app.
     */
    private static String seedJson(SystemAppSpec app) {
        return """
            {
              "appId": "%s",
              "name": "%s",
              "offline": true,
              "tables": ["records", "openlogs", "backups"],
              "features": ["local-database", "tps-timestamps", "import-export", "backup-restore"]
            }
            """.formatted(json(app.appId()), json(app.name()));
    }

    /**
     * The requiredForOffline paths mirror the app/ entries put in writePackage, so renaming or
     * removing one of those entries means editing this list too.
     */
    private static String offlineJson(SystemAppSpec app) {
        return """
            {
              "cache": "local-package",
              "entry": "app/index.html",
              "requiredForOffline": [
                "app/index.html",
                "app/styles.css",
                "app/app.js",
                "app/data/seed.json"
              ],
              "appId": "%s"
            }
            """.formatted(json(app.appId()));
    }

    /**
     * Null or blank input falls back to ~nextera. Other input is trimmed and lowercased, then must
     * be a tilde, a letter, and 1 to 63 more letters, digits, '_', '.' or '-', for 3 to 65
     * characters in all. "  ~MyLab " becomes "~mylab". "~a" and "nextera" are rejected, and the
     * error message shows the raw input.
     */
    private static String normalizePublisher(String publisher) {
        String normalized = publisher == null || publisher.isBlank() ? "~nextera" : publisher.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("~[a-z][a-z0-9_.-]{1,63}")) {
            throw new CliException("Invalid publisher SoftID: " + publisher);
        }
        return normalized;
    }

    private static SystemAppSpec app(String slug, String appId, String name, String summary, List<String> permissions) {
        // List.copyOf gives each spec an unmodifiable permission list and throws on null elements.
        return new SystemAppSpec(slug, appId, name, summary, List.copyOf(permissions));
    }

    /**
     * Backslashes must be doubled first. Otherwise the backslashes inserted for quotes and control
     * characters would be doubled again. With this order, a"b becomes a\"b, and null becomes an
     * empty string.
     */
    private static String json(String value) {
        return (value == null ? "" : value)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t");
    }

    /**
     * '&' must be replaced first so that the entities produced by later replacements are not
     * escaped again, which would turn "<" into "&amp;lt;". Escaping double quotes covers the
     * double-quoted attributes in indexHtml.
     */
    private static String html(String value) {
        return (value == null ? "" : value)
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /**
     * Immutable description of one catalog app. Instances come only from app(), which copies the
     * permission list.
     */
    private record SystemAppSpec(String slug, String appId, String name, String summary, List<String> permissions) {
    }
}
