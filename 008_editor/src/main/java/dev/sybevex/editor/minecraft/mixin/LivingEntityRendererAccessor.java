/*
 * Exposes class_922.method_4046 as sybevex$addLayer, so callers can cast a class_922 to this
 * interface and pass it a class_3887 layer.
 */
package dev.sybevex.editor.minecraft.mixin;

import net.minecraft.class_3887;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_922.class)
interface LivingEntityRendererAccessor {
	@Invoker("method_4046")
	boolean sybevex$addLayer(class_3887<?, ?> layer);
}
