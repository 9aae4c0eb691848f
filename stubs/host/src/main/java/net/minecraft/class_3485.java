// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3485 {
    public java.util.Optional<net.minecraft.class_3499> method_15094(net.minecraft.class_2960 a0) { return java.util.Optional.empty(); }
    public net.minecraft.class_3499 method_15090(net.minecraft.class_2487 a0) { return new net.minecraft.class_3499(); }
    public class_3485() {}
}
