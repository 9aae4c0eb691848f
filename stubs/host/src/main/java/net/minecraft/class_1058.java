// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1058 {
    /**
     * Only the id is kept; every other getter returns zero or null.
     */
    public class_1058(net.minecraft.class_2960 a0, net.minecraft.class_7764 a1, int a2, int a3, int a4, int a5) { id = a0; }
    private net.minecraft.class_2960 id;
    public float method_4570(float a0) { return 0f; }
    public int method_4575() { return 0; }
    public int method_4577() { return 0; }
    public float method_4580(float a0) { return 0f; }
    public net.minecraft.class_377 method_45851() { return null; }
    public net.minecraft.class_2960 method_45852() { return id; }
    public int method_4593() { return 0; }
    public int method_4594() { return 0; }
    public class_1058() {}
}
