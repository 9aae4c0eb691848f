/*
 * Builds armor render data for the precise player mesh from the four equipment slots of a render
 * state. prepare visits head, chest, legs and feet in that order. addSlot appends one layer per
 * material layer of a matching armor item, then an optional trim layer. The collected list is
 * merged with NativeCosmeticRenderData.combine.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_1059;
import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_8053;
import net.minecraft.class_8056;
import net.minecraft.class_9282;
import net.minecraft.class_9334;

final class PreciseEquipmentMesh {
	/**
	 * Atlas in which trim sprite ids are looked up.
	 */
	private final class_1059 trimAtlas;

	PreciseEquipmentMesh(class_1059 trimAtlas) {
		this.trimAtlas = Objects.requireNonNull(trimAtlas, "trimAtlas");
	}

	NativeCosmeticRenderData prepare(Pose pose, boolean slim, PlayerRenderState state, class_2960 playerTexture, int playerWarpingMultiplier) {
		Objects.requireNonNull(state, "state");
		List<NativeCosmeticRenderData> layers = new ArrayList<>();
		addSlot(layers, pose, slim, state.headItem, class_1304.field_6169, playerWarpingMultiplier);
		addSlot(layers, pose, slim, state.chestItem, class_1304.field_6174, playerWarpingMultiplier);
		addSlot(layers, pose, slim, state.legsItem, class_1304.field_6172, playerWarpingMultiplier);
		addSlot(layers, pose, slim, state.feetItem, class_1304.field_6166, playerWarpingMultiplier);
		return NativeCosmeticRenderData.combine(layers);
	}

	private void addSlot(
			List<NativeCosmeticRenderData> output,
			Pose pose,
			boolean slim,
			class_1799 stack,
			class_1304 slot,
			int playerWarpingMultiplier) {
		// Adds nothing unless the stack's item is class_1738 and its own slot equals this slot, so
		// armor made for one slot is ignored in another.
		if (!(stack.method_7909() instanceof class_1738 armor) || armor.method_7685() != slot) {
			return;
		}

		List<NativeCosmeticRenderData.Triangle> triangles = PrecisePlayerMesh.equipmentTriangles(
				pose, slim, slot, playerWarpingMultiplier);
		// Forces full alpha onto the dyed colour by OR-ing 0xff000000; 0xffa06540 is passed as the
		// fallback colour.
		int dyedColor = 0xff_00_00_00 | class_9282.method_57470(stack, 0xff_a0_65_40);
		boolean glint = stack.method_7958();
		boolean leggings = slot == class_1304.field_6172;
		// All layers share the slot's triangles; only layers whose method_56692 is true take the
		// dyed colour, the rest use opaque white, and glint goes on the first layer only.
		for (class_1741.class_9196 layer : armor.method_7686().comp_349().comp_2302()) {
			output.add(NativeCosmeticRenderData.equipmentLayer(
					layer.method_56693(leggings), triangles, layer.method_56692() ? dyedColor : 0xff_ff_ff_ff, glint));
			glint = false;
		}

		// Any trim is appended after the material layers and drawn over the same triangles, with
		// its sprite chosen by whether the slot is leggings.
		class_8053 trim = stack.method_57824(class_9334.field_49607);
		if (trim != null) {
			class_2960 sprite = leggings ? trim.method_48434(armor.method_7686()) : trim.method_48436(armor.method_7686());
			output.add(NativeCosmeticRenderData.equipmentTrim(
					trimAtlas.method_4608(sprite), trim.method_48424().comp_349().comp_1905(), triangles));
		}
	}
}
