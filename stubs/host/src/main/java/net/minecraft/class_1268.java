// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1268 {
    public static net.minecraft.class_1268 field_5808;
    public static java.lang.Object field_5810;
    public class_1268() {}
}
