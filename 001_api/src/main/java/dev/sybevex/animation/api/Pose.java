/*
 * Immutable map from bone IDs to transforms, the type AnimationRuntime.sample returns; bones
 * absent from the map read as Transform.identity(). The constructor copies the given map and keeps
 * its iteration order, so later changes to the caller's map do not show through.
 */
package dev.sybevex.animation.api;

import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Sparse, immutable sampled pose keyed by bone IDs; missing bones read as identity. */
public final class Pose {
    /**
     * Shared instance returned by empty(), so no new empty map is built per call.
     */
    private static final Pose EMPTY = new Pose(Collections.emptyMap());
    private final Map<Identifier, Transform> transforms;

    public Pose(Map<Identifier, Transform> transforms) {
        Objects.requireNonNull(transforms, "transforms");
        this.transforms = Collections.unmodifiableMap(new LinkedHashMap<>(transforms));
    }

    public static Pose empty() { return EMPTY; }

    public Transform transform(Identifier boneId) {
        var value = transforms.get(Objects.requireNonNull(boneId, "boneId"));
        // Because absence also yields identity, contains is the only way to tell a bone explicitly
        // set to identity from one that is missing.
        return value == null ? Transform.identity() : value;
    }

    public boolean contains(Identifier boneId) {
        return transforms.containsKey(Objects.requireNonNull(boneId, "boneId"));
    }

    public Map<Identifier, Transform> transforms() { return transforms; }
}
