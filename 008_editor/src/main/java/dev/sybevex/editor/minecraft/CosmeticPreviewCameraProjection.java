/*
 * Converts a preview camera into a wearer yaw and a model rotation; rotation reuses
 * entityYawDegrees, so both agree on which side of the model faces the viewer.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticPreviewCamera;

import org.joml.Quaternionf;

/**
 * Turns a package's preview camera into what a fixed viewer needs: the wearer's yaw, or the
 * rotation of the model. Camera yaw 180 looks at the wearer's front, which is entity yaw 0.
 */
final class CosmeticPreviewCameraProjection {
    private CosmeticPreviewCameraProjection() {}

    /** The wearer's yaw in -180..180 that shows the side the camera looks at. */
    static double entityYawDegrees(double cameraYawDegrees) {
        // Java's % keeps the dividend's sign, so the two checks below fold the result into
        // -180..180; camera 90 gives -90, and camera 0 gives -180.
        double yaw = (cameraYawDegrees - 180.0D) % 360.0D;
        if (yaw >= 180.0D) yaw -= 360.0D;
        if (yaw < -180.0D) yaw += 360.0D;
        return yaw;
    }

    /** Pitch tilts the model toward the viewer; yaw turns it as entityYawDegrees does. */
    static Quaternionf rotation(CosmeticPreviewCamera camera) {
        return new Quaternionf()
                .rotateX((float) Math.toRadians(-camera.pitchDegrees()))
                .rotateY((float) Math.toRadians(entityYawDegrees(camera.yawDegrees())));
    }
}
