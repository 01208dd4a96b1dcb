package io.melsaren.runtime.roadmap;

import io.melsaren.runtime.json.Json;

/**
 * JSON helpers of the roadmap package, delegating to the shared Json class.
 */
final class MelsarenRoadmapJson {
  private MelsarenRoadmapJson() {
  }

  static String escape(String value) {
    return Json.escape(value);
  }
}
