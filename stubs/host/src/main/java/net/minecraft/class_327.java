// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_327 {
    public int field_2000 = 9;
    public int field_2035;
    public int field_2221;
    /**
     * Six pixels per character here; the game adds up each glyph's own width.
     */
    public int method_1727(java.lang.String a0) { return a0 == null ? 0 : a0.length() * 6; }
    /**
     * Always one empty line here, instead of the game's wrapping.
     */
    public java.util.List<net.minecraft.class_5481> method_1728(net.minecraft.class_5250 a0, int a1) { return java.util.List.of(class_5481.field_26385); }
    public java.lang.String method_27523(java.lang.String a0, java.lang.Object a1) { return a0; }
    public int method_27525(java.lang.Object a0) { return 0; }
    public int method_30880(java.lang.Object a0) { return 0; }
    public class_327() {}
}
