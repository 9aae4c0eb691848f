// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_357 extends net.minecraft.class_339 {
    protected double field_22753;
    public class_357(int x, int y, int width, int height, class_2561 message, double value) { super(x, y, width, height, message); this.field_22753 = value; }
    protected void method_25346() {  }
    protected void method_25344() {  }
    public class_357() {}
    /** A click or drag sets the value from the mouse x, across the track inside the 4-pixel ends. */
    @Override public void method_25348(double mouseX, double mouseY) { setValue((mouseX - (method_46426() + 4)) / (method_25368() - 8)); }
    @Override protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) { method_25348(mouseX, mouseY); }
    /** Left and Right step the value by one pixel of the track. */
    public boolean method_25404(int key, int scancode, int modifiers) {
        if (key != org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT && key != org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) return false;
        setValue(field_22753 + (key == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT ? -1.0 : 1.0) / (method_25368() - 8));
        return true;
    }
    /** A changed value is applied, and the message follows. */
    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25344();
        method_25346();
    }
}
