/*
 * A plain record of id, title, status and evidence text, with no validation.
 */
package io.melsaren.runtime.whisper;

public record WhisperMvpItem(
        String id,
        String title,
        String status,
        String evidence
) {
}
