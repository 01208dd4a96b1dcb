/*
 * Entry point of a command-line tool: main wraps the raw arguments, takes the working directory as
 * the root, and hands both to run. run either prints help, prints the version, or dispatches on
 * the first argument to a static entry method of a command class. A CliException thrown anywhere
 * below run is caught in main and becomes an error line on standard error plus a process exit with
 * the exception's code; other exception types are not caught here. version() feeds both the
 * version command and the help banner, and alias() rewrites the argument list so that one
 * top-level word can stand for another command's subcommand.
 */
package io.melsaren.cli;

import java.nio.file.Path;

/**
 * Final, with a private constructor and only static members, so the class serves purely as a
 * holder for the entry point and its helpers and is never instantiated.
 */
public final class Main {
    private Main() {}

    /**
     * main does no parsing of its own; every interpretation of the words happens in run and the
     * command classes it calls.
     */
    public static void main(String[] rawArgs) {
        // Built before the try block, so anything thrown while constructing Args bypasses the
        // CliException handler below and is not mapped to an exit code.
        Args args = new Args(rawArgs);
        try {
            // The working directory, made absolute and normalized, becomes the root every command
            // resolves paths against.
            run(Path.of("").toAbsolutePath().normalize(), args);
        } catch (CliException e) {
            // Errors go to standard error with a fixed "error: " prefix, which keeps standard
            // output free for command results and the help and version text.
            System.err.println("error: " + e.getMessage());
            // The exit status comes from the exception itself, so each command chooses its own
            // failure code. On success main simply returns and no explicit exit call is made.
            System.exit(e.exitCode());
        }
    }

