/*
 * Changes how class_7529 draws String lines in method_44389. A box that is also a
 * NativeMultiLineEditBox draws through method_51433 with its own textColor() and textShadow(),
 * ignoring the passed color. Any other box keeps the original method_25303 call.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.NativeMultiLineEditBox;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7529;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_7529.class)
abstract class NativeMultiLineEditBoxStyleMixin {
    /**
     * Every method_25303 call in method_44389 is wrapped, so the instanceof test is repeated for
     * each string drawn.
     */
    @WrapOperation(
        method = "method_44389",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)I"
        )
    )
    private int sybevex$styledText(
        class_332 graphics, class_327 font, String text, int x, int y, int color,
        Operation<Integer> original) {
        // Styled boxes supply their own text color and shadow setting.
        return (Object) this instanceof NativeMultiLineEditBox styled
            ? graphics.method_51433(font, text, x, y, styled.textColor(), styled.textShadow())
            : original.call(graphics, font, text, x, y, color);
    }
}
