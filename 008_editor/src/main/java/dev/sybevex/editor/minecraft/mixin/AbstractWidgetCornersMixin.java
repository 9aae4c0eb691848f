/*
 * Wraps the widget paint call inside method_25394. The call always runs inside a MenuUiArtwork
 * element scope keyed by the widget's id. When MenuUiRuntime gives the widget a radius,
 * FabricUiCorners draws the original paint within the widget's rectangle with that radius.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_339.class)
public abstract class AbstractWidgetCornersMixin {
    @WrapOperation(method = "method_25394",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_339;method_48579(Lnet/minecraft/class_332;IIF)V"))
    private void sybevex$roundedPaint(class_339 widget, class_332 graphics, int mouseX, int mouseY, float delta, Operation<Void> original) {
        // The scope also closes if painting throws.
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(MenuUiRuntime.widgetId(widget))) {
            Double radius = MenuUiRuntime.widgetRadius(widget);
            // A null radius means plain painting, still inside the element scope.
            if (radius == null) { original.call(widget, graphics, mouseX, mouseY, delta); return; }
            // The original call is passed in as a callback, so FabricUiCorners decides when the
            // vanilla paint runs.
            FabricUiCorners.draw(graphics, new UiRect(widget.method_46426(), widget.method_46427(), widget.method_25368(), widget.method_25364()), radius,
                () -> original.call(widget, graphics, mouseX, mouseY, delta));
        }
    }
}
