package io.melsaren.runtime.identity;

/**
 * A guardian recovery request and its plain token; the ledger keeps only the token hash.
 */
public record SoftIdGuardianRecoveryKit(SoftIdGuardianRecord request, String token) {
}
