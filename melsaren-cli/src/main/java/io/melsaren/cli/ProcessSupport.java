/*
 * Creates ProcessBuilders for child commands in a given directory and, for Maven launches, adds a
 * JVM option to MAVEN_OPTS. configureMavenEnvironment runs its cheap checks first and only then
 * starts the Java that Maven would use with that option, adding the flag only if that JVM accepts
 * it. Changes go into the builder's own environment map, so they reach only that child process.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ProcessSupport {
  private static final String MAVEN_WARNING_OPTION = "--sun-misc-unsafe-memory-access=allow";

  private ProcessSupport() {
  }

  static ProcessBuilder builder(Path directory, List<String> command) {
    ProcessBuilder processBuilder = new ProcessBuilder(command);
    processBuilder.directory(directory.toFile());
    configureMavenEnvironment(processBuilder, command);
    return processBuilder;
  }

  static void configureMavenEnvironment(ProcessBuilder processBuilder, List<String> command) {
    // Applies only when the first token is a Maven launcher. Any non-blank
    // MELSAREN_DISABLE_MAVEN_WARNING_FLAGS opts out.
    if (command.isEmpty() || !isMavenCommand(command.get(0)) || disabled()) {
      return;
    }
    // The probe uses the child's JAVA_HOME rather than this process's, because that is the JVM
    // Maven will start. It costs one extra process launch per Maven command.
    if (!javaSupports(javaCommand(processBuilder.environment()), MAVEN_WARNING_OPTION)) {
      return;
    }

    Map<String, String> environment = processBuilder.environment();
    // If the option is already present as a whitespace-separated token, MAVEN_OPTS is left alone;
    // otherwise it is appended, so "-Xmx1g" becomes "-Xmx1g
    // --sun-misc-unsafe-memory-access=allow".
    String current = environment.getOrDefault("MAVEN_OPTS", "").trim();
    if (containsToken(current, MAVEN_WARNING_OPTION)) {
      return;
    }
    environment.put("MAVEN_OPTS", current.isBlank() ? MAVEN_WARNING_OPTION : current + " " + MAVEN_WARNING_OPTION);
  }

  private static boolean disabled() {
    // Reads this CLI's own environment, not the child's, so setting the variable only on a
    // ProcessBuilder has no effect.
    String value = System.getenv("MELSAREN_DISABLE_MAVEN_WARNING_FLAGS");
    return value != null && !value.isBlank();
  }

  private static boolean isMavenCommand(String command) {
    // Only the file name is compared, case-insensitively, so "/opt/maven/bin/mvn" and "MVNW.CMD"
    // both match.
    String name = Path.of(command).getFileName().toString().toLowerCase(Locale.ROOT);
    return name.equals("mvn") || name.equals("mvnw") || name.equals("mvn.cmd") || name.equals("mvnw.cmd");
  }

  private static boolean containsToken(String value, String token) {
    for (String part : value.split("\\s+")) {
      if (part.equals(token)) {
        return true;
      }
    }
    return false;
  }

  // Probes whether the given java accepts the option by running "<java> <option> -version".
  private static boolean javaSupports(String java, String option) {
    try {
      Process process = new ProcessBuilder(java, option, "-version")
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
      // Blocks until the probe exits. A non-zero exit, a failed start or an interrupt all count as
      // unsupported, and the interrupt flag is restored.
      return process.waitFor() == 0;
    } catch (IOException exception) {
      return false;
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  // The java that Maven starts: JAVA_HOME of the child environment, else "java" on the PATH.
  private static String javaCommand(Map<String, String> environment) {
    String javaHome = environment.getOrDefault("JAVA_HOME", "").trim();
    if (!javaHome.isBlank()) {
      String executable = isWindows() ? "java.exe" : "java";
      Path javaBinary = Path.of(javaHome, "bin", executable);
      if (javaBinary.toFile().isFile()) {
        return javaBinary.toString();
      }
    }
    // Falls back to "java" on the PATH when JAVA_HOME is unset or has no binary.
    return "java";
  }

  private static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
  }
}
