/*
 * Lets a class_342 box draw its text, cursor and hint without shadow. NativeEditBoxStyle sets the
 * sybevex$textShadow flag, and three wrappers of draw calls in method_48579 read it. When it is
 * true, each call passes through unchanged. When it is false, the same font, text, position and
 * color go to a sibling draw method with false as the last argument.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.NativeEditBoxStyle;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Shadow defaults to true, so boxes that never call sybevex$setTextShadow draw exactly as before.
 */
@Mixin(class_342.class)
abstract class NativeEditBoxStyleMixin implements NativeEditBoxStyle {
    @Unique
    private boolean sybevex$textShadow = true;

    /**
     * Only this setter changes the flag after construction; the next method_48579 call picks up
     * the new value.
     */
    @Override
    public void sybevex$setTextShadow(boolean shadow) { sybevex$textShadow = shadow; }

    @WrapOperation(
        method = "method_48579",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_35720(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;III)I")
    )
    private int sybevex$styledText(class_332 graphics, class_327 font, class_5481 text, int x, int y, int color, Operation<Integer> original) {
        // The class_5481 text draw switches to method_51430; either call's int result goes back to
        // method_48579 unchanged.
        return sybevex$textShadow
            ? original.call(graphics, font, text, x, y, color)
            : graphics.method_51430(font, text, x, y, color, false);
    }

    @WrapOperation(
        method = "method_48579",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)I")
    )
    private int sybevex$styledCursor(class_332 graphics, class_327 font, String text, int x, int y, int color, Operation<Integer> original) {
        // Same switch for the String draw, which goes to method_51433 when shadow is off.
        return sybevex$textShadow
            ? original.call(graphics, font, text, x, y, color)
            : graphics.method_51433(font, text, x, y, color, false);
    }

    @WrapOperation(
        method = "method_48579",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)I")
    )
    private int sybevex$styledHint(class_332 graphics, class_327 font, class_2561 text, int x, int y, int color, Operation<Integer> original) {
        // Same switch for the class_2561 hint draw, which goes to method_51439 when shadow is off.
        return sybevex$textShadow
            ? original.call(graphics, font, text, x, y, color)
            : graphics.method_51439(font, text, x, y, color, false);
    }
}
