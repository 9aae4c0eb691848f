// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9248 {
    public static net.minecraft.class_9248 field_49136;
    public class_9248() {}
}
