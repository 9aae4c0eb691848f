// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8690 {
    public class_8690() {}

    public static class class_8691 {
        public int comp_1637() { return 0; }
        public int comp_1638() { return 0; }
        public java.lang.Object comp_1639() { return null; }
        public class_8691() {}
    }

    public static class class_8694 {
        public java.lang.Object comp_1644() { return null; }
        public java.lang.Object comp_1645() { return null; }
        public class_8694() {}
    }
}
