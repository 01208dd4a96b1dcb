/*
 * Holds a process-wide, insertion-ordered map of sample project blueprints keyed by each Starter's
 * id. The static initializer fills it with seven built-in samples before any method can run.
 * register adds or replaces entries, get looks one up, and all hands out an unmodifiable copy.
 * Every call goes through the same static map, so a register call affects later get and all calls
 * but not snapshots taken earlier.
 */
package io.melsaren.cli;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Catalogue of sample blueprints. Each sample names its pages (with routes),
 * reusable components, data collections, native plugins and default theme.
 *
 * <p>Built-in samples register themselves via the static block.
 */
public final class SampleRegistry {
    /**
     * LinkedHashMap keeps registration order, which is the order all() returns. Replacing an
     * existing id keeps that id's original position.
     */
    private static final Map<String, StarterRegistry.Starter> SAMPLES = new LinkedHashMap<>();

    static {
        register(new StarterRegistry.Starter(
                "notes",
                "Personal notes app: list + edit, local-first storage, share + clipboard.",
                List.of(
                        new StarterRegistry.Page("NotesPage", "/notes"),
                        new StarterRegistry.Page("NoteEditorPage", "/notes/:id"),
                        new StarterRegistry.Page("TagsPage", "/tags")),
                List.of("NoteCard", "NoteEditor", "TagChip"),
                List.of("notes"),
                List.of("platform", "clipboard", "share", "secure-storage", "filesystem", "local-notifications", "haptics"),
                "material"));

        // Its plugin list is the notes list plus network.
        register(new StarterRegistry.Starter(
                "todo",
                "Todo list with categories, due dates, reminders, and offline sync.",
                List.of(
                        new StarterRegistry.Page("TodosPage", "/todos"),
                        new StarterRegistry.Page("TodoDetailPage", "/todos/:id"),
                        new StarterRegistry.Page("CompletedPage", "/done")),
                List.of("TodoItem", "TodoComposer", "DueDateChip"),
                List.of("todos"),
                List.of("platform", "clipboard", "share", "secure-storage", "filesystem", "local-notifications", "haptics", "network"),
                "material"));

        // Music and audiobooks share the media, media-session, media-notifications,
        // background-mode and foreground-service plugins. Only music adds media-capture and
        // haptics.
        register(new StarterRegistry.Starter(
                "music",
                "Audio player with playlists, lock-screen controls, and background playback.",
                List.of(
                        new StarterRegistry.Page("LibraryPage", "/library"),
                        new StarterRegistry.Page("PlayerPage", "/player"),
                        new StarterRegistry.Page("PlaylistPage", "/playlists/:id")),
                List.of("TrackRow", "PlayerControls", "WaveformView"),
                List.of("library"),
                List.of(
                        "platform", "media", "media-session", "media-notifications", "media-capture",
                        "background-mode", "foreground-service", "filesystem", "secure-storage",
                        "haptics", "network"),
                "material"));

        // Reuses the LibraryPage and PlayerPage names, their routes and the library collection
        // from music, and adds file-transfer and insomnia to the plugins.
        register(new StarterRegistry.Starter(
                "audiobooks",
                "Audiobook player with chapter navigation, sleep timer, and library sync.",
                List.of(
                        new StarterRegistry.Page("LibraryPage", "/library"),
                        new StarterRegistry.Page("BookPage", "/books/:id"),
                        new StarterRegistry.Page("PlayerPage", "/player"),
                        new StarterRegistry.Page("SleepTimerPage", "/sleep")),
                List.of("BookCard", "ChapterList", "SleepTimerDial"),
                List.of("library"),
                List.of(
                        "platform", "media", "media-session", "media-notifications",
                        "background-mode", "foreground-service", "file-transfer",
                        "filesystem", "secure-storage", "insomnia", "network"),
                "material"));

        // The home page is given an empty route string, and no data collections are listed.
        register(new StarterRegistry.Starter(
                "mobile",
                "Mobile-first app shell with bottom-nav, native plugins, and hash routing.",
                List.of(
                        new StarterRegistry.Page("HomePage", ""),
                        new StarterRegistry.Page("FeedPage", "/feed"),
                        new StarterRegistry.Page("ProfilePage", "/profile"),
                        new StarterRegistry.Page("SettingsPage", "/settings")),
                List.of("BottomNav", "AvatarBadge"),
                List.of(),
                List.of(
                        "platform", "device", "network", "clipboard", "share",
                        "haptics", "status-bar", "system-bars", "splash-screen",
                        "local-notifications", "secure-storage"),
                "material"));

        // Has the smallest plugin list of the samples that have pages: platform, network,
        // clipboard and share.
        register(new StarterRegistry.Starter(
                "web",
                "Web-first marketing site with hero, features, pricing, contact pages.",
                List.of(
                        new StarterRegistry.Page("FeaturesPage", "/features"),
                        new StarterRegistry.Page("PricingPage", "/pricing"),
                        new StarterRegistry.Page("ContactPage", "/contact")),
                List.of("HeroSection", "FeatureCard", "PricingTable"),
                List.of(),
                List.of("platform", "network", "clipboard", "share"),
                "material"));

        // Only plugins and theme are filled; the page, component and collection lists are empty.
        register(new StarterRegistry.Starter(
                "native-overlays",
                "Progressive Native app with app-owned SDK delegate overlays for Android, iOS, desktop, Ubuntu Touch, and Windows mobile-style targets.",
                List.of(),
                List.of(),
                List.of(),
                List.of("platform", "media", "media-capture", "filesystem", "haptics", "network"),
                "material"));
    }

    /**
     * No instances are made; all state lives in the static map.
     */
    private SampleRegistry() {}

    /** Register a sample programmatically, replacing any sample with the same id. */
    public static void register(StarterRegistry.Starter sample) {
        // A null sample fails on sample.id() with a NullPointerException. Nothing here validates
        // the Starter's contents.
        SAMPLES.put(sample.id(), sample);
    }

    /** Resolve a sample by id, or {@code null} if unknown. */
    public static StarterRegistry.Starter get(String id) {
        // Ids match exactly and case-sensitively, and an unknown id gives null from the map.
        return SAMPLES.get(id);
    }

    /** Immutable snapshot of all registered samples. */
    public static Map<String, StarterRegistry.Starter> all() {
        // An unmodifiable copy of an insertion-ordered map, so registration order is kept.
        // Later registrations do not appear in an earlier snapshot.
        return Collections.unmodifiableMap(new LinkedHashMap<>(SAMPLES));
    }
}
