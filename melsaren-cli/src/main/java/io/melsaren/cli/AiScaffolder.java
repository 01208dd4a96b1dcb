/*
 * Implements the ai subcommand. run normalizes the first word and sends it to report, plan, law,
 * manifest, draft or request; any other word is treated as the start of a free-text prompt. Plan,
 * law, manifest and draft first pass the prompt to the assistant runtime through
 * MelsarenAssistantManager, bound to a store directory, with law, manifest and draft using the
 * preview helper. They then emit JSON or Markdown, either to stdout or to the --output file via
 * writeOrPrint. Request instead requires a project root and records a timestamped JSON file under
 * .melsaren/ai. All JSON is assembled by hand, and every free-text value passes through quote for
 * escaping.
 */
package io.melsaren.cli;

import io.melsaren.runtime.assistant.MelsarenAssistantAction;
import io.melsaren.runtime.assistant.MelsarenAssistantActionType;
import io.melsaren.runtime.assistant.MelsarenAssistantManager;
import io.melsaren.runtime.assistant.MelsarenAssistantPolicy;
import io.melsaren.runtime.assistant.MelsarenAssistantReport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/** {@code melsaren ai} — assistant reports, preview-only action requests and generated Law, manifest and draft files. */
final class AiScaffolder {

    private AiScaffolder() {}

    static void run(Path cwd, Args parsed) {
        List<String> positional = parsed.positionalFrom(1);
        // With no words after the subcommand, help is printed rather than failing.
        if (parsed.has("--help") || parsed.has("-h") || positional.isEmpty()) {
            help();
            return;
        }
        // Only the selector word is normalized. The default branch receives the untouched
        // positional list, so prompt words keep their original spelling.
        String target = NameStyle.kebab(positional.get(0));
        try {
            switch (target) {
                case "capabilities", "safety", "report", "checklist", "phase22", "phase-22" ->
                        report(cwd, parsed);
                case "plan", "preview" -> plan(cwd, parsed, positional);
                case "law" -> law(cwd, parsed, positional);
                case "manifest" -> manifest(cwd, parsed, positional);
                case "draft" -> draft(cwd, parsed, positional);
                // "request" is dropped as a keyword. Any other unknown first word stays part of the
                // prompt, so "melsaren ai fix login" records "fix login".
                case "request" -> request(cwd, parsed, positional.subList(1, positional.size()));
                default -> request(cwd, parsed, positional);
            }
        } catch (IllegalArgumentException | IllegalStateException failure) {
            throw new CliException(failure.getMessage());
        }
    }

    private static void report(Path cwd, Args parsed) {
        MelsarenAssistantReport report = MelsarenAssistantReport.standard();
        writeOrPrint(cwd, parsed, parsed.has("--json") ? report.toJson() : report.toMarkdown(), "AI assistant report");
    }

