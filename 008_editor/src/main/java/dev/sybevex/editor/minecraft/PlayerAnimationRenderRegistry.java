/*
 * Keeps, per player render state, the animation data the renderer later reads back. That data is
 * either a plain pose, or layered root transforms with pivot offsets plus a part pose, part pivots
 * and a rig profile, along with flags marking emote and active-emote frames. Every bind path
 * rewrites all eight maps for the state, so nothing from an earlier bind survives. bindPlayer
 * picks the frame source in priority order. All methods synchronize on the class, so nested bind
 * calls reenter the same lock and readers never see a half-written binding.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_742;

/**
 * Retains the animation posture sampled for each extracted player.
 *
 * <p>The bindings are kept outside the render state, keyed weakly by it.
 */
public final class PlayerAnimationRenderRegistry {
    /**
     * Each map is a WeakHashMap keyed by render state, so an entry goes away once its state is no
     * longer strongly reachable, even without unbind. BY_STATE holds the plain pose or, for
     * layered bindings, the part pose.
     */
    private static final Map<PlayerRenderState, Pose> BY_STATE = new WeakHashMap<>();
    private static final Map<PlayerRenderState, List<Transform>> ROOT_LAYERS = new WeakHashMap<>();
    private static final Map<PlayerRenderState, List<Vector3>> ROOT_PIVOTS = new WeakHashMap<>();
    private static final Map<PlayerRenderState, Map<Identifier, Vector3>> PART_PIVOTS = new WeakHashMap<>();
    /**
     * NEUTRAL_BASE, EMOTE_POSES and ACTIVE_EMOTES act as sets: only the presence of a key is read,
     * and the stored value is always TRUE.
     */
    private static final Map<PlayerRenderState, Boolean> NEUTRAL_BASE = new WeakHashMap<>();
    private static final Map<PlayerRenderState, EmoteRigProfile> RIG_PROFILES = new WeakHashMap<>();
    private static final Map<PlayerRenderState, Boolean> EMOTE_POSES = new WeakHashMap<>();
    private static final Map<PlayerRenderState, Boolean> ACTIVE_EMOTES = new WeakHashMap<>();

    private PlayerAnimationRenderRegistry() {
    }

    /**
     * Stores a single pose with no layers and resets the rig to SIMPLE, so usesNeutralBase,
     * hasEmotePose and hasActiveEmote all report false afterwards.
     */
    public static synchronized void bind(PlayerRenderState state, Pose pose) {
        Objects.requireNonNull(state, "state");
        PlayerAnimationTransforms.validate(pose);
        BY_STATE.put(state, pose);
        ROOT_LAYERS.remove(state);
        ROOT_PIVOTS.remove(state);
        PART_PIVOTS.remove(state);
        NEUTRAL_BASE.remove(state);
        RIG_PROFILES.put(state, EmoteRigProfile.SIMPLE);
        EMOTE_POSES.remove(state);
        ACTIVE_EMOTES.remove(state);
    }

    public static synchronized void bindLayered(
            PlayerRenderState state,
            List<Transform> rootLayers,
            Pose partPose
    ) {
        // Copying first lets the pivot list be sized from the same list: three root layers get
        // three zero pivots, one per layer, with no part pivots and the SIMPLE rig.
        List<Transform> checkedLayers = List.copyOf(Objects.requireNonNull(rootLayers, "rootLayers"));
        bindLayered(
                state,
                checkedLayers,
                Collections.nCopies(checkedLayers.size(), Vector3.ZERO),
                partPose,
                Map.of(),
                EmoteRigProfile.SIMPLE
        );
    }

    public static synchronized void bindLayered(
            PlayerRenderState state,
            List<Transform> rootLayers,
            List<Vector3> rootPivotOffsets,
            Pose partPose,
            Map<Identifier, Vector3> partPivotOffsets
    ) {
        bindLayered(state, rootLayers, rootPivotOffsets, partPose, partPivotOffsets, EmoteRigProfile.SIMPLE);
    }

