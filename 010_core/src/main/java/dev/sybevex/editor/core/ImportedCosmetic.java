/*
 * Holds one imported cosmetic with its compiled node graph, textures and per-node authoring data.
 * It rejects inconsistent input when it is built and cannot be changed afterwards. Each shorter
 * constructor fills defaults and delegates until the last one runs. That constructor copies the
 * collections, checks every node-keyed map against the definition's nodes and builds two indexes:
 * each node's player anchor, and the model variants rendered on each anchor. Query methods use
 * these indexes to decide whether a node fits the wearer's arm width or selected side. Animation
 * options are normalized so a static pose leads the list, then grouped by player-state trigger.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.cosmetic.api.CosmeticDefinition;
import dev.sybevex.cosmetic.api.CosmeticNode;
import dev.sybevex.cosmetic.engine.CompiledCosmetic;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** One source cosmetic with its canonical compiled graph and decoded textures. */
public final class ImportedCosmetic {
    private final Path source;
    private final String assetKind;
    private final CosmeticMetadata metadata;
    private final String displayName;
    private final CosmeticDefinition definition;
    private final CompiledCosmetic compiled;
    private final Map<ContentHash, ImportedTexture> textures;
    private final List<ImportedTextureVariant> textureVariants;
    /**
     * Has an entry for every definition node, set to UNIVERSAL where the caller supplied none, so
     * later lookups by a definition node never return null.
     */
    private final Map<Identifier, CosmeticModelVariant> nodeVariants;
    private final CosmeticSettings settings;
    /**
     * Holds only nodes with an authored side, and is empty unless the settings enable SIDE.
     */
    private final Map<Identifier, CosmeticSettings.Side> nodeSides;
    private final Map<Identifier, AnchorTransformPolicy> anchorTransformPolicies;
    /**
     * Keyed by every compiled node. The value is the node's own anchor, or the anchor inherited
     * from its nearest anchored ancestor.
     */
    private final Map<Identifier, Identifier> nodePlayerAnchors;
    /**
     * Built only from nodes that carry a mesh. It lets a node on a shared anchor be compared with
     * its sibling branches.
     */
    private final Map<Identifier, Set<CosmeticModelVariant>> renderableVariantsByAnchor;
    private final List<CosmeticAnimationOption> animationOptions;
    /**
     * Keys are trigger ids as stored on the options; animationOptionsForState normalizes only the
     * query string.
     */
    private final Map<String, List<CosmeticAnimationOption>> stateAnimationOptions;
    private final CosmeticAppearance appearance;
    private final CosmeticEffects effects;
    private final List<String> warnings;

    /**
     * Derives the animation options from the definition: a static pose, then one play-once option
     * per clip.
     */
    public ImportedCosmetic(Path source, String displayName, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<String> warnings) {
        this(source, displayName, definition, compiled, textures,
                defaultAnimationOptions(definition), warnings);
    }

