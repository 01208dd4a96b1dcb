package io.melsaren.runtime.app;

import java.nio.file.Path;

public record MelsarenResolvedUrl(
  Kind kind,
  String appId,
  String runtimePath,
  Path localPath
) {
  public enum Kind {
    APP,
    ASSET,
    BRIDGE
  }
}
