/*
 * Turns an imported cosmetic and a map of player anchor transforms into a flat list of world-space
 * preview triangles. Every public entry point fills in defaults (identity anchors, identity
 * placement, static pose at 0 ms, arm posture from metadata, no side) and ends in one of two
 * private pipelines: a single-animation one and a two-animation transition one. Both pipelines
 * resolve root anchors through the shared anchor-policy state, ask the render planner for render
 * commands, optionally in reflected-X mode, and then expand each accepted command's mesh into
 * triangles. Rigid Transform anchors are first widened to AffineTransform, and effect locators
 * reuse the planner's node world transforms without building any geometry.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.cosmetic.api.CosmeticPlacement;
import dev.sybevex.cosmetic.api.MaterialDefinition;
import dev.sybevex.cosmetic.api.MeshData;
import dev.sybevex.cosmetic.api.RenderCommand;
import dev.sybevex.cosmetic.engine.CosmeticAnimationState;
import dev.sybevex.cosmetic.engine.CosmeticRenderPlanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Runs the compiled render planner and converts its commands into preview triangles. */
public final class CosmeticPreviewPlanner {
    /**
     * Produces the render commands and node world transforms; every planning and effect call
     * delegates to it.
     */
    private final CosmeticRenderPlanner renderPlanner;
    /**
     * Held by this planner across calls and consulted through resolve(cosmetic, playerAnchors) on
     * every plan and effect call; the two clear methods at the bottom reset it for one cosmetic or
     * for all of them.
     */
    private final AnchorTransformPolicyState anchorTransformPolicies = new AnchorTransformPolicyState();

    /**
     * Default wiring with a freshly constructed render planner.
     */
    public CosmeticPreviewPlanner() {
        this(new CosmeticRenderPlanner());
    }

    /**
     * Lets callers share or substitute a render planner; null is rejected here, at construction,
     * rather than on the first plan call.
     */
    public CosmeticPreviewPlanner(CosmeticRenderPlanner renderPlanner) {
        this.renderPlanner = Objects.requireNonNull(renderPlanner, "renderPlanner");
    }

    /**
     * Simplest entry: identity anchors and a static pose at 0 ms, with arm posture inferred from
     * metadata further down the rigid overload chain.
     */
    public PreviewGeometry plan(ImportedCosmetic cosmetic) {
        return plan(cosmetic, identityAnchors());
    }

    public PreviewGeometry planReflectedModelX(ImportedCosmetic cosmetic) {
        // Checked before the metadata read below, so a null cosmetic fails with the parameter name
        // instead of a bare NullPointerException.
        Objects.requireNonNull(cosmetic, "cosmetic");
        // Reflected-X version of the default preview: identity anchors and placement, static pose
        // at 0 ms, slim arms exactly when the metadata variant is SLIM, and no attachment
        // mirroring.
        return planReflectedModelX(
                cosmetic,
                identityAnchors(),
                CosmeticPlacement.identity(),
                CosmeticAnimationOption.staticPose(),
                0L,
                cosmetic.metadata().modelVariant() == CosmeticModelVariant.SLIM);
    }

    /** Rigid-transform overload at the static pose. */
    public PreviewGeometry plan(ImportedCosmetic cosmetic, Map<Identifier, Transform> playerAnchors) {
        return plan(cosmetic, playerAnchors, CosmeticAnimationOption.staticPose(), 0L);
    }

    /**
     * Affine counterpart at the static pose and 0 ms; arm posture is inferred from metadata by the
     * four-argument affine overload.
     */
    public PreviewGeometry planAffine(ImportedCosmetic cosmetic, Map<Identifier, AffineTransform> playerAnchors) {
        return planAffine(cosmetic, playerAnchors, CosmeticAnimationOption.staticPose(), 0L);
    }
    
