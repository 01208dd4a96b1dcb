/*
 * Implements the whisper command of the CLI. run reads the first positional word, normalizes it
 * with NameStyle.kebab and dispatches to a handler. The space, sync, quota and search groups read
 * a second word and dispatch again, each with its own default. Each handler checks its options
 * with required or first, opens a WhisperStore through store(), calls one store method and prints
 * a one-line summary for each result. Failures from the store or from SoftID are rethrown as
 * CliException, and handlers share no state beyond the store directory named by --store.
 */
package io.melsaren.cli;

import io.melsaren.runtime.identity.SoftIdException;
import io.melsaren.runtime.whisper.WhisperException;
import io.melsaren.runtime.whisper.WhisperFieldAction;
import io.melsaren.runtime.whisper.WhisperFieldRule;
import io.melsaren.runtime.whisper.WhisperItem;
import io.melsaren.runtime.whisper.WhisperMvpReport;
import io.melsaren.runtime.whisper.WhisperSearchRecord;
import io.melsaren.runtime.whisper.WhisperSpace;
import io.melsaren.runtime.whisper.WhisperSpaceMember;
import io.melsaren.runtime.whisper.WhisperSpaceRole;
import io.melsaren.runtime.whisper.WhisperStorageQuota;
import io.melsaren.runtime.whisper.WhisperStore;
import io.melsaren.runtime.whisper.WhisperSyncConflictPolicy;
import io.melsaren.runtime.whisper.WhisperSyncRecord;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/** CLI surface for the SoftID-native Whisper MVP. */
final class WhisperCommand {
    /**
     * The private constructor keeps the class a holder of static methods, with run as the entry
     * point.
     */
    private WhisperCommand() {}

