// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1934 {
    public static java.lang.Object field_9216;
    public static java.lang.Object field_9219;
    public static java.lang.Object field_9220;
    public class_1934() {}
}
