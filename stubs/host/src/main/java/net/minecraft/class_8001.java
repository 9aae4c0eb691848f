// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8001 implements net.minecraft.class_8000 {
    public static final class_8001 field_41687 = new class_8001();
    /** Places the tooltip at the given point. */
    @Override public org.joml.Vector2ic method_47944(int screenWidth, int screenHeight, int x, int y, int width, int height) { return new org.joml.Vector2i(x, y); }
    public class_8001() {}
}
