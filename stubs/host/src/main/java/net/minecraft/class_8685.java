// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8685 {
    /** A skin: texture, its address, cape and elytra textures, model and whether it is secure. */
    public class_8685(net.minecraft.class_2960 a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3, java.lang.Object a4, boolean a5) { texture = a0; url = a1; cape = (class_2960) a2; elytra = (class_2960) a3; model = (class_7920) a4; secure = a5; }
    private net.minecraft.class_2960 texture, cape, elytra;
    private java.lang.Object url;
    private class_7920 model;
    private boolean secure;
    public net.minecraft.class_2960 comp_1626() { return texture; }
    public net.minecraft.class_2960 comp_1627() { return cape; }
    public net.minecraft.class_2960 comp_1628() { return elytra; }
    public net.minecraft.class_8685.class_7920 comp_1629() { return model; }
    public boolean comp_1630() { return secure; }
    public java.lang.Object comp_1911() { return url; }
    public java.lang.Object thenApply(java.lang.Object a0) { return null; }
    public class_8685() {}

    public enum class_7920 {
        field_41122, field_41123;
    }
}
