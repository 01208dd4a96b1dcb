package io.melsaren.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runtime support for typed event channels.
 *
 * <p>Channels are declared as fields of type {@link io.melsaren.core.Events.Channel}:
 *
 * <pre>{@code
 *   public io.melsaren.core.Events.Channel<Double>  temperatureChanged = events.channel("temperature-changed", Double.class);
 *   public io.melsaren.core.Events.Channel<Integer> counterReset       = events.channel("counter-reset",       Integer.class);
 *
 *   void lifecycle() { temperatureChanged.on(t -> log(t)); }
 *   void actions()   { temperatureChanged.emit(42.5); }
 * }</pre>
 */
public final class Events {

  /**
   * Insertion order is kept, so channels() lists channels in declaration order; that method
   * returns this live map.
   */
  private final Map<String, Channel<?>> channels = new LinkedHashMap<>();

  /** Declares a channel; returns the existing one if already declared with the same type. */
  @SuppressWarnings("unchecked")
  public <T> Channel<T> channel(String name, Class<T> payloadType) {
    Channel<?> existing = channels.get(name);
    if (existing != null) {
      // Identity check on Class: int.class and Integer.class count as different types.
      if (existing.payloadType() != payloadType) {
        throw new IllegalStateException(
          "Channel '" + name + "' already declared with type "
          + existing.payloadType().getSimpleName());
      }
      return (Channel<T>) existing;
    }
    Channel<T> ch = new Channel<>(name, payloadType);
    channels.put(name, ch);
    return ch;
  }

  /** All declared channels. */
  public Map<String, Channel<?>> channels() { return channels; }

  public static final class Channel<T> {
    private final String name;
    private final Class<T> payloadType;
    private final List<Consumer<T>> listeners = new ArrayList<>();

    Channel(String name, Class<T> payloadType) {
      this.name = name;
      this.payloadType = payloadType;
    }

    public String name()              { return name; }
    public Class<T> payloadType()     { return payloadType; }

    /** Subscribes a listener. Returns a Runnable to remove the listener. */
    public Runnable on(Consumer<T> listener) {
      // Adding the same listener twice makes it fire twice; each run of the returned Runnable
      // removes one occurrence.
      listeners.add(listener);
      return () -> listeners.remove(listener);
    }

    /** Emits a payload to all listeners. Type-checked at runtime. */
    public void emit(T payload) {
      // Null payloads skip the check and reach every listener.
      if (payload != null && !payloadType.isInstance(payload)) {
        throw new IllegalArgumentException(
          "Channel '" + name + "' expected " + payloadType.getSimpleName()
          + " but got " + payload.getClass().getSimpleName());
      }
      // Iterates a copy so listeners may subscribe or unsubscribe during emit without
      // ConcurrentModificationException; such changes apply from the next emit.
      for (Consumer<T> l : new ArrayList<>(listeners)) {
        l.accept(payload);
      }
    }
  }
}
