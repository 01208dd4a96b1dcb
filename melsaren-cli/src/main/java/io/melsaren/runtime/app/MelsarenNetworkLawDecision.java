/*
 * Outcome of checking a network bridge call against the app Law, carrying the blocked URL and
 * origin for the log.
 */
package io.melsaren.runtime.app;

record MelsarenNetworkLawDecision(boolean allowed, String url, String origin) {
  static MelsarenNetworkLawDecision allow() {
    return new MelsarenNetworkLawDecision(true, "", "");
  }

  static MelsarenNetworkLawDecision block(String url, String origin) {
    return new MelsarenNetworkLawDecision(false, url, origin);
  }
}
