package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.fabric.NativePlatformDragEvents;

import net.minecraft.class_312;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_312.class)
abstract class NativePlatformMouseDragMixin {
    @WrapOperation(
        method = "method_55795(Lnet/minecraft/class_437;DDDD)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25403(DDIDD)Z")
    )
    /**
     * Previews a native drag and dispatches it to the screen unless it was cancelled.
     * @param screen the target screen
     * @param x the drag x coordinate
     * @param y the drag y coordinate
     * @param button the pointer button
     * @param horizontalDelta horizontal input movement
     * @param verticalDelta vertical input movement
     * @param original the wrapped operation
     * @return the original call result, or true when cancelled
     */
    private boolean sybevex$dispatchDrag(
        class_437 screen, double x, double y, int button, double horizontalDelta,
        double verticalDelta, Operation<Boolean> original) {
        // A false result from beforeDispatch means the screen's method_25403 is never called.
        // Returning true then reports the drag as handled to method_55795.
        if (!NativePlatformDragEvents.beforeDispatch(screen, x, y, button, horizontalDelta, verticalDelta))
            return true;
        return original.call(screen, x, y, button, horizontalDelta, verticalDelta);
    }
}
