package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_370;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_370.class_9037.class)
public interface NativeSystemToastIdAccessor {
    /**
     * sybevex$update treats this field_47590 value as the base display time.
     */
    @Accessor("field_47590")
    long sybevex$displayTime();
}
