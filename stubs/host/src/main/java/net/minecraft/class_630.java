// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_630 {
    public class_630(java.util.List<java.lang.Object> a0, java.util.Map<java.lang.Object, java.lang.Object> a1) {}
    public float field_3654;
    public float field_3655;
    public float field_3656;
    public float field_3657;
    public boolean field_3665;
    public float field_3674;
    public float field_3675;
    public float field_37938;
    public float field_37939;
    public float field_37940;
    public boolean field_38456;
    public java.lang.Object method_17138(net.minecraft.class_630 a0) { return null; }
    public java.lang.Object method_22703(net.minecraft.class_4587 a0) { return null; }
    public net.minecraft.class_5603 method_32084() { return null; }
    public java.lang.Object method_32085(net.minecraft.class_5603 a0) { return null; }
    /**
     * method_32086 gives null and method_41919 false here; the game returns the named child and
     * throws when it is missing.
     */
    public net.minecraft.class_630 method_32086(java.lang.String a0) { return null; }
    public java.util.stream.Stream<net.minecraft.class_630> method_32088() { return null; }
    public java.lang.Object method_33425(float a0, float a1, float a2) { return null; }
    public boolean method_41919(java.lang.String a0) { return false; }
    public java.lang.Object method_41923() { return null; }
    public class_630() {}
}
