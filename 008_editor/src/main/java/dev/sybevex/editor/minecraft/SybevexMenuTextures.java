/*
 * Builds the sybevex menu sprite ids and draws buttons, panels and cards with them. For each
 * button draw, a client preference chooses between the Sybevex sprites and three Minecraft widget
 * button sprites. Every sprite draw here goes through drawSprite. It ignores any id outside the
 * known chrome, base and Minecraft button sets, and skips non-positive sizes or alpha.
 * HoverUnderline holds per-button underline timing, and its progress feeds the drawButton overload
 * that draws a base sprite plus an underline.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Texture ids for Sybevex's editor-owned replacements for vanilla menu widgets. */
public final class SybevexMenuTextures {
	public static final class_2960 BUTTON = sprite("button");
	public static final class_2960 BUTTON_HOVER = sprite("button_hover");
	public static final class_2960 BUTTON_FOCUSED = sprite("button_focused");
	public static final class_2960 BUTTON_DISABLED = sprite("button_disabled");
	public static final class_2960 PANEL = sprite("panel");
	public static final class_2960 CARD = sprite("card");
	public static final class_2960 CARD_HOVER = sprite("card_hover");
	/**
	 * Maps each of the four button state sprites to its base variant, used when the underline is
	 * drawn separately.
	 */
	private static final Map<class_2960, class_2960> BUTTON_BASES = Map.of(
			BUTTON, sprite("button_base"),
			BUTTON_HOVER, sprite("button_hover_base"),
			BUTTON_FOCUSED, sprite("button_focused_base"),
			BUTTON_DISABLED, sprite("button_disabled_base"));

	private static final class_2960 MINECRAFT_BUTTON = class_2960.method_60656("widget/button");
	private static final class_2960 MINECRAFT_HIGHLIGHTED = class_2960.method_60656("widget/button_highlighted");
	private static final class_2960 MINECRAFT_DISABLED = class_2960.method_60656("widget/button_disabled");
	private static final Set<class_2960> MINECRAFT_BUTTONS = Set.of(MINECRAFT_BUTTON, MINECRAFT_HIGHLIGHTED, MINECRAFT_DISABLED);
	private static final Set<class_2960> CHROME = Set.of(BUTTON, BUTTON_HOVER, BUTTON_FOCUSED, BUTTON_DISABLED, PANEL, CARD, CARD_HOVER);
	/**
	 * The icon() names allowed; any other name throws, so a misspelt icon fails at the call rather
	 * than drawing nothing.
	 */
	private static final Set<String> ICONS = Set.of("shirt", "friends", "sliders", "bell", "external-link", "bug", "editor", "close", "chevron-right", "trash", "plus");

	private SybevexMenuTextures() {
	}

	private static class_2960 sprite(String name) {
		return class_2960.method_60655("sybevex", "menu/" + name);
	}

	public static class_2960 icon(String name) {
		if (!ICONS.contains(name)) throw new IllegalArgumentException("Unknown menu icon");
		return sprite("icons/" + name);
	}

	public static boolean isSprite(class_2960 id) {
		// Icon ids are in none of these sets, so drawSprite ignores them; icons are drawn through
		// NativeBlit directly.
		return CHROME.contains(id) || BUTTON_BASES.containsValue(id) || MINECRAFT_BUTTONS.contains(id);
	}

	public static class_2960 buttonSprite(boolean active, boolean hovered, boolean focused) {
		// Disabled takes precedence over focused, and focused over hovered.
		return !active ? BUTTON_DISABLED : focused ? BUTTON_FOCUSED : hovered ? BUTTON_HOVER : BUTTON;
	}

	static boolean minecraftButtons() {
		// The preference is re-read on every call and matched case-sensitively. Any other value,
		// including null, selects the Sybevex sprites.
		return "Minecraft".equals(LocalClientSettingsRuntime.preference("appearance.menu_button_type"));
	}

	static class_2960 styledButtonSprite(boolean active, boolean hovered, boolean focused) {
		// Minecraft style has no focused sprite, so hover and focus both map to the highlighted
		// one.
		return minecraftButtons()
				? (!active ? MINECRAFT_DISABLED : hovered || focused ? MINECRAFT_HIGHLIGHTED : MINECRAFT_BUTTON)
				: buttonSprite(active, hovered, focused);
	}

