// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3879 {
    public net.minecraft.class_1921 method_23500(net.minecraft.class_2960 a0) { return null; }
    public void method_60879(net.minecraft.class_4587 a0, net.minecraft.class_4588 a1, int a2, int a3) {  }
    public class_3879() {}
}
