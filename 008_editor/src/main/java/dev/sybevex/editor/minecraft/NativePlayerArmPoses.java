/*
 * Reads and writes the arm pose field of a PlayerRenderState that matches a class_1306 value:
 * field_6183 selects rightArmPose, and every other value, null included, selects leftArmPose.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1306;
import net.minecraft.class_572;

public final class NativePlayerArmPoses {
	private NativePlayerArmPoses() {
	}

	public static class_572.class_573 get(PlayerRenderState state, class_1306 arm) {
		return arm == class_1306.field_6183 ? state.rightArmPose : state.leftArmPose;
	}

	public static void set(PlayerRenderState state, class_1306 arm, class_572.class_573 pose) {
		if (arm == class_1306.field_6183) {
			state.rightArmPose = pose;
		} else {
			state.leftArmPose = pose;
		}
	}
}
