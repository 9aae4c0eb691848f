/*
 * Stores the body-part layers a cosmetic hides as an immutable EnumMap of unmodifiable EnumSets,
 * and rejects empty layer sets so a part is either absent or hides at least one layer. union
 * merges several appearances by joining their layer sets part by part and rebuilds through the
 * public constructor. occludes answers single part and layer queries, and a shared EMPTY instance
 * stands for "hides nothing".
 */
package dev.sybevex.editor.core;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// Effect of a cosmetic on the default player model, as the layers it
/// occludes per body part. A missing part means "does not touch this part".
public final class CosmeticAppearance {
    public enum PlayerPart {
        HEAD,
        BODY,
        LEFT_ARM,
        RIGHT_ARM,
        LEFT_LEG,
        RIGHT_LEG
    }

    public enum PlayerLayer {
        BASE,
        OUTER
    }

    /**
     * A shared instance returned by empty() and by union when nothing is merged.
     */
    private static final CosmeticAppearance EMPTY =
            new CosmeticAppearance(Map.of());

    private final Map<PlayerPart, Set<PlayerLayer>> occlusions;

    /**
     * A null part or null layer set throws NullPointerException; an empty layer set throws
     * IllegalArgumentException.
     */
    public CosmeticAppearance(Map<PlayerPart, ? extends Set<PlayerLayer>> occlusions) {
        Objects.requireNonNull(occlusions, "occlusions");
        var copied = new EnumMap<PlayerPart, Set<PlayerLayer>>(PlayerPart.class);
        for (var entry : occlusions.entrySet()) {
            var part = Objects.requireNonNull(entry.getKey(), "occlusion part");
            var layers = Objects.requireNonNull(entry.getValue(), "occlusion layers");
            if (layers.isEmpty()) {
                throw new IllegalArgumentException("Occlusion layers cannot be empty");
            }
            // The layers are copied, so later changes to the caller's sets cannot alter this
            // appearance.
            copied.put(part, Collections.unmodifiableSet(EnumSet.copyOf(layers)));
        }
        this.occlusions = Collections.unmodifiableMap(copied);
    }

    public static CosmeticAppearance empty() {
        return EMPTY;
    }

    /**
     * Joins the layer sets part by part. For example, {HEAD:[BASE]} and {HEAD:[OUTER],
     * BODY:[BASE]} give {HEAD:[BASE, OUTER], BODY:[BASE]}; a null element throws
     * NullPointerException.
     */
    public static CosmeticAppearance union(
            Iterable<? extends CosmeticAppearance> appearances) {
        Objects.requireNonNull(appearances, "appearances");
        var combined = new EnumMap<PlayerPart, EnumSet<PlayerLayer>>(PlayerPart.class);
        for (var appearance : appearances) {
            for (var entry : Objects.requireNonNull(appearance, "appearance")
                    .occlusions.entrySet()) {
                // Each source set is non-empty, so every merged set is non-empty and the
                // constructor's rule holds when it is rebuilt.
                combined.computeIfAbsent(
                                entry.getKey(), ignored -> EnumSet.noneOf(PlayerLayer.class))
                        .addAll(entry.getValue());
            }
        }
        // An empty iterable, or appearances that hide nothing, yield the shared empty instance.
        if (combined.isEmpty()) return empty();
        return new CosmeticAppearance(combined);
    }

    public Map<PlayerPart, Set<PlayerLayer>> occlusions() {
        return occlusions;
    }

    public boolean occludes(PlayerPart part, PlayerLayer layer) {
        // A part that is absent defaults to an empty set, so it reports false for every layer.
        return occlusions.getOrDefault(Objects.requireNonNull(part, "part"), Set.of())
                .contains(Objects.requireNonNull(layer, "layer"));
    }

    public boolean isEmpty() {
        return occlusions.isEmpty();
    }
}
