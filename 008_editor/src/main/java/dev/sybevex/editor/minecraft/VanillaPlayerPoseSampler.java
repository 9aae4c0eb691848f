/*
 * Builds player render states for avatar previews from presets, the live player or skin variants,
 * and derives cosmetic anchor transforms from the native player model. sample(PlayerRenderState)
 * captures the root matrix of the visible state and of an idle neutral state under a separate id.
 * It combines the two with modelBasis into rootDelta, sets up the slim or wide model, and reads
 * the anchors. Preset previews advance a per-instance walk animation that remembers the preset and
 * whole tick it reached. States with the PRECISE rig profile and a registered pose take anchors
 * from PrecisePlayerMesh instead of model parts.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.compat.EntityRenderState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_8080;
import net.minecraft.class_8685;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Samples cosmetic anchor poses from the native player model for avatar previews.
 */
public final class VanillaPlayerPoseSampler {
    /**
     * 24/16 = 1.5; used by both samplePartMatrix and modelBasis so the two frames line up.
     */
    private static final double MODEL_ORIGIN_HEIGHT = 24.0D / 16.0D;
    /**
     * Shared by all samplers; each instance takes two ids, so the first gets -1 (preview) and -2
     * (neutral) and the next -3 and -4.
     */
    private static final AtomicInteger NEXT_GUI_ENTITY_ID = new AtomicInteger(-1);

    private final class_310 client;
    private final class_591<?> wideModel;
    private final class_591<?> slimModel;
    private final Supplier<class_8685> accountSkin;
    private final class_8080 walkAnimation = new class_8080();
    /** Preview identities are negative, counting down from -1. */
    private final int previewEntityId = NEXT_GUI_ENTITY_ID.getAndDecrement();
    /** Separate identity for the neutral root basis state. */
    private final int neutralRootEntityId = NEXT_GUI_ENTITY_ID.getAndDecrement();
    /**
     * Preset and whole tick the walk animation has reached; only applyVanillaWalkAnimation reads
     * or resets them.
     */
    private VanillaPlayerPreviewState sampledWalkState;
    private int sampledWalkTick;

    public VanillaPlayerPoseSampler(class_310 client) {
        this.client = Objects.requireNonNull(client, "client");
        this.wideModel = NativePlayerModels.create(
                client.method_31974().method_32072(class_5602.field_27577), false);
        this.slimModel = NativePlayerModels.create(
                client.method_31974().method_32072(class_5602.field_27581), true);
        this.accountSkin = SybevexSkinRuntime::accountSkin;
    }

    public SybevexPlayerPose sample(VanillaPlayerPreviewState previewState, float animationTicks) {
        return sample(sampleRenderState(previewState, animationTicks));
    }

    /**
     * Samples an existing avatar render state relative to a neutral idle root.
     */
    public SybevexPlayerPose sample(PlayerRenderState state) {
        Objects.requireNonNull(state, "state");
        preparePreviewState(state);

        // Picks slimModel when comp_1629 equals field_41122, otherwise wideModel.
        class_591<?> model = state.skin.comp_1629() == class_8685.class_7920.field_41122
                ? slimModel : wideModel;
        Matrix4f stateRoot = captureVanillaRoot(state);
        PlayerRenderState neutralState = neutralRootState(state, neutralRootEntityId);
        Matrix4f neutralRoot = captureVanillaRoot(neutralState);
        Matrix4f modelBasis = modelBasis();
        // rootDelta = B⁻¹·N⁻¹·S·B removes the neutral idle root from the state root and expresses
        // the difference in model space; when stateRoot equals neutralRoot it reduces to identity.
        Matrix4f rootDelta = new Matrix4f(modelBasis).invert()
                .mul(new Matrix4f(neutralRoot).invert())
                .mul(stateRoot)
                .mul(modelBasis);

        // Must run before sampling, because part matrices read the model's current part
        // transforms.
        NativePlayerModels.setup(model, state);
        return sampleModelPose(state, model, rootDelta);
    }

    public PlayerRenderState sampleRenderState(
            VanillaPlayerPreviewState previewState, float animationTicks) {
        return sampleRenderState(previewState, animationTicks, true);
    }

    public PlayerRenderState sampleLivePlayerRenderState(float animationTicks) {
        if (client.field_1724 == null) {
            throw new IllegalStateException("There is no local player to preview");
        }
        return sampleRenderState(VanillaPlayerPreviewState.LIVE_PLAYER, animationTicks, false);
    }

