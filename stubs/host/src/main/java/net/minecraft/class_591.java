// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_591<T> {
    public java.lang.Object field_27433;
    public net.minecraft.class_630 field_3391;
    public java.lang.Object field_3392;
    public net.minecraft.class_630 field_3394;
    public java.lang.Object field_3395;
    public java.lang.Object field_3397;
    public net.minecraft.class_630 field_3398;
    public java.lang.Object field_3399;
    public java.lang.Object field_3400;
    public java.lang.Object field_3401;
    public java.lang.Object field_3447;
    public java.lang.Object field_3448;
    public java.lang.Object field_3449;
    public java.lang.Object field_3479;
    public java.lang.Object field_3482;
    public java.lang.Object field_3483;
    public java.lang.Object field_3484;
    public java.lang.Object field_3486;
    public java.lang.Object method_32028(java.lang.Object a0) { return null; }
    public class_591() {}
}
