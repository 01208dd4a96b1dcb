package io.melsaren.runtime.identity;

/**
 * A freshly issued recovery: the ledger record (which keeps only the token hash) and the plain
 * token, which exists nowhere else.
 */
public record SoftIdRecoveryKit(SoftIdRecoveryRecord record, String token) {
}
