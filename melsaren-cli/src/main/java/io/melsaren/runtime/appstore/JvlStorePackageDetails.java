/*
 * Groups a listing with its developer and review, plus the raw permissions, law, OpenLogs policy
 * and signature JSON texts, stored as given.
 */
package io.melsaren.runtime.appstore;

public record JvlStorePackageDetails(
            JvlStoreListing listing,
            JvlStoreDeveloper developer,
            JvlStoreReview review,
            String permissionsJson,
            String lawJson,
            String openLogsPolicyJson,
            String signatureJson
    ) {}
