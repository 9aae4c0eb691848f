package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_3940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Extends ParticleAccessor so one cast reaches both the base particle fields and the quad size,
 * which is readable and writable.
 */
@Mixin(class_3940.class)
public interface SingleQuadParticleAccessor extends ParticleAccessor {
    @Accessor("field_17867") float sybevex$quadSize();
    @Accessor("field_17867") void sybevex$setQuadSize(float quadSize);
}
