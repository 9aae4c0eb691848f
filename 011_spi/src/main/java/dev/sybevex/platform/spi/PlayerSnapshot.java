/*
 * Read-only view of one player handed to the render backend: its id, base pose, named anchor
 * transforms and a visibility flag.
 */
package dev.sybevex.platform.spi;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class PlayerSnapshot {
    private final UUID playerId;
    private final Pose basePose;
    private final Map<Identifier, Transform> anchors;
    private final boolean visible;
    /**
     * Every reference argument must be non-null, and the constructor throws on the first null.
     */
    public PlayerSnapshot(UUID playerId, Pose basePose, Map<Identifier, Transform> anchors, boolean visible) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.basePose = Objects.requireNonNull(basePose, "basePose");
        // Anchors are copied in insertion order and wrapped read-only, so later edits to the
        // source map don't leak in.
        this.anchors = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(anchors, "anchors")));
        this.visible = visible;
    }
    public UUID playerId() { return playerId; }
    public Pose basePose() { return basePose; }
    public Map<Identifier, Transform> anchors() { return anchors; }
    public boolean visible() { return visible; }
}
