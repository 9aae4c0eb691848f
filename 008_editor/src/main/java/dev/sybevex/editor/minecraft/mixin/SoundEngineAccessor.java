package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_1140;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1140.class)
public interface SoundEngineAccessor {
    /**
     * Read-only access to field_18949. There is no setter here.
     */
    @Accessor("field_18949") class_4235 sybevex$channelAccess();
}