    /**
     * Takes the root directory as a parameter instead of reading it, so any directory can be
     * passed in. Every handler receives the full argument list unchanged, command word included,
     * so a handler sees its subcommand at index 1. When an alias was typed, index 0 holds the
     * alias, for example "new" rather than "create".
     */
    static void run(Path cwd, Args args) {
        // Help is printed only for no arguments or a lone help flag. With more arguments the first
        // one is dispatched, so "melsaren build --help" reaches the build command instead.
        if (args.size() == 0 || (args.size() == 1 && (args.has("--help") || args.has("-h")))) {
            // The help text is built and printed on each call, and it includes the version
            // resolved at that moment.
            help();
            // Returning here means the switch, which reads the first argument, is never reached
            // with an empty list.
            return;
        }
        // Several commands accept aliases ("new", "g", "screenshot", "developer-mode",
        // "javelleflow"). Adding a case here should go with a matching usage line in help().
        switch (args.get(0)) {
            // Both spellings reach the same method with the typed word still at index 0, so
            // CreateCommand cannot rely on that slot holding "create".
            case "create", "new" -> CreateCommand.run(cwd, args);
            // "g" is a single-letter alias; the match is on the exact whole word, so other words
            // starting with g are not affected.
            case "generate", "g" -> GenerateCommand.run(cwd, args);
            case "mode" -> ModeCommand.run(cwd, args);
            case "module" -> ModuleCommand.run(cwd, args);
            case "ui" -> UiCommand.run(cwd, args);
            case "icon" -> IconCommand.run(cwd, args);
            case "font" -> FontCommand.run(cwd, args);
            case "extras" -> ExtrasCommand.run(cwd, args);
            case "npm" -> NpmCommand.run(cwd, args);
            case "build" -> BuildCommand.run(cwd, args);
            case "native" -> NativeCommand.run(cwd, args);
            // Four top-level words share one class through separate static methods: packaging,
            // signing, verifying and installing are not subcommands of a common "package" word.
            case "package" -> PackageCommand.packageProject(cwd, args);
            case "sign" -> PackageCommand.sign(cwd, args);
            case "verify" -> PackageCommand.verify(cwd, args);
            // install is a top-level word dispatched to PackageCommand, while "store install" goes
            // through StoreCommand instead; the help text lists both paths.
            case "install" -> PackageCommand.install(cwd, args);
            // "publish" is shorthand for "store publish": the arguments are rewritten so
            // StoreCommand sees the same shape either way.
            case "publish" -> StoreCommand.run(cwd, alias("store", "publish", args));
            // The singular and plural forms behave identically, since both cases call the same
            // handler with the arguments untouched.
            case "screenshots", "screenshot" -> ScreenshotsCommand.run(cwd, args);
            // law and permissions are two entry methods of the same class, parallel to the
            // PackageCommand group above.
            case "law" -> PackageMetadataCommand.law(cwd, args);
            case "permissions" -> PackageMetadataCommand.permissions(cwd, args);
            case "apps" -> AppsCommand.run(cwd, args);
            // "system-apps" and "apps" are separate cases with separate handlers. Case labels
            // compare whole strings, so neither word can capture the other.
            case "system-apps" -> SystemAppsCommand.run(cwd, args);
            // This case and the "publish" shorthand end up in the same handler, one with the
            // original arguments and one with the rewritten list built by alias().
            case "store" -> StoreCommand.run(cwd, args);
            case "axis" -> AxisCommand.run(cwd, args);
            case "softid" -> SoftIdCommand.run(cwd, args);
            case "tickauth" -> TickAuthCommand.run(cwd, args);
            case "whisper" -> WhisperCommand.run(cwd, args);
            case "team" -> TeamCommand.run(cwd, args);
            case "roadmap" -> RoadmapCommand.run(cwd, args);
            // "developer-mode" is the long form of "devmode"; both words are passed on to the
            // handler as typed.
            case "devmode", "developer-mode" -> DeveloperModeCommand.run(cwd, args);
            // "dev" and "devtools" are distinct labels because matching is on the exact string,
            // never on a prefix.
            case "dev" -> DevCommand.run(cwd, args);
            case "devtools" -> DevToolsCommand.run(cwd, args);
            // "javelleflow" is an alternative spelling for flow. The help text lists only "flow".
            case "flow", "javelleflow" -> FlowCommand.run(cwd, args);
            case "doctor" -> DoctorCommand.run(cwd, args);
            case "test" -> TestCommand.run(cwd, args);
            case "demo" -> DemoCommand.run(cwd, args);
            case "add" -> AddCommand.run(cwd, args);
            case "plugin" -> PluginCommand.run(cwd, args);
            case "android" -> AndroidCommand.run(cwd, args);
            // This handler and the one for "agents" are not named as Command classes, but they
            // share the same run(cwd, args) signature and receive the same full argument list.
            case "ai" -> AiScaffolder.run(cwd, args);
            case "jvl" -> JvlCommand.run(cwd, args);
            case "mvc" -> MvcDemoCommand.run(cwd, args);
            case "quorium" -> QuoriumCommand.run(cwd, args);
            // Arguments after "agents" are still passed through, and the handler decides whether
            // to use them.
            case "agents" -> AgentsMdGenerator.run(cwd, args);
            // The version flags are matched only as the first argument, so "--version" after
            // another command goes to that command.
            case "version", "--version", "-v" -> System.out.println("Melsaren " + version());
            // The unknown word is echoed back so a typo is visible in the error line.
            default -> throw new CliException("Unknown command '" + args.get(0) + "'. Run: melsaren --help");
        }
    }

    /**
     * Resolution order is: the melsaren.version system property, then the MELSAREN_VERSION
     * environment variable, then the jar manifest's Implementation-Version, then the fixed
     * default. Blank or whitespace-only values count as unset.
     */
    static String version() {
        // The empty-string default means trim() never sees null. An unset property and one set to
        // spaces both fall through to the next source.
        String propertyVersion = System.getProperty("melsaren.version", "").trim();
        if (!propertyVersion.isEmpty()) {
            // The trimmed value is returned, so -Dmelsaren.version=" 2.0 " yields "2.0".
            return propertyVersion;
        }
        // getOrDefault on the environment map plays the same null-avoiding role as the property
        // default. For example, MELSAREN_VERSION set to three spaces trims to empty and the
        // manifest is consulted next.
        String envVersion = System.getenv().getOrDefault("MELSAREN_VERSION", "").trim();
        if (!envVersion.isEmpty()) {
            return envVersion;
        }
        // This is null when the class is loaded from a directory or a jar whose manifest has no
        // Implementation-Version.
        String implementationVersion = Main.class.getPackage().getImplementationVersion();
        // isBlank rejects a whitespace-only manifest entry, but unlike the two sources above the
        // value is not trimmed, so surrounding spaces in the manifest are returned as they are.
        if (implementationVersion != null && !implementationVersion.isBlank()) {
            return implementationVersion;
        }
        // This is the fixed fallback when none of the three sources gives a non-blank value, for
        // example when the code runs from compiled classes with neither the property nor the
        // variable set.
        return "0.1.0";
    }

