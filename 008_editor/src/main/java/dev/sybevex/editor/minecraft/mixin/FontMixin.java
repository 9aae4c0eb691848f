package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.sybevex.editor.minecraft.PlayerTagTextureManager;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_377;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_327.class)
abstract class FontMixin {
    /**
     * Wraps the glyph source of fonts owned by {@link PlayerTagTextureManager}; other fonts
     * keep their own source.
     */
    @ModifyReturnValue(method = "method_27526", at = @At("RETURN"))
    private class_377 sybevex$tagGlyphSource(class_377 source, class_2960 id) {
        // The id argument decides ownership. For owned fonts, whatever source vanilla returned is
        // what gets wrapped.
        return PlayerTagTextureManager.ownsFont(id)
            ? PlayerTagTextureManager.wrap(source)
            : source;
    }
}
