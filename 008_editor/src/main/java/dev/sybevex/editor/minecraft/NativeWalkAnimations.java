/*
 * Brings a walk animation to rest by writing zero to its old speed, current speed and position
 * through the accessor interface the animation object is cast to.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.mixin.NativeWalkAnimationAccessor;

import net.minecraft.class_8080;

public final class NativeWalkAnimations {
    private NativeWalkAnimations() {
    }

    /** Reset the walk animation's speed and position to zero. */
    public static void stop(class_8080 animation) {
        NativeWalkAnimationAccessor access = (NativeWalkAnimationAccessor) animation;
        access.sybevex$speedOld(0.0F);
        access.sybevex$speed(0.0F);
        access.sybevex$position(0.0F);
    }
}
