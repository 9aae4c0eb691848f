// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8054 {
    public boolean comp_1905() { return false; }
    public class_8054() {}
}
