// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8703 {
    public static int method_53015(int a0) { return 0; }
    /**
     * Reads nothing and gives 0; the game decodes a varint from the buffer.
     */
    public static int method_53016(io.netty.buffer.ByteBuf a0) { return 0; }
    public static java.lang.Object method_53017(io.netty.buffer.ByteBuf a0, int a1) { return null; }
    public class_8703() {}
}
