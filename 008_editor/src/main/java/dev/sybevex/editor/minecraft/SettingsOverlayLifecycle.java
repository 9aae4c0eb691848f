/*
 * Keeps the parent screens of a settings overlay alive while the screen changes, and draws those
 * parents underneath the overlay. A caller wraps a screen change in beginTransition and
 * endTransition, which save and restore the target. In between, hold records any screen that
 * retains reports as an ancestor of a settings-overlay target. endTransition then releases or
 * closes each held screen according to the screen that is current after the change. renderParent
 * keeps renderingParent set while a parent draws, so isRenderingParent and defersBlur can detect a
 * background pass, including nested ones.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Keeps the composition parents of a settings overlay alive across a screen transition and renders them as
 * background.
 */
public final class SettingsOverlayLifecycle {
	/**
	 * Identity-based, so two distinct screens that compare equal are still held separately. A
	 * screen stays in this set from hold until an endTransition finds it current or off the
	 * current chain.
	 */
	private static final Set<class_437> HELD = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * The screen being switched to. retains and hold only answer true while this is a settings
	 * overlay.
	 */
	private static class_437 transitionTarget;
	private static class_437 renderingParent;

	private SettingsOverlayLifecycle() {
	}

	/**
	 * Returns the prior target so the caller can pass it to endTransition, which lets nested
	 * transitions restore the outer one.
	 */
	public static class_437 beginTransition(final class_437 next) {
		final class_437 previous = transitionTarget;
		transitionTarget = next;
		return previous;
	}

	/**
	 * Whether the screen is a strict composition ancestor of the current transition target while that target is a
	 * settings overlay.
	 */
	public static boolean retains(final class_437 screen) {
		// Excluding the target itself means only strict ancestors reached through composition
		// parents count.
		return screen != null && isSettingsOverlay(transitionTarget) && screen != transitionTarget
				&& contains(transitionTarget, screen);
	}

	public static boolean hold(final class_437 screen) {
		if (!retains(screen)) {
			return false;
		}
		HELD.add(screen);
		return true;
	}

	public static void endTransition(final class_437 previousTarget) {
		// A held screen that became current is just released; one that left the current parent chain is closed.
		transitionTarget = previousTarget;
		final class_437 current = class_310.method_1551().field_1755;
		// Iterates over an array snapshot because entries are removed inside the loop. Removing
		// from the live set during a for-each would throw ConcurrentModificationException.
		for (final class_437 held : HELD.toArray(class_437[]::new)) {
			if (held == current) {
				HELD.remove(held);
			} else if (!contains(current, held)) {
				HELD.remove(held);
				try {
					held.method_25432();
				} finally {
					// Detach shared services even if closing fails.
					MinecraftAccountScreen.removeAttached(held);
					SybevexNotificationScreen.removeAttached(held);
					SybevexSocialScreen.removeAttached(held);
					TitleScreenPlayerDisplay.detach(held);
				}
			}
		}
	}

	public static boolean isSettingsOverlay(class_437 screen) {
		// Checks the screen itself and then up to 15 ancestors, so the loop ends even if a chain
		// cycles. For example, a retained screen whose grandparent is a SybevexSettingsScreen
		// returns true at depth 2.
		for (int depth = 0; screen != null && depth < 16; depth++, screen = parent(screen)) {
			if (screen instanceof SybevexSettingsScreen) {
				return true;
			}
			if (screen instanceof FabricRetainedUiScreen retained && retained.preservesCompositionParent()) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(class_437 screen, final class_437 ancestor) {
		// Same 16-step bound. contains(x, x) is true because depth 0 compares the starting screen.
		for (int depth = 0; screen != null && depth < 16; depth++, screen = parent(screen)) {
			if (screen == ancestor) {
				return true;
			}
		}
		return false;
	}

	private static class_437 parent(final class_437 screen) {
		// Only FabricRetainedUiScreen exposes a parent, so any other screen ends the chain.
		return screen instanceof FabricRetainedUiScreen retained ? retained.compositionParent() : null;
	}

	public static boolean isRenderingParent(final class_437 screen) {
		return renderingParent == screen;
	}

	/** Blur is deferred while a parent screen is being rendered as background. */
	public static boolean defersBlur() {
		return renderingParent != null;
	}

	/**
	 * Renders a composition parent as background at the given size, including its Fabric render events. The
	 * outermost call then moves to the next GUI stratum and draws over it.
	 */
	public static void renderParent(final class_437 parent, final int width, final int height, final class_332 graphics,
			final float partialTick) {
		// The outer value is saved and restored in finally, so nested parent renders unwind
		// correctly even if drawing throws.
		final class_437 previous = renderingParent;
		renderingParent = parent;
		try {
			// method_25410 is called only when the parent's stored size differs from the requested
			// size, so frames with an unchanged size skip it.
			if (parent.field_22789 != width || parent.field_22790 != height) {
				parent.method_25410(class_310.method_1551(), width, height);
			}
			// Passes -1, -1 as the mouse position, so the background is drawn without a real
			// cursor location.
			ScreenEvents.beforeRender(parent).invoker().beforeRender(parent, graphics, -1, -1, partialTick);
			parent.method_47413(graphics, -1, -1, partialTick);
			ScreenEvents.afterRender(parent).invoker().afterRender(parent, graphics, -1, -1, partialTick);
			// Only the outermost call, where nothing was rendering before, advances the stratum. A
			// chain of three parents therefore moves up once, not three times.
			if (previous == null) {
				NativeGui.nextStratum(graphics);
				class_310.method_1551().method_1566().method_1996(graphics);
			}
		} finally {
			renderingParent = previous;
		}
	}
}
