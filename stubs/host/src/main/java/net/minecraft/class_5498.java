// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5498 {
    public static net.minecraft.class_5498 field_26664;
    public static net.minecraft.class_5498 field_26665;
    public static net.minecraft.class_5498 field_26666;
    public class_5498() {}
}
