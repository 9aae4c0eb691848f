/*
 * Makes class_1007's static method_4210 callable as sybevex$armPose, which maps a class_742 and a
 * class_1268 to a class_572.class_573.
 */
package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_1007;
import net.minecraft.class_1268;
import net.minecraft.class_572;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1007.class)
public interface NativePlayerRendererAccessor {
    @Invoker("method_4210")
    static class_572.class_573 sybevex$armPose(class_742 player, class_1268 hand) {
        // Mixin replaces this body, so the throw runs only if that did not happen.
        throw new AssertionError("Mixin invoker was not transformed");
    }
}
