/*
 * Implements the "store" subcommand of the Melsaren CLI on top of a JvlAppStore catalog:
 * publishing, browsing, inspecting, downloading, installing and moderating packaged apps. The run
 * method resolves the catalog and runtime-store directories against the working directory, opens
 * the store, normalizes the action word and dispatches to one handler per action. Each handler
 * checks its positional operands, makes one or a few store calls and prints plain text to standard
 * output. Store and package exceptions surface as CliException carrying only their message. Where
 * a version operand is optional, an empty string is passed when it is absent.
 */
package io.melsaren.cli;

import io.melsaren.runtime.appstore.JvlAppStore;
import io.melsaren.runtime.appstore.JvlStoreDeveloper;
import io.melsaren.runtime.appstore.JvlStoreException;
import io.melsaren.runtime.appstore.JvlStoreListing;
import io.melsaren.runtime.appstore.JvlStorePackageDetails;
import io.melsaren.runtime.appstore.JvlStorePublishOptions;
import io.melsaren.runtime.appstore.JvlStoreReview;
import io.melsaren.runtime.appstore.JvlStoreVisibility;
import io.melsaren.runtime.packages.JvlPackageException;
import io.melsaren.runtime.packages.JvlPackageInstallOptions;
import io.melsaren.runtime.packages.JvlPackageInstallation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holder of static handlers only; the private constructor keeps it from being instantiated.
 */
final class StoreCommand {
  private StoreCommand() {
  }

