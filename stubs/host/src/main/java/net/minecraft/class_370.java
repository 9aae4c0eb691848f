// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_370 implements net.minecraft.class_368 {
    public class_370(net.minecraft.class_370.class_9037 a0, net.minecraft.class_2561 a1, net.minecraft.class_2561 a2) {}
    public java.lang.Object method_1989() { return null; }
    public static java.lang.Object method_1990(net.minecraft.class_374 a0, net.minecraft.class_370.class_9037 a1, net.minecraft.class_5250 a2, net.minecraft.class_5250 a3) { return null; }
    /**
     * Does nothing here, while the game's replaces the toast's title and description.
     */
    public java.lang.Object method_1991(net.minecraft.class_2561 a0, net.minecraft.class_2561 a1) { return null; }
    public class_370() {}

    public static class class_9037 {
        public class_9037(long a0) {}
        public static final class_9037 field_47588 = new class_9037(5000L);
        public class_9037() {}
    }
}