    /** Rigid-transform overload at the static pose. */
    public PreviewGeometry plan(ImportedCosmetic cosmetic, Map<Identifier, Transform> playerAnchors, boolean wearerHasSlimArms) {
        return plan(cosmetic, playerAnchors, CosmeticAnimationOption.staticPose(), 0L, wearerHasSlimArms);
    }

    /**
     * Reflects the model at the static pose with identity placement; the seven-argument reflected
     * overload does the rigid-to-affine conversion.
     */
    public PreviewGeometry planReflectedModelX(
            ImportedCosmetic cosmetic,
            Map<Identifier, Transform> playerAnchors,
            boolean wearerHasSlimArms) {
        return planReflectedModelX(
                cosmetic,
                playerAnchors,
                CosmeticPlacement.identity(),
                CosmeticAnimationOption.staticPose(),
                0L,
                wearerHasSlimArms);
    }

    /**
     * Affine static-pose overload with the posture supplied by the caller instead of read from
     * metadata.
     */
    public PreviewGeometry planAffine(ImportedCosmetic cosmetic, Map<Identifier, AffineTransform> playerAnchors, boolean wearerHasSlimArms) {
        return planAffine(cosmetic, playerAnchors, CosmeticAnimationOption.staticPose(), 0L, wearerHasSlimArms);
    }

    /** Rigid-transform preview with identity anchors. */
    public PreviewGeometry plan(ImportedCosmetic cosmetic, CosmeticAnimationOption animation, long elapsedMillis) {
        return plan(cosmetic, identityAnchors(), animation, elapsedMillis);
    }

    public PreviewGeometry planReflectedModelX(
            ImportedCosmetic cosmetic,
            CosmeticAnimationOption animation,
            long elapsedMillis) {
        // Null check placed before the metadata read for the same reason as in the single-argument
        // reflected overload.
        Objects.requireNonNull(cosmetic, "cosmetic");
        return planReflectedModelX(
                cosmetic,
                identityAnchors(),
                CosmeticPlacement.identity(),
                animation,
                elapsedMillis,
                cosmetic.metadata().modelVariant() == CosmeticModelVariant.SLIM);
    }

    /** Convenience overload that infers arm posture from cosmetic metadata. */
    public PreviewGeometry plan(
            ImportedCosmetic cosmetic,
            Map<Identifier, Transform> playerAnchors,
            CosmeticAnimationOption animation,
            long elapsedMillis) {
        // Slim posture is chosen only when the metadata reports SLIM; every other variant selects
        // the classic posture.
        return plan(
                cosmetic,
                playerAnchors,
                animation,
                elapsedMillis,
                cosmetic.metadata().modelVariant() == CosmeticModelVariant.SLIM);
    }

    public PreviewGeometry planAffine(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption animation,
            long elapsedMillis) {
        // Same metadata rule for arm posture as the rigid four-argument overload.
        return planAffine(cosmetic, playerAnchors, animation, elapsedMillis,
                cosmetic.metadata().modelVariant() == CosmeticModelVariant.SLIM);
    }

    /** Rigid-transform preview with explicit model-posture selection. */
    public PreviewGeometry plan(
            ImportedCosmetic cosmetic,
            Map<Identifier, Transform> playerAnchors,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms) {
        // Adds identity instance placement; the rigid-to-affine conversion happens in the
        // six-argument rigid overload.
        return plan(
                cosmetic,
                playerAnchors,
                CosmeticPlacement.identity(),
                animation,
                elapsedMillis,
                wearerHasSlimArms);
    }

    public PreviewGeometry planAffine(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms) {
        return planAffine(
                cosmetic,
                playerAnchors,
                CosmeticPlacement.identity(),
                animation,
                elapsedMillis,
                wearerHasSlimArms);
    }

    /**
     * Lets callers pass a side; it is used only later, when geometry decides which nodes' commands
     * are kept.
     */
    public PreviewGeometry planAffine(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side) {
        return planAffine(
                cosmetic,
                playerAnchors,
                CosmeticPlacement.identity(),
                animation,
                elapsedMillis,
                wearerHasSlimArms,
                side);
    }

