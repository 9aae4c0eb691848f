// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1060 {
    public java.lang.Object method_4615(net.minecraft.class_2960 a0) { return null; }
    private final java.util.Map<class_2960, class_1044> textures = new java.util.HashMap<>();
    /** The texture an unregistered id gets (the game's missing texture). */
    private final class_1044 missing = new class_1044();
    /**
     * Registering only stores the pair; a second call with the same id replaces the first.
     */
    public java.lang.Object method_4616(net.minecraft.class_2960 a0, net.minecraft.class_1043 a1) { textures.put(a0, a1); return null; }
    public net.minecraft.class_1044 method_4619(net.minecraft.class_2960 a0) { return textures.getOrDefault(a0, missing); }
    public class_1060() {}
}
