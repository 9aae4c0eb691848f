// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_437 extends net.minecraft.class_362 implements net.minecraft.class_4068 {
    public class_437(net.minecraft.class_2561 a0) { field_22785 = a0; }
    public net.minecraft.class_2561 field_22785;
    public net.minecraft.class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public net.minecraft.class_327 field_22793;
    /** Hands the task to the client's thread, so a task finished elsewhere runs between frames. */
    public final java.util.concurrent.Executor field_44944 = task -> class_310.method_1551().execute(task);
    public void method_16014(double a0, double a1) {  }
    public void method_25393() {  }
    /**
     * Draws nothing here, while the game's draws the background and every added drawable.
     */
    public void method_25394(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    private class_364 focused;
    private boolean dragging;
    /** Moves the focus to this child (or none); a widget is told it gained or lost it. */
    public java.lang.Object method_25395(java.lang.Object a0) {
        if (focused instanceof class_339 old) old.method_25365(false);
        focused = a0 instanceof class_364 element ? element : null;
        if (focused instanceof class_339 widget) widget.method_25365(true);
        return null;
    }
    public class_364 method_25399() { return focused; }
    /** The first child that takes the click gets the focus; a left click starts a drag. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (Object child : java.util.List.copyOf(method_25396())) {
            if (child instanceof class_364 element && element.method_25402(mouseX, mouseY, button)) { method_25395(element); dragging = button == 0; return true; }
        }
        return false;
    }
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return dragging && button == 0 && focused != null && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY); }
    /**
     * With no drag under way, the release goes to nobody here, while the game's passes it to the
     * child under the mouse.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) { boolean drag = dragging && button == 0; if (drag) dragging = false; return drag && focused != null && focused.method_25406(mouseX, mouseY, button); }
    /** Escape closes the screen where it allows; other keys go to the focused child. */
    public boolean method_25404(int key, int scancode, int modifiers) {
        // Unlike the game's screen, Tab and the arrow keys never move the focus here, and only the
        // focused child sees them.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && method_25422()) { method_25419(); return true; }
        return focused != null && focused.method_25404(key, scancode, modifiers);
    }
    public boolean method_16803(int key, int scancode, int modifiers) { return focused != null && focused.method_16803(key, scancode, modifiers); }
    public boolean method_25400(char chr, int modifiers) { return focused != null && focused.method_25400(chr, modifiers); }
    /**
     * False here, while the game's passes the scroll to the child under the mouse.
     */
    public boolean method_25401(double a0, double a1, double a2, double a3) { return false; }
    public void method_25410(net.minecraft.class_310 a0, int a1, int a2) { method_25423(a0, a1, a2); }
    /** Closes the screen: no screen is open afterwards. */
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(null); }
    public void method_25420(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    /**
     * False here, while the game's screens pause by default.
     */
    public boolean method_25421() { return false; }
    public boolean method_25422() { return true; }
    protected void method_25426() {  }
    public <T> T method_25429(T a0) { children.add(a0); if (a0 instanceof class_339 widget) buttons.add(widget); return a0; }
    public void method_25432() {  }
    public net.minecraft.class_2561 method_25440() { return null; }
    public void method_29638(java.util.List<java.nio.file.Path> a0) {  }
    /**
     * Not kept here, while the game's screen draws it on each render.
     */
    public <T> T method_37060(T a0) { return a0; }
    public java.lang.Object method_37064(boolean a0) { return null; }
    /** Removes the child (and widget) from the screen. */
    public java.lang.Object method_37066(java.lang.Object child) { children.remove(child); buttons.remove(child); return null; }
    public java.lang.Object method_37070() { return null; }
    public void method_41843() { if (field_22787 != null) method_25423(field_22787, field_22789, field_22790); }
    public void method_47413(net.minecraft.class_332 a0, int a1, int a2, float a3) { method_25394(a0, a1, a2, a3); }
    public void method_47942(java.util.List<net.minecraft.class_5481> a0, net.minecraft.class_8000 a1, boolean a2) {  }
    public java.lang.Object method_48265(java.lang.Object a0) { return method_25395(a0); }
    public void method_48579(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    public void method_49589() {  }
    protected void method_57734(float a0) {  }
    private final java.util.List<class_339> buttons = new java.util.ArrayList<>();
    private final java.util.List<Object> children = new java.util.ArrayList<>();
    /** Stand-in only: the live list of the screen's clickable widgets. */
    public java.util.List<class_339> standInButtons() { return buttonView; }
    /** Widgets added to or removed from the live list are also the screen's children (clicked, focused), as with Fabric's list. */
    private final java.util.List<class_339> buttonView = new java.util.AbstractList<>() {
        @Override public class_339 get(int index) { return buttons.get(index); }
        @Override public int size() { return buttons.size(); }
        @Override public class_339 set(int index, class_339 widget) { children.remove(buttons.get(index)); children.add(widget); return buttons.set(index, widget); }
        @Override public void add(int index, class_339 widget) { buttons.add(index, widget); children.add(widget); }
        @Override public class_339 remove(int index) { class_339 widget = buttons.remove(index); children.remove(widget); return widget; }
    };
    /** Takes the client and size, clears the children and calls the screen's own init. */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client; field_22793 = client.field_1772; field_22789 = width; field_22790 = height;
        buttons.clear(); children.clear(); focused = null; dragging = false;
        method_25426();
    }
    public <T> T method_37063(T child) { children.add(child); if (child instanceof class_339 widget) buttons.add(widget); return child; }
    @SuppressWarnings("unchecked")
    public java.util.List<? extends class_364> method_25396() { return (java.util.List<? extends class_364>) (java.util.List<?>) children; }
    public class_2561 method_25435() { return field_22785; }
    public class_437() {}
    /** Whether left or right Control is down. */
    public static boolean method_25441() { long window = class_310.method_1551().method_22683().method_4490(); return class_3675.method_15987(window, 341) || class_3675.method_15987(window, 345); }
    /** Whether left or right Shift is down. */
    public static boolean method_25442() { long window = class_310.method_1551().method_22683().method_4490(); return class_3675.method_15987(window, 340) || class_3675.method_15987(window, 344); }
}
