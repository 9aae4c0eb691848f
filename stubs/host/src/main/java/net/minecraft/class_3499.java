// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3499 {
    /** A structure template read from NBT; the stand-in's worlds keep no blocks, so placing one with a three-axis size sets none and succeeds. */
    private class_2487 nbt = new class_2487();
    public class_3499(class_2487 nbt) { this.nbt = nbt; }
    public boolean method_15172(net.minecraft.class_3218 a0, net.minecraft.class_2338 a1, net.minecraft.class_2338 a2, net.minecraft.class_3492 a3, net.minecraft.class_5819 a4, int a5) { return nbt.method_10580("size") instanceof class_2499 size && size.size() == 3; }
    public class_3499() {}
}
