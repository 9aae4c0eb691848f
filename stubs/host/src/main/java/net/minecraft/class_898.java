// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_898 {
    public net.minecraft.class_1297 field_4678;
    public net.minecraft.class_4184 field_4686;
    public double method_23168(net.minecraft.class_1297 a0) { return 0d; }
    public int method_23839(net.minecraft.class_1297 a0, float a1) { return 0; }
    /** The world, camera, its rotation and the targeted entity the dispatcher draws with. */
    private net.minecraft.class_1937 field_4684;
    private org.joml.Quaternionf rotation;
    public java.lang.Object method_24196(org.joml.Quaternionf a0) { rotation = a0; return null; }
    public org.joml.Quaternionf method_24197() { return rotation; }
    public java.lang.Object method_3941(net.minecraft.class_1937 a0, net.minecraft.class_4184 a1, net.minecraft.class_1297 a2) { field_4684 = a0; field_4686 = a1; field_4678 = a2; rotation = a1.method_23767(); return null; }
    /**
     * Null here; the game gives the player's renderer.
     */
    public net.minecraft.class_897<? super net.minecraft.class_746> method_3953(net.minecraft.class_746 a0) { return null; }
    /**
     * Draws nothing here; the game renders the entity through its renderer.
     */
    public <E extends net.minecraft.class_1297> void method_3954(E a0, double a1, double a2, double a3, float a4, float a5, net.minecraft.class_4587 a6, net.minecraft.class_4597 a7, int a8) {  }
    public class_898() {}
}
