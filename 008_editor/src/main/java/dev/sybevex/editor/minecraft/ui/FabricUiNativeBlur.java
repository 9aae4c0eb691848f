package dev.sybevex.editor.minecraft.ui;

import net.minecraft.class_332;

/** Backdrop blur effect applied to the given graphics. */
@FunctionalInterface
public interface FabricUiNativeBlur {

    /**
     * A single abstract method, so a lambda can supply the blur.
     */
    void apply(class_332 graphics);
}
