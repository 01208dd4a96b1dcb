/*
 * Builds a test app on disk as plain files: manifest, permissions, law, openlogs policy, signature
 * and entry page, all with version 1.0.0 and publisher ~tester. Every listed permission goes into
 * both the manifest and permissions.json as optional, with the reason "Needed for <name>.", so
 * tests can grant any of them and read that reason back. Tests then load the returned root with
 * JvlInstalledAppRepository.load.
 */
package io.melsaren.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** Writes an installed app directory (<store>/apps/<id>/1.0.0) the way the installer leaves it. */
public final class RuntimeTestApps {
  private RuntimeTestApps() {
  }

  /**
   * The JSON is built by string concatenation with no escaping, so appId and permission names must
   * not contain quotes or backslashes. lawJson is written exactly as given.
   */
  public static Path install(Path store, String appId, List<String> permissions, String lawJson) throws IOException {
    Path root = store.resolve("apps").resolve(appId).resolve("1.0.0");
    Files.createDirectories(root.resolve("app"));
    String names = permissions.stream().map(p -> "\"" + p + "\"").collect(Collectors.joining(","));
    // The manifest's permissions array lists the same names as permissions.json and points law and
    // signature at the files written below.
    Files.writeString(root.resolve("manifest.json"), "{\"id\":\"" + appId + "\",\"name\":\"Demo\",\"version\":\"1.0.0\","
        + "\"runtime\":\"melsaren\",\"entry\":\"app/index.html\",\"minRuntime\":\"0.1.0\",\"softId\":\"~tester\","
        + "\"permissions\":[" + names + "],\"law\":\"law.json\",\"signature\":\"signature.jws\"}");
    Files.writeString(root.resolve("permissions.json"), "{\"permissions\":[" + permissions.stream()
        .map(p -> "{\"name\":\"" + p + "\",\"required\":false,\"reason\":\"Needed for " + p + ".\"}")
        .collect(Collectors.joining(",")) + "]}");
    Files.writeString(root.resolve("law.json"), lawJson);
    Files.writeString(root.resolve("openlogs.policy.json"), "{\"events\":[]}");
    Files.writeString(root.resolve("signature.jws"), "{\"alg\":\"JVL-DEV-SHA256\",\"publisher\":\"~tester\",\"payloadSha256\":\"00\"}");
    Files.writeString(root.resolve("app/index.html"), "<html></html>");
    return root;
  }
}
