/*
 * Parses the wardrobe theme JSON from a game resource into a `Theme` of packed ARGB colors and
 * sprite ids. It also publishes the active `Theme` together with a retained-mode `UiTheme` derived
 * from it. `load` only returns a `Theme`, using `Theme.defaults()` when the resource is missing or
 * invalid; `apply` makes it active, rebuilds the `UiTheme` and increments `resourceRevision`.
 * `parse` enforces a strict schema: it caps the byte size and requires exact key sets. It also
 * accepts older v3 and v4 packs by mapping their absent templates onto existing ones. Readers get
 * the active values through volatile fields without locking.
 */
package dev.sybevex.editor.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.sybevex.ui.api.ColorRgba;
import dev.sybevex.ui.api.Typography;
import dev.sybevex.ui.api.UiTheme;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3518;

/** Loads the validated wardrobe theme from resources and keeps the active copy. */
public final class WardrobeUiThemeRuntime {
	public static final class_2960 RESOURCE_ID = SybevexResourceIds.id("ui/wardrobe_theme.json");
	public static final class_2960 RELOAD_LISTENER_ID = SybevexResourceIds.id("wardrobe_theme");
	/**
	 * 8 KiB cap; `parse` reads one byte beyond it to detect a larger file without reading the
	 * whole stream.
	 */
	static final int MAXIMUM_THEME_BYTES = 8 * 1024;

	private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeTheme");
	private static final Set<String> ROOT_FIELDS = Set.of("schemaVersion", "colors", "templates");
	private static final Set<String> COLOR_FIELDS = Set.of("surface", "card", "cardHover", "previewCanvas",
			"previewCanvasHover", "floatingSurface", "editorSurface", "border", "accent", "blue", "text", "muted",
			"error", "inGameScrim");
	private static final Set<String> TEMPLATE_FIELDS = Set.of("generic", "panel", "card", "cardHover", "previewCanvas",
			"previewCanvasHover", "floatingSurface", "editorSurface", "brand", "accent", "danger", "border",
			"saleInfo", "ownedCheckmark", "menuButton", "menuButtonHover", "menuButtonDisabled");
	/** Version 4 packs have no menu button templates; those fall back to other boxes. */
	private static final Set<String> V4_TEMPLATE_FIELDS = Set.of("generic", "panel", "card", "cardHover",
			"previewCanvas", "previewCanvasHover", "floatingSurface", "editorSurface", "brand", "accent", "danger",
			"border", "saleInfo", "ownedCheckmark");
	/** Version 3 packs also lack the sale-info box, which falls back to the danger template. */
	private static final Set<String> V3_TEMPLATE_FIELDS = Set.of("generic", "panel", "card", "cardHover",
			"previewCanvas", "previewCanvasHover", "floatingSurface", "editorSurface", "brand", "accent", "danger",
			"border", "ownedCheckmark");
	/**
	 * Both active fields start from the defaults, so callers see a complete theme before any
	 * resource is applied.
	 */
	private static volatile Theme current = Theme.defaults();
	private static volatile UiTheme retainedCurrent = retainedTheme(current);
	private static volatile long resourceRevision;

	private WardrobeUiThemeRuntime() {
	}

	public static Theme current() {
		return current;
	}

	public static UiTheme retainedCurrent() {
		return retainedCurrent;
	}

	public static Theme load(class_3300 resources) {
		// An empty lookup result means no theme resource; it is not logged and yields the
		// defaults.
		class_3298 resource = Objects.requireNonNull(resources, "resources").method_14486(RESOURCE_ID).orElse(null);
		if (resource == null) {
			return Theme.defaults();
		}
		try (InputStream input = resource.method_14482()) {
			return parse(input);
		} catch (Exception failure) {
			LOGGER.log(System.Logger.Level.WARNING,
					"Ignoring invalid wardrobe theme from " + resource.method_14480(), failure);
			return Theme.defaults();
		}
	}

	public static synchronized void apply(Theme theme) {
		current = Objects.requireNonNull(theme, "theme");
		retainedCurrent = retainedTheme(theme);
		// `incrementExact` throws on overflow instead of wrapping to a negative revision.
		resourceRevision = Math.incrementExact(resourceRevision);
	}

