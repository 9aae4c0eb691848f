package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Position and velocity are read-only here and previous position is write-only. field_3866 has
 * both a getter and a setter, so age can be read and rewound.
 */
@Mixin(class_703.class)
public interface ParticleAccessor {
    @Accessor("field_3861") void sybevex$setRed(float red);
    @Accessor("field_3842") void sybevex$setGreen(float green);
    @Accessor("field_3859") void sybevex$setBlue(float blue);
    @Accessor("field_3841") void sybevex$setAlpha(float alpha);
    @Accessor("field_3874") double sybevex$x();
    @Accessor("field_3858") void sybevex$setPreviousX(double x);
    @Accessor("field_3838") void sybevex$setPreviousY(double y);
    @Accessor("field_3856") void sybevex$setPreviousZ(double z);
    @Accessor("field_3854") double sybevex$y();
    @Accessor("field_3871") double sybevex$z();
    @Accessor("field_3852") double sybevex$velocityX();
    @Accessor("field_3869") double sybevex$velocityY();
    @Accessor("field_3850") double sybevex$velocityZ();
    @Accessor("field_3866") int sybevex$age();
    @Accessor("field_3866") void sybevex$setAge(int age);
    @Accessor("field_3847") int sybevex$lifetime();
    @Accessor("field_3862") void sybevex$setHasPhysics(boolean hasPhysics);
    @Accessor("field_21507") void sybevex$setStoppedByCollision(boolean stopped);
    @Accessor("field_3849") float sybevex$width();
    @Accessor("field_3867") float sybevex$height();
    /**
     * Calls method_3080 itself rather than writing the width and height fields, which stay
     * read-only here.
     */
    @Invoker("method_3080") void sybevex$setSize(float width, float height);
}
