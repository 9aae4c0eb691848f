// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4599 {
    private final net.minecraft.class_4597.class_4598 entities = new net.minecraft.class_4597.class_4598();
    public net.minecraft.class_4597.class_4598 method_23000() { return entities; }
    public class_4599() {}
}
