/*
 * Turns a compiled cosmetic node hierarchy, plus caller-supplied anchor transforms, into render
 * commands for mesh nodes, or into a map of node world transforms. The public overloads fill in
 * defaults such as identity placement, no root anchors and no reflection. They sample one
 * animation state, or blend two, into a Pose and then reach resolveAffineTransforms. That method
 * walks orderedNodes and composes each node's world transform from its resolved parent. Time comes
 * only from the nowMillis arguments. The sampler is the only instance state, so each call works
 * only on its own arguments.
 */
package dev.sybevex.cosmetic.engine;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.Pose;
import dev.sybevex.animation.engine.BlendWeights;
import dev.sybevex.animation.engine.ClipSampler;
import dev.sybevex.animation.engine.TimelineMath;
import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticDefinition;
import dev.sybevex.cosmetic.api.CosmeticNode;
import dev.sybevex.cosmetic.api.CosmeticPlacement;
import dev.sybevex.cosmetic.api.MeshData;
import dev.sybevex.cosmetic.api.RenderCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Converts a compiled hierarchy and current player-anchor transforms into draw commands.
 * All ordinary APIs sample supplied pose and animation state explicitly; no internal clock is read.
 */
public final class CosmeticRenderPlanner {
    /**
     * Used only by sampleAnimation to read a clip at a timeline position; fixed for the planner's
     * lifetime.
     */
    private final ClipSampler sampler;

    public CosmeticRenderPlanner() { this(new ClipSampler()); }

    /**
     * Rejects a null sampler here, so sampleAnimation never has to check it.
     */
    public CosmeticRenderPlanner(ClipSampler sampler) { this.sampler = Objects.requireNonNull(sampler, "sampler"); }

    public List<RenderCommand> plan(CompiledCosmetic compiled, Map<Identifier, Transform> playerAnchors,
                                    CosmeticAnimationState animationState, long nowMillis) {
        // The identity placement makes requireSingleAdjustmentAnchor return at once, so
        // hierarchies with several anchors are accepted on this path.
        return plan(compiled, playerAnchors, CosmeticPlacement.identity(), animationState, nowMillis);
    }

    public List<RenderCommand> planAffine(CompiledCosmetic compiled,
                                          Map<Identifier, AffineTransform> playerAnchors,
                                          CosmeticAnimationState animationState, long nowMillis) {
        return planAffine(compiled, playerAnchors, CosmeticPlacement.identity(), animationState, nowMillis);
    }

    public List<RenderCommand> plan(CompiledCosmetic compiled, Map<Identifier, Transform> playerAnchors,
                                    CosmeticPlacement instanceAdjustment,
                                    CosmeticAnimationState animationState, long nowMillis) {
        // Checked here because the loop below reads the map before the affine overload performs
        // its own checks.
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        // Builds a new map, so the caller's map of Transform anchors is only read, never changed.
        Map<Identifier, AffineTransform> affineAnchors = new HashMap<Identifier, AffineTransform>();
        for (Map.Entry<Identifier, Transform> entry : playerAnchors.entrySet()) {
            Transform anchor = entry.getValue();
            // A null anchor stays null, and the later lookup treats it like a missing key: roots
            // naming that anchor, and their subtrees, produce no commands.
            affineAnchors.put(entry.getKey(), anchor == null ? null : AffineTransform.from(anchor));
        }
        return planAffine(compiled, affineAnchors, instanceAdjustment, animationState, nowMillis);
    }

    public List<RenderCommand> planAffine(CompiledCosmetic compiled,
                                          Map<Identifier, AffineTransform> playerAnchors,
                                          CosmeticPlacement instanceAdjustment,
                                          CosmeticAnimationState animationState, long nowMillis) {
        // With no root anchors, every root is placed by the player anchor its node names.
        return planAffine(compiled, playerAnchors, Collections.<Identifier, AffineTransform>emptyMap(),
                instanceAdjustment, animationState, nowMillis);
    }

