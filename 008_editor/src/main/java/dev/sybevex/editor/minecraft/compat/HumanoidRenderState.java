/*
 * Extends the snapshot with humanoid motion, arm poses and the items held and worn. The item,
 * movement, arm and hand fields start on fixed game constants instead of null. A reader of an
 * unfilled snapshot therefore gets a usable value without a null check.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_572;

/** Humanoid part of the frame snapshot: arms, held and worn items, swimming and flying. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public float swimAmount;
    public float attackTime;
    /**
     * Starts at 1, while every other float field here starts at 0.
     */
    public float speedValue = 1.0F;
    public float maxCrossbowChargeDuration;
    public int ticksUsingItem;
    public class_1306 mainArm = class_1306.field_6183;
    public class_1306 attackArm = class_1306.field_6183;
    public class_1268 useItemHand = class_1268.field_5808;
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    public boolean isPassenger;
    public boolean isUsingItem;
    public boolean swinging;
    public float elytraRotX;
    public float elytraRotY;
    public float elytraRotZ;
    public class_243 movement = class_243.field_1353;
    public class_1799 chestItem = class_1799.field_8037;
    public class_1799 legsItem = class_1799.field_8037;
    public class_1799 feetItem = class_1799.field_8037;
    public class_1799 mainHandItem = class_1799.field_8037;
    public class_1799 offHandItem = class_1799.field_8037;
    public class_572.class_573 leftArmPose = class_572.class_573.field_3409;
    public class_572.class_573 rightArmPose = class_572.class_573.field_3409;
}
