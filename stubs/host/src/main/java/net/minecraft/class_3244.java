// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3244 {
    public net.minecraft.class_3222 field_14140;
    public class_3244() {}
}
