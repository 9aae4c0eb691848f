// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7887 {
    public static net.minecraft.class_7225.class_7874 method_46817() { return null; }
    public class_7887() {}
}
