/*
 * Subclass of class_1043 whose constructors pass the image, or the width, height and clear flag,
 * to the superclass; the label supplier is accepted but not passed on.
 */
package dev.sybevex.editor.minecraft.compat;

public final class NativeDynamicTexture extends net.minecraft.class_1043 {
    public NativeDynamicTexture(final java.util.function.Supplier<String> label, final net.minecraft.class_1011 image) { super(image); }
    public NativeDynamicTexture(final java.util.function.Supplier<String> label, final int width, final int height, final boolean clear) { super(width, height, clear); }
    public NativeDynamicTexture(final net.minecraft.class_1011 image) { super(image); }
}
