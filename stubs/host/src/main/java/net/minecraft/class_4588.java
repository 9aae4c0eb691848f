// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own. Each vertex call drops its data.
package net.minecraft;

public interface class_4588 {
    default net.minecraft.class_4588 method_1336(int a0, int a1, int a2, int a3) { return this; }
    default net.minecraft.class_4588 method_22912(float a0, float a1, float a2) { return this; }
    default net.minecraft.class_4588 method_22913(float a0, float a1) { return this; }
    default net.minecraft.class_4588 method_22914(float a0, float a1, float a2) { return this; }
    default net.minecraft.class_4588 method_22918(org.joml.Matrix4f a0, int a1, int a2, int a3) { return this; }
    default net.minecraft.class_4588 method_22921(int a0, int a1) { return this; }
    default net.minecraft.class_4588 method_22922(java.lang.Object a0) { return this; }
    default net.minecraft.class_4588 method_39415(int a0) { return this; }
    default net.minecraft.class_4588 method_56824(net.minecraft.class_4587.class_4665 a0, float a1, float a2, float a3) { return this; }
    default net.minecraft.class_4588 method_60796(int a0, int a1) { return this; }
    default net.minecraft.class_4588 method_60803(int a0) { return this; }
    default net.minecraft.class_4588 method_60831(net.minecraft.class_4587.class_4665 a0, float a1, float a2, float a3) { return this; }
}
