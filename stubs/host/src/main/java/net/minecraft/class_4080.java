// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public abstract class class_4080<T> {
    public class_4080() {}
    protected abstract T method_18789(class_3300 manager, class_3695 profiler);
    protected abstract void method_18788(T prepared, class_3300 manager, class_3695 profiler);
}
