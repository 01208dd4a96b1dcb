/*
 * Holds a playback snapshot whose compact constructor fills defaults and clamps times, then
 * converts to the bridge payload map.
 */
package io.melsaren.plugins.nativebridge;

import java.util.LinkedHashMap;
import java.util.Map;

public record MediaPlaybackState(
        String title,
        String artist,
        boolean playing,
        double positionSeconds,
        double durationSeconds
) {
    public MediaPlaybackState {
        // A null or blank title becomes "Untitled", a null artist becomes empty, and negative
        // times become 0; duration is not checked against position.
        title = title == null || title.isBlank() ? "Untitled" : title;
        artist = artist == null ? "" : artist;
        positionSeconds = Math.max(0, positionSeconds);
        durationSeconds = Math.max(0, durationSeconds);
    }

    public static MediaPlaybackState of(String title, String artist, boolean playing) {
        return new MediaPlaybackState(title, artist, playing, 0, 0);
    }

    /**
     * Package-private, for the media bridge classes in this package.
     */
    Map<String, Object> payload() {
        var payload = new LinkedHashMap<String, Object>();
        payload.put("title", title);
        payload.put("artist", artist);
        payload.put("playing", playing);
        payload.put("positionSeconds", positionSeconds);
        payload.put("durationSeconds", durationSeconds);
        return payload;
    }
}