    private static synchronized void bindLayered(
            PlayerRenderState state,
            List<Transform> rootLayers,
            List<Vector3> rootPivotOffsets,
            Pose partPose,
            Map<Identifier, Vector3> partPivotOffsets,
            EmoteRigProfile rigProfile
    ) {
        Objects.requireNonNull(state, "state");
        // Inputs are copied before validation, so later changes to the caller's lists or map
        // cannot alter what was checked and stored; List.copyOf and Map.copyOf also reject null
        // elements.
        List<Transform> checkedLayers = List.copyOf(Objects.requireNonNull(rootLayers, "rootLayers"));
        List<Vector3> checkedRootPivots = List.copyOf(Objects.requireNonNull(rootPivotOffsets, "rootPivotOffsets"));
        Map<Identifier, Vector3> checkedPartPivots = Map.copyOf(Objects.requireNonNull(partPivotOffsets, "partPivotOffsets"));
        PlayerAnimationTransforms.validateRootLayers(checkedLayers, checkedRootPivots);
        EmoteRigProfile checkedRig = Objects.requireNonNull(rigProfile, "rigProfile");
        PlayerAnimationTransforms.validate(partPose, checkedRig);
        PlayerAnimationTransforms.validatePivotOffsets(checkedPartPivots, checkedRig);
        // Root motion belongs to the root layers, so a part pose holding Root is refused. All
        // checks run before the first put, so a failed call leaves the earlier binding for this
        // state unchanged.
        if (partPose.contains(CosmeticAnchors.ROOT)) {
            throw new IllegalArgumentException("A layered part pose cannot also contain Root");
        }
        BY_STATE.put(state, partPose);
        ROOT_LAYERS.put(state, checkedLayers);
        ROOT_PIVOTS.put(state, checkedRootPivots);
        PART_PIVOTS.put(state, checkedPartPivots);
        // Layered bindings always mark the neutral base. Emote flags are cleared here; callers
        // that need them set them after this returns.
        NEUTRAL_BASE.put(state, Boolean.TRUE);
        RIG_PROFILES.put(state, checkedRig);
        EMOTE_POSES.remove(state);
        ACTIVE_EMOTES.remove(state);
    }

    /**
     * Binds a sampled emote frame as actor root layers plus a part pose.
     */
    public static synchronized void bindEmoteActor(PlayerRenderState state, EmoteActorPose sampledActor) {
        // Root layers are built in order: the actor transform first, then the Root bone transform
        // when the bone pose has one. This gives one or two layers, each paired with the pivot
        // offset at the same index.
        EmoteActorPose sampled = Objects.requireNonNull(sampledActor, "sampledActor");
        Pose bonePose = sampled.bonePose();
        List<Transform> rootLayers = new ArrayList<>(2);
        List<Vector3> rootPivots = new ArrayList<>(2);
        rootLayers.add(sampled.actorTransform());
        rootPivots.add(sampled.actorPivotOffsetBlocks());
        if (bonePose.contains(CosmeticAnchors.ROOT)) {
            rootLayers.add(bonePose.transform(CosmeticAnchors.ROOT));
            rootPivots.add(sampled.bonePivotOffsetBlocks(CosmeticAnchors.ROOT));
        }
        // The root bone is applied as an extra root layer above, so it is
        // kept out of the part pivots.
        Map<Identifier, Vector3> partPivots = new LinkedHashMap<>(sampled.bonePivotOffsetsBlocks());
        partPivots.remove(CosmeticAnchors.ROOT);
        // The part pose comes from PlayerAnimationTransforms.partPose for the actor's rig. If it
        // still held Root, the layered bind would throw.
        bindLayered(
                state,
                rootLayers,
                rootPivots,
                PlayerAnimationTransforms.partPose(bonePose, sampled.rigProfile()),
                partPivots,
                sampled.rigProfile()
        );
        // Set after bindLayered, because that call clears EMOTE_POSES for this state.
        EMOTE_POSES.put(state, Boolean.TRUE);
    }

    static synchronized void bindActiveEmoteActor(PlayerRenderState state, EmoteActorPose sampledActor) {
        bindEmoteActor(state, sampledActor);
        // Set after bindEmoteActor for the same reason: the layered bind clears ACTIVE_EMOTES.
        ACTIVE_EMOTES.put(state, Boolean.TRUE);
    }

