/*
 * Holds one tinted, textured quad of a GUI frame with its pipeline, texture setup, pose and
 * scissor area. bounds reports the screen rectangle the posed quad covers. buildVertices writes
 * the four corners, with their texture coordinates and color, through NativeGui.vertex.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;

/**
 * One textured quad from (x0, y0) to (x1, y1) in GUI units, drawn through the pose it was
 * submitted with.
 */
public record BlitRenderState(
    NativePipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, int x0, int y0, int x1, int y1,
    float u0, float u1, float v0, float v1, int color, class_8030 scissorArea
) implements GuiElementRenderState {
    /** The pose is copied, so later changes to the caller's matrix do not move this element. */
    public BlitRenderState {
        pose = new Matrix3x2f(pose);
    }

    /** The integer hull of the quad's corners after the pose. */
    @Override
    public class_8030 bounds() {
        // (ox, oy) is corner (x0, y0) after the pose; the reach values say how far the width edge
        // and the height edge move that corner along x and along y.
        float ox = pose.m00() * x0 + pose.m10() * y0 + pose.m20();
        float oy = pose.m01() * x0 + pose.m11() * y0 + pose.m21();
        float reachXx = pose.m00() * (x1 - x0), reachXy = pose.m10() * (y1 - y0);
        float reachYx = pose.m01() * (x1 - x0), reachYy = pose.m11() * (y1 - y0);
        // Adding only the negative reaches gives the lowest edge and only the positive ones the
        // highest. With the identity pose, x0 = 10 and x1 = 20 give left 10 and right 20. With m00
        // = -1, ox = -10 and reachXx = -10, so left is -20 and right -10.
        int left = (int) Math.floor(ox + Math.min(0f, reachXx) + Math.min(0f, reachXy));
        int top = (int) Math.floor(oy + Math.min(0f, reachYx) + Math.min(0f, reachYy));
        int right = (int) Math.ceil(ox + Math.max(0f, reachXx) + Math.max(0f, reachXy));
        int bottom = (int) Math.ceil(oy + Math.max(0f, reachYx) + Math.max(0f, reachYy));
        return new class_8030(left, top, right - left, bottom - top);
    }

    @Override
    public void buildVertices(class_4588 vertices) {
        // Corners go top-left, bottom-left, bottom-right, top-right, like the tiled sprite.
        NativeGui.vertex(vertices, pose, x0, y0).method_22913(u0, v0).method_39415(color);
        NativeGui.vertex(vertices, pose, x0, y1).method_22913(u0, v1).method_39415(color);
        NativeGui.vertex(vertices, pose, x1, y1).method_22913(u1, v1).method_39415(color);
        NativeGui.vertex(vertices, pose, x1, y0).method_22913(u1, v0).method_39415(color);
    }
}
