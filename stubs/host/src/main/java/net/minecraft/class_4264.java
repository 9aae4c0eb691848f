// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public abstract class class_4264 extends net.minecraft.class_339 {
    public void method_25306() {  }
    /** A click presses the button. */
    @Override public void method_25348(double mouseX, double mouseY) { method_25306(); }
    public class_4264(int x, int y, int width, int height, class_2561 message) { super(x, y, width, height, message); }
    protected class_4264() { }
}
