// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1921 extends net.minecraft.class_4668 {
    /**
     * These fields stay null in this stub; Minecraft sets them when the class loads.
     */
    public static net.minecraft.class_4668 field_21344;
    public static net.minecraft.class_4668.class_5942 field_21345;
    public static net.minecraft.class_4668.class_5942 field_21346;
    public static net.minecraft.class_4668.class_5942 field_21348;
    public static net.minecraft.class_4668.class_5942 field_21349;
    public static net.minecraft.class_4668.class_5942 field_21350;
    public static net.minecraft.class_4668.class_5942 field_21364;
    public static net.minecraft.class_4668 field_21367;
    public static net.minecraft.class_4668.class_5942 field_21370;
    public static net.minecraft.class_4668.class_5942 field_21383;
    public static net.minecraft.class_4668.class_5942 field_25281;
    public static net.minecraft.class_4668.class_5942 field_29418;
    public static net.minecraft.class_4668 field_44817;
    /** A render layer: its vertex format and draw mode; the game's layers bind their texture when they start. */
    private class_293 vertexFormat;
    private class_293.class_5596 drawMode;
    public java.lang.Object method_23031() { return drawMode; }
    public java.lang.Object method_23033() { return vertexFormat; }
    private static class_1921 layer(String name, class_2960 texture) {
        // No vertex format and no blend, depth or cull state are set here, unlike Minecraft's
        // layers, which fix all of these.
        return new class_1921(name, null, class_293.class_5596.field_27382, 1536, false, false,
                () -> { if (texture != null) com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, texture); }, () -> { });
    }
    public static net.minecraft.class_1921 method_23576(net.minecraft.class_2960 a0) { return layer("entity_cutout_no_cull", a0); }
    public static net.minecraft.class_1921 method_23580(net.minecraft.class_2960 a0) { return layer("entity_translucent", a0); }
    public static net.minecraft.class_1921 method_25448(net.minecraft.class_2960 a0) { return layer("armor_cutout_no_cull", a0); }
    public static net.minecraft.class_1921 method_27949() { return layer("armor_entity_glint", null); }
    public static net.minecraft.class_1921 method_28116(net.minecraft.class_2960 a0) { return layer("entity_cutout_no_cull_z_offset", a0); }
    public static net.minecraft.class_1921 method_42600(net.minecraft.class_2960 a0) { return layer("entity_translucent_emissive", a0); }
    public static net.minecraft.class_1921 method_51784() { return new class_1921("gui", class_290.field_1576, class_293.class_5596.field_27382, 1536, false, false, () -> { }, () -> { }); }
    /**
     * Draws nothing; Minecraft draws the built buffer with this layer's state.
     */
    public void method_60895(net.minecraft.class_9801 a0) {  }
    public static net.minecraft.class_1921 method_23572(net.minecraft.class_2960 a0) { return layer("entity_solid", a0); }
    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize, boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) { super(name, startAction, endAction); this.vertexFormat = vertexFormat; this.drawMode = drawMode; }
    protected class_1921() { }
}
