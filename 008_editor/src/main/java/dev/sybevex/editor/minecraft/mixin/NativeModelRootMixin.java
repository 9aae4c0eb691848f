/*
 * Keeps the class_630 passed to the class_572 constructor so that NativePlayerModels.Root callers
 * can fetch it through sybevex$root.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.NativePlayerModels;

import java.util.function.Function;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_572.class)
abstract class NativeModelRootMixin implements NativePlayerModels.Root {
    @Unique private class_630 sybevex$root;

    @Inject(
        method = "<init>(Lnet/minecraft/class_630;Ljava/util/function/Function;)V",
        at = @At("RETURN")
    )
    private void sybevex$rememberRoot(
        class_630 root, Function<class_2960, class_1921> renderType,
        CallbackInfo callback) {
        // Set only by this constructor hook at RETURN. Before it runs, or for objects whose
        // construction never reaches this constructor, sybevex$root returns null.
        sybevex$root = root;
    }

    @Override
    public class_630 sybevex$root() { return sybevex$root; }
}
