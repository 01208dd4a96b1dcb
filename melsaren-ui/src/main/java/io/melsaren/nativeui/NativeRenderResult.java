package io.melsaren.nativeui;

import java.util.List;
import java.util.Objects;

/**
 * Ergebnis einer erzeugten plattformnativen Ansicht.
 * Enthält XML/Code, Warnungen, einfache Aktionsbindings, Android-Bindings, State-Bindings und Fallback-Inseln.
 */
public final record NativeRenderResult(
    String xml,
    NativePlatform platform,
    String artifactName,
    List<String> warnings,
    List<String> actions,
    List<AndroidNativeBinding> androidBindings,
    List<NativeStateBinding> stateBindings,
    List<MelsarenNativeFallbackIsland> fallbackIslands
) {
    public NativeRenderResult(String xml, List<String> warnings) {
        this(xml, warnings, List.of());
    }

    public NativeRenderResult(String xml, List<String> warnings, List<String> actions) {
        this(xml, warnings, actions, List.of());
    }

    /**
     * These shorter constructors all end in the five-argument Android constructor.
     */
    public NativeRenderResult(String xml, List<String> warnings, List<String> actions, List<AndroidNativeBinding> androidBindings) {
        this(xml, warnings, actions, androidBindings, List.of());
    }

    /**
     * The content may be empty but not null. A null or blank artifactName becomes "native-view";
     * otherwise it is trimmed. All lists are copied into immutable lists, and a null element is
     * rejected.
     */
    public NativeRenderResult {
        xml = Objects.requireNonNull(xml, "xml");
        platform = Objects.requireNonNull(platform, "platform");
        artifactName = artifactName == null || artifactName.isBlank() ? "native-view" : artifactName.trim();
        warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
        actions = List.copyOf(Objects.requireNonNull(actions, "actions"));
        androidBindings = List.copyOf(Objects.requireNonNull(androidBindings, "androidBindings"));
        stateBindings = List.copyOf(Objects.requireNonNull(stateBindings, "stateBindings"));
        fallbackIslands = List.copyOf(Objects.requireNonNull(fallbackIslands, "fallbackIslands"));
    }

    /**
     * Kurzkonstruktor für Android-Layouts.
     */
    public NativeRenderResult(String xml, List<String> warnings, List<String> actions, List<AndroidNativeBinding> androidBindings, List<MelsarenNativeFallbackIsland> fallbackIslands) {
        // Always ANDROID with artifact name "android-layout" and no state bindings.
        this(xml, NativePlatform.ANDROID, "android-layout", warnings, actions, androidBindings, List.of(), fallbackIslands);
    }

    /**
     * Kurzkonstruktor für plattformspezifische Artefakte ohne Android-Bindings.
     */
    public NativeRenderResult(String content, NativePlatform platform, String artifactName, List<String> warnings, List<String> actions, List<NativeStateBinding> stateBindings) {
        // No Android bindings and no fallback islands. Only state bindings are carried over.
        this(content, platform, artifactName, warnings, actions, List.of(), stateBindings, List.of());
    }

    /**
     * Kurzkonstruktor für plattformspezifische Artefakte.
     */
    public NativeRenderResult(String content, NativePlatform platform, String artifactName, List<String> warnings, List<String> actions) {
        // All binding lists and fallback islands are empty.
        this(content, platform, artifactName, warnings, actions, List.of(), List.of(), List.of());
    }

    /**
     * Plattformneutrale Alias-API für den erzeugten Artefaktinhalt.
     */
    public String content() {
        // Returns the same string as xml(). Use this name for artifacts that are code rather than
        // XML, such as the .swift or .java outputs.
        return xml;
    }

    /**
     * True, wenn mindestens eine Warnung vorhanden ist.
     */
    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * True, wenn mindestens ein einfaches Aktionsbinding vorhanden ist.
     */
    public boolean hasActions() {
        return !actions.isEmpty();
    }

    /**
     * True, wenn mindestens ein datengebundenes Android-Attribut vorhanden ist.
     */
    public boolean hasAndroidBindings() {
        return !androidBindings.isEmpty();
    }

    /**
     * True, wenn mindestens ein plattformneutrales State-Binding vorhanden ist.
     */
    public boolean hasStateBindings() {
        return !stateBindings.isEmpty();
    }

    /**
     * True, wenn mindestens eine Fallback-Insel vorhanden ist.
     */
    public boolean hasFallbackIslands() {
        return !fallbackIslands.isEmpty();
    }
}
