/*
 * Intercepts copyFrom on the backpack mod's model part. When
 * TravelersBackpackCompatibilityRuntime.neutralizesCopiedTorso is true, position and rotation are
 * zeroed, scale is set to one, and the copy is cancelled, so the given part is never read.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.minecraft.TravelersBackpackCompatibilityRuntime;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/tiviacz/travelersbackpack/client/model/BackpackModelPart", remap = false)
abstract class TravelersBackpackModelPartMixin {

    /**
     * These fields shadow the target's public transform fields, so the writes below change the
     * target instance directly.
     */
    @Shadow(remap = false) public float x;
    @Shadow(remap = false) public float y;
    @Shadow(remap = false) public float z;
    @Shadow(remap = false) public float xRot;
    @Shadow(remap = false) public float yRot;
    @Shadow(remap = false) public float zRot;
    @Shadow(remap = false) public float xScale;
    @Shadow(remap = false) public float yScale;
    @Shadow(remap = false) public float zScale;

    // Resets the part to an identity transform instead of copying the torso pose.
    @Inject(method = "copyFrom(Lnet/minecraft/class_630;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void sybevex$neutralizeCopiedTorso(class_630 part, CallbackInfo callbackInfo) {
        // With the flag off, copyFrom runs as usual and copies the given part.
        if (!TravelersBackpackCompatibilityRuntime.neutralizesCopiedTorso()) return;
        x = 0.0F;
        y = 0.0F;
        z = 0.0F;
        xRot = 0.0F;
        yRot = 0.0F;
        zRot = 0.0F;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
        // Cancelling at HEAD skips the whole original body, so the values set above are the part's
        // final state for this call.
        callbackInfo.cancel();
    }
}
