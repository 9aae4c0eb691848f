// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4587 {
    /**
     * Every transform, push and pop here does nothing and returns null, so method_23760 always
     * gives one entry with identity matrices; the game changes its stack.
     */
    public java.lang.Object method_22903() { return null; }
    public java.lang.Object method_22904(double a0, double a1, double a2) { return null; }
    public java.lang.Object method_22905(float a0, float a1, float a2) { return null; }
    public java.lang.Object method_22907(org.joml.Quaternionf a0) { return null; }
    public java.lang.Object method_22909() { return null; }
    private final class_4665 entry = new class_4665();
    public net.minecraft.class_4587.class_4665 method_23760() { return entry; }
    public java.lang.Object method_34425(org.joml.Matrix4f a0) { return null; }
    public java.lang.Object method_34426() { return null; }
    public java.lang.Object method_46416(float a0, float a1, float a2) { return null; }
    public class_4587() {}

    public static class class_4665 {
        private final org.joml.Matrix4f pose = new org.joml.Matrix4f();
        private final org.joml.Matrix3f normal = new org.joml.Matrix3f();
        public org.joml.Matrix4f method_23761() { return pose; }
        public org.joml.Matrix3f method_23762() { return normal; }
        public net.minecraft.class_4587.class_4665 method_56822() { return this; }
        public class_4665() {}
    }
}
