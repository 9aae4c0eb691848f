// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3887<T, U> {
    public void method_4199(net.minecraft.class_4587 a0, net.minecraft.class_4597 a1, int a2, net.minecraft.class_742 a3, float a4, float a5, float a6, float a7, float a8, float a9) {  }
    private final class_3883<T, U> context;
    public class_3887(class_3883<T, U> context) { this.context = context; }
    protected class_3887() { this.context = null; }
    public U method_17165() { return null; }
}