    /** Rigid-transform overload with an explicit instance adjustment. */
    public PreviewGeometry plan(
            ImportedCosmetic cosmetic,
            Map<Identifier, Transform> playerAnchors,
            CosmeticPlacement instanceAdjustment,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms) {
        // Checked here because the map is iterated before planAffineInternal can validate it.
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        // LinkedHashMap keeps the caller's iteration order, and a null anchor stays as a null
        // entry instead of being dropped, so the planner receives the same key set the caller
        // supplied.
        Map<Identifier, AffineTransform> affineAnchors = new LinkedHashMap<>();
        for (var entry : playerAnchors.entrySet()) {
            Transform anchor = entry.getValue();
            affineAnchors.put(entry.getKey(), anchor == null ? null : AffineTransform.from(anchor));
        }
        // Routes to the non-reflected affine pipeline with no side filter.
        return planAffine(
                cosmetic,
                affineAnchors,
                instanceAdjustment,
                animation,
                elapsedMillis,
                wearerHasSlimArms);
    }

    public PreviewGeometry planReflectedModelX(
            ImportedCosmetic cosmetic,
            Map<Identifier, Transform> playerAnchors,
            CosmeticPlacement instanceAdjustment,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms) {
        // Same rigid-to-affine conversion as the rigid plan overload above, including null values
        // kept as entries.
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        Map<Identifier, AffineTransform> affineAnchors = new LinkedHashMap<>();
        for (var entry : playerAnchors.entrySet()) {
            Transform anchor = entry.getValue();
            affineAnchors.put(entry.getKey(), anchor == null ? null : AffineTransform.from(anchor));
        }
        // Goes straight to the reflected pipeline with no side filter and attachment mirroring
        // off.
        return planAffineInternal(
                cosmetic,
                affineAnchors,
                instanceAdjustment,
                animation,
                elapsedMillis,
                wearerHasSlimArms,
                null,
                true,
                false);
    }

    public PreviewGeometry planAffine(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticPlacement instanceAdjustment,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms) {
        // A null side is passed through unchanged to the node filter in geometry.
        return planAffine(
                cosmetic,
                playerAnchors,
                instanceAdjustment,
                animation,
                elapsedMillis,
                wearerHasSlimArms,
                null);
    }

    public PreviewGeometry planAffine(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticPlacement instanceAdjustment,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side) {
        // Both reflection flags are false, so this is the plain, unreflected pipeline.
        return planAffineInternal(
                cosmetic,
                playerAnchors,
                instanceAdjustment,
                animation,
                elapsedMillis,
                wearerHasSlimArms,
                side,
                false,
                false);
    }

    public PreviewGeometry planAffineReflectedModelX(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side) {
        // Reflected pipeline with identity placement and attachment mirroring off.
        return planAffineReflectedModelX(
                cosmetic,
                playerAnchors,
                CosmeticPlacement.identity(),
                false,
                animation,
                elapsedMillis,
                wearerHasSlimArms,
                side);
    }

    /** Reflects the model about X, optionally mirroring the attachment as well. */
    public PreviewGeometry planReflectedModelX(ImportedCosmetic cosmetic, boolean mirrorAttachmentX) {
        Objects.requireNonNull(cosmetic, "cosmetic");
        // Identity anchors are widened to affine here because this path calls the affine reflected
        // overload directly, skipping the rigid conversion.
        Map<Identifier, AffineTransform> anchors = new LinkedHashMap<>();
        identityAnchors().forEach((id, transform) -> anchors.put(id, AffineTransform.from(transform)));
        return planAffineReflectedModelX(
                cosmetic,
                anchors,
                CosmeticPlacement.identity(),
                mirrorAttachmentX,
                CosmeticAnimationOption.staticPose(),
                0L,
                cosmetic.metadata().modelVariant() == CosmeticModelVariant.SLIM,
                null);
    }

