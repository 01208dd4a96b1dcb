/*
 * Implements the `softid` command group: it reads the command line, calls one registry or
 * key-store operation, and prints the result to standard output. `run` resolves a store directory
 * and opens a `SoftIdRegistry` and a `SoftIdKeyStore` on that same directory. It then dispatches
 * on the first positional argument to one private handler per action. The `recovery`, `guardian`
 * and `developer` handlers dispatch a second time on the next positional argument. Handlers print
 * either plain text or JSON built here or by the returned object, and failures from the runtime
 * are rethrown as `CliException`. The class keeps no state of its own; the current identity and
 * developer mode are read back from the key store on each call.
 */
package io.melsaren.cli;

import io.melsaren.runtime.developer.DeveloperModeException;
import io.melsaren.runtime.developer.DeveloperModeState;
import io.melsaren.runtime.identity.SoftIdException;
import io.melsaren.runtime.identity.SoftIdGuardianRecord;
import io.melsaren.runtime.identity.SoftIdGuardianRecoveryKit;
import io.melsaren.runtime.identity.SoftIdKeyBinding;
import io.melsaren.runtime.identity.SoftIdKeyStore;
import io.melsaren.runtime.identity.SoftIdKind;
import io.melsaren.runtime.identity.SoftIdLocalIdentity;
import io.melsaren.runtime.identity.SoftIdProfileCard;
import io.melsaren.runtime.identity.SoftIdRecord;
import io.melsaren.runtime.identity.SoftIdRecoveryKit;
import io.melsaren.runtime.identity.SoftIdRecoveryRecord;
import io.melsaren.runtime.identity.SoftIdRegistry;
import io.melsaren.runtime.identity.SoftIdSignature;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members; the private constructor blocks instantiation.
 */
final class SoftIdCommand {
  private SoftIdCommand() {
  }

  /**
   * `positionalFrom(1)` gives the arguments after the command word, so index 0 is the action and
   * index 1 the subject or sub-action. Help is printed, and nothing else runs, when no action is
   * given or `--help`/`-h` is present anywhere.
   */
  static void run(Path cwd, Args args) {
    var positionalArgs = args.positionalFrom(1);
    if (args.has("--help") || args.has("-h") || positionalArgs.isEmpty()) {
      help();
      return;
    }
    // `Path.resolve` returns an absolute `--store` unchanged, while a relative one (the default
    // `.melsaren/runtime`) is taken under `cwd`. Normalizing removes `.` and `..` segments, so
    // both stores below see one canonical directory.
    var store = cwd.resolve(args.option("--store", ".melsaren/runtime")).toAbsolutePath().normalize();
    var registry = SoftIdRegistry.at(store);
    var keyStore = SoftIdKeyStore.at(store);
    // Spellings pass through `NameStyle.kebab` before matching, and several aliases map to the
    // same handler, so new aliases belong in the case labels.
    var action = NameStyle.kebab(positionalArgs.get(0));
    try {
      switch (action) {
        case "register" -> register(args, positionalArgs, registry);
        case "bind", "keygen", "device-bind" -> bind(args, positionalArgs, keyStore);
        case "sign" -> sign(args, positionalArgs, keyStore);
        case "verify" -> verify(args, keyStore);
        case "card", "profile-card", "profile" -> card(args, positionalArgs, keyStore);
        case "recovery", "recover" -> recovery(args, positionalArgs, keyStore);
        case "guardian", "guardians" -> guardian(args, positionalArgs, keyStore);
        case "identities", "identity-list" -> identities(args, keyStore);
        case "switch", "use-identity", "select" -> switchIdentity(args, positionalArgs, keyStore);
        case "current", "whoami" -> currentIdentity(args, keyStore);
        case "developer", "developer-mode", "dev-identity" -> developer(args, positionalArgs, keyStore);
        case "list", "ls" -> list(registry);
        case "trust" -> trust(args, positionalArgs, registry);
        case "revoke" -> revoke(args, positionalArgs, registry);
        // The message quotes the raw argument, not the normalized one, so the user sees what they
        // typed.
        default -> throw new CliException("Unknown softid action '" + positionalArgs.get(0) + "'. Run: melsaren softid --help");
      }
    } catch (SoftIdException | DeveloperModeException | IllegalArgumentException e) {
      // Only the message is kept, so the caller reports runtime, developer-mode and argument
      // errors in the same way as usage errors raised in this class.
      throw new CliException(e.getMessage());
    }
  }

