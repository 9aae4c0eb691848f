/*
 * Tracks prepared 3D preview scenes across frames, keyed by node id, and tells the render backend
 * when to prepare, render, pause and release each one. A frame must run beginFrame, then visit for
 * every laid-out entry, then endFrame. beginFrame clears each state's seen flag, visit sets it,
 * and endFrame treats any state left unseen as outside the viewport. Visible and near entries keep
 * a scene prepared and refresh its last-near time. Once a scene has been outside for at least the
 * retention interval, its ticket is released and its state dropped.
 */
package dev.sybevex.ui.engine;

import dev.sybevex.core.Identifier;
import dev.sybevex.ui.api.PreviewScene;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiNodeKind;
import dev.sybevex.ui.spi.PreviewTicket;
import dev.sybevex.ui.spi.UiRenderBackend;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Owns the lifetime of prepared preview scenes. Offscreen preparation may begin before a node is
 * visibly rendered, but hidden scenes are retained only for a bounded interval before release.
 */
public final class PreviewLifecycleManager {
    private final long retentionMillis;
    /**
     * Insertion-ordered, so endFrame and close walk states in the order their scenes were
     * prepared.
     */
    private final Map<Identifier, State> states = new LinkedHashMap<>();
    /**
     * Generation for the next ticket; it only grows, so a re-prepared node never reuses an earlier
     * ticket's generation.
     */
    private long nextGeneration = 1L;

    public PreviewLifecycleManager(long retentionMillis) {
        if (retentionMillis < 0L) {
            throw new IllegalArgumentException("Preview retention must be non-negative");
        }
        this.retentionMillis = retentionMillis;
    }

    public void beginFrame() {
        for (State state : states.values()) {
            state.seen = false;
        }
    }

    public void visit(UiLayoutEntry entry, UiRenderBackend backend, long nowMonotonicMillis) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(backend, "backend");

        UiNode node = entry.node();
        if (node.kind() != UiNodeKind.PREVIEW_3D) {
            return;
        }

        Identifier nodeId = node.id();
        PreviewScene scene = node.previewScene();
        State state = states.get(nodeId);
        // A node whose scene no longer equals the prepared one has its old ticket released at
        // once, before any visibility handling. A fresh ticket is then prepared below if the entry
        // is visible or near.
        if (state != null && !state.scene.equals(scene)) {
            backend.releasePreview(state.ticket);
            states.remove(nodeId);
            state = null;
        }

        // An outside node with no state is never prepared. An existing state is paused and, once
        // its retention time has passed, released and removed.
        if (entry.viewportState() == ViewportState.OUTSIDE) {
            if (state != null) {
                state.seen = true;
                if (moveOutside(state, backend, nowMonotonicMillis)) {
                    states.remove(nodeId);
                }
            }
            return;
        }

        if (state == null) {
            PreviewTicket ticket = allocateTicket(nodeId, scene.sceneId());
            backend.preparePreview(ticket, scene);
            state = new State(scene, ticket, nowMonotonicMillis);
            states.put(nodeId, state);
        }

        // Only visible and near entries refresh lastNearMillis, which is the time the retention
        // interval is measured from.
        state.seen = true;
        state.lastNearMillis = nowMonotonicMillis;
        if (entry.viewportState() == ViewportState.VISIBLE) {
            backend.renderPreview(state.ticket, scene, entry.bounds(), entry.clip(), nowMonotonicMillis);
            state.visible = true;
        } else if (state.visible) {
            backend.pausePreview(state.ticket);
            state.visible = false;
        }
    }

    public void endFrame(UiRenderBackend backend, long nowMonotonicMillis) {
        Iterator<Map.Entry<Identifier, State>> iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Identifier, State> entry = iterator.next();
            State state = entry.getValue();
            // Seen states were already handled by visit in this frame. Unseen ones, such as nodes
            // absent from this frame's layout, get the same pause-then-release treatment as
            // outside entries.
            if (!state.seen && moveOutside(state, backend, nowMonotonicMillis)) {
                iterator.remove();
            }
        }
    }

    private boolean moveOutside(State state, UiRenderBackend backend, long nowMonotonicMillis) {
        if (state.visible) {
            backend.pausePreview(state.ticket);
            state.visible = false;
        }
        // With retention 0 a state is released the first time it is checked outside. With
        // retention 500 and lastNearMillis 1000, release happens at the first check at or after
        // 1500.
        if (nowMonotonicMillis - state.lastNearMillis >= retentionMillis) {
            backend.releasePreview(state.ticket);
            return true;
        }
        return false;
    }

    public void close(UiRenderBackend backend) {
        for (State state : states.values()) {
            backend.releasePreview(state.ticket);
        }
        states.clear();
    }

    public int preparedCount() {
        return states.size();
    }

    private PreviewTicket allocateTicket(Identifier nodeId, Identifier sceneId) {
        // Stops before Long.MAX_VALUE so the increment below never wraps to a negative generation.
        if (nextGeneration == Long.MAX_VALUE) {
            throw new IllegalStateException("Preview generation exhausted");
        }
        return new PreviewTicket(nodeId, sceneId, nextGeneration++);
    }

    private static final class State {
        private final PreviewScene scene;
        private final PreviewTicket ticket;
        private long lastNearMillis;
        private boolean visible;
        /**
         * Marks whether visit handled this state in the current frame; endFrame only acts on
         * states where it is false.
         */
        private boolean seen;

        private State(PreviewScene scene, PreviewTicket ticket, long lastNearMillis) {
            this.scene = scene;
            this.ticket = ticket;
            this.lastNearMillis = lastNearMillis;
            this.seen = true;
        }
    }
}
