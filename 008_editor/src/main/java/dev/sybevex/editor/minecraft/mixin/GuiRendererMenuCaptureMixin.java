/*
 * Wraps two rendering methods of class_437 and class_442 so each original call runs inside a
 * MenuUiArtwork.pause() scope, which closes when the call returns or throws. After method_57728
 * runs, MenuUiArtwork.captureBackdrop() is called if class_310.method_1551().field_1687 is null,
 * while the pause scope is still open.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.sybevex.editor.minecraft.MenuUiArtwork;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;

// [SYBEVEX] Menu artwork timing is paused while the screen background renders; with no world loaded
// the panorama is captured as the backdrop.
@Mixin({class_437.class, class_442.class})
abstract class GuiRendererMenuCaptureMixin {
    @WrapMethod(method = "method_25420")
    private void sybevex$worldScene(final class_332 graphics, final int mouseX, final int mouseY,
                                   final float tickDelta, final Operation<Void> original) {
        try (final MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
            original.call(graphics, mouseX, mouseY, tickDelta);
        }
    }

    @WrapMethod(method = "method_57728")
    private void sybevex$panoramaScene(final class_332 graphics, final float timeSeconds,
                                      final Operation<Void> original) {
        try (final MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
            original.call(graphics, timeSeconds);
            // The capture sits inside the try block, so it runs under the pause and only after the
            // original drawing has finished.
            if (class_310.method_1551().field_1687 == null) {
                MenuUiArtwork.captureBackdrop();
            }
        }
    }
}
