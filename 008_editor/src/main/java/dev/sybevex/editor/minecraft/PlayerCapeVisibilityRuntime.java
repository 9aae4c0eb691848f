package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

/**
 * Decides whether the vanilla cape is hidden for a player render state.
 */
public final class PlayerCapeVisibilityRuntime {
    private PlayerCapeVisibilityRuntime() {
    }

    /** Whether any preview, local or remote cosmetic source hides the vanilla cape. Render thread only. */
    public static boolean hidesVanillaCape(PlayerRenderState state) {
        // This throws when called off the render thread. The sources are checked in order, and
        // checking stops at the first one that hides the cape.
        RenderSystem.assertOnRenderThread();
        return WardrobeActorCosmeticPreviewRuntime.hidesPreviewCape(state)
                || WardrobeActorCosmeticPreviewRuntime.hidesVanillaCape(state)
                || LocalEquippedCosmeticRuntime.hidesVanillaCape(state)
                || RemotePlayerCosmeticRuntime.hidesVanillaCape(state);
    }
}
