package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.SybevexEffectMeasurementRecorder;
import dev.sybevex.editor.minecraft.SybevexParticlePhysicsRuntime;

import net.minecraft.class_2394;
import net.minecraft.class_4184;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_702.class)
public abstract class ParticleEngineMixin {
    /**
     * Runs at HEAD so continuous particles are advanced with this frame's partial tick before the
     * engine uses them for rendering.
     */
    @Inject(method = "method_3049(Lnet/minecraft/class_765;Lnet/minecraft/class_4184;F)V",
            at = @At("HEAD"))
    private void sybevex$advanceContinuousParticles(
            class_765 lightTexture, class_4184 camera, float partialTick, CallbackInfo callback) {
        SybevexParticlePhysicsRuntime.beforeRenderExtraction(partialTick);
    }

    /**
     * At RETURN the created particle is available. The physics runtime sees it before the
     * measurement recorder, and both get it exactly as returned.
     */
    @Inject(method = "method_3056", at = @At("RETURN"))
    private void sybevex$measureCreatedParticle(class_2394 options,
                                               double x, double y, double z,
                                               double velocityX, double velocityY, double velocityZ,
                                               CallbackInfoReturnable<class_703> callback) {
        class_703 particle = callback.getReturnValue();
        SybevexParticlePhysicsRuntime.particleCreated(particle);
        SybevexEffectMeasurementRecorder.particleCreated(particle);
    }
}
