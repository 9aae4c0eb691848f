// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_9139<T, U> {
    default java.lang.Object method_56479() { return null; }
    U decode(T buf);
    void encode(T buf, U value);
}
