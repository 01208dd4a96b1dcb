/*
 * Immutable snapshot of the workspace: cards keyed by card id, plus dock, favourite and recent app
 * lists. Each operation returns a new layout. Stacking order comes only from each card's z-index,
 * and nextZIndex hands out max + 1 so that raising a card puts it on top. The lists are
 * most-recent-first and capped at 8 dock entries, 16 favourites and 12 recents.
 */
package io.melsaren.runtime.workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record WorkspaceLayout(
        Map<String, WorkspaceCard> cards,
        List<String> dockApps,
        List<String> favoriteApps,
        List<String> recentApps) {
    public WorkspaceLayout {
        // Map.copyOf drops insertion order, so card order is only defined through activeCards'
        // z-index sort.
        cards = Map.copyOf(cards == null ? Map.of() : cards);
        dockApps = List.copyOf(dockApps == null ? List.of() : dockApps);
        favoriteApps = List.copyOf(favoriteApps == null ? List.of() : favoriteApps);
        recentApps = List.copyOf(recentApps == null ? List.of() : recentApps);
    }

    public static WorkspaceLayout empty() {
        return new WorkspaceLayout(Map.of(), List.of(), List.of(), List.of());
    }

    /**
     * Ascending z-index, so the last element is the frontmost visible card.
     */
    public List<WorkspaceCard> activeCards() {
        return cards.values().stream()
                .filter(card -> card.state() != WorkspaceCardState.CLOSED)
                .sorted(Comparator.comparingInt(WorkspaceCard::zIndex))
                .toList();
    }

    public WorkspaceLayout open(String appId, WorkspaceOpenMode mode, String tps) {
        // Counts every stored card, including CLOSED ones, so the new card always lands above all
        // of them.
        int nextZ = nextZIndex();
        WorkspaceCard card = WorkspaceCard.open(appId, mode, nextZ, tps);
        Map<String, WorkspaceCard> nextCards = new LinkedHashMap<>(cards);
        nextCards.put(card.id(), card);
        return new WorkspaceLayout(nextCards, dockApps, favoriteApps, moveFirst(recentApps, card.appId(), 12));
    }

    /**
     * Removes the card entirely rather than marking it CLOSED. An unknown id leaves the cards
     * unchanged instead of throwing, unlike updateCard.
     */
    public WorkspaceLayout close(String cardId) {
        Map<String, WorkspaceCard> nextCards = new LinkedHashMap<>(cards);
        nextCards.remove(cardId);
        return new WorkspaceLayout(nextCards, dockApps, favoriteApps, recentApps);
    }

    public WorkspaceLayout minimize(String cardId) {
        // Keeps the card's z-index, so it stays in place in the stack.
        return updateCard(cardId, card -> card.withState(WorkspaceCardState.MINIMIZED));
    }

    public WorkspaceLayout maximize(String cardId) {
        // nextZIndex is computed on this layout before the update, so even a card already on top
        // moves up. With z-indexes 1, 2 and 3, maximizing card 3 gives it 4.
        return updateCard(cardId, card -> card.withState(WorkspaceCardState.MAXIMIZED).withZIndex(nextZIndex()));
    }

    public WorkspaceLayout activate(String cardId) {
        return updateCard(cardId, card -> card.withState(WorkspaceCardState.ACTIVE).withZIndex(nextZIndex()));
    }

    public WorkspaceLayout snapLeft(String cardId) {
        // Snapping also brings the card to the front.
        return updateCard(cardId, card -> card.snapLeft().withZIndex(nextZIndex()));
    }

    public WorkspaceLayout snapRight(String cardId) {
        return updateCard(cardId, card -> card.snapRight().withZIndex(nextZIndex()));
    }

    public WorkspaceLayout pinToDock(String appId) {
        // Moves the app to the front of the dock and caps the dock at 8 entries.
        return new WorkspaceLayout(cards, moveFirst(dockApps, appId, 8), favoriteApps, recentApps);
    }

    public WorkspaceLayout removeFromDock(String appId) {
        return new WorkspaceLayout(cards, remove(dockApps, appId), favoriteApps, recentApps);
    }

    public WorkspaceLayout favorite(String appId) {
        return new WorkspaceLayout(cards, dockApps, moveFirst(favoriteApps, appId, 16), recentApps);
    }

    public WorkspaceLayout unfavorite(String appId) {
        return new WorkspaceLayout(cards, dockApps, remove(favoriteApps, appId), recentApps);
    }

    /**
     * Shared path for every per-card change. An unknown card id throws IllegalArgumentException.
     */
    private WorkspaceLayout updateCard(String cardId, CardMutation mutation) {
        WorkspaceCard existing = cards.get(cardId);
        if (existing == null) {
            throw new IllegalArgumentException("Unknown workspace card: " + cardId);
        }
        Map<String, WorkspaceCard> nextCards = new LinkedHashMap<>(cards);
        nextCards.put(cardId, mutation.apply(existing));
        return new WorkspaceLayout(nextCards, dockApps, favoriteApps, recentApps);
    }

    private int nextZIndex() {
        // Highest stored z-index plus one; an empty layout yields 1.
        return cards.values().stream().mapToInt(WorkspaceCard::zIndex).max().orElse(0) + 1;
    }

    /**
     * Puts the normalized id first, drops its earlier copy and stops at limit entries. [a, b, c]
     * with b gives [b, a, c]; with limit 2, d gives [d, a]. A blank id returns the list unchanged.
     */
    private static List<String> moveFirst(List<String> source, String appId, int limit) {
        String normalized = appId == null ? "" : appId.trim().toLowerCase();
        if (normalized.isBlank()) {
            return List.copyOf(source);
        }
        List<String> next = new ArrayList<>();
        next.add(normalized);
        for (String item : source) {
            if (!normalized.equals(item)) {
                next.add(item);
            }
            if (next.size() >= limit) {
                break;
            }
        }
        return List.copyOf(next);
    }

    private static List<String> remove(List<String> source, String appId) {
        String normalized = appId == null ? "" : appId.trim().toLowerCase();
        // Normalizes the same way as moveFirst, so "Orders " removes "orders".
        return source.stream().filter(item -> !item.equals(normalized)).toList();
    }

    /**
     * Transformation applied by updateCard to the stored card.
     */
    @FunctionalInterface
    private interface CardMutation {
        WorkspaceCard apply(WorkspaceCard card);
    }
}
