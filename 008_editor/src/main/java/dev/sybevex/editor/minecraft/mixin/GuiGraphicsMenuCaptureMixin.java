/*
 * Wraps the class_286.method_43433 call in the two blit overloads method_25295 and method_48466,
 * handing each mesh to NativeGuiBlitCapture just before it is drawn.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.NativeGuiBlitCapture;

import net.minecraft.class_332;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Captures the mesh of each prepared GUI blit before it is drawn. */
@Mixin(class_332.class)
abstract class GuiGraphicsMenuCaptureMixin {
    /**
     * require = 2 makes mixin application fail unless both targets yield an injection, so a
     * missing match shows up at load instead of silently skipping capture.
     */
    @WrapOperation(
        method = {
            "method_25295(Lnet/minecraft/class_2960;IIIIIFFFF)V",
            "method_48466(Lnet/minecraft/class_2960;IIIIIFFFFFFFF)V"
        },
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_286;method_43433(Lnet/minecraft/class_9801;)V"
        ),
        require = 2
    )
    private void sybevex$preparedBlit(class_9801 mesh, Operation<Void> original) {
        // Capture runs before the original call, so it sees the mesh before the draw happens.
        NativeGuiBlitCapture.capture(mesh);
        original.call(mesh);
    }
}
