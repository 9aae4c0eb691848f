// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_293 {
    public int method_1362() { return 0; }
    public int method_60835(java.lang.Object a0) { return 0; }
    public boolean method_60836(java.lang.Object a0) { return false; }
    public class_293() {}

    public static class class_5595 {
        public static java.lang.Object field_27372;
        public class_5595() {}
    }

    public enum class_5596 {
        field_27382;
    }
}
