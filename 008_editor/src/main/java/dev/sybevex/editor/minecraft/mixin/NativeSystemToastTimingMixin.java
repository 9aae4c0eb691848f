package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.fabric.NativePlatformToast;

import net.minecraft.class_368;
import net.minecraft.class_370;
import net.minecraft.class_374;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_370.class)
abstract class NativeSystemToastTimingMixin implements NativePlatformToast.Timing {
    @Shadow
    @Final
    private class_370.class_9037 field_2213;
    @Shadow
    private long field_2216;
    @Shadow
    private boolean field_2214;
    @Shadow
    private boolean field_47582;

    @Override
    /**
     * Computes the toast's visibility from its display time scaled by the manager's multiplier.
     * @param toasts the owning toast manager
     * @param renderTime how long the toast has been fully visible
     * @return whether the toast stays shown or hides
     */
    public class_368.class_369 sybevex$update(class_374 toasts, long renderTime) {
        // On the first update with field_2214 set, the timer starts at renderTime. The flag is
        // then cleared, so later calls keep that start.
        if (field_2214) {
            field_2216 = renderTime;
            field_2214 = false;
        }
        // For example, display time 5000 with multiplier 2.0 gives 10000. The toast stays
        // field_2210 while renderTime - field_2216 stays below that. Setting field_47582 forces
        // field_2209 at once.
        double visibleDuration = ((NativeSystemToastIdAccessor) (Object) field_2213).sybevex$displayTime()
            * toasts.method_48221();
        return !field_47582 && renderTime - field_2216 < visibleDuration
            ? class_368.class_369.field_2210 : class_368.class_369.field_2209;
    }
}
