// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2535 {
    public class_2535(java.lang.Object a0) {}
    public net.minecraft.class_2547 method_10744() { return null; }
    public boolean method_10758() { return false; }
    public class_2535() {}
}
