// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4228 implements java.lang.AutoCloseable {
    public class_4228(java.io.InputStream a0) throws java.io.IOException {}
    public javax.sound.sampled.AudioFormat method_19719() { return null; }
    /**
     * Always empty here, while the game's gives the decoded sound.
     */
    public java.nio.ByteBuffer method_59757() throws java.io.IOException { return java.nio.ByteBuffer.allocate(0); }
    @Override public void close() throws java.io.IOException {}
    public class_4228() {}
}
