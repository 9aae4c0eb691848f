// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public abstract class class_4280<T extends class_4280.class_4281<T>> extends net.minecraft.class_350<T> {
    public java.lang.Object field_22744;
    /**
     * False here, while the game's list scrolls and returns true.
     */
    public boolean method_25401(double a0, double a1, double a2, double a3) { return false; }
    /** Sets the list's size and puts it at x 0 and that y. */
    public java.lang.Object method_57714(int width, int height, int y) { method_25358(width); method_53533(height); method_46421(0); method_46419(y); return null; }
    public java.lang.Object method_60322() { return null; }
    public class_4280(class_310 client, int width, int height, int y, int itemHeight) { super(client, width, height, y, itemHeight); }

    public static abstract class class_4281<T extends class_4280.class_4281<T>> extends net.minecraft.class_350.class_351<T> {
        public void method_25343(net.minecraft.class_332 a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, boolean a8, float a9) {  }
        public java.lang.Object method_37006() { return null; }
        public class_4281() {}
    }
}
