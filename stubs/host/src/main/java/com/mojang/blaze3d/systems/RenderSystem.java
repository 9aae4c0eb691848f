// Stand-in for the host (blaze3d, the game's render system): drawing and GL calls do nothing; the state setters keep what they are given so the getters can answer it.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.class_2960;
import net.minecraft.class_5944;
import net.minecraft.class_8251;

public final class RenderSystem {
    private static final Vector3f[] shaderLightDirections = {new Vector3f(), new Vector3f()};
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final int[] shaderTextures = new int[12];
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static class_8251 vertexSorting;
    private static class_5944 shader;

    private RenderSystem() {
    }

    /**
     * Never throws here, where the game's version throws when called off the render thread.
     */
    public static void assertOnRenderThread() {
    }

    /**
     * True on any thread here.
     */
    public static boolean isOnRenderThread() {
        return true;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack);
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static class_8251 getVertexSorting() {
        return vertexSorting;
    }

    public static class_5944 getShader() {
        return shader;
    }

    public static void setShader(Supplier<class_5944> supplier) {
        shader = supplier.get();
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static int getShaderTexture(int slot) {
        return shaderTextures[slot];
    }

    public static void setShaderTexture(int slot, int texture) {
        shaderTextures[slot] = texture;
    }

    /**
     * Ignored here, so the slot keeps its old value, where the game's version looks the texture up
     * and stores its GL id in the slot.
     */
    public static void setShaderTexture(int slot, class_2960 texture) {
    }

    public static void setShaderLights(Vector3f first, Vector3f second) {
        shaderLightDirections[0] = first;
        shaderLightDirections[1] = second;
    }

    public static void bindTexture(int texture) {
    }

    public static void activeTexture(int texture) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public static void blendFuncSeparate(GlStateManager.class_4535 srcRgb, GlStateManager.class_4534 dstRgb,
            GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void depthFunc(int function) {
    }

    public static void clearDepth(double depth) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void glBindVertexArray(int array) {
    }

    public static void glBindBuffer(int target, int buffer) {
    }
}
