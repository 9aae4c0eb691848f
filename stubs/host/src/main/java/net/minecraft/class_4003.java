// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4003 extends net.minecraft.class_703 {
    public class_4003(net.minecraft.class_638 a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
    public double field_3850;
    public double field_3852;
    public double field_3854;
    public java.lang.Object field_3862;
    public double field_3869;
    public double field_3871;
    public double field_3874;
    public java.lang.Object method_18141(net.minecraft.class_1058 a0) { return null; }
    /**
     * Draws nothing here, while the game's writes the particle's camera-facing quad.
     */
    public void method_3074(net.minecraft.class_4588 a0, net.minecraft.class_4184 a1, float a2) {  }
    public java.lang.Object method_60373(net.minecraft.class_4588 a0, net.minecraft.class_4184 a1, org.joml.Quaternionf a2, float a3) { return null; }
    public class_4003() {}
}
