// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5606 {
    public static net.minecraft.class_5606 method_32108() { return new net.minecraft.class_5606(); }
    /**
     * Both ignore their arguments here, where the game records the texture offset and the box.
     */
    public net.minecraft.class_5606 method_32101(int a0, int a1) { return this; }
    public net.minecraft.class_5606 method_32097(float a0, float a1, float a2, float a3, float a4, float a5) { return this; }
    public class_5606() {}
}
