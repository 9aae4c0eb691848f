// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_572<T> extends net.minecraft.class_583<T> {
    public net.minecraft.class_630 field_27433;
    public net.minecraft.class_630 field_3391;
    public net.minecraft.class_630 field_3392;
    public net.minecraft.class_630 field_3394;
    public net.minecraft.class_572.class_573 field_3395;
    public float field_3396;
    public net.minecraft.class_630 field_3397;
    public net.minecraft.class_630 field_3398;
    public net.minecraft.class_572.class_573 field_3399;
    public boolean field_3400;
    public net.minecraft.class_630 field_3401;
    public float field_3447;
    public boolean field_3448;
    public boolean field_3449;
    /**
     * Ignores the root, so the part fields stay null; the game takes them from the root's named
     * children.
     */
    public class_572(class_630 root) { }
    protected class_572() { }

    public enum class_573 {
        field_27434, field_3403, field_3405, field_3406, field_3407, field_3408, field_3409, field_3410, field_39071, field_42877;
    }
}
