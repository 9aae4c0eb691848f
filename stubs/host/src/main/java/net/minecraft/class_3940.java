// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3940 extends net.minecraft.class_703 {
    public class_3940() {}

    public static class class_8981 {
        public static net.minecraft.class_3940.class_8981 field_47457;
        public class_8981() {}
    }
}