	/**
	 * Translates the theme palette into tokens for the retained-mode UI.
	 */
	static UiTheme retainedTheme(Theme theme) {
		Objects.requireNonNull(theme, "theme");
		// Only seven theme colors feed the `UiTheme`: scrim, surface, editor surface, accent,
		// text, muted and border. Presence colors, metrics, typography and durations are constants
		// that no theme file changes.
		return UiTheme.builder()
				.color("color.background", rgba(theme.inGameScrim()))
				.color("color.surface", rgba(theme.surface()))
				.color("color.surface.raised", rgba(theme.editorSurface()))
				.color("color.accent", rgba(theme.accent()))
				.color("color.text", rgba(theme.text()))
				.color("color.text.muted", rgba(theme.muted()))
				.color("color.outline", rgba(theme.border()))
				.color("color.presence.online", new ColorRgba(35, 213, 151, 255))
				.color("color.presence.idle", new ColorRgba(250, 184, 43, 255))
				.color("color.presence.dnd", new ColorRgba(237, 66, 69, 255))
				.color("color.presence.offline", new ColorRgba(128, 132, 142, 255))
				.metric("metric.radius.small", 4.0)
				.metric("metric.radius.medium", 8.0)
				.metric("metric.radius.large", 14.0)
				.metric("metric.shadow.soft", 12.0)
				.metric("metric.stroke.hairline", 1.0)
				.metric("metric.backdrop.blur", 8.0)
				.typography("typography.body", new Typography("default", 14.0, 400, 18.0, 0.0))
				.typography("typography.label", new Typography("default", 13.0, 600, 16.0, 0.1))
				.typography("typography.heading", new Typography("default", 20.0, 700, 24.0, -0.2))
				.duration("duration.fast", 120L)
				.duration("duration.normal", 220L)
				.build();
	}

	private static ColorRgba rgba(int argb) {
		// Unpacks ARGB into `ColorRgba`'s red, green, blue, alpha order. For example, border
		// 0xCC533875 becomes red 83, green 56, blue 117 and alpha 204.
		return new ColorRgba((argb >>> 16) & 0xff, (argb >>> 8) & 0xff, argb & 0xff, argb >>> 24);
	}

	/** Increases each time a theme is applied. */
	public static long resourceRevision() {
		return resourceRevision;
	}

