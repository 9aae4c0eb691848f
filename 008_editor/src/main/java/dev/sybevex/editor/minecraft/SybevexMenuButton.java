/*
 * Draws a menu button that either uses the shared texture skin or theme-coloured sprites, and can
 * widen leftward while hovered or keyboard-focused. Each render call first advances the expansion
 * from the nanosecond clock. If editable() attached a screen, the call then rewrites position and
 * size from SybevexEditorScreens and MenuUiRuntime, so those fields are recomputed every frame
 * rather than kept. The fluent setters only record flags and values that rendering reads later.
 * expandLeftOnHover captures the current width and right edge at call time.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

/** Skinnable title-screen action that preserves vanilla button behavior and narration. */
public final class SybevexMenuButton extends class_4185 {
	private static final NativePipeline PIPELINE = NativePipeline.GUI_TEXTURED;
	/**
	 * One full compact-to-expanded sweep takes 160 ms, so a 16 ms frame moves the progress by 0.1.
	 */
	private static final long HOVER_EXPANSION_NANOS = 160_000_000L;
	private final class_2960 icon;
	private final String compactGlyph;
	private boolean pinnedAboveSocialRail;
	private boolean expandsLeftOnHover;
	private int compactWidth;
	private int expandedWidth;
	/**
	 * Right edge captured by expandLeftOnHover; each frame sets x to rightAnchor minus the
	 * animated width, so the right side stays put while the left edge moves.
	 */
	private int rightAnchor;
	/**
	 * Kept in [0, 1]; lastExpansionFrameNanos stays 0 until the first expanding frame, which
	 * therefore adds no elapsed time.
	 */
	private double expansionProgress;
	private long lastExpansionFrameNanos;

	private class_437 editorScreen;
	private String editorId;
	private boolean textureSkin = true;
	private boolean animatedUnderline;
	private int labelOffsetY;
	private boolean hoverTextEnabled = true;
	private String hoverText;
	/**
	 * Per-button underline animation state, advanced only in the progress-taking drawButton branch
	 * of method_48579.
	 */
	private final SybevexMenuTextures.HoverUnderline hoverUnderline = new SybevexMenuTextures.HoverUnderline();

	public SybevexMenuButton(int x, int y, int width, int height, class_2561 label, class_2960 icon, String compactGlyph, class_4241 onPress, String tooltip) {
		super(x, y, width, height, label, onPress, field_40754);
		this.icon = icon;
		this.compactGlyph = Objects.requireNonNull(compactGlyph, "compactGlyph");
		hoverText = Objects.requireNonNull(tooltip, "tooltip");
	}

	SybevexMenuButton pinAboveSocialRail() {
		pinnedAboveSocialRail = true;
		return this;
	}

	public SybevexMenuButton textureSkin() {
		textureSkin = true;
		return this;
	}

	SybevexMenuButton animatedUnderline() {
		animatedUnderline = true;
		return this;
	}

	SybevexMenuButton labelOffsetY(int pixels) {
		labelOffsetY = pixels;
		return this;
	}

	/**
	 * Centres the text line vertically. With height 20 and line height 9 it gives y + 5 by integer
	 * division. The max(0, ...) stops a line taller than the button from starting above its top.
	 */
	int labelY(int lineHeight) {
		return method_46427() + Math.max(0, (method_25364() - lineHeight) / 2) + labelOffsetY;
	}

	/**
	 * id must be non-null. It is lower-cased and runs of non-alphanumerics become one dash, so
	 * "Sybevex Website" becomes "sybevex-website" and matches the switch in method_48579.
	 */
	SybevexMenuButton editable(class_437 screen, String id) {
		editorScreen = screen;
		editorId = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
		return this;
	}

	boolean isPinnedAboveSocialRail() {
		return pinnedAboveSocialRail;
	}

	class_2960 icon() {
		return icon;
	}

	SybevexMenuButton disableHoverText() {
		hoverTextEnabled = false;
		return this;
	}

	SybevexMenuButton hoverText(String text) {
		hoverText = Objects.requireNonNull(text);
		return this;
	}

	boolean hoverTextEnabled() {
		return hoverTextEnabled;
	}

