// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_5481 {
    public static final class_5481 field_26385 = visitor -> true;
    /**
     * Gives null here, where the game returns a text that visits that one code point with the
     * style.
     */
    public static java.lang.Object method_30741(int a0, net.minecraft.class_2583 a1) { return null; }
    boolean accept(class_5224 visitor);
}
