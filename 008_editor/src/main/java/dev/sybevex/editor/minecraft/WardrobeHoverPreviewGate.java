/*
 * Decides which hovered key shows a transient preview, given the current hover and clock on every
 * update call. A newly hovered key becomes the candidate and must stay hovered for the dwell time.
 * After the first activation, each later activation also waits out the cooldown counted from the
 * previous one. Callers then ask isActive and activeSinceNanos, and the second throws while
 * nothing is active.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;

/**
 * Pure temporal policy for transient card previews. A key must dwell before it becomes active,
 * and each successful activation starts a cooldown before another key can become active.
 */
final class WardrobeHoverPreviewGate<K> {
    private final long dwellNanos;
    private final long switchCooldownNanos;
    private K candidate;
    private K active;
    private long candidateSinceNanos;
    private long activeSinceNanos;
    private long lastActivationNanos;
    private boolean activatedOnce;

    WardrobeHoverPreviewGate(long dwellNanos, long switchCooldownNanos) {
        if (dwellNanos < 0 || switchCooldownNanos < 0) {
            throw new IllegalArgumentException("Hover preview delays must be non-negative");
        }
        this.dwellNanos = dwellNanos;
        this.switchCooldownNanos = switchCooldownNanos;
    }

    void update(K hovered, long nowNanos) {
        if (hovered == null) {
            candidate = null;
            active = null;
            return;
        }
        if (Objects.equals(hovered, active)) {
            return;
        }
        // Moving to a different key restarts the dwell timer and drops any active preview at once.
        if (!Objects.equals(hovered, candidate)) {
            candidate = hovered;
            candidateSinceNanos = nowNanos;
            active = null;
            return;
        }
        if (elapsed(nowNanos, candidateSinceNanos) < dwellNanos) {
            return;
        }
        // With dwell 100 and cooldown 500, A activates at 200. B, hovered from 300, passes dwell
        // at 400 but activates only at 700.
        if (activatedOnce && elapsed(nowNanos, lastActivationNanos) < switchCooldownNanos) {
            return;
        }
        active = candidate;
        activeSinceNanos = nowNanos;
        lastActivationNanos = nowNanos;
        activatedOnce = true;
    }

    boolean isActive(K key) {
        return active != null && Objects.equals(active, key);
    }

    long activeSinceNanos() {
        if (active == null) {
            throw new IllegalStateException("No hover preview is active");
        }
        return activeSinceNanos;
    }

    void reset() {
        candidate = null;
        active = null;
        activatedOnce = false;
        candidateSinceNanos = 0L;
        activeSinceNanos = 0L;
        lastActivationNanos = 0L;
    }

    /**
     * A clock reading earlier than the start counts as zero elapsed, so no delay is met early.
     */
    private static long elapsed(long nowNanos, long sinceNanos) {
        return nowNanos >= sinceNanos ? nowNanos - sinceNanos : 0L;
    }
}
