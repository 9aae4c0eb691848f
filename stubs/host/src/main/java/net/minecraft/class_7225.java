// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7225 {
    public class_7225() {}

    public static class class_7226<T> {
        public java.util.stream.Stream<net.minecraft.class_6880.class_6883<T>> method_42017() { return java.util.stream.Stream.empty(); }
        public net.minecraft.class_5321<? extends net.minecraft.class_2378<? extends T>> method_46765() { return null; }
        public class_7226() {}
    }

    public static class class_7874 {
        public java.util.stream.Stream<net.minecraft.class_5321<? extends net.minecraft.class_2378<?>>> method_55282() { return java.util.stream.Stream.empty(); }
        /**
         * Any key gives an empty lookup here; the game throws for a registry it lacks.
         */
        public <T> net.minecraft.class_7225.class_7226<T> method_46762(net.minecraft.class_5321<? extends net.minecraft.class_2378<? extends T>> a0) { return new net.minecraft.class_7225.class_7226<>(); }
        public class_7874() {}
    }
}
