// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5617 {
    public class_5617() {}

    public static class class_5618 {
        public net.minecraft.class_1092 method_48481() { return null; }
        public class_5618() {}
    }
}
