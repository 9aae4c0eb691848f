/*
 * Exposes class_897's own method_3921 and method_3926 as the public calls sybevex$shouldShowName
 * and sybevex$renderNameDisplay, so they can be invoked on any class_897 instance.
 */
package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_897.class)
public interface EntityRendererNameTagInvoker {
    @Invoker("method_3921")
    boolean sybevex$shouldShowName(class_1297 entity);

    @Invoker("method_3926")
    void sybevex$renderNameDisplay(
        class_1297 entity,
        class_2561 text,
        class_4587 matrices,
        class_4597 vertexConsumers,
        int light,
        float tickDelta
    );
}