	/**
	 * Uses the current width and method_55442 (the right edge in the hover test below), so it must
	 * be called once size and position are final. Expansion is enabled only when the computed
	 * width actually exceeds the compact width.
	 */
	SybevexMenuButton expandLeftOnHover(class_327 font, int maximumWidth) {
		compactWidth = method_25368();
		expandedWidth = labelExpansionWidth(compactWidth, font.method_27525(method_25369()), font.method_1727("M"), maximumWidth);
		rightAnchor = method_55442();
		expandsLeftOnHover = expandedWidth > compactWidth;
		return this;
	}

	@Override
	protected void method_48579(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
		// Expansion runs before the layout block so the editor bounds below see this frame's
		// width.
		updateHoverExpansion(System.nanoTime());
		if (editorScreen != null) {
			// restoreTitleButtonReflow runs before the bounds and widget steps and
			// applyTitleButtonReflow after them, bracketing this frame's layout.
			SybevexEditorScreens.restoreTitleButtonReflow(this);
			// Fixed bounds apply only on class_442 screens and only for the four listed ids; any
			// other id, or any other screen, leaves the position as it is.
			UiRect bounds = editorScreen instanceof class_442 ? switch (editorId) {
				case "wardrobe" -> SybevexEditorScreens.titleWardrobeBounds(editorScreen);
				case "friends" -> SybevexEditorScreens.titleActionBounds(editorScreen.field_22789, editorScreen.field_22790, 0);
				case "settings" -> SybevexEditorScreens.titleActionBounds(editorScreen.field_22789, editorScreen.field_22790, 1);
				case "sybevex-website" -> SybevexEditorScreens.titleActionBounds(editorScreen.field_22789, editorScreen.field_22790, 2);
				default -> null;
			} : null;
			// For bug-report only y is set, from slot 4 when compact buttons or dev mode are on
			// and slot 3 otherwise; x and size stay unchanged.
			if (editorScreen instanceof class_442 && editorId.equals("bug-report")) method_46419((int) SybevexEditorScreens.compactTitleBounds(editorScreen.field_22789, editorScreen.field_22790, SybevexEditorScreens.compactButtons() || SybevexDevMode.enabled() ? 4 : 3).y());
			if (bounds != null) {
				method_46421((int) bounds.x());
				method_46419((int) bounds.y());
				method_25358((int) bounds.width());
				method_53533((int) bounds.height());
			}
			// Same page key as renderBadge computes, so the widget and its badge are looked up
			// under one page.
			String page = editorScreen instanceof class_442 ? "home-screen" : editorScreen instanceof class_433 ? "pause-screen" : "menu-actions";
			MenuUiRuntime.widget(page, editorId, this, editorScreen.field_22789, editorScreen.field_22790, Map.of());
			SybevexEditorScreens.applyTitleButtonReflow(editorScreen, this, editorId);
		}
		// Hover text is offered only with opacity above zero and the pointer inside the half-open
		// box from x to the right edge and from y to y plus height.
		if (hoverTextEnabled && field_22764 && field_22765 > 0.0F && mouseX >= method_46426() && mouseX < method_55442() && mouseY >= method_46427() && mouseY < method_46427() + method_25364()) {
			SybevexHoverText.offer(this, hoverText);
		}
		if (textureSkin) {
			// The plain sprite is used only without an animated underline on screens that are
			// neither class_442 nor class_433, including when no editor screen is set. Otherwise
			// the overload that also draws the underline is used.
			if (!animatedUnderline && !(editorScreen instanceof class_442) && !(editorScreen instanceof class_433)) SybevexMenuTextures.drawButton(graphics, method_46426(), method_46427(), method_25368(), method_25364(), field_22763, method_49606(), method_25370(), field_22765);
			else SybevexMenuTextures.drawButton(graphics, method_46426(), method_46427(), method_25368(), method_25364(), field_22763, method_49606(), method_25370(), field_22765, hoverUnderline.update(field_22763, method_49606(), System.nanoTime()));
			renderTextureLabel(graphics);
			renderBadge(graphics);
			// Returning here skips the theme-sprite path below.
			return;
		}
		WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
		boolean highlighted = field_22763 && method_25367();
		class_2960 background = !field_22763 ? theme.menuButtonDisabledSprite() : (highlighted ? theme.menuButtonHoverSprite() : theme.menuButtonSprite());
		int fill = !field_22763 ? theme.surface() : (highlighted ? theme.accent() : theme.editorSurface());
		// A highlighted button takes the text colour as its outline; otherwise the outline is
		// border when active and muted when not.
		int outline = highlighted ? theme.text() : (field_22763 ? theme.border() : theme.muted());
		NativeBlit.blitSprite(graphics, PIPELINE, background, method_46426(), method_46427(), method_25368(), method_25364(), applyOpacity(fill, field_22765));
		renderLabel(graphics, theme);
		// The border is drawn after the label, so it sits on top of the text.
		NativeBlit.blitSprite(graphics, PIPELINE, theme.borderSprite(), method_46426(), method_46427(), method_25368(), method_25364(), applyOpacity(outline, field_22765));
		renderBadge(graphics);
	}

