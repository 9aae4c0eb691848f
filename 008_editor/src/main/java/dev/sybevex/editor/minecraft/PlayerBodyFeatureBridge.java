/*
 * Applies a player's registered animation pose to the poseStack used for body features. A
 * PRECISE-rig pose is validated against the precise bones and contributes PrecisePlayerMesh's
 * upper torso delta through method_34425. Any other pose goes through applyBodyAttachment with the
 * registered part pivots. When no pose is found, nothing is applied.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Map;
import java.util.Objects;

import net.minecraft.class_4587;

public final class PlayerBodyFeatureBridge {
  private PlayerBodyFeatureBridge() {
  }

  public static void apply(final PlayerRenderState state, final class_4587 poseStack) {
    final PlayerRenderState checkedState = Objects.requireNonNull(state, "state");
    final Pose pose = PlayerAnimationRenderRegistry.find(checkedState);
    // The pose lookup happens before this check, so a null poseStack still throws even when no
    // pose is found.
    final class_4587 checkedStack = Objects.requireNonNull(poseStack, "poseStack");
    if (pose == null) {
      return;
    }
    if (PlayerAnimationRenderRegistry.findRigProfile(checkedState)
        == EmoteRigProfile.PRECISE) {
      PlayerAnimationTransforms.validate(pose, EmoteRigProfile.PRECISE);
      checkedStack.method_34425(PrecisePlayerMesh.upperTorsoModelDelta(pose));
      return;
    }
    PlayerAnimationTransforms.applyBodyAttachment(
        checkedStack,
        pose,
        Objects.requireNonNullElse(
            PlayerAnimationRenderRegistry.findPartPivotOffsets(checkedState),
            Map.of()));
  }
}
