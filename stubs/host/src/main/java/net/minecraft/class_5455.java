// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5455 {
    /**
     * Gives null here, where the game returns the registry or throws when it is missing.
     */
    public <E> net.minecraft.class_2378<E> method_30530(net.minecraft.class_5321<? extends net.minecraft.class_2378<? extends E>> a0) { return null; }
    public class_5455() {}

    public static class class_6890 extends net.minecraft.class_5455 {
        public class_6890() {}
    }

    public static class class_6891 {
        public class_6891(java.util.List<? extends net.minecraft.class_2378<?>> a0) {}
        public net.minecraft.class_5455.class_6890 method_40316() { return new net.minecraft.class_5455.class_6890(); }
        public class_6891() {}
    }
}
