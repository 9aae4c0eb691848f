// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1928 {
    public static net.minecraft.class_1928.class_4313<net.minecraft.class_1928.class_4310> field_19390 = new class_4313<>(() -> new class_4310(true));
    public static net.minecraft.class_1928.class_4313<net.minecraft.class_1928.class_4312> field_19403 = new class_4313<>(() -> new class_4312(10));
    /** Each rule of this world, made with its default value on first use. */
    private final java.util.Map<class_4313<?>, class_4315<?>> rules = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.class_1928.class_4315<T>> T method_20746(net.minecraft.class_1928.class_4313<T> a0) { return (T) rules.computeIfAbsent(a0, key -> key.factory.get()); }
    public class_1928() {}

    public static class class_4313<T extends net.minecraft.class_1928.class_4315<T>> {
        private final java.util.function.Supplier<T> factory;
        public class_4313(java.util.function.Supplier<T> factory) { this.factory = factory; }
        public class_4313() { this(null); }
    }

    public abstract static class class_4315<T extends net.minecraft.class_1928.class_4315<T>> {
        public class_4315() {}
    }

    public static class class_4310 extends net.minecraft.class_1928.class_4315<net.minecraft.class_1928.class_4310> {
        private boolean value;
        /**
         * Stores the value only; Minecraft also runs the rule's change callback with the server.
         */
        public void method_20758(boolean a0, net.minecraft.server.MinecraftServer a1) { value = a0; }
        public class_4310(boolean value) { this.value = value; }
        public class_4310() {}
    }

    public static class class_4312 extends net.minecraft.class_1928.class_4315<net.minecraft.class_1928.class_4312> {
        private int value;
        public void method_35236(int a0, net.minecraft.server.MinecraftServer a1) { value = a0; }
        public class_4312(int value) { this.value = value; }
        public class_4312() {}
    }
}
