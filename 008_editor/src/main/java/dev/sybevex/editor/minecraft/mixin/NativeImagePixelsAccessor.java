/*
 * Exposes class_1011's long field field_4988 as sybevex$pixels to code that casts images to this
 * interface.
 */
package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1011.class)
public interface NativeImagePixelsAccessor {
    @Accessor("field_4988")
    long sybevex$pixels();
}
