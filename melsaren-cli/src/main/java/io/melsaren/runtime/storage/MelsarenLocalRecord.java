package io.melsaren.runtime.storage;

import io.melsaren.runtime.tps.MelsarenTps;

/** Stored local record with creation and update times and their TPS values. */
public record MelsarenLocalRecord(
        String id,
        String recordJson,
        String createdAt,
        String createdTps,
        String updatedAt,
        String updatedTps) {
    /**
     * The update time also serves as the creation time, so both timestamps and both derived TPS
     * values are equal.
     */
    public MelsarenLocalRecord(String id, String recordJson, String updatedAt) {
        this(
                id,
                recordJson,
                updatedAt,
                MelsarenTps.resolve("", updatedAt),
                updatedAt,
                MelsarenTps.resolve("", updatedAt));
    }
}
