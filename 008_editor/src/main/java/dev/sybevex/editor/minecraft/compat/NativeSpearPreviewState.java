/*
 * Sets field_3401's angles from field_3398's angles for a preview pose.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_572;

public final class NativeSpearPreviewState extends PlayerRenderState
{
	public void poseRightArm(class_572<?> model)
	{
		// 0.9599311 is 55° in radians. Pitch is clamped to −120°..30° and yaw to ±60°. A
		// field_3654 of 0 gives a pitch of −0.77, or −1.73 when flying or swimming.
		float pitch = model.field_3398.field_3654 - (float) Math.PI / 2.0F + 0.8F;
		if (isFallFlying || swimAmount > 0.0F) {
			pitch -= 0.9599311F;
		}
		model.field_3401.field_3654 = Math.clamp(pitch, -2.0943952F, 0.5235988F);
		model.field_3401.field_3675 = Math.clamp(model.field_3398.field_3675 - 0.1F, -1.0471976F, (float) Math.PI / 3.0F);
	}
}
