// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1741 {
    public java.util.List<net.minecraft.class_1741.class_9196> comp_2302() { return java.util.List.of(); }
    public class_1741() {}

    public static class class_9196 {
        public boolean method_56692() { return false; }
        public net.minecraft.class_2960 method_56693(boolean a0) { return null; }
        public class_9196() {}
    }
}
