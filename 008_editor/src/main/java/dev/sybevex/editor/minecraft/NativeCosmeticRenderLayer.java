/*
 * Draws cosmetic geometry on player avatars as a render feature layer. The render callback turns
 * the player into a PlayerRenderState, skips blocked users and PRECISE-rig avatars, then asks
 * resolve for a Submission, hands its geometry to NativePreparedGeometryRenderer and records the
 * submission. resolve tries five sources in a fixed order and keeps the first non-empty one, so
 * any preview beats equipment. Two static flags let each automation diagnostic message appear at
 * most once.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;

/**
 * Player feature layer that resolves the prepared cosmetic geometry for an
 * avatar (previews first, then local or remote equipment) and submits it
 * together with the avatar.
 */
public final class NativeCosmeticRenderLayer
        extends class_3887<class_742, class_591<class_742>> {

    private static final System.Logger LOGGER =
            System.getLogger("Sybevex/CosmeticRendering");
    /**
     * Read once at class load: true when the variable is "1" or "true" in any letter case.
     */
    private static final boolean AUTOMATION_DIAGNOSTICS =
            "1".equals(System.getenv("SYBEVEX_ENABLE_TEST_FUNCTIONS"))
            || "true".equalsIgnoreCase(System.getenv("SYBEVEX_ENABLE_TEST_FUNCTIONS"));
    /**
     * Set on first use and never cleared, so each diagnostic message is logged at most once per
     * process.
     */
    private static boolean automationSubmitLogged;
    private static boolean automationRouteLogged;

    public NativeCosmeticRenderLayer(
            class_3883<class_742, class_591<class_742>> renderer) {
        super(renderer);
    }

    @Override
    public void method_4199(
            class_4587 poseStack,
            class_4597 collector,
            int packedLight,
            class_742 player,
            float walk,
            float speed,
            float partialTick,
            float age,
            float yRot,
            float xRot) {
        PlayerRenderState state = NativeRenderStates.player(player);
        // Blocked users are dropped before resolve runs, so they get no cosmetics and trigger no
        // diagnostics.
        if (SybevexBlockedUsers.contains(AvatarRenderIdentityRuntime.playerId(state))) {
            return;
        }
        // Avatars using the PRECISE rig profile get no geometry from this layer.
        if (PlayerAnimationRenderRegistry.findRigProfile(state)
                == EmoteRigProfile.PRECISE) {
            return;
        }
        // The model from the inherited method_17165 goes to the lookups as the posed player model.
        Submission submission = resolve(state, method_17165());
        if (submission == null) {
            return;
        }
        NativePreparedGeometryRenderer.submitModel(
                poseStack, collector, packedLight, submission.renderData());
        // Runs only after submitModel returns, so a failed submission is not recorded.
        submission.recordSubmitted(state);
    }

    static Submission resolve(PlayerRenderState state, class_591<?> posedPlayerModel) {
        class_310 minecraft = class_310.method_1551();
        if (AUTOMATION_DIAGNOSTICS && !automationSubmitLogged) {
            automationSubmitLogged = true;
            LOGGER.log(System.Logger.Level.INFO,
                    "Automation cosmetic layer invoked stateId={0} localId={1} spectator={2}",
                    state.id,
                    minecraft.field_1724 == null ? null : minecraft.field_1724.method_5628(),
                    state.isSpectator);
        }
        // The log text calls field_1724's id localId; when that avatar is a replay viewer, nothing
        // is drawn.
        if (minecraft.field_1724 != null
                && state.id == minecraft.field_1724.method_5628()
                && LocalEquippedCosmeticRuntime.isReplayViewer(minecraft.field_1724)) {
            return null;
        }
        // Same exclusion, applied to whatever identity the render state resolves to.
        if (LocalEquippedCosmeticRuntime.isReplayViewer(
                AvatarRenderIdentityRuntime.find(state))) {
            return null;
        }
        // renderSource only feeds the route log; it tracks which lookup produced the geometry.
        String renderSource = "native_preview";
        NativeCosmeticRenderData renderData =
                nonEmptyOrNull(NativeCosmeticPreviewRegistry.find(state));
        if (renderData == null) {
            renderSource = "wardrobe_actor_preview";
            renderData = nonEmptyOrNull(WardrobeActorCosmeticPreviewRuntime.find(
                    state, posedPlayerModel));
        }
        // Ends true only if geometry came from RemotePlayerCosmeticRuntime. For example, a null
        // remote preview sets it false, and a local equipment hit then leaves it false.
        boolean trackedServerCosmetic = false;
        if (renderData == null) {
            renderSource = "remote_preview";
            renderData = nonEmptyOrNull(RemotePlayerCosmeticRuntime.findPreview(
                    state, posedPlayerModel));
            trackedServerCosmetic = renderData != null;
        }
        if (renderData == null) {
            renderSource = "local_equipment";
            renderData = nonEmptyOrNull(LocalEquippedCosmeticRuntime.find(
                    state, posedPlayerModel));
        }
        if (renderData == null) {
            renderSource = "remote_equipment";
            renderData = nonEmptyOrNull(RemotePlayerCosmeticRuntime.find(
                    state, posedPlayerModel));
            trackedServerCosmetic = renderData != null;
        }
        if (renderData == null) {
            return null;
        }
        // Route logging covers only field_1724's own avatar, so remote players never use up the
        // one-shot flag.
        if (AUTOMATION_DIAGNOSTICS
                && !automationRouteLogged
                && minecraft.field_1724 != null
                && state.id == minecraft.field_1724.method_5628()) {
            automationRouteLogged = true;
            LOGGER.log(System.Logger.Level.INFO,
                    "Automation render route source={0} triangles={1}",
                    renderSource,
                    renderData.triangleCount());
        }
        return new Submission(renderData, trackedServerCosmetic);
    }

    /**
     * An empty result counts as missing, so resolve falls through to the next source instead of
     * stopping on empty geometry.
     */
    static NativeCosmeticRenderData nonEmptyOrNull(NativeCosmeticRenderData renderData) {
        return renderData == null || renderData.isEmpty() ? null : renderData;
    }

    record Submission(
            NativeCosmeticRenderData renderData,
            boolean trackedServerCosmetic
    ) {

        /**
         * Submissions always carry geometry; resolve filters through nonEmptyOrNull first, so it
         * never reaches this throw.
         */
        Submission {
            if (renderData == null || renderData.isEmpty()) {
                throw new IllegalArgumentException(
                        "Cosmetic render submission must contain geometry");
            }
        }

        void recordSubmitted(PlayerRenderState state) {
            // Only remote preview or remote equipment submissions are reported back; a state with
            // no player UUID is skipped.
            if (!trackedServerCosmetic) {
                return;
            }
            UUID playerId = AvatarRenderIdentityRuntime.playerId(state);
            if (playerId != null) {
                RemotePlayerCosmeticRuntime.recordSubmitted(playerId);
            }
        }
    }
}
