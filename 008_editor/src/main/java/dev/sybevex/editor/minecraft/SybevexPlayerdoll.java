/*
 * Draws the player doll in a chosen screen corner while an emote plays. It also marks the render
 * states produced during that draw, so shows applies the playerdoll preferences only to them.
 * extractRenderState raises the extracting flag around the draw call, bind records or unmarks a
 * state depending on that flag, and isPlayerdoll queries the record.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_9779;

/** Draws the player doll in a screen corner during emotes and tracks the render states it produces. */
public final class SybevexPlayerdoll {

	/**
	 * Weak keys let render states be collected once nothing else references them.
	 */
	private static final Set<PlayerRenderState> STATES = Collections.newSetFromMap(new WeakHashMap<>());

	private static boolean extracting;

	private SybevexPlayerdoll() {
	}

	/**
	 * States not produced by the doll are always shown.
	 */
	public static boolean shows(PlayerRenderState state, String type) {
		if (!isPlayerdoll(state)) {
			return true;
		}
		// Morphs and skins use their own preference; everything else uses the cosmetics one.
		return LocalClientSettingsRuntime.preferenceEnabled(
				"morph".equals(type) || "skin".equals(type) ? "morphs.playerdoll" : "cosmetics.playerdoll");
	}

	public static void extractRenderState(class_332 graphics, class_9779 ignored) {
		class_310 minecraft = class_310.method_1551();
		String corner = LocalClientSettingsRuntime.preference("emotes.playerdoll");
		// Drawing is skipped unless emotes are enabled and playing and a corner other than "None"
		// is chosen, along with the client-state checks below.
		if (!LocalClientSettingsRuntime.emotesEnabled()
				|| !LocalPlayerEmoteRuntime.isPlaying()
				|| "None".equals(corner)
				|| minecraft.field_1724 == null
				|| minecraft.field_1755 != null
				|| minecraft.field_1690.field_1842) {
			return;
		}
		int width = minecraft.method_22683().method_4486();
		int height = minecraft.method_22683().method_4502();
		// The box is twice min(30, width / 12) wide and twice min(40, height / 9) tall. A 300x200
		// screen gives 50x44, and "TopRight" then places it at left 242, top 8.
		int boxWidth = 2 * Math.min(30, width / 12);
		int boxHeight = 2 * Math.min(40, height / 9);
		int left = corner.endsWith("Right") ? width - boxWidth - 8 : 8;
		int top = corner.startsWith("Bottom") ? height - boxHeight - 8 : 8;
		// The finally block clears the flag even if drawing throws, so later states are not
		// mistaken for doll states.
		extracting = true;
		try {
			class_490.method_2486(
					graphics,
					left,
					top,
					left + boxWidth,
					top + boxHeight,
					Math.max(4, boxHeight / 4),
					0.0625F,
					left + boxWidth / 2.0F,
					top + boxHeight / 2.0F,
					minecraft.field_1724
			);
		} finally {
			extracting = false;
		}
	}

	static boolean isExtracting() {
		return extracting;
	}

	public static boolean isPlayerdoll(PlayerRenderState state) {
		return STATES.contains(state);
	}

	/**
	 * A state bound outside a doll draw is removed, so a reused state object loses its mark.
	 */
	static void bind(PlayerRenderState state) {
		if (extracting) {
			STATES.add(state);
		} else {
			STATES.remove(state);
		}
	}
}
