// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8080 {
    /** A limb animator: the previous and current speed and the position, as the game keeps them. */
    private float field_42109, field_42110, field_42111;
    public java.lang.Object method_48568(float a0, float a1) { field_42109 = field_42110; field_42110 += (a0 - field_42110) * a1; field_42111 += field_42110; return null; }
    public float method_48570(float a0) { return field_42109 + (field_42110 - field_42109) * a0; }
    public float method_48572(float a0) { return field_42111 - field_42110 * (1.0F - a0); }
    public class_8080() {}
}
