// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4228 implements java.lang.AutoCloseable {
    public class_4228(java.io.ByteArrayInputStream a0) {}
    public javax.sound.sampled.AudioFormat method_19719() { return null; }
    public java.nio.ByteBuffer method_59757() { return null; }
    @Override public void close() {}
    public class_4228() {}
}
