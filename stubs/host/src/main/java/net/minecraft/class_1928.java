// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1928 {
    public static net.minecraft.class_1928.class_4313<net.minecraft.class_1928.class_4310> field_19390;
    public static net.minecraft.class_1928.class_4313<net.minecraft.class_1928.class_4312> field_19403;
    public <T extends net.minecraft.class_1928.class_4315<T>> T method_20746(net.minecraft.class_1928.class_4313<T> a0) { return null; }
    public class_1928() {}

    public static class class_4313<T extends net.minecraft.class_1928.class_4315<T>> {
        public class_4313() {}
    }

    public abstract static class class_4315<T extends net.minecraft.class_1928.class_4315<T>> {
        public class_4315() {}
    }

    public static class class_4310 extends net.minecraft.class_1928.class_4315<net.minecraft.class_1928.class_4310> {
        public void method_20758(boolean a0, net.minecraft.server.MinecraftServer a1) {  }
        public class_4310() {}
    }

    public static class class_4312 extends net.minecraft.class_1928.class_4315<net.minecraft.class_1928.class_4312> {
        public void method_35236(int a0, net.minecraft.server.MinecraftServer a1) {  }
        public class_4312() {}
    }
}
