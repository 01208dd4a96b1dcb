/*
 * Immutable result of reviewing one app version: a status for each check, permission risks,
 * findings and the review time. The shorter constructor derives reviewedTps from reviewedAt
 * through MelsarenTps.resolve. The compact constructor copies both lists, so the caller's later
 * changes to them do not show here.
 */
package io.melsaren.runtime.appstore;

import io.melsaren.runtime.tps.MelsarenTps;

import java.util.List;

public record JvlStoreReview(
            String appId,
            String version,
            String manifestStatus,
            String lawStatus,
            String signatureStatus,
            String malwareStatus,
            String permissionStatus,
            List<String> permissionRisks,
            List<String> findings,
            String reviewedAt,
            String reviewedTps
    ) {
        public JvlStoreReview(
                String appId,
                String version,
                String manifestStatus,
                String lawStatus,
                String signatureStatus,
                String malwareStatus,
                String permissionStatus,
                List<String> permissionRisks,
                List<String> findings,
                String reviewedAt
        ) {
            this(appId, version, manifestStatus, lawStatus, signatureStatus, malwareStatus, permissionStatus, permissionRisks, findings, reviewedAt, MelsarenTps.resolve("", reviewedAt));
        }

        public JvlStoreReview {
            // List.copyOf gives immutable lists and throws NullPointerException on a null element;
            // a null list becomes empty.
            permissionRisks = permissionRisks == null ? List.of() : List.copyOf(permissionRisks);
            findings = findings == null ? List.of() : List.copyOf(findings);
        }

        public boolean manualReviewRequired() {
            // True when the malware status or the permission status is exactly "manual-review", or
            // when there is any finding; the other three statuses play no part.
            return "manual-review".equals(malwareStatus) || "manual-review".equals(permissionStatus) || !findings.isEmpty();
        }
    }