	private void renderBadge(class_332 graphics) {
		if (editorScreen == null) return;
		String page = editorScreen instanceof class_442 ? "home-screen" : editorScreen instanceof class_433 ? "pause-screen" : "menu-actions";
		SybevexButtonBadgeRenderer.draw(graphics, this, editorScreen, page, editorId, field_22765);
	}

	private void renderTextureLabel(class_332 graphics) {
		class_327 font = class_310.method_1551().field_1772;
		int textColor = applyOpacity(SybevexMenuTextures.buttonTextColor(field_22763, method_49606(), method_25370()), field_22765);
		int textY = labelY(font.field_2000);
		// A button no wider than it is tall counts as compact and shows only an icon or glyph.
		boolean compact = method_25368() <= method_25364();
		// The icon leaves 3 px on each side and is capped at 12. A 20x20 button gets 12, and a
		// 16-tall one gets 10; the floor of 1 keeps tiny buttons from a zero or negative size.
		int iconSize = Math.max(1, Math.min(12, Math.min(method_25364() - 6, method_25368() - 6)));
		// In compact mode the icon is centred; otherwise it sits 7 px in from the right edge.
		int iconX = compact ? method_46426() + (method_25368() - iconSize) / 2 : method_55442() - iconSize - 7;
		if (icon != null) NativeBlit.blitSprite(graphics, PIPELINE, icon, iconX, method_46427() + (method_25364() - iconSize) / 2, iconSize, iconSize, applyOpacity(field_22763 ? 0xffc4b5fd : 0xff77717f, field_22765));
		else if (compact) graphics.method_25300(font, compactGlyph, method_46426() + method_25368() / 2, textY, textColor);
		if (compact) return;
		int textX = method_46426() + 7;
		// Text runs from 7 px in up to 5 px before the icon, or up to 7 px before the right edge
		// with no icon, and is trimmed to that width.
		int available = Math.max(0, (icon == null ? method_55442() - 7 : iconX - 5) - textX);
		// Passes true as the final argument, where renderLabel passes false.
		graphics.method_51433(font, font.method_27523(method_25369().getString(), available), textX, textY, textColor, true);
	}

	private void renderLabel(class_332 graphics, WardrobeUiThemeRuntime.Theme theme) {
		class_327 font = class_310.method_1551().field_1772;
		int textColor = applyOpacity(field_22763 ? theme.text() : theme.muted(), field_22765);
		int textY = labelY(font.field_2000);

		// Square or narrower buttons show the icon inset 1 px on every side, or the centred glyph,
		// and no text.
		if (method_25368() <= method_25364()) {
			if (icon != null) NativeBlit.blitSprite(graphics, PIPELINE, icon, method_46426() + 1, method_46427() + 1, Math.max(1, method_25368() - 2), Math.max(1, method_25364() - 2), applyOpacity(-1, field_22765));
			else graphics.method_25300(font, compactGlyph, method_46426() + method_25368() / 2, textY, textColor);
			return;
		}

		if (expandsLeftOnHover) {
			renderLeftExpandingLabel(graphics, font, textY, textColor);
			return;
		}

		int textX = method_46426() + 7;
		if (icon != null) {
			// The left icon is at most 18 px and 1 px shorter than the button on top and bottom;
			// text then starts 5 px past it.
			int iconSize = Math.max(1, Math.min(18, method_25364() - 2));
			NativeBlit.blitSprite(graphics, PIPELINE, icon, method_46426() + 1, method_46427() + (method_25364() - iconSize) / 2, iconSize, iconSize, applyOpacity(-1, field_22765));
			textX = method_46426() + iconSize + 5;
		}
		int available = Math.max(1, method_55442() - textX - 5);
		String label = font.method_27523(method_25369().getString(), available);
		graphics.method_51433(font, label, textX, textY, textColor, false);
	}

