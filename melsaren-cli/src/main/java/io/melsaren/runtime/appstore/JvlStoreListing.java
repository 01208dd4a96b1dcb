/*
 * Immutable description of one published store package: identity, permissions, payload hash, law
 * title, signature algorithm, trust level, categories, visibility, status and publication times.
 * The canonical constructor stores every component as given, with no copying or null checks. The
 * shorter constructor fills the TPS component from the timestamp, and identity() gives a short
 * text key for log and error messages.
 */
package io.melsaren.runtime.appstore;

import io.melsaren.runtime.tps.MelsarenTps;

import java.nio.file.Path;
import java.util.List;

public record JvlStoreListing(
            String appId,
            String name,
            String version,
            String publisher,
            String minRuntime,
            List<String> permissions,
            String payloadSha256,
            Path packageFile,
            String lawTitle,
            String signatureAlg,
            JvlStoreTrustLevel trustLevel,
            List<String> categories,
            JvlStoreVisibility visibility,
            String status,
            String publishedAt,
            String publishedTps
    ) {
        /**
         * Shorter form used when no TPS value is at hand: publishedTps is derived from publishedAt
         * through MelsarenTps.resolve with an empty first argument.
         */
        public JvlStoreListing(
                String appId,
                String name,
                String version,
                String publisher,
                String minRuntime,
                List<String> permissions,
                String payloadSha256,
                Path packageFile,
                String lawTitle,
                String signatureAlg,
                JvlStoreTrustLevel trustLevel,
                List<String> categories,
                JvlStoreVisibility visibility,
                String status,
                String publishedAt
        ) {
            this(appId, name, version, publisher, minRuntime, permissions, payloadSha256, packageFile, lawTitle, signatureAlg, trustLevel, categories, visibility, status, publishedAt, MelsarenTps.resolve("", publishedAt));
        }

        /**
         * Joins appId and version with one space, e.g. "io.notes" and "1.2" give "io.notes 1.2"; a
         * null part appears as the text "null", because string concatenation writes it that way.
         */
        public String identity() {
            return appId + " " + version;
        }
    }
