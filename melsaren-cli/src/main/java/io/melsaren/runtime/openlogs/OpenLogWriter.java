/*
 * Appends OpenLog events as JSON lines to one file and reads them back. A writer made by noop, or
 * from a null path, ignores appends and reads as empty. Both methods synchronize on the writer, so
 * threads sharing one instance do not interleave lines.
 */
package io.melsaren.runtime.openlogs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class OpenLogWriter {
  private final Path path;

  private OpenLogWriter(Path path) {
    this.path = path == null ? null : path.toAbsolutePath().normalize();
  }

  public static OpenLogWriter to(Path path) {
    return new OpenLogWriter(path);
  }

  public static OpenLogWriter noop() {
    return new OpenLogWriter(null);
  }

  public Path path() {
    return path;
  }

  public synchronized void append(OpenLogEvent event) {
    if (path == null) {
      return;
    }
    try {
      Path parent = path.getParent();
      // Since the path is absolute, getParent is null only for a filesystem root; in that case no
      // directories are created.
      if (parent != null) {
        Files.createDirectories(parent);
      }
      Files.writeString(
          path,
          event.toJson() + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException exception) {
      // I/O failures are rethrown unchecked, with the path and the original cause.
      throw new OpenLogsException("Could not write OpenLog " + path + ": " + exception.getMessage(), exception);
    }
  }

  public synchronized List<String> readLines() {
    // A missing file yields an empty list rather than an error.
    if (path == null || !Files.isRegularFile(path)) {
      return List.of();
    }
    try {
      return Files.readAllLines(path, StandardCharsets.UTF_8);
    } catch (IOException exception) {
      throw new OpenLogsException("Could not read OpenLog " + path + ": " + exception.getMessage(), exception);
    }
  }
}