  /**
   * A new registry record is untrusted unless `--trusted` is given. The actor defaults to
   * `~system`, and the key hash, label and TPS default to empty strings.
   */
  private static void register(Args args, List<String> positionalArgs, SoftIdRegistry registry) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid register <~id> --kind <kind> [--label <text>] [--trusted] [--store <dir>]");
    }
    var record = registry.register(
        positionalArgs.get(1),
        kind(args),
        args.option("--label", ""),
        args.option("--key-sha256", ""),
        args.has("--trusted"),
        args.option("--actor", "~system"),
        args.option("--tps", ""));
    System.out.println("Registered " + record.softId() + " " + record.kind().code());
    System.out.println("  trusted: " + record.trusted());
    System.out.println("  ledger: " + registry.ledger());
  }

  /**
   * Unlike `register`, a binding is trusted unless `--untrusted` is given. The actor defaults to
   * the identity being bound.
   */
  private static void bind(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid bind <~id> --kind <kind> [--device <id>] [--label <text>] [--store <dir>]");
    }
    var binding = keyStore.bind(
        positionalArgs.get(1),
        kind(args),
        args.option("--label", ""),
        args.option("--device", args.option("--device-id", "local-device")),
        !args.has("--untrusted"),
        args.option("--actor", positionalArgs.get(1)),
        args.option("--tps", ""));
    System.out.println("Bound " + binding.softId() + " " + binding.kind().code() + " to " + binding.deviceId());
    System.out.println("  publicKeySha256: " + binding.publicKeySha256());
    System.out.println("  public: " + binding.publicKeyPath());
    System.out.println("  private: " + binding.privateKeyPath());
  }

  /**
   * Two modes. With no identity argument, the id and kind come from the currently selected
   * identity, and `--kind` is ignored. With an argument, the kind comes from `--kind`, which
   * defaults to `user`. In both modes the actor defaults to the signing id.
   */
  private static void sign(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    String softId;
    SoftIdKind signatureKind;
    String actor;
    if (positionalArgs.size() < 2) {
      // Throws a `CliException` that points to `softid switch` when no identity is selected.
      var identity = currentIdentityOrThrow(keyStore);
      softId = identity.softId();
      signatureKind = identity.kind();
      actor = identity.softId();
    } else {
      softId = positionalArgs.get(1);
      signatureKind = kind(args);
      actor = positionalArgs.get(1);
    }
    // The payload comes from `--payload`, or else from the contents of `--file`. The signature's
    // JSON form is the only output, so it can be saved and given to `verify --signature-file`.
    var signature = keyStore.sign(softId, signatureKind, payload(args), args.option("--actor", actor), args.option("--tps", ""));
    System.out.println(signature.toJson());
  }

  private static void verify(Args args, SoftIdKeyStore keyStore) {
    var signatureJson = args.option("--signature", "");
    var signatureFile = args.option("--signature-file", "");
    // An inline `--signature` takes precedence, and the file is read only when the inline value is
    // blank.
    if (signatureJson.isBlank() && !signatureFile.isBlank()) {
      signatureJson = FileSupport.read(Path.of(signatureFile));
    }
    if (signatureJson.isBlank()) {
      throw new CliException("Usage: melsaren softid verify --signature <json>|--signature-file < file> --payload <text>|--file <path> [--store <dir>]");
    }
    var verified = keyStore.verify(SoftIdSignature.fromJson(signatureJson), payload(args));
    // The result is printed before the failure check, so a failed check still reports `false`.
    System.out.println("Verified SoftID signature: " + verified);
    if (!verified) {
      // This is the only `CliException` here built with a second argument (2). Every other error
      // passes only a message.
      throw new CliException("SoftID signature verification failed", 2);
    }
  }

  /**
   * `--kind` defaults to `user` here as everywhere, so a card for another kind needs `--kind`
   * given explicitly.
   */
  private static void card(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid card <~id> --kind <kind> [--json] [--store <dir>]");
    }
    var card = keyStore.profileCard(positionalArgs.get(1), kind(args));
    if (args.has("--json")) {
      System.out.println(card.toJson());
      return;
    }
    System.out.println("SoftID Profile Card");
    System.out.println("  anchor: " + card.softId());
    System.out.println("  kind: " + card.kind().code());
    System.out.println("  displayName: " + card.displayName());
    System.out.println("  status: " + card.status());
    System.out.println("  trusted: " + card.trusted());
    System.out.println("  active: " + card.active());
    System.out.println("  localSigningReady: " + card.localSigningReady());
    // The optional fields are printed only when non-blank, so text output omits them rather than
    // showing empty values.
    if (!card.keySha256().isBlank()) {
      System.out.println("  publicKeySha256: " + card.keySha256());
    }
    if (!card.createdTps().isBlank()) {
      System.out.println("  createdTps: " + card.createdTps());
    }
  }

  /**
   * Positional index 1 is the recovery sub-action, so the handlers below read the identity or
   * recovery id at index 2.
   */
  private static void recovery(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid recovery <issue|use|revoke> [...]");
    }
    var action = NameStyle.kebab(positionalArgs.get(1));
    switch (action) {
      case "issue" -> recoveryIssue(args, positionalArgs, keyStore);
      case "use", "apply" -> recoveryUse(args, positionalArgs, keyStore);
      case "revoke" -> recoveryRevoke(args, positionalArgs, keyStore);
      default -> throw new CliException("Unknown softid recovery action '" + positionalArgs.get(1) + "'. Run: melsaren softid --help");
    }
  }

  /**
   * The plain token exists only in the returned kit and is printed here. The JSON form also
   * carries `tokenSha256`, taken from the record.
   */
  private static void recoveryIssue(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid recovery issue <~id> --kind <kind> [--store <dir>]");
    }
    var kit = keyStore.issueRecovery(positionalArgs.get(2), kind(args), args.option("--actor", positionalArgs.get(2)), args.option("--tps", ""));
    if (args.has("--json")) {
      var record = kit.record();
      // The text block ends with a newline, and `trim()` removes it so the JSON prints as one
      // line. Values are inserted as they are, without `escapeJson`.
      System.out.println("""
          {"recoveryId":"%s","softId":"%s","kind":"%s","token":"%s","tokenSha256":"%s","createdTps":"%s"}
          """.formatted(record.recoveryId(), record.softId(), record.kind().code(), kit.token(), record.tokenSha256(), record.createdTps()).trim());
      return;
    }
    System.out.println("Issued SoftID recovery " + kit.record().recoveryId());
    System.out.println("  anchor: " + kit.record().softId());
    System.out.println("  kind: " + kit.record().kind().code());
    System.out.println("  token: " + kit.token());
    System.out.println("  ledger: " + keyStore.recoveryLedger());
  }

  /**
   * An empty `--token` is rejected here, before the key store is called. The device label defaults
   * to `Recovered device`.
   */
  private static void recoveryUse(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid recovery use <~id> --kind <kind> --token <token> [--device <id>] [--label <text>] [--store <dir>]");
    }
    var token = args.option("--token", "");
    if (token.isBlank()) {
      throw new CliException("Missing --token for SoftID recovery.");
    }
    var binding = keyStore.recover(
        positionalArgs.get(2),
        kind(args),
        token,
        args.option("--label", "Recovered device"),
        args.option("--device", args.option("--device-id", "local-device")),
        args.option("--actor", positionalArgs.get(2)),
        args.option("--tps", ""));
    System.out.println("Recovered " + binding.softId() + " " + binding.kind().code() + " on " + binding.deviceId());
    System.out.println("  publicKeySha256: " + binding.publicKeySha256());
    System.out.println("  ledger: " + keyStore.recoveryLedger());
  }

  private static void recoveryRevoke(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid recovery revoke <recovery-id> [--store <dir>]");
    }
    // Takes a recovery id, not a SoftID, and the actor defaults to `~system`.
    var record = keyStore.revokeRecovery(positionalArgs.get(2), args.option("--actor", "~system"), args.option("--tps", ""));
    System.out.println("Revoked SoftID recovery " + record.recoveryId());
  }

  /**
   * Guardian sub-actions use index 2 for either the subject SoftID (`add`, `remove`, `request`) or
   * a recovery id (`approve`, `revoke`, `use`).
   */
  private static void guardian(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid guardian <add|remove|request|approve|revoke|use> [...]");
    }
    var action = NameStyle.kebab(positionalArgs.get(1));
    switch (action) {
      case "add" -> guardianAdd(args, positionalArgs, keyStore);
      case "remove", "rm" -> guardianRemove(args, positionalArgs, keyStore);
      case "request", "issue" -> guardianRequest(args, positionalArgs, keyStore);
      case "approve" -> guardianApprove(args, positionalArgs, keyStore);
      case "revoke" -> guardianRevoke(args, positionalArgs, keyStore);
      case "use", "recover" -> guardianUse(args, positionalArgs, keyStore);
      default -> throw new CliException("Unknown softid guardian action '" + positionalArgs.get(1) + "'. Run: melsaren softid --help");
    }
  }

  /**
   * The guardian must be named with `--guardian`. `--threshold` defaults to `1` and must parse as
   * an integer above zero, or the command fails before the key store is called.
   */
  private static void guardianAdd(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid guardian add <~id> --kind <kind> --guardian <~guardian> [--threshold <n>] [--store <dir>]");
    }
    var subject = positionalArgs.get(2);
    var guardian = required(args, "--guardian", "Missing --guardian for SoftID guardian add.");
    var record = keyStore.addGuardian(
        subject,
        kind(args),
        guardian,
        positiveInt(args.option("--threshold", "1"), "--threshold"),
        args.option("--actor", subject),
        args.option("--tps", ""));
    System.out.println("Added SoftID guardian " + record.guardianSoftId() + " for " + record.softId() + " " + record.kind().code());
    System.out.println("  threshold: " + record.threshold());
    System.out.println("  ledger: " + keyStore.guardianLedger());
  }

  /**
   * Removal names the guardian the same way as `add`. The actor defaults to the subject, not to
   * the guardian.
   */
  private static void guardianRemove(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid guardian remove <~id> --kind <kind> --guardian <~guardian> [--store <dir>]");
    }
    var subject = positionalArgs.get(2);
    var guardian = required(args, "--guardian", "Missing --guardian for SoftID guardian remove.");
    var record = keyStore.removeGuardian(subject, kind(args), guardian, args.option("--actor", subject), args.option("--tps", ""));
    System.out.println("Removed SoftID guardian " + record.guardianSoftId() + " for " + record.softId() + " " + record.kind().code());
  }

  /**
   * Opens a guardian recovery request and returns a kit that holds the request and its plain
   * token. Approvals and the final `use` both refer to the request's recovery id.
   */
  private static void guardianRequest(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid guardian request <~id> --kind <kind> [--json] [--store <dir>]");
    }
    var subject = positionalArgs.get(2);
    var kit = keyStore.requestGuardianRecovery(subject, kind(args), args.option("--actor", subject), args.option("--tps", ""));
    var request = kit.request();
    if (args.has("--json")) {
      System.out.println("""
          {"recoveryId":"%s","softId":"%s","kind":"%s","token":"%s","tokenSha256":"%s","threshold":%d,"createdTps":"%s"}
          """.formatted(request.recoveryId(), request.softId(), request.kind().code(), kit.token(), request.tokenSha256(), request.threshold(), request.createdTps()).trim());
      return;
    }
    System.out.println("Issued guardian recovery " + request.recoveryId());
    System.out.println("  anchor: " + request.softId());
    System.out.println("  kind: " + request.kind().code());
    System.out.println("  threshold: " + request.threshold());
    System.out.println("  token: " + kit.token());
    System.out.println("  ledger: " + keyStore.guardianLedger());
  }

  /**
   * The approving guardian defaults to being the actor, so an approval is recorded under the
   * guardian's own id unless `--actor` overrides it.
   */
  private static void guardianApprove(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid guardian approve <recovery-id> --guardian <~guardian> [--store <dir>]");
    }
    var guardian = required(args, "--guardian", "Missing --guardian for SoftID guardian approve.");
    var record = keyStore.approveGuardianRecovery(positionalArgs.get(2), guardian, args.option("--actor", guardian), args.option("--tps", ""));
    System.out.println("Approved guardian recovery " + record.recoveryId() + " by " + record.guardianSoftId());
  }

  private static void guardianRevoke(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid guardian revoke <recovery-id> [--store <dir>]");
    }
    var record = keyStore.revokeGuardianRecovery(positionalArgs.get(2), args.option("--actor", "~system"), args.option("--tps", ""));
    System.out.println("Revoked guardian recovery " + record.recoveryId());
  }

  /**
   * No subject id appears on this command line, so the actor defaults to `~system`. The id and
   * kind are read back from the binding the key store returns.
   */
  private static void guardianUse(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid guardian use <recovery-id> --token <token> [--device <id>] [--label <text>] [--store <dir>]");
    }
    var token = required(args, "--token", "Missing --token for SoftID guardian recovery.");
    var binding = keyStore.recoverWithGuardian(
        positionalArgs.get(2),
        token,
        args.option("--label", "Guardian recovered device"),
        args.option("--device", args.option("--device-id", "local-device")),
        args.option("--actor", "~system"),
        args.option("--tps", ""));
    System.out.println("Recovered " + binding.softId() + " " + binding.kind().code() + " with guardian approval on " + binding.deviceId());
    System.out.println("  publicKeySha256: " + binding.publicKeySha256());
    System.out.println("  ledger: " + keyStore.guardianLedger());
  }

  /**
   * Lists the key store's local identities and marks the selected one. With `--json` this prints a
   * JSON array, and an empty store gives `[]`.
   */
  private static void identities(Args args, SoftIdKeyStore keyStore) {
    var identities = keyStore.localIdentities();
    // `orElse(null)` lets `isCurrent` treat "nothing selected" as no match for every card.
    var current = keyStore.currentIdentity().orElse(null);
    if (args.has("--json")) {
      // Of the object's fields, only `displayName` goes through `escapeJson`. The current flag is
      // written unquoted as `true` or `false`.
      var values = identities.stream()
          .map(card -> """
              {"softId":"%s","kind":"%s","displayName":"%s","keySha256":"%s","current":%s}
              """.formatted(
              card.softId(),
              card.kind().code(),
              escapeJson(card.displayName()),
              card.keySha256(),
              Boolean.toString(isCurrent(card, current))).trim())
          .reduce((left, right) -> left + "," + right)
          .orElse("");
      System.out.println("[" + values + "]");
      return;
    }
    if (identities.isEmpty()) {
      System.out.println("No local signing-ready SoftID identities in " + keyStore.identityLedger());
      return;
    }
    for (var card : identities) {
      // `*` marks the selected identity, and two spaces keep the other rows aligned.
      var marker = isCurrent(card, current) ? "* " : "  ";
      System.out.println(marker + card.softId() + " " + card.kind().code());
      System.out.println("  displayName: " + card.displayName());
      System.out.println("  publicKeySha256: " + card.keySha256());
    }
  }

  /**
   * Selects the identity that `sign` uses when it is called without an id. The actor defaults to
   * the identity being selected.
   */
  private static void switchIdentity(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid switch <~id> --kind <kind> [--json] [--store <dir>]");
    }
    var identity = keyStore.switchIdentity(positionalArgs.get(1), kind(args), args.option("--actor", positionalArgs.get(1)), args.option("--tps", ""));
    if (args.has("--json")) {
      System.out.println(identity.toJson());
      return;
    }
    System.out.println("Switched current SoftID identity to " + identity.softId() + " " + identity.kind().code());
    System.out.println("  displayName: " + identity.displayName());
    System.out.println("  publicKeySha256: " + identity.keySha256());
    System.out.println("  ledger: " + keyStore.identityLedger());
  }

  private static void currentIdentity(Args args, SoftIdKeyStore keyStore) {
    var identity = keyStore.currentIdentity().orElse(null);
    // Having no selection is not an error here: a message is printed even with `--json`, and the
    // command returns normally.
    if (identity == null) {
      System.out.println("No current SoftID identity selected.");
      return;
    }
    if (args.has("--json")) {
      System.out.println(identity.toJson());
      return;
    }
    System.out.println("Current SoftID identity");
    System.out.println("  anchor: " + identity.softId());
    System.out.println("  kind: " + identity.kind().code());
    System.out.println("  displayName: " + identity.displayName());
    System.out.println("  publicKeySha256: " + identity.keySha256());
    // `selectedTps` is printed only when the selection recorded a non-blank TPS value.
    if (!identity.selectedTps().isBlank()) {
      System.out.println("  selectedTps: " + identity.selectedTps());
    }
  }

  /**
   * Sub-actions come from index 1. Only `enable` reads an id, at index 2.
   */
  private static void developer(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid developer <enable|disable|status> [...]");
    }
    var action = NameStyle.kebab(positionalArgs.get(1));
    switch (action) {
      case "enable", "on" -> developerEnable(args, positionalArgs, keyStore);
      case "disable", "off" -> developerDisable(args, keyStore);
      case "status", "current" -> developerStatus(args, keyStore);
      default -> throw new CliException("Unknown softid developer action '" + positionalArgs.get(1) + "'. Run: melsaren softid --help");
    }
  }

  /**
   * The TTL defaults to `30m`, which `parseDuration` turns into a 30-minute `Duration`.
   * `--webview-debugging` is a plain flag, false when absent.
   */
  private static void developerEnable(Args args, List<String> positionalArgs, SoftIdKeyStore keyStore) {
    if (positionalArgs.size() < 3) {
      throw new CliException("Usage: melsaren softid developer enable <~id> [--ttl <30m>] [--app-id <id>] [--webview-debugging] [--json] [--store <dir>]");
    }
    var state = keyStore.enableDeveloperMode(
        positionalArgs.get(2),
        parseDuration(args.option("--ttl", "30m")),
        args.option("--app-id", ""),
        args.has("--webview-debugging"),
        args.option("--actor", positionalArgs.get(2)),
        args.option("--tps", ""));
    if (args.has("--json")) {
      System.out.println(state.toJson());
      return;
    }
    System.out.println("Enabled SoftID developer identity mode for " + state.subject());
    System.out.println("  warning: Developer Mode weakens runtime protection. Only enable it for trusted packages.");
    System.out.println("  grantId: " + state.grantId());
    System.out.println("  appId: " + state.appId());
    System.out.println("  expiresAt: " + state.expiresAt());
    System.out.println("  webViewDebugging: " + state.webViewDebugging());
  }

  /**
   * Needs no identity argument. The actor defaults to `~system`, and JSON output is the state
   * returned by the key store.
   */
  private static void developerDisable(Args args, SoftIdKeyStore keyStore) {
    var state = keyStore.disableDeveloperMode(args.option("--actor", "~system"), args.option("--tps", ""));
    if (args.has("--json")) {
      System.out.println(state.toJson());
      return;
    }
    System.out.println("Disabled SoftID developer identity mode");
  }

  /**
   * The developer identity is reported only when the current selection has kind `DEVELOPER`. Any
   * other selection, or none, gives an empty string.
   */
  private static void developerStatus(Args args, SoftIdKeyStore keyStore) {
    var state = keyStore.developerModeStatus();
    var currentDeveloper = keyStore.currentIdentity()
        .filter(identity -> identity.kind() == SoftIdKind.DEVELOPER)
        .orElse(null);
    if (args.has("--json")) {
      // `state.toJson()` is inserted without quotes, so `developerMode` is a nested JSON object,
      // while the identity is a quoted string.
      System.out.println("""
          {"developerMode":%s,"currentDeveloperIdentity":"%s"}
          """.formatted(state.toJson(), currentDeveloper == null ? "" : currentDeveloper.softId()).trim());
      return;
    }
    System.out.println("SoftID Developer Mode: " + (state.enabled() ? "enabled" : "disabled"));
    System.out.println("  subject: " + state.subject());
    System.out.println("  currentDeveloperIdentity: " + (currentDeveloper == null ? "" : currentDeveloper.softId()));
    System.out.println("  appId: " + state.appId());
    System.out.println("  grantId: " + state.grantId());
    System.out.println("  expiresAt: " + state.expiresAt());
    System.out.println("  webViewDebugging: " + state.webViewDebugging());
  }

  /**
   * Reads the registry only, not the key store, so identities that have keys but no registry
   * record do not appear here.
   */
  private static void list(SoftIdRegistry registry) {
    var records = registry.list();
    if (records.isEmpty()) {
      System.out.println("No SoftID records in " + registry.ledger());
      return;
    }
    for (var record : records) {
      System.out.println(record.softId() + " " + record.kind().code());
      System.out.println("  label: " + record.label());
      System.out.println("  trusted: " + record.trusted());
      System.out.println("  active: " + record.active());
      System.out.println("  action: " + record.action());
    }
  }

  /**
   * Changes an existing registry record for one id and kind. The actor defaults to `~system`.
   */
  private static void trust(Args args, List<String> positionalArgs, SoftIdRegistry registry) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid trust <~id> --kind <kind> [--store <dir>]");
    }
    var record = registry.trust(positionalArgs.get(1), kind(args), args.option("--actor", "~system"), args.option("--tps", ""));
    System.out.println("Trusted " + record.softId() + " " + record.kind().code());
  }

  /**
   * Mirrors `trust`, with the same defaults. The returned record is printed as confirmation.
   */
  private static void revoke(Args args, List<String> positionalArgs, SoftIdRegistry registry) {
    if (positionalArgs.size() < 2) {
      throw new CliException("Usage: melsaren softid revoke <~id> --kind <kind> [--store <dir>]");
    }
    var record = registry.revoke(positionalArgs.get(1), kind(args), args.option("--actor", "~system"), args.option("--tps", ""));
    System.out.println("Revoked " + record.softId() + " " + record.kind().code());
  }

  /**
   * Every kind-taking action defaults to `user` when `--kind` is absent. The parsing is done by
   * `SoftIdKind.from`.
   */
  private static SoftIdKind kind(Args args) {
    return SoftIdKind.from(args.option("--kind", "user"));
  }

  /**
   * Treats a missing option and a blank one alike and fails with the caller's message. This keeps
   * each command's error text specific.
   */
  private static String required(Args args, String option, String message) {
    var value = args.option(option, "");
    if (value.isBlank()) {
      throw new CliException(message);
    }
    return value;
  }

  /**
   * `parseInt` fails on empty, non-numeric or out-of-range text. Zero and negatives are turned
   * into the same exception, so all of these give one message. For example, ` 4 ` trims to 4 and
   * passes, while `0`, `-2` and `x` all fail.
   */
  private static int positiveInt(String value, String label) {
    try {
      var parsed = Integer.parseInt(value == null ? "" : value.trim());
      if (parsed <= 0) {
        throw new NumberFormatException("not positive");
      }
      return parsed;
    } catch (NumberFormatException e) {
      throw new CliException(label + " must be a positive integer.");
    }
  }

  /**
   * Accepts `session`, or digits followed by one unit letter. Case and surrounding spaces are
   * ignored, so ` 1H ` becomes `1h` and then one hour.
   */
  private static Duration parseDuration(String value) {
    var normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    if (normalized.equals("session")) {
      // `session` stands for a fixed one-hour duration.
      return Duration.ofHours(1);
    }
    // The pattern rejects fractions, signs, spaces inside the value and multi-letter units. For
    // example, `1.5h`, `-5m` and `10min` all fail here.
    if (!normalized.matches("[0-9]+[smhd]")) {
      throw new CliException("--ttl must look like 30s, 5m, 1h, 1d, or session.");
    }
    // Drops the final unit letter. For example, `30m` gives the amount 30, and the `m` case then
    // returns 30 minutes. A digit run too long for a `long` throws `NumberFormatException`, which
    // `run` converts as an `IllegalArgumentException`.
    var amount = Long.parseLong(normalized.substring(0, normalized.length() - 1));
    return switch (normalized.charAt(normalized.length() - 1)) {
      case 's' -> Duration.ofSeconds(amount);
      case 'm' -> Duration.ofMinutes(amount);
      case 'h' -> Duration.ofHours(amount);
      case 'd' -> Duration.ofDays(amount);
      default -> throw new CliException("--ttl must look like 30s, 5m, 1h, 1d, or session.");
    };
  }

  /**
   * Used by `sign` when no id is given. The error message names the command that makes a
   * selection.
   */
  private static SoftIdLocalIdentity currentIdentityOrThrow(SoftIdKeyStore keyStore) {
    return keyStore.currentIdentity()
        .orElseThrow(() -> new CliException("No current SoftID identity selected. Run: melsaren softid switch <~id> --kind <kind>"));
  }

  /**
   * Both the id and the kind must match, so the same id under another kind is not marked as
   * current.
   */
  private static boolean isCurrent(SoftIdProfileCard card, SoftIdLocalIdentity current) {
    return current != null && current.softId().equals(card.softId()) && current.kind() == card.kind();
  }

  /**
   * Backslashes are doubled first. If this ran after the quote step, an input `"` would become
   * `\"` and then `\\"`, which breaks the string. Only backslash, double quote, newline, carriage
   * return and tab are escaped.
   */
  private static String escapeJson(String value) {
    var safe = value == null ? "" : value;
    return safe
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t");
  }

  /**
   * Shared by `sign` and `verify`. A non-blank `--payload` wins, and otherwise the whole of the
   * `--file` contents is used as the payload.
   */
  private static String payload(Args args) {
    var payload = args.option("--payload", "");
    if (!payload.isBlank()) {
      return payload;
    }
    var file = args.option("--file", "");
    if (!file.isBlank()) {
      return FileSupport.read(Path.of(file));
    }
    throw new CliException("Missing --payload or --file for SoftID signing.");
  }

  /**
   * Printed for `--help`, `-h` or a missing action. The text lists each action once, under its
   * main name rather than its aliases.
   */
  private static void help() {
    System.out.println("""
        Usage:
          melsaren softid register <~id> --kind <user|developer|publisher|device|app-signing> [--label <text>] [--key-sha256 <sha256>] [--trusted] [--actor <id>] [--tps <uri>] [--store <dir>]
          melsaren softid bind <~id> --kind <kind> [--device <id>] [--label <text>] [--untrusted] [--actor <id>] [--tps <uri>] [--store <dir>]
          melsaren softid sign [<~id>] --kind <kind> --payload <text>|--file <path> [--actor <id>] [--tps <uri>] [--store <dir>]
          melsaren softid verify --signature <json>|--signature-file < file> --payload <text>|--file <path> [--store <dir>]
          melsaren softid card <~id> --kind <kind> [--json] [--store <dir>]
          melsaren softid recovery issue <~id> --kind <kind> [--json] [--store <dir>]
          melsaren softid recovery use <~id> --kind <kind> --token <token> [--device <id>] [--label <text>] [--store <dir>]
          melsaren softid recovery revoke <recovery-id> [--store <dir>]
          melsaren softid guardian add <~id> --kind <kind> --guardian <~guardian> [--threshold <n>] [--store <dir>]
          melsaren softid guardian remove <~id> --kind <kind> --guardian <~guardian> [--store <dir>]
          melsaren softid guardian request <~id> --kind <kind> [--json] [--store <dir>]
          melsaren softid guardian approve <recovery-id> --guardian <~guardian> [--store <dir>]
          melsaren softid guardian revoke <recovery-id> [--store <dir>]
          melsaren softid guardian use <recovery-id> --token <token> [--device <id>] [--label <text>] [--store <dir>]
          melsaren softid identities [--json] [--store <dir>]
          melsaren softid switch <~id> --kind <kind> [--json] [--store <dir>]
          melsaren softid current [--json] [--store <dir>]
          melsaren softid developer enable <~id> [--ttl <30m>] [--app-id <id>] [--webview-debugging] [--json] [--store <dir>]
          melsaren softid developer status [--json] [--store <dir>]
          melsaren softid developer disable [--json] [--store <dir>]
          melsaren softid list [--store <dir>]
          melsaren softid trust <~id> --kind <kind> [--actor <id>] [--tps <uri>] [--store <dir>]
          melsaren softid revoke <~id> --kind <kind> [--actor <id>] [--tps <uri>] [--store <dir>]
        """);
  }
}
