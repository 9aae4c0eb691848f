package dev.sybevex.editor.core;

/**
 * Immutable movement rules declared for an emote.
 *
 * @param mode declared movement relationship
 * @param walkSpeedBlocksPerSecond horizontal speed range for {@link Mode#TRAVERSABLE}; zero for
 *     {@link Mode#STATIC}
 */
public record EmoteMovementPolicy(
    Mode mode, double walkSpeedBlocksPerSecond) {
    /** Supported movement relationships for one reusable emote. */
    public enum Mode {
        /** The emote declares no walking speed. */
        STATIC,
        /** The emote allows traversal at a bounded walking speed. */
        TRAVERSABLE
    }

    /** Emote traversal stays within the vanilla walking range. */
    public static final double MAXIMUM_WALK_SPEED_BLOCKS_PER_SECOND = 4.317;
    /** Smallest accepted positive walking speed for a traversable emote. */
    public static final double MINIMUM_WALK_SPEED_BLOCKS_PER_SECOND = 0.1;

    public EmoteMovementPolicy {
        if (mode == null) {
            throw new IllegalArgumentException("Emote movement mode is required");
        }
        // Any non-zero speed fails here, and so does NaN, because NaN != 0 is true.
        if (mode == Mode.STATIC && walkSpeedBlocksPerSecond != 0d) {
            throw new IllegalArgumentException("Static emotes cannot declare a walking speed");
        }
        // The finiteness test must stay: NaN fails both range comparisons and would otherwise
        // pass. The accepted range is inclusive, 0.1 to 4.317.
        if (mode == Mode.TRAVERSABLE && (!Double.isFinite(walkSpeedBlocksPerSecond)
            || walkSpeedBlocksPerSecond < MINIMUM_WALK_SPEED_BLOCKS_PER_SECOND
            || walkSpeedBlocksPerSecond > MAXIMUM_WALK_SPEED_BLOCKS_PER_SECOND)) {
            throw new IllegalArgumentException("Traversable emote speed exceeds the vanilla walking range");
        }
    }

    public static EmoteMovementPolicy stationary() {
        return new EmoteMovementPolicy(Mode.STATIC, 0d);
    }

    public static EmoteMovementPolicy traversable(double walkSpeedBlocksPerSecond) {
        return new EmoteMovementPolicy(Mode.TRAVERSABLE, walkSpeedBlocksPerSecond);
    }

    /**
     * Overloads the static factory traversable(double) and tells the two apart only by arity.
     */
    public boolean traversable() {
        return mode == Mode.TRAVERSABLE;
    }

    /** Emote traversal never unlocks sprinting. */
    public boolean allowsSprinting() {
        return false;
    }
}
