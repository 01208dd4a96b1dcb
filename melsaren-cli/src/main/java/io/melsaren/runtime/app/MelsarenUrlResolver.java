package io.melsaren.runtime.app;

import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlPackageException;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class MelsarenUrlResolver {
  private final JvlInstalledApp app;

  public MelsarenUrlResolver(JvlInstalledApp app) {
    this.app = app;
  }

  /**
   * The host is compared exactly and case-sensitively; any other host, including null, throws.
   */
  public MelsarenResolvedUrl resolve(URI uri) {
    requireMelsaren(uri);
    String host = uri.getHost();
    if ("app".equals(host)) {
      return resolveApp(uri);
    }
    if ("asset".equals(host)) {
      return resolveAsset(uri);
    }
    if ("bridge".equals(host)) {
      return resolveBridge(uri);
    }
    throw new JvlPackageException("Unsupported melsaren:// host: " + host);
  }

  /**
   * Reuses full resolution, so an app or asset URL that resolves cleanly is still rejected here
   * because its kind is not BRIDGE.
   */
  public String bridgeModule(URI uri) {
    MelsarenResolvedUrl resolved = resolve(uri);
    if (resolved.kind() != MelsarenResolvedUrl.Kind.BRIDGE) {
      throw new JvlPackageException("Not a bridge URL: " + uri);
    }
    return resolved.runtimePath();
  }

  private MelsarenResolvedUrl resolveApp(URI uri) {
    List<String> segments = pathSegments(uri);
    String requestedApp = requireSegment(segments, 0, "app id", uri);
    requireSameApp(requestedApp, uri);
    String relative = joinTail(segments, 1);
    // With no path after the app id, the entry point is served: an entry of app/index.html gives
    // relative index.html and runtime path app/index.html.
    if (relative.isBlank()) {
      relative = app.entry().substring("app/".length());
    }
    Path local = containedFile(app.appRoot(), relative, uri);
    return new MelsarenResolvedUrl(MelsarenResolvedUrl.Kind.APP, app.appId(), "app/" + relative, local);
  }

  private MelsarenResolvedUrl resolveAsset(URI uri) {
    List<String> segments = pathSegments(uri);
    String requestedApp = requireSegment(segments, 0, "app id", uri);
    requireSameApp(requestedApp, uri);
    String relative = joinTail(segments, 1);
    if (relative.isBlank()) {
      throw new JvlPackageException("Asset URL must include a path: " + uri);
    }
    String assetRelative = relative.startsWith("assets/") ? relative : "assets/" + relative;
    Path local = containedFile(app.appRoot(), assetRelative, uri);
    return new MelsarenResolvedUrl(MelsarenResolvedUrl.Kind.ASSET, app.appId(), "app/" + assetRelative, local);
  }

  private MelsarenResolvedUrl resolveBridge(URI uri) {
    List<String> segments = pathSegments(uri);
    if (segments.isEmpty()) {
      throw new JvlPackageException("Bridge URL must include a module: " + uri);
    }
    String module = String.join(".", segments);
    // Each dotted part must start with a lowercase letter followed by lowercase letters or digits,
    // so Storage, 2fa and a trailing dot are all rejected.
    if (!module.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
      throw new JvlPackageException("Invalid bridge module in URL: " + uri);
    }
    return new MelsarenResolvedUrl(MelsarenResolvedUrl.Kind.BRIDGE, app.appId(), module, null);
  }

  private void requireSameApp(String requestedApp, URI uri) {
    if (!app.appId().equals(requestedApp)) {
      throw new JvlPackageException("URL app id does not match session app: " + uri);
    }
  }

  private Path containedFile(Path root, String relative, URI uri) {
    // Any segment equal to .. is refused before resolving, and after normalizing the result must
    // still lie under root and be an existing regular file.
    if (relative.startsWith("/") || hasParentPathSegment(relative)) {
      throw new JvlPackageException("Unsafe melsaren URL path: " + uri);
    }
    Path local = root.resolve(relative).normalize();
    if (!local.startsWith(root) || !Files.isRegularFile(local)) {
      throw new JvlPackageException("Melsaren URL does not resolve to an installed file: " + uri);
    }
    return local;
  }

  private static void requireMelsaren(URI uri) {
    if (uri == null || !"melsaren".equals(uri.getScheme())) {
      throw new JvlPackageException("Unsupported URL scheme: " + uri);
    }
  }

  /**
   * Uses the decoded path and drops empty pieces, so /demo/assets/a.png gives demo, assets, a.png.
   */
  private static List<String> pathSegments(URI uri) {
    String path = uri.getPath() == null ? "" : uri.getPath();
    return java.util.Arrays.stream(path.split("/"))
      .filter(s -> !s.isBlank())
      .toList();
  }

  private static String requireSegment(List<String> segments, int index, String label, URI uri) {
    if (segments.size() <= index) {
      throw new JvlPackageException("Melsaren URL is missing " + label + ": " + uri);
    }
    return segments.get(index);
  }

  private static String joinTail(List<String> segments, int start) {
    if (segments.size() <= start) {
      return "";
    }
    return String.join("/", segments.subList(start, segments.size()));
  }

  /**
   * Only a segment that is exactly .. counts; names such as ... or a..b pass.
   */
  private static boolean hasParentPathSegment(String path) {
    for (String segment : path.split("/")) {
      if ("..".equals(segment)) {
        return true;
      }
    }
    return false;
  }
}