    /**
     * Binds the first available frame: wardrobe preview, local emote,
     * recorded emote, then the animation bridge.
     */
    public static synchronized void bindPlayer(PlayerRenderState state, class_742 player, float partialTick) {
        Objects.requireNonNull(state, "state");
        class_742 checkedPlayer = Objects.requireNonNull(player, "player");
        // The first non-null frame wins, and later sources are not sampled once one returns a
        // frame.
        EmoteActorPose wardrobeFrame = WardrobeActorEmotePreviewRuntime.sampleForRender(checkedPlayer);
        if (wardrobeFrame != null) {
            // Wardrobe previews are not marked as active emotes.
            bindEmoteActor(state, wardrobeFrame);
            return;
        }
        EmoteActorPose localFrame = LocalPlayerEmoteRuntime.sampleForRender(checkedPlayer, state, partialTick);
        if (localFrame != null) {
            bindActiveEmoteActor(state, localFrame);
            // Props are bound only after the pose, and only by the source that supplied the frame.
            LocalPlayerEmoteRuntime.bindPropsForRender(state, partialTick);
            return;
        }
        EmoteActorPose recordedFrame = RecordedPlayerEmoteRuntime.sampleForRender(checkedPlayer, state, partialTick);
        if (recordedFrame != null) {
            bindActiveEmoteActor(state, recordedFrame);
            RecordedPlayerEmoteRuntime.bindPropsForRender(checkedPlayer, state, partialTick);
            return;
        }
        // Falls back to the UUID overload using method_5667(). That overload clears both emote
        // flags, so they are set again here, but only when the bridge stored a pose.
        bindPlayer(state, checkedPlayer.method_5667());
        if (BY_STATE.containsKey(state)) {
            EMOTE_POSES.put(state, Boolean.TRUE);
            ACTIVE_EMOTES.put(state, Boolean.TRUE);
        }
    }

    public static synchronized void bindPlayer(PlayerRenderState state, UUID playerId) {
        Objects.requireNonNull(state, "state");
        Pose pose = MinecraftPlayerAnimationBridge.instance().find(playerId);
        // With no pose from the bridge the state ends up with no pose at all, so find returns
        // null; the other maps are cleared either way.
        if (pose == null) {
            BY_STATE.remove(state);
        } else {
            BY_STATE.put(state, pose);
        }
        ROOT_LAYERS.remove(state);
        ROOT_PIVOTS.remove(state);
        PART_PIVOTS.remove(state);
        NEUTRAL_BASE.remove(state);
        RIG_PROFILES.put(state, EmoteRigProfile.SIMPLE);
        EMOTE_POSES.remove(state);
        ACTIVE_EMOTES.remove(state);
    }

    /**
     * Unlike bind, this also removes the rig entry; findRigProfile still answers SIMPLE through
     * its default.
     */
    public static synchronized void unbind(PlayerRenderState state) {
        BY_STATE.remove(Objects.requireNonNull(state, "state"));
        ROOT_LAYERS.remove(state);
        ROOT_PIVOTS.remove(state);
        PART_PIVOTS.remove(state);
        NEUTRAL_BASE.remove(state);
        RIG_PROFILES.remove(state);
        EMOTE_POSES.remove(state);
        ACTIVE_EMOTES.remove(state);
    }

    public static synchronized Pose find(PlayerRenderState state) {
        return BY_STATE.get(Objects.requireNonNull(state, "state"));
    }

    /**
     * Returns null unless the last bind for this state was layered; the same holds for the two
     * pivot lookups below.
     */
    public static synchronized List<Transform> findRootLayers(PlayerRenderState state) {
        return ROOT_LAYERS.get(Objects.requireNonNull(state, "state"));
    }

    public static synchronized List<Vector3> findRootPivotOffsets(PlayerRenderState state) {
        return ROOT_PIVOTS.get(Objects.requireNonNull(state, "state"));
    }

    public static synchronized Map<Identifier, Vector3> findPartPivotOffsets(PlayerRenderState state) {
        return PART_PIVOTS.get(Objects.requireNonNull(state, "state"));
    }

    public static synchronized boolean usesNeutralBase(PlayerRenderState state) {
        return NEUTRAL_BASE.containsKey(Objects.requireNonNull(state, "state"));
    }

    /**
     * Unknown or unbound states get SIMPLE.
     */
    public static synchronized EmoteRigProfile findRigProfile(PlayerRenderState state) {
        return RIG_PROFILES.getOrDefault(Objects.requireNonNull(state, "state"), EmoteRigProfile.SIMPLE);
    }

    /**
     * True after a local or recorded emote frame, or a bridge pose found through the player
     * overload. Wardrobe previews leave it false.
     */
    public static synchronized boolean hasActiveEmote(PlayerRenderState state) {
        return ACTIVE_EMOTES.containsKey(Objects.requireNonNull(state, "state"));
    }

    /**
     * True for every emote actor bind, wardrobe previews included, and for bridge poses found
     * through the player overload.
     */
    public static synchronized boolean hasEmotePose(PlayerRenderState state) {
        return EMOTE_POSES.containsKey(Objects.requireNonNull(state, "state"));
    }
}
