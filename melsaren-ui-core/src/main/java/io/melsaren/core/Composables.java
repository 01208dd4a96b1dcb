package io.melsaren.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Composables — setup-time API for components.
 *
 * <p>Composables give authors a single place to wire lifecycle hooks,
 * watches, and routing/domain helpers. Lifecycle hooks are registered on
 * the instance at the top of a thread-local setup stack, which is pushed
 * by {@link #beginSetup} and popped by {@link #endSetup}.
 */
public final class Composables {
  private Composables() {}

  /** Active setup-time registrations for one component instance. */
  public static final class Instance {
    public final String name;
    public final List<Runnable>            onCreated       = new ArrayList<>();
    public final List<Runnable>            onBeforeMount   = new ArrayList<>();
    public final List<Runnable>            onMounted       = new ArrayList<>();
    public final List<Runnable>            onBeforeUpdate  = new ArrayList<>();
    public final List<Runnable>            onUpdated       = new ArrayList<>();
    public final List<Runnable>            onBeforeUnmount = new ArrayList<>();
    public final List<Runnable>            onUnmounted     = new ArrayList<>();
    public final List<Consumer<Throwable>> onErrorCaptured = new ArrayList<>();
    public final List<WatchEntry>          watches         = new ArrayList<>();

    Instance(String name) { this.name = Objects.requireNonNull(name, "name"); }
  }

  /** A single subscription created by {@link #watch}/{@link #watchImmediate}/{@link #watchDeep}. */
  public record WatchEntry(String source, BiConsumer<Object, Object> handler,
                           boolean immediate, boolean deep) {}

  /** Server/client hydration flags for the current thread. */
  public record HydrationState(boolean server, boolean client, boolean hydrated) {
    public static final HydrationState SERVER = new HydrationState(true, false, false);
    public static final HydrationState HYDRATED_CLIENT = new HydrationState(false, true, true);
  }

  /**
   * Per-thread stack: nested setups register on the innermost instance, and helpers called on
   * another thread see an empty stack and throw.
   */
  private static final ThreadLocal<Deque<Instance>> STACK
      = ThreadLocal.withInitial(ArrayDeque::new);
  /**
   * Threads that never call setHydration read HYDRATED_CLIENT.
   */
  private static final ThreadLocal<HydrationState> HYDRATION
      = ThreadLocal.withInitial(() -> HydrationState.HYDRATED_CLIENT);

  /** Provide/inject side channel, shared by all threads. */
  private static final Map<String, Object> PROVIDED = Collections.synchronizedMap(new HashMap<>());

  /** Push a fresh instance on the stack. */
  public static Instance beginSetup(String componentName) {
    Instance inst = new Instance(componentName);
    STACK.get().push(inst);
    return inst;
  }
  /**
   * Pops the innermost instance; on an empty stack poll returns null, so an unmatched call does
   * nothing.
   */
  public static void endSetup() { STACK.get().poll(); }
  public static HydrationState useHydration() { return HYDRATION.get(); }
  public static void setHydration(HydrationState state) {
    // Null resets the thread to the default state.
    HYDRATION.set(state == null ? HydrationState.HYDRATED_CLIENT : state);
  }

  // ─── Setup helpers ─────────────────────────────────────────────────────

  public static void onCreated(Runnable fn)         { current().onCreated.add(fn); }
  public static void onBeforeMount(Runnable fn)     { current().onBeforeMount.add(fn); }
  public static void onMounted(Runnable fn)         { current().onMounted.add(fn); }
  public static void onBeforeUpdate(Runnable fn)    { current().onBeforeUpdate.add(fn); }
  public static void onUpdated(Runnable fn)         { current().onUpdated.add(fn); }
  public static void onBeforeUnmount(Runnable fn)   { current().onBeforeUnmount.add(fn); }
  public static void onUnmounted(Runnable fn)       { current().onUnmounted.add(fn); }
  public static void onErrorCaptured(Consumer<Throwable> fn) { current().onErrorCaptured.add(fn); }

  /** {@code watch(source, handler)} — fires on every change. */
  public static void watch(String source, BiConsumer<Object, Object> handler) {
    current().watches.add(new WatchEntry(source, handler, false, false));
  }
  /** {@code watchImmediate(source, handler)} — fires once at setup, then on change. */
  public static void watchImmediate(String source, BiConsumer<Object, Object> handler) {
    current().watches.add(new WatchEntry(source, handler, true, false));
  }
  /** {@code watchDeep(source, handler)} — registers the watch as deep. */
  public static void watchDeep(String source, BiConsumer<Object, Object> handler) {
    current().watches.add(new WatchEntry(source, handler, false, true));
  }

  /**
   * Publishes {@code value} under {@code key}. Re-publications overwrite.
   */
  public static <T> void provide(String key, T value) {
    // Keyed globally, not per instance or thread: the last put from any thread wins.
    PROVIDED.put(key, value);
  }

  /** Returns the most-recently-provided value for {@code key}, or {@code fallback} if none was provided. */
  @SuppressWarnings("unchecked")
  public static <T> T inject(String key, T fallback) {
    // A key provided with null returns null, not the fallback, because getOrDefault checks key
    // presence. The cast is unchecked, so a type mismatch surfaces where the caller uses the
    // result.
    return (T) PROVIDED.getOrDefault(key, fallback);
  }

  // ─── Internal accessors ────────────────────────────────────────────────

  public static Instance getCurrentInstance() {
    // peek returns null on an empty stack, hence the explicit check.
    Instance inst = STACK.get().peek();
    if (inst == null) {
      throw new IllegalStateException(
          "Composables.* must be called inside a setup/@OnCreated method");
    }
    return inst;
  }

  private static Instance current() { return getCurrentInstance(); }

  // ────────────────────────────────────────────────────────────────
  // Domain helpers (useRoute / useRouter / useNotify)
  // ────────────────────────────────────────────────────────────────
  //
  // These provide synchronous-looking access to common domain helpers.
  // They're held in thread-locals; when nothing is installed, the
  // router and notify helpers fall back to no-op handles.

  /** Route snapshot for the current thread. */
  public record RouteContext(String path, Map<String,String> params, Map<String,String> query, String name) {
    public RouteContext {
      // Map.copyOf takes a snapshot and rejects null keys or values with NullPointerException;
      // null maps become empty.
      params = Map.copyOf(params  == null ? Map.of() : params);
      query  = Map.copyOf(query   == null ? Map.of() : query);
    }
    /**
     * Returns null when the key is absent.
     */
    public String param(String k) { return params.get(k); }
    public String query(String k) { return query.get(k); }
    public static RouteContext empty() { return new RouteContext("/", Map.of(), Map.of(), ""); }
  }

  /** Notification sink for toasts. */
  public interface NotifyHandle {
    void success(String msg);
    void error(String msg);
    void warning(String msg);
    void info(String msg);
    default void notify(String message, String color, int timeoutMs) {
      // Color matching ignores case; null or unknown colors fall to info, and timeoutMs is unused
      // by this default.
      switch (color == null ? "info" : color.toLowerCase()) {
        case "success" -> success(message);
        case "error"   -> error(message);
        case "warning", "warn" -> warning(message);
        default        -> info(message);
      }
    }
  }

  /** Active route. Use {@code useRoute()} in any component. */
  private static final ThreadLocal<RouteContext>  CURRENT_ROUTE  = ThreadLocal.withInitial(RouteContext::empty);
  /**
   * No initial value: useRouter and useNotify substitute no-op handles while these are unset.
   */
  private static final ThreadLocal<RouterHandle>  CURRENT_ROUTER = new ThreadLocal<>();
  private static final ThreadLocal<NotifyHandle>  CURRENT_NOTIFY = new ThreadLocal<>();

  public record MetaState(String title, String description, Map<String,String> tags) {
    public MetaState {
      tags = Map.copyOf(tags == null ? Map.of() : tags);
    }
    public static MetaState empty() { return new MetaState("", "", Map.of()); }
  }

  private static final ThreadLocal<MetaState> CURRENT_META =
      ThreadLocal.withInitial(MetaState::empty);

  public static void setRoute(RouteContext route) {
    // Null restores the empty route at path "/".
    CURRENT_ROUTE.set(route == null ? RouteContext.empty() : route);
  }
  public static void setRouter(RouterHandle router)       { CURRENT_ROUTER.set(router); }
  public static void setNotify(NotifyHandle notify)       { CURRENT_NOTIFY.set(notify); }

  /** Returns the current route context. */
  public static RouteContext useRoute() { return CURRENT_ROUTE.get(); }

  /** Returns the router handle, or a no-op router if none is installed. */
  public static RouterHandle useRouter() {
    RouterHandle h = CURRENT_ROUTER.get();
    return h != null ? h : NoopRouter.INSTANCE;
  }

  /** Returns the notify handle, or a no-op handle if none is installed. */
  public static NotifyHandle useNotify() {
    NotifyHandle h = CURRENT_NOTIFY.get();
    return h != null ? h : NoopNotify.INSTANCE;
  }

  /** Returns the current Melsaren facade. */
  public static Melsaren useMelsaren() { return Melsaren.current(); }
  /** Alias of {@link #useMelsaren()}. */
  public static Melsaren useQuasar() { return useMelsaren(); }

  /** Returns the dark-mode state holder. */
  public static Melsaren.DarkContext useDark() { return Melsaren.current().dark(); }

  /** Returns the screen-size helper. */
  public static Melsaren.ScreenContext useScreen() { return Melsaren.current().screen(); }

  /** Returns the platform detector. */
  public static Melsaren.PlatformContext usePlatform() { return Melsaren.current().platform(); }

  /** Returns the loading handle. */
  public static Melsaren.LoadingHandle useLoading() { return Melsaren.current().loading(); }

  /** Returns the dialog handle. */
  public static Melsaren.DialogHandle useDialog() { return Melsaren.current().dialog(); }

  private static final AtomicLong ID_SEQUENCE = new AtomicLong();
  /**
   * One daemon thread runs every timeout, interval and tick in turn, so a slow task delays the
   * rest, and the thread does not keep the JVM alive.
   */
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "melsaren-composables-timer");
    thread.setDaemon(true);
    return thread;
  });

  /** Generates a unique instance id from a global counter. */
  public static String useId() { return useId("jv"); }

  /** Generates a prefixed instance id. */
  public static String useId(String prefix) {
    // Null or blank prefixes become "jv"; others are stripped. The counter is shared by all
    // prefixes and threads, e.g. on a fresh counter useId(" btn ") then useId() give "btn-1" and
    // "jv-2".
    String p = prefix == null || prefix.isBlank() ? "jv" : prefix.strip();
    return p + "-" + ID_SEQUENCE.incrementAndGet();
  }

  public record TimerHandle(ScheduledFuture<?> future) {
    /**
     * false: a run already in progress is not interrupted.
     */
    public boolean cancel() { return future.cancel(false); }
    /**
     * False once cancelled or finished; an interval only finishes by being cancelled or by fn
     * throwing.
     */
    public boolean active() { return !future.isCancelled() && !future.isDone(); }
  }

  /** Schedules {@code fn} once after a delay on the Melsaren timer thread. */
  public static TimerHandle useTimeout(Runnable fn, long delayMs) {
    Objects.requireNonNull(fn, "fn");
    // Negative delays are clamped to zero, so the task runs as soon as the timer thread is free.
    ScheduledFuture<?> future = TIMER.schedule(fn, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
    return new TimerHandle(future);
  }

  /** Schedules {@code fn} repeatedly on the Melsaren timer thread. */
  public static TimerHandle useInterval(Runnable fn, long intervalMs) {
    Objects.requireNonNull(fn, "fn");
    // Periods below 1 ms become 1; the first run comes after one full period. If fn throws, the
    // executor suppresses all later runs.
    long period = Math.max(1L, intervalMs);
    ScheduledFuture<?> future = TIMER.scheduleAtFixedRate(fn, period, period, TimeUnit.MILLISECONDS);
    return new TimerHandle(future);
  }

  /** Runs {@code fn} on the Melsaren timer thread. */
  public static void useTick(Runnable fn) {
    Objects.requireNonNull(fn, "fn");
    TIMER.execute(fn);
  }

  public static final class RenderCache {
    /**
     * ConcurrentHashMap rejects null keys and values: put with null throws, and a supplier
     * returning null stores nothing.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    public <T> void put(String key, T value) { values.put(key, value); }
    public <T> T get(String key, Class<T> type) {
      Object value = values.get(key);
      // A stored value of another type throws ClassCastException.
      return value == null ? null : type.cast(value);
    }
    @SuppressWarnings("unchecked")
    public <T> T computeIfAbsent(String key, Supplier<T> supplier) {
      return (T) values.computeIfAbsent(key, ignored -> supplier.get());
    }
    public Map<String, Object> snapshot() { return Map.copyOf(values); }
  }

  /**
   * One cache per thread, created on first use.
   */
  private static final ThreadLocal<RenderCache> CURRENT_RENDER_CACHE =
      ThreadLocal.withInitial(RenderCache::new);

  public static RenderCache useRenderCache() { return CURRENT_RENDER_CACHE.get(); }

  public record SplitAttrs(Map<String,String> attrs, Map<String,String> listeners) {
    public SplitAttrs {
      attrs = Collections.unmodifiableMap(new HashMap<>(attrs == null ? Map.of() : attrs));
      listeners = Collections.unmodifiableMap(new HashMap<>(listeners == null ? Map.of() : listeners));
    }
  }

  /** Splits DOM attributes from listener bindings ({@code on*} and {@code data-jv-on-*}). */
  public static SplitAttrs useSplitAttrs(Map<String,String> attrs) {
    Map<String,String> domAttrs = new HashMap<>();
    Map<String,String> listeners = new HashMap<>();
    if (attrs != null) {
      attrs.forEach((key, value) -> {
        // Null keys compare as empty and stay DOM attributes. Matching ignores case, so any key
        // starting with "on" (e.g. "onClick", "ONINPUT") counts as a listener.
        String lower = key == null ? "" : key.toLowerCase();
        if (lower.startsWith("on") || lower.startsWith("data-jv-on-")) {
          listeners.put(key, value);
        } else {
          domAttrs.put(key, value);
        }
      });
    }
    return new SplitAttrs(domAttrs, listeners);
  }

  public static MetaState useMeta(String title, String description) {
    return useMeta(new MetaState(title, description, Map.of()));
  }

  public static MetaState useMeta(MetaState meta) {
    // Null resets the thread's meta to empty strings and no tags.
    MetaState value = meta == null ? MetaState.empty() : meta;
    CURRENT_META.set(value);
    return value;
  }

  public static MetaState currentMeta() { return CURRENT_META.get(); }

  public record DialogPluginComponent(String okAction, String cancelAction, String hideAction) {
    public static DialogPluginComponent defaults() {
      return new DialogPluginComponent("dialog-ok", "dialog-cancel", "dialog-close");
    }
  }

  public static DialogPluginComponent useDialogPluginComponent() {
    return DialogPluginComponent.defaults();
  }

  public record FormChild(Supplier<Boolean> validate,
                          Runnable resetValidation) {
    public boolean isValid() {
      // A missing validator counts as valid; a validator returning null or false counts as
      // invalid.
      return validate == null || Boolean.TRUE.equals(validate.get());
    }
    public void reset() {
      if (resetValidation != null) resetValidation.run();
    }
  }

  public static FormChild useFormChild(Supplier<Boolean> validate,
                                       Runnable resetValidation) {
    FormChild child = new FormChild(validate, resetValidation);
    // Each call takes a fresh id, e.g. "jv.form.child.field-7", so repeated calls publish separate
    // entries and advance the shared id counter. The entry goes when the field unmounts.
    String key = "jv.form.child." + useId("field");
    onUnmounted(() -> PROVIDED.remove(key));
    provide(key, child);
    return child;
  }

  private enum NoopRouter implements RouterHandle {
    INSTANCE;
    @Override public void push(String p)    {}
    @Override public void replace(String p) {}
  }
  private enum NoopNotify implements NotifyHandle {
    INSTANCE;
    @Override public void success(String m) {}
    @Override public void error(String m)   {}
    @Override public void warning(String m) {}
    @Override public void info(String m)    {}
  }

  /** Router sub-handle exposed via {@code useRouter()}. */
  public interface RouterHandle {
    void push(String path);
    void replace(String path);

    /** Optional history navigation. Default no-op. */
    default void back()                 {}
    default void forward()              {}
    default void go(int delta)          {}

    /** Returns the currently-active route. Equivalent to {@link Composables#useRoute()}. */
    default RouteContext currentRoute() { return Composables.useRoute(); }
  }
}
