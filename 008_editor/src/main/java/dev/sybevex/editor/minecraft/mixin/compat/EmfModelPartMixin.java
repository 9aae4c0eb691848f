/*
 * Lets PlayerModelOcclusion hide parts of entity model features models when that mod is loaded. At
 * the start of EMFModelPart.render, the part, cast to class_630, is passed to prepareEmfHeadRender
 * and then to shouldSuppressSubtree, which can cancel the whole render call. Inside
 * renderLikeVanilla, the read of skipDraw is widened so shouldSkipDraw can also skip drawing.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.sybevex.editor.minecraft.PlayerModelOcclusion;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "traben/entity_model_features/models/parts/EMFModelPart", remap = false)
abstract class EmfModelPartMixin {
    @Inject(
        method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void sybevex$suppressHeadSubtree(
        class_4587 poseStack,
        class_4588 consumer,
        int light,
        int overlay,
        int color,
        CallbackInfo callback
    ) {
        class_630 part = class_630.class.cast(this);
        // Preparation runs on every render call, before the suppression check, including calls
        // that are then cancelled.
        PlayerModelOcclusion.prepareEmfHeadRender(part);
        if (PlayerModelOcclusion.shouldSuppressSubtree(part)) callback.cancel();
    }

    @ModifyExpressionValue(
        method = "renderLikeVanilla",
        at = @At(
            value = "FIELD",
            target = "Ltraben/entity_model_features/models/parts/EMFModelPart;skipDraw:Z"
        ),
        remap = false,
        require = 1
    )
    private boolean sybevex$skipOwnedHeadSurface(boolean original) {
        // Can only add skips: a part that skipDraw already skips stays skipped.
        return original || PlayerModelOcclusion.shouldSkipDraw(class_630.class.cast(this));
    }
}
