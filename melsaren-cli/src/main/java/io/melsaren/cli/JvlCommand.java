package io.melsaren.cli;

import io.melsaren.template.sfc.JvlCompiler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/*
 * Handles the "jvl" command: compiles every .jvl file under a target directory, writes the
 * HTML output beside each source file, and reports diagnostics.
 */
final class JvlCommand {
  private JvlCommand() {
  }

  static void run(Path cwd, Args args) {
    var positional = args.positionalFrom(1);
    if (!positional.isEmpty() && "demo".equals(positional.get(0))) {
      runDemo(cwd, args);
      return;
    }

    var target = positional.isEmpty() ? cwd : cwd.resolve(positional.get(0)).normalize();
    var check = args.has("--check");
    var strict = args.has("--strict") || args.has("--warnings-as-errors");
    if (!Files.isDirectory(target)) {
      throw new CliException("Not a directory: " + target);
    }

    var compiled = 0;
    var diagnosticFailures = 0;
    try (var walk = Files.walk(target)) {
      for (var p : (Iterable<Path>) walk::iterator) {
        // getFileName() is null for a root path, so the empty name keeps it from matching.
        var name = p.getFileName() == null ? "" : p.getFileName().toString();
        if (Files.isRegularFile(p) && name.toLowerCase().endsWith(".jvl")) {
          var source = Files.readString(p, StandardCharsets.UTF_8);
          var out = JvlCompiler.compile(source);
          printDiagnostics(cwd, p, out);
          // && binds tighter than ||, so errors always count as failures, while warnings count
          // only in strict mode.
          if (out.hasErrors() || strict && out.hasDiagnostics()) {
            diagnosticFailures++;
          }

          // Check mode still compiles and reports diagnostics; it only skips writing the HTML.
          if (check) {
            System.out.println("would compile: " + cwd.relativize(p));
          } else {
            var outPath = htmlTarget(p);
            Files.writeString(outPath, out.html(), StandardCharsets.UTF_8);
            System.out.println("compiled: " + cwd.relativize(p) + " -> " + cwd.relativize(outPath));
          }
          compiled++;
        }
      }
    } catch (IOException e) {
      throw new CliException("jvl compile failed: " + e.getMessage());
    }

    if (compiled == 0) {
      System.out.println("No .jvl files found under " + cwd.relativize(target));
    } else if (!check) {
      System.out.println("Compiled " + compiled + " .jvl file(s).");
    }
    // Raised after the walk so every file's diagnostics are printed first; exits with status 1.
    if (diagnosticFailures > 0) {
      throw new CliException("jvl compile found diagnostics" + (strict ? " in strict mode." : "."), 1);
    }
  }

  private static Path htmlTarget(Path jvlFile) {
    var name = jvlFile.getFileName().toString();
    // Drops the four characters of ".jvl"; the match was case-insensitive, so "index.jvl" (9
    // chars) becomes "index.html" and "Page.JVL" becomes "Page.html".
    var htmlName = name.substring(0, name.length() - 4) + ".html";
    return jvlFile.resolveSibling(htmlName);
  }

  private static void printDiagnostics(Path cwd, Path file, JvlCompiler.Output out) {
    if (!out.hasDiagnostics()) {
      return;
    }
    for (var diagnostic : out.diagnostics()) {
      var level = diagnostic.severity() == JvlCompiler.DiagnosticSeverity.ERROR ? "error" : "warning";
      System.err.println(cwd.relativize(file)
          + ":" + diagnostic.line()
          + ":" + diagnostic.column()
          + ": " + level
          + ": " + diagnostic.message());
    }
  }