	static Theme parse(InputStream input) throws IOException {
		// Reading at most limit+1 bytes bounds memory use; a result longer than the limit proves
		// the file is too large.
		byte[] bytes = Objects.requireNonNull(input, "input").readNBytes(MAXIMUM_THEME_BYTES + 1);
		if (bytes.length > MAXIMUM_THEME_BYTES) {
			throw new IOException("The wardrobe theme exceeds its byte limit");
		}
		JsonObject root = class_3518.method_15285(new String(bytes, StandardCharsets.UTF_8));
		// Exact key-set equality rejects both missing and unknown fields, so one misspelled key
		// fails the whole theme.
		if (!root.keySet().equals(ROOT_FIELDS)) {
			throw new IllegalArgumentException("Unsupported wardrobe theme schema");
		}
		String schema = string(root, "schemaVersion");
		// v3 and v4 are still accepted; any other schema string, including a missing or newer one,
		// is rejected.
		boolean legacyV3 = "sybevex.wardrobe-theme.v3".equals(schema);
		boolean legacyV4 = "sybevex.wardrobe-theme.v4".equals(schema);
		if (!legacyV3 && !legacyV4 && !"sybevex.wardrobe-theme.v5".equals(schema)) {
			throw new IllegalArgumentException("Unsupported wardrobe theme schema");
		}
		JsonObject colors = root.getAsJsonObject("colors");
		if (colors == null || !colors.keySet().equals(COLOR_FIELDS)) {
			throw new IllegalArgumentException("The wardrobe theme must define every color");
		}
		JsonObject templates = root.getAsJsonObject("templates");
		// Each schema version demands its own exact template set: v3 has neither `saleInfo` nor
		// menu buttons, v4 lacks only the menu buttons, and v5 requires all of them.
		Set<String> expectedTemplates = legacyV3 ? V3_TEMPLATE_FIELDS
				: legacyV4 ? V4_TEMPLATE_FIELDS : TEMPLATE_FIELDS;
		if (templates == null || !templates.keySet().equals(expectedTemplates)) {
			throw new IllegalArgumentException("The wardrobe theme must define every box template");
		}
		// Arguments follow the record's order. For legacy packs, `saleInfo` takes the danger
		// sprite in v3, and the three menu-button sprites take `editorSurface`, `accent` and
		// `generic`, matching `Theme.defaults()`.
		return new Theme(
				color(colors, "surface"),
				color(colors, "card"),
				color(colors, "cardHover"),
				color(colors, "previewCanvas"),
				color(colors, "previewCanvasHover"),
				color(colors, "floatingSurface"),
				color(colors, "editorSurface"),
				color(colors, "border"),
				color(colors, "accent"),
				color(colors, "blue"),
				color(colors, "text"),
				color(colors, "muted"),
				color(colors, "error"),
				color(colors, "inGameScrim"),
				identifier(templates, "generic"),
				identifier(templates, "panel"),
				identifier(templates, "card"),
				identifier(templates, "cardHover"),
				identifier(templates, "previewCanvas"),
				identifier(templates, "previewCanvasHover"),
				identifier(templates, "floatingSurface"),
				identifier(templates, "editorSurface"),
				identifier(templates, "brand"),
				identifier(templates, "accent"),
				identifier(templates, "danger"),
				identifier(templates, "border"),
				legacyV3 ? identifier(templates, "danger") : identifier(templates, "saleInfo"),
				identifier(templates, "ownedCheckmark"),
				legacyV3 || legacyV4 ? identifier(templates, "editorSurface")
						: identifier(templates, "menuButton"),
				legacyV3 || legacyV4 ? identifier(templates, "accent")
						: identifier(templates, "menuButtonHover"),
				legacyV3 || legacyV4 ? identifier(templates, "generic")
						: identifier(templates, "menuButtonDisabled"));
	}

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		// Only JSON strings pass; numbers, booleans, objects and nulls all throw.
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
			throw new IllegalArgumentException(name + " must be a string");
		}
		return value.getAsString();
	}

	private static int color(JsonObject object, String name) {
		String encoded = string(object, name);
		// Exactly eight hex digits after '#', with alpha first.
		if (!encoded.matches("#[0-9A-Fa-f]{8}")) {
			throw new IllegalArgumentException(name + " must use #AARRGGBB");
		}
		// Parsed as a long because values with alpha of 0x80 or more exceed int range; the cast
		// keeps the bits, so "#FF995CFF" becomes the negative int 0xFF995CFF.
		return (int) Long.parseLong(encoded.substring(1), 16);
	}

	private static class_2960 identifier(JsonObject object, String name) {
		// A null result from `method_12829` is treated as an invalid id.
		class_2960 identifier = class_2960.method_12829(string(object, name));
		if (identifier == null) {
			throw new IllegalArgumentException(name + " is not a valid sprite id");
		}
		return identifier;
	}

	/**
	 * Colors are packed ARGB ints in the same order as the color keys; the last three sprites are
	 * the menu-button boxes.
	 */
	public record Theme(int surface, int card, int cardHover,
			int previewCanvas, int previewCanvasHover, int floatingSurface, int editorSurface,
			int border, int accent, int blue, int text, int muted, int error,
			int inGameScrim, class_2960 genericSprite, class_2960 panelSprite,
			class_2960 cardSprite, class_2960 cardHoverSprite, class_2960 previewCanvasSprite,
			class_2960 previewCanvasHoverSprite, class_2960 floatingSurfaceSprite,
			class_2960 editorSurfaceSprite, class_2960 brandSprite, class_2960 accentSprite,
			class_2960 dangerSprite, class_2960 borderSprite, class_2960 saleInfoSprite,
			class_2960 ownedCheckmarkSprite, class_2960 menuButtonSprite,
			class_2960 menuButtonHoverSprite, class_2960 menuButtonDisabledSprite) {
		static Theme defaults() {
			// Built-in palette used when no valid resource exists. The menu-button sprites reuse
			// `editor_surface`, `accent` and `generic`, the same substitution `parse` applies to
			// v3 and v4 packs.
			return new Theme(0xA6000000, 0x99000000, 0xB8000000,
					0x73000000, 0x8F000000, 0xA6000000, 0xC0000000,
					0xCC533875, 0xFF995CFF, 0xFFC59BFF, 0xFFF5F7FF, 0xFFAEB9CC,
					0xFFFF7777, 0x3D000000, sprite("generic"), sprite("panel"), sprite("card"),
					sprite("card_hover"), sprite("preview_canvas"), sprite("preview_canvas_hover"),
					sprite("floating_surface"), sprite("editor_surface"), sprite("brand"),
					sprite("accent"), sprite("danger"), sprite("border"), sprite("sale_info"),
					sprite("owned_checkmark"), sprite("editor_surface"), sprite("accent"), sprite("generic"));
		}

		private static class_2960 sprite(String name) {
			// For example, "card_hover" becomes `SybevexResourceIds.id("wardrobe/card_hover")`.
			return SybevexResourceIds.id("wardrobe/" + name);
		}
	}
}