    /**
     * Overload with per-root anchors keyed by root node id; a root anchor takes precedence over the
     * player anchor named by the node.
     */
    public List<RenderCommand> planAffine(CompiledCosmetic compiled,
                                          Map<Identifier, AffineTransform> playerAnchors,
                                          Map<Identifier, AffineTransform> rootAnchors,
                                          CosmeticPlacement instanceAdjustment,
                                          CosmeticAnimationState animationState, long nowMillis) {
        Objects.requireNonNull(compiled, "compiled");
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        Objects.requireNonNull(rootAnchors, "rootAnchors");
        Objects.requireNonNull(instanceAdjustment, "instanceAdjustment");
        CosmeticDefinition definition = compiled.definition();
        // A null animation state yields an empty pose, so every node renders at its local
        // transform.
        Pose animationPose = sampleAnimation(definition, animationState, nowMillis);
        return planAffinePose(compiled, playerAnchors, rootAnchors, instanceAdjustment, animationPose, false, false);
    }

    /**
     * Left/right convention adapter. Placement, local and animation transforms are mirrored across
     * model X; the source definition is not mutated.
     */
    public List<RenderCommand> planAffineReflectedModelX(CompiledCosmetic compiled,
                                                          Map<Identifier, AffineTransform> playerAnchors,
                                                          CosmeticPlacement instanceAdjustment,
                                                          CosmeticAnimationState animationState, long nowMillis) {
        // With mirrorAttachmentX false, only placement, local and animation transforms are
        // reflected; the anchor frame is used as given.
        return planAffineReflectedModelX(compiled, playerAnchors, instanceAdjustment, false, animationState, nowMillis);
    }

    public List<RenderCommand> planAffineReflectedModelX(CompiledCosmetic compiled,
                                                          Map<Identifier, AffineTransform> playerAnchors,
                                                          CosmeticPlacement instanceAdjustment,
                                                          boolean mirrorAttachmentX,
                                                          CosmeticAnimationState animationState, long nowMillis) {
        // An empty root-anchor map means only player anchors place the roots.
        return planAffineReflectedModelX(compiled, playerAnchors, Collections.<Identifier, AffineTransform>emptyMap(),
                instanceAdjustment, mirrorAttachmentX, animationState, nowMillis);
    }

    /** Reflects the model across X; {@code mirrorAttachmentX} additionally reflects each root attachment. */
    public List<RenderCommand> planAffineReflectedModelX(CompiledCosmetic compiled,
                                                          Map<Identifier, AffineTransform> playerAnchors,
                                                          Map<Identifier, AffineTransform> rootAnchors,
                                                          CosmeticPlacement instanceAdjustment,
                                                          boolean mirrorAttachmentX,
                                                          CosmeticAnimationState animationState, long nowMillis) {
        Objects.requireNonNull(compiled, "compiled");
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        Objects.requireNonNull(rootAnchors, "rootAnchors");
        Objects.requireNonNull(instanceAdjustment, "instanceAdjustment");
        CosmeticDefinition definition = compiled.definition();
        Pose animationPose = sampleAnimation(definition, animationState, nowMillis);
        // Passing true for reflectModelX routes every placement, local and animation transform
        // through reflectAcrossX.
        return planAffinePose(compiled, playerAnchors, rootAnchors, instanceAdjustment, animationPose, true, mirrorAttachmentX);
    }

    /**
     * Returns world transforms for every resolved node, including nodes without meshes; nodes
     * whose root had no anchor are absent from the map.
     */
    public Map<Identifier, AffineTransform> nodeWorldTransformsAffine(CompiledCosmetic compiled,
                                                                      Map<Identifier, AffineTransform> playerAnchors,
                                                                      CosmeticPlacement instanceAdjustment,
                                                                      CosmeticAnimationState animationState,
                                                                      long nowMillis) {
        return nodeWorldTransformsAffine(compiled, playerAnchors, instanceAdjustment, false, false, animationState, nowMillis);
    }

