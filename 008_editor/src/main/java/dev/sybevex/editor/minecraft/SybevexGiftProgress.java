/*
 * Tracks the opening sequence: up to five counted clicks with the time of the last one, then a
 * one-time accepted timestamp once the open has been confirmed, after which the reveal counts up
 * from that moment. Callers pass System.nanoTime values throughout.
 */
package dev.sybevex.editor.minecraft;

/** Five-click gift opening with a receipt gate before the reveal. */
public final class SybevexGiftProgress {
    public static final long IDLE_NANOS = 5_000_000_000L;
    public static final long REVEAL_NANOS = 900_000_000L;

    private int clicks;
    private long lastClick;
    private long openedAt = -1L;

    public boolean click(long now) {
        if (clicks == 5) return false;
        clicks++;
        lastClick = now;
        return true;
    }

    public int clicks() {
        return clicks;
    }

    /**
     * Gives the box layers left to draw: 0 or 1 clicks give 4, 2 clicks give 3, and so on down to
     * 0 after the fifth.
     */
    public int parts() {
        return 5 - Math.max(1, clicks);
    }

    public boolean awaitingReceipt() {
        return clicks == 5 && openedAt < 0L;
    }

    public void accepted(long now) {
        if (clicks == 5 && openedAt < 0L) openedAt = now;
    }

    public boolean opened() {
        return openedAt >= 0L;
    }

    public boolean revealed(long now) {
        return opened() && now - openedAt >= REVEAL_NANOS;
    }

    public double revealAge(long now) {
        return opened() ? Math.max(0D, (now - openedAt) / 1_000_000_000D) : 0D;
    }

    public String hint(long now) {
        return "Click to open"
                + (clicks > 0 && clicks < 5 && now - lastClick >= IDLE_NANOS ? " (" + clicks + "/5)" : "");
    }

    /**
     * Returns a 10 Hz sine whose 0.12 rad amplitude shrinks linearly to zero 0.35 s after the last
     * click; at 0.175 s the sine is -1, so the result is -0.06.
     */
    public float wiggle(long now) {
        double age = (now - lastClick) / 1_000_000_000D;
        return clicks == 0 || age < 0D || age > 0.35D ? 0F
                : (float) (Math.sin(age * Math.PI * 20D) * (1D - age / 0.35D) * 0.12D);
    }
}
