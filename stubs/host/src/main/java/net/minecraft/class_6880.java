// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_6880<T> {
    default T comp_349() { return null; }

    public static class class_6883<T> implements net.minecraft.class_6880<T> {
        public net.minecraft.class_5321<T> method_40237() { return null; }
        public class_6883() {}
    }
}
