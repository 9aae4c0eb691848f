/*
 * Lets PlayerPartTransformRegistry and PlayerModelOcclusion change how each class_630 part
 * transforms and draws. At the start of method_22703, the registry prepends a body-parent
 * transform to the pose stack. It may then replace the part's own transform entirely by
 * cancelling. In method_22699, PlayerModelOcclusion can suppress a whole subtree at HEAD, and each
 * read of field_38456 also returns true when shouldSkipDraw holds for that part.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.PlayerModelOcclusion;
import dev.sybevex.editor.minecraft.PlayerPartTransformRegistry;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_630.class)
abstract class ModelPartMixin {
	@Inject(method = "method_22703", at = @At("HEAD"), cancellable = true)
	private void sybevex$prependBodyParent(class_4587 poses, CallbackInfo callback) {
		final class_630 part = (class_630) (Object) this;
		PlayerPartTransformRegistry.prependBodyParent(part, poses);
		// prependBodyParent always runs first, even when applyAuthoritative then cancels the
		// original transform.
		if (PlayerPartTransformRegistry.applyAuthoritative(part, poses)) callback.cancel();
	}

	@Redirect(method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V", at = @At(value = "FIELD", target = "Lnet/minecraft/class_630;field_38456:Z"))
	private boolean sybevex$skipPreciseGeometry(class_630 part) {
		return part.field_38456 || PlayerModelOcclusion.shouldSkipDraw(part);
	}

	@Inject(method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V", at = @At("HEAD"), cancellable = true)
	private void sybevex$suppressHeadSubtree(class_4587 poses, class_4588 buffer, int light, int overlay, int color, CallbackInfo callback) {
		if (PlayerModelOcclusion.shouldSuppressSubtree((class_630) (Object) this)) callback.cancel();
	}
}