    public Map<Identifier, AffineTransform> nodeWorldTransformsAffine(CompiledCosmetic compiled,
                                                                      Map<Identifier, AffineTransform> playerAnchors,
                                                                      CosmeticPlacement instanceAdjustment,
                                                                      boolean reflectModelX,
                                                                      boolean mirrorAttachmentX,
                                                                      CosmeticAnimationState animationState,
                                                                      long nowMillis) {
        return nodeWorldTransformsAffine(compiled, playerAnchors, Collections.<Identifier, AffineTransform>emptyMap(),
                instanceAdjustment, reflectModelX, mirrorAttachmentX, animationState, nowMillis);
    }

    public Map<Identifier, AffineTransform> nodeWorldTransformsAffine(CompiledCosmetic compiled,
                                                                      Map<Identifier, AffineTransform> playerAnchors,
                                                                      Map<Identifier, AffineTransform> rootAnchors,
                                                                      CosmeticPlacement instanceAdjustment,
                                                                      boolean reflectModelX,
                                                                      boolean mirrorAttachmentX,
                                                                      CosmeticAnimationState animationState,
                                                                      long nowMillis) {
        Objects.requireNonNull(compiled, "compiled");
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        Objects.requireNonNull(rootAnchors, "rootAnchors");
        Objects.requireNonNull(instanceAdjustment, "instanceAdjustment");
        CosmeticDefinition definition = compiled.definition();
        Pose animationPose = sampleAnimation(definition, animationState, nowMillis);
        // Copied into a fresh map and wrapped read-only, so the result cannot be changed by the
        // caller.
        return Collections.unmodifiableMap(new HashMap<Identifier, AffineTransform>(
                resolveAffineTransforms(compiled, playerAnchors, rootAnchors, instanceAdjustment, animationPose,
                        reflectModelX, mirrorAttachmentX)));
    }

    /** Blends the poses of two animation states; {@code progress} must be from 0 through 1. */
    public List<RenderCommand> planAffineTransition(CompiledCosmetic compiled,
                                                    Map<Identifier, AffineTransform> playerAnchors,
                                                    CosmeticPlacement instanceAdjustment,
                                                    CosmeticAnimationState previousState, long previousNowMillis,
                                                    CosmeticAnimationState currentState, long currentNowMillis,
                                                    double progress) {
        // Same as the root-anchor overload with no per-root anchors.
        return planAffineTransition(compiled, playerAnchors, Collections.<Identifier, AffineTransform>emptyMap(),
                instanceAdjustment, previousState, previousNowMillis, currentState, currentNowMillis, progress);
    }

    public List<RenderCommand> planAffineTransition(CompiledCosmetic compiled,
                                                    Map<Identifier, AffineTransform> playerAnchors,
                                                    Map<Identifier, AffineTransform> rootAnchors,
                                                    CosmeticPlacement instanceAdjustment,
                                                    CosmeticAnimationState previousState, long previousNowMillis,
                                                    CosmeticAnimationState currentState, long currentNowMillis,
                                                    double progress) {
        // The two false flags select no model reflection and no attachment mirroring.
        return transition(compiled, playerAnchors, rootAnchors, instanceAdjustment, false, false,
                previousState, previousNowMillis, currentState, currentNowMillis, progress);
    }

    public List<RenderCommand> planAffineTransitionReflectedModelX(CompiledCosmetic compiled,
                                                                    Map<Identifier, AffineTransform> playerAnchors,
                                                                    CosmeticPlacement instanceAdjustment,
                                                                    CosmeticAnimationState previousState, long previousNowMillis,
                                                                    CosmeticAnimationState currentState, long currentNowMillis,
                                                                    double progress) {
        // Defaults mirrorAttachmentX to false, so only model-side transforms are reflected.
        return planAffineTransitionReflectedModelX(compiled, playerAnchors, instanceAdjustment, false,
                previousState, previousNowMillis, currentState, currentNowMillis, progress);
    }

