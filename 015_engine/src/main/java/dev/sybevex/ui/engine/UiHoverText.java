/*
 * Decides when hover text should show and where its box goes. Each frame the caller runs
 * beginFrame, then offer for the hovered element, then resolve with the current time; text is
 * returned once one key has been offered for DELAY_NANOS in a row. place is independent and
 * positions the measured tooltip near the cursor inside the viewport.
 */
package dev.sybevex.ui.engine;

import dev.sybevex.ui.api.UiRect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/// Scope guarded hover timer and boundary clamped tooltip placement.
@SuppressWarnings({ "CanBeFinal", "UnnecessaryDefault" })
public final class UiHoverText {
    // 500 ms expressed in nanoseconds.
    public static final long DELAY_NANOS = 500_000_000L;

    private Object scope;
    private Object hoveredKey;
    private Object candidateKey;
    private String candidateText;
    private long hoveredSince;

    // Scope is compared by identity, and a new scope drops the hovered key; the candidate is
    // always cleared, so offer must be repeated every frame.
    public void beginFrame(@NotNull Object frameScope) {
        if (scope != frameScope) {
            scope = frameScope;
            hoveredKey = null;
        }
        clearCandidate();
    }

    public void clearCandidate() {
        candidateKey = null;
        candidateText = null;
    }

    public void offer(@NotNull Object key, @NotNull String text) {
        candidateKey = Objects.requireNonNull(key, "key");
        candidateText = Objects.requireNonNull(text, "text");
    }

    /// Returns non-null after the current target has been hovered for at least 500 ms.
    public @Nullable String resolve(long nowNanos) {
        // No candidate or empty text resets timing, so the next hover starts from zero.
        if (candidateKey == null || candidateText.isEmpty()) {
            hoveredKey = null;
            return null;
        }
        // Keys compare with equals, so a fresh but equal key keeps the running timer.
        if (!Objects.equals(hoveredKey, candidateKey)) {
            hoveredKey = candidateKey;
            hoveredSince = nowNanos;
        }
        return nowNanos - hoveredSince >= DELAY_NANOS ? candidateText : null;
    }

    /// Places the tooltip below and to the right of its cursor, then clamps it to `margin`.
    public static @NotNull UiRect place(int viewportWidth, int viewportHeight, int mouseX, int mouseY,
            int measuredWidth, int measuredHeight) {
        // Viewport 320x240, mouse (300,100), size 60x20: x=312 would overflow, so it flips to 228
        // left of the cursor, y stays 112, and the clamps keep both.
        int margin = 4;
        int width = Math.max(0, Math.min(measuredWidth, viewportWidth - margin * 2));
        int height = Math.max(0, Math.min(measuredHeight, viewportHeight - margin * 2));
        int x = mouseX + 12;
        int y = mouseY + 12;
        if (x + width > viewportWidth - margin) {
            x = mouseX - width - 12;
        }
        if (y + height > viewportHeight - margin) {
            y = mouseY - height - 12;
        }
        x = Math.max(margin, Math.min(x, viewportWidth - width - margin));
        y = Math.max(margin, Math.min(y, viewportHeight - height - margin));
        return new UiRect(x, y, width, height);
    }
}
