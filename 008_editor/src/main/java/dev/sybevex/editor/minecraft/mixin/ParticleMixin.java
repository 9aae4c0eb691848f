package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.SybevexParticlePhysicsRuntime;

import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_703.class)
public abstract class ParticleMixin {
    /**
     * When the physics runtime reports that it handled this particle, the vanilla tick is skipped
     * so the particle is not advanced twice.
     */
    @Inject(method = "method_3070", at = @At("HEAD"), cancellable = true)
    private void sybevex$tickBoundedParticle(CallbackInfo callback) {
        if (SybevexParticlePhysicsRuntime.tick((class_703) (Object) this)) {
            callback.cancel();
        }
    }
}
