/*
 * Checks the local development setup and prints one line per check, labelled ok, warn or fail. run
 * first finds a repository root (an ancestor holding both pom.xml and melsaren-cli) and a project
 * root, and then chooses its probes from those roots and the OS. The probes cover tools, files,
 * directories and environment variables, and each yields a Check record. After every line is
 * printed, run counts failures and warnings. Any failure, or any warning under --strict, ends in a
 * CliException built with the value 1.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DoctorCommand {
    private DoctorCommand() {
    }

    static void run(Path cwd, Args args) {
        if (args.has("--help") || args.has("-h")) {
            help();
            return;
        }

        // When no ancestor has both pom.xml and melsaren-cli, this is just cwd, so the inRepo test
        // below then looks only at cwd.
        Path repoRoot = findRepoRoot(cwd);
        Path projectRoot = FileSupport.findProjectRoot(cwd).orElse(null);
        // Inside the repository the runtime sources, tests and scripts are checked as files.
        // Outside it, only the classpath copy of melsaren-runtime.js is checked.
        boolean inRepo = Files.isDirectory(repoRoot.resolve("melsaren-cli"));
        boolean strict = args.has("--strict");

        List<Check> checks = new ArrayList<>();
        checks.add(checkJavaRelease(repoRoot));
        checks.add(checkCommand("javac", true, "JDK compiler"));
        checks.add(checkMaven(repoRoot));
        checks.add(checkCommand("node", false, "Runtime/jsdom tests"));
        checks.add(checkCommand("npm", false, "Runtime/jsdom tests"));

        if (inRepo) {
            checks.add(checkFile(repoRoot.resolve("melsaren-ui-core/src/main/resources/melsaren-runtime.js"), true, "Shared browser runtime"));
            checks.add(checkFile(repoRoot.resolve("tests/runtime/melsaren-runtime.test.mjs"), true, "Browser runtime tests"));
            checks.add(checkFile(repoRoot.resolve("scripts/smoke-test.sh"), true, "Smoke test script"));
            checks.add(checkFile(repoRoot.resolve("docs/runtime-contract.md"), false, "Runtime contract documentation"));
            checks.add(checkDirectory(repoRoot.resolve(".github/workflows"), false, "GitHub Actions workflows"));
        } else {
            checks.add(checkRuntimeResource());
        }

        checks.add(checkAndroidSdk());
        // On other systems xcodebuild is recorded as PASS rather than WARN, so a missing iOS
        // toolchain there does not trip --strict.
        if (isMac()) {
            checks.add(checkCommand("xcodebuild", false, "iOS Xcode build"));
        } else {
            checks.add(new Check(Level.PASS, "xcodebuild", "iOS Xcode build is macOS-only; skipped on this OS"));
        }

        // Project checks take priority over the repository message. Only when neither a project
        // nor the repository is found does this step add a warning.
        if (projectRoot != null) {
            checks.add(checkFile(projectRoot.resolve("melsaren.config.json"), true, "Melsaren project config"));
            checks.add(checkFile(projectRoot.resolve("pom.xml"), true, "Project Maven build"));
            checks.add(checkDirectory(projectRoot.resolve("src/main/resources"), true, "Project resources"));
        } else if (inRepo) {
            checks.add(new Check(Level.PASS, "repository", "Melsaren repository root detected"));
        } else {
            checks.add(new Check(Level.WARN, "project", "No melsaren.config.json found from " + cwd));
        }

        int failures = 0;
        int warnings = 0;
        System.out.println("Melsaren doctor");
        for (Check check : checks) {
            // %-24s left-aligns each check name in a 24-character column, so the messages after it
            // line up.
            System.out.printf("[%s] %-24s %s%n", check.level().label, check.name(), check.message());
            if (check.level() == Level.FAIL) {
                failures++;
            }
            if (check.level() == Level.WARN) {
                warnings++;
            }
        }
        System.out.printf("Summary: %d failed, %d warning(s), %d checked.%n", failures, warnings, checks.size());
        // Every result is printed before this test, so the user sees all checks even when the
        // command fails. Warnings alone fail only with --strict.
        if (failures > 0 || (strict && warnings > 0)) {
            throw new CliException("doctor found " + failures + " failure(s) and " + warnings + " warning(s).", 1);
        }
    }

    /**
     * Compares the running JVM's feature release with the release required by pom.xml. A required
     * value of 0 means none was found, and the check then passes. Example: release 21 in pom.xml
     * with a JDK 17 runtime gives FAIL "JDK 21+ required, active is 17".
     */
    private static Check checkJavaRelease(Path repoRoot) {
        int required = requiredJavaRelease(repoRoot);
        int active = Runtime.version().feature();
        if (required > 0 && active < required) {
            return new Check(Level.FAIL, "java", "JDK " + required + "+ required, active is " + active);
        }
        return new Check(Level.PASS, "java", "JDK " + active + (required > 0 ? " satisfies release " + required : ""));
    }

    /**
     * Takes the first <maven.compiler.release> element matched anywhere in pom.xml, allowing
     * whitespace around the digits. A missing pom or a missing element returns 0.
     */
    private static int requiredJavaRelease(Path repoRoot) {
        Path pom = repoRoot.resolve("pom.xml");
        if (!Files.exists(pom)) {
            return 0;
        }
        String xml = FileSupport.read(pom);
        Matcher matcher = Pattern.compile("<maven\\.compiler\\.release>\\s*(\\d+)\\s*</maven\\.compiler\\.release>").matcher(xml);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * An executable mvnw in the repository root is enough. Only without it is mvn required on
     * PATH, and a missing mvn is then a FAIL.
     */
    private static Check checkMaven(Path repoRoot) {
        Path wrapper = repoRoot.resolve("mvnw");
        if (Files.isExecutable(wrapper)) {
            return new Check(Level.PASS, "maven", "using " + wrapper);
        }
        return checkCommand("mvn", true, "Maven build");
    }

    /**
     * Passes when either variable is non-blank; the directories they name are not checked.
     */
    private static Check checkAndroidSdk() {
        String androidHome = System.getenv("ANDROID_HOME");
        String androidSdk = System.getenv("ANDROID_SDK_ROOT");
        if ((androidHome == null || androidHome.isBlank()) && (androidSdk == null || androidSdk.isBlank())) {
            return new Check(Level.WARN, "android-sdk", "ANDROID_HOME or ANDROID_SDK_ROOT is not set");
        }
        return new Check(Level.PASS, "android-sdk", "Android SDK environment is configured");
    }

    private static Check checkRuntimeResource() {
        if (DoctorCommand.class.getResource("/melsaren-runtime.js") != null) {
            return new Check(Level.PASS, "runtime", "bundled melsaren-runtime.js found on the CLI classpath");
        }
        return new Check(Level.FAIL, "runtime", "bundled melsaren-runtime.js was not found on the CLI classpath");
    }

    /**
     * A missing required command is a FAIL, and a missing optional one is a WARN.
     */
    private static Check checkCommand(String command, boolean required, String purpose) {
        if (commandExists(command)) {
            return new Check(Level.PASS, command, purpose + " command found");
        }
        return new Check(required ? Level.FAIL : Level.WARN, command, purpose + " command not found on PATH");
    }

    private static Check checkFile(Path path, boolean required, String purpose) {
        if (Files.isRegularFile(path)) {
            return new Check(Level.PASS, label(path), purpose + " exists");
        }
        return new Check(required ? Level.FAIL : Level.WARN, label(path), purpose + " missing: " + path);
    }

    private static Check checkDirectory(Path path, boolean required, String purpose) {
        if (Files.isDirectory(path)) {
            return new Check(Level.PASS, label(path), purpose + " exists");
        }
        return new Check(required ? Level.FAIL : Level.WARN, label(path), purpose + " missing: " + path);
    }

    /**
     * Runs the shell's `command -v` and treats exit status 0 as found. If the process cannot be
     * started the result is false. An interrupt while waiting restores the thread's interrupt flag
     * before returning false.
     */
    static boolean commandExists(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", "command -v " + command + " >/dev/null 2>&1").start();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * Walks from start up to the filesystem root and returns the first directory that holds both
     * pom.xml and a melsaren-cli directory. If none matches, it returns the normalized start, so
     * the result is never null.
     */
    static Path findRepoRoot(Path start) {
        for (Path current = start.toAbsolutePath().normalize(); current != null; current = current.getParent()) {
            if (Files.exists(current.resolve("pom.xml")) && Files.isDirectory(current.resolve("melsaren-cli"))) {
                return current;
            }
        }
        return start.toAbsolutePath().normalize();
    }

    /**
     * Uses the last path element as the check name. A root path has no file name, so its full text
     * is used instead.
     */
    private static String label(Path path) {
        Path fileName = path.getFileName();
        return fileName == null ? path.toString() : fileName.toString();
    }

    private static void help() {
        System.out.println("""
Usage:
  melsaren doctor [--strict]

Checks the local Java, Maven, Node, runtime, CI, Android, iOS, and project setup.
Warnings do not fail unless --strict is supplied.
""");
    }

    /**
     * label is the lowercase word printed inside the brackets of each result line.
     */
    private enum Level {
        PASS("ok"),
        WARN("warn"),
        FAIL("fail");

        final String label;

        Level(String label) {
            this.label = label;
        }
    }

    private record Check(Level level, String name, String message) {
    }
}
