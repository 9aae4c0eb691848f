/*
 * Poses player models from a PlayerRenderState and keeps the PlayerPartTransformRegistry entries
 * for their parts in step. setup resets the parts, copies state onto the model and runs its update
 * methods; inheritOverlays then derives overlay part transforms from their base parts when an
 * animation is registered. armorPose does similar copying for an armor model. Visibility snapshots
 * a model's fields and the parts under a fixed set of roots, and restores them on close for use
 * with try-with-resources.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Transform;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.IdentityHashMap;

import net.minecraft.class_4587;
import net.minecraft.class_5599;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NativePlayerModels {
	private NativePlayerModels() {
	}

	/**
	 * root casts any class_572 to this interface, so a model that does not implement it fails with
	 * ClassCastException.
	 */
	public interface Root {
		class_630 sybevex$root();
	}

	public static class_630 root(class_572<?> model) {
		return ((Root) model).sybevex$root();
	}

	public static void reset(class_572<?> model) {
		root(model).method_32088().forEach(class_630::method_41923);
	}

	public static void clearArm(class_630 arm) {
		PlayerPartTransformRegistry.clear(arm);
		PlayerPartTransformRegistry.clearAuthoritative(arm);
	}

	public static class_5599 vanillaModels() {
		class_5599 models = new class_5599();
		models.method_14491(null);
		return models;
	}

	public static class_591<class_742> create(class_630 root, boolean slim) {
		return new PreviewModel(root, slim);
	}

	private static final class PreviewModel extends class_591<class_742> implements Root {
		private final class_630 root;

		private PreviewModel(class_630 root, boolean slim) {
			super(root, slim);
			this.root = root;
		}

		@Override
		public class_630 sybevex$root() {
			return root;
		}
	}

	/**
	 * Composes rotation onto the part's current angles: it builds a ZYX matrix from field_3674 as
	 * z, field_3675 as y and field_3654 as x, post-multiplies rotation, and reads the result back
	 * as ZYX Euler angles that are passed to method_33425 in x, y, z order.
	 */
	public static void rotate(class_630 part, Quaternionf rotation) {
		Vector3f angles = new Matrix3f()
			.rotationZYX(part.field_3674, part.field_3675, part.field_3654)
			.rotate(rotation)
			.getEulerAnglesZYX(new Vector3f());
		part.method_33425(angles.x, angles.y, angles.z);
	}

	public static void setup(class_591<?> model, PlayerRenderState state) {
		NativePreviewPlayer player = NativePreviewPlayer.forState(state);
		try (NativeRenderStates.Scope scope = NativeRenderStates.open(state, player)) {
			// Parts are reset before the state's flags and arm poses are written. The two update
			// calls run in this order with the NativePreviewPlayer made for the state, all inside
			// the NativeRenderStates scope, which closes after inheritOverlays.
			reset(model);
			model.field_3447 = state.attackTime;
			model.field_3449 = state.isPassenger;
			model.field_3448 = state.isBaby;
			model.field_3400 = state.isCrouching;
			model.field_3399 = state.leftArmPose;
			model.field_3395 = state.rightArmPose;
			// Generics are erased, so this cast cannot fail at runtime.
			@SuppressWarnings("unchecked")
			class_591<NativePreviewPlayer> nativeModel = (class_591<NativePreviewPlayer>) model;
			nativeModel.method_17086(player, state.walkAnimationPos, state.walkAnimationSpeed, state.partialTick);
			nativeModel.method_17087(
				player,
				state.walkAnimationPos,
				state.walkAnimationSpeed,
				state.ageInTicks,
				state.yRot,
				state.xRot
			);
			inheritOverlays(model, state);
		}
	}

	public static void inheritOverlays(class_591<?> model, PlayerRenderState state) {
		// Overlay transforms are only derived while PlayerAnimationRenderRegistry has an entry for
		// the state. One pose stack serves all six pairs, because inherit balances each push with
		// a pop.
		boolean animated = PlayerAnimationRenderRegistry.find(state) != null;
		class_4587 poses = animated ? new class_4587() : null;
		inherit(model.field_3398, model.field_3394, poses, animated);
		inherit(model.field_3391, model.field_3483, poses, animated);
		inherit(model.field_27433, model.field_3484, poses, animated);
		inherit(model.field_3401, model.field_3486, poses, animated);
		inherit(model.field_3397, model.field_3482, poses, animated);
		inherit(model.field_3392, model.field_3479, poses, animated);
	}

	public static void armorPose(class_572<?> parent, class_572<?> armor, PlayerRenderState state) {
		// When FinalPlayerEmotePose.apply returns true, the six parent-to-armor registry copies
		// are skipped; the armor's field_3398/field_3394 pair is handled either way.
		if (!FinalPlayerEmotePose.apply(armor, state)) {
			copyBodyParent(parent.field_3398, armor.field_3398);
			copyBodyParent(parent.field_3391, armor.field_3391);
			copyBodyParent(parent.field_27433, armor.field_27433);
			copyBodyParent(parent.field_3401, armor.field_3401);
			copyBodyParent(parent.field_3397, armor.field_3397);
			copyBodyParent(parent.field_3392, armor.field_3392);
		}
		boolean animated = PlayerAnimationRenderRegistry.find(state) != null;
		inherit(armor.field_3398, armor.field_3394, animated ? new class_4587() : null, animated);
	}

	private static void copyBodyParent(class_630 source, class_630 target) {
		// Clearing first means the target keeps no stale entry when the source has none.
		PlayerPartTransformRegistry.clear(target);
		Transform parent = PlayerPartTransformRegistry.find(source);
		if (parent != null) {
			PlayerPartTransformRegistry.register(target, parent);
		}
	}

	private static void inherit(
		class_630 base,
		class_630 overlay,
		class_4587 poses,
		boolean animated
	) {
		// Overlay entries are always cleared, and a transform is only recaptured when animated is
		// true and the overlay is not among base's method_32088 parts. poses is non-null in that
		// case because callers create it under the same test.
		PlayerPartTransformRegistry.clear(overlay);
		PlayerPartTransformRegistry.clearAuthoritative(overlay);
		if (!animated || base.method_32088().anyMatch(part -> part == overlay)) {
			return;
		}
		overlay.method_17138(base);
		// The matrix left after base's translateAndRotate becomes the overlay's authoritative
		// transform. The pop in finally keeps the shared stack balanced even if the registry
		// throws.
		poses.method_22903();
		try {
			PlayerPartTransformRegistry.translateAndRotate(base, poses);
			PlayerPartTransformRegistry.captureAuthoritative(overlay, poses.method_23760().method_23761());
		} finally {
			poses.method_22909();
		}
	}

	/**
	 * Per-part snapshot for Visibility.close: the method_32084 pose, the three scale fields, the
	 * two flags and the registry state from saveForScope.
	 */
	private record DrawState(
		class_630 part,
		class_5603 pose,
		float xScale,
		float yScale,
		float zScale,
		boolean visible,
		boolean skipDraw,
		PlayerPartTransformRegistry.SavedTransform transform
	) {
	}

	public static Visibility preserve(class_572<?> model) {
		return new Visibility(model);
	}

	public static final class Visibility implements AutoCloseable {
		private final class_572<?> model;
		private final PlayerModelOcclusion.HeadState headState;
		private final float attackTime;
		private final float swimAmount;
		private final boolean riding;
		private final boolean young;
		private final boolean crouching;
		private final class_572.class_573 leftArmPose;
		private final class_572.class_573 rightArmPose;
		private final IdentityHashMap<class_630, DrawState> parts = new IdentityHashMap<>();

		private Visibility(class_572<?> model) {
			this.model = model;
			attackTime = model.field_3447;
			swimAmount = model.field_3396;
			riding = model.field_3449;
			young = model.field_3448;
			crouching = model.field_3400;
			leftArmPose = model.field_3399;
			rightArmPose = model.field_3395;
			headState = model instanceof class_591<?> player ? PlayerModelOcclusion.saveHeadScope(player) : null;
			capture(root(model));
			capture(model.field_3398);
			capture(model.field_3394);
			capture(model.field_3391);
			capture(model.field_27433);
			capture(model.field_3401);
			capture(model.field_3397);
			capture(model.field_3392);
			if (model instanceof class_591<?> player) {
				capture(player.field_3483);
				capture(player.field_3484);
				capture(player.field_3486);
				capture(player.field_3482);
				capture(player.field_3479);
			}
		}

		/**
		 * A root that is already a key is skipped. computeIfAbsent keeps the first snapshot of any
		 * part reached through two roots, so shared parts are recorded once.
		 */
		private void capture(class_630 root) {
			if (parts.containsKey(root)) {
				return;
			}
			root.method_32088().forEach(part -> parts.computeIfAbsent(part, key -> new DrawState(
				key,
				key.method_32084(),
				key.field_37938,
				key.field_37939,
				key.field_37940,
				key.field_3665,
				key.field_38456,
				PlayerPartTransformRegistry.saveForScope(key)
			)));
		}

		@Override
		public void close() {
			// Restores in a fixed order: render geometry, authoritative entries on the model, each
			// captured part, the head scope, then the model fields saved at construction.
			if (model instanceof class_591<?> player) {
				PlayerModelOcclusion.restoreRenderGeometry(player);
			}
			PlayerPartTransformRegistry.clearAuthoritative(model);
			for (DrawState state : parts.values()) {
				state.part.field_3665 = state.visible;
				state.part.field_38456 = state.skipDraw;
				PlayerPartTransformRegistry.restoreAfterScope(state.part, state.transform);
				state.part.method_32085(state.pose);
				state.part.field_37938 = state.xScale;
				state.part.field_37939 = state.yScale;
				state.part.field_37940 = state.zScale;
			}
			if (model instanceof class_591<?> player) {
				PlayerModelOcclusion.restoreHeadScope(player, headState);
			}
			model.field_3447 = attackTime;
			model.field_3396 = swimAmount;
			model.field_3449 = riding;
			model.field_3448 = young;
			model.field_3400 = crouching;
			model.field_3399 = leftArmPose;
			model.field_3395 = rightArmPose;
		}
	}
}
