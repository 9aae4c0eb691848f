// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_342 extends net.minecraft.class_339 {
    public class_342(net.minecraft.class_327 a0, int a1, int a2, int a3, int a4, net.minecraft.class_2561 a5) { super(a1, a2, a3, a4, a5); field_22793 = a0; }
    public net.minecraft.class_327 field_22793;
    private java.lang.String text = "";
    private int cursor, maxLength = 32;
    private boolean editable = true;
    private java.util.function.Consumer<java.lang.String> listener;
    /** Sets the text (cut to the maximum length), puts the cursor at its end and tells the listener. */
    public java.lang.Object method_1852(java.lang.String a0) { text = a0.length() > maxLength ? a0.substring(0, maxLength) : a0; cursor = text.length(); changed(); return null; }
    public java.lang.Object method_1858(boolean a0) { return null; }
    public java.lang.Object method_1860(int a0) { return null; }
    public java.lang.Object method_1863(java.util.function.Consumer<java.lang.String> a0) { listener = a0; return null; }
    /** Inserts the text at the cursor, as far as the maximum length allows. */
    public void method_1867(java.lang.String a0) {
        String insert = a0.substring(0, Math.min(a0.length(), Math.max(0, maxLength - text.length())));
        text = text.substring(0, cursor) + insert + text.substring(cursor); cursor += insert.length(); changed();
    }
    public java.lang.Object method_1868(int a0) { return null; }
    public java.lang.Object method_1880(int a0) { maxLength = a0; if (text.length() > a0) method_1852(text); return null; }
    public int method_1881() { return cursor; }
    public java.lang.String method_1882() { return text; }
    /**
     * The second argument is ignored; in the game it keeps the selection anchored while the cursor
     * moves.
     */
    public java.lang.Object method_1883(int a0, boolean a1) { cursor = Math.max(0, Math.min(a0, text.length())); return null; }
    public void method_1884(int a0) {  }
    public java.lang.Object method_1888(boolean a0) { editable = a0; return null; }
    private void changed() { if (listener != null) listener.accept(text); }
    /** Typing while focused and editable inserts the character. */
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || !editable || chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        method_1867(String.valueOf(chr)); return true;
    }
    /** Backspace and Delete erase next to the cursor; Left and Right move it. */
    public boolean method_25404(int key, int scancode, int modifiers) {
        if (!field_22764 || !method_25370() || !editable) return false;
        // Only these four keys are handled, with no selection; the game also handles Home, End,
        // copy, paste and selection keys.
        switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> { if (cursor > 0) { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; changed(); } }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> { if (cursor < text.length()) { text = text.substring(0, cursor) + text.substring(cursor + 1); changed(); } }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> method_1883(cursor - 1, false);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> method_1883(cursor + 1, false);
            default -> { return false; }
        }
        return true;
    }
    public boolean method_20315() { return false; }
    protected void method_25349(double a0, double a1, double a2, double a3) {  }
    public java.lang.Object method_47404(net.minecraft.class_5250 a0) { return null; }
    public class_342() {}
}
