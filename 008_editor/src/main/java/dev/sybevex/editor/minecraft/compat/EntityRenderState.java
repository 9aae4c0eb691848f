/*
 * Carries one entity's values for a single frame in plain public fields, from the extraction step
 * to the renderers. Fields left unfilled keep Java's defaults of zero, false and null. The living,
 * humanoid and player classes extend it in turn.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;

/**
 * The project's own mutable snapshot of an entity for one frame, filled by
 * NativeRenderStates.extract and read by the renderers that follow.
 */
public class EntityRenderState {
    public class_1297 entity;
    public float partialTick;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public double distanceToCameraSq;
    public class_2561 nameTag;
    public class_243 nameTagAttachment;
    public int packedLight;
    /** Set by previews that draw their own ground shadow. */
    public boolean suppressShadow;
}