    public ImportedCosmetic(Path source, String displayName, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions, List<String> warnings) {
        // Metadata is built by CosmeticMetadata.legacy from the path and name, and displayName is
        // later read back from that metadata.
        this(source, CosmeticMetadata.legacy(source, displayName), definition, compiled,
                textures, animationOptions, Map.of(), warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions, List<String> warnings) {
        this(source, metadata, definition, compiled, textures, animationOptions,
                Map.of(), warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions,
            Map<Identifier, CosmeticModelVariant> nodeVariants, List<String> warnings) {
        // Supplies a one-element texture variant list holding the default variant.
        this(source, metadata, definition, compiled, textures, animationOptions,
                List.of(ImportedTextureVariant.defaultVariant()), nodeVariants, warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions,
            List<ImportedTextureVariant> textureVariants,
            Map<Identifier, CosmeticModelVariant> nodeVariants, List<String> warnings) {
        this(source, metadata, definition, compiled, textures, animationOptions,
                textureVariants, nodeVariants, CosmeticEffects.empty(), warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions,
            List<ImportedTextureVariant> textureVariants,
            Map<Identifier, CosmeticModelVariant> nodeVariants,
            CosmeticEffects effects, List<String> warnings) {
        this(source, metadata, definition, compiled, textures, animationOptions,
                textureVariants, nodeVariants, CosmeticAppearance.empty(), effects,
                warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions,
            List<ImportedTextureVariant> textureVariants,
            Map<Identifier, CosmeticModelVariant> nodeVariants,
            CosmeticAppearance appearance, CosmeticEffects effects,
            List<String> warnings) {
        this(source, metadata, definition, compiled, textures, animationOptions,
                textureVariants, nodeVariants, appearance, effects,
                CosmeticSettings.none(), Map.of(), warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions,
            List<ImportedTextureVariant> textureVariants,
            Map<Identifier, CosmeticModelVariant> nodeVariants,
            CosmeticAppearance appearance, CosmeticEffects effects,
            CosmeticSettings settings, Map<Identifier, CosmeticSettings.Side> nodeSides,
            List<String> warnings) {
        // Without an explicit kind the cosmetic is an accessory and has no anchor transform
        // policies.
        this(source, metadata, definition, compiled, textures, animationOptions,
                textureVariants, nodeVariants, appearance, effects, settings, nodeSides,
                "accessory", warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions,
            List<ImportedTextureVariant> textureVariants,
            Map<Identifier, CosmeticModelVariant> nodeVariants,
            CosmeticAppearance appearance, CosmeticEffects effects,
            CosmeticSettings settings, Map<Identifier, CosmeticSettings.Side> nodeSides,
            String assetKind, List<String> warnings) {
        this(source, metadata, definition, compiled, textures, animationOptions,
                textureVariants, nodeVariants, appearance, effects, settings, nodeSides,
                Map.of(), assetKind, warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions,
            List<ImportedTextureVariant> textureVariants,
            Map<Identifier, CosmeticModelVariant> nodeVariants,
            CosmeticAppearance appearance, CosmeticEffects effects,
            CosmeticSettings settings, Map<Identifier, CosmeticSettings.Side> nodeSides,
            Map<Identifier, AnchorTransformPolicy> anchorTransformPolicies,
            List<String> warnings) {
        // Same as the constructor above, with the asset kind defaulted to "accessory".
        this(source, metadata, definition, compiled, textures, animationOptions,
                textureVariants, nodeVariants, appearance, effects, settings, nodeSides,
                anchorTransformPolicies, "accessory", warnings);
    }

    public ImportedCosmetic(Path source, CosmeticMetadata metadata, CosmeticDefinition definition,
            CompiledCosmetic compiled, Map<ContentHash, ImportedTexture> textures,
            List<CosmeticAnimationOption> animationOptions,
            List<ImportedTextureVariant> textureVariants,
            Map<Identifier, CosmeticModelVariant> nodeVariants,
            CosmeticAppearance appearance, CosmeticEffects effects,
            CosmeticSettings settings, Map<Identifier, CosmeticSettings.Side> nodeSides,
            Map<Identifier, AnchorTransformPolicy> anchorTransformPolicies,
            String assetKind, List<String> warnings) {
        this.source = Objects.requireNonNull(source, "source");
        this.assetKind = Objects.requireNonNull(assetKind, "assetKind");
        // The match is exact and case-sensitive, so only "accessory" or "cape" pass; for example
        // "Cape" throws.
        if (!Set.of("accessory", "cape").contains(assetKind)) {
            throw new IllegalArgumentException("Imported cosmetic asset kind is invalid");
        }
        this.metadata = Objects.requireNonNull(metadata, "metadata");
        // The display name always comes from the metadata, never from a separate argument.
        this.displayName = metadata.displayName();
        this.definition = Objects.requireNonNull(definition, "definition");
        this.compiled = Objects.requireNonNull(compiled, "compiled");
        // Textures are copied into an ordered map, so later changes to the caller's map do not
        // appear here.
        this.textures = Collections.unmodifiableMap(new LinkedHashMap<>(textures));
        this.textureVariants = List.copyOf(textureVariants);
        // This must run before indexRenderableVariants, which reads this.nodeVariants so that
        // every mesh node already has a non-null variant.
        this.nodeVariants = copyNodeVariants(definition, nodeVariants);
        // Settings are checked for null before copyNodeSides, which reads sideEnabled from them.
        this.settings = Objects.requireNonNull(settings, "settings");
        this.nodeSides = copyNodeSides(definition, settings, nodeSides);
        this.anchorTransformPolicies = copyAnchorTransformPolicies(
                definition, anchorTransformPolicies);
        // Anchors come from the compiled graph, which gives parents before children; the
        // definition's node list is not used here.
        nodePlayerAnchors = indexPlayerAnchors(compiled);
        renderableVariantsByAnchor = indexRenderableVariants(
                definition, this.nodeVariants, nodePlayerAnchors);
        // Options are normalized before indexing, so the state index never sees caller-supplied
        // static entries.
        this.animationOptions = copyAnimationOptions(definition, animationOptions);
        stateAnimationOptions = indexStateAnimations(this.animationOptions);
        this.appearance = Objects.requireNonNull(appearance, "appearance");
        this.effects = Objects.requireNonNull(effects, "effects");
        this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    public Path source() {
        return source;
    }

    /** Canonical project asset type. */
    public String assetKind() {
        return assetKind;
    }

    public String displayName() {
        return displayName;
    }

    public CosmeticMetadata metadata() {
        return metadata;
    }

    public CosmeticDefinition definition() {
        return definition;
    }

    public CompiledCosmetic compiled() {
        return compiled;
    }

    public Map<ContentHash, ImportedTexture> textures() {
        return textures;
    }

    public List<ImportedTextureVariant> textureVariants() {
        return textureVariants;
    }

    /**
     * Linear search where the first matching id wins; an unknown id throws instead of falling back
     * to a default.
     */
    public ImportedTextureVariant textureVariant(String id) {
        return textureVariants.stream()
                .filter(variant -> variant.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown texture variant: " + id));
    }

    /**
     * Ids that are not in the definition fall back to UNIVERSAL instead of throwing.
     */
    public CosmeticModelVariant modelVariantForNode(Identifier nodeId) {
        return nodeVariants.getOrDefault(Objects.requireNonNull(nodeId, "nodeId"),
                CosmeticModelVariant.UNIVERSAL);
    }

    public Map<Identifier, CosmeticModelVariant> nodeVariants() {
        return nodeVariants;
    }

    public CosmeticSettings settings() {
        return settings;
    }

    /** Node-owned SIDE branches. Empty when the cosmetic has no SIDE setting. */
    public Map<Identifier, CosmeticSettings.Side> nodeSides() {
        return nodeSides;
    }

    /** Author-selected ROOT or HITBOX feature policies keyed by the node carrying the anchor. */
    public Map<Identifier, AnchorTransformPolicy> anchorTransformPolicies() {
        return anchorTransformPolicies;
    }

    /**
     * Returns whether one node belongs to the body branch selected for the paired
     * LEFT/RIGHT state. Nodes outside the authored SIDE feature remain available.
     */
    public boolean supportsSettingsForNode(Identifier nodeId, CosmeticSettings.Side selectedSide) {
        Identifier checked = Objects.requireNonNull(nodeId, "nodeId");
        // Membership is checked against the definition, so an unknown id throws rather than
        // counting as side-neutral.
        if (definition.nodes().stream().noneMatch(node -> node.id().equals(checked))) {
            throw new IllegalArgumentException("Node does not belong to cosmetic: " + checked);
        }
        CosmeticSettings.Side authored = nodeSides.get(checked);
        // A node with no authored side is always available. Otherwise its side must equal what
        // settings.resolve makes of the selection; for example, a node authored LEFT passes only
        // when that resolves to LEFT.
        return authored == null
                || authored == settings.resolve(selectedSide);
    }

    /** Returns whether the wearer model supports one renderable node. */
    public boolean supportsPlayerModelForNode(Identifier nodeId, boolean wearerHasSlimArms) {
        Identifier requiredNodeId = Objects.requireNonNull(nodeId, "nodeId");
        // The anchor lookup also serves as the membership check against the compiled graph.
        Identifier anchor = nodePlayerAnchors.get(requiredNodeId);
        if (anchor == null) {
            throw new IllegalArgumentException("Node does not belong to cosmetic: " + requiredNodeId);
        }
        CosmeticModelVariant variant = modelVariantForNode(requiredNodeId);
        // A universal node fits every wearer, so the anchor needs no further checks.
        if (variant == CosmeticModelVariant.UNIVERSAL) {
            return true;
        }
        // On an arm anchor, the node's own variant alone decides whether it fits the wearer's arm
        // width.
        if (isArmWidthSensitive(anchor)) {
            return variant.supportsSlimArms(wearerHasSlimArms);
        }
        Set<CosmeticModelVariant> available = renderableVariantsByAnchor
                .getOrDefault(anchor, Set.of());
        boolean hasCompatibleBranch = available.stream()
                .anyMatch(candidate -> candidate.supportsSlimArms(wearerHasSlimArms));
        // On any other anchor, a node is hidden only when a sibling branch fits the wearer and
        // this node does not. Say an anchor holds variants A, which fits, and B, which does not:
        // the A node returns true and the B node false. If neither fits, both return true, so the
        // anchor still renders something.
        return !hasCompatibleBranch || variant.supportsSlimArms(wearerHasSlimArms);
    }

    /** Stable player attachment point that owns one authored node. */
    public Identifier playerAnchorForNode(Identifier nodeId) {
        Identifier requiredNodeId = Objects.requireNonNull(nodeId, "nodeId");
        Identifier anchor = nodePlayerAnchors.get(requiredNodeId);
        if (anchor == null) {
            throw new IllegalArgumentException("Node does not belong to cosmetic: " + requiredNodeId);
        }
        return anchor;
    }

    /** Whether all renderable nodes inherit one coherent wearer attachment pivot. */
    public boolean hasCoherentAttachmentPivot() {
        // Counts the distinct anchors of the mesh nodes, and limit(2) stops once a second one
        // appears. A result of 1 means exactly one pivot; with no mesh nodes the count is 0, so
        // the result is false.
        return definition.nodes().stream()
                .filter(node -> node.meshId() != null)
                .map(node -> nodePlayerAnchors.get(node.id()))
                .filter(Objects::nonNull)
                .distinct()
                .limit(2)
                .count() == 1;
    }

    /** Returns whether the wearer model supports at least one renderable part. */
    public boolean supportsPlayerModel(boolean wearerHasSlimArms) {
        // Returns false when no node has a mesh. A mesh node that is absent from the compiled
        // graph makes supportsPlayerModelForNode throw.
        return definition.nodes().stream()
                .filter(node -> node.meshId() != null)
                .anyMatch(node -> supportsPlayerModelForNode(node.id(), wearerHasSlimArms));
    }

    public List<CosmeticAnimationOption> animationOptions() {
        return animationOptions;
    }

    /** Player-state triggered options indexed by state id. */
    public Map<String, List<CosmeticAnimationOption>> stateAnimationOptions() {
        return stateAnimationOptions;
    }

    public CosmeticEffects effects() {
        return effects;
    }

    public CosmeticAppearance appearance() {
        return appearance;
    }

    /**
     * Options available for a player gameplay state, always led by the static pose.
     */
    public List<CosmeticAnimationOption> animationOptionsForState(String stateId) {
        // The id is stripped and lowercased with the ROOT locale; for example, " Idle " becomes
        // "idle" before the lookup.
        String normalized = Objects.requireNonNull(stateId, "stateId")
                .strip()
                .toLowerCase(Locale.ROOT);
        List<CosmeticAnimationOption> matching = stateAnimationOptions.get(normalized);
        if (matching == null || matching.isEmpty()) {
            // A state with no options yields a single-element list holding only the static pose.
            return Collections.singletonList(CosmeticAnimationOption.staticPose());
        }
        // Sized for the matches plus the static pose that leads the list.
        List<CosmeticAnimationOption> output = new ArrayList<>(matching.size() + 1);
        output.add(CosmeticAnimationOption.staticPose());
        output.addAll(matching);
        return Collections.unmodifiableList(output);
    }

    public List<String> warnings() {
        return warnings;
    }

    /**
     * Option order follows the iteration order of definition.animations().
     */
    private static List<CosmeticAnimationOption> defaultAnimationOptions(
            CosmeticDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        List<CosmeticAnimationOption> output = new ArrayList<>();
        output.add(CosmeticAnimationOption.staticPose());
        // Each clip becomes an option named by its id path, playing once from 0 to the clip's
        // duration, with no trigger. The remaining arguments are fixed constants.
        definition.animations().values().forEach(clip -> output.add(
                CosmeticAnimationOption.clip(
                        clip.id().path(),
                        clip,
                        CosmeticAnimationOption.PlaybackMode.ONCE,
                        0L,
                        clip.durationMillis(),
                        CosmeticAnimationOption.TriggerKind.NONE,
                        null,
                        false,
                        100,
                        0)));
        return output;
    }

    private static Map<Identifier, CosmeticModelVariant> copyNodeVariants(
            CosmeticDefinition definition, Map<Identifier, CosmeticModelVariant> variants) {
        // The output is ordered by definition nodes and covers all of them. The loop below then
        // rejects caller keys that name other nodes.
        Objects.requireNonNull(variants, "nodeVariants");
        Map<Identifier, CosmeticModelVariant> output = new LinkedHashMap<>();
        definition.nodes().forEach(node -> output.put(
                node.id(), variants.getOrDefault(node.id(), CosmeticModelVariant.UNIVERSAL)));
        for (Map.Entry<Identifier, CosmeticModelVariant> entry : variants.entrySet()) {
            if (!output.containsKey(entry.getKey())) {
                throw new IllegalArgumentException(
                        "Node variant references a node outside the cosmetic: " + entry.getKey());
            }
            // A key mapped to null would already have been copied as null above, so this check
            // throws before the map is published.
            Objects.requireNonNull(entry.getValue(), "nodeVariant");
        }
        return Collections.unmodifiableMap(output);
    }

    private static Map<Identifier, AnchorTransformPolicy> copyAnchorTransformPolicies(
            CosmeticDefinition definition, Map<Identifier, AnchorTransformPolicy> policies) {
        // A policy may target only a node with no parent whose anchor is ROOT or HITBOX. An
        // unknown node id fails the same test and gets the same message.
        Objects.requireNonNull(policies, "anchorTransformPolicies");
        Map<Identifier, CosmeticNode> nodes = new LinkedHashMap<>();
        definition.nodes().forEach(node -> nodes.put(node.id(), node));
        Map<Identifier, AnchorTransformPolicy> output = new LinkedHashMap<>();
        policies.forEach((nodeId, policy) -> {
            CosmeticNode node = nodes.get(
                    Objects.requireNonNull(nodeId, "policy node id"));
            if (node == null || node.parentId() != null
                    || (!CosmeticAnchors.ROOT.equals(node.anchorId())
                    && !CosmeticAnchors.HITBOX.equals(node.anchorId()))) {
                throw new IllegalArgumentException(
                        "Anchor transform policy must target a rigid cosmetic root");
            }
            output.put(nodeId, Objects.requireNonNull(policy, "anchor transform policy"));
        });
        return Collections.unmodifiableMap(output);
    }

    private static Map<Identifier, CosmeticSettings.Side> copyNodeSides(
            CosmeticDefinition definition, CosmeticSettings settings,
            Map<Identifier, CosmeticSettings.Side> sides) {
        Objects.requireNonNull(sides, "nodeSides");
        // An empty sides map is accepted whether SIDE is enabled or not. A non-empty map requires
        // SIDE to be enabled.
        if (!settings.sideEnabled() && !sides.isEmpty()) {
            throw new IllegalArgumentException("SIDE node branches require an enabled SIDE setting");
        }
        // A set is enough here because only membership is checked; output order follows the
        // caller's map.
        Set<Identifier> nodes = definition.nodes().stream()
                .map(CosmeticNode::id)
                .collect(Collectors.toSet());
        Map<Identifier, CosmeticSettings.Side> output = new LinkedHashMap<>();
        for (Map.Entry<Identifier, CosmeticSettings.Side> entry : sides.entrySet()) {
            if (!nodes.contains(entry.getKey())) {
                throw new IllegalArgumentException(
                        "Node SIDE references a node outside the cosmetic: " + entry.getKey());
            }
            output.put(entry.getKey(), Objects.requireNonNull(entry.getValue(), "nodeSide"));
        }
        return Collections.unmodifiableMap(output);
    }

    /**
     * Relies on orderedNodes listing each parent before its children. For example, a root anchored
     * at LEFT_ARM, followed by a child and grandchild without anchors, maps all three to LEFT_ARM.
     */
    private static Map<Identifier, Identifier> indexPlayerAnchors(CompiledCosmetic compiled) {
        Map<Identifier, Identifier> output = new LinkedHashMap<>();
        for (CosmeticNode node : compiled.orderedNodes()) {
            Identifier anchor = node.anchorId();
            if (anchor == null) {
                // A parent that has not been indexed yet, or a root node with no anchor, yields
                // null here and throws.
                anchor = output.get(node.parentId());
                if (anchor == null) {
                    throw new IllegalArgumentException(
                            "Cosmetic node has a missing parent: " + node.id());
                }
            }
            output.put(node.id(), anchor);
        }
        return Collections.unmodifiableMap(output);
    }

    private static Map<Identifier, Set<CosmeticModelVariant>> indexRenderableVariants(
            CosmeticDefinition definition, Map<Identifier, CosmeticModelVariant> nodeVariants,
            Map<Identifier, Identifier> nodePlayerAnchors) {
        // Nodes without a mesh are skipped. For each anchor, the set records each distinct variant
        // once, in first-seen order.
        Map<Identifier, Set<CosmeticModelVariant>> mutable = new LinkedHashMap<>();
        for (CosmeticNode node : definition.nodes()) {
            if (node.meshId() == null) {
                continue;
            }
            mutable.computeIfAbsent(nodePlayerAnchors.get(node.id()),
                            ignored -> new LinkedHashSet<>())
                    .add(nodeVariants.get(node.id()));
        }
        Map<Identifier, Set<CosmeticModelVariant>> output = new LinkedHashMap<>();
        // Each set is copied into an unmodifiable view so the published index cannot be changed.
        mutable.forEach((anchor, variants) -> output.put(anchor,
                Collections.unmodifiableSet(new LinkedHashSet<>(variants))));
        return Collections.unmodifiableMap(output);
    }

    /**
     * Only the two arm anchors depend on arm width; other anchors use the sibling-branch rule in
     * supportsPlayerModelForNode.
     */
    private static boolean isArmWidthSensitive(Identifier anchor) {
        return CosmeticAnchors.LEFT_ARM.equals(anchor)
                || CosmeticAnchors.RIGHT_ARM.equals(anchor);
    }

    private static List<CosmeticAnimationOption> copyAnimationOptions(
            CosmeticDefinition definition, List<CosmeticAnimationOption> options) {
        Objects.requireNonNull(options, "animationOptions");
        // The static pose is always at index 0. Static entries from the caller are skipped, so the
        // list holds exactly one static pose followed by one option per clip, plus alias options
        // that reuse a clip under another binding id.
        List<CosmeticAnimationOption> output = new ArrayList<>(options.size() + 1);
        Set<Identifier> represented = new LinkedHashSet<>();
        output.add(CosmeticAnimationOption.staticPose());
        for (CosmeticAnimationOption option : options) {
            Objects.requireNonNull(option, "animationOption");
            // Caller static entries are dropped because index 0 already holds the one static pose.
            if (option.isStatic()) {
                continue;
            }
            // Every non-static option must carry a clip id; an empty Optional throws
            // NoSuchElementException.
            Identifier clipId = option.clipId().orElseThrow();
            if (!definition.animations().containsKey(clipId)) {
                throw new IllegalArgumentException(
                        "Animation option references a clip outside the cosmetic: " + clipId);
            }
            // Alias options skip the duplicate check and are not recorded, so an alias alone
            // cannot stand in for a clip's own option.
            if (!option.isAlias() && !represented.add(clipId)) {
                throw new IllegalArgumentException(
                        "Duplicate animation option for clip: " + clipId);
            }
            output.add(option);
        }
        // Clips with no non-alias option make the sets differ. For example, with clips a and b,
        // the options [a, alias of a] give {a}, which is not {a, b}, so the call throws.
        if (!represented.equals(definition.animations().keySet())) {
            throw new IllegalArgumentException(
                    "Animation options must represent every cosmetic clip exactly once");
        }
        return Collections.unmodifiableList(output);
    }

    private static Map<String, List<CosmeticAnimationOption>> indexStateAnimations(
            List<CosmeticAnimationOption> options) {
        Map<String, List<CosmeticAnimationOption>> mutable = new LinkedHashMap<>();
        for (CosmeticAnimationOption option : options) {
            // Only PLAYER_STATE options are grouped, and each group keeps the order of the
            // normalized option list.
            if (option.triggerKind() != CosmeticAnimationOption.TriggerKind.PLAYER_STATE) {
                continue;
            }
            // A player-state option without a trigger id throws NoSuchElementException here.
            String state = option.triggerId().orElseThrow();
            mutable.computeIfAbsent(state, ignored -> new ArrayList<>()).add(option);
        }
        Map<String, List<CosmeticAnimationOption>> output = new LinkedHashMap<>();
        mutable.forEach((state, values) -> output.put(
                state, Collections.unmodifiableList(new ArrayList<>(values))));
        return Collections.unmodifiableMap(output);
    }
}