    /**
     * The text block goes through String.formatted, so its single %s receives the version. Any
     * literal percent sign added to this text must be written as %%.
     */
    private static void help() {
        // Indentation is stripped relative to the closing delimiter, which sits at the same depth
        // as the text, so "Melsaren CLI" starts in column 0 and the usage lines are indented by
        // two spaces. The block ends with a newline of its own and println adds another, which
        // leaves a blank line at the end of the output.
        System.out.println("""
                Melsaren CLI %s

                Usage:
                  melsaren create <app-name> [--package <package>] [--jvl|--template <id>] [--sample <id>] [--from <ref>]
                  melsaren create --list-templates
                  melsaren dev [--mode <mode>] [--port <port>] [--check] [--no-open] [--no-hot-reload]
                  melsaren devtools [open|serve|runtime|export] [...]
                  melsaren flow [open|serve] [--port <port>] [--ai-endpoint <url>]
                  melsaren doctor [--strict]
                  melsaren test [--skip-maven] [--skip-jvl] [--skip-runtime] [--smoke]
                  melsaren test checklist [--json] [--output < file>]
                  melsaren test performance [--package <file.jvlpkg>] [--bridge-smoke] [--json] [--output < file>]
                  melsaren test offline [--package <file.jvlpkg>] [--store <dir>] [--app-id <id>] [--json] [--output < file>]
                  melsaren build [--mode <mode|all>] [--skip-maven]
                  melsaren native <list|doctor|coverage|css|export|build|smoke|run> [...]
                  melsaren package [--output <file.jvlpkg>] [--publisher <~softid>] [--force]
                  melsaren sign <file.jvlpkg> [--publisher <~softid>] [--store <dir> --kind <publisher|developer|app-signing>|--key < file>] [--output <file.jvlpkg>]
                  melsaren verify <file.jvlpkg>
                  melsaren install <file.jvlpkg> [--store <dir>|--device <emulator|usb|serial>] [--force] [--dev-mode] [--tps <uri>]
                  melsaren publish <file.jvlpkg> [--catalog <dir>]
                  melsaren screenshots generate [--routes /,/settings] [--sizes phone,tablet,desktop]
                  melsaren law validate [file|file.jvlpkg]
                  melsaren permissions check [manifest.json|file.jvlpkg]
                  melsaren apps <list|update|enable|disable|rollback|uninstall|openlogs|data|permissions|law|ota> [...]
                  melsaren system-apps <list|package> [--output <dir>] [--app <id|slug>]
                  melsaren store <publish|list|categories|search|show|developer|review|download|install|update|rollback|remove|rate|report> [...]
                  melsaren axis run <intent.json|-> [--store <dir>] [--catalog <dir>] [--actor <id>] [--tps <uri>]
                  melsaren softid <register|bind|sign|verify|card|recovery|guardian|identities|switch|current|developer|list|trust|revoke> [...]
                  melsaren tickauth <issue|verify|revoke|list> [...]
                  melsaren whisper <mvp|send|thread|drop|keep|rule|inbox|space|sync|quota|search> [...]
                  melsaren team structure [--json] [--output < file>]
                  melsaren roadmap 90-day [--json] [--output < file>]
                  melsaren devmode <status|enable|disable|install|webview-debugging|console|bridge-calls|openlogs|simulate|reload|clear-cache|report> [...]
                  melsaren demo <list|build|dev|workspace|run|jvl> [...]
                  melsaren generate <page|component|store|service|boot|layout|module> <name>
                  melsaren mode <add|list|routing> [name|all]
                  melsaren module <list|enable|disable> [name]
                  melsaren add <preset|module|font|icons|store> [name] [...options]
                  melsaren npm <init|add|wrapper> [...]
                  melsaren plugin <list|add|doctor|create> [...]
                  melsaren android demo [...]
                  melsaren ui <add|remove|preset|theme> ...
                  melsaren icon <generate|add|set|list> ...
                  melsaren font <add|set|self-host> ...
                  melsaren extras <list|animations|add> ...
                  melsaren ai <prompt>
                  melsaren ai <plan|capabilities|safety|law|manifest|draft> [...]
                  melsaren jvl [<dir>] [--check] [--strict]
                  melsaren jvl demo
                  melsaren mvc demo [--secure|--spring-fabric]
                  melsaren quorium demo
                  melsaren agents

                Examples:
                  melsaren create my-app --package app
                  melsaren create my-jvl-app --jvl --package app
                  melsaren create my-startup --template startup
                  melsaren create my-studio --template studio
                  melsaren create my-dashboard --template dashboard
                  melsaren create my-notes --sample notes
                  melsaren create my-music --sample music
                  melsaren create my-app --from gh:melsaren/starter-dashboard
                  melsaren create my-app --from gh:melsaren/templates --from-subpath ecommerce
                  melsaren create --list-templates
                  melsaren dev
                  melsaren dev --port 8080
                  melsaren dev --check
                  melsaren devtools
                  melsaren devtools open --demo-runtime
                  melsaren devtools open --studio melsaren --demo-runtime
                  melsaren devtools open --ws ws://127.0.0.1:8098/devtools --token local
                  melsaren devtools export --output debug-report.zip
                  melsaren flow --port 8097 --no-open
                  melsaren flow --ai-endpoint http://127.0.0.1:11434/api/melsaren
                  melsaren doctor
                  melsaren test
                  melsaren test checklist --output phase19-testing.md
                  melsaren test performance --bridge-smoke --output phase20-performance.md
                  melsaren test offline --package app.jvlpkg --output phase21-offline.md
                  melsaren ai safety --output phase22-ai.md
                  melsaren ai plan "create a task app" --app-id one.nextera.tasks
                  melsaren team structure --output phase23-team.md
                  melsaren roadmap 90-day --output first-90-days.md
                  melsaren demo build spa --clean
                  melsaren demo build all --clean
                  melsaren demo dev --port 8080
                  melsaren demo workspace --port 8094
                  melsaren demo jvl dev --port 8080
                  melsaren generate page Dashboard
                  melsaren generate module billing
                  melsaren module enable billing
                  melsaren mode add all
                  melsaren mode add ios
                  melsaren build --mode ios
                  melsaren build --mode web --skip-maven
                  melsaren build --mode desktop
                  melsaren native list
                  melsaren native coverage
                  melsaren native css android --strict
                  melsaren native export android
                  melsaren native export ios
                  melsaren native export desktop
                  melsaren native export ubuntu-touch
                  melsaren native export windows-mobile
                  melsaren native build android --skip-maven
                  melsaren native smoke
                  melsaren native smoke android --apk
                  melsaren native run desktop --dry-run
                  melsaren package --publisher ~developer
                  melsaren sign target/melsaren/packages/dev.melsaren.my_app-1.0.0.jvlpkg --publisher ~developer --store .melsaren/runtime --kind publisher
                  melsaren verify target/melsaren/packages/dev.melsaren.my_app-1.0.0.jvlpkg
                  melsaren install target/melsaren/packages/dev.melsaren.my_app-1.0.0.jvlpkg --store .melsaren/runtime --dev-mode
                  melsaren install target/melsaren/packages/dev.melsaren.my_app-1.0.0.jvlpkg --device emulator --dev-mode
                  melsaren publish target/melsaren/packages/dev.melsaren.my_app-1.0.0.jvlpkg --catalog .melsaren/store
                  melsaren screenshots generate --sizes phone,desktop --force
                  melsaren law validate
                  melsaren permissions check
                  melsaren apps list --store .melsaren/runtime
                  melsaren system-apps package --output target/melsaren/system-apps --force
                  melsaren apps openlogs --store .melsaren/runtime --tail 20
                  melsaren apps data export one.nextera.thoughts --store .melsaren/runtime --output thoughts-data.json
                  melsaren apps permissions grant one.nextera.thoughts 1.0.0 storage.local --store .melsaren/runtime
                  melsaren store publish target/melsaren/packages/dev.melsaren.my_app-1.0.0.jvlpkg --catalog .melsaren/store
                  melsaren store install dev.melsaren.my_app --catalog .melsaren/store --runtime-store .melsaren/runtime --dev-mode
                  melsaren axis run axis-note.json --store .melsaren/runtime --actor ~local
                  melsaren softid register ~developer --kind developer --trusted --store .melsaren/runtime
                  melsaren softid bind ~developer --kind developer --store .melsaren/runtime
                  melsaren softid bind ~avery --kind user --device AveryPixel --store .melsaren/runtime
                  melsaren softid card ~avery --kind user --store .melsaren/runtime
                  melsaren softid switch ~avery --kind user --store .melsaren/runtime
                  melsaren softid developer enable ~developer --store .melsaren/runtime
                  melsaren softid recovery issue ~avery --kind user --store .melsaren/runtime
                  melsaren softid guardian add ~avery --kind user --guardian ~family --store .melsaren/runtime
                  melsaren tickauth issue ~developer developer.mode --ttl 30m --store .melsaren/runtime
                  melsaren whisper mvp --output phase24-whisper.md
                  melsaren whisper send --from ~avery --to ~team --body "launcher ready" --store .melsaren/runtime
                  melsaren whisper space create --owner ~team --name "Launch Room" --store .melsaren/runtime
                  melsaren whisper sync pending --store .melsaren/runtime
                  melsaren whisper quota show --owner ~team --store .melsaren/runtime
                  melsaren whisper search --owner ~team --query launcher --store .melsaren/runtime
                  melsaren devmode enable --subject ~developer --ttl 30m --webview-debugging --store .melsaren/runtime
                  melsaren devmode report --store .melsaren/runtime --output runtime-report.json
                  melsaren mode routing web history --fallback
                  melsaren mode routing web hash
                  melsaren mode routing web anchor
                  melsaren ui add
                  melsaren ui preset material
                  melsaren ui theme color brand "#7c3aed"
                  melsaren extras add animations
                  melsaren font add Roboto --weights 400,500,700 --self-host
                  melsaren icon generate app.dev.melsaren.my_app --force
                  melsaren icon set material-symbols-rounded
                  melsaren plugin list
                  melsaren plugin add gps camera qr-scanner
                  melsaren plugin doctor
                  melsaren plugin create payments --platforms android,ios,windows,ubuntu-touch
                  melsaren android demo --app-dir target/melsaren-demo/mobile-apk-app
                  melsaren jvl src/main/resources
                  melsaren mvc demo --secure
                  melsaren mvc demo --spring-fabric
                  melsaren quorium demo --port 8097
                """.formatted(version()));
    }

