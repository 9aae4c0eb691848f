// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2540 extends io.netty.buffer.WrappedByteBuf {
    public java.lang.Object method_10810() { return null; }
    public java.lang.Object method_10812(net.minecraft.class_2960 a0) { return null; }
    public class_2540(io.netty.buffer.ByteBuf parent) { super(parent); }
}
