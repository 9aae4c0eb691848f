/*
 * Captures shift and right-click input while a stationary emote actor is running, and turns the
 * local player toward the orbit camera's yaw while turning is active. consumeShift and
 * consumeRightClick feed raw key events into one shared static State. reconcile drops turning when
 * the runtime becomes unavailable or a preference is off. It also synthesizes releases for keys
 * that are physically up. tick runs reconcile first, keeps the sneak binding cleared while shift
 * lock is enabled, and then smooths the player heading toward the camera whenever the camera is
 * active and State.turning() holds.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/** Traversal-local input ownership for stationary Emote camera navigation. */
public final class StationaryEmoteControls {
    /**
     * One process-wide state, so the shift lock and captured keys persist across calls and frames
     * until released or reconciled.
     */
    private static final State STATE = new State();

    private StationaryEmoteControls() {
    }

    /**
     * Only mutates the passed input, and only when shift-locked and field_3910 differs from
     * field_3909 or field_3908 differs from field_3906; in that case field_3903 is set true. Both
     * branches return the same object.
     */
    public static class_744 applyMovementSneak(class_744 input, boolean shiftLocked) {
        if (shiftLocked && (input.field_3910 != input.field_3909
                || input.field_3908 != input.field_3906)) {
            input.field_3903 = true;
            return input;
        }
        return input;
    }

    /**
     * Gates every new capture and all turning: the player and field_1687 must exist, method_1569
     * must be true, field_1755 and method_18506 must be null, and the emote runtime must be
     * rotating a stationary actor.
     */
    private static boolean available() {
        class_310 client = class_310.method_1551();
        return client.field_1724 != null
                && client.field_1687 != null
                && client.method_1569()
                && client.field_1755 == null
                && client.method_18506() == null
                && LocalPlayerEmoteRuntime.rotatesStationaryActor();
    }

    public static boolean consumeShift(int key, int action) {
        // Left and right shift get separate bits so each physical key is tracked on its own in
        // State.shiftKeys; any other key is left alone.
        int bit = key == GLFW.GLFW_KEY_LEFT_SHIFT ? 1
                : key == GLFW.GLFW_KEY_RIGHT_SHIFT ? 2
                : 0;
        if (bit == 0) {
            return false;
        }
        // Kept so feedback is shown only when this event actually flips the lock, not on repeats
        // or releases.
        boolean previous = STATE.shiftLocked;
        // The enabled flag only matters for a new press; releasing an already captured key is
        // still consumed even if the feature turned off meanwhile.
        boolean consumed = STATE.shift(bit, action,
                available() && LocalClientSettingsRuntime.preferenceEnabled("emotes.shift_lock"));
        // Any consumed shift event also clears the sneak binding so vanilla does not act on the
        // swallowed key.
        if (consumed) {
            clearSneak();
        }
        if (previous != STATE.shiftLocked) {
            EmoteWheelController.showShiftLockFeedback(class_310.method_1551(), STATE.shiftLocked);
        }
        return consumed;
    }

    public static boolean consumeRightClick(int action) {
        return STATE.rightClick(action,
                available() && LocalClientSettingsRuntime.preferenceEnabled("emotes.right_click_turn"));
    }

    public static void resetTurning() {
        STATE.resetTurning();
    }

