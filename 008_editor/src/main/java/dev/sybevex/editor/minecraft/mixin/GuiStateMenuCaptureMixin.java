/*
 * Runs at the head of method_60895 on class_1921. When NativeGuiBatch.defer accepts the mesh, the
 * original method is cancelled. Otherwise the same class_1921 instance and mesh go to
 * MenuUiArtwork.captureMesh, and the original method then proceeds.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.NativeGuiBatch;

import net.minecraft.class_1921;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// [SYBEVEX] Deferred meshes skip the vanilla draw; all others are offered to the menu artwork capture.
@Mixin(class_1921.class)
abstract class GuiStateMenuCaptureMixin {
    @Inject(method = "method_60895", at = @At("HEAD"), cancellable = true)
    private void sybevex$preparedMesh(
            final class_9801 mesh,
            final CallbackInfo callback) {
        // defer is tried first, so a deferred mesh is never offered to the capture.
        if (NativeGuiBatch.defer((class_1921) (Object) this, mesh)) {
            callback.cancel();
        } else {
            MenuUiArtwork.captureMesh((class_1921) (Object) this, mesh);
        }
    }
}
