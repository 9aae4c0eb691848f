// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7924 {
    public static net.minecraft.class_5321<net.minecraft.class_2378<net.minecraft.class_2874>> field_41241;
    public static net.minecraft.class_5321<net.minecraft.class_2378<net.minecraft.class_7145>> field_41250;
    public class_7924() {}
}
