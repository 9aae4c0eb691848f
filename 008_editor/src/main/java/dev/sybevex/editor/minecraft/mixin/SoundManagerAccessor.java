package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1144.class)
public interface SoundManagerAccessor {
    /**
     * Returns the class_1140 held in field_5590, which can then be cast to SoundEngineAccessor.
     */
    @Accessor("field_5590") class_1140 sybevex$soundEngine();
}
