// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static java.lang.Object activeTexture(int a0) { return null; }
    public static java.lang.Object applyModelViewMatrix() { return null; }
    public static java.lang.Object assertOnRenderThread() { return null; }
    public static java.lang.Object bindTexture(int a0) { return null; }
    public static java.lang.Object blendFuncSeparate(int a0, int a1, int a2, int a3) { return null; }
    public java.lang.Object clearDepth(double a0) { return null; }
    public static java.lang.Object depthFunc(int a0) { return null; }
    public static java.lang.Object depthMask(boolean a0) { return null; }
    public static java.lang.Object disableBlend() { return null; }
    public static java.lang.Object disableCull() { return null; }
    public static java.lang.Object disableDepthTest() { return null; }
    public static java.lang.Object disableScissor() { return null; }
    public static java.lang.Object enableBlend() { return null; }
    public static java.lang.Object enableCull() { return null; }
    public static java.lang.Object enableDepthTest() { return null; }
    public static java.lang.Object enableScissor(int a0, int a1, int a2, int a3) { return null; }
    public static java.lang.Object getModelViewMatrix() { return null; }
    public static java.lang.Object getModelViewStack() { return null; }
    public static java.lang.Object getProjectionMatrix() { return null; }
    public static java.lang.Object getShader() { return null; }
    public static java.lang.Object getShaderColor() { return null; }
    public static java.lang.Object getShaderTexture(int a0) { return null; }
    public static java.lang.Object getVertexSorting() { return null; }
    public static java.lang.Object glBindBuffer(int a0, int a1) { return null; }
    public static java.lang.Object glBindVertexArray(int a0) { return null; }
    public static java.lang.Object isOnRenderThread() { return null; }
    public static java.lang.Object setProjectionMatrix(org.joml.Matrix4f a0, java.lang.Object a1) { return null; }
    public static void setShader(java.util.function.Supplier<net.minecraft.class_5944> a0) {  }
    public static java.lang.Object setShaderColor(float a0, float a1, float a2, float a3) { return null; }
    public static java.lang.Object setShaderLights(org.joml.Vector3f a0, org.joml.Vector3f a1) { return null; }
    public static java.lang.Object setShaderTexture(int a0, java.lang.Object a1) { return null; }
    public static java.lang.Object viewport(int a0, int a1, int a2, int a3) { return null; }
    public RenderSystem() {}
}
