/*
 * Immutable, platform-neutral tree of named nodes carrying attributes and metadata. The public
 * factories build nodes from finished child lists. The package-private Builder instead collects
 * mutable child builders and turns the whole subtree into nodes in one recursive build call on the
 * root. The compact constructor trims and requires the name and copies attributes and children, so
 * a node never changes after creation.
 */
package io.melsaren.nativeui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Plattformneutraler Native-Baum.
 */
public record NativeNode(
    String name,
    Map<String, String> attributes,
    NativeNodeMetadata metadata,
    List<NativeNode> children
) {
    public NativeNode {
        name = requireText(name, "name");
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the node
        // from later changes to the passed map. Wrapping it unmodifiable blocks writes through the
        // accessor.
        attributes = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(attributes, "attributes")));
        metadata = Objects.requireNonNull(metadata, "metadata");
        children = List.copyOf(Objects.requireNonNull(children, "children"));
    }

    public static NativeNode leaf(String name, Map<String, String> attributes) {
        return leaf(name, attributes, NativeNodeMetadata.empty());
    }

    /**
     * Erzeugt einen Immutable Leaf-Knoten.
     */
    public static NativeNode leaf(String name, Map<String, String> attributes, NativeNodeMetadata metadata) {
        return new NativeNode(name, attributes, metadata, List.of());
    }

    public static NativeNode element(
        String name,
        Map<String, String> attributes,
        List<NativeNode> children
    ) {
        return element(name, attributes, NativeNodeMetadata.empty(), children);
    }

    /**
     * Erzeugt einen Immutable Element-Knoten mit Kindern.
     */
    public static NativeNode element(
        String name,
        Map<String, String> attributes,
        NativeNodeMetadata metadata,
        List<NativeNode> children
    ) {
        return new NativeNode(name, attributes, metadata, children);
    }

    /**
     * True, wenn der Knoten keine Kinder besitzt.
     */
    public boolean leaf() {
        // Leaf status depends only on the children, so a node made by element with an empty list
        // also reports true.
        return children.isEmpty();
    }

    /**
     * Erzeugt einen internen Builder, der mutable Kinder sammelt und
     * erst am Ende einen Immutable-Baum erzeugt.
     */
    static Builder builder(String name, Map<String, String> attributes) {
        return new Builder(name, attributes, NativeNodeMetadata.empty());
    }

    static Builder builder(String name, Map<String, String> attributes, NativeNodeMetadata metadata) {
        return new Builder(name, attributes, metadata);
    }

    private static String requireText(String value, String name) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return normalized;
    }

    /**
     * Children are held as Builders, not nodes. A child returned by child() can therefore still
     * receive its own children after being attached, and nothing is frozen until build() runs.
     */
    static final class Builder {
        private final String name;
        private final Map<String, String> attributes;
        private final NativeNodeMetadata metadata;
        private final List<Builder> children = new ArrayList<>();

        private Builder(String name, Map<String, String> attributes, NativeNodeMetadata metadata) {
            this.name = NativeNode.requireText(name, "name");
            // The attributes are copied here, so changes to the caller's map after this call are
            // not seen by build().
            this.attributes = new LinkedHashMap<>(Objects.requireNonNull(attributes, "attributes"));
            this.metadata = Objects.requireNonNull(metadata, "metadata");
        }

        /**
         * Fügt einen mutable Child-Builder hinzu.
         */
        Builder child(String name, Map<String, String> attributes) {
            return child(name, attributes, NativeNodeMetadata.empty());
        }

        Builder child(String name, Map<String, String> attributes, NativeNodeMetadata metadata) {
            // Returns the new child rather than this builder, so chained calls go one level deeper
            // each time. To add siblings, keep a reference to the parent builder.
            Builder child = new Builder(name, attributes, metadata);
            children.add(child);
            return child;
        }

        /**
         * Fügt einen Leaf-Knoten hinzu.
         */
        void leaf(String name, Map<String, String> attributes) {
            leaf(name, attributes, NativeNodeMetadata.empty());
        }

        void leaf(String name, Map<String, String> attributes, NativeNodeMetadata metadata) {
            // A leaf is just a childless builder. Because nothing is returned, it cannot gain
            // children later, and build() turns it into a node with an empty child list.
            children.add(new Builder(name, attributes, metadata));
        }

        /**
         * Anzahl aktueller Kinder.
         */
        int childCount() {
            return children.size();
        }

        /**
         * Baut den Immutable-Knoten rekursiv.
         */
        NativeNode build() {
            List<NativeNode> nodes = new ArrayList<>(children.size());
            for (Builder child : children) {
                // Children are built in insertion order, so the node order matches the order of
                // child and leaf calls. Recursion depth equals tree depth, and the builders keep
                // their state, so calling build again yields another equal tree.
                nodes.add(child.build());
            }
            return NativeNode.element(name, attributes, metadata, nodes);
        }
    }
}
