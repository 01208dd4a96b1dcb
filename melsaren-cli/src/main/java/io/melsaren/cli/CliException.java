package io.melsaren.cli;

/*
 * A command's failure as the user sees it: Main prints "error: " + message and exits with
 * exitCode().
 */
final class CliException extends RuntimeException {
  private final int exitCode;

  CliException(String message) {
    this(message, 1);
  }

  CliException(String message, int exitCode) {
    super(message);
    this.exitCode = exitCode;
  }

  int exitCode() {
    return exitCode;
  }
}
