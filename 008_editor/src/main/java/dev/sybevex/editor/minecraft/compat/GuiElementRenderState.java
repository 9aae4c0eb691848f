/*
 * Supplies what a GUI draw needs: pipeline, textures, bounds, an optional scissor area, and vertex
 * output.
 */
package dev.sybevex.editor.minecraft.compat;

public interface GuiElementRenderState {
    NativePipeline pipeline();
    TextureSetup textureSetup();
    net.minecraft.class_8030 bounds();
    net.minecraft.class_8030 scissorArea();
    void buildVertices(net.minecraft.class_4588 vertices);
}
