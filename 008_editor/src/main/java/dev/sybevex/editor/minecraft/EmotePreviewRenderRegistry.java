/*
 * Keeps a registry that links a primary EntityRenderState to extra actors and an optional prop
 * scene for an emote preview. Callers bind or unbind a group under the class lock. enter hands
 * back the group bound to a primary state and marks the current thread as submitting until leave
 * clears it, so a nested enter on that thread gets an empty group. The nested records check every
 * offset, scale and prop count when they are built, so a bound group holds only finite values
 * within the preview bounds.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.editor.minecraft.compat.EntityRenderState;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.class_4587;
import net.minecraft.class_4597;

public final class EmotePreviewRenderRegistry {
	/**
	 * Counts the primary too, so a group takes at most three secondaries.
	 */
	private static final int MAXIMUM_ACTORS = 4;
	private static final int MAXIMUM_PROPS = 6;
	private static final double MAXIMUM_RELATIVE_OFFSET = 16.0;
	private static final double MAXIMUM_PROP_SCALE = 4.0;
	private static final Group EMPTY_GROUP = new Group(List.of(), null);
	/**
	 * Keyed by primary state; a WeakHashMap entry goes away once its key is otherwise unreachable,
	 * and every access is inside a synchronized method.
	 */
	private static final Map<EntityRenderState, Group> GROUPS = new WeakHashMap<>();
	/**
	 * Per-thread flag set by enter and removed by leave; leave needs no lock because it touches
	 * only this thread's value.
	 */
	private static final ThreadLocal<Boolean> SUBMITTING_GROUP =
		ThreadLocal.withInitial(() -> Boolean.FALSE);

	private EmotePreviewRenderRegistry() {
	}

	public static synchronized void bind(EntityRenderState primary, List<Submission> secondaries) {
		bind(primary, secondaries, null);
	}

	public static synchronized void bind(
		EntityRenderState primary,
		List<Submission> secondaries,
		SceneSubmission scene
	) {
		Objects.requireNonNull(primary, "primary");
		// Copying first means later changes to the caller's list cannot bypass the size and
		// identity checks below.
		List<Submission> checked = List.copyOf(Objects.requireNonNull(secondaries, "secondaries"));
		// Example: three secondaries plus the primary make four actors and pass, while four
		// secondaries throw.
		if (checked.size() >= MAXIMUM_ACTORS) {
			throw new IllegalArgumentException("An emote render group supports at most four actors");
		}
		if (checked.isEmpty() && scene == null) {
			throw new IllegalArgumentException("An emote render group needs another actor or a prop scene");
		}
		// Uses identity rather than equals to catch a state passed twice, and also rejects a
		// secondary that is already bound as some group's primary; binding an existing primary
		// again replaces its group.
		IdentityHashMap<EntityRenderState, Boolean> identities = new IdentityHashMap<>();
		identities.put(primary, Boolean.TRUE);
		for (Submission submission : checked) {
			EntityRenderState state = submission.state();
			if (identities.put(state, Boolean.TRUE) != null || GROUPS.containsKey(state)) {
				throw new IllegalArgumentException("Emote render states must be identity-distinct");
			}
		}
		GROUPS.put(primary, new Group(checked, scene));
	}

	public static synchronized void unbind(EntityRenderState primary) {
		GROUPS.remove(Objects.requireNonNull(primary, "primary"));
	}

	/**
	 * Returns EMPTY_GROUP without setting the flag when the state has no group, so only a real
	 * group marks the thread as submitting.
	 */
	public static synchronized Group enter(EntityRenderState primary) {
		Objects.requireNonNull(primary, "primary");
		if (SUBMITTING_GROUP.get()) {
			return EMPTY_GROUP;
		}
		Group group = GROUPS.get(primary);
		if (group == null) {
			return EMPTY_GROUP;
		}
		SUBMITTING_GROUP.set(Boolean.TRUE);
		return group;
	}

	public static void leave() {
		SUBMITTING_GROUP.remove();
	}

	/**
	 * isEmpty is true only when there are no secondaries and no scene, as for EMPTY_GROUP.
	 */
	public record Group(List<Submission> secondaries, SceneSubmission scene) {
		public Group {
			secondaries = List.copyOf(Objects.requireNonNull(secondaries, "secondaries"));
		}

		public boolean isEmpty() {
			return secondaries.isEmpty() && scene == null;
		}
	}

	public record SceneSubmission(
		List<PropSubmission> props,
		double primaryXOffset,
		float scale
	) {
		public SceneSubmission {
			props = List.copyOf(Objects.requireNonNull(props, "props"));
			// Accepts 1 to 6 props, so an empty list or seven props throws.
			if (props.isEmpty() || props.size() > MAXIMUM_PROPS) {
				throw new IllegalArgumentException("An emote prop scene needs one through six props");
			}
			Submission.validateOffset(primaryXOffset, "scene x");
			if (!Float.isFinite(scale) || scale <= 0.0f || scale > MAXIMUM_PROP_SCALE) {
				throw new IllegalArgumentException("Emote prop scene scale exceeds the preview bound");
			}
		}

		public void submit(class_4587 poseStack, class_4597 collector, int packedLight) {
			NativePreparedGeometryRenderer.submitScene(poseStack, collector, packedLight, this);
		}
	}

	/**
	 * A prop must carry non-empty geometry and a transform that passes validateTransform.
	 */
	public record PropSubmission(NativeCosmeticRenderData data, Transform transform) {
		public PropSubmission {
			Objects.requireNonNull(data, "data");
			Objects.requireNonNull(transform, "transform");
			if (data.isEmpty()) {
				throw new IllegalArgumentException("An emote prop submission needs geometry");
			}
			validateTransform(transform);
		}
	}

	public record Submission(EntityRenderState state, double x, double y, double z) {
		public Submission {
			Objects.requireNonNull(state, "state");
			validateOffset(x, "x");
			validateOffset(y, "y");
			validateOffset(z, "z");
		}

		static void validateOffset(double value, String axis) {
			// Example: 16.0 and -16.0 pass, 16.5 throws, and NaN or infinity fail the isFinite
			// test first.
			if (!Double.isFinite(value) || Math.abs(value) > MAXIMUM_RELATIVE_OFFSET) {
				throw new IllegalArgumentException("Emote actor " + axis + " offset exceeds the preview bound");
			}
		}
	}

	/**
	 * Translation shares the ±16 offset bound and each scale axis must lie in (0, 4]; rotation
	 * parts are only checked to fit in a float, not for unit length.
	 */
	private static void validateTransform(Transform transform) {
		Vector3 translation = transform.translation();
		Submission.validateOffset(translation.x(), "prop x");
		Submission.validateOffset(translation.y(), "prop y");
		Submission.validateOffset(translation.z(), "prop z");
		Vector3 scale = transform.scale();
		validateScale(scale.x(), "x");
		validateScale(scale.y(), "y");
		validateScale(scale.z(), "z");
		Quaternion rotation = transform.rotation();
		checkedFloat(rotation.x());
		checkedFloat(rotation.y());
		checkedFloat(rotation.z());
		checkedFloat(rotation.w());
	}

	private static void validateScale(double value, String axis) {
		if (!Double.isFinite(value) || value <= 0.0 || value > MAXIMUM_PROP_SCALE) {
			throw new IllegalArgumentException("Emote prop " + axis + " scale exceeds the preview bound");
		}
		checkedFloat(value);
	}

	/**
	 * A finite double outside float range, such as 1e39, becomes infinity after the cast and is
	 * rejected here.
	 */
	static float checkedFloat(double value) {
		float converted = (float) value;
		if (!Float.isFinite(converted)) {
			throw new IllegalArgumentException("Emote prop value cannot be represented as float");
		}
		return converted;
	}
}