    public List<RenderCommand> planAffineTransitionReflectedModelX(CompiledCosmetic compiled,
                                                                    Map<Identifier, AffineTransform> playerAnchors,
                                                                    CosmeticPlacement instanceAdjustment,
                                                                    boolean mirrorAttachmentX,
                                                                    CosmeticAnimationState previousState, long previousNowMillis,
                                                                    CosmeticAnimationState currentState, long currentNowMillis,
                                                                    double progress) {
        return planAffineTransitionReflectedModelX(compiled, playerAnchors,
                Collections.<Identifier, AffineTransform>emptyMap(), instanceAdjustment, mirrorAttachmentX,
                previousState, previousNowMillis, currentState, currentNowMillis, progress);
    }

    public List<RenderCommand> planAffineTransitionReflectedModelX(CompiledCosmetic compiled,
                                                                    Map<Identifier, AffineTransform> playerAnchors,
                                                                    Map<Identifier, AffineTransform> rootAnchors,
                                                                    CosmeticPlacement instanceAdjustment,
                                                                    boolean mirrorAttachmentX,
                                                                    CosmeticAnimationState previousState, long previousNowMillis,
                                                                    CosmeticAnimationState currentState, long currentNowMillis,
                                                                    double progress) {
        // The true flag reflects model-side transforms across X during the blend.
        return transition(compiled, playerAnchors, rootAnchors, instanceAdjustment, true, mirrorAttachmentX,
                previousState, previousNowMillis, currentState, currentNowMillis, progress);
    }

    private List<RenderCommand> transition(CompiledCosmetic compiled,
                                           Map<Identifier, AffineTransform> playerAnchors,
                                           Map<Identifier, AffineTransform> rootAnchors,
                                           CosmeticPlacement instanceAdjustment,
                                           boolean reflectModelX,
                                           boolean mirrorAttachmentX,
                                           CosmeticAnimationState previousState, long previousNowMillis,
                                           CosmeticAnimationState currentState, long currentNowMillis,
                                           double progress) {
        // Checked here because the definition is read before planAffinePose runs its own checks.
        Objects.requireNonNull(compiled, "compiled");
        // NaN and infinities fail isFinite, so only values from 0.0 through 1.0 reach the blend.
        if (!Double.isFinite(progress) || progress < 0.0D || progress > 1.0D) {
            throw new IllegalArgumentException("Animation transition progress must be from 0 through 1");
        }
        CosmeticDefinition definition = compiled.definition();
        // Each state is sampled on its own clock and already carries its own fade weight, so the
        // previous clip keeps advancing while it blends out.
        Pose previous = sampleAnimation(definition, previousState, previousNowMillis);
        Pose current = sampleAnimation(definition, currentState, currentNowMillis);
        return planAffinePose(compiled, playerAnchors, rootAnchors, instanceAdjustment,
                interpolate(previous, current, progress), reflectModelX, mirrorAttachmentX);
    }

    /**
     * Resolves all world transforms first, then emits commands in orderedNodes order, so the
     * command list follows the node order.
     */
    private List<RenderCommand> planAffinePose(CompiledCosmetic compiled,
                                               Map<Identifier, AffineTransform> playerAnchors,
                                               Map<Identifier, AffineTransform> rootAnchors,
                                               CosmeticPlacement instanceAdjustment,
                                               Pose animationPose,
                                               boolean reflectModelX,
                                               boolean mirrorAttachmentX) {
        Objects.requireNonNull(playerAnchors, "playerAnchors");
        Objects.requireNonNull(instanceAdjustment, "instanceAdjustment");
        CosmeticDefinition definition = compiled.definition();
        Map<Identifier, AffineTransform> worldAffineTransforms = resolveAffineTransforms(compiled,
                playerAnchors, rootAnchors, instanceAdjustment, animationPose, reflectModelX, mirrorAttachmentX);
        List<RenderCommand> commands = new ArrayList<RenderCommand>();
        for (CosmeticNode node : compiled.orderedNodes()) {
            AffineTransform affineWorld = worldAffineTransforms.get(node.id());
            // Skips nodes with no resolved transform (unanchored subtrees) and nodes without a
            // mesh; mesh-less nodes still place their children through the transform map.
            if (affineWorld == null || node.meshId() == null) continue;
            MeshData mesh = definition.meshes().get(node.meshId());
            // Each command carries the definition id, node id, mesh id, the mesh's material id and
            // the node's world transform.
            commands.add(new RenderCommand(definition.id(), node.id(), mesh.id(), mesh.materialId(), affineWorld));
        }
        return commands;
    }

