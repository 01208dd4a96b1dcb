/*
 * Wraps a LinkedHashMap so that every read records a dependency on a single version signal and
 * every change increments it. Tracking covers the whole map, not single keys, so a reader of one
 * key re-runs when any key changes.
 */
package io.melsaren.reactive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A reactive map backed by a {@code LinkedHashMap}. Structural changes
 * bump a version signal, so any effect reading the map re-runs when it changes.
 */
public final class ReactiveMap<K, V> {
    private final Map<K, V> backing;
    private final Signal<Integer> version = Signal.of(0);

    public ReactiveMap() { this(new LinkedHashMap<>()); }
    /**
     * The initial map is copied, so later changes to the caller's map are not seen here.
     */
    public ReactiveMap(Map<K, V> initial) { this.backing = new LinkedHashMap<>(initial); }

    private void touch() { version.update(v -> v + 1); }
    private void track() { version.get(); }

    public int size() { track(); return backing.size(); }
    public boolean isEmpty() { track(); return backing.isEmpty(); }
    public boolean containsKey(Object k) { track(); return backing.containsKey(k); }
    public V get(K k) { track(); return backing.get(k); }
    public Set<K> keys() { track(); return Set.copyOf(backing.keySet()); }

    /**
     * Touches on every put, even when the value is unchanged.
     */
    public V put(K k, V v) { V prev = backing.put(k, v); touch(); return prev; }
    public V remove(K k) {
        // Checked first because remove returns null both for an absent key and for a key mapped to
        // null; only a real removal bumps the version.
        boolean present = backing.containsKey(k);
        V prev = backing.remove(k);
        if (present) touch();
        return prev;
    }
    public void clear() { if (!backing.isEmpty()) { backing.clear(); touch(); } }

    /**
     * The returned copy is immutable and not guaranteed to keep insertion order.
     */
    public Map<K, V> snapshot() { track(); return Map.copyOf(backing); }
}
