package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// [SYBEVEX] Exposes the overlay message and lets its remaining display time be set.
@Mixin(class_329.class)
public interface HudAccessor {
    @Accessor("field_2018")
    class_2561 sybevex$getOverlayMessage();

    /**
     * Takes a count in ticks and writes field_2041 directly, with no clamping.
     */
    @Accessor("field_2041")
    void sybevex$setOverlayMessageTime(int ticks);
}