	private void renderLeftExpandingLabel(class_332 graphics, class_327 font, int textY, int textColor) {
		// The icon box is a square as wide as the button is tall, anchored to the right edge, so
		// it stays still while the width animates.
		int iconBoxX = method_55442() - method_25364();
		if (icon != null) NativeBlit.blitSprite(graphics, PIPELINE, icon, iconBoxX + 1, method_46427() + 1, Math.max(1, method_25364() - 2), Math.max(1, method_25364() - 2), applyOpacity(-1, field_22765));
		else graphics.method_25300(font, compactGlyph, iconBoxX + method_25364() / 2, textY, textColor);

		// The padding is one "M" width, split around the text. With M = 6, text starts at x + 3
		// and ends 3 px before the icon box.
		int padding = font.method_1727("M");
		int textX = method_46426() + padding / 2;
		int available = Math.max(1, iconBoxX - textX - (padding - padding / 2));
		String label = font.method_27523(method_25369().getString(), available);
		graphics.method_51433(font, label, textX, textY, textColor, false);
	}

	private void updateHoverExpansion(long nowNanos) {
		if (!expandsLeftOnHover) return;
		// Elapsed time is clamped to 0..50 ms, so a stall or a clock step back moves the progress
		// at most 50/160 of a sweep.
		long elapsed = lastExpansionFrameNanos == 0L ? 0L : Math.min(50_000_000L, Math.max(0L, nowNanos - lastExpansionFrameNanos));
		lastExpansionFrameNanos = nowNanos;
		// Focus expands the button only when method_48186().method_48183() on the client also
		// holds.
		boolean keyboardFocused = method_25370() && class_310.method_1551().method_48186().method_48183();
		// An inactive button (field_22763 false) always collapses, whatever the hover or focus
		// state.
		expansionProgress = nextExpansionProgress(expansionProgress, field_22763 && (method_49606() || keyboardFocused), elapsed);
		int width = expansionWidth(compactWidth, expandedWidth, expansionProgress);
		method_25358(width);
		method_46421(rightAnchor - width);
	}

	/**
	 * Steps linearly. From 0.9, expanding over 32 ms, it gives 0.9 + 0.2, clamped to 1.0.
	 * Out-of-range input is clamped first.
	 */
	static double nextExpansionProgress(double current, boolean expanding, long elapsedNanos) {
		double clamped = Math.max(0.0D, Math.min(1.0D, current));
		double step = Math.max(0L, elapsedNanos) / (double) HOVER_EXPANSION_NANOS;
		return expanding ? Math.min(1.0D, clamped + step) : Math.max(0.0D, clamped - step);
	}

	/**
	 * Ease-out cubic. At progress 0.5 the eased value is 1 - 0.125 = 0.875, so compact 20 and
	 * expanded 92 give 20 + round(72 * 0.875) = 83.
	 */
	static int expansionWidth(int compact, int expanded, double progress) {
		double clamped = Math.max(0.0D, Math.min(1.0D, progress));
		double eased = 1.0D - Math.pow(1.0D - clamped, 3.0D);
		return compact + (int) Math.round((expanded - compact) * eased);
	}

	/**
	 * Adds the label plus two character widths of padding, capped at maximumWidth but never below
	 * compact. Compact 20, label 60 and M 6 give 92; with a maximum of 80 it gives 80.
	 */
	static int labelExpansionWidth(int compact, int labelWidth, int characterWidth, int maximumWidth) {
		int available = Math.max(compact, maximumWidth);
		int desired = compact + Math.max(0, labelWidth) + 2 * Math.max(0, characterWidth);
		return Math.min(desired, available);
	}

	/**
	 * Scales only the alpha byte and keeps RGB. The >>> avoids sign extension for alpha 0x80 and
	 * above. Alpha 0xff at opacity 0.5 gives round(127.5) = 128.
	 */
	static int applyOpacity(int argb, float opacity) {
		float clamped = Math.max(0.0F, Math.min(1.0F, opacity));
		int adjustedAlpha = Math.round((argb >>> 24) * clamped);
		return (adjustedAlpha << 24) | (argb & 0x00ff_ffff);
	}
}