    public PlayerRenderState samplePlayerSkinRenderState(
            VanillaPlayerPreviewState previewState, float animationTicks) {
        return sampleRenderState(previewState, animationTicks, false);
    }

    public PlayerRenderState samplePlayerSkinRenderState(
            VanillaPlayerPreviewState previewState,
            float animationTicks,
            class_8685.class_7920 modelType) {
        PlayerRenderState state = sampleRenderState(previewState, animationTicks, false);
        state.skin = PreviewMannequinSkin.withPlayerBodyModel(state.skin, modelType);
        return state;
    }

    private PlayerRenderState sampleRenderState(
            VanillaPlayerPreviewState previewState,
            float animationTicks,
            boolean mannequinBody) {
        Objects.requireNonNull(previewState, "previewState");
        PlayerRenderState state = PreviewGroundingRuntime.mark(
                resolveState(previewState, animationTicks));
        // A live request without a player falls back here too, since resolveState substituted the
        // IDLE preset; such states get the preview id, wearer skin and walk animation.
        if (!previewState.isLivePlayer() || client.field_1724 == null) {
            state.id = previewEntityId;
            state.skin = PreviewMannequinSkin.wearerSource(
                    client.field_1724 == null ? null : client.field_1724.method_52814(), accountSkin);
            applyVanillaWalkAnimation(previewState, state, animationTicks);
        }
        preparePreviewState(state);
        // Applied last so it sees whichever skin the earlier steps chose.
        state.skin = PreviewMannequinSkin.forPreview(state.skin, mannequinBody);
        return state;
    }

    /**
     * Builds an idle preset with the visible state's age and skin under a separate identity,
     * used as the neutral root basis.
     */
    static PlayerRenderState neutralRootState(PlayerRenderState visibleState, int neutralEntityId) {
        PlayerRenderState visible = Objects.requireNonNull(visibleState, "visibleState");
        // The same id for both would let the neutral basis share identity with the visible state.
        if (neutralEntityId == visible.id) {
            throw new IllegalArgumentException(
                    "Neutral and visible preview identities must differ");
        }
        // Matching the visible age keeps the idle basis in time with the sampled state.
        PlayerRenderState neutral = VanillaPlayerPreviewState.IDLE.createPreset(visible.ageInTicks);
        neutral.id = neutralEntityId;
        // Reuse the visible skin so the same slim/wide model is chosen.
        neutral.skin = visible.skin;
        return neutral;
    }

    public PlayerRenderState sampleRenderState(
            VanillaPlayerPreviewState previewState,
            float animationTicks,
            class_8685.class_7920 modelType) {
        PlayerRenderState state = sampleRenderState(previewState, animationTicks);
        // Starts from the mannequin-body path, then replaces the body model with the requested
        // type.
        state.skin = PreviewMannequinSkin.withMannequinBody(
                state.skin, Objects.requireNonNull(modelType, "modelType"));
        return state;
    }

    public boolean hasLivePlayer() {
        return client.field_1724 != null;
    }

    private PlayerRenderState resolveState(
            VanillaPlayerPreviewState previewState, float animationTicks) {
        if (previewState.isLivePlayer() && client.field_1724 != null) {
            // The live state is extracted at the client's current partial tick, not at
            // animationTicks.
            float partialTick = client.method_60646().method_60637(false);
            EntityRenderState extracted = NativeRenderStates.extract(
                    client.method_1561(), client.field_1724, partialTick);
            if (extracted instanceof PlayerRenderState avatarState) {
                return avatarState;
            }
            throw new IllegalStateException(
                    "The local player did not produce an avatar render state");
        }
        // IDLE stands in when the live player is requested but absent.
        VanillaPlayerPreviewState effective =
                previewState.isLivePlayer() ? VanillaPlayerPreviewState.IDLE : previewState;
        return effective.createPreset(animationTicks);
    }

