// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2583 {
    /**
     * This is null here, and the style-returning methods below give null too, while the game gives
     * styles.
     */
    public static net.minecraft.class_2583 field_24360;
    public net.minecraft.class_2583 method_10973() { return null; }
    public net.minecraft.class_2583 method_10978(boolean a0) { return null; }
    public net.minecraft.class_2583 method_10982(boolean a0) { return null; }
    public net.minecraft.class_2583 method_27704(net.minecraft.class_2960 a0) { return null; }
    public int method_27716() { return 0; }
    public net.minecraft.class_2583 method_30938(boolean a0) { return null; }
    public net.minecraft.class_2583 method_36139(int a0) { return null; }
    public net.minecraft.class_2583 method_36140(boolean a0) { return null; }
    public net.minecraft.class_2583 method_36141(boolean a0) { return null; }
    public class_2583() {}
}
