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
}
