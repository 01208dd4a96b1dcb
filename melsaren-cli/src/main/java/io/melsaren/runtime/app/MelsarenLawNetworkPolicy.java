package io.melsaren.runtime.app;

import io.melsaren.runtime.json.Json;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

/**
 * The network rules of an app's law.json: {"network":{"allowedOrigins":["https://api.example.com"]}}.
 * A Law without an allowedOrigins list allows every origin; with one, only the listed origins (or
 * "*") pass.
 */
final class MelsarenLawNetworkPolicy {
  /** Null when the Law sets no network rules. */
  private final List<String> allowedOrigins;

  private MelsarenLawNetworkPolicy(List<String> allowedOrigins) {
    this.allowedOrigins = allowedOrigins;
  }

  static MelsarenLawNetworkPolicy fromLaw(String lawJson) {
    String network = Json.objectField(lawJson, "network");
    if (Json.arrayField(network, "allowedOrigins").isBlank()) {
      return new MelsarenLawNetworkPolicy(null);
    }
    List<String> origins = Json.stringArray(network, "allowedOrigins").stream()
      .map(origin -> origin.trim().toLowerCase(Locale.ROOT).replaceAll("/+$", ""))
      .toList();
    return new MelsarenLawNetworkPolicy(origins);
  }

  /**
   * Reads the URL from args "url", else "uri". A blank or unparseable URL is allowed here, so the
   * network bridge's own url_required or url_invalid error reaches the caller.
   */
  MelsarenNetworkLawDecision decide(String argsJson) {
    if (allowedOrigins == null) {
      return MelsarenNetworkLawDecision.allow();
    }
    String url = Json.string(argsJson, "url");
    if (url.isBlank()) {
      url = Json.string(argsJson, "uri");
    }
    if (url.isBlank()) {
      return MelsarenNetworkLawDecision.allow();
    }
    URI uri;
    try {
      uri = new URI(url.trim());
    } catch (URISyntaxException e) {
      return MelsarenNetworkLawDecision.allow();
    }
    if (uri.getScheme() == null || uri.getHost() == null) {
      return MelsarenNetworkLawDecision.allow();
    }
    String origin = origin(uri);
    if (allowedOrigins.contains("*") || allowedOrigins.contains(origin)) {
      return MelsarenNetworkLawDecision.allow();
    }
    return MelsarenNetworkLawDecision.block(url, origin);
  }

  private static String origin(URI uri) {
    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    int port = uri.getPort();
    return scheme + "://" + host + (port >= 0 ? ":" + port : "");
  }
}
