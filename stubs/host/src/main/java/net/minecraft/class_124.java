// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_124 {
    public static java.lang.Object field_1067;
    public static java.lang.Object field_1070;
    public class_124() {}
}
