/*
 * Answers every question about package-preview mannequins with a neutral value: each owns check is
 * false, find and cape give null, appearance gives CosmeticAppearance.empty(), skinFor returns the
 * skin it was passed and applyRenderState leaves the state as it was. The methods share no state,
 * so any call order gives the same answers.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_591;
import net.minecraft.class_8685;

/**
 * Development builds only: the package-preview mannequins ("NPCs") of the wardrobe world, which
 * keep their own skin, pose and cosmetics instead of the wardrobe's. No package NPC is spawned
 * from this tree, so no entity is owned and every caller keeps its normal path.
 */
final class WardrobePackageNpcRuntime {
    /**
     * Static methods only; the private constructor keeps the class from being instantiated.
     */
    private WardrobePackageNpcRuntime() {
    }

    static boolean owns(PlayerRenderState state) {
        return false;
    }

    static boolean owns(int entityId) {
        return false;
    }

    static boolean owns(class_1297 entity) {
        return false;
    }

    static NativeCosmeticRenderData find(PlayerRenderState state, class_591<?> posedModel) {
        return null;
    }

    static CosmeticAppearance appearance(PlayerRenderState state) {
        return CosmeticAppearance.empty();
    }

    static boolean hidesCape(PlayerRenderState state) {
        return false;
    }

    static NativeCosmeticTextureRegistry.CapeTexture cape(PlayerRenderState state) {
        return null;
    }

    static class_8685 skinFor(UUID playerId, class_8685 skin) {
        return skin;
    }

    static void applyRenderState(PlayerRenderState state) {
    }
}
