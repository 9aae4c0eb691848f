/*
 * Tracks which entity render states are previews and of which kinds, and exposes the preview being
 * rendered on the current thread. Every mark method goes through mark, which adds the state to
 * PREVIEWS and sets its light, and the others also add it to their own set. withRenderState makes
 * a state ACTIVE only if it was marked, runs the render and then restores the previous value. The
 * query methods read ACTIVE and the sets, each set being weak and locked on itself.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.EntityRenderState;
import dev.sybevex.editor.minecraft.compat.LivingEntityRenderState;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public final class PreviewGroundingRuntime {
	/**
	 * Weak sets let marked states be collected once the renderer drops them.
	 */
	private static final Set<EntityRenderState> PREVIEWS = Collections.newSetFromMap(new WeakHashMap<>());
	private static final Set<EntityRenderState> STABLE_ANIMATION_CLOCKS = Collections.newSetFromMap(new WeakHashMap<>());
	private static final Set<EntityRenderState> WHEEL_PREVIEWS = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Per thread, so a preview render on one thread does not affect queries on another.
	 */
	private static final ThreadLocal<EntityRenderState> ACTIVE = new ThreadLocal<>();
	private static final Set<EntityRenderState> STANDING_PREVIEWS = Collections.newSetFromMap(new WeakHashMap<>());

	private PreviewGroundingRuntime() {
	}

	public static <S extends EntityRenderState> S markWheelPreview(S state) {
		// Calls mark first, so every wheel, stable-clock or standing state is also in PREVIEWS and
		// gets the light value.
		S checked = mark(state);
		synchronized (WHEEL_PREVIEWS) {
			WHEEL_PREVIEWS.add(checked);
		}
		return checked;
	}

	public static <S extends EntityRenderState> S mark(S state) {
		S checked = Objects.requireNonNull(state, "state");
		synchronized (PREVIEWS) {
			PREVIEWS.add(checked);
			NativeRenderStates.light(checked, 0xf0_00f0);
		}
		return checked;
	}

	public static <S extends EntityRenderState> S stabilizeAnimationClock(S state) {
		S checked = mark(state);
		synchronized (STABLE_ANIMATION_CLOCKS) {
			STABLE_ANIMATION_CLOCKS.add(checked);
		}
		return checked;
	}

	public static <S extends EntityRenderState> S markStanding(S state) {
		S checked = mark(state);
		synchronized (STANDING_PREVIEWS) {
			STANDING_PREVIEWS.add(checked);
		}
		return checked;
	}

	public static boolean shouldForceStanding() {
		synchronized (STANDING_PREVIEWS) {
			// With no active preview, ACTIVE is null; mark never adds null, so this returns false.
			return STANDING_PREVIEWS.contains(ACTIVE.get());
		}
	}

	public static void withRenderState(EntityRenderState state, Runnable render) {
		EntityRenderState checkedState = Objects.requireNonNull(state, "state");
		boolean preview;
		synchronized (PREVIEWS) {
			preview = PREVIEWS.contains(checkedState);
		}
		Runnable checkedRender = Objects.requireNonNull(render, "render");
		EntityRenderState previous = ACTIVE.get();
		// A non-preview state clears ACTIVE for its render, so an outer preview does not apply to
		// a nested ordinary render.
		if (preview) {
			ACTIVE.set(checkedState);
		} else {
			ACTIVE.remove();
		}
		try {
			checkedRender.run();
		} finally {
			// Runs even if the render throws, restoring the outer preview for nested calls or
			// leaving the thread with none.
			if (previous != null) {
				ACTIVE.set(previous);
			} else {
				ACTIVE.remove();
			}
		}
	}

	public static boolean shouldForceGround() {
		return ACTIVE.get() != null;
	}

	static boolean isWheelPreview(EntityRenderState state) {
		synchronized (WHEEL_PREVIEWS) {
			return WHEEL_PREVIEWS.contains(state);
		}
	}

	public static float previewAgeInTicks() {
		EntityRenderState state = ACTIVE.get();
		if (state == null) {
			// Callers must be inside a preview render; outside one this throws.
			throw new IllegalStateException("No preview render is active");
		}
		return state.ageInTicks;
	}

	public static boolean shouldStabilizeAnimationClock() {
		EntityRenderState state = ACTIVE.get();
		if (state == null) {
			return false;
		}
		synchronized (STABLE_ANIMATION_CLOCKS) {
			return STABLE_ANIMATION_CLOCKS.contains(state);
		}
	}

	public static float previewAnimationAgeInTicks() {
		// Stabilized previews always animate at age 0; outside a preview render this ends in
		// previewAgeInTicks and throws.
		return shouldStabilizeAnimationClock() ? 0.0F : previewAgeInTicks();
	}

	public static boolean hasPreviewHeadAngles() {
		// instanceof is false for null, so this is false when no preview is active.
		return ACTIVE.get() instanceof LivingEntityRenderState;
	}

	public static float previewHeadYawDegrees() {
		// Throws unless the active preview is a LivingEntityRenderState; check
		// hasPreviewHeadAngles first.
		return activeLivingState().yRot;
	}

	public static float previewHeadPitchDegrees() {
		return activeLivingState().xRot;
	}

	private static LivingEntityRenderState activeLivingState() {
		EntityRenderState state = ACTIVE.get();
		if (state instanceof LivingEntityRenderState living) {
			return living;
		}
		throw new IllegalStateException("No living preview render is active");
	}
}
