/*
 * Chooses vanilla or emote-driven rendering for the cape and elytra passes. Each hook checks its
 * compatibility preference and whether the render state has an emote over a neutral base. When
 * both hold, attach applies PlayerBodyFeatureBridge's body transform instead of the vanilla body.
 * beforeWings then applies the physics motion to the real stack in torso space. Otherwise the
 * callbacks run on the given stack unchanged.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.function.Consumer;

import net.minecraft.class_4587;

import org.joml.Matrix4f;

/** Attaches physics cape and elytra passes to the emote's body pose while an emote plays. */
public final class PhysicsCapeCompatibilityRuntime {
	private PhysicsCapeCompatibilityRuntime() {
	}

	public static boolean enabled(String modPreference) {
		return LocalClientSettingsRuntime.preferenceEnabled(modPreference);
	}

	public static boolean hasEmote(PlayerRenderState state) {
		return PlayerAnimationRenderRegistry.usesNeutralBase(state)
				&& PlayerAnimationRenderRegistry.find(state) != null;
	}

	public static void attach(
			PlayerRenderState state,
			class_4587 stack,
			Runnable vanillaBody) {
		if (enabled("compatibility.wavey_capes") && hasEmote(state)) {
			PlayerBodyFeatureBridge.apply(state, stack);
		} else {
			vanillaBody.run();
		}
	}

	public static void beforeWings(
			PlayerRenderState state,
			class_4587 stack,
			Consumer<class_4587> physics) {
		if (enabled("compatibility.elytra_physics") && hasEmote(state)) {
			class_4587 body = new class_4587();
			PlayerBodyFeatureBridge.apply(state, body);

			// Copied because JOML's invert and mul change the matrix they are called on.
			Matrix4f torso = new Matrix4f(body.method_23760().method_23761());
			Matrix4f inverse = new Matrix4f(torso).invert();
			// A torso matrix with no finite inverse falls back to running physics on the
			// unmodified stack.
			if (!inverse.isFinite()) {
				physics.accept(stack);
				return;
			}
			// Physics writes into a blank stack, so its matrix holds only the physics motion and
			// none of the caller's transform.
			class_4587 motion = new class_4587();
			physics.accept(motion);
			// Apply the physics motion in torso space, then map it back.
			stack.method_34425(torso
					.mul(motion.method_23760().method_23761())
					.mul(inverse));
		} else {
			physics.accept(stack);
		}
	}
}
