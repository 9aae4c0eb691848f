// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_745 extends net.minecraft.class_742 {
    public class_745(net.minecraft.class_638 a0, com.mojang.authlib.GameProfile a1) { super(a0, a1); }
    public float field_5982;
    public float field_6004;
    public java.lang.Object method_18382() { return null; }
    public java.lang.Object method_22862() { return null; }
    public java.lang.Object method_33574(java.lang.Object a0) { return null; }
    public java.lang.Object method_38785() { return null; }
    public net.minecraft.class_4048 method_55694(net.minecraft.class_4050 a0) { return null; }
    public java.lang.Object method_5673(net.minecraft.class_1304 a0, java.lang.Object a1) { return null; }
    public net.minecraft.class_1324 method_5996(java.lang.Object a0) { return null; }
    public java.lang.Object method_6100(boolean a0) { return null; }
    public class_745() {}
}