    public PreviewGeometry planAffineReflectedModelX(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticPlacement instanceAdjustment,
            boolean mirrorAttachmentX,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side) {
        // Reflects the model and forwards the caller's attachment-mirroring choice to the planner.
        return planAffineInternal(
                cosmetic,
                playerAnchors,
                instanceAdjustment,
                animation,
                elapsedMillis,
                wearerHasSlimArms,
                side,
                true,
                mirrorAttachmentX);
    }

    private PreviewGeometry planAffineInternal(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticPlacement instanceAdjustment,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side,
            boolean reflectModelX,
            boolean mirrorAttachmentX) {
        // All inputs are validated before any planner work; an elapsedMillis of 0 is accepted,
        // while -1 throws.
        Objects.requireNonNull(cosmetic, "cosmetic");
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        Objects.requireNonNull(instanceAdjustment, "instanceAdjustment");
        Objects.requireNonNull(animation, "animation");
        if (elapsedMillis < 0L) {
            throw new IllegalArgumentException("Animation elapsed time must be non-negative");
        }
        // The fade length comes from the option's own transitionMillis, unlike transition
        // planning, which passes 0; the state is null when the option names no clip.
        CosmeticAnimationState animationState = animationState(cosmetic, animation, animation.transitionMillis());
        // Both the raw player anchors and these resolved root anchors are passed to the planner
        // below.
        var rootAnchors = anchorTransformPolicies.resolve(cosmetic, playerAnchors);
        // reflectModelX selects the planner entry point; mirrorAttachmentX reaches only the
        // reflected one, so it has no effect when reflectModelX is false.
        List<RenderCommand> commands = reflectModelX
                ? renderPlanner.planAffineReflectedModelX(
                        cosmetic.compiled(),
                        playerAnchors,
                        rootAnchors,
                        instanceAdjustment,
                        mirrorAttachmentX,
                        animationState,
                        elapsedMillis)
                : renderPlanner.planAffine(
                        cosmetic.compiled(),
                        playerAnchors,
                        rootAnchors,
                        instanceAdjustment,
                        animationState,
                        elapsedMillis);
        // The same reflectModelX flag drives X negation and the winding swap during triangle
        // expansion, so the planner's commands and the emitted vertices use the same convention.
        return geometry(cosmetic, commands, wearerHasSlimArms, side, reflectModelX);
    }

    /** Computes an effect locator's world transform without constructing triangles. */
    public AffineTransform effectTransformAffine(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            CosmeticEffects.Locator locator) {
        // Uses identity placement and no attachment mirroring.
        return effectTransformAffine(
                cosmetic,
                playerAnchors,
                CosmeticPlacement.identity(),
                false,
                animation,
                elapsedMillis,
                locator);
    }

    /** Computes an effect locator's world transform, optionally mirroring the attachment. */
    public AffineTransform effectTransformAffine(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticPlacement instanceAdjustment,
            boolean mirrorAttachmentX,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            CosmeticEffects.Locator locator) {
        // Validated up front because the planner call below uses every one of these inputs.
        Objects.requireNonNull(cosmetic, "cosmetic");
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        Objects.requireNonNull(animation, "animation");
        Objects.requireNonNull(locator, "locator");
        if (elapsedMillis < 0L) throw new IllegalArgumentException("Animation elapsed time must be non-negative");
        // Requests only per-node world transforms, passing a fixed true flag alongside the
        // caller's mirror choice, so no render commands or triangles are built.
        Map<Identifier, AffineTransform> nodes = renderPlanner.nodeWorldTransformsAffine(
                cosmetic.compiled(),
                playerAnchors,
                anchorTransformPolicies.resolve(cosmetic, playerAnchors),
                instanceAdjustment,
                true,
                mirrorAttachmentX,
                animationState(cosmetic, animation, animation.transitionMillis()),
                elapsedMillis);
        // A node missing from the map means the locator's target cannot be reached from the
        // supplied anchors, so this throws rather than returning null.
        AffineTransform target = nodes.get(locator.targetNodeId());
        if (target == null) {
            throw new IllegalArgumentException(
                    "Effect locator target is not reachable through the supplied player anchors");
        }
        // The locator's own rigid transform is widened to affine and combined with the target
        // node's world transform, target first; swapping the arguments would change the result.
        return AffineTransform.combine(target, AffineTransform.from(locator.transform()));
    }

