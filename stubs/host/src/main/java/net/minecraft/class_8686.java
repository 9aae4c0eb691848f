// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8686 {
    public net.minecraft.class_1058 method_18667(net.minecraft.class_2960 a0) { return new class_1058(a0, null, 0, 0, 0, 0); }
    /**
     * Always null here; the game gives every sprite a scaling.
     */
    public net.minecraft.class_8690 method_52714(net.minecraft.class_1058 a0) { return null; }
    public class_8686() {}
}
