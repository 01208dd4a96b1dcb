package io.melsaren.runtime.team;

import io.melsaren.runtime.json.Json;

/**
 * JSON helpers of the team package, delegating to the shared Json class.
 */
final class MelsarenTeamJson {
    private MelsarenTeamJson() {
    }

    static String escape(String value) {
        return Json.escape(value);
    }
}