    /** Plans geometry blended between two animations by the given progress. */
    public PreviewGeometry planAffineTransition(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption previousAnimation,
            long previousElapsedMillis,
            CosmeticAnimationOption currentAnimation,
            long currentElapsedMillis,
            double progress,
            boolean wearerHasSlimArms) {
        // Passes a null side, so no side-based node filtering applies.
        return planAffineTransition(
                cosmetic,
                playerAnchors,
                previousAnimation,
                previousElapsedMillis,
                currentAnimation,
                currentElapsedMillis,
                progress,
                wearerHasSlimArms,
                null);
    }

    public PreviewGeometry planAffineTransition(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption previousAnimation,
            long previousElapsedMillis,
            CosmeticAnimationOption currentAnimation,
            long currentElapsedMillis,
            double progress,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side) {
        // Unreflected transition with identity placement and no mirroring.
        return planAffineTransitionInternal(
                cosmetic,
                playerAnchors,
                previousAnimation,
                previousElapsedMillis,
                currentAnimation,
                currentElapsedMillis,
                progress,
                wearerHasSlimArms,
                side,
                CosmeticPlacement.identity(),
                false,
                false);
    }

    public PreviewGeometry planAffineTransitionReflectedModelX(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption previousAnimation,
            long previousElapsedMillis,
            CosmeticAnimationOption currentAnimation,
            long currentElapsedMillis,
            double progress,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side) {
        // Reflected transition with identity placement and attachment mirroring off.
        return planAffineTransitionReflectedModelX(
                cosmetic,
                playerAnchors,
                CosmeticPlacement.identity(),
                false,
                previousAnimation,
                previousElapsedMillis,
                currentAnimation,
                currentElapsedMillis,
                progress,
                wearerHasSlimArms,
                side);
    }

    public PreviewGeometry planAffineTransitionReflectedModelX(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticPlacement instanceAdjustment,
            boolean mirrorAttachmentX,
            CosmeticAnimationOption previousAnimation,
            long previousElapsedMillis,
            CosmeticAnimationOption currentAnimation,
            long currentElapsedMillis,
            double progress,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side) {
        // Reflected transition; the caller's placement and mirror choice are forwarded unchanged.
        return planAffineTransitionInternal(
                cosmetic,
                playerAnchors,
                previousAnimation,
                previousElapsedMillis,
                currentAnimation,
                currentElapsedMillis,
                progress,
                wearerHasSlimArms,
                side,
                instanceAdjustment,
                true,
                mirrorAttachmentX);
    }

