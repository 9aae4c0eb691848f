// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1453 {
    public class_1453() {}

    public static class class_7989 {
        public static net.minecraft.class_1453.class_7989 method_47850(int a0) { return null; }
        public class_7989() {}
    }
}