    static void run(Path cwd, Args args) {
        // positional.get(0) is the action word; for space, sync, quota and search,
        // positional.get(1) picks the sub-action, so the whole list is passed down to those
        // handlers.
        List<String> positional = args.positionalFrom(1);
        // Help is shown on --help or -h, or when there is no action word at all, and run returns
        // without opening any store.
        if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
            help();
            return;
        }
        // The word goes through NameStyle.kebab before matching, so the case labels are written in
        // kebab form; the default branch still echoes the word as typed, not its normalized form.
        String action = NameStyle.kebab(positional.get(0));
        // The try wraps every handler, so a WhisperException or SoftIdException thrown by any
        // store call surfaces as a CliException; a CliException from the option checks, and any
        // other exception, passes through unchanged.
        try {
            switch (action) {
                // Five aliases lead to the same checklist report, and none of them touches the
                // store.
                case "mvp", "report", "phase24", "phase-24", "checklist" -> report(cwd, args);
                case "send" -> send(cwd, args);
                case "thread", "open-thread" -> thread(cwd, args);
                case "drop" -> drop(cwd, args);
                case "keep", "vault" -> keep(cwd, args);
                case "rule", "field-rule" -> rule(cwd, args);
                case "inbox" -> inbox(cwd, args);
                case "space", "spaces" -> space(cwd, args, positional);
                case "sync" -> sync(cwd, args, positional);
                case "quota", "storage-quota" -> quota(cwd, args, positional);
                case "search", "attachments" -> search(cwd, args, positional);
                default -> throw new CliException("Unknown whisper action '" + positional.get(0) + "'. Run: melsaren whisper --help");
            }
        } catch (WhisperException | SoftIdException failure) {
            // Only the message is carried over; the cause and stack trace of the runtime failure
            // are not attached to the CliException.
            throw new CliException(failure.getMessage());
        }
    }

    private static void report(Path cwd, Args args) {
        // The report comes from WhisperMvpReport.standard() and does not read the store, so
        // --store has no effect on it.
        WhisperMvpReport report = WhisperMvpReport.standard();
        // --json selects the JSON rendering, otherwise Markdown is used; either string then goes
        // through writeOrPrint, so --output decides between a file and stdout.
        String output = args.has("--json") ? report.toJson() : report.toMarkdown();
        writeOrPrint(cwd, args, output, "Wrote MelsarenOS Phase 24 Whisper MVP checklist -> ");
    }

    /**
     * send needs --from, --to and a body (--body, else --message); --actor defaults to the sender
     * and --tps to an empty string.
     */
    private static void send(Path cwd, Args args) {
        // The receiver store(cwd, args) is evaluated before the call's arguments, so
        // WhisperStore.at runs before a missing option is reported. The arguments are then checked
        // left to right, so with both --from and --to missing the error names --from.
        WhisperItem item = store(cwd, args).send(required(args, "--from"), required(args, "--to"),
                first(args, "--body", "--message"), args.option("--actor", required(args, "--from")), args.option("--tps", ""));
        System.out.println("Sent Whisper " + item.id() + " " + item.from() + " -> " + item.to() + " status=" + item.status().code());
    }

    /**
     * thread works like send, but adds an optional --subject that defaults to an empty string.
     */
    private static void thread(Path cwd, Args args) {
        WhisperItem item = store(cwd, args).openThread(required(args, "--from"), required(args, "--to"),
                args.option("--subject", ""), first(args, "--body", "--message"), args.option("--actor", required(args, "--from")), args.option("--tps", ""));
        System.out.println("Opened Whisper Thread " + item.id() + " " + item.from() + " -> " + item.to() + " status=" + item.status().code());
    }

    /**
     * drop takes its name from --name (default "Drop") and its URI from --uri, else --file;
     * storageBytes derives the size from that same name and URI when no explicit size is given.
     */
    private static void drop(Path cwd, Args args) {
        String name = args.option("--name", "Drop");
        String uri = first(args, "--uri", "--file");
        WhisperItem item = store(cwd, args).drop(required(args, "--from"), required(args, "--to"), name,
                uri, storageBytes(args, name, uri), args.option("--actor", required(args, "--from")), args.option("--tps", ""));
        System.out.println("Created Whisper Drop " + item.id() + " " + item.from() + " -> " + item.to() + " proof=" + item.proofSha256() + " bytes=" + item.storageBytes());
    }

    /**
     * keep files a Vault item for a single owner with no recipient. The owner comes from --owner,
     * else --from, and the same lookup is repeated to supply the default actor.
     */
    private static void keep(Path cwd, Args args) {
        String name = args.option("--name", "Vault item");
        String uri = first(args, "--uri", "--file");
        WhisperItem item = store(cwd, args).keep(first(args, "--owner", "--from"), name,
                uri, storageBytes(args, name, uri), args.option("--actor", first(args, "--owner", "--from")), args.option("--tps", ""));
        // The owner is printed from item.from(), because keep passes the owner in the sender
        // position.
        System.out.println("Kept Whisper Vault item " + item.id() + " owner=" + item.from() + " proof=" + item.proofSha256() + " bytes=" + item.storageBytes());
    }

    /**
     * --action defaults to "allow" and is parsed by WhisperFieldAction.from before the store is
     * opened; --from and --type default to "*".
     */
    private static void rule(Path cwd, Args args) {
        WhisperFieldAction action = WhisperFieldAction.from(args.option("--action", "allow"));
        // The boolean passed to addRule is true only when --silent is absent and the action's code
        // is neither "silent" nor "block". For example, --action require_tickauth without --silent
        // gives true, while --action block gives false even without --silent.
        WhisperFieldRule rule = store(cwd, args).addRule(required(args, "--owner"), args.option("--from", "*"),
                args.option("--type", "*"), action,
                !args.has("--silent") && !"silent".equals(action.code()) && !"block".equals(action.code()),
                args.option("--actor", required(args, "--owner")), args.option("--tps", ""));
        System.out.println("Created Whisper Field Rule " + rule.id() + " owner=" + rule.owner() + " from=" + rule.from() + " type=" + rule.type() + " action=" + rule.action().code());
    }

    /**
     * inbox reads items for --owner, else --to, and each line shows the subject, or the body when
     * the subject is blank.
     */
    private static void inbox(Path cwd, Args args) {
        String owner = first(args, "--owner", "--to");
        List<WhisperItem> items = store(cwd, args).inbox(owner);
        // An empty result prints a notice, so the command always writes at least one line.
        if (items.isEmpty()) {
            System.out.println("No Whisper inbox items for " + owner);
            return;
        }
        for (WhisperItem item : items) {
            System.out.println(item.id() + " " + item.type().code() + " " + item.from() + " -> " + item.to() + " " + item.status().code() + " " + (item.subject().isBlank() ? item.body() : item.subject()));
        }
    }

    /**
     * With no second word the space group lists spaces; unlike run, its error message echoes the
     * normalized word.
     */
    private static void space(Path cwd, Args args, List<String> positional) {
        String action = positional.size() < 2 ? "list" : NameStyle.kebab(positional.get(1));
        switch (action) {
            case "create" -> spaceCreate(cwd, args);
            case "add-member", "member", "invite" -> spaceAddMember(cwd, args);
            case "list", "ls" -> spaceList(cwd, args);
            case "members" -> spaceMembers(cwd, args);
            case "drop" -> spaceDrop(cwd, args);
            case "thread", "open-thread" -> spaceThread(cwd, args);
            case "items" -> spaceItems(cwd, args);
            default -> throw new CliException("Unknown whisper space action '" + action + "'. Run: melsaren whisper --help");
        }
    }

    /**
     * Owner and name are required, the description defaults to an empty string and the actor
     * defaults to the owner.
     */
    private static void spaceCreate(Path cwd, Args args) {
        WhisperSpace space = store(cwd, args).createSpace(required(args, "--owner"), required(args, "--name"),
                args.option("--description", ""), args.option("--actor", required(args, "--owner")), args.option("--tps", ""));
        System.out.println("Created Whisper Space " + space.id() + " owner=" + space.owner() + " name=" + space.name());
    }

    /**
     * --role defaults to "member" and is parsed by WhisperSpaceRole.from; without --actor the
     * actor defaults to the member being added.
     */
    private static void spaceAddMember(Path cwd, Args args) {
        WhisperSpaceMember member = store(cwd, args).addSpaceMember(required(args, "--space"), required(args, "--member"),
                WhisperSpaceRole.from(args.option("--role", "member")), args.option("--actor", required(args, "--member")), args.option("--tps", ""));
        System.out.println("Added Whisper Space member " + member.member() + " role=" + member.role().code() + " space=" + member.spaceId());
    }

    /**
     * Spaces are looked up by --owner, else --member, through spacesFor.
     */
    private static void spaceList(Path cwd, Args args) {
        String owner = first(args, "--owner", "--member");
        List<WhisperSpace> spaces = store(cwd, args).spacesFor(owner);
        if (spaces.isEmpty()) {
            System.out.println("No Whisper spaces for " + owner);
            return;
        }
        for (WhisperSpace space : spaces) {
            System.out.println(space.id() + " owner=" + space.owner() + " name=" + space.name());
        }
    }

    /**
     * Each member is printed as space id, member and role code, separated by spaces.
     */
    private static void spaceMembers(Path cwd, Args args) {
        String spaceId = required(args, "--space");
        List<WhisperSpaceMember> members = store(cwd, args).members(spaceId);
        if (members.isEmpty()) {
            System.out.println("No Whisper members for " + spaceId);
            return;
        }
        for (WhisperSpaceMember member : members) {
            System.out.println(member.spaceId() + " " + member.member() + " " + member.role().code());
        }
    }

    /**
     * spaceDrop mirrors drop but targets a space instead of a recipient; its default name "Space
     * drop" also counts toward the derived byte size.
     */
    private static void spaceDrop(Path cwd, Args args) {
        String name = args.option("--name", "Space drop");
        String uri = first(args, "--uri", "--file");
        WhisperItem item = store(cwd, args).dropToSpace(required(args, "--space"), required(args, "--from"),
                name, uri, storageBytes(args, name, uri), args.option("--actor", required(args, "--from")), args.option("--tps", ""));
        System.out.println("Created Whisper Space Drop " + item.id() + " space=" + item.space() + " from=" + item.from()
                + " proof=" + item.proofSha256() + " bytes=" + item.storageBytes());
    }

    /**
     * Opens a thread inside a space: --space, --from and a body are required, and the subject is
     * optional.
     */
    private static void spaceThread(Path cwd, Args args) {
        WhisperItem item = store(cwd, args).openSpaceThread(required(args, "--space"), required(args, "--from"),
                args.option("--subject", ""), first(args, "--body", "--message"), args.option("--actor", required(args, "--from")), args.option("--tps", ""));
        System.out.println("Opened Whisper Space Thread " + item.id() + " space=" + item.space() + " from=" + item.from() + " status=" + item.status().code());
    }

    /**
     * Items are read through spaceItems, and each line shows the subject, or the body when the
     * subject is blank.
     */
    private static void spaceItems(Path cwd, Args args) {
        String spaceId = required(args, "--space");
        List<WhisperItem> items = store(cwd, args).spaceItems(spaceId);
        if (items.isEmpty()) {
            System.out.println("No Whisper items for space " + spaceId);
            return;
        }
        for (WhisperItem item : items) {
            System.out.println(item.id() + " " + item.type().code() + " " + item.from() + " space=" + item.space() + " "
                    + (item.subject().isBlank() ? item.body() : item.subject()));
        }
    }

    /**
     * With no second word the sync group shows pending records. Write actions default the actor to
     * "~system" rather than to a user, and enqueue and conflict read --policy with "local_wins" as
     * the default.
     */
    private static void sync(Path cwd, Args args, List<String> positional) {
        String action = positional.size() < 2 ? "pending" : NameStyle.kebab(positional.get(1));
        switch (action) {
            case "enqueue", "queue" -> syncEnqueue(cwd, args);
            case "pending", "list", "ls" -> syncPending(cwd, args);
            case "fail", "retry" -> syncFailure(cwd, args);
            case "receipt", "delivered", "ack" -> syncReceipt(cwd, args);
            case "receipts" -> syncReceipts(cwd, args);
            case "conflict" -> syncConflict(cwd, args);
            case "conflicts" -> syncConflicts(cwd, args);
            default -> throw new CliException("Unknown whisper sync action '" + action + "'. Run: melsaren whisper --help");
        }
    }

    /**
     * Queues --item for --endpoint; the policy string is parsed by WhisperSyncConflictPolicy.from
     * before the call.
     */
    private static void syncEnqueue(Path cwd, Args args) {
        WhisperSyncRecord record = store(cwd, args).enqueueSync(required(args, "--item"), required(args, "--endpoint"),
                WhisperSyncConflictPolicy.from(args.option("--policy", "local_wins")), args.option("--actor", "~system"), args.option("--tps", ""));
        System.out.println("Queued Whisper Sync " + record.id() + " item=" + record.itemId() + " endpoint=" + record.endpoint() + " policy=" + record.conflictPolicy().code());
    }

    /**
     * Pending records come from syncQueue and share the common line format of printSyncRecords.
     */
    private static void syncPending(Path cwd, Args args) {
        List<WhisperSyncRecord> records = store(cwd, args).syncQueue();
        if (records.isEmpty()) {
            System.out.println("No pending Whisper sync records");
            return;
        }
        printSyncRecords(records);
    }

    /**
     * Records a failed attempt for the item and endpoint pair, with --error defaulting to "sync
     * failed"; the attempt count and status printed here are read back from the returned record.
     */
    private static void syncFailure(Path cwd, Args args) {
        WhisperSyncRecord record = store(cwd, args).recordSyncFailure(required(args, "--item"), required(args, "--endpoint"),
                args.option("--error", "sync failed"), args.option("--actor", "~system"), args.option("--tps", ""));
        System.out.println("Recorded Whisper Sync retry " + record.id() + " item=" + record.itemId() + " attempts=" + record.attempts() + " status=" + record.status().code());
    }

    /**
     * --remote-proof is optional here and defaults to an empty string, while syncConflict requires
     * it.
     */
    private static void syncReceipt(Path cwd, Args args) {
        WhisperSyncRecord record = store(cwd, args).recordDeliveryReceipt(required(args, "--item"), required(args, "--endpoint"),
                args.option("--remote-proof", ""), args.option("--actor", "~system"), args.option("--tps", ""));
        System.out.println("Recorded Whisper Sync receipt " + record.id() + " item=" + record.itemId() + " status=" + record.status().code());
    }

    private static void syncReceipts(Path cwd, Args args) {
        List<WhisperSyncRecord> records = store(cwd, args).deliveryReceipts();
        if (records.isEmpty()) {
            System.out.println("No Whisper sync receipts");
            return;
        }
        printSyncRecords(records);
    }

    /**
     * A conflict needs --item, --endpoint and --remote-proof, and takes the same policy default as
     * enqueue.
     */
    private static void syncConflict(Path cwd, Args args) {
        WhisperSyncRecord record = store(cwd, args).recordConflict(required(args, "--item"), required(args, "--endpoint"),
                required(args, "--remote-proof"), WhisperSyncConflictPolicy.from(args.option("--policy", "local_wins")),
                args.option("--actor", "~system"), args.option("--tps", ""));
        System.out.println("Recorded Whisper Sync conflict " + record.id() + " item=" + record.itemId() + " policy=" + record.conflictPolicy().code());
    }

    private static void syncConflicts(Path cwd, Args args) {
        List<WhisperSyncRecord> records = store(cwd, args).syncConflicts();
        if (records.isEmpty()) {
            System.out.println("No Whisper sync conflicts");
            return;
        }
        printSyncRecords(records);
    }

    /**
     * Shared by pending, receipts and conflicts, so all three listings print id, status, item,
     * endpoint, attempts and policy in the same order.
     */
    private static void printSyncRecords(List<WhisperSyncRecord> records) {
        for (WhisperSyncRecord record : records) {
            System.out.println(record.id() + " " + record.status().code() + " item=" + record.itemId()
                    + " endpoint=" + record.endpoint() + " attempts=" + record.attempts()
                    + " policy=" + record.conflictPolicy().code());
        }
    }

    /**
     * With no second word the quota group shows one owner's quota.
     */
    private static void quota(Path cwd, Args args, List<String> positional) {
        String action = positional.size() < 2 ? "show" : NameStyle.kebab(positional.get(1));
        switch (action) {
            case "set" -> quotaSet(cwd, args);
            case "show", "get" -> quotaShow(cwd, args);
            case "list", "ls" -> quotaList(cwd, args);
            default -> throw new CliException("Unknown whisper quota action '" + action + "'. Run: melsaren whisper --help");
        }
    }

    /**
     * A blank or absent --limit-bytes becomes 0 through longOption, and a negative or non-numeric
     * value is rejected by parseLong before the store is called. The printed values come from the
     * returned quota, not from the input.
     */
    private static void quotaSet(Path cwd, Args args) {
        WhisperStorageQuota quota = store(cwd, args).setStorageQuota(required(args, "--owner"),
                longOption(args, "--limit-bytes", 0L), args.option("--actor", required(args, "--owner")), args.option("--tps", ""));
        System.out.println("Set Whisper Storage Quota owner=" + quota.owner() + " limitBytes=" + quota.limitBytes()
                + " usedBytes=" + quota.usedBytes() + " remainingBytes=" + quota.remainingBytes() + " exceeded=" + quota.exceeded());
    }

    private static void quotaShow(Path cwd, Args args) {
        WhisperStorageQuota quota = store(cwd, args).storageQuota(required(args, "--owner"));
        printQuota(quota);
    }

    /**
     * Lists every quota known to the store, or prints a notice when there are none.
     */
    private static void quotaList(Path cwd, Args args) {
        List<WhisperStorageQuota> quotas = store(cwd, args).storageQuotas();
        if (quotas.isEmpty()) {
            System.out.println("No Whisper storage quota usage");
            return;
        }
        for (WhisperStorageQuota quota : quotas) printQuota(quota);
    }

    /**
     * Used by show and list; unlike the line printed by quotaSet, it includes itemCount.
     */
    private static void printQuota(WhisperStorageQuota quota) {
        System.out.println("Whisper Storage Quota owner=" + quota.owner() + " limitBytes=" + quota.limitBytes()
                + " usedBytes=" + quota.usedBytes() + " remainingBytes=" + quota.remainingBytes()
                + " itemCount=" + quota.itemCount() + " exceeded=" + quota.exceeded());
    }

    /**
     * With no second word the search group runs a query; "attachments" from run also arrives here.
     */
    private static void search(Path cwd, Args args, List<String> positional) {
        String action = positional.size() < 2 ? "query" : NameStyle.kebab(positional.get(1));
        switch (action) {
            case "index" -> searchIndex(cwd, args);
            case "query", "find", "list", "ls" -> searchQuery(cwd, args);
            default -> throw new CliException("Unknown whisper search action '" + action + "'. Run: melsaren whisper --help");
        }
    }

    /**
     * The preview text comes from --preview, else --text, and the actor defaults to "~system".
     */
    private static void searchIndex(Path cwd, Args args) {
        WhisperSearchRecord record = store(cwd, args).indexAttachment(required(args, "--item"),
                first(args, "--preview", "--text"), args.option("--actor", "~system"), args.option("--tps", ""));
        System.out.println("Indexed Whisper Attachment " + record.itemId() + " owner=" + record.owner()
                + " title=" + record.title() + " preview=" + record.preview());
    }

    /**
     * The owner is required and the query comes from --query, else --text; first rejects a blank
     * value, so an empty query never reaches searchAttachments.
     */
    private static void searchQuery(Path cwd, Args args) {
        String owner = required(args, "--owner");
        String query = first(args, "--query", "--text");
        List<WhisperSearchRecord> records = store(cwd, args).searchAttachments(owner, query);
        if (records.isEmpty()) {
            System.out.println("No Whisper attachments for " + owner + " matching " + query);
            return;
        }
        for (WhisperSearchRecord record : records) {
            System.out.println(record.itemId() + " " + record.type().code() + " owner=" + record.owner()
                    + " bytes=" + record.storageBytes() + " title=" + record.title()
                    + " preview=" + record.preview());
        }
    }

    private static WhisperStore store(Path cwd, Args args) {
        // The store directory is resolved against cwd and defaults to .melsaren/runtime. An
        // absolute --store path is used as is, because Path.resolve returns an absolute argument
        // unchanged.
        return WhisperStore.at(cwd.resolve(args.option("--store", ".melsaren/runtime")));
    }

    /**
     * Returns the first non-blank value of the two options in order, and treats a blank value the
     * same as a missing one. When both are blank the error names both options.
     */
    private static String first(Args args, String first, String second) {
        String value = args.option(first, "");
        if (!value.isBlank()) {
            return value;
        }
        value = args.option(second, "");
        if (!value.isBlank()) {
            return value;
        }
        throw new CliException("Missing value for " + first + " or " + second);
    }

    /**
     * A blank value counts as missing, so --owner "  " fails the same way as leaving out --owner.
     */
    private static String required(Args args, String name) {
        String value = args.option(name, "");
        if (value.isBlank()) {
            throw new CliException("Missing value for " + name);
        }
        return value;
    }

    /**
     * Returns the explicit size when one is given, otherwise a size derived from the name and URI.
     */
    private static long storageBytes(Args args, String name, String uri) {
        // --bytes takes precedence and --size-bytes is only the fallback default; either way an
        // invalid value is reported under the label --bytes.
        String value = args.option("--bytes", args.option("--size-bytes", ""));
        if (!value.isBlank()) return parseLong(value, "--bytes");
        // The derived size is the UTF-8 byte length of the name plus that of the URI; for name
        // "Drop" (4 bytes) and URI "/tmp/a.txt" (10 bytes) it is 14. A null part counts as zero,
        // and a character like "é" adds 2 bytes.
        return (name == null ? "" : name).getBytes(StandardCharsets.UTF_8).length
                + (uri == null ? "" : uri).getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * A blank or absent value yields the default; any other value must pass parseLong.
     */
    private static long longOption(Args args, String name, long defaultValue) {
        String value = args.option(name, "");
        return value.isBlank() ? defaultValue : parseLong(value, name);
    }

    /**
     * Trims the text before parsing, so " 42 " gives 42.
     */
    private static long parseLong(String value, String label) {
        try {
            long parsed = Long.parseLong(value.trim());
            // A negative result is turned into a NumberFormatException so that a single catch
            // handles it; "-5", "abc" and the out-of-range "9223372036854775808" all give the same
            // CliException.
            if (parsed < 0) throw new NumberFormatException("negative");
            return parsed;
        } catch (NumberFormatException e) {
            throw new CliException("Invalid non-negative integer for " + label + ": " + value);
        }
    }

    /**
     * Prints to stdout when --output is blank; otherwise writes a file and prints only the prefix
     * and the path.
     */
    static void writeOrPrint(Path cwd, Args args, String output, String prefix) {
        String targetValue = args.option("--output", "");
        if (targetValue.isBlank()) {
            System.out.println(output);
            return;
        }
        // The target is resolved against cwd, made absolute and normalized, so with cwd /home/u an
        // --output of ../out/x.md is written to /home/out/x.md.
        Path target = cwd.resolve(targetValue).toAbsolutePath().normalize();
        // A trailing newline is added only when the output lacks one, so the file always ends with
        // exactly the newline the text had or a single added one.
        FileSupport.write(target, output.endsWith("\n") ? output : output + "\n");
        System.out.println(prefix + target);
    }

    /**
     * Prints fixed usage text and reads no options; run calls it before any store is opened.
     */
    private static void help() {
        System.out.println("""
                Usage:
                  melsaren whisper mvp [--json] [--output < file>]
                  melsaren whisper send --from <~id> --to <~id> --body <text> [--store <dir>]
                  melsaren whisper thread --from <~id> --to <~id> --subject <text> --body <text> [--store <dir>]
                  melsaren whisper drop --from <~id> --to <~id> --name <name> --uri <uri> [--bytes <n>] [--store <dir>]
                  melsaren whisper keep --owner <~id> --name <name> --uri <uri> [--bytes <n>] [--store <dir>]
                  melsaren whisper rule --owner <~id> [--from <~id|*>] [--type <kind|*>] --action <allow|silent|block|require_tickauth> [--store <dir>]
                  melsaren whisper inbox --owner <~id> [--store <dir>]
                  melsaren whisper space create --owner <~id> --name <name> [--description <text>] [--store <dir>]
                  melsaren whisper space add-member --space <id> --member <~id> [--role <owner|admin|member|viewer>] --actor <~id> [--store <dir>]
                  melsaren whisper space drop --space <id> --from <~id> --name <name> --uri <uri> [--bytes <n>] [--store <dir>]
                  melsaren whisper space items --space <id> [--store <dir>]
                  melsaren whisper sync enqueue --item <id> --endpoint <uri> [--policy <local_wins|remote_wins|manual>] [--store <dir>]
                  melsaren whisper sync pending [--store <dir>]
                  melsaren whisper sync receipt --item <id> --endpoint <uri> [--remote-proof <sha256>] [--store <dir>]
                  melsaren whisper quota set --owner <~id|space_id> --limit-bytes <n> [--store <dir>]
                  melsaren whisper quota show --owner <~id|space_id> [--store <dir>]
                  melsaren whisper search index --item <id> --preview <text> [--store <dir>]
                  melsaren whisper search --owner <~id|space_id> --query <text> [--store <dir>]

                Implements the SoftID-native Whisper MVP from idea.txt:
                Field Inbox, anchor messages, Threads, Drops, Vault, Shared Spaces,
                Field Rules, local proof hashes, signatures, local encryption, sync, storage quota, search, and OpenLogs evidence.
                """);
    }
}