    private PreviewGeometry planAffineTransitionInternal(
            ImportedCosmetic cosmetic,
            Map<Identifier, AffineTransform> playerAnchors,
            CosmeticAnimationOption previousAnimation,
            long previousElapsedMillis,
            CosmeticAnimationOption currentAnimation,
            long currentElapsedMillis,
            double progress,
            boolean wearerHasSlimArms,
            CosmeticSettings.Side side,
            CosmeticPlacement instanceAdjustment,
            boolean reflectModelX,
            boolean mirrorAttachmentX) {
        // Only the elapsed times are checked here; null animations are rejected inside
        // animationState, and progress is forwarded to the planner unchanged.
        if (previousElapsedMillis < 0L || currentElapsedMillis < 0L) {
            throw new IllegalArgumentException("Animation elapsed time must be non-negative");
        }
        // Both animation states are built with a fade of 0, unlike single-animation planning,
        // which uses transitionMillis; root anchors are resolved once, in whichever branch runs.
        List<RenderCommand> commands = reflectModelX
                ? renderPlanner.planAffineTransitionReflectedModelX(
                        cosmetic.compiled(),
                        playerAnchors,
                        anchorTransformPolicies.resolve(cosmetic, playerAnchors),
                        instanceAdjustment,
                        mirrorAttachmentX,
                        animationState(cosmetic, previousAnimation, 0L),
                        previousElapsedMillis,
                        animationState(cosmetic, currentAnimation, 0L),
                        currentElapsedMillis,
                        progress)
                : renderPlanner.planAffineTransition(
                            cosmetic.compiled(),
                            playerAnchors,
                            anchorTransformPolicies.resolve(cosmetic, playerAnchors),
                            instanceAdjustment,
                            animationState(cosmetic, previousAnimation, 0L),
                        previousElapsedMillis,
                        animationState(cosmetic, currentAnimation, 0L),
                        currentElapsedMillis,
                        progress);
        // Same triangle expansion as the single-animation pipeline, with the same reflection flag.
        return geometry(cosmetic, commands, wearerHasSlimArms, side, reflectModelX);
    }

    /**
     * Resets the stored anchor-policy state for one cosmetic only.
     */
    public void clearAnchorTransformPolicy(ImportedCosmetic cosmetic) {
        anchorTransformPolicies.clear(cosmetic);
    }

    /**
     * Resets the stored anchor-policy state for every cosmetic.
     */
    public void clearAnchorTransformPolicies() {
        anchorTransformPolicies.clear();
    }

    /**
     * Builds the engine animation state for an option, or returns null when the option names no
     * clip, so a clipless option reaches the planner as a null state.
     */
    private static CosmeticAnimationState animationState(
            ImportedCosmetic cosmetic,
            CosmeticAnimationOption animation,
            long fadeMillis) {
        Objects.requireNonNull(animation, "animation");
        return animation.clipId().map(clipId -> {
            // Rejects a clip that this cosmetic's definition does not declare, such as an option
            // taken from another cosmetic.
            if (!cosmetic.definition().animations().containsKey(clipId)) {
                throw new IllegalArgumentException(
                        "Animation option does not belong to cosmetic " + cosmetic.definition().id());
            }
            // The state starts at offset 0 and fadeMillis fills both fade arguments; the final
            // flag is true only for ONCE playback, so every other mode passes false.
            return new CosmeticAnimationState(
                    clipId,
                    0L,
                    animation.loopSpec(),
                    fadeMillis,
                    fadeMillis,
                    animation.playbackMode() == CosmeticAnimationOption.PlaybackMode.ONCE);
        }).orElse(null);
    }

    /**
     * Turns commands into triangles while filtering out nodes that do not match the wearer's arm
     * posture or the requested side.
     */
    private static PreviewGeometry geometry(ImportedCosmetic cosmetic,
                                            List<RenderCommand> commands,
                                            boolean wearerHasSlimArms,
                                            CosmeticSettings.Side side,
                                            boolean reflectModelX) {
        List<PreviewTriangle> triangles = new ArrayList<>();
        // Counts only commands that pass both filters, including ones whose mesh has no indices;
        // filtered-out commands add nothing to the count or the triangles.
        int matchingCommands = 0;
        for (RenderCommand command : commands) {
            if (!cosmetic.supportsPlayerModelForNode(command.nodeId(), wearerHasSlimArms)
                    || !cosmetic.supportsSettingsForNode(command.nodeId(), side)) {
                continue;
            }
            matchingCommands++;
            MeshData mesh = cosmetic.definition().meshes().get(command.meshId());
            MaterialDefinition material = cosmetic.definition().materials().get(command.materialId());
            // A surviving command must resolve to both a mesh and a material in the definition;
            // otherwise the whole preview aborts and no partial geometry is returned.
            if (mesh == null || material == null) {
                throw new IllegalStateException("Compiled cosmetic produced an unresolved render command");
            }
            appendTriangles(triangles, command, mesh, material, reflectModelX);
        }
        return new PreviewGeometry(triangles, matchingCommands);
    }

