package io.melsaren.nativeui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable Metadaten eines erzeugten Native-Knotens.
 *
 * Metadaten halten die Herkunft aus dem Template, statische Attribute und
 * gebundene Attribute fest.
 */
public final record NativeNodeMetadata(
    String sourceTag,
    Map<String, String> staticAttributes,
    List<NativeBinding> bindings
) {
    /**
     * One shared instance is possible because the record is immutable. empty() always returns this
     * same object.
     */
    private static final NativeNodeMetadata EMPTY = new NativeNodeMetadata("", Map.of(), List.of());

    public NativeNodeMetadata {
        // Unlike NativeNode names, a null or blank tag is allowed and stored as a trimmed,
        // possibly empty string.
        sourceTag = sourceTag == null ? "" : sourceTag.trim();
        staticAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(
            Objects.requireNonNull(staticAttributes, "staticAttributes")
        ));
        bindings = List.copyOf(Objects.requireNonNull(bindings, "bindings"));
    }

    /**
     * Liefert eine gemeinsame leere Metadaten-Instanz.
     */
    public static NativeNodeMetadata empty() {
        return EMPTY;
    }

    /**
     * Liefert Metadaten nur mit Template-Tag.
     */
    public static NativeNodeMetadata source(String sourceTag) {
        return new NativeNodeMetadata(sourceTag, Map.of(), List.of());
    }

    /**
     * Erzeugt vollständige Metadaten aus Tag, statischen Attributen und Bindings.
     */
    public static NativeNodeMetadata source(
        String sourceTag,
        Map<String, String> staticAttributes,
        List<NativeBinding> bindings
    ) {
        return new NativeNodeMetadata(sourceTag, staticAttributes, bindings);
    }

    /**
     * True, wenn keine Herkunftsdaten vorhanden sind.
     */
    public boolean emptyMetadata() {
        // The tag is already trimmed, so a tag of only whitespace counts as empty here.
        return sourceTag.isBlank() && staticAttributes.isEmpty() && bindings.isEmpty();
    }
}
