package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.fabric.NativePlatformToast;
import dev.sybevex.editor.fabric.NativePlatformToastSounds;

import java.util.Deque;
import java.util.List;

import net.minecraft.class_368;
import net.minecraft.class_374;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_374.class)
abstract class NativePlatformToastManagerMixin implements NativePlatformToastSounds.Holder {
    @Shadow
    @Final
    private List<?> field_2239;

    // Toasts waiting for a free visible slot.
    @Shadow
    @Final
    private Deque<class_368> field_2240;

    @Unique private final NativePlatformToastSounds sybevex$sounds = new NativePlatformToastSounds();

    @Override
    /**
     * Returns this manager's sound transition tracker.
     * @return this manager's sound state
     */
    public NativePlatformToastSounds sybevex$toastSounds() { return sybevex$sounds; }

    @Inject(
        method = "method_1996(Lnet/minecraft/class_332;)V",
        at = @At("HEAD")
    )
    /**
     * Starts a new sound frame before the toasts are rendered.
     * @param callback Minecraft mixin callback state
     */
    private void sybevex$beginSoundFrame(CallbackInfo callback) { sybevex$sounds.beginUpdate(); }

    /**
     * This runs at HEAD, before method_2000 empties the lists, so every toast can still be
     * reached.
     */
    @Inject(
        method = "method_2000()V",
        at = @At("HEAD")
    )
    /**
     * Finishes every visible and queued toast before the manager clears them.
     * @param callback Minecraft mixin callback state
     */
    private void sybevex$disposeClearedToasts(CallbackInfo callback) {
        // Visible entries finish through their instance so the once-only guard applies. Every
        // element of field_2239 is cast, so each must carry NativePlatformToast.Instance.
        for (Object instance : field_2239) ((NativePlatformToast.Instance) instance).sybevex$finishToast();
        // Queued toasts have no instance yet, so they are finished directly.
        for (class_368 toast : field_2240) NativePlatformToast.finish(toast);
        // A new sound frame is then started, as at the head of method_1996.
        sybevex$sounds.beginUpdate();
    }
}
