// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8685 {
    public class_8685(net.minecraft.class_2960 a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3, java.lang.Object a4, boolean a5) { texture = a0; }
    private net.minecraft.class_2960 texture;
    public net.minecraft.class_2960 comp_1626() { return texture; }
    public net.minecraft.class_2960 comp_1627() { return null; }
    public net.minecraft.class_2960 comp_1628() { return null; }
    public net.minecraft.class_8685.class_7920 comp_1629() { return null; }
    public boolean comp_1630() { return false; }
    public java.lang.Object comp_1911() { return null; }
    public java.lang.Object thenApply(java.lang.Object a0) { return null; }
    public class_8685() {}

    public enum class_7920 {
        field_41122, field_41123;
    }
}
