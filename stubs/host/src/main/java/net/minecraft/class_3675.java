// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3675 {
    public static final net.minecraft.class_3675.class_306 field_16237 = new class_306();
    public static class_306 method_15985(int a0, int a1) { return new class_306(); }
    public class_3675() {}
    public static boolean method_15987(long window, int key) { return false; }

    public static class class_306 {
        public int method_1444() { return 0; }
        public class_306() {}
    }

    public static class class_307 {
        public static java.lang.Object field_1668;
        public class_307() {}
    }
}
