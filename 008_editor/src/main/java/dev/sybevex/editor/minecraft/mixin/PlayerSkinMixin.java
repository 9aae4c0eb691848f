package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.SybevexSkinRuntime;

import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_742.class)
abstract class PlayerSkinMixin {
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void sybevex$skin(CallbackInfoReturnable<class_8685> callback) {
        // The local account's own player always gets the account skin and ignores the resolved
        // one. Everyone else goes through resolve, which is given the original result.
        if (((class_742) (Object) this).method_5667().equals(
                class_310.method_1551().method_1548().method_44717())) {
            callback.setReturnValue(SybevexSkinRuntime.accountSkin());
            return;
        }
        callback.setReturnValue(SybevexSkinRuntime.resolve(
                ((class_742) (Object) this).method_5667(), callback.getReturnValue()));
    }
}
