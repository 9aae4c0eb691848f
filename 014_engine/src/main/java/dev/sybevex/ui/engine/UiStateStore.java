/*
 * Keeps one ScrollController per node Identifier, created on first request and then reused so
 * scroll position carries across frames. Each public method locks the store, and the
 * insertion-ordered map fixes the order in which controllers are handed out for advancing.
 */
package dev.sybevex.ui.engine;

import dev.sybevex.core.Identifier;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Retained runtime state keyed by stable Identifiers, not layout indices. */
public final class UiStateStore {
    private final Map<Identifier, ScrollController> scrollControllers = new LinkedHashMap<>();

    public synchronized ScrollController scroll(Identifier nodeId) {
        Objects.requireNonNull(nodeId, "nodeId");
        ScrollController existing = scrollControllers.get(nodeId);
        if (existing != null) return existing;
        ScrollController created = new ScrollController();
        scrollControllers.put(nodeId, created);
        return created;
    }

    synchronized Collection<ScrollController> scrollControllers() { return scrollControllers.values(); }

    public synchronized void clear() { scrollControllers.clear(); }
}
