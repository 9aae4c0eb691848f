package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.MenuUiScreenshot;
import dev.sybevex.editor.minecraft.compat.GuiRenderState;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_437.class)
abstract class ScreenMenuCaptureMixin {
    @WrapOperation(
            method = "method_47413",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_437;method_25394(Lnet/minecraft/class_332;IIF)V"
            )
    )
    private void sybevex$screenArtwork(class_437 screen, class_332 graphics, int mouseX, int mouseY,
                                      float delta, Operation<Void> render) {
        // The screen-paint scope spans both background and render so both are attributed to this
        // screen. try-with-resources closes it even if render throws.
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.screenPaint(screen)) {
            if (screen instanceof NativeBackgroundScreen) {
                // The background of a NativeBackgroundScreen is drawn here, under a paused scope,
                // because the hook below suppresses its usual call inside render.
                try (MenuUiArtwork.Scope background = MenuUiArtwork.pause()) {
                    screen.method_25420(graphics, mouseX, mouseY, delta);
                }
            }
            render.call(screen, graphics, mouseX, mouseY, delta);
        }
        // Screenshot hooks run only for the screen currently shown and never while an atlas is
        // being rendered. method_51452 is called before them.
        if (screen == class_310.method_1551().field_1755 && !MenuUiArtwork.renderingAtlas()) {
            graphics.method_51452();
            MenuUiScreenshot.beforeGui(class_310.method_1551());
            MenuUiScreenshot.afterGuiPrepared(class_310.method_1551(), new GuiRenderState());
        }
    }

    @WrapOperation(
            method = "method_25394",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_437;method_25420(Lnet/minecraft/class_332;IIF)V"
            )
    )
    private void sybevex$separateNativeBackground(class_437 screen, class_332 graphics, int mouseX, int mouseY,
                                                 float delta, Operation<Void> render) {
        // Skipping the background for NativeBackgroundScreen keeps it from being drawn twice,
        // because the artwork hook above already drew it.
        if (!(screen instanceof NativeBackgroundScreen)) {
            render.call(screen, graphics, mouseX, mouseY, delta);
        }
    }
}
