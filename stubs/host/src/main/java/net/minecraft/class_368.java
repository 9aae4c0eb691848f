// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_368 {
    default java.lang.Object method_1986(net.minecraft.class_332 a0, net.minecraft.class_374 a1, long a2) { return null; }
    /**
     * Zero here, while the game's default is 160.
     */
    default int method_29049() { return 0; }
    default int method_29050() { return 0; }

    public enum class_369 {
        field_2209, field_2210;
    }
}
