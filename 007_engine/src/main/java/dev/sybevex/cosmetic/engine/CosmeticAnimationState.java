/*
 * Holds one playback of an animation clip: its clip id, start time, loop settings, fade-in and
 * fade-out lengths, and whether to fade out at the clip's natural end. The full constructor
 * rejects a null clip id or loop, a negative start time and negative fades, and every field is
 * final.
 */
package dev.sybevex.cosmetic.engine;

import dev.sybevex.animation.api.LoopSpec;
import dev.sybevex.core.Identifier;

import java.util.Objects;

public final class CosmeticAnimationState {
    private final Identifier clipId;
    private final long startedAtMillis;
    private final LoopSpec loop;
    private final long fadeInMillis;
    private final long fadeOutMillis;
    private final boolean fadeAtNaturalEnd;

    /** Creates an animation with 100 ms fades that fades out at its natural end unless it loops. */
    public CosmeticAnimationState(Identifier clipId, long startedAtMillis, LoopSpec loop) {
        // loop.enabled() runs before the delegated constructor checks loop, so a null loop throws
        // a NullPointerException here rather than the one named "loop".
        this(clipId, startedAtMillis, loop, 100L, 100L, !loop.enabled());
    }

    public CosmeticAnimationState(Identifier clipId, long startedAtMillis, LoopSpec loop,
                                  long fadeInMillis, long fadeOutMillis, boolean fadeAtNaturalEnd) {
        this.clipId = Objects.requireNonNull(clipId, "clipId");
        // A start time of zero is accepted; only negative values are rejected.
        if (startedAtMillis < 0) throw new IllegalArgumentException("Animation start must be non-negative");
        this.startedAtMillis = startedAtMillis;
        this.loop = Objects.requireNonNull(loop, "loop");
        // Zero-length fades are allowed, and one test covers both lengths, so the message does not
        // say which one was negative.
        if (fadeInMillis < 0 || fadeOutMillis < 0) throw new IllegalArgumentException("Cosmetic animation fades must be non-negative");
        this.fadeInMillis = fadeInMillis;
        this.fadeOutMillis = fadeOutMillis;
        this.fadeAtNaturalEnd = fadeAtNaturalEnd;
    }

    public Identifier clipId() { return clipId; }
    public long startedAtMillis() { return startedAtMillis; }
    public LoopSpec loop() { return loop; }
    public long fadeInMillis() { return fadeInMillis; }
    public long fadeOutMillis() { return fadeOutMillis; }
    public boolean fadeAtNaturalEnd() { return fadeAtNaturalEnd; }
}
