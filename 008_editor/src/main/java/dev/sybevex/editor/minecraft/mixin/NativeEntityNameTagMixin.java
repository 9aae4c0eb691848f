/*
 * Lets prepared render state decide how class_897 renderers show name tags.
 * NativeRenderStates.current(entity) supplies an EntityRenderState, and its nameTag field decides
 * whether the label is shown. While the current PlayerRenderState has an active emote, the label
 * is placed at that state's nameTagAttachment instead of the position that class_9066 computes.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.NativePreviewPlayer;
import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PlayerAnimationRenderRegistry;
import dev.sybevex.editor.minecraft.compat.EntityRenderState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;
import net.minecraft.class_9064;
import net.minecraft.class_9066;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_897.class)
abstract class NativeEntityNameTagMixin {

    @WrapOperation(
        method = "method_3936(Lnet/minecraft/class_1297;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_897;method_3921(Lnet/minecraft/class_1297;)Z")
    )
    private boolean sybevex$preparedLabel(class_897<?> renderer, class_1297 entity, Operation<Boolean> original) {
        // For a NativePreviewPlayer with a current state, the label check becomes nameTag != null.
        // Any other entity, or a preview player without state, keeps the original method_3921
        // result.
        EntityRenderState state = NativeRenderStates.current(entity);
        return entity instanceof NativePreviewPlayer && state != null
            ? state.nameTag != null : original.call(renderer, entity);
    }

    @Inject(method = "method_3926", at = @At("HEAD"), cancellable = true)
    private void sybevex$previewLabel(
        class_1297 entity, class_2561 label, class_4587 poses, class_4597 buffers, int light,
        float partialTick, CallbackInfo callback) {
        // Applies to any entity with a current state, not only preview players: a null nameTag
        // cancels method_3926 before it draws. With no state, the method runs as usual.
        EntityRenderState state = NativeRenderStates.current(entity);
        if (state != null && state.nameTag == null) callback.cancel();
    }

    @WrapOperation(
        method = "method_3926",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9066;method_55675(Lnet/minecraft/class_9064;IF)Lnet/minecraft/class_243;")
    )
    private class_243 sybevex$emoteAttachment(
        class_9066 attachments, class_9064 attachment, int index, float yaw,
        Operation<class_243> original) {
        // The position comes from NativeRenderStates.currentPlayer, not from the entity passed in;
        // with no such state or no active emote, the original attachment lookup is used.
        PlayerRenderState state = NativeRenderStates.currentPlayer();
        return state != null && PlayerAnimationRenderRegistry.hasActiveEmote(state)
            ? state.nameTagAttachment : original.call(attachments, attachment, index, yaw);
    }
}
