// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public abstract class class_339 implements net.minecraft.class_4068, net.minecraft.class_364, net.minecraft.class_6379 {
    public float field_22765;
    public void method_25348(double a0, double a1) {  }
    public void method_25354(net.minecraft.class_1144 a0) {  }
    /**
     * Always false here; the game records the hover state while it renders.
     */
    public boolean method_25367() { return false; }
    private boolean focused;
    public boolean method_25370() { return focused; }
    public void method_25365(boolean focused) { this.focused = focused; }
    public java.lang.Object method_37021(net.minecraft.class_6382 a0) { return null; }
    protected void method_47399(net.minecraft.class_6382 a0) {  }
    public java.lang.Object method_47400(java.lang.Object a0) { return null; }
    protected void method_48579(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    public boolean method_49606() { return false; }
    /** The right edge: x + width. */
    public int method_55442() { return x + field_22758; }
    private int x, y;
    protected int field_22758, field_22759;
    public boolean field_22763 = true, field_22764 = true;
    private class_2561 message;
    public class_339(int x, int y, int width, int height, class_2561 message) { this.x = x; this.y = y; this.field_22758 = width; this.field_22759 = height; this.message = message; }
    protected class_339() { this(0, 0, 0, 0, class_2561.method_43473()); }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return field_22758; }
    public int method_25364() { return field_22759; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public void method_25358(int width) { this.field_22758 = width; }
    public void method_53533(int height) { this.field_22759 = height; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { if (field_22764) method_48579(context, mouseX, mouseY, delta); }
    protected class_5250 method_25360() { return class_2561.method_43473(); }
    public void method_48589(class_332 context, class_327 font, int color) {  }
    /** Whether the point is on this widget while it is active and visible. */
    public boolean method_25405(double mouseX, double mouseY) { return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759; }
    /** A left click on the widget: its click action. */
    public boolean method_25402(double mouseX, double mouseY, int button) { if (button != 0 || !method_25405(mouseX, mouseY)) return false; method_25348(mouseX, mouseY); return true; }
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) { if (button != 0) return false; method_25349(mouseX, mouseY, deltaX, deltaY); return true; }
    /**
     * No release action runs here; the game runs one for the left button.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) { return button == 0; }
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {  }
}
