package io.melsaren.runtime.roadmap;

/**
 * One task of a milestone. The owner hint is free text ("core team") and the evidence is optional;
 * the Markdown leaves either out when blank.
 */
public record MelsarenRoadmapItem(
    String id,
    String title,
    String evidence,
    String ownerHint
) {
  public MelsarenRoadmapItem {
    id = normalize(id);
    // Same id shape as milestones: lowercase alphanumeric runs joined by single '.', '_' or '-'.
    if (!id.matches("[a-z0-9]+(?:[._-][a-z0-9]+)*")) {
      throw new IllegalArgumentException("Invalid roadmap item id: " + id);
    }
    title = normalize(title);
    if (title.isBlank()) {
      throw new IllegalArgumentException("Missing roadmap item title");
    }
    evidence = normalize(evidence);
    ownerHint = normalize(ownerHint);
  }

  /**
   * Null becomes "", anything else is trimmed. Milestones normalize their text the same way.
   */
  static String normalize(String value) {
    return value == null ? "" : value.trim();
  }
}
