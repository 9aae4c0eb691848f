/*
 * Wraps a torso alignment callback for animated players. It does this only when the render state
 * is a PlayerRenderState with a registered animation pose. A per-thread depth counter marks the
 * alignment as running, so neutralizesCopiedTorso answers true inside it. Only the outermost
 * wrapped call applies PlayerBodyFeatureBridge afterwards; any other state just runs the callback.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.HumanoidRenderState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_4587;

/** Sybevex-owned compatibility for native Traveler's Backpack torso attachment. */
public final class TravelersBackpackCompatibilityRuntime {
    /**
     * Nesting depth per render thread; a null value counts as zero.
     */
    private static final ThreadLocal<Integer> COPIED_TORSO_SCOPE_DEPTH =
            new ThreadLocal<>();

    private TravelersBackpackCompatibilityRuntime() {}

    public static void alignAndAttach(
            HumanoidRenderState state, class_4587 poseStack, Runnable originalAlignment) {
        // Non-player or unanimated states run the callback outside any scope, so the query stays
        // false.
        if (!(state instanceof PlayerRenderState playerState)
                || PlayerAnimationRenderRegistry.find(playerState) == null) {
            originalAlignment.run();
            return;
        }

        Integer currentDepth = COPIED_TORSO_SCOPE_DEPTH.get();
        int previousDepth = currentDepth == null ? 0 : currentDepth;
        COPIED_TORSO_SCOPE_DEPTH.set(previousDepth + 1);
        try {
            originalAlignment.run();
        } finally {
            // Restored in finally so a throwing callback cannot leave the thread marked; depth
            // zero removes the entry instead of storing 0.
            if (previousDepth == 0) {
                COPIED_TORSO_SCOPE_DEPTH.remove();
            } else {
                COPIED_TORSO_SCOPE_DEPTH.set(previousDepth);
            }
        }

        // Nested calls see previousDepth 1 or more, so the bridge runs once, and only after the
        // outermost alignment returns normally.
        if (previousDepth == 0) {
            PlayerBodyFeatureBridge.apply(playerState, poseStack);
        }
    }

    /** True while an animated player's torso alignment is running on this thread. */
    public static boolean neutralizesCopiedTorso() {
        Integer depth = COPIED_TORSO_SCOPE_DEPTH.get();
        return depth != null && depth > 0;
    }
}
