// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_4597 {
    /**
     * Gives null here, where the game returns a vertex consumer for the layer.
     */
    default net.minecraft.class_4588 getBuffer(net.minecraft.class_1921 a0) { return null; }

    public static class class_4598 implements net.minecraft.class_4597 {
        public java.lang.Object method_22993() { return null; }
        public java.lang.Object method_22994(net.minecraft.class_1921 a0) { return null; }
        public class_4598() {}
    }
}
