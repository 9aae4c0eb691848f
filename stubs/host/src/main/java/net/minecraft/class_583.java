// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_583<T> extends net.minecraft.class_3879 {
    public void method_17086(T a0, float a1, float a2, float a3) {  }
    public void method_17087(T a0, float a1, float a2, float a3, float a4, float a5) {  }
    public class_583() {}
}
