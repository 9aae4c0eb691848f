// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9799 implements java.lang.AutoCloseable {
    public class_9799(int a0) {}
    public java.lang.Object method_60809() { return null; }
    /**
     * Frees nothing; the game's allocator releases its native memory.
     */
    @Override public void close() {}
    public class_9799() {}
}
