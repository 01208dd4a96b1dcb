package io.melsaren.core;

import java.util.Locale;

/**
 * Ambient per-call context for the presentation layer — the Java analogue of
 * the Quasar {@code useQuasar()} runtime object: dark mode, the responsive
 * screen snapshot, the platform snapshot, and the handler references
 * ({@code $q.notify}-family and the dialog/loading plugin handlers).
 *
 * <p>Every handler field has a default (the {@link Composables#useNotify()}
 * handler for {@code notify}, a no-op for {@code dialog}/{@code loading}), so
 * code that consults {@link #current()} never receives a missing handler.
 * Builder methods replace a single field and return {@code this}. The
 * per-thread accessor ({@link #set}/{@link #current}/{@link #clear}) lets a
 * caller install the ambient context for the duration of one render request.
 *
 * <p>The screen and platform snapshots are plain records filled from a
 * user-agent / viewport rather than read from a live browser.
 */
public final class Melsaren {

    /** The Melsaren runtime version this context is built against. */
    public static final String VERSION = "0.1.0-SNAPSHOT";

    /**
     * One slot per thread: a context set on one thread is invisible to others, and on pooled
     * threads it stays until clear() removes it.
     */
    private static final ThreadLocal<Melsaren> CURRENT = new ThreadLocal<>();

    private final Composables.NotifyHandle notify;
    private final DialogHandle dialog;
    private final LoadingHandle loading;
    private final DarkContext dark;
    private final ScreenContext screen;
    private final PlatformContext platform;

    private Melsaren(Builder builder) {
        // A builder field left null (or set back to null) falls back to its default here, so no
        // accessor ever returns null.
        this.notify = builder.notify == null ? Composables.useNotify() : builder.notify;
        this.dialog = builder.dialog == null ? DialogHandle.NOOP : builder.dialog;
        this.loading = builder.loading == null ? LoadingHandle.NOOP : builder.loading;
        this.dark = builder.dark == null ? DarkContext.AUTO : builder.dark;
        this.screen = builder.screen == null ? ScreenContext.DEFAULT : builder.screen;
        this.platform = builder.platform == null ? PlatformContext.UNKNOWN : builder.platform;
    }

    /**
     * Installs {@code melsaren} as the current thread's ambient context. Pair
     * with {@link #clear()} in a {@code finally} around one render request.
     */
    public static void set(Melsaren melsaren) {
        // Passing null is allowed; current() then behaves as if nothing were installed.
        CURRENT.set(melsaren);
    }

    /**
     * Returns the current thread's ambient context, or a default context
     * (default notify handler, no-op dialog/loading, auto dark) when none is
     * installed. Callers never receive {@code null}.
     */
    public static Melsaren current() {
        Melsaren installed = CURRENT.get();
        // The fallback is built afresh on every call and is not stored, so two calls may return
        // different instances.
        return installed != null ? installed : builder().build();
    }

    /** Clears the current thread's ambient context. */
    public static void clear() {
        // Uses remove() rather than set(null) so the thread's entry is dropped, not just emptied.
        CURRENT.remove();
    }

    /** Creates a builder for overriding individual handlers/contexts. */
    public static Builder builder() {
        return new Builder();
    }

    /** The notification handler (the {@code $q.notify} analogue). */
    public Composables.NotifyHandle notifier() { return notify; }

    /** The confirmation-dialog handler (the {@code $q.dialog} analogue). */
    public DialogHandle dialog() { return dialog; }

    /** The loading-indicator handler (the {@code $q.loading} analogue). */
    public LoadingHandle loading() { return loading; }

    /** The dark-mode snapshot. */
    public DarkContext dark() { return dark; }

    /** The responsive screen snapshot. */
    public ScreenContext screen() { return screen; }

    /** The platform snapshot. */
    public PlatformContext platform() { return platform; }

    /** The Melsaren runtime version this context is built against. */
    public String version() { return VERSION; }

    // --- handler seams ----------------------------------------------------

    /** Opens a confirmation dialog (the {@code $q.dialog} analogue). */
    public interface DialogHandle {
        /** A no-op handler used when none is installed. */
        DialogHandle NOOP = (title, message) -> { };

        void open(String title, String message);
    }

    /** Shows/hides a loading indicator (the {@code $q.loading} analogue). */
    public interface LoadingHandle {
        /** A no-op handler used when none is installed. */
        LoadingHandle NOOP = new LoadingHandle() {
            @Override public void show() { }
            @Override public void hide() { }
        };

        void show();

        void hide();
    }

    // --- snapshots --------------------------------------------------------

    /**
     * A dark-mode snapshot (the {@code $q.dark} analogue). {@code "auto"} means
     * the screen framework decides; an explicit mode pins {@link #isActive()}.
     */
    public record DarkContext(String mode, boolean isActive) {
        /**
         * AUTO reports isActive false because the framework decides at render time; check isAuto()
         * before trusting isActive.
         */
        public static final DarkContext AUTO = new DarkContext("auto", false);
        public static final DarkContext LIGHT = new DarkContext("light", false);
        public static final DarkContext DARK = new DarkContext("dark", true);

