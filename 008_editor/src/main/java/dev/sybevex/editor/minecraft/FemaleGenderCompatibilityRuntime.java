/*
 * Decides, for each rendered model part of a player render state, whether the FGM body attachment
 * is hidden or re-anchored. The attachment is hidden when an animation is active with fgm_enabled
 * off, or when a torso-layer cosmetic is present with the matching fgm_morphs or fgm_cosmetics
 * preference off. Otherwise, only for players animated with the PRECISE rig profile, the root part
 * is claimed untouched and field_3391 gets the precise mesh upper-torso delta.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.compat.HumanoidRenderState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_630;

/** Hides or re-anchors the FGM body attachment on animated and precise player geometry. */
public final class FemaleGenderCompatibilityRuntime {
    private FemaleGenderCompatibilityRuntime() {
    }

    public static boolean replacePreciseBodyAttachment(HumanoidRenderState state, class_572<?> model,
            class_630 part, class_4587 poseStack) {
        if (state instanceof PlayerRenderState avatar && part == model.field_3391) {
            boolean hide = PlayerAnimationRenderRegistry.find(avatar) != null
                    && !LocalClientSettingsRuntime.preferenceEnabled(
                    "compatibility.fgm_enabled");
            hide |= !LocalClientSettingsRuntime.preferenceEnabled(
                    "compatibility.fgm_morphs")
                    && (LocalEquippedCosmeticRuntime.hasTorsoLayer(avatar, true)
                    || RemotePlayerCosmeticRuntime.hasTorsoLayer(avatar, true));
            hide |= !LocalClientSettingsRuntime.preferenceEnabled(
                    "compatibility.fgm_cosmetics")
                    && (LocalEquippedCosmeticRuntime.hasTorsoLayer(avatar, false)
                    || RemotePlayerCosmeticRuntime.hasTorsoLayer(avatar, false));
            if (hide) {
                // Zero scale collapses the attachment to a point instead of skipping it.
                poseStack.method_22905(0.0F, 0.0F, 0.0F);
                return true;
            }
        }
        if (!(state instanceof PlayerRenderState avatarState)
                || PlayerAnimationRenderRegistry.findRigProfile(avatarState)
                != EmoteRigProfile.PRECISE) {
            return false;
        }
        Pose pose = PlayerAnimationRenderRegistry.find(avatarState);
        if (pose == null) {
            return false;
        }

        // The root part is claimed with no transform applied.
        if (part == NativePlayerModels.root(model)) {
            return true;
        }
        if (part == model.field_3391) {
            poseStack.method_34425(PrecisePlayerMesh.upperTorsoModelDelta(pose));
            return true;
        }
        return false;
    }
}
