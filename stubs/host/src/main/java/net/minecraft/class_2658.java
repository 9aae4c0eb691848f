// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
// Keeps its payload, which a recording (the Flashback stand-in) reads.
package net.minecraft;

public class class_2658 implements net.minecraft.class_2596<net.minecraft.class_2602> {
    private net.minecraft.class_8710 payload;
    public class_2658(net.minecraft.class_8710 a0) { payload = a0; }
    public class_2658() {}
    public net.minecraft.class_8710 comp_1646() { return payload; }
}