    private static void plan(Path cwd, Args parsed, List<String> positional) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren ai plan <prompt> [--app-id <id>] [--store <dir>] [--json] [--output < file>]");
        }
        // Prompt words are rejoined with single spaces, so spacing between shell arguments is not
        // preserved.
        String prompt = String.join(" ", positional.subList(1, positional.size()));
        // A relative --store is resolved under cwd and an absolute one is used as given. The
        // default is .melsaren/runtime, and the result is normalized so the path printed in the
        // Markdown is absolute.
        Path store = cwd.resolve(parsed.option("--store", ".melsaren/runtime")).toAbsolutePath().normalize();
        // An absent --app-id is sent as an empty string, and the context argument is always the
        // empty JSON object "{}".
        MelsarenAssistantAction action = MelsarenAssistantManager.at(store).plan(prompt, parsed.option("--app-id", ""), "{}");
        String output = parsed.has("--json") ? action.toJson() : actionMarkdown(action, store);
        writeOrPrint(cwd, parsed, output, "cMate action preview");
    }

    private static void law(Path cwd, Args parsed, List<String> positional) {
        // A blank value counts as missing, so --app-id "" fails with the usage message.
        String appId = required(parsed, "--app-id", "Usage: melsaren ai law --app-id <id> --name <name> [--output < file>]");
        String appName = required(parsed, "--name", "Usage: melsaren ai law --app-id <id> --name <name> [--output < file>]");
        String prompt = positional.size() > 1
                ? String.join(" ", positional.subList(1, positional.size()))
                : "Generate Law file for " + appName;
        // The returned action is not used. Because this call comes before the JSON is built, a
        // runtime rejection stops the command before anything is printed or written.
        preview(cwd, parsed, MelsarenAssistantActionType.GENERATE_LAW_FILE, prompt, appId);
        String json = lawJson(appId, appName, parsed.option("--version", "1.0.0"));
        writeOrPrint(cwd, parsed, json, "Law file");
    }

    private static void manifest(Path cwd, Args parsed, List<String> positional) {
        String appId = required(parsed, "--app-id", "Usage: melsaren ai manifest --app-id <id> --name <name> [--output < file>]");
        String appName = required(parsed, "--name", "Usage: melsaren ai manifest --app-id <id> --name <name> [--output < file>]");
        String prompt = positional.size() > 1
                ? String.join(" ", positional.subList(1, positional.size()))
                : "Generate manifest for " + appName;
        preview(cwd, parsed, MelsarenAssistantActionType.GENERATE_MANIFEST, prompt, appId);
        // Defaults when omitted: version 1.0.0, publisher ~local, permissions storage.local.
        String json = manifestJson(appId, appName,
                parsed.option("--version", "1.0.0"),
                parsed.option("--publisher", "~local"),
                parsed.option("--permissions", "storage.local"));
        writeOrPrint(cwd, parsed, json, "manifest file");
    }

    private static void draft(Path cwd, Args parsed, List<String> positional) {
        if (positional.size() < 3) {
            throw new CliException("Usage: melsaren ai draft <name> <idea> [--app-id <id>] [--output < file>]");
        }
        String name = NameStyle.kebab(positional.get(1));
        String idea = String.join(" ", positional.subList(2, positional.size()));
        String appId = parsed.option("--app-id", "app." + name.replace('-', '.'));
        preview(cwd, parsed, MelsarenAssistantActionType.CONVERT_IDEA_TO_APP_DRAFT, idea, appId);
        String draft = draftJson(appId, name, idea);
        String output = parsed.option("--output", "");
        // Unlike writeOrPrint, the draft is never printed by default. It goes to
        // .melsaren/ai/drafts/<name>.json under the project root, or under cwd when no root is
        // found.
        if (output.isBlank()) {
            Path root = FileSupport.findProjectRoot(cwd).orElse(cwd.toAbsolutePath().normalize());
            Path out = root.resolve(".melsaren/ai/drafts/" + name + ".json");
            FileSupport.write(out, draft + "\n");
            System.out.println("cMate app draft written -> " + out);
            return;
        }
        writeOrPrint(cwd, parsed, draft, "app draft");
    }

    private static void request(Path cwd, Args parsed, List<String> promptParts) {
        if (promptParts.isEmpty()) {
            throw new CliException("Usage: melsaren ai <prompt>");
        }
        // Unlike plan and draft, recording a request fails outside a project.
        Path root = FileSupport.requireProjectRoot(cwd);
        String prompt = String.join(" ", promptParts);
        Path dir = root.resolve(".melsaren/ai");
        FileSupport.ensureDirectory(dir);
        // Colons from the ISO-8601 instant are replaced with hyphens so the stamp can serve as a
        // file name on file systems that reject colons.
        String stamp = Instant.now().toString().replace(':', '-');
        Path out = dir.resolve(stamp + ".json");
        // This preview goes straight through MelsarenAssistantPolicy, not a store-bound manager,
        // so --store and --confirm do not affect it.
        MelsarenAssistantAction action = MelsarenAssistantPolicy.preview(prompt, parsed.option("--app-id", ""), "{}");
        // String fields are escaped with quote. action.toJson() is spliced in unescaped as a
        // nested object, so it must already be valid JSON.
        String json = "{\"kind\":\"javelle.ai.request\",\"version\":2,\"assistantName\":\""
                + quote("cMate")
                + "\",\"createdAt\":\""
                + quote(Instant.now().toString())
                + "\",\"prompt\":\""
                + quote(prompt)
                + "\",\"project\":\""
                + quote(root.getFileName().toString())
                + "\",\"action\":"
                + action.toJson()
                + ",\"safety\":\"preview-only\"}";
        try {
            Files.writeString(out, json + "\n");
        } catch (Exception exception) {
            throw new CliException("Failed to write AI request: " + exception.getMessage());
        }
        System.out.println("AI request recorded: " + out);
        System.out.println("cMate generated a preview-only request. Hand this file to your assistant of choice.");
    }

    /**
     * Binds the manager to the same store resolution as plan and forwards whether --confirm was
     * given.
     */
    private static MelsarenAssistantAction preview(Path cwd, Args parsed, MelsarenAssistantActionType type, String prompt, String appId) {
        Path store = cwd.resolve(parsed.option("--store", ".melsaren/runtime")).toAbsolutePath().normalize();
        return MelsarenAssistantManager.at(store).preview(type, prompt, appId, "{}", parsed.has("--confirm"));
    }

    private static void writeOrPrint(Path cwd, Args parsed, String content, String label) {
        String output = parsed.option("--output", "");
        // A blank --output means stdout. Otherwise the path is resolved against cwd and exactly
        // one trailing newline is ensured.
        if (output.isBlank()) {
            System.out.println(content);
            return;
        }
        Path target = cwd.resolve(output).toAbsolutePath().normalize();
        FileSupport.write(target, content.endsWith("\n") ? content : content + "\n");
        System.out.println("Wrote " + label + " -> " + target);
    }

    /**
     * The OpenLogs path is computed as openlogs.jsonl inside the store directory; the file is not
     * read or checked here.
     */
    private static String actionMarkdown(MelsarenAssistantAction action, Path store) {
        return "# cMate Action Preview\n\n"
                + "Action: `" + action.type().id() + "`\n\n"
                + "Capability: `" + action.type().capability().id() + "`\n\n"
                + "Status: `" + action.status().id() + "`\n\n"
                + "Confirmation required: `" + action.confirmationRequired() + "`\n\n"
                + "OpenLogs: `" + store.resolve("openlogs.jsonl") + "`\n\n"
                + "Preview:\n\n```json\n" + action.previewJson() + "\n```\n";
    }

    /**
     * All three values are escaped, and the id gets a "law." prefix. stripTrailing drops the text
     * block's final newline, and writeOrPrint adds one back.
     */
    private static String lawJson(String appId, String name, String version) {
        return """
                {
                  "id": "law.%s",
                  "version": "%s",
                  "title": "%s Law",
                  "articles": [
                    {
                      "id": "A1",
                      "type": "right",
                      "text": "User owns local data created by this Melsaren app."
                    },
                    {
                      "id": "A2",
                      "type": "obligation",
                      "text": "The app must request clear confirmation before sensitive or destructive actions."
                    },
                    {
                      "id": "A3",
                      "type": "transparency",
                      "text": "Assistant-generated actions must show a preview and be recorded in OpenLogs."
                    }
                  ]
                }
                """.formatted(quote(appId), quote(version), quote(name)).stripTrailing();
    }

    private static String manifestJson(String appId, String appName, String version, String publisher, String permissionsCsv) {
        // Splits on commas, trims each entry and drops blanks, so "storage.local, ,net" becomes
        // [storage.local, net].
        List<String> permissions = List.of(permissionsCsv.split(",")).stream()
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .toList();
        StringBuilder permissionJson = new StringBuilder();
        // Joins the entries as quoted strings separated by ", ". The example above renders as
        // "storage.local", "net", and an empty list leaves the JSON array empty.
        for (int index = 0; index < permissions.size(); index++) {
            if (index > 0) {
                permissionJson.append(", ");
            }
            permissionJson.append('"').append(quote(permissions.get(index))).append('"');
        }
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
                  "softId": "%s",
                  "permissions": [%s],
                  "law": "law.json",
                  "signature": "signature.jws"
                }
                """.formatted(quote(appId), quote(appName), quote(version),
                quote(publisher), quote(publisher), quote(publisher), permissionJson).stripTrailing();
    }

    /**
     * The file list and safety tags are fixed; only appId, name and idea vary, and each is
     * escaped.
     */
    private static String draftJson(String appId, String name, String idea) {
        return "{\"kind\":\"javelle.ai.appDraft\",\"assistantName\":\""
                + quote("cMate")
                + "\",\"appId\":\""
                + quote(appId)
                + "\",\"name\":\""
                + quote(name)
                + "\",\"idea\":\""
                + quote(idea)
                + "\",\"files\":[\"manifest.json\",\"law.json\",\"permissions.json\",\"app/index.html\"],"
                + "\"safety\":[\"preview-required\",\"actions-logged\",\"confirm-sensitive-actions\"]}";
    }

    private static String required(Args parsed, String option, String message) {
        String value = parsed.option(option, "");
        if (value.isBlank()) {
            throw new CliException(message);
        }
        return value;
    }

    /**
     * Null becomes an empty string. Double quote, backslash, newline, carriage return and tab are
     * backslash-escaped (a"b becomes a\"b), and every other character is copied unchanged. The
     * result is meant to go inside surrounding quotes supplied by the caller.
     */
    private static String quote(String value) {
        String safe = value == null ? "" : value;
        // The extra 16 characters of capacity leave room for escape sequences before the builder
        // has to grow.
        StringBuilder out = new StringBuilder(safe.length() + 16);
        for (int index = 0; index < safe.length(); index++) {
            char ch = safe.charAt(index);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(ch);
            }
        }
        return out.toString();
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren ai <prompt>
                  melsaren ai plan <prompt> [--app-id <id>] [--store <dir>] [--json] [--output < file>]
                  melsaren ai capabilities [--json] [--output < file>]
                  melsaren ai safety [--json] [--output < file>]
                  melsaren ai law --app-id <id> --name <name> [--version <version>] [--output < file>]
                  melsaren ai manifest --app-id <id> --name <name> [--permissions <csv>] [--output < file>]
                  melsaren ai draft <name> <idea> [--app-id <id>] [--output < file>]

                cMate records preview-only assistant actions. Sensitive actions such as
                permission grants, installs, messages, and data deletion require explicit
                confirmation and are recorded in OpenLogs.
                """);
    }
}
