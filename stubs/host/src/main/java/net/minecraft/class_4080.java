// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4080<T> {
    protected T method_18789(net.minecraft.class_3300 a0, net.minecraft.class_3695 a1) { return null; }
    protected void method_18788(T a0, net.minecraft.class_3300 a1, net.minecraft.class_3695 a2) {  }
    public class_4080() {}
}