    /**
     * Advances the walk animation tick by tick up to the animation time, restarting when the
     * preset changes or the time goes back.
     */
    private void applyVanillaWalkAnimation(
            VanillaPlayerPreviewState previewState,
            PlayerRenderState state,
            float animationTicks) {
        float targetSpeed = previewState.walkAnimationTargetSpeed();
        // A non-positive target speed stops the animation and forgets progress, so the next
        // walking preset starts from tick 0.
        if (targetSpeed <= 0.0F) {
            sampledWalkState = null;
            sampledWalkTick = 0;
            NativeWalkAnimations.stop(walkAnimation);
            return;
        }

        // Example: animationTicks 3.7 gives wholeTick 3 and partial 0.7; starting from tick 1 this
        // steps twice with method_48568(targetSpeed, 0.4F).
        int wholeTick = Math.max(0, (int) Math.floor(animationTicks));
        // The animation only moves forward, so a new preset or an earlier time replays it from
        // zero.
        if (sampledWalkState != previewState || wholeTick < sampledWalkTick) {
            sampledWalkState = previewState;
            sampledWalkTick = 0;
            NativeWalkAnimations.stop(walkAnimation);
        }
        while (sampledWalkTick < wholeTick) {
            walkAnimation.method_48568(targetSpeed, 0.4F);
            sampledWalkTick++;
        }
        float partialTick = animationTicks - wholeTick;
        state.walkAnimationPos = walkAnimation.method_48572(partialTick);
        state.walkAnimationSpeed = walkAnimation.method_48570(partialTick);
    }

    private Matrix4f captureVanillaRoot(PlayerRenderState state) {
        // Clears preview flags before each capture so both root captures use the same settings.
        preparePreviewState(state);
        return NativeRenderStates.captureRoot(state);
    }

    private static void preparePreviewState(PlayerRenderState state) {
        state.nameTag = null;
        state.scoreText = null;
        // Previews render without a shadow.
        NativeRenderStates.suppressShadow(state);
        state.displayFireAnimation = false;
        state.isInvisible = false;
        state.isInvisibleToPlayer = false;
        state.isSpectator = false;
        state.appearsGlowing = false;
    }

    /**
     * Waist and back are offsets in the body's local frame (0.75 down; 0.125 down and 0.125 along
     * z), so they follow body rotation.
     */
    static SybevexPlayerPose sampleModelPose(class_591<?> model, Matrix4f rootDelta) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(rootDelta, "rootDelta");

        // Copied so the root anchor has its own matrix; samplePartMatrix writes into a new matrix
        // and leaves rootDelta unchanged.
        Matrix4f rootMatrix = new Matrix4f(rootDelta);
        Matrix4f bodyMatrix = samplePartMatrix(model, model.field_3391, rootDelta);
        Matrix4f waistMatrix = new Matrix4f(bodyMatrix).translate(0.0F, -0.75F, 0.0F);
        Matrix4f headMatrix = samplePartMatrix(model, model.field_3398, rootDelta);
        Matrix4f backMatrix = new Matrix4f(bodyMatrix).translate(0.0F, -0.125F, 0.125F);
        Matrix4f leftArmMatrix = samplePartMatrix(model, model.field_27433, rootDelta);
        Matrix4f rightArmMatrix = samplePartMatrix(model, model.field_3401, rootDelta);
        Matrix4f leftLegMatrix = samplePartMatrix(model, model.field_3397, rootDelta);
        Matrix4f rightLegMatrix = samplePartMatrix(model, model.field_3392, rootDelta);

        // Both maps hold the same keys in the same insertion order, with HITBOX fixed at identity.
        Map<Identifier, Transform> anchors = new LinkedHashMap<>();
        anchors.put(CosmeticAnchors.HITBOX, Transform.identity());
        anchors.put(CosmeticAnchors.ROOT, toTransform(rootMatrix));
        anchors.put(CosmeticAnchors.WAIST, toTransform(waistMatrix));
        anchors.put(CosmeticAnchors.HEAD, toTransform(headMatrix));
        anchors.put(CosmeticAnchors.BODY, toTransform(bodyMatrix));
        anchors.put(CosmeticAnchors.BACK, toTransform(backMatrix));
        anchors.put(CosmeticAnchors.LEFT_ARM, toTransform(leftArmMatrix));
        anchors.put(CosmeticAnchors.RIGHT_ARM, toTransform(rightArmMatrix));
        anchors.put(CosmeticAnchors.LEFT_LEG, toTransform(leftLegMatrix));
        anchors.put(CosmeticAnchors.RIGHT_LEG, toTransform(rightLegMatrix));

        Map<Identifier, AffineTransform> affineAnchors = new LinkedHashMap<>();
        affineAnchors.put(CosmeticAnchors.HITBOX, AffineTransform.identity());
        affineAnchors.put(CosmeticAnchors.ROOT, toAffine(rootMatrix));
        affineAnchors.put(CosmeticAnchors.WAIST, toAffine(waistMatrix));
        affineAnchors.put(CosmeticAnchors.HEAD, toAffine(headMatrix));
        affineAnchors.put(CosmeticAnchors.BODY, toAffine(bodyMatrix));
        affineAnchors.put(CosmeticAnchors.BACK, toAffine(backMatrix));
        affineAnchors.put(CosmeticAnchors.LEFT_ARM, toAffine(leftArmMatrix));
        affineAnchors.put(CosmeticAnchors.RIGHT_ARM, toAffine(rightArmMatrix));
        affineAnchors.put(CosmeticAnchors.LEFT_LEG, toAffine(leftLegMatrix));
        affineAnchors.put(CosmeticAnchors.RIGHT_LEG, toAffine(rightLegMatrix));