    /**
     * Builds node world transforms in a single pass over orderedNodes, so a child is placed only
     * if its parent was resolved earlier in that order.
     */
    private static Map<Identifier, AffineTransform> resolveAffineTransforms(CompiledCosmetic compiled,
                                                                            Map<Identifier, AffineTransform> playerAnchors,
                                                                            Map<Identifier, AffineTransform> rootAnchors,
                                                                            CosmeticPlacement instanceAdjustment,
                                                                            Pose animationPose,
                                                                            boolean reflectModelX,
                                                                            boolean mirrorAttachmentX) {
        Map<Identifier, AffineTransform> worldAffineTransforms = new HashMap<Identifier, AffineTransform>();
        CosmeticDefinition definition = compiled.definition();
        // Runs before the walk, so an invalid adjustment throws before any transform is built.
        requireSingleAdjustmentAnchor(compiled, instanceAdjustment);
        for (CosmeticNode node : compiled.orderedNodes()) {
            AffineTransform affineParent;
            if (node.parentId() == null) {
                // A per-root anchor keyed by the root's own node id overrides the player anchor
                // the node names.
                AffineTransform anchor = rootAnchors.get(node.id());
                if (anchor == null) {
                    anchor = playerAnchors.get(node.anchorId());
                }
                if (anchor == null) continue;
                // The root's parent frame nests the anchor with the instance adjustment, then the
                // optional X mirror with the definition placement, which is reflected when the
                // model is.
                affineParent = AffineTransform.combine(
                        AffineTransform.combine(anchor,
                                AffineTransform.from(instanceAdjustment.transform())),
                        AffineTransform.combine(
                                mirrorAttachmentX ? AffineTransform.reflectX() : AffineTransform.identity(),
                                AffineTransform.from(reflectModelX
                                        ? reflectAcrossX(definition.placement().transform())
                                        : definition.placement().transform())));
            } else {
                // Null when the parent was skipped or has not yet been visited in orderedNodes.
                affineParent = worldAffineTransforms.get(node.parentId());
            }
            // Stops unanchored roots and any child whose parent has no world transform.
            if (affineParent == null) continue;
            AffineTransform affineLocal = AffineTransform.from(reflectModelX
                    ? reflectAcrossX(node.localTransform()) : node.localTransform());
            // Only nodes present in the pose get an animation term, combined after the local
            // transform; other nodes keep their local transform.
            if (animationPose.contains(node.id())) {
                Transform animationTransform = animationPose.transform(node.id());
                affineLocal = AffineTransform.combine(affineLocal, AffineTransform.from(
                        reflectModelX ? reflectAcrossX(animationTransform) : animationTransform));
            }
            // Stored so that later children in orderedNodes can use this node as their parent.
            worldAffineTransforms.put(node.id(), AffineTransform.combine(affineParent, affineLocal));
        }
        return worldAffineTransforms;
    }

    /**
     * Mirrors a transform across the plane x = 0. The translation's x is negated, the quaternion's
     * y and z are negated, and x, w and scale are kept. For example, translation (2, 1, 0) becomes
     * (-2, 1, 0). A rotation about Y, with quaternion (0, s, 0, c), becomes (0, -s, 0, c), the
     * same angle turned the other way. A rotation about X is unchanged.
     */
    private static Transform reflectAcrossX(Transform transform) {
        Transform checked = Objects.requireNonNull(transform, "transform");
        Vector3 translation = checked.translation();
        Quaternion rotation = checked.rotation();
        return new Transform(new Vector3(-translation.x(), translation.y(), translation.z()),
                new Quaternion(rotation.x(), -rotation.y(), -rotation.z(), rotation.w()), checked.scale());
    }

