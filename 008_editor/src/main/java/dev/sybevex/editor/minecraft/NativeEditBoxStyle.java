package dev.sybevex.editor.minecraft;

/** Lets an edit box toggle its text shadow. */
public interface NativeEditBoxStyle {
    /**
     * The prefixed name keeps this method from colliding with other methods of the implementing
     * class.
     */
    void sybevex$setTextShadow(boolean enabled);
}
