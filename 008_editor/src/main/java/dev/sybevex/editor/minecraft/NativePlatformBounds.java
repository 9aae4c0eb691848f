/*
 * Maps a rectangle through a Matrix4f by transforming only its top-left and bottom-right corners
 * at z = 0 and rebuilding an integer rectangle from them, with a shortcut when the matrix is
 * flagged as identity.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_3532;
import net.minecraft.class_8030;

import org.joml.Matrix4f;

final class NativePlatformBounds {
    private NativePlatformBounds() {}

    static class_8030 transformAxisAligned(int left, int top, int width, int height, Matrix4f matrix) {
        // identity matrix: bounds stay as given
        if ((matrix.properties() & 4) != 0) {
            return new class_8030(left, top, width, height);
        }
        float startX = transformX(matrix, left, top);
        float startY = transformY(matrix, left, top);
        float endX = transformX(matrix, left + width, top + height);
        float endY = transformY(matrix, left + width, top + height);
        // Width and height are the corner differences: with scale 2 and translation (10, 5), left
        // 3, top 4, width 6, height 2 maps to start (16, 13) and end (28, 17), giving width 12 and
        // height 4 before method_15375.
        return new class_8030(
            class_3532.method_15375(startX),
            class_3532.method_15375(startY),
            class_3532.method_15375(endX - startX),
            class_3532.method_15375(endY - startY)
        );
    }

    /**
     * Computes m00*x + m10*y + m20*0 + m30, the x row applied to (x, y, 0, 1), as nested fused
     * multiply-adds; transformY does the same with the y row.
     */
    private static float transformX(Matrix4f matrix, float x, float y) {
        return org.joml.Math.fma(matrix.m00(), x,
            org.joml.Math.fma(matrix.m10(), y,
                org.joml.Math.fma(matrix.m20(), 0.0F, matrix.m30())));
    }

    private static float transformY(Matrix4f matrix, float x, float y) {
        return org.joml.Math.fma(matrix.m01(), x,
            org.joml.Math.fma(matrix.m11(), y,
                org.joml.Math.fma(matrix.m21(), 0.0F, matrix.m31())));
    }
}
