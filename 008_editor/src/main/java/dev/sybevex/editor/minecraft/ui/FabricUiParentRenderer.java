/*
 * Callback that draws a parent screen given graphics, mouse position and partial tick.
 */
package dev.sybevex.editor.minecraft.ui;

import net.minecraft.class_332;

/** Renders the parent screen. */
@FunctionalInterface
public interface FabricUiParentRenderer {

    void render(class_332 graphics, int mouseX, int mouseY, float partialTick);
}