    // Writes the demo pages and the main layout as .jvl files under the resources package,
    // generates the matching page sources, and compiles them unless --no-compile is given.
    static void runDemo(Path cwd, Args args) {
        // Every path below is built from root, not from cwd, so the demo lands in the project even
        // when it is started from a subdirectory.
        Path root = FileSupport.requireProjectRoot(cwd);
        // The config is loaded once, and only its sourcePackage is used here, to place the
        // resources package.
        MelsarenConfig config = MelsarenConfig.load(root);
        // resourcesPkg is the common parent of pagesDir and layoutsDir. It is also the path
        // printed in the summary and the one handed to the compile step.
        Path resourcesPkg = FileSupport.resourcePackagePath(root, config.sourcePackage);
        // All twelve page files go into this directory, and their file names end in "Page.jvl".
        Path pagesDir = resourcesPkg.resolve("pages");
        // Only MainLayout.jvl is written here.
        Path layoutsDir = resourcesPkg.resolve("layouts");

        // Only application.properties uses writeIfMissing. Every .jvl file below goes through
        // write instead, so re-running the demo keeps a customised properties file while the page
        // and layout files are written again.
        FileSupport.writeIfMissing(FileSupport.resourcesPath(root).resolve("application.properties"),
                Templates.appProperties());

        // All eleven generate calls and the router call run before any .jvl is written. Whatever
        // generation leaves at these page paths, the demo write for the same file comes later and
        // is the last content written there. Each argument array starts with "generate", then
        // "page", the page name and "--route" with its path, the same shape a user would type. The
        // route must match three other places: the href on the home card, the top nav link and the
        // drawer link in MainLayout. For Reactivity that is "/reactivity" in all four. Because
        // runQuietly only catches CliException, a different exception from this first call stops
        // the whole demo, including every later generate call. The home page has no generate call
        // of its own. It is only written as HomePage.jvl below.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "Reactivity", "--route", "/reactivity"})));
        // "/notify" is the href of the Notify card and of both nav links. The demo content for
        // this route is NotifyPage.jvl below.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "Notify", "--route", "/notify"})));
        // "/composables" matches the Composables card and nav links. It is also the route text
        // shown statically on that page.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "Composables", "--route", "/composables"})));
        // "/cards" pairs with CardsPage.jvl and the Cards links.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "Cards", "--route", "/cards"})));
        // "/lists" pairs with ListsPage.jvl and the Lists links.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "Lists", "--route", "/lists"})));
        // "/fab" pairs with FabPage.jvl and the FAB links.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "Fab", "--route", "/fab"})));
        // "/forms" pairs with FormsPage.jvl. It is also the target of j-list-item and j-fab-action
        // links on the All Features page.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "Forms", "--route", "/forms"})));
        // "/waveform" pairs with WaveformPage.jvl and the Waveform links.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "Waveform", "--route", "/waveform"})));
        // "/golden-runtime" is linked from the home card only, not from MainLayout's nav.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "GoldenRuntime", "--route", "/golden-runtime"})));
        // The route is "/calendar-flow", hyphenated, while the page name is "CalendarFlow". Links
        // use the hyphenated form.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "CalendarFlow", "--route", "/calendar-flow"})));
        // "/all-features" is also hard-coded inside AllFeaturesPage itself, in routeFor, in the
        // navigate action and in several router links. All of them change if this route does.
        runQuietly(() -> GenerateCommand.run(root, new Args(new String[]{"generate", "page", "AllFeatures", "--route", "/all-features"})));
        // The router step runs after every page generation and before any .jvl write. Like them it
        // is best effort: a CliException here is dropped and the writes still happen.
        runQuietly(() -> ModeScaffolder.configureRouter(root, "web", "history", true));

        // The page and layout texts are the constants of JvlDemoTemplates. The home cards list the same
        // eleven routes in the same order as the generate calls above; GoldenRuntime is linked
        // only from here, not from MainLayout's nav. The grid is capped at 980px with 220px
        // minimum columns and 1rem gaps. At a 16px root size, four columns need 4 × 220 + 3 × 16 =
        // 928px and five need 1164px, so the grid never exceeds four columns. HomePage has no
        // @State, so its Java class only names a template.
        FileSupport.write(pagesDir.resolve("HomePage.jvl"), JvlDemoTemplates.HOME_PAGE);

        FileSupport.write(pagesDir.resolve("ReactivityPage.jvl"), JvlDemoTemplates.REACTIVITY_PAGE);

        // Each of the four level buttons passes its level and message through data attributes, so
        // no Java method is called. data-jv-action-output="#notify-status" names the paragraph
        // with id notify-status, and renaming that id breaks the link. The form's field names
        // message, position and timeout match showCustomToast's parameters in order. The timeout
        // input's min 0 and step 500 are browser-side limits only. setup() registers a mounted
        // callback from inside @OnCreated, so the "NotifyPage mounted" toast fires at mount, not
        // at creation. The form grid collapses to one column at 520px and below.
        FileSupport.write(pagesDir.resolve("NotifyPage.jvl"), JvlDemoTemplates.NOTIFY_PAGE);

        // setup() reads the four composables once, at creation, and copies their values into
        // @State fields. Later route, theme or screen changes are not picked up by anything shown
        // here. platformName is derived rather than read: isMobile() true gives "mobile", and
        // anything else gives "desktop". The template's navigate and notify buttons use runtime
        // data-jv-action attributes. goHome and notifyFromCode do the same two things from Java,
        // pushing "/" and showing a success toast.
        FileSupport.write(pagesDir.resolve("ComposablesPage.jvl"), JvlDemoTemplates.COMPOSABLES_PAGE);

        // Styling is scoped to element-plus-class selectors such as j-card.jvl-jcard. Putting a
        // jvl-jcard class on a non-j-card element picks up none of these card rules. The row cards
        // depend on flex-shrink: 0 on the media section, which keeps it at least 80px while the
        // --grow section takes the rest via flex: 1 1 0. Alignment variants change only
        // justify-content, except --vert, which switches to a column. The first variant, with no
        // modifier, takes justify-content: flex-start from the base rule. CardsPage has no state,
        // and the only clickable buttons are the two notify actions in the first card.
        FileSupport.write(pagesDir.resolve("CardsPage.jvl"), JvlDemoTemplates.CARDS_PAGE);

        // The list markup relies on CSS for flex layout and truncation. Labels use white-space:
        // nowrap with text-overflow: ellipsis, and the sections set min-width: 0. Without
        // min-width: 0 a flex child would not shrink below its content, and long labels would push
        // the side badge out of the row. The Trash row has no data-jv-action, and pointer-events:
        // none on --disabled also removes hover feedback. aria-disabled tells assistive technology
        // the row is inactive. The separator rule only draws a top border on j-item + j-item, so
        // the first row has none. The --dense modifier drops the row's minimum height from 48px to
        // 36px. ListsPage has no state, and every click here is a notify action written into the
        // markup.
        FileSupport.write(pagesDir.resolve("ListsPage.jvl"), JvlDemoTemplates.LISTS_PAGE);

        // Opening and closing the FAB is done by CSS alone. The panel and the active icon appear
        // on :hover and :focus-within of the j-fab, so no Java state or handler is involved and
        // FabPage has no fields. Each panel sits 10px clear of the trigger via calc(100% + 10px),
        // on the side named by its direction class. The up and down panels are centred with
        // translateX(-50%), and left and right with translateY(-50%). The left panel uses
        // row-reverse. Since it is anchored by its right edge, the first action then sits next to
        // the trigger, as the first action of the right panel does with a plain row.
        // data-jv-fab-direction on each j-fab matches its jvl-jfab--* and actions modifier
        // classes, and all three need changing together. The panel's z-index of 100 lifts it over
        // the neighbouring demo boxes. The active icon is absolutely positioned while hidden, so
        // swapping icons does not change the trigger's size.
        FileSupport.write(pagesDir.resolve("FabPage.jvl"), JvlDemoTemplates.FAB_PAGE);

        FileSupport.write(pagesDir.resolve("FormsPage.jvl"), JvlDemoTemplates.FORMS_PAGE);

        // "0:00 / 0:07" appears three times: as waveTime's initial value, as the output's
        // placeholder and in restartTrack. Keep all three equal. playLabel and waveStatus both
        // derive from playing alone. togglePlayback flips it, and restartTrack forces it to false,
        // so after a restart the button reads "Play" and the status "Ready". Those are also the
        // placeholder texts. The waveform is twenty static spans whose heights repeat every three
        // via nth-child. Span 1 gets 42% (3n + 1), span 2 gets 76% (3n + 2), span 3 gets 58% (3n),
        // and span 4 starts over at 42%. installCommand() returns the same string that the <pre>
        // placeholder holds. The mounted hook raises an info toast through Composables.useNotify()
        // on every mount.
        FileSupport.write(pagesDir.resolve("WaveformPage.jvl"), JvlDemoTemplates.WAVEFORM_PAGE);

        // The placeholder "Melsaren clicked 0 times" is summary() evaluated on the initial state,
        // name "Melsaren" and clicks 0. The other placeholders, "Melsaren" and "0", are those two
        // fields. increment bumps clicks before logging, so the first click logs "Melsaren clicked
        // 1 times". reset clears history and then adds "reset", so the list is never empty after a
        // reset. data-jv-model="name" and data-jv-text="name" share one field, so typing in the
        // input changes both the Name row and the summary. The two buttons' data-jvl-on-click
        // values are the public methods increment and reset. The lead text names
        // melsaren-runtime.js and the .jvl compile path.
        FileSupport.write(pagesDir.resolve("GoldenRuntimePage.jvl"), JvlDemoTemplates.GOLDEN_RUNTIME_PAGE);

        FileSupport.write(pagesDir.resolve("CalendarFlowPage.jvl"), JvlDemoTemplates.CALENDAR_FLOW_PAGE);

        FileSupport.write(pagesDir.resolve("AllFeaturesPage.jvl"), JvlDemoTemplates.ALL_FEATURES_PAGE);

        FileSupport.write(layoutsDir.resolve("MainLayout.jvl"), JvlDemoTemplates.MAIN_LAYOUT);

        // The count is a literal and is not derived from the writes. There are twelve page files
        // (Home plus the eleven generated pages) and one layout, so 12 + 1 = 13. Adding or
        // dropping a FileSupport.write call means changing this number. The path is printed
        // relative to the project root, not to cwd.
        System.out.println("Wrote 13 .jvl file(s) under " + root.relativize(resourcesPkg));

        // The flag is checked by presence only. Any argument equal to "--no-compile" skips
        // compilation, and the files above are written either way.
        if (!args.has("--no-compile")) {
            // The compile step reuses this class's jvl entry point with an argument list built in
            // place, "jvl" followed by the resources package path relativized against the project
            // root. For a root of /work/app and a package at /work/app/x/y, that path is "x/y".
            // The root is passed as the directory that path resolves against.
            run(root, new Args(new String[]{"jvl", root.relativize(resourcesPkg).toString()}));
        }
    }

    /**
     * Shared by the generate and router calls in runDemo. Each call is wrapped on its own, so a
     * caught CliException skips only that step.
     */
    private static void runQuietly(Runnable action) {
        // Only CliException is caught here. Any other exception from a generate or router step
        // leaves runDemo before the .jvl writes start. A CliException from one step is dropped
        // together with its message, so nothing is printed about which page or router step was
        // skipped, and the remaining steps still run. Each page's .jvl write further down is
        // unconditional, so a page whose generation failed this way still gets its demo file.
        try { action.run(); } catch (CliException ignored) { /* scaffolding steps are best effort */ }
    }
}
