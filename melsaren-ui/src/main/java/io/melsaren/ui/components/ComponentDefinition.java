/*
 * Immutable record pairing a component's tag name with its category and description.
 */
package io.melsaren.ui.components;

public record ComponentDefinition(String tagName, String category, String description) {}
