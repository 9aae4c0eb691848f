/*
 * Gives static access to RenderSystem's shaderLightDirections array through sybevex$lights.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSystem.class)
public interface NativeShaderLightsAccessor {
    @Accessor("shaderLightDirections") static Vector3f[] sybevex$lights() {
        // Runs only if Mixin did not replace this body.
        throw new AssertionError("Mixin accessor was not transformed");
    }
}
