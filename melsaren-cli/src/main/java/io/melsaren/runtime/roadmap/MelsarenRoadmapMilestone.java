/*
 * A roadmap milestone with an id, a title, an inclusive day range and a non-empty, unmodifiable
 * list of items, validated when it is constructed.
 */
package io.melsaren.runtime.roadmap;

import java.util.List;

public record MelsarenRoadmapMilestone(
    String id,
    String title,
    int startDay,
    int endDay,
    List<MelsarenRoadmapItem> items
) {
  /**
   * Written as an explicit canonical constructor, so each argument is checked and reassigned
   * before the fields are set.
   */
  public MelsarenRoadmapMilestone(String id, String title, int startDay, int endDay, List<MelsarenRoadmapItem> items) {
    id = requireId(id);
    title = requireText(title, "title");
    // Days count from 1 and a single-day milestone is allowed: 5-5 passes, while 0-3 and 10-9
    // throw.
    if (startDay < 1 || endDay < startDay) {
      throw new IllegalArgumentException("Invalid roadmap day range: " + startDay + "-" + endDay);
    }
    // A null list is treated as empty and then rejected. List.copyOf also throws on null elements
    // and stops later changes to the caller's list showing through.
    items = List.copyOf(items == null ? List.of() : items);
    if (items.isEmpty()) {
      throw new IllegalArgumentException("Roadmap milestone must contain items.");
    }
    this.id = id;
    this.title = title;
    this.startDay = startDay;
    this.endDay = endDay;
    this.items = items;
  }

  /**
   * Inclusive count: days 16-30 give 30 - 16 + 1 = 15.
   */
  public int durationDays() {
    return endDay - startDay + 1;
  }

  private static String requireId(String value) {
    String normalized = requireText(value, "id");
    // After normalisation, the id must be lowercase letters or digits, with single '.', '_' or '-'
    // separators between runs: "days-1-15-foundation" passes, and "-a" or "a--b" throw.
    if (!normalized.matches("[a-z0-9]+(?:[._-][a-z0-9]+)*")) {
      throw new IllegalArgumentException("Invalid roadmap milestone id: " + value);
    }
    return normalized;
  }

  private static String requireText(String value, String field) {
    String normalized = MelsarenRoadmapItem.normalize(value);
    if (normalized.isBlank()) {
      throw new IllegalArgumentException("Missing roadmap milestone " + field);
    }
    return normalized;
  }
}