	public static int buttonTextColor(boolean active, boolean hovered, boolean focused) {
		// Minecraft style shows no hover colour, only active or inactive.
		if (minecraftButtons()) return active ? 0xffffffff : 0xffa0a0a0;
		return !active ? 0xff85858f : hovered || focused ? 0xffc4b5fd : 0xffffffff;
	}

	public static void drawButton(class_332 graphics, int x, int y, int width, int height, boolean active, boolean hovered, boolean focused, float alpha) {
		drawSprite(graphics, styledButtonSprite(active, hovered, focused), x, y, width, height, alpha);
	}

	public static void drawButton(class_332 graphics, int x, int y, int width, int height, boolean active, boolean hovered, boolean focused, float alpha, double progress) {
		// Minecraft style ignores progress and draws no underline.
		if (minecraftButtons()) {
			drawButton(graphics, x, y, width, height, active, hovered, focused, alpha);
			return;
		}
		// buttonSprite only returns one of the four map keys, so the lookup always finds a base.
		drawSprite(graphics, BUTTON_BASES.get(buttonSprite(active, hovered, focused)), x, y, width, height, alpha);
		drawHoverUnderline(graphics, x, y, width, height, active, alpha, progress);
	}

	static void drawHoverUnderline(class_332 graphics, int x, int y, int width, int height, boolean active, float alpha, double progress) {
		int length = active ? HoverUnderline.width(width, progress) : 0;
		// Draws one row, the second from the bottom, starting 1 px in. It needs height of at least
		// 3 and an active button. Width 100 at progress 0.5 gives round(98 * 0.5) = 49.
		if (length > 0 && height >= 3 && alpha > 0.0F) graphics.method_25294(x + 1, y + height - 2, x + 1 + length, y + height - 1, SybevexMenuButton.applyOpacity(0xff9a85cf, alpha));
	}

	/// Smooths the shared menu-button underline; the first frame and clock regressions add no elapsed time,
	/// so they never move it.
	static final class HoverUnderline {
		/**
		 * A full underline sweep takes 200 ms.
		 */
		private static final long DURATION_NANOS = 200_000_000L;

		private double progress;
		private long lastFrame;

		double update(boolean active, boolean hovered, long now) {
			// Clamped to 0..50 ms, as in SybevexMenuButton, so a long stall moves the underline at
			// most a quarter of a sweep.
			long elapsed = lastFrame == 0L ? 0L : Math.clamp(now - lastFrame, 0L, 50_000_000L);
			lastFrame = now;
			// Hovering for 16 ms adds 0.08 and leaving subtracts it. An inactive button drops
			// straight to 0 instead of animating out.
			progress = active ? Math.clamp(progress + (hovered ? 1 : -1) * elapsed / (double) DURATION_NANOS, 0.0D, 1.0D) : 0.0D;
			return progress;
		}

		static int width(int width, double progress) {
			double bounded = Math.clamp(progress, 0.0D, 1.0D);
			// Smoothstep: progress 0.25 eases to 0.0625 * 2.5 = 0.15625, while 0.5 stays 0.5.
			double eased = bounded * bounded * (3.0D - 2.0D * bounded);
			return (int) Math.round(Math.max(0, width - 2) * eased);
		}
	}

	public static void drawPanel(class_332 graphics, int x, int y, int width, int height, float alpha) {
		drawSprite(graphics, PANEL, x, y, width, height, alpha);
	}

	public static void drawCard(class_332 graphics, int x, int y, int width, int height, boolean highlighted, float alpha) {
		drawSprite(graphics, highlighted ? CARD_HOVER : CARD, x, y, width, height, alpha);
	}

	public static void drawSprite(class_332 graphics, class_2960 id, int x, int y, int width, int height, float alpha) {
		// The negated comparison also rejects NaN alpha.
		if (!isSprite(id) || width <= 0 || height <= 0 || !(alpha > 0.0F)) return;
		NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, id, x, y, width, height, SybevexMenuButton.applyOpacity(0xffffffff, alpha));
	}
}
