/*
 * Changes class_922 rendering for preview entities and players. For a NativePreviewPlayer, the
 * animation arguments to the model's method_2819 and the result of method_4045 both come from its
 * snapshot(), not from the values the renderer computed. Just after method_2819, a class_742
 * entity takes one of two paths. Either NativeRenderStates captures its state and the rest of
 * method_4054 is cancelled, or the pose, appearance, overlay and geometry helpers adjust the model
 * before the rest of method_4054 continues.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.FinalPlayerEmotePose;
import dev.sybevex.editor.minecraft.NativePlayerModels;
import dev.sybevex.editor.minecraft.NativePreviewPlayer;
import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PlayerAnimationRenderRegistry;
import dev.sybevex.editor.minecraft.PlayerAppearanceRuntime;
import dev.sybevex.editor.minecraft.PlayerModelOcclusion;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_922.class, priority = 1)
abstract class ModelFeatureRendererMixin {
	@Shadow
	protected class_583<?> field_4737;

	@WrapOperation(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_583;method_2819(Lnet/minecraft/class_1297;FFFFF)V"))
	private void sybevex$previewAnimation(
			class_583<?> model,
			class_1297 entity,
			float walkPos,
			float walkSpeed,
			float age,
			float yaw,
			float pitch,
			Operation<Void> setAngles
	) {
		// From the snapshot, only walk position, walk speed, age and the two rotations are
		// replaced. The model and entity pass through as given.
		if (entity instanceof NativePreviewPlayer preview) {
			final PlayerRenderState state = preview.snapshot();
			setAngles.call(
					model,
					entity,
					state.walkAnimationPos,
					state.walkAnimationSpeed,
					state.ageInTicks,
					state.yRot,
					state.xRot
			);
			return;
		}

		// Any other entity keeps the arguments that method_4054 computed.
		setAngles.call(model, entity, walkPos, walkSpeed, age, yaw, pitch);
	}

	@Inject(method = "method_4045", at = @At("HEAD"), cancellable = true)
	private void sybevex$previewClock(class_1309 entity, float partialTick, CallbackInfoReturnable<Float> callback) {
		if (entity instanceof NativePreviewPlayer preview) {
			// Setting the return value at HEAD skips the original computation, so partialTick has
			// no effect for previews.
			callback.setReturnValue(preview.snapshot().ageInTicks);
		}
	}

	@Inject(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_583;method_2819(Lnet/minecraft/class_1297;FFFFF)V", shift = At.Shift.AFTER), cancellable = true)
	private void sybevex$finalPose(
			class_1309 entity,
			float bodyYaw,
			float tickDelta,
			class_4587 matrices,
			class_4597 vertexConsumers,
			int light,
			CallbackInfo callback
	) {
		// Non-player entities leave the rest of method_4054 unchanged.
		if (!(entity instanceof class_742 player)) return;

		final PlayerRenderState state = NativeRenderStates.player(player);
		// When capture returns true, method_22909 is called on matrices and the rest of
		// method_4054 is cancelled.
		if (NativeRenderStates.capture(state, matrices)) {
			matrices.method_22909();
			callback.cancel();
			return;
		}

		// These steps run only when field_4737 is a class_591. Other models keep the pose set by
		// method_2819.
		if ((Object) field_4737 instanceof class_591<?> model) {
			// The order is fixed. restoreRenderGeometry runs first, before the pose, appearance
			// and overlays are applied. Precise geometry is swapped in only when the rig profile
			// for this state is PRECISE. prepareWheelHeadRender always comes last.
			PlayerModelOcclusion.restoreRenderGeometry(model);
			FinalPlayerEmotePose.apply(model, state);
			PlayerAppearanceRuntime.apply(model, state);
			NativePlayerModels.inheritOverlays(model, state);
			if (PlayerAnimationRenderRegistry.findRigProfile(state) == EmoteRigProfile.PRECISE) {
				PlayerModelOcclusion.replaceWithPreciseGeometry(model);
			}
			PlayerModelOcclusion.prepareWheelHeadRender(model, state);
		}
	}
}