        /** Whether this is the render-time (framework-decided) dark mode. */
        public boolean isAuto() {
            // Case-insensitive, so "AUTO" also counts; a null mode gives false rather than
            // throwing.
            return "auto".equalsIgnoreCase(mode);
        }
    }

    /**
     * A responsive-breakpoint snapshot (the {@code $q.screen} analogue). The
     * {@code gt*}/{@code lt*} flags carry breakpoint semantics:
     * {@code gtXxx} means "wider than Xxx", {@code ltXxx} means "narrower than
     * Xxx".
     */
    public record ScreenContext(
            int width,
            int height,
            String name,
            boolean gtXs,
            boolean gtSm,
            boolean gtMd,
            boolean gtLg,
            boolean ltSm,
            boolean ltMd,
            boolean ltLg,
            boolean ltXl) {

        /**
         * Width and height are 0, but the flags describe the md breakpoint, not what fromWidth(0,
         * 0) would give (xs).
         */
        public static final ScreenContext DEFAULT = new ScreenContext(
                0, 0, "md",
                true, true, false, false,
                false, false, true, true);

        /**
         * Derives a snapshot from a viewport width using the breakpoints
         * xs &lt; 600, sm 600–1023, md 1024–1439, lg 1440–1919, xl &ge; 1920.
         */
        public static ScreenContext fromWidth(int width, int height) {
            // The lower bounds are inclusive: 1024 gives "md" and 1023 gives "sm". Zero or
            // negative widths fall through to "xs".
            String name = width >= 1920 ? "xl"
                    : width >= 1440 ? "lg"
                    : width >= 1024 ? "md"
                    : width >= 600 ? "sm"
                    : "xs";
            // Each gt flag matches the next lower bound, so 1440 gives gtMd true and ltLg false.
            // Each width sets exactly one of gtX and ltNext; for example, gtSm and ltMd are
            // complements.
            return new ScreenContext(
                    width, height, name,
                    width > 599, width > 1023, width > 1439, width > 1919,
                    width < 600, width < 1024, width < 1440, width < 1920);
        }
    }

    /**
     * A platform snapshot (the {@code $q.platform} analogue).
     */
    public record PlatformContext(
            String userAgent,
            boolean isDesktop,
            boolean isMobile,
            boolean isIos,
            boolean isAndroid,
            boolean isElectron) {

        /**
         * With no user agent, the platform is assumed to be desktop with every other flag false.
         */
        public static final PlatformContext UNKNOWN = new PlatformContext(
                "", true, false, false, false, false);

        /** Derives a snapshot from a user-agent string by keyword matching. */
        public static PlatformContext fromUserAgent(String userAgent) {
            // A null agent maps to UNKNOWN. An empty string also yields desktop, but it keeps ""
            // as the agent.
            if (userAgent == null) {
                return UNKNOWN;
            }
            // Locale.ROOT keeps lowercasing independent of the default locale, which could
            // otherwise alter letters such as the "i" in "iphone".
            String lower = userAgent.toLowerCase(Locale.ROOT);
            boolean ios = lower.contains("iphone") || lower.contains("ipad");
            boolean android = lower.contains("android");
            // Any "mobile" substring marks mobile even without iOS or Android. isDesktop is its
            // exact negation, so exactly one of the two is true.
            boolean mobile = ios || android || lower.contains("mobile");
            // Electron is independent of the desktop/mobile split and can be true alongside
            // either.
            boolean electron = lower.contains("electron");
            return new PlatformContext(
                    userAgent,
                    !mobile,
                    mobile,
                    ios,
                    android,
                    electron);
        }
    }

    // --- builder ----------------------------------------------------------

    public static final class Builder {
        /**
         * Every field stays null until set; a null field means "use the default" when built.
         */
        private Composables.NotifyHandle notify;
        private DialogHandle dialog;
        private LoadingHandle loading;
        private DarkContext dark;
        private ScreenContext screen;
        private PlatformContext platform;

        public Builder notify(Composables.NotifyHandle notify) {
            this.notify = notify;
            return this;
        }

        public Builder dialog(DialogHandle dialog) {
            this.dialog = dialog;
            return this;
        }

        public Builder loading(LoadingHandle loading) {
            this.loading = loading;
            return this;
        }

        public Builder dark(DarkContext dark) {
            this.dark = dark;
            return this;
        }

        public Builder screen(ScreenContext screen) {
            this.screen = screen;
            return this;
        }

        public Builder platform(PlatformContext platform) {
            this.platform = platform;
            return this;
        }

        public Melsaren build() {
            return new Melsaren(this);
        }
    }
}