    /**
     * Builds a new argument list with the first argument replaced by two words. For example,
     * ["publish", "app.jvlpkg", "--catalog", "dir"] (size 4) becomes ["store", "publish",
     * "app.jvlpkg", "--catalog", "dir"] (size 5). Needs at least one argument, or values[1] is out
     * of bounds. The only caller is the "publish" case, which guarantees that.
     */
    private static Args alias(String command, String subcommand, Args args) {
        // The new array is one element longer than the input, because one word is replaced by two.
        // With four input arguments this gives length 5.
        String[] values = new String[args.size() + 1];
        // The first slot gets the command word that run would dispatch on if this list were passed
        // back through the switch.
        values[0] = command;
        // The second slot gets the subcommand, which is where command handlers expect it, as
        // described for run.
        values[1] = subcommand;
        // Starts at 1 because argument 0, the alias word, is replaced by the two new words.
        for (int i = 1; i < args.size(); i++) {
            // Each remaining argument moves up one position. With the example above, i = 1 copies
            // "app.jvlpkg" into values[2], and i = 3 copies "dir" into values[4], the last slot.
            values[i + 1] = args.get(i);
        }
        // A fresh Args is built from the new array. The caller's Args is only read through get, so
        // the original list is left as it was.
        return new Args(values);
    }
}
