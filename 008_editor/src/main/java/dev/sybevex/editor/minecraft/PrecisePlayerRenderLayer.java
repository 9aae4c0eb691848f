/*
 * Draws a player as one prepared composite model when the player uses the PRECISE emote rig and
 * has a current pose. method_4199 returns early for blocked users, other rig profiles, invisible
 * or spectator players, or a missing pose. Otherwise it prepares the skin mesh and the armor from
 * PreciseEquipmentMesh. If a cosmetic submission resolves, it also prepares cosmetics, warped to
 * the pose when enabled. It merges these and submits them to NativePreparedGeometryRenderer. The
 * cosmetic submission is recorded only after the model has been submitted.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.List;

import net.minecraft.class_1059;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_8685;

public final class PrecisePlayerRenderLayer extends class_3887<class_742, class_591<class_742>> {
	/**
	 * Built once per layer from the armor trim atlas passed to the constructor.
	 */
	private final PreciseEquipmentMesh equipment;

	public PrecisePlayerRenderLayer(
			class_3883<class_742, class_591<class_742>> renderer,
			class_1059 armorTrimAtlas) {
		super(renderer);
		equipment = new PreciseEquipmentMesh(armorTrimAtlas);
	}

	@Override
	public void method_4199(
			class_4587 poseStack,
			class_4597 collector,
			int packedLight,
			class_742 player,
			float walk,
			float speed,
			float partialTick,
			float age,
			float yRot,
			float xRot) {
		PlayerRenderState state = NativeRenderStates.player(player);
		// The blocked-user check comes first, so nothing in this layer runs for a blocked player.
		if (SybevexBlockedUsers.contains(AvatarRenderIdentityRuntime.playerId(state))) {
			return;
		}
		// Any rig profile other than PRECISE is left to other rendering, as are players hidden
		// from view or spectating.
		if (PlayerAnimationRenderRegistry.findRigProfile(state) != EmoteRigProfile.PRECISE
				|| state.isInvisible
				|| state.isInvisibleToPlayer
				|| state.isSpectator) {
			return;
		}
		Pose pose = PlayerAnimationRenderRegistry.find(state);
		if (pose == null) {
			return;
		}

		// Slim arms are used only when the skin's model type is field_41122.
		boolean slim = state.skin.comp_1629() == class_8685.class_7920.field_41122;
		// The three warping multipliers are read once per call, so all parts of one frame use the
		// same values.
		int playerWarpingMultiplier = LocalClientSettingsRuntime.emotePlayerWarpingMultiplier();
		int accessoryWarpingMultiplier = LocalClientSettingsRuntime.emoteAccessoryWarpingMultiplier();
		int morphWarpingMultiplier = LocalClientSettingsRuntime.emoteMorphWarpingMultiplier();
		class_2960 skinTexture = state.skin.comp_1626();
		CosmeticAppearance appearance = PlayerAppearanceRuntime.resolve(state);
		NativeCosmeticRenderData skin = PrecisePlayerMesh.prepare(
				pose,
				slim,
				skinTexture,
				PlayerModelOcclusion.preciseSkinIncludesHead((class_591<?>) (Object) method_17165(), state, appearance),
				playerWarpingMultiplier,
				appearance);
		NativeCosmeticRenderData armor = equipment.prepare(pose, slim, state, skinTexture, playerWarpingMultiplier);
		NativeCosmeticRenderLayer.Submission cosmeticSubmission = NativeCosmeticRenderLayer.resolve(
				state, (class_591<?>) (Object) method_17165());
		// Cosmetics stay null without a submission; warping is on when accessory warping is
		// enabled or when the "emotes.morph_warping" preference is anything other than "Disabled",
		// including when it is null.
		NativeCosmeticRenderData cosmetics = cosmeticSubmission == null
				? null
				: accessorySurface(
						pose,
						cosmeticSubmission.renderData(),
						LocalClientSettingsRuntime.accessoryWarpedEmotesEnabled()
								|| !"Disabled".equals(LocalClientSettingsRuntime.preference("emotes.morph_warping")),
						accessoryWarpingMultiplier,
						morphWarpingMultiplier);
		// Skin and armor form the body list, while cosmetics are passed separately and may be
		// null.
		NativeCosmeticRenderData composite = NativeCosmeticRenderData.playerComposite(
				List.of(skin, armor), cosmetics);
		NativePreparedGeometryRenderer.submitModel(poseStack, collector, packedLight, composite);
		if (cosmeticSubmission != null) {
			cosmeticSubmission.recordSubmitted(state);
		}
	}

	/**
	 * Uses 1 as both the accessory and morph multiplier.
	 */
	static NativeCosmeticRenderData accessorySurface(
			Pose pose, NativeCosmeticRenderData cosmetics, boolean warpEnabled) {
		return accessorySurface(pose, cosmetics, warpEnabled, 1);
	}

	/**
	 * Uses the one multiplier for both accessory and morph warping.
	 */
	static NativeCosmeticRenderData accessorySurface(
			Pose pose, NativeCosmeticRenderData cosmetics, boolean warpEnabled, int accessoryWarpingMultiplier) {
		return accessorySurface(pose, cosmetics, warpEnabled, accessoryWarpingMultiplier, accessoryWarpingMultiplier);
	}

	static NativeCosmeticRenderData accessorySurface(
			Pose pose,
			NativeCosmeticRenderData cosmetics,
			boolean warpEnabled,
			int accessoryWarpingMultiplier,
			int morphWarpingMultiplier) {
		// With warping off or no cosmetics, the input is returned as is, so null stays null.
		if (!warpEnabled || cosmetics == null) {
			return cosmetics;
		}
		return cosmetics.warpedForPreciseEmote(pose, accessoryWarpingMultiplier, morphWarpingMultiplier);
	}
}
