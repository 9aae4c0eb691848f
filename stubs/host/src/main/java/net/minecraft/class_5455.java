// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5455 {
    public class_5455() {}

    public static class class_6890 {
        public java.lang.Object method_30530(java.lang.Object a0) { return null; }
        public class_6890() {}
    }

    public static class class_6891 {
        public class_6891(java.util.ArrayList<net.minecraft.class_2378<java.lang.Object>> a0) {}
        public class_6891() {}
    }
}
