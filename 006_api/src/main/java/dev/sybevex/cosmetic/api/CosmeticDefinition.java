/*
 * Gathers one cosmetic's id, positive version, compatibility profile, budget and placement with
 * its materials, meshes, nodes and animation clips into one immutable value. The constructor
 * checks for null inputs, then turns each keyed list into a read-only map indexed by id through
 * the three index helpers, while nodes stay a read-only list in the given order. Every input list
 * is copied, so later changes to the caller's lists do not reach the definition.
 */
package dev.sybevex.cosmetic.api;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.asset.CompatibilityProfile;
import dev.sybevex.core.Identifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CosmeticDefinition {
    private final Identifier id;
    private final int version;
    private final CompatibilityProfile compatibility;
    private final CosmeticBudget budget;
    private final CosmeticPlacement placement;
    private final Map<Identifier, MaterialDefinition> materials;
    private final Map<Identifier, MeshData> meshes;
    private final List<CosmeticNode> nodes;
    private final Map<Identifier, AnimationClip> animations;

    /**
     * Shorter form for cosmetics with no placement offset. It delegates with
     * CosmeticPlacement.identity(), so both constructors run the same checks.
     */
    public CosmeticDefinition(
            Identifier id,
            int version,
            CompatibilityProfile compatibility,
            CosmeticBudget budget,
            List<MaterialDefinition> materials,
            List<MeshData> meshes,
            List<CosmeticNode> nodes,
            List<AnimationClip> animations
    ) {
        this(
                id, version, compatibility, budget, CosmeticPlacement.identity(), materials, meshes, nodes,
                animations
        );
    }

    public CosmeticDefinition(
            Identifier id,
            int version,
            CompatibilityProfile compatibility,
            CosmeticBudget budget,
            CosmeticPlacement placement,
            List<MaterialDefinition> materials,
            List<MeshData> meshes,
            List<CosmeticNode> nodes,
            List<AnimationClip> animations
    ) {
        this.id = Objects.requireNonNull(id, "id");
        // Zero is rejected along with negatives, so the smallest accepted version is 1.
        if (version <= 0) {
            throw new IllegalArgumentException("Cosmetic version must be positive");
        }
        this.version = version;
        this.compatibility = Objects.requireNonNull(compatibility, "compatibility");
        this.budget = Objects.requireNonNull(budget, "budget");
        this.placement = Objects.requireNonNull(placement, "placement");
        // Each helper rejects a null list, a null element or a repeated id. A failure throws from
        // the constructor, so no instance is returned.
        this.materials = indexMaterials(materials);
        this.meshes = indexMeshes(meshes);
        // The list is copied into a new ArrayList before wrapping, so the unmodifiable view is not
        // backed by the caller's list. Node ids and parent links are kept exactly as given.
        this.nodes = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(nodes, "nodes")));
        this.animations = indexAnimations(animations);
    }

    private static Map<Identifier, MaterialDefinition> indexMaterials(List<MaterialDefinition> values) {
        Objects.requireNonNull(values, "materials");
        // LinkedHashMap keeps the input order for iteration. put returns the earlier entry when an
        // id repeats, which is how duplicates are found: e.g. materials [a, b, a] fail on the
        // third element with "Duplicate material id: a".
        Map<Identifier, MaterialDefinition> indexed = new LinkedHashMap<>();
        for (MaterialDefinition value : values) {
            Objects.requireNonNull(value, "material");
            if (indexed.put(value.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate material id: " + value.id());
            }
        }
        return Collections.unmodifiableMap(indexed);
    }

    private static Map<Identifier, MeshData> indexMeshes(List<MeshData> values) {
        // Same null and duplicate rules as indexMaterials, keyed by mesh id.
        Objects.requireNonNull(values, "meshes");
        Map<Identifier, MeshData> indexed = new LinkedHashMap<>();
        for (MeshData value : values) {
            Objects.requireNonNull(value, "mesh");
            if (indexed.put(value.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate mesh id: " + value.id());
            }
        }
        return Collections.unmodifiableMap(indexed);
    }

    private static Map<Identifier, AnimationClip> indexAnimations(List<AnimationClip> values) {
        // Same rules again for animation clips, keyed by AnimationClip.id().
        Objects.requireNonNull(values, "animations");
        Map<Identifier, AnimationClip> indexed = new LinkedHashMap<>();
        for (AnimationClip value : values) {
            Objects.requireNonNull(value, "animation");
            if (indexed.put(value.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate animation id: " + value.id());
            }
        }
        return Collections.unmodifiableMap(indexed);
    }

    public Identifier id() {
        return id;
    }

    public int version() {
        return version;
    }

    public CompatibilityProfile compatibility() {
        return compatibility;
    }

    public CosmeticBudget budget() {
        return budget;
    }

    public CosmeticPlacement placement() {
        return placement;
    }

    /**
     * The returned maps and list are the read-only views built in the constructor, so any attempt
     * to modify them throws UnsupportedOperationException.
     */
    public Map<Identifier, MaterialDefinition> materials() {
        return materials;
    }

    public Map<Identifier, MeshData> meshes() {
        return meshes;
    }

    public List<CosmeticNode> nodes() {
        return nodes;
    }

    public Map<Identifier, AnimationClip> animations() {
        return animations;
    }
}
