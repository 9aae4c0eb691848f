package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_8080;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setters only: the three fields are written directly and cannot be read back through this
 * interface.
 */
@Mixin(class_8080.class)
public interface NativeWalkAnimationAccessor {
    @Accessor("field_42109") void sybevex$speedOld(float value);
    @Accessor("field_42110") void sybevex$speed(float value);
    @Accessor("field_42111") void sybevex$position(float value);
}
