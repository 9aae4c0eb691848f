// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_634 {
    public class_634(net.minecraft.class_310 a0, net.minecraft.class_2535 a1, net.minecraft.class_8675 a2) {}
    public class_634() {}
}
