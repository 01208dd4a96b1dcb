package io.melsaren.runtime.openlogs;

import io.melsaren.runtime.json.Json;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * One OpenLogs event, written by OpenLogWriter as a single compact JSON line.
 *
 * <p>The id comes first and the details object last: readers such as MelsarenSystemDatabase and
 * AppsCommand take the first "id" or "createdAt" they find in the line, and details may carry
 * their own id and createdAt. A blank tps stays blank; the callers decide whether to stamp one.</p>
 */
public record OpenLogEvent(
    String id,
    String type,
    String appId,
    String permission,
    String tps,
    String actor,
    String result,
    String createdAt,
    String detailsJson) {

  public OpenLogEvent {
    id = clean(id);
    type = clean(type);
    appId = clean(appId);
    permission = clean(permission);
    tps = clean(tps);
    actor = clean(actor);
    result = clean(result);
    createdAt = clean(createdAt);
    detailsJson = detailsJson == null || detailsJson.isBlank() ? "{}" : detailsJson.trim();
  }

  /**
   * A new event with a fresh id (log_ plus a UUID without hyphens) and the current time.
   */
  public static OpenLogEvent create(
      String type, String appId, String permission, String tps, String actor, String result, String detailsJson) {
    return new OpenLogEvent(
        "log_" + UUID.randomUUID().toString().replace("-", ""),
        type,
        appId,
        permission,
        tps,
        actor,
        result,
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()),
        detailsJson);
  }

  /**
   * A compact object of string values from key, value pairs, e.g. {"version":"1.0.0"}. No pairs
   * give exactly "{}"; a null value, or a key without a value, is written as "".
   */
  public static String jsonDetails(String... keyValuePairs) {
    StringBuilder out = new StringBuilder("{");
    for (int i = 0; keyValuePairs != null && i < keyValuePairs.length; i += 2) {
      if (i > 0) {
        out.append(',');
      }
      String value = i + 1 < keyValuePairs.length ? keyValuePairs[i + 1] : "";
      out.append('"').append(Json.escape(keyValuePairs[i])).append("\":\"").append(Json.escape(value)).append('"');
    }
    return out.append('}').toString();
  }

  public String toJson() {
    return "{\"id\":\"" + Json.escape(id)
        + "\",\"type\":\"" + Json.escape(type)
        + "\",\"appId\":\"" + Json.escape(appId)
        + "\",\"permission\":\"" + Json.escape(permission)
        + "\",\"tps\":\"" + Json.escape(tps)
        + "\",\"actor\":\"" + Json.escape(actor)
        + "\",\"result\":\"" + Json.escape(result)
        + "\",\"createdAt\":\"" + Json.escape(createdAt)
        + "\",\"details\":" + detailsJson + "}";
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }
}
