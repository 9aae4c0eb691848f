// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4184 {
    public java.lang.Object method_19325(float a0, float a1) { return null; }
    public net.minecraft.class_243 method_19326() { return null; }
    public java.lang.Object method_19331() { return null; }
    public boolean method_19333() { return false; }
    public org.joml.Vector3f method_19335() { return null; }
    public org.joml.Vector3f method_19336() { return null; }
    public java.lang.Object method_19337() { return null; }
    public org.joml.Quaternionf method_23767() { return null; }
    public org.joml.Vector3f method_35689() { return null; }
    protected void method_19321(net.minecraft.class_1937 a0, net.minecraft.class_1297 a1, boolean a2, boolean a3, float a4) {  }
    protected void method_19327(double a0, double a1, double a2) {  }
    public class_4184() {}
}
