/*
 * Routes keyboard input of class_309 through the editor before the original handling. Typed
 * characters reach method_25400 only when SybevexEditorFabric.allowOverlayCharacter permits them.
 * Key events at the head of method_1466 pass through a fixed chain in which the first consumer
 * cancels the original: SybevexTextInput, stationary-emote shift handling, arrow-key orbit nudges,
 * the key matched against field_1690.field_1824 for the camera snap, and finally Escape to stop an
 * emote.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.fabric.SybevexEditorFabric;
import dev.sybevex.editor.minecraft.SybevexTextInput;
import dev.sybevex.editor.minecraft.EmoteOrbitCameraController;
import dev.sybevex.editor.minecraft.EmoteWheelController;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.StationaryEmoteControls;

import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_364;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
abstract class KeyboardHandlerMixin {
    @Shadow
    private long field_1682;
    @Shadow
    private boolean field_1679;

    /**
     * Lets the overlay decide whether a typed character reaches the screen at all.
     */
    @WrapOperation(
            method = {"method_1458(Lnet/minecraft/class_364;II)V", "method_1473(Lnet/minecraft/class_364;CI)V"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_364;method_25400(CI)Z"
            )
    )
    private static boolean sybevex$routeOverlayCharacters(
            final class_364 listener,
            final char character,
            final int modifiers,
            final Operation<Boolean> characterTyped
    ) {
        final NativeInput.CharacterEvent event = new NativeInput.CharacterEvent(character, modifiers);
        // The overlay check runs first, so a rejected character never reaches method_25400 and the
        // wrapped call site sees false.
        return SybevexEditorFabric.allowOverlayCharacter((class_437) listener, event)
                && characterTyped.call(listener, character, modifiers);
    }

    @Inject(method = "method_1466(JIIII)V", at = @At("HEAD"), cancellable = true)
    private void sybevex$stopEmoteOnEscape(
            final long window,
            final int key,
            final int scanCode,
            final int action,
            final int modifiers,
            final CallbackInfo callback
    ) {
        final NativeInput.KeyEvent event = new NativeInput.KeyEvent(key, scanCode, modifiers);
        final class_310 minecraft = class_310.method_1551();
        // Own text input takes the key first and clears the pending debug-key state.
        if (SybevexTextInput.consumeKey(minecraft, window, action, event)) {
            // Both shadowed fields are reset before cancelling, so the original method never sees
            // this key in any form.
            field_1682 = -1L;
            field_1679 = false;
            callback.cancel();
            return;
        }
        // Shift handling applies only to events from the window returned by
        // method_22683().method_4490(); events from any other window skip it.
        if (window == minecraft.method_22683().method_4490()
                && StationaryEmoteControls.consumeShift(event.key(), action)) {
            callback.cancel();
            return;
        }
        // The arrow and snap checks respond only to press and repeat events; release events fall
        // through to the Escape check, which itself requires a press.
        if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
            if (window == minecraft.method_22683().method_4490() && minecraft.field_1755 == null) {
                // Each arrow key maps to a unit direction: LEFT gives horizontal -1 and vertical
                // 0, and UP gives horizontal 0 and vertical 1. Any other key gives 0 on both axes
                // and skips the nudge entirely.
                final double horizontal = event.key() == GLFW.GLFW_KEY_LEFT ? -1.0D
                        : event.key() == GLFW.GLFW_KEY_RIGHT ? 1.0D : 0.0D;
                final double vertical = event.key() == GLFW.GLFW_KEY_UP ? 1.0D
                        : event.key() == GLFW.GLFW_KEY_DOWN ? -1.0D : 0.0D;
                // The event is cancelled only when nudgeTarget returns true; otherwise it
                // continues down the chain.
                if ((horizontal != 0.0D || vertical != 0.0D)
                        && EmoteOrbitCameraController.instance().nudgeTarget(horizontal, vertical)) {
                    callback.cancel();
                    return;
                }
            }
            // Only a fresh press, not a repeat, can snap the camera, and the event is consumed
            // only when snapToOppositeSide returns true.
            if (action == GLFW.GLFW_PRESS && minecraft.field_1755 == null
                    && NativeInput.matches(minecraft.field_1690.field_1824, event)
                    && EmoteOrbitCameraController.instance().snapToOppositeSide()) {
                callback.cancel();
                return;
            }
        }
        // [SYBEVEX] Escape with no screen open stops the playing emote instead of reaching vanilla.
        if (action == GLFW.GLFW_PRESS
                && event.key() == GLFW.GLFW_KEY_ESCAPE
                && class_310.method_1551().field_1755 == null
                && EmoteWheelController.stopFromEscape()) {
            // When stopFromEscape returns false, the Escape press continues to the original
            // method.
            callback.cancel();
        }
    }
}
