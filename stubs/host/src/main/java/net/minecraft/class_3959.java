// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3959 {
    public class_3959(net.minecraft.class_243 a0, net.minecraft.class_243 a1, java.lang.Object a2, java.lang.Object a3, net.minecraft.class_746 a4) {}
    public class_3959() {}

    public static class class_242 {
        public static java.lang.Object field_1348;
        public class_242() {}
    }

    public static class class_3960 {
        public static java.lang.Object field_23142;
        public class_3960() {}
    }
}
