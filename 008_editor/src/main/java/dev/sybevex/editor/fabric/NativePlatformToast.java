/*
 * Toast contract that splits the single drawing step of class_368 into update, then render, then a
 * visibility answer from getWantedVisibility. Default helpers compute position from width and
 * height, and finish notifies only toasts that implement Finished.
 */
package dev.sybevex.editor.fabric;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_368;
import net.minecraft.class_374;

/**
 * Toast with separate update and render steps and an optional sound.
 */
public interface NativePlatformToast extends class_368 {
    class_368.class_369 getWantedVisibility();
    void update(class_374 manager, long fullyVisibleFor);
    void render(class_332 context, class_327 textRenderer, long fullyVisibleFor);
    class_3414 getSoundEvent();

    @Override
    default class_368.class_369 method_1986(class_332 context, class_374 manager, long fullyVisibleFor) {
        update(manager, fullyVisibleFor);
        render(context, manager.method_1995().field_1772, fullyVisibleFor);
        return getWantedVisibility();
    }

    /**
     * Slides in from the right edge: with guiWidth 400, method_29049 returning 160 and
     * visiblePortion 0.5, the result is 400 - 80 = 320.
     */
    default float xPos(int guiWidth, float visiblePortion) {
        return (float) guiWidth - method_29049() * visiblePortion;
    }

    default float yPos(int firstSlotIndex) {
        return firstSlotIndex * method_29050();
    }

    static void finish(class_368 toast) {
        if (toast instanceof Finished finished) {
            finished.onFinishedRendering();
        }
    }

    interface Finished {
        void onFinishedRendering();
    }

    public interface Instance {
        void sybevex$finishToast();
    }

    public interface Timing {
        class_368.class_369 sybevex$update(class_374 manager, long fullyVisibleFor);
    }
}
