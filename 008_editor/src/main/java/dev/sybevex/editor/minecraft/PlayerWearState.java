/*
 * Records which equipment and attachments a player render state shows, and tells whether a
 * HideWith rule is triggered by them. sample computes a fingerprint of every input it reads. It
 * returns the cached result for the same state object while that fingerprint is unchanged, and
 * otherwise resamples and replaces the cache entry. hides combines each rule flag with the
 * matching worn flag.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_1802;

record PlayerWearState(
		boolean helmet,
		boolean chestplate,
		boolean leggings,
		boolean boots,
		boolean cloak,
		boolean elytra,
		boolean parrot,
		boolean backSlot) {
	/**
	 * Keyed weakly by the state object, so entries vanish once a state is unreferenced; access
	 * only happens inside the synchronized sample.
	 */
	private static final Map<PlayerRenderState, Cached> CACHE = new WeakHashMap<>();

	static synchronized PlayerWearState sample(PlayerRenderState state, boolean sybevexCape) {
		Objects.requireNonNull(state, "state");
		boolean backSlot = LogicalBackSlotRuntime.occupied(state);
		// ageInTicks is part of the fingerprint, so the cached value is reused only while the age
		// stays the same; a state whose age has advanced is sampled again.
		int fingerprint = Objects.hash(
				Float.floatToIntBits(state.ageInTicks),
				stackHash(state.headItem),
				stackHash(state.chestItem),
				stackHash(state.legsItem),
				stackHash(state.feetItem),
				state.showCape,
				state.skin == null ? null : state.skin.comp_1627(),
				state.parrotOnLeftShoulder,
				state.parrotOnRightShoulder,
				sybevexCape,
				backSlot,
				LogicalBackSlotRuntime.revision(state));
		Cached cached = CACHE.get(state);
		if (cached != null && cached.fingerprint() == fingerprint) {
			return cached.state();
		}

		// An elytra is a non-empty chest stack matching class_1802.field_8833; chestplate then
		// reads false, so a chest item sets at most one of the two flags.
		boolean elytra = renderEligible(state.chestItem) && state.chestItem.method_31574(class_1802.field_8833);
		// Cloak is set by a sybevex cape, or by a shown cape that has a texture. Parrot is set by a
		// parrot on either shoulder.
		PlayerWearState sampled = new PlayerWearState(
				renderEligible(state.headItem),
				renderEligible(state.chestItem) && !elytra,
				renderEligible(state.legsItem),
				renderEligible(state.feetItem),
				sybevexCape || state.showCape && state.skin != null && state.skin.comp_1627() != null,
				elytra,
				state.parrotOnLeftShoulder != null || state.parrotOnRightShoulder != null,
				backSlot);
		CACHE.put(state, new Cached(fingerprint, sampled));
		return sampled;
	}

	boolean hides(CosmeticSettings.HideWith rule) {
		Objects.requireNonNull(rule, "rule");
		// True when any rule flag meets a worn flag; for example, a rule with only cloak set hides
		// a player with a cape but not one with only a helmet.
		return rule.helmet() && helmet
				|| rule.chestplate() && chestplate
				|| rule.leggings() && leggings
				|| rule.boots() && boots
				|| rule.cloak() && cloak
				|| rule.elytra() && elytra
				|| rule.parrot() && parrot
				|| rule.backSlot() && backSlot;
	}

	private static boolean renderEligible(class_1799 stack) {
		// Null and empty stacks both count as not worn.
		return stack != null && !stack.method_7960();
	}

	private static int stackHash(class_1799 stack) {
		// Whole-stack hash, so component changes such as dye color or armor
		// trim alter the fingerprint.
		return renderEligible(stack) ? class_1799.method_57355(stack) : 0;
	}

	private record Cached(int fingerprint, PlayerWearState state) {
	}
}
