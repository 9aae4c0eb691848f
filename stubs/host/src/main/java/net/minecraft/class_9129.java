// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9129 extends net.minecraft.class_2540 {
    public java.lang.Object method_10788(java.lang.String a0, int a1) { return null; }
    public java.util.UUID method_10790() { return null; }
    public java.lang.Object method_10791(long a0) { return null; }
    public long method_10792() { return 0; }
    public java.lang.Object method_10797(java.util.UUID a0) { return null; }
    public java.lang.String method_10800(int a0) { return null; }
    public byte[] method_10803(int a0) { return null; }
    public java.lang.Object method_10804(int a0) { return null; }
    public java.lang.Object method_10813(byte[] a0) { return null; }
    public int method_10816() { return 0; }
    public java.lang.Object method_10817(java.lang.Object a0) { return null; }
    public java.lang.Object method_10818(java.lang.Class a0) { return null; }
    public java.lang.Object method_52940(double a0) { return null; }
    public java.lang.Object method_52964(boolean a0) { return null; }
    public java.lang.Object method_52990(int a0) { return null; }
    public class_9129(io.netty.buffer.ByteBuf parent) { super(parent); }
}
