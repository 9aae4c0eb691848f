// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_374 {
    public net.minecraft.class_310 method_1995() { return null; }
    public java.lang.Object method_1996(net.minecraft.class_332 a0) { return null; }
    /**
     * Does nothing here, while the game's queues the toast to be shown.
     */
    public java.lang.Object method_1999(net.minecraft.class_368 a0) { return null; }
    public java.lang.Object method_2000() { return null; }
    public long method_48221() { return 0; }
    public <T extends class_368> T method_1997(Class<? extends T> type, Object token) { return null; }
    public class_374() {}

    public static class class_375<T extends class_368> {
    }
}
