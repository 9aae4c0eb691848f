package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Objects;

import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.joml.Quaternionf;

/** Chooses and draws the cape model used for a player render state. */
public final class PlayerCapeRenderRuntime {
    /**
     * Both models are single shared instances, so every render changes the same object and must
     * reset it afterwards.
     */
    private static final NativeCapeModel SYBEVEX_CAPE =
            new NativeCapeModel(NativeCapeModel.createCapeLayer().method_32109());
    private static final NativeCapeModel BACK_ACCESSORY_CAPE = new BackAccessoryCapeModel();

    private PlayerCapeRenderRuntime() {
    }

    /** Returns the cape model to use, or the supplied model when no replacement applies. */
    public static class_3879 select(PlayerRenderState state, class_3879 suppliedModel) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(suppliedModel, "suppliedModel");
        // An applied cosmetic cape texture takes precedence over the emote-driven replacement.
        if (PlayerCapeTextureRuntime.usesSybevexCape(state)) {
            return BACK_ACCESSORY_CAPE;
        }
        // The emote replacement applies only when the neutral base is used and a pose is found for
        // the state.
        return PlayerAnimationRenderRegistry.usesNeutralBase(state)
                && PlayerAnimationRenderRegistry.find(state) != null
                ? SYBEVEX_CAPE
                : suppliedModel;
    }

    /**
     * Draws the replacement cape when one is selected. Returns false when the supplied model should be
     * rendered instead, and true when the replacement handled the cape, even if nothing was drawn.
     */
    public static boolean render(
            PlayerRenderState state,
            class_591<?> model,
            class_4587 poses,
            class_4597 buffers,
            int light) {
        class_3879 selected = select(state, model);
        // This is an identity check: select returns the supplied object itself when no replacement
        // applies.
        if (selected == model) {
            return false;
        }
        // Each of these cases suppresses the cape but still reports it as handled, so the supplied
        // model is not drawn either.
        if (state.isInvisible
                || state.isSpectator
                || !state.showCape
                || state.skin.comp_1627() == null
                || state.chestItem.method_31574(class_1802.field_8833)) {
            return true;
        }

        // The cast holds because select returns either one of the two NativeCapeModel instances or
        // the supplied model, which was ruled out above.
        NativeCapeModel cape = (NativeCapeModel) selected;
        poses.method_22903();
        try {
            PlayerBodyFeatureBridge.apply(state, poses);
            cape.setupAnim(state);
            FinalPlayerEmotePose.apply(cape, state);
            cape.method_60879(
                    poses,
                    buffers.getBuffer(class_1921.method_23572(state.skin.comp_1627())),
                    light,
                    class_4608.field_21444);
            PlayerCapeTextureRuntime.recordRemoteSubmission(state);
        } finally {
            PlayerPartTransformRegistry.clearAuthoritative(cape);
            PlayerPartTransformRegistry.clear(cape.field_3391);
            cape.resetPose();
            poses.method_22909();
        }
        return true;
    }

    private static final class BackAccessoryCapeModel extends NativeCapeModel {
        private BackAccessoryCapeModel() {
            super(NativeCapeModel.createCapeLayer().method_32109());
        }

        @Override
        public void setupAnim(PlayerRenderState state) {
            super.setupAnim(state);
            class_630 cape = field_3391.method_32086("cape");
            cape.method_41923();
            NativePlayerModels.rotate(cape, new Quaternionf()
                    // Tilt by 6 degrees about X inside a frame turned half around Y.
                    .rotateY(-(float) Math.PI)
                    .rotateX((float) Math.toRadians(6.0D))
                    .rotateY((float) Math.PI));
        }
    }
}
