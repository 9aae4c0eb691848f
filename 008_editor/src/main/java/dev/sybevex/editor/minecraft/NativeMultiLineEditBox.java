/*
 * Extends class_7529 with four options fixed at construction: two flags that decide whether the
 * superclass versions of method_44386 and method_44384 run at all, and a text colour and shadow
 * flag that this class only stores and hands out through accessors.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7529;

public final class NativeMultiLineEditBox extends class_7529 {
    private final boolean background;
    private final boolean decorations;
    private final int textColor;
    private final boolean textShadow;

    public NativeMultiLineEditBox(class_327 font, int x, int y, int width, int height,
                                  class_2561 placeholder, class_2561 message,
                                  boolean background, boolean decorations, int textColor, boolean textShadow) {
        super(font, x, y, width, height, placeholder, message);
        this.background = background;
        this.decorations = decorations;
        this.textColor = textColor;
        this.textShadow = textShadow;
    }

    public int textColor() {
        return textColor;
    }

    public boolean textShadow() {
        return textShadow;
    }

    @Override
    protected void method_44386(class_332 graphics) {
        // With background false the call ends here, so nothing in the superclass's method_44386
        // happens for this widget; method_44384 is gated the same way by decorations.
        if (background) {
            super.method_44386(graphics);
        }
    }

    @Override
    protected void method_44384(class_332 graphics) {
        if (decorations) {
            super.method_44384(graphics);
        }
    }
}
