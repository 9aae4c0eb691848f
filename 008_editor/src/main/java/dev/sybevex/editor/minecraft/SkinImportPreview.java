/*
 * Builds player render states for previewing a SkinImportDraft, either from a client-side player
 * entity or from a preset state drawn with this class's own model. When resource packs are
 * requested and a world is loaded, state keeps one DraftPlayer per draft and world, resets it on
 * each call, and extracts a state from it. Otherwise it takes an idle preset and records in
 * VANILLA which of the two models to use. submitVanilla later draws such preset states with that
 * model, and returns false for any state this class did not produce.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.authlib.GameProfile;

import dev.sybevex.editor.minecraft.compat.EntityRenderState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_591;
import net.minecraft.class_745;
import net.minecraft.class_8685;

/** Builds render states for previewing an unsaved imported skin. */
public final class SkinImportPreview {
	/**
	 * Weak keys let discarded preset states drop out of the map without explicit removal.
	 */
	private static final Map<EntityRenderState, class_591<?>> VANILLA = new WeakHashMap<>();
	/**
	 * Each new preview actor gets the next lower id, starting at -1,500,000,000, so actors never
	 * share an id.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(-1_500_000_000);
	private final class_591<?> wide = model(false), slim = model(true);
	private class_745 actor;
	private class_8685 skin;
	private UUID identity;

	private final class DraftPlayer extends class_745 {
		private final SkinImportDraft draft;

		DraftPlayer(final class_310 client, final SkinImportDraft draft) {
			// The profile uses the draft identity together with a name read from the client.
			super(client.field_1687, new GameProfile(draft.identity, client.method_1548().method_1676()));
			this.draft = draft;
		}

		@Override
		public class_8685 method_52814() {
			// Returns the outer preview's current skin, so a later state call with the other model
			// changes what this entity reports.
			return SkinImportPreview.this.skin;
		}
	}

	public static class_1011 copyDraftSkin(final Object player) throws IOException {
		// Decodes a fresh image from the draft bytes on every call. Any other object gives null.
		return player instanceof DraftPlayer preview ? class_1011.method_49277(preview.draft.bytes) : null;
	}

	private static class_591<?> model(final boolean slim) {
		return NativePlayerModels.create(class_5607.method_32110(class_591.method_32028(class_5605.field_27715, slim), 64, 64)
				.method_32109(), slim);
	}

	PlayerRenderState state(final SkinImportDraft draft, final String model, final boolean resourcePacks,
			final float age) throws IOException {
		final class_310 client = class_310.method_1551();
		skin = draft.preview(model);
		final PlayerRenderState state;
		if (resourcePacks && client.field_1687 != null) {
			// A new actor is built when none exists, when the world changed, or when a different
			// draft is being shown.
			if (actor == null || actor.method_37908() != client.field_1687 || !draft.identity.equals(identity)) {
				identity = draft.identity;
				actor = new DraftPlayer(client, draft);
				actor.method_5838(NEXT_ID.getAndDecrement());
				if (client.field_1724 != null) {
					actor.method_33574(client.field_1724.method_19538());
				}
			}
			// These resets run on every call, including for a reused actor, before the state is
			// extracted.
			actor.method_22862();
			actor.method_18799(class_243.field_1353);
			actor.method_24830(true);
			actor.method_18380(class_4050.field_18076);
			actor.method_6100(false);
			actor.method_5728(false);
			actor.method_5660(false);
			actor.method_5796(false);
			actor.method_38785();
			NativeWalkAnimations.stop(actor.field_42108);
			// A fractional age is truncated; for example, 12.7 becomes 12.
			actor.field_6012 = (int) age;
			state = (PlayerRenderState) NativeRenderStates.extract(client.method_1561(), actor, 0.0F);
		} else {
			state = VanillaPlayerPreviewState.IDLE.createPreset(age);
			// field_41122 picks the slim model and any other value the wide one, matching how
			// preview maps "slim".
			VANILLA.put(state, skin.comp_1629() == class_8685.class_7920.field_41122 ? slim : wide);
		}
		// Both branches get the same overrides, so either renderer shows every skin layer with no
		// name, score, shadow or fire.
		state.skin = skin;
		state.showRightPants = true;
		state.showLeftPants = true;
		state.showJacket = true;
		state.showHat = true;
		state.showRightSleeve = true;
		state.showLeftSleeve = true;
		state.nameTag = null;
		state.scoreText = null;
		NativeRenderStates.suppressShadow(state);
		state.displayFireAnimation = false;
		WardrobeQuickMenuScreen.prepareCardPreviewState(state, true);
		return PreviewGroundingRuntime.markStanding(state);
	}

	static boolean submitVanilla(final EntityRenderState state, final class_4587 poses, final class_4597 nodes) {
		final class_591<?> model = VANILLA.get(state);
		// Only states from the preset branch are keys in VANILLA, so all other states return false
		// and are left to the caller.
		if (model == null || !(state instanceof PlayerRenderState avatar)) {
			return false;
		}
		// The push and the pop in finally leave the caller's pose stack unchanged, even if drawing
		// throws.
		poses.method_22903();
		try {
			poses.method_22905(-1.0F, -1.0F, 1.0F);
			poses.method_46416(0.0F, -1.501F, 0.0F);
			NativePlayerModels.setup(model, avatar);
			model.method_60879(poses, nodes.getBuffer(model.method_23500(avatar.skin.comp_1626())),
					NativeRenderStates.light(avatar), class_4608.field_21444);
		} finally {
			poses.method_22909();
		}
		return true;
	}
}
