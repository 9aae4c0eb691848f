// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7529 extends net.minecraft.class_339 {
    public class_7529(net.minecraft.class_327 a0, int a1, int a2, int a3, int a4, net.minecraft.class_2561 a5, net.minecraft.class_2561 a6) { super(a1, a2, a3, a4, a6); }
    protected void method_44384(net.minecraft.class_332 a0) {  }
    protected void method_44386(net.minecraft.class_332 a0) {  }
    private java.lang.String text = "";
    private int cursor, maxLength = Integer.MAX_VALUE;
    private java.util.function.Consumer<java.lang.String> listener = text -> { };
    /** Sets the text (cut to the maximum length), puts the cursor at its end and tells the listener. */
    public java.lang.Object method_44400(java.lang.String a0) { text = a0.length() > maxLength ? a0.substring(0, maxLength) : a0; cursor = text.length(); listener.accept(text); return null; }
    public java.lang.Object method_44401(java.util.function.Consumer<java.lang.String> a0) { listener = a0; return null; }
    public java.lang.Object method_44402(int a0) { maxLength = a0; return null; }
    public java.lang.String method_44405() { return text; }
    private void insert(String value) {
        // A too-long insert is dropped whole here; the game inserts the part that fits.
        if (text.length() + value.length() > maxLength) return;
        text = text.substring(0, cursor) + value + text.substring(cursor); cursor += value.length(); listener.accept(text);
    }
    /** Typing while focused inserts the character at the cursor. */
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        insert(String.valueOf(chr)); return true;
    }
    /** Enter starts a new line, Backspace and Delete erase next to the cursor, Left and Right move it. */
    public boolean method_25404(int key, int scancode, int modifiers) {
        if (!field_22764 || !method_25370()) return false;
        // Only these keys act here; the game also handles selection, Up, Down, Home, End and
        // clipboard shortcuts.
        switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> { if (cursor > 0) { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; listener.accept(text); } }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> { if (cursor < text.length()) { text = text.substring(0, cursor) + text.substring(cursor + 1); listener.accept(text); } }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(text.length(), cursor + 1);
            default -> { return false; }
        }
        return true;
    }
    public class_7529() {}
}
