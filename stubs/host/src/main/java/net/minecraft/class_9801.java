// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9801 implements java.lang.AutoCloseable {
    /**
     * Null here; the game's built buffer holds the vertex data.
     */
    public java.nio.ByteBuffer method_60818() { return null; }
    public java.nio.ByteBuffer method_60821() { return null; }
    public net.minecraft.class_9801.class_4574 method_60822() { return null; }
    @Override public void close() {}
    public class_9801() {}

    public static class class_4574 {
        public net.minecraft.class_293 comp_749() { return null; }
        public int comp_750() { return 0; }
        public net.minecraft.class_293.class_5596 comp_752() { return null; }
        public java.lang.Object comp_753() { return null; }
        public class_4574() {}
    }
}
