// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9130 {
    public class_9130() {}

    public static class class_9132 {
        public class_9132() {}
    }

    public static class class_9134 {
        public class_9134() {}
    }
}
