// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4668 {
    public class_4668() {}

    public static class class_4678 {
        public class_4678() {}
    }

    public static class class_5942 {
        public java.lang.Object method_23516() { return null; }
        public java.lang.Object method_23518() { return null; }
        public class_5942() {}
    }
}
