/*
 * Request kinds that the content rules tell apart; only CONNECT may reach bridge URLs.
 */
package io.melsaren.runtime.webview;

public enum MelsarenCspResourceKind {
    DOCUMENT,
    SCRIPT,
    STYLE,
    IMAGE,
    FONT,
    CONNECT,
    MEDIA
}
