package io.melsaren.reactive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * A reactive list backed by an {@code ArrayList}. Structural changes
 * (add, remove, set, clear) bump the signal's version, and reads subscribe to that
 * version, so any effect reading the list re-runs on structural mutation.
 */
public final class ReactiveList<T> implements Iterable<T> {
    private final List<T> backing;
    /**
     * One version signal for the whole list: any structural change re-runs every reader, whichever
     * index it read.
     */
    private final Signal<Integer> version = Signal.of(0);

    public ReactiveList() { this(new ArrayList<>()); }
    public ReactiveList(List<T> initial) { this.backing = new ArrayList<>(initial); }

    private void touch() {
        version.update(v -> v + 1);
    }

    private void track() {
        version.get(); // record a dependency on the version
    }

    public int size() { track(); return backing.size(); }
    public boolean isEmpty() { track(); return backing.isEmpty(); }
    public T get(int index) { track(); return backing.get(index); }
    public boolean contains(Object o) { track(); return backing.contains(o); }

    /**
     * Mutations change the backing list before touching, so re-run readers see the new contents;
     * writes themselves do not track.
     */
    public void add(T item) { backing.add(item); touch(); }
    public void add(int index, T item) { backing.add(index, item); touch(); }
    public T set(int index, T item) { T prev = backing.set(index, item); touch(); return prev; }
    public T remove(int index) { T prev = backing.remove(index); touch(); return prev; }
    /**
     * Touches only when an element was removed; clear likewise skips touching an empty list.
     */
    public boolean remove(Object o) { boolean ok = backing.remove(o); if (ok) touch(); return ok; }
    public void clear() { if (!backing.isEmpty()) { backing.clear(); touch(); } }

    @Override public void forEach(Consumer<? super T> action) { track(); backing.forEach(action); }
    /**
     * Iterates a copy, so the list can be mutated mid-iteration without
     * ConcurrentModificationException; forEach iterates the live list.
     */
    @Override public Iterator<T> iterator() { track(); return new ArrayList<>(backing).iterator(); }

    /** Read-only snapshot of current contents. */
    public List<T> snapshot() { track(); return List.copyOf(backing); }
}
