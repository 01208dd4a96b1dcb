/*
 * HTTP verbs whose names HttpRequest sends as the method string.
 */
package io.melsaren.plugins.nativebridge;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE,
    HEAD
}
