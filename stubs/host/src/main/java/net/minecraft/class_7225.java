// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7225 {
    public class_7225() {}

    public static class class_7226<T> {
        public java.lang.Object method_42017() { return null; }
        public java.lang.Object method_46765() { return null; }
        public class_7226() {}
    }

    public static class class_7874 {
        public java.lang.Object method_55282() { return null; }
        public class_7874() {}
    }
}