    /**
     * Expands one command's indexed mesh into triangles, applying the command's affine transform
     * to every vertex.
     */
    private static void appendTriangles(List<PreviewTriangle> output,
                                        RenderCommand command,
                                        MeshData mesh,
                                        MaterialDefinition material,
                                        boolean reflectModelX) {
        float[] positions = mesh.positions();
        float[] textureCoordinates = mesh.textureCoordinates();
        int[] indices = mesh.indices();
        // Reads three indices per triangle; an index array whose length is not a multiple of three
        // makes the last step read past the end and throw ArrayIndexOutOfBoundsException.
        for (int offset = 0; offset < indices.length; offset += 3) {
            // Reflection swaps winding order so faces keep pointing outward.
            int first = indices[offset];
            // Example: indices 0,1,2 are emitted as 0,1,2 normally and as 0,2,1 when reflected.
            int second = indices[offset + (reflectModelX ? 2 : 1)];
            int third = indices[offset + (reflectModelX ? 1 : 2)];
            // Each triangle carries the command's node id, material id and the material's texture,
            // and all three vertices share the command's transform.
            output.add(new PreviewTriangle(
                    command.nodeId(),
                    command.materialId(),
                    material.texture(),
                    vertex(first, positions, textureCoordinates, command.affineTransform(), reflectModelX),
                    vertex(second, positions, textureCoordinates, command.affineTransform(), reflectModelX),
                    vertex(third, positions, textureCoordinates, command.affineTransform(), reflectModelX)));
        }
    }

    private static PreviewVertex vertex(int index,
                                        float[] positions,
                                        float[] textureCoordinates,
                                        AffineTransform transform,
                                        boolean reflectModelX) {
        // Positions use a stride of three floats and texture coordinates a stride of two; for
        // example, index 4 reads positions 12 to 14 and UVs 8 and 9.
        int positionOffset = index * 3;
        int uvOffset = index * 2;
        // X is negated in the mesh's local space before the transform, so reflection is about the
        // model's X axis, not the world's.
        Vector3 local = new Vector3(
                reflectModelX ? -positions[positionOffset] : positions[positionOffset],
                positions[positionOffset + 1],
                positions[positionOffset + 2]);
        Vector3 world = transform.transformPoint(local);
        return new PreviewVertex(
                world.x(),
                world.y(),
                world.z(),
                textureCoordinates[uvOffset],
                textureCoordinates[uvOffset + 1]);
    }

    /**
     * Returns a fresh map on each call, so callers may modify it; it holds ten anchors, all set to
     * identity, in the insertion order shown.
     */
    private static Map<Identifier, Transform> identityAnchors() {
        Map<Identifier, Transform> anchors = new LinkedHashMap<>();
        anchors.put(CosmeticAnchors.ROOT, Transform.identity());
        anchors.put(CosmeticAnchors.HITBOX, Transform.identity());
        anchors.put(CosmeticAnchors.WAIST, Transform.identity());
        anchors.put(CosmeticAnchors.HEAD, Transform.identity());
        anchors.put(CosmeticAnchors.BODY, Transform.identity());
        anchors.put(CosmeticAnchors.BACK, Transform.identity());
        anchors.put(CosmeticAnchors.LEFT_ARM, Transform.identity());
        anchors.put(CosmeticAnchors.RIGHT_ARM, Transform.identity());
        anchors.put(CosmeticAnchors.LEFT_LEG, Transform.identity());
        anchors.put(CosmeticAnchors.RIGHT_LEG, Transform.identity());
        return anchors;
    }
}
