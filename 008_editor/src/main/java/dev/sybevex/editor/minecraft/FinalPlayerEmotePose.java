/*
 * Decides, for each rendered player, whether an active emote's pose replaces the vanilla part
 * transforms, and writes that pose into the model. renderOffset changes the crouch offset only
 * while an emote is active. apply poses the model parts and records them as authoritative in
 * PlayerPartTransformRegistry. applyPreciseHandTransform pushes the precise hand transform onto a
 * pose stack. Both apply methods return false, leaving the model unposed, when the state has no
 * neutral-base emote or no pose.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_8685;

public final class FinalPlayerEmotePose {
    private FinalPlayerEmotePose() {}

    public static class_243 renderOffset(PlayerRenderState state, class_243 vanillaOffset) {
        // Only a crouching player with an active emote gets a changed offset; a scale of 1.0 gives
        // 0.125 as the middle argument to method_1031.
        if (!state.isCrouching || !PlayerAnimationRenderRegistry.hasActiveEmote(state)) return vanillaOffset;
        return vanillaOffset.method_1031(0.0, state.scale / 8.0, 0.0);
    }

    public static boolean apply(class_572<?> model, PlayerRenderState state) {
        // Clearing first means a false return leaves no authoritative transforms from an earlier
        // frame on this model.
        PlayerPartTransformRegistry.clearAuthoritative(model);
        if (!PlayerAnimationRenderRegistry.usesNeutralBase(state)) return false;
        Pose pose = PlayerAnimationRenderRegistry.find(state);
        if (pose == null) return false;
        // For the cape model only field_3391 is reset and captured; the pose itself is not applied
        // to it.
        if (model instanceof NativeCapeModel) {
            PlayerPartTransformRegistry.clear(model.field_3391);
            model.field_3391.method_41923();
            PlayerPartTransformRegistry.captureAuthoritative(model.field_3391);
            return true;
        }

        PlayerAnimationTransforms.prepareNeutralBase(model);
        var pivots = Objects.requireNonNullElse(
            PlayerAnimationRenderRegistry.findPartPivotOffsets(state), Map.<Identifier, Vector3>of());
        if (PlayerAnimationRenderRegistry.findRigProfile(state) == EmoteRigProfile.PRECISE) {
            PlayerAnimationTransforms.applyPreciseParts(model, pose, pivots);
        } else {
            PlayerAnimationTransforms.applyParts(model, pose, pivots);
        }
        // Capture runs after the parts are posed, so the registry holds this frame's pose; precise
        // rigs then also record torso and head deltas from PrecisePlayerMesh.
        PlayerPartTransformRegistry.captureAuthoritative(model);
        if (PlayerAnimationRenderRegistry.findRigProfile(state) == EmoteRigProfile.PRECISE) {
            PlayerPartTransformRegistry.captureAuthoritative(
                model.field_3391, PrecisePlayerMesh.upperTorsoModelDelta(pose));
            PlayerPartTransformRegistry.captureAuthoritative(model.field_3398, PrecisePlayerMesh.headModelDelta(pose));
        }
        return true;
    }

    public static boolean applyPreciseHandTransform(
        class_572<?> model, PlayerRenderState state, class_1306 arm, class_4587 poseStack
    ) {
        if (!PlayerAnimationRenderRegistry.usesNeutralBase(state)
            || PlayerAnimationRenderRegistry.findRigProfile(state) != EmoteRigProfile.PRECISE) return false;
        Pose pose = PlayerAnimationRenderRegistry.find(state);
        if (pose == null) return false;
        // The root transform goes on the stack before the hand transform, so the hand matrix is
        // applied relative to the posed root. The boolean compares the skin's comp_1629 with
        // field_41122 and is passed as the third argument.
        PlayerPartTransformRegistry.translateAndRotate(NativePlayerModels.root(model), poseStack);
        poseStack.method_34425(PrecisePlayerMesh.handModelTransform(
            pose, arm, state.skin.comp_1629() == class_8685.class_7920.field_41122));
        return true;
    }
}
