// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_424 extends net.minecraft.class_437 {
    public class_424(net.minecraft.class_2561 a0) {}
    public class_424() {}
}