    /**
     * Blends over the union of node ids, so a node animated in only one pose is still blended. Its
     * other side is whatever Pose.transform returns for that id.
     */
    private static Pose interpolate(Pose previous, Pose current, double progress) {
        Map<Identifier, Transform> transforms = new HashMap<Identifier, Transform>();
        HashSet<Identifier> nodeIds = new HashSet<Identifier>(previous.transforms().keySet());
        nodeIds.addAll(current.transforms().keySet());
        for (Identifier nodeId : nodeIds) {
            transforms.put(nodeId, Transform.interpolate(previous.transform(nodeId), current.transform(nodeId), progress));
        }
        return new Pose(transforms);
    }

    /**
     * Throws if mesh nodes inherit different player anchors while a non-identity adjustment is
     * given. Each root combines the one adjustment after its own anchor, so under different
     * anchors it would act in different frames. It uses each root's declared anchorId, not any
     * root-anchor override.
     */
    private static void requireSingleAdjustmentAnchor(CompiledCosmetic compiled, CosmeticPlacement instanceAdjustment) {
        // An identity adjustment places every anchor frame the same way, so no check is needed.
        if (instanceAdjustment.isIdentity()) return;
        Identifier anchor = null;
        Map<Identifier, Identifier> playerAnchorsByNode = new HashMap<Identifier, Identifier>();
        for (CosmeticNode node : compiled.orderedNodes()) {
            // A child inherits its parent's anchor; this relies on the parent having been recorded
            // earlier in orderedNodes.
            Identifier nodeAnchor = node.parentId() == null ? node.anchorId() : playerAnchorsByNode.get(node.parentId());
            playerAnchorsByNode.put(node.id(), nodeAnchor);
            // Mesh-less nodes draw nothing, so only mesh nodes must agree on the anchor.
            if (node.meshId() == null) continue;
            if (anchor == null) {
                anchor = nodeAnchor;
            } else if (!anchor.equals(nodeAnchor)) {
                // Raised on the first mesh node whose inherited anchor differs from the one set by
                // the first mesh node.
                throw new IllegalArgumentException("A cosmetic instance adjustment requires all rendered geometry to use one player anchor");
            }
        }
    }

    /**
     * Returns the animation pose for one state at nowMillis. The pose is already faded by the
     * state's blend envelope, so callers can apply it on top of local transforms directly.
     */
    private Pose sampleAnimation(CosmeticDefinition definition, CosmeticAnimationState animationState, long nowMillis) {
        if (animationState == null) return Pose.empty();
        AnimationClip clip = definition.animations().get(animationState.clipId());
        // An unknown clip id is rejected rather than silently rendering the rest pose.
        if (clip == null) throw new IllegalArgumentException("Unknown cosmetic animation: " + animationState.clipId());
        // Clamped so a start time after now samples time 0; for example, a start at 1000 and now
        // at 400 gives max(0, -600) = 0.
        long elapsed = Math.max(0L, nowMillis - animationState.startedAtMillis());
        // TimelineMath maps elapsed time to a clip time, using the state's loop flag.
        long timeline = TimelineMath.timelineMillis(elapsed, clip, animationState.loop());
        // The weight is computed from raw elapsed time, not the mapped clip time, so fades follow
        // real time since the start.
        double weight = BlendWeights.envelope(elapsed, clip.durationMillis(), animationState.fadeInMillis(),
                animationState.fadeOutMillis(), animationState.fadeAtNaturalEnd());
        Pose sampled = sampler.sample(clip, timeline);
        Map<Identifier, Transform> weighted = new HashMap<Identifier, Transform>();
        // Each sampled transform is interpolated from identity toward the sample by the weight, so
        // weight 0 leaves only the rest pose and weight 1 applies the full sample.
        sampled.transforms().forEach((nodeId, transform) -> weighted.put(nodeId,
                Transform.interpolate(Transform.identity(), transform, weight)));
        return new Pose(weighted);
    }
}
