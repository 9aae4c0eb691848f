// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2902 {
    public class_2902() {}

    public static class class_2903 {
        public static java.lang.Object field_13203;
        public class_2903() {}
    }
}
