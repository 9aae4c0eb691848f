package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalClientSettingsStore;

/** Camera-relative WASD heading resolution and smoothing. */
public final class CameraRelativeMovementController {
    private static final float BASE_TURN_RESPONSE = 0.12F;
    private static final float BASE_MAXIMUM_TURN_DEGREES_PER_TICK = 4.0F;

    private CameraRelativeMovementController() {
    }

    /**
     * Only a single actor on a non-traversable stage uses stationary rotation.
     */
    public static boolean usesStationaryActorRotation(boolean traversable, int actorCount) {
        return !traversable && actorCount == 1;
    }

    public static TravelIntent resolve(boolean forward, boolean backward,
            boolean left, boolean right, float cameraYawDegrees) {
        // Opposite keys cancel out. Forward plus backward with no side key means no movement.
        int longitudinal = (forward ? 1 : 0) - (backward ? 1 : 0);
        int lateral = (left ? 1 : 0) - (right ? 1 : 0);
        if (longitudinal == 0 && lateral == 0) {
            return TravelIntent.NONE;
        }
        // Left maps to the camera yaw minus 90 degrees, right to plus 90 degrees.
        double offsetDegrees = Math.toDegrees(Math.atan2(-lateral, longitudinal));
        // For example, forward + left gives atan2(-1, 1) = -45°, so a camera yaw of 90 gives a
        // heading of 45.
        return new TravelIntent(true,
                EmoteOrbitCameraController.wrapDegrees(cameraYawDegrees + offsetDegrees));
    }

    /**
     * Converts a wrapped aiming heading into the nearest equivalent continuous
     * yaw. A non-finite current yaw yields the wrapped target.
     */
    public static float nearestEquivalentHeading(float currentYawDegrees,
            float targetYawDegrees) {
        if (!Float.isFinite(currentYawDegrees)) {
            return EmoteOrbitCameraController.wrapDegrees(targetYawDegrees);
        }
        return currentYawDegrees
                + EmoteOrbitCameraController.wrapDegrees(targetYawDegrees - currentYawDegrees);
    }

    /**
     * Turns toward the target heading by a fraction of the remaining delta,
     * capped per step; both scale with the speed multiplier.
     */
    public static float smoothHeading(float currentYawDegrees, float targetYawDegrees,
            int speedMultiplier) {
        if (!LocalClientSettingsStore.isValidEmoteRotateSpeedMultiplier(speedMultiplier)) {
            throw new IllegalArgumentException("Rotate speed must be 1x, 2x, 4x, or 8x");
        }
        // A non-finite current yaw is treated as 0 rather than spreading NaN.
        float current = Float.isFinite(currentYawDegrees) ? currentYawDegrees : 0.0F;
        float delta = EmoteOrbitCameraController.wrapDegrees(targetYawDegrees - current);
        // At 1x a 90° delta wants 10.8° but is capped at 4°. At 8x it wants 86.4° and is capped at
        // 32°. A 10° delta at 1x turns 1.2°.
        float maximumTurn = BASE_MAXIMUM_TURN_DEGREES_PER_TICK * speedMultiplier;
        float turn = Math.max(-maximumTurn, Math.min(maximumTurn,
                delta * BASE_TURN_RESPONSE * speedMultiplier));
        return current + turn;
    }

    /**
     * @param moving false when WASD produces no net direction.
     * @param headingDegrees full Minecraft yaw when moving; otherwise 0.
     */
    public record TravelIntent(boolean moving, float headingDegrees) {
        private static final TravelIntent NONE = new TravelIntent(false, 0.0F);
    }
}
