package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.TitleScreenPlayerDisplay;
import dev.sybevex.editor.minecraft.compat.NativeGui;

import net.minecraft.class_332;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applied to both class_442 and class_433, injecting just before each one calls method_25394 on
 * class_437.
 */
@Mixin({class_442.class, class_433.class})
abstract class TitleScreenPlayerDisplayMixin {
    @Inject(
            method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25394(Lnet/minecraft/class_332;IIF)V",
                    shift = At.Shift.BEFORE)
    )
    private void sybevex$extractPlayerBeforeWidgets(
            class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        class_437 screen = (class_437) (Object) this;
        // The element id embeds the page; for example, page "main" gives
        // "sybevex:main/player-display". The scope closes before the stratum change below.
        try (MenuUiArtwork.Scope owner = MenuUiArtwork.element(
                "sybevex:" + TitleScreenPlayerDisplay.page(screen) + "/player-display")) {
            TitleScreenPlayerDisplay.extractAttached(screen, graphics, mouseX, mouseY, partialTick);
        }
        // The screen's widgets are drawn in a new stratum above the player display.
        NativeGui.nextStratum(graphics);
    }
}
