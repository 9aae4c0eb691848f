/*
 * Hooks class_312's input methods so that editor code can see the GLFW modifier bits of the
 * current mouse event and can take over right clicks, scrolling and turning. method_1601 runs
 * inside NativeInput.withMouseModifiers. After it writes field_1780, the event's modifiers are
 * stored, and later method_55793 calls are scoped with them. Right clicks, scroll and the player's
 * turn call go first to StationaryEmoteControls or EmoteOrbitCameraController, and either one can
 * swallow them.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.sybevex.editor.minecraft.EmoteOrbitCameraController;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.StationaryEmoteControls;

import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
abstract class MouseHandlerMixin {
    @Shadow
    @Final
    private class_310 field_1779;

    @Shadow
    private int field_1780;

    /**
     * Modifier bits of the button event that last wrote field_1780, or 0 when that write was
     * negative; only sybevex$scopeDragModifiers reads them.
     */
    @Unique private int sybevex$dragModifiers;

    @WrapMethod(method = "method_1601(JIII)V")
    private void sybevex$nativeModifiers(
        long window, int button, int action, int modifiers, Operation<Void> original) {
        NativeInput.withMouseModifiers(modifiers, () -> original.call(window, button, action, modifiers));
    }

    @Inject(
        method = "method_1601(JIII)V",
        at = @At(value = "FIELD", target = "Lnet/minecraft/class_312;field_1780:I", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER)
    )
    private void sybevex$captureDragModifiers(
        long window, int button, int action, int modifiers, CallbackInfo callback) {
        // Runs just after the write, so the test sees the new field_1780: a write of -1 stores 0,
        // and a write of 1 with modifiers 2 stores 2.
        sybevex$dragModifiers = field_1780 < 0 ? 0 : modifiers;
    }

    @WrapMethod(method = "method_55793()V")
    private void sybevex$scopeDragModifiers(Operation<Void> original) {
        // A negative field_1780 skips the scope, so method_55793 runs with no stored modifiers
        // attached.
        if (field_1780 < 0) {
            original.call();
        } else {
            NativeInput.withMouseModifiers(sybevex$dragModifiers, () -> original.call());
        }
    }

    @Inject(
        method = "method_1601(JIII)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void sybevex$consumeStationaryTurn(
        long window, int button, int action, int modifiers, CallbackInfo callback) {
        // Only right-button events on the client's own window are offered; when consumeRightClick
        // accepts one, cancelling at HEAD also skips the field_1780 write, so
        // sybevex$dragModifiers keeps its old value.
        if (window == field_1779.method_22683().method_4490()
            && button == GLFW.GLFW_MOUSE_BUTTON_RIGHT
            && StationaryEmoteControls.consumeRightClick(action)) {
            callback.cancel();
        }
    }

    @Inject(method = "method_1598(JDD)V", at = @At("HEAD"), cancellable = true)
    private void sybevex$consumeEmoteCameraScroll(
        long window, double ignoredHorizontalDelta, double verticalDelta, CallbackInfo callback) {
        // Scroll reaches the orbit camera only for the client window, while method_18506 and
        // field_1755 are null and field_1724 is set; consumeScroll's result decides whether
        // vanilla handling runs.
        if (window == field_1779.method_22683().method_4490()
            && field_1779.method_18506() == null
            && field_1779.field_1755 == null
            && field_1779.field_1724 != null
            && EmoteOrbitCameraController.instance().consumeScroll(verticalDelta)) {
            callback.cancel();
        }
    }

    @Redirect(
        method = "method_1606(D)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_746;method_5872(DD)V"
        )
    )
    private void sybevex$consumeEmoteOrbitTurn(class_746 player, double horizontalDelta, double verticalDelta) {
        // While the controller is active, both deltas go to it and the player's method_5872 is
        // never called.
        EmoteOrbitCameraController controller = EmoteOrbitCameraController.instance();
        if (controller.isActive()) {
            controller.consumeMouseTurn(horizontalDelta, verticalDelta);
        } else {
            player.method_5872(horizontalDelta, verticalDelta);
        }
    }
}
