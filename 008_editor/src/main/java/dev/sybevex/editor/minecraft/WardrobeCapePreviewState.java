/*
 * Forces a player render state into a fixed, front-facing still pose for the cape preview: the
 * body turned 180 degrees, head rotations zeroed, cape shown with no flap or lean, and a fixed
 * elytra spread. applyEquipment then puts an elytra item on the chest for the ELYTRA view only.
 * The elytra item is created on first use and cached in a static field.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Objects;

import net.minecraft.class_1799;
import net.minecraft.class_1802;

/** Player render state for the cape preview. */
public final class WardrobeCapePreviewState {
    private static volatile class_1799 cachedElytraEquipment;

    private WardrobeCapePreviewState() {
    }

    public static void apply(PlayerRenderState state,
                             WardrobeCapePresentation.View view) {
        PlayerRenderState checkedState =
            Objects.requireNonNull(state, "state");
        WardrobeCapePresentation.View checkedView =
            Objects.requireNonNull(view, "view");

        // Turning the body 180 degrees with the head rotations at zero keeps the cape side facing
        // the viewer.
        checkedState.bodyRot = 180.0F;
        checkedState.yRot = 0.0F;
        checkedState.xRot = 0.0F;
        checkedState.isInvisible = false;
        checkedState.isInvisibleToPlayer = false;
        checkedState.showCape = true;
        checkedState.capeFlap = 0.0F;
        checkedState.capeLean = 0.0F;
        checkedState.capeLean2 = 0.0F;
        // Fixed Elytra pose, tilted by 15 degrees.
        checkedState.elytraRotX = 0.2617994F;
        checkedState.elytraRotY = 0.0F;
        // The negative Z mirrors the X tilt, giving the same 15 degree spread.
        checkedState.elytraRotZ = -0.2617994F;
        applyEquipment(checkedState, checkedView);
    }

    static void applyEquipment(PlayerRenderState checkedState,
                               WardrobeCapePresentation.View checkedView) {

        // Any view other than ELYTRA sets the chest to class_1799.field_8037, so an elytra from an
        // earlier frame does not persist.
        checkedState.chestItem =
            checkedView == WardrobeCapePresentation.View.ELYTRA
                ? elytraEquipment()
                : class_1799.field_8037;
    }

    private static class_1799 elytraEquipment() {
        // The cache is not locked, so two threads can each create an item at first use, and the
        // later write replaces the earlier one.
        if (cachedElytraEquipment != null) return cachedElytraEquipment;
        // Created once and reused for every preview frame.
        cachedElytraEquipment =
            new class_1799(class_1802.field_8833);
        return cachedElytraEquipment;
    }
}