        return SybevexPlayerPreview.poseAffine(anchors, affineAnchors);
    }


    static SybevexPlayerPose sampleModelPose(
            PlayerRenderState state, class_591<?> model, Matrix4f rootDelta) {
        Objects.requireNonNull(state, "state");
        // Any rig other than PRECISE, or a PRECISE rig without a registered pose, falls back to
        // model-part sampling.
        if (PlayerAnimationRenderRegistry.findRigProfile(state) != EmoteRigProfile.PRECISE) {
            return sampleModelPose(model, rootDelta);
        }
        Pose pose = PlayerAnimationRenderRegistry.find(state);
        if (pose == null) {
            return sampleModelPose(model, rootDelta);
        }
        Map<Identifier, Matrix4f> matrices =
                PrecisePlayerMesh.attachmentMatrices(pose, rootDelta);
        Map<Identifier, Transform> anchors = new LinkedHashMap<>();
        Map<Identifier, AffineTransform> affineAnchors = new LinkedHashMap<>();
        anchors.put(CosmeticAnchors.HITBOX, Transform.identity());
        affineAnchors.put(CosmeticAnchors.HITBOX, AffineTransform.identity());
        // Anchors come from whatever keys the mesh returns; a HITBOX entry there would replace the
        // identity inserted first.
        matrices.forEach((anchor, matrix) -> {
            anchors.put(anchor, toTransform(matrix));
            affineAnchors.put(anchor, toAffine(matrix));
        });
        return SybevexPlayerPreview.poseAffine(anchors, affineAnchors);
    }

    /**
     * Mirrors modelBasis (raise 1.5, flip y), applies the root and part transforms, then flips y
     * back. The result is rootDelta times that stack matrix, stored in a new matrix.
     */
    private static Matrix4f samplePartMatrix(class_591<?> model, class_630 part, Matrix4f rootDelta) {
        class_4587 stack = new class_4587();
        stack.method_22904(0.0D, MODEL_ORIGIN_HEIGHT, 0.0D);
        stack.method_22905(1.0F, -1.0F, 1.0F);
        PlayerPartTransformRegistry.translateAndRotate(NativePlayerModels.root(model), stack);
        PlayerPartTransformRegistry.translateAndRotate(part, stack);
        stack.method_22905(1.0F, -1.0F, 1.0F);
        return rootDelta.mul(stack.method_23760().method_23761(), new Matrix4f());
    }

    /**
     * Uses the translation column as origin and the three basis columns as axes, keeping any scale
     * or shear.
     */
    private static AffineTransform toAffine(Matrix4f matrix) {
        return AffineTransform.fromBasis(
                new Vector3(matrix.m30(), matrix.m31(), matrix.m32()),
                new Vector3(matrix.m00(), matrix.m01(), matrix.m02()),
                new Vector3(matrix.m10(), matrix.m11(), matrix.m12()),
                new Vector3(matrix.m20(), matrix.m21(), matrix.m22())
        );
    }

    private static Transform toTransform(Matrix4f matrix) {
        Vector3f translation = matrix.getTranslation(new Vector3f());
        Vector3f scale = matrix.getScale(new Vector3f());
        // The unnormalized variant tolerates scale in the basis columns, so scaled parts still
        // yield a rotation.
        Quaternionf rotation = matrix.getUnnormalizedRotation(new Quaternionf());
        return new Transform(
                new Vector3(translation.x(), translation.y(), translation.z()),
                new Quaternion(rotation.x(), rotation.y(), rotation.z(), rotation.w()),
                new Vector3(scale.x(), scale.y(), scale.z())
        );
    }

    /**
     * Same first two steps as the stack in samplePartMatrix; sample uses it to convert root
     * matrices into model space and back.
     */
    private static Matrix4f modelBasis() {
        return new Matrix4f()
                .translate(0.0F, (float) MODEL_ORIGIN_HEIGHT, 0.0F)
                .scale(1.0F, -1.0F, 1.0F);
    }
}
