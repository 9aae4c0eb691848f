/*
 * After method_23516 returns on a class_4668.class_4678 instance, calls method_1235(false) on
 * NativeGui.output() when that is set; other class_4668 instances are untouched.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.compat.NativeGui;

import net.minecraft.class_4668;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4668.class)
abstract class NativeGuiTargetMixin {
    @Inject(method = "method_23516", at = @At("RETURN"))
    private void sybevex$ownedOutput(CallbackInfo callback) {
        if ((Object) this instanceof class_4668.class_4678 && NativeGui.output() != null)
            NativeGui.output().method_1235(false);
    }
}
