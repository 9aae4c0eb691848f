// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7833 {
    public static net.minecraft.class_7833 field_40716;
    /**
     * Identity quaternion whatever the angle.
     */
    public org.joml.Quaternionf rotationDegrees(float a0) { return new org.joml.Quaternionf(); }
    public class_7833() {}
}