  /**
   * Help wins over every other flag or action, so "store publish x --help" prints usage and
   * publishes nothing.
   */
  static void run(Path cwd, Args args) {
    // In this list element 0 is the action word, element 1 is usually the app id or file and
    // element 2 the version; handlers index it that way.
    var positional = args.positionalFrom(1);
    // A bare "melsaren store" with no action prints help and succeeds instead of failing.
    if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
      help();
      return;
    }
    // Path.resolve returns an absolute option unchanged and joins a relative one to cwd, so with
    // cwd /home/u/app the default becomes /home/u/app/.melsaren/store, while normalize strips any
    // "." or ".." segments.
    var catalog = cwd.resolve(args.option("--catalog", ".melsaren/store")).toAbsolutePath().normalize();
    // Only install, update and rollback use this directory, but it is computed for every action.
    var runtimeStore = cwd.resolve(args.option("--runtime-store", ".melsaren/runtime")).toAbsolutePath().normalize();
    // The store is opened before the action is validated, so an unknown action still opens the
    // catalog before the default branch rejects it.
    var store = JvlAppStore.at(catalog);
    // Matching uses the kebab-normalized word, while the unknown-action error quotes the raw word
    // the user typed.
    var action = NameStyle.kebab(positional.get(0));
    try {
      switch (action) {
        case "publish", "upload" -> publish(cwd, args, positional, store);
        case "list", "browse", "ls" -> list(filteredListings(args, store));
        case "private" -> list(store.list(JvlStoreVisibility.PRIVATE));
        case "enterprise" -> list(store.list(JvlStoreVisibility.ENTERPRISE));
        case "categories" -> categories(store);
        case "search" -> search(positional, store);
        case "show", "info" -> show(args, positional, store);
        case "versions" -> versions(positional, store);
        // The four metadata actions share one handler and differ only in the package entry they
        // read and the usage text shown on missing operands.
        case "permissions" -> metadata(positional, store, "permissions.json",
            "Usage: melsaren store permissions <app-id> [version] [--catalog <dir>]");
        case "law" -> metadata(positional, store, "law.json",
            "Usage: melsaren store law <app-id> [version] [--catalog <dir>]");
        case "openlogs", "openlogs-policy" -> metadata(positional, store, "openlogs.policy.json",
            "Usage: melsaren store openlogs-policy <app-id> [version] [--catalog <dir>]");
        case "signature" -> metadata(positional, store, "signature.jws",
            "Usage: melsaren store signature <app-id> [version] [--catalog <dir>]");
        case "developer", "dev" -> developer(args, positional, store);
        case "review", "trust" -> review(positional, store);
        case "download" -> download(cwd, args, positional, store);
        case "api", "listing-api" -> listingApi(store);
        case "install" -> install(positional, store, runtimeStore, installOptions(args));
        // Update and rollback always force, whatever --force says; install forces only when
        // --force is present.
        case "update" -> update(positional, store, runtimeStore, installOptions(args).withForce(true));
        case "rollback" -> rollback(positional, store, runtimeStore, installOptions(args).withForce(true));
        case "remove", "rm" -> remove(positional, store);
        case "rate" -> rate(args, positional, store);
        case "report" -> report(args, positional, store);
        default -> throw new CliException("Unknown store action '" + positional.get(0) + "'. Run: melsaren store --help");
      }
    } catch (JvlStoreException | JvlPackageException e) {
      throw new CliException(e.getMessage());
    }
  }

  /**
   * The package path is resolved against cwd, so a relative file name refers to the working
   * directory. After publishing, a second store call reads the review of the exact app id and
   * version returned in the listing.
   */
  private static void publish(Path cwd, Args args, List<String> positional, JvlAppStore store) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren store publish <file.jvlpkg> [--catalog <dir>]");
    }
    var packageFile = cwd.resolve(positional.get(1)).toAbsolutePath().normalize();
    // The four booleans are plain positional constructor arguments, so swapping two flags here
    // silently swaps their meaning.
    var listing = store.publish(packageFile, new JvlStorePublishOptions(
        categories(args),
        visibility(args),
        args.has("--verified-developer"),
        args.has("--audited-law"),
        args.has("--nextera-certified"),
        args.has("--force")));
    System.out.println("Published " + listing.identity() + " -> " + listing.packageFile());
    System.out.println("  trust: " + listing.trustLevel().code() + " " + listing.trustLevel().label());
    System.out.println("  visibility: " + listing.visibility().name().toLowerCase(Locale.ROOT));
    var review = store.review(listing.appId(), listing.version());
    System.out.println("  review: malware=" + review.malwareStatus() + " permissions=" + review.permissionStatus());
  }

  /**
   * Shared by list, private, enterprise, search and versions, so an empty search result prints the
   * same "no apps published" line as an empty catalog.
   */
  private static void list(List<JvlStoreListing> listings) {
    if (listings.isEmpty()) {
      System.out.println("No Melsaren store apps published.");
      return;
    }
    for (var listing : listings) {
      printSummary(listing);
    }
  }

  /**
   * Starts from the full catalog and narrows it by visibility, then by category; a blank or absent
   * option skips that filter entirely.
   */
  private static List<JvlStoreListing> filteredListings(Args args, JvlAppStore store) {
    var listings = store.list();
    var visibility = args.option("--visibility", "");
    if (!visibility.isBlank()) {
      var normalized = JvlStoreVisibility.from(visibility);
      // Listings are kept only when their visibility is the same constant that the --visibility
      // text parsed to.
      listings = listings.stream().filter(listing -> listing.visibility() == normalized).toList();
    }
    var category = args.option("--category", "");
    if (!category.isBlank()) {
      // Only the filter value is trimmed and lowercased, so " Games " matches a stored "games" but
      // not a stored "Games".
      listings = listings.stream().filter(listing -> listing.categories().contains(category.trim().toLowerCase(Locale.ROOT))).toList();
    }
    return listings;
  }

  /**
   * Each category line shows the number of listings in it, costing one listByCategory call per
   * category.
   */
  private static void categories(JvlAppStore store) {
    var categories = store.categories();
    if (categories.isEmpty()) {
      System.out.println("No Melsaren store categories.");
      return;
    }
    for (var category : categories) {
      System.out.println(category + " " + store.listByCategory(category).size());
    }
  }

  private static void search(List<String> positional, JvlAppStore store) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren store search <query> [--catalog <dir>]");
    }
    list(store.search(positional.get(1)));
  }

  private static void show(Args args, List<String> positional, JvlAppStore store) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren store show <app-id> [version] [--catalog <dir>]");
    }
    // With no version operand an empty string is passed and the store chooses which version to
    // describe.
    JvlStorePackageDetails details = store.details(positional.get(1), positional.size() > 2 ? positional.get(2) : "");
    var listing = details.listing();
    printSummary(listing);
    printDeveloper(details.developer());
    printReview(details.review());
    System.out.println("  package: " + listing.packageFile());
    System.out.println("  hash: " + listing.payloadSha256());
    System.out.println("  signature: " + listing.signatureAlg());
    System.out.println("  law: " + listing.lawTitle());
    System.out.println("  permissions: " + String.join(", ", listing.permissions()));
    System.out.println("  categories: " + String.join(", ", listing.categories()));
    // Each flag prints one raw document after the summary; --all-files prints all four in the
    // fixed order permissions, law, openlogs policy, signature.
    if (args.has("--permissions") || args.has("--all-files")) System.out.println(details.permissionsJson());
    if (args.has("--law") || args.has("--all-files")) System.out.println(details.lawJson());
    if (args.has("--openlogs-policy") || args.has("--all-files")) System.out.println(details.openLogsPolicyJson());
    if (args.has("--signature") || args.has("--all-files")) System.out.println(details.signatureJson());
  }

  private static void versions(List<String> positional, JvlAppStore store) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren store versions <app-id> [--catalog <dir>]");
    }
    list(store.versions(positional.get(1)));
  }

  /**
   * Prints a single named entry read out of the stored package for the given app and optional
   * version.
   */
  private static void metadata(List<String> positional, JvlAppStore store, String entry, String usage) {
    if (positional.size() < 2) {
      throw new CliException(usage);
    }
    System.out.println(store.readPackageEntry(positional.get(1), positional.size() > 2 ? positional.get(2) : "", entry));
  }

  /**
   * The first operand is either a subcommand word or an app id; anything that does not match
   * register, verify, trust, list or ls is looked up as an app id.
   */
  private static void developer(Args args, List<String> positional, JvlAppStore store) {
    if (positional.size() < 2) {
      throw new CliException("""
        Usage:
          melsaren store developer <app-id> [version] [--catalog <dir>]
          melsaren store developer register <~softid> [--label <text>] [--key-sha256 <sha256>] [--trusted] [--catalog <dir>]
          melsaren store developer verify <~softid> [--catalog <dir>]
          melsaren store developer list [--catalog <dir>]
        """);
    }
    var sub = NameStyle.kebab(positional.get(1));
    switch (sub) {
      case "register" -> {
        if (positional.size() < 3) {
          throw new CliException("Usage: melsaren store developer register <~softid> [--label <text>] [--key-sha256 <sha256>] [--trusted] [--catalog <dir>]");
        }
        // Either --trusted or --verified sets the trust flag, and the actor defaults to "~system"
        // when --actor is absent.
        var developer = store.registerDeveloper(positional.get(2), args.option("--label", ""),
            args.option("--key-sha256", ""), args.has("--trusted") || args.has("--verified"),
            args.option("--actor", "~system"));
        System.out.println("Registered developer " + developer.softId());
        printDeveloper(developer);
      }
      case "verify", "trust" -> {
        if (positional.size() < 3) {
          throw new CliException("Usage: melsaren store developer verify <~softid> [--catalog <dir>]");
        }
        var developer = store.verifyDeveloper(positional.get(2), args.option("--actor", "~system"));
        System.out.println("Verified developer " + developer.softId());
        printDeveloper(developer);
      }
      case "list", "ls" -> {
        var developers = store.developers();
        if (developers.isEmpty()) {
          System.out.println("No store developers registered.");
          // Returning here ends the handler without printing any developer entries.
          return;
        }
        for (var developer : developers) printDeveloper(developer);
      }
      // Shows the developer recorded for an app, with the optional version passed as an empty
      // string when missing.
      default -> printDeveloper(store.developer(positional.get(1), positional.size() > 2 ? positional.get(2) : ""));
    }
  }

  private static void review(List<String> positional, JvlAppStore store) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren store review <app-id> [version] [--catalog <dir>]");
    }
    printReview(store.review(positional.get(1), positional.size() > 2 ? positional.get(2) : ""));
  }

  /**
   * Downloads a stored package into a local file, creating parent directories and overwriting any
   * existing file at the target.
   */
  private static void download(Path cwd, Args args, List<String> positional, JvlAppStore store) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren store download <app-id> [version] --output <file.jvlpkg> [--catalog <dir>]");
    }
    // The listing is resolved first so the download uses the concrete app id and version that find
    // returned, not the possibly empty version operand.
    var listing = store.find(positional.get(1), positional.size() > 2 ? positional.get(2) : "");
    var source = store.download(listing.appId(), listing.version());
    // Without --output the file keeps the catalog file's own name and lands in cwd, for example
    // cwd/app-1.0.jvlpkg.
    var output = args.option("--output", "").isBlank()
        ? cwd.resolve(source.getFileName()).toAbsolutePath().normalize()
        : cwd.resolve(args.option("--output", "")).toAbsolutePath().normalize();
    try {
      // Creating parent directories first lets --output point into a folder that does not exist
      // yet.
      Files.createDirectories(output.getParent());
      Files.copy(source, output, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new CliException("Could not download package: " + e.getMessage());
    }
    System.out.println("Downloaded " + listing.identity() + " -> " + output);
  }

  private static void listingApi(JvlAppStore store) {
    System.out.println(store.listingApiJson());
  }

  /**
   * Warnings from the installation are printed before the success line.
   */
  private static void install(List<String> positional, JvlAppStore store, Path runtimeStore, JvlPackageInstallOptions options) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren store install <app-id> [version] [--runtime-store <dir>] [--force] [--dev-mode] [--tps <uri>]");
    }
    var installation = store.install(positional.get(1), positional.size() > 2 ? positional.get(2) : "", runtimeStore, options);
    printWarnings(installation);
    System.out.println("Installed " + installation.packageInfo().appId() + " " + installation.packageInfo().version() + " -> " + installation.installRoot());
  }

  private static void update(List<String> positional, JvlAppStore store, Path runtimeStore, JvlPackageInstallOptions options) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren store update <app-id> [version] [--runtime-store <dir>] [--dev-mode] [--tps <uri>]");
    }
    var installation = store.update(positional.get(1), positional.size() > 2 ? positional.get(2) : "", runtimeStore, options);
    printWarnings(installation);
    System.out.println("Updated " + installation.packageInfo().appId() + " " + installation.packageInfo().version() + " -> " + installation.installRoot());
  }

  /**
   * Needs both versions explicitly, so four positional entries: action, app id, from-version and
   * to-version.
   */
  private static void rollback(List<String> positional, JvlAppStore store, Path runtimeStore, JvlPackageInstallOptions options) {
    if (positional.size() < 4) {
      throw new CliException("Usage: melsaren store rollback <app-id> <from-version> <to-version> [--catalog <dir>] [--runtime-store <dir>] [--dev-mode] [--tps <uri>]");
    }
    store.rollback(positional.get(1), positional.get(2), positional.get(3), runtimeStore, options);
    System.out.println("Rolled back " + positional.get(1) + " " + positional.get(2) + " -> " + positional.get(3));
  }

  /**
   * Removal takes a mandatory version, so three positional entries are required and no default
   * version applies.
   */
  private static void remove(List<String> positional, JvlAppStore store) {
    if (positional.size() < 3) {
      throw new CliException("Usage: melsaren store remove <app-id> <version> [--catalog <dir>]");
    }
    store.remove(positional.get(1), positional.get(2));
    System.out.println("Removed " + positional.get(1) + " " + positional.get(2));
  }

  /**
   * A missing --stars yields an empty string, which fails parseInt and gives the same message as
   * "abc" or "3.5". Actor and comment default to empty strings here, not "~system".
   */
  private static void rate(Args args, List<String> positional, JvlAppStore store) {
    if (positional.size() < 3) {
      throw new CliException("Usage: melsaren store rate <app-id> <version> --stars <1-5>");
    }
    int stars;
    try {
      stars = Integer.parseInt(args.option("--stars", ""));
    } catch (NumberFormatException e) {
      throw new CliException("--stars must be an integer from 1 to 5");
    }
    store.rate(positional.get(1), positional.get(2), stars, args.option("--actor", ""), args.option("--comment", ""));
    System.out.println("Rated " + positional.get(1) + " " + positional.get(2) + " " + stars + "/5");
  }

  /**
   * A missing --reason or --actor is passed on as an empty string.
   */
  private static void report(Args args, List<String> positional, JvlAppStore store) {
    if (positional.size() < 3) {
      throw new CliException("Usage: melsaren store report <app-id> <version> --reason <text>");
    }
    store.report(positional.get(1), positional.get(2), args.option("--actor", ""), args.option("--reason", ""));
    System.out.println("Reported " + positional.get(1) + " " + positional.get(2));
  }

  /**
   * The one-listing block used by every listing command; the categories line is skipped when the
   * listing has none.
   */
  private static void printSummary(JvlStoreListing listing) {
    System.out.println(listing.identity());
    System.out.println("  name: " + listing.name());
    System.out.println("  publisher: " + listing.publisher());
    System.out.println("  trust: " + listing.trustLevel().code() + " " + listing.trustLevel().label());
    System.out.println("  visibility: " + listing.visibility().name().toLowerCase(Locale.ROOT));
    if (!listing.categories().isEmpty()) System.out.println("  categories: " + String.join(", ", listing.categories()));
  }

  private static void printDeveloper(JvlStoreDeveloper developer) {
    System.out.println("  developer: " + developer.displayName());
    System.out.println("  softId: " + developer.softId());
    System.out.println("  verified: " + developer.verified());
    System.out.println("  active: " + developer.active());
    // The key fingerprint line appears only when a non-blank value is recorded.
    if (!developer.keySha256().isBlank()) System.out.println("  keySha256: " + developer.keySha256());
    System.out.println("  source: " + developer.source());
  }

  /**
   * Permission risks and findings are printed only when present, each joined into one
   * comma-separated line.
   */
  private static void printReview(JvlStoreReview review) {
    System.out.println("  review:");
    System.out.println("    manifest: " + review.manifestStatus());
    System.out.println("    law: " + review.lawStatus());
    System.out.println("    signature: " + review.signatureStatus());
    System.out.println("    malware: " + review.malwareStatus());
    System.out.println("    permissions: " + review.permissionStatus());
    if (!review.permissionRisks().isEmpty()) System.out.println("    permission risks: " + String.join(", ", review.permissionRisks()));
    if (!review.findings().isEmpty()) System.out.println("    findings: " + String.join(", ", review.findings()));
  }

  /**
   * Merges the comma-separated --categories list with a single --category value; LinkedHashSet
   * keeps first-seen order and drops exact duplicates. For "--categories games, tools,,games
   * --category media" the result is [games, tools, media]. Comma entries are trimmed and empty
   * ones dropped, but the --category value is added as typed and nothing is lowercased.
   */
  private static Set<String> categories(Args args) {
    var categories = new LinkedHashSet<String>();
    var raw = args.option("--categories", "");
    if (!raw.isBlank()) {
      Arrays.stream(raw.split(","))
          .map(String::trim)
          .filter(value -> !value.isBlank())
          .forEach(categories::add);
    }
    var one = args.option("--category", "");
    if (!one.isBlank()) {
      categories.add(one);
    }
    return categories;
  }

  /**
   * Precedence is --private, then --enterprise, then --visibility text defaulting to "public", so
   * "--private --enterprise" yields PRIVATE.
   */
  private static JvlStoreVisibility visibility(Args args) {
    if (args.has("--private")) return JvlStoreVisibility.PRIVATE;
    if (args.has("--enterprise")) return JvlStoreVisibility.ENTERPRISE;
    return JvlStoreVisibility.from(args.option("--visibility", "public"));
  }

  /**
   * Builds the options from --force, --dev-mode and --tps, the last defaulting to an empty string.
   */
  private static JvlPackageInstallOptions installOptions(Args args) {
    return new JvlPackageInstallOptions(args.has("--force"), args.has("--dev-mode"), args.option("--tps", ""));
  }

  private static void printWarnings(JvlPackageInstallation installation) {
    for (var warning : installation.warnings()) {
      System.out.println("warning: " + warning);
    }
  }

  /**
   * Printed both for explicit help flags and for a bare "store" with no action.
   */
  private static void help() {
    System.out.println("""
      Usage:
        melsaren store publish <file.jvlpkg> [--catalog <dir>] [--categories a,b] [--private|--enterprise] [--force]
        melsaren store list [--catalog <dir>] [--category <name>] [--visibility <public|private|enterprise>]
        melsaren store categories [--catalog <dir>]
        melsaren store private [--catalog <dir>]
        melsaren store enterprise [--catalog <dir>]
        melsaren store search <query> [--catalog <dir>]
        melsaren store show <app-id> [version] [--catalog <dir>] [--permissions|--law|--openlogs-policy|--signature|--all-files]
        melsaren store versions <app-id> [--catalog <dir>]
        melsaren store permissions <app-id> [version] [--catalog <dir>]
        melsaren store law <app-id> [version] [--catalog <dir>]
        melsaren store openlogs-policy <app-id> [version] [--catalog <dir>]
        melsaren store signature <app-id> [version] [--catalog <dir>]
        melsaren store developer <app-id> [version] [--catalog <dir>]
        melsaren store developer register <~softid> [--label <text>] [--key-sha256 <sha256>] [--trusted] [--catalog <dir>]
        melsaren store developer verify <~softid> [--catalog <dir>]
        melsaren store review <app-id> [version] [--catalog <dir>]
        melsaren store download <app-id> [version] [--output <file.jvlpkg>] [--catalog <dir>]
        melsaren store api [--catalog <dir>]
        melsaren store install <app-id> [version] [--catalog <dir>] [--runtime-store <dir>] [--force] [--dev-mode] [--tps <uri>]
        melsaren store update <app-id> [version] [--catalog <dir>] [--runtime-store <dir>] [--dev-mode] [--tps <uri>]
        melsaren store rollback <app-id> <from-version> <to-version> [--catalog <dir>] [--runtime-store <dir>] [--dev-mode] [--tps <uri>]
        melsaren store remove <app-id> <version> [--catalog <dir>]
        melsaren store rate <app-id> <version> --stars <1-5> [--actor <~softid>] [--comment <text>]
        melsaren store report <app-id> <version> --reason <text> [--actor <~softid>]
      """);
  }
}
