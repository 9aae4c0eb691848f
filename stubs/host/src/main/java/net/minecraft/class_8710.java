// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_8710 {
    default java.lang.Object method_56479() { return null; }

    public static class class_9154<T> {
        public net.minecraft.class_2960 comp_2242() { return null; }
        public class_9154() {}
    }

    public static class class_9155<T> {
        public class_9155() {}
    }
}