    public static void reconcile() {
        STATE.reconcile(available(),
                LocalClientSettingsRuntime.preferenceEnabled("emotes.right_click_turn"),
                LocalClientSettingsRuntime.preferenceEnabled("emotes.shift_lock"));
        long window = class_310.method_1551().method_22683().method_4490();
        // Polling catches releases whose events never arrived; a zero poll result is fed back as
        // action 0 (GLFW_RELEASE) with enabled false, which can only clear the bit.
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == 0) {
            STATE.shift(1, 0, false);
        }
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == 0) {
            STATE.shift(2, 0, false);
        }
        // Same recovery for the right mouse button, which also clears rightTurning.
        if (GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == 0) {
            STATE.rightClick(0, false);
        }
    }

    public static void tick() {
        reconcile();
        if (!available()) {
            return;
        }
        if (LocalClientSettingsRuntime.preferenceEnabled("emotes.shift_lock")) {
            clearSneak();
        }
        EmoteOrbitCameraController camera = EmoteOrbitCameraController.instance();
        // Turning needs both an active orbit camera and either a held right click or the shift
        // lock.
        if (!camera.isActive() || !STATE.turning()) {
            return;
        }
        class_746 player = class_310.method_1551().field_1724;
        // Smooths from the player's current method_36454 value toward the camera yaw, scaled by
        // the rotate speed setting. The same heading is then written to method_36456, method_5847
        // and field_6283 so all three agree.
        float heading = CameraRelativeMovementController.smoothHeading(
                player.method_36454(), camera.yaw(),
                LocalClientSettingsRuntime.emoteRotateSpeedMultiplier());
        player.method_36456(heading);
        player.method_5847(heading);
        player.field_6283 = heading;
    }

    private static void clearSneak() {
        // Only acts when the field_1832 binding is bound to one of the shift keys; any other
        // binding is left untouched.
        class_304 key = class_310.method_1551().field_1690.field_1832;
        if (!NativeInput.matches(key, new NativeInput.KeyEvent(
                        GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0))
                && !NativeInput.matches(key, new NativeInput.KeyEvent(
                        GLFW.GLFW_KEY_RIGHT_SHIFT, 0, 0))) {
            return;
        }
        // Forces the binding up, then restores it only if method_1434 still reports it down
        // afterwards.
        key.method_23481(false);
        if (key.method_1434()) {
            key.method_23481(true);
        }
        while (key.method_1436()) {
            // Drain queued sneak clicks.
        }
    }

    /**
     * shiftKeys is a bitmask of captured shift keys (1 left, 2 right); rightCaptured marks a
     * captured right click; rightTurning lasts while that click is held; shiftLocked toggles on
     * each captured shift press.
     */
    static final class State {
        private int shiftKeys;
        private boolean rightCaptured;
        private boolean rightTurning;
        private boolean shiftLocked;

        /**
         * Returns whether the event is consumed. Worked example: a left press while enabled sets
         * shiftKeys=1 and locks. A repeat is consumed without toggling. The release clears the bit
         * and is consumed. The next press unlocks. A press while disabled is not captured.
         */
        boolean shift(int bit, int action, boolean enabled) {
            boolean captured = (shiftKeys & bit) != 0;
            if (action == GLFW.GLFW_RELEASE) {
                shiftKeys &= ~bit;
                return captured;
            }
            if (captured) {
                return true;
            }
            if (!enabled || action != GLFW.GLFW_PRESS) {
                return false;
            }
            shiftKeys |= bit;
            shiftLocked = !shiftLocked;
            return true;
        }

        /**
         * Mirrors shift, except that turning ends on release instead of toggling, and a release
         * reports whether the press had been captured.
         */
        boolean rightClick(int action, boolean enabled) {
            if (action == GLFW.GLFW_RELEASE) {
                boolean consumed = rightCaptured;
                rightCaptured = false;
                rightTurning = false;
                return consumed;
            }
            if (rightCaptured) {
                return true;
            }
            if (!enabled || action != GLFW.GLFW_PRESS) {
                return false;
            }
            rightCaptured = true;
            rightTurning = true;
            return true;
        }

        boolean turning() {
            return rightTurning || shiftLocked;
        }

        /**
         * Only clears turning flags; captured bits stay set so the later release is still
         * consumed.
         */
        void reconcile(boolean available, boolean rightEnabled, boolean shiftEnabled) {
            if (!available || !rightEnabled) {
                rightTurning = false;
            }
            if (!available || !shiftEnabled) {
                shiftLocked = false;
            }
        }

        void resetTurning() {
            rightTurning = false;
            shiftLocked = false;
        }
    }
}
