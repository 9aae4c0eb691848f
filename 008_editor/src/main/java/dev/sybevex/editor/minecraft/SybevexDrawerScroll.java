/*
 * Drives a drawer's scroll offset through a ScrollController and snaps it to section boundaries
 * once wheel input pauses. configure sets the range and the allowed stops, and wheel moves a
 * target by 48 pixels per notch. advance is called each frame with a nanosecond clock; it steps
 * the controller and applies a pending snap 140 ms after the last wheel event.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.ui.engine.ScrollController;

import java.util.List;
import java.util.stream.Stream;

final class SybevexDrawerScroll {
    static final double WHEEL_PIXELS = 48.0;
    static final long SNAP_DELAY_NANOS = 140_000_000L;

    private final ScrollController motion = new ScrollController();
    private List<Double> stops = List.of();
    private double target;
    private double padding;
    private long previousFrame = -1L;
    private long lastWheel;
    private boolean snapPending;

    void configure(double naturalMaximum, List<Double> boundaries) {
        double natural = Math.max(0.0, naturalMaximum);
        List<Double> next = boundaries.stream().filter(value -> Double.isFinite(value) && value >= 0.0)
                .distinct().sorted().toList();
        // The scroll range is extended to the first boundary at or past the natural maximum.
        double maximum = natural == 0.0 ? 0.0 : next.stream()
                .filter(value -> value >= natural).findFirst().orElse(natural);
        // Example: natural 130 with boundaries 0, 60, 120 and 180 gives maximum 180 and padding
        // 50; with no boundary at or past 130, padding is 0.
        padding = maximum - natural;
        // The maximum is always a stop, so snapping can reach the end of the range.
        List<Double> allowed = Stream.concat(next.stream().filter(value -> value <= maximum), Stream.of(maximum))
                .distinct().sorted().toList();
        // When the stops change while the drawer is scrolled away from the top, the next advance
        // after the delay snaps again.
        if (!stops.equals(allowed) && motion.offset() > 0.0) snapPending = true;
        stops = allowed;
        motion.configure(maximum, 0.0);
        target = Math.max(0.0, Math.min(maximum, target));
        motion.scrollTo(target, true);
    }

    void wheel(double delta, long now) {
        if (!Double.isFinite(delta) || delta == 0.0) return;
        advance(now);
        // A positive delta scrolls toward 0, and a delta of -1 moves the target 48 pixels down.
        double distance = -delta * WHEEL_PIXELS;
        // Reversing direction drops the unreached part of the old target, so the new movement
        // starts from where the content is now.
        if (distance * (target - motion.offset()) < 0.0) target = motion.offset();
        target = Math.max(0.0, Math.min(motion.maximumOffset(), target + distance));
        motion.scrollTo(target, true);
        previousFrame = now;
        lastWheel = now;
        snapPending = true;
    }

    double advance(long now) {
        if (snapPending && now - lastWheel >= SNAP_DELAY_NANOS) {
            target = nearest(target);
            motion.scrollTo(target, true);
            snapPending = false;
        }
        if (previousFrame >= 0L) {
            // Steps in whole milliseconds capped at 100. previousFrame advances only by the
            // consumed time, so 2.5 ms gives a 2 ms step now and carries 0.5 ms to the next frame.
            long elapsed = Math.max(0L, Math.min(100L, (now - previousFrame) / 1_000_000L));
            motion.advance(elapsed);
            previousFrame += elapsed * 1_000_000L;
            // After a long stall the clock is resynced instead of replaying the backlog.
            if (now - previousFrame > 100_000_000L) previousFrame = now;
        } else {
            previousFrame = now;
        }
        return motion.offset();
    }

    void jumpTo(double offset) {
        motion.jumpTo(offset);
        target = motion.offset();
        // -1 makes the next advance only seed the frame clock.
        previousFrame = -1L;
        snapPending = false;
    }

    private double nearest(double offset) {
        if (stops.isEmpty()) return offset;
        double best = 0.0;
        // Starts from 0.0 and replaces best only when a stop is strictly closer, so ties resolve
        // toward the smaller stop.
        for (double stop : stops) if (Math.abs(stop - offset) < Math.abs(best - offset)) best = stop;
        return best;
    }

    double offset() { return motion.offset(); }
    double maximum() { return motion.maximumOffset(); }
    double padding() { return padding; }
}
