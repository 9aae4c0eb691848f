// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_350<T> implements net.minecraft.class_4069 {
    public class_350() {}

    public static class class_351<T> implements net.minecraft.class_364 {
        public class_351() {}
    }
}
