// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8015 {
    public static java.lang.Object field_41780;
    public static java.lang.Object field_43097;
    public class_8015() {}
}
