package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.fabric.NativePlatformToast;
import dev.sybevex.editor.fabric.NativePlatformToastSounds;

import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(targets="net/minecraft/class_374$class_375")
abstract class NativePlatformToastInstanceMixin implements NativePlatformToast.Instance {
    @Shadow
    @Final
    private class_368 field_2241;

    @Shadow
    @Final
    private int field_39932;

    /**
     * This guard makes NativePlatformToast.finish run at most once per instance. That holds
     * whether the finish comes from method_2002 returning true or from the manager clearing its
     * toasts.
     */
    @Unique private boolean sybevex$finished;

    @ModifyArgs(
        method = "method_2002(ILnet/minecraft/class_332;)Z",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_46416(FFF)V")
    )
    /**
     * Moves a native toast to the position chosen by a platform toast.
     * @param args mutable render-method arguments
     * @param guiWidth the scaled GUI width
     * @param graphics the native graphics context
     */
    private void sybevex$positionToast(Args args, int guiWidth, class_332 graphics) {
        // Toasts that are not NativePlatformToast keep the native translation arguments.
        if (field_2241 instanceof NativePlatformToast positioned) {
            float nativeX = args.get(0);
            // Alignment is the distance of the native x from guiWidth, measured in method_29049
            // units. For example, guiWidth 320, nativeX 200 and width 160 give 0.75. A zero width
            // yields an infinite or NaN float, not an exception.
            float alignment = (guiWidth - nativeX) / field_2241.method_29049();
            args.set(0, positioned.xPos(guiWidth, alignment));
            // The y argument comes only from field_39932, and the native y value is discarded.
            args.set(1, positioned.yPos(field_39932));
        }
    }

    /**
     * This runs at constructor RETURN, so the instance fields are set before promotion is reported
     * with the manager's method_1995 value.
     */
    @Inject(
        method = "<init>",
        at = @At("RETURN")
    )
    /**
     * Records promoted toasts after Minecraft initializes the active slot.
     * @param outer the owning toast manager
     * @param toast the toast being promoted
     * @param index the slot selected for the toast
     * @param total the number of slots the toast occupies
     * @param callback Minecraft mixin callback state
     */
    private void sybevex$promotedSound(
        class_374 outer, class_368 toast, int index, int total,
        CallbackInfo callback) {
        ((NativePlatformToastSounds.Holder) outer).sybevex$toastSounds().promoted(outer.method_1995(), toast);
    }

    @Inject(
        method = "method_2002(ILnet/minecraft/class_332;)Z",
        at = @At("RETURN")
    )
    /**
     * Finishes the toast once native rendering reports it as done.
     * @param callback Minecraft mixin callback state
     */
    private void sybevex$finishExpiredToast(CallbackInfoReturnable<Boolean> callback) {
        // A true return from method_2002 triggers the finish, and the guard in sybevex$finishToast
        // absorbs any repeats.
        if (callback.getReturnValueZ()) sybevex$finishToast();
    }

    @Override
    /** Finishes a native toast exactly once. */
    public void sybevex$finishToast() {
        if (sybevex$finished) return;
        sybevex$finished = true;
        NativePlatformToast.finish(field_2241);
    }
}
