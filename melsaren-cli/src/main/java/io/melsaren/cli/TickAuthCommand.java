/*
 * Handles the "tickauth" command. It resolves the grant store, opens a TickAuthManager on it and
 * dispatches the action word to issue, verify, revoke or list. Each action reads its positionals
 * and options, calls the manager once (verify also calls find) and prints plain text or JSON.
 * TickAuthException and IllegalArgumentException are turned into CliException. A verification that
 * fails exits with code 2.
 */
package io.melsaren.cli;

import io.melsaren.runtime.tickauth.TickAuthException;
import io.melsaren.runtime.tickauth.TickAuthGrant;
import io.melsaren.runtime.tickauth.TickAuthManager;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Front end for `melsaren tickauth`: issues, verifies, revokes and lists the time-boxed TickAuth
 * grants kept in the runtime store.
 */
final class TickAuthCommand {
    private TickAuthCommand() {
    }

    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        // A missing action prints help instead of raising an error.
        if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
            help();
            return;
        }
        // A relative --store is resolved against cwd, like softid and devmode.
        Path store = cwd.resolve(args.option("--store", ".melsaren/runtime")).toAbsolutePath().normalize();
        TickAuthManager manager = TickAuthManager.at(store);
        // Each action accepts aliases: issue/grant, verify/check and list/ls.
        String action = NameStyle.kebab(positional.get(0));
        try {
            switch (action) {
                case "issue", "grant" -> issue(args, positional, manager);
                case "verify", "check" -> verify(args, positional, manager);
                case "revoke" -> revoke(args, positional, manager);
                case "list", "ls" -> list(args, manager);
                default -> throw new CliException("Unknown tickauth action '" + positional.get(0) + "'. Run: melsaren tickauth --help");
            }
        } catch (TickAuthException | IllegalArgumentException e) {
            // Only the message survives, so manager and parsing failures print as plain CLI
            // errors.
            throw new CliException(e.getMessage());
        }
    }

    private static void issue(Args args, List<String> positional, TickAuthManager manager) {
        // Index 0 holds the action, so the subject and scope are expected at indexes 1 and 2.
        if (positional.size() < 3) {
            throw new CliException("Usage: melsaren tickauth issue <~subject> <scope> [--ttl <30m>] [--app-id <id>] [--app-version <version>] [--reason <text>] [--json] [--store <dir>]");
        }
        // Defaults are a 30m ttl and actor "~system". The other options default to empty strings.
        TickAuthGrant grant = manager.issue(
                positional.get(1),
                positional.get(2),
                DeveloperModeCommand.parseDuration(args.option("--ttl", "30m")),
                args.option("--app-id", ""),
                args.option("--app-version", ""),
                args.option("--reason", ""),
                args.option("--actor", "~system"),
                args.option("--tps", ""));
        if (args.has("--json")) {
            // JSON mode prints only the grant, without the ledger path.
            System.out.println(grant.toJson());
            return;
        }
        System.out.println("Issued TickAuth grant " + grant.id());
        System.out.println("  subject: " + grant.subject());
        System.out.println("  scope: " + grant.scope());
        System.out.println("  appId: " + grant.appId());
        System.out.println("  expiresAt: " + DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(grant.expiresAt()));
        System.out.println("  ledger: " + manager.ledger());
    }

    private static void verify(Args args, List<String> positional, TickAuthManager manager) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren tickauth verify <grant-id> [--scope <scope>] [--subject <~subject>] [--store <dir>]");
        }
        // An absent --scope or --subject is passed as an empty string.
        boolean verified = manager.verify(positional.get(1), args.option("--scope", ""), args.option("--subject", ""));
        System.out.println("Verified TickAuth grant: " + verified);
        manager.find(positional.get(1))
                .ifPresent(grant -> System.out.println("  status: " + grant.status(OffsetDateTime.now())));
        // As with softid verify, "false" is printed before failing with code 2.
        if (!verified) {
            throw new CliException("TickAuth grant verification failed", 2);
        }
    }

    private static void revoke(Args args, List<String> positional, TickAuthManager manager) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren tickauth revoke <grant-id> [--actor <id>] [--tps <uri>] [--store <dir>]");
        }
        // The actor defaults to "~system", as in issue.
        TickAuthGrant grant = manager.revoke(positional.get(1), args.option("--actor", "~system"), args.option("--tps", ""));
        System.out.println("Revoked TickAuth grant " + grant.id());
    }

    private static void list(Args args, TickAuthManager manager) {
        List<TickAuthGrant> grants = manager.list();
        if (args.has("--json")) {
            // Each grant's JSON is joined with commas inside brackets, so no grants gives "[]".
            System.out.println("[" + String.join(",", grants.stream().map(TickAuthGrant::toJson).toList()) + "]");
            return;
        }
        if (grants.isEmpty()) {
            System.out.println("No TickAuth grants in " + manager.ledger());
            return;
        }
        // One instant is captured here so every row's status is judged against the same time.
        OffsetDateTime now = OffsetDateTime.now();
        for (TickAuthGrant grant : grants) {
            System.out.println(grant.id() + " " + grant.status(now));
            System.out.println("  subject: " + grant.subject());
            System.out.println("  scope: " + grant.scope());
            System.out.println("  appId: " + grant.appId());
            System.out.println("  expiresAt: " + DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(grant.expiresAt()));
        }
    }

    private static void help() {
        System.out.println("""
Usage:
  melsaren tickauth issue <~subject> <scope> [--ttl <30m>] [--app-id <id>] [--app-version <version>] [--reason <text>] [--actor <id>] [--tps <uri>] [--json] [--store <dir>]
  melsaren tickauth verify <grant-id> [--scope <scope>] [--subject <~subject>] [--store <dir>]
  melsaren tickauth revoke <grant-id> [--actor <id>] [--tps <uri>] [--store <dir>]
  melsaren tickauth list [--json] [--store <dir>]
""");
    }
}
