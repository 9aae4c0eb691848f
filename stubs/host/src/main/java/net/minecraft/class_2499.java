// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2499 implements net.minecraft.class_2520 {
    public net.minecraft.class_2520 method_10534(int a0) { return null; }
    public java.lang.Object size() { return null; }
    public class_2499() {}
}
