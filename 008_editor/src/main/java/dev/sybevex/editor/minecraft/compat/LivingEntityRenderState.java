/*
 * Adds the living-entity fields to the snapshot, between the base entity fields and the humanoid
 * ones. pose and headItem start on game constants, while bedOrientation stays null until it is
 * set.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_4050;

/** Living-entity part of the frame snapshot: body and head angles, pose and worn items. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    /** Head yaw relative to the body. */
    public float yRot;
    public float xRot;
    /**
     * Defaults to 1 rather than the 0 the other floats get.
     */
    public float scale = 1.0F;
    public boolean isBaby;
    public boolean isUpsideDown;
    public float deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isInWater;
    public boolean isAutoSpinAttack;
    public boolean isFullyFrozen;
    public boolean hasRedOverlay;
    public boolean appearsGlowing;
    public boolean isInvisibleToPlayer;
    public class_2350 bedOrientation;
    public class_4050 pose = class_4050.field_18076;
    public class_1799 headItem = class_1799.field_8037;
}
