/*
 * Intercepts ETF's static getSkinOfPlayer at its start. When SkinImportPreview.copyDraftSkin
 * returns an image, that image is returned and ETF's own lookup is skipped. A null draft lets the
 * original method run unchanged.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.minecraft.SkinImportPreview;

import java.io.IOException;

import net.minecraft.class_1011;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands ETF the import preview's draft skin instead of the player's skin when a draft is present.
 */
@Pseudo
@Mixin(targets = "traben/entity_texture_features/features/player/ETFPlayerTexture", remap = false)
abstract class EtfSkinImportPreviewMixin {
    @Inject(method = "getSkinOfPlayer", at = @At("HEAD"), cancellable = true, require = 1)
    private static void sybevex$readDraft(
        @Coerce Object player,
        class_2960 skinResource,
        CallbackInfoReturnable<class_1011> callback
    ) throws IOException {
        // The player arrives as a plain Object through @Coerce, and copyDraftSkin decides from it
        // whether a draft applies. An IOException from it is not caught here.
        class_1011 draft = SkinImportPreview.copyDraftSkin(player);
        if (draft != null) callback.setReturnValue(draft);
    }
}
