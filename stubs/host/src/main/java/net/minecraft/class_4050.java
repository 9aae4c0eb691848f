// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4050 {
    public static net.minecraft.class_4050 field_18076;
    public static java.lang.Object field_18077;
    public static java.lang.Object field_18078;
    public static java.lang.Object field_18079;
    public static java.lang.Object field_18080;
    public static java.lang.Object field_18081;
    public static java.lang.Object field_18082;
    public class_4050() {}
}
