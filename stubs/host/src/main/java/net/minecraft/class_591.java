// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_591<T> extends net.minecraft.class_572<T> {
    public net.minecraft.class_630 field_3479;
    public net.minecraft.class_630 field_3482;
    public net.minecraft.class_630 field_3483;
    public net.minecraft.class_630 field_3484;
    public net.minecraft.class_630 field_3486;
    public static net.minecraft.class_5609 method_32028(java.lang.Object a0, boolean a1) { return null; }
    /**
     * Ignores both arguments, so the part fields stay null; the game reads them from the root.
     */
    public class_591(class_630 root, boolean thinArms) { super(root); }
    protected class_591() { super(null); }
}
