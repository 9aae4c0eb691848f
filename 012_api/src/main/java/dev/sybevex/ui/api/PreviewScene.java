/*
 * Immutable, value-compared description of a preview scene: scene id, kind, optional cosmetic and
 * animation ids, yaw, pitch, zoom and whether pointer orbit is on. The constructor checks that the
 * angles are finite and zoom is positive, then that the kind has the ids it needs. Extra ids are
 * allowed, e.g. CUSTOM_SCENE with a cosmetic id. equals and hashCode both compare doubles by bit
 * pattern, so they agree with each other.
 */
package dev.sybevex.ui.api;

import dev.sybevex.core.Identifier;

import java.util.Objects;

public final class PreviewScene {
    private final Identifier sceneId;
    private final PreviewKind kind;
    private final Identifier cosmeticId;
    private final Identifier animationId;
    private final double yawDegrees;
    private final double pitchDegrees;
    private final double zoom;
    private final boolean pointerOrbitEnabled;

    public PreviewScene(
        Identifier sceneId,
        PreviewKind kind,
        Identifier cosmeticId,
        Identifier animationId,
        double yawDegrees,
        double pitchDegrees,
        double zoom,
        boolean pointerOrbitEnabled
    ) {
        this.sceneId = Objects.requireNonNull(sceneId, "sceneId");
        this.kind = Objects.requireNonNull(kind, "kind");
        // Both ids may be null; which ones are required depends on kind.
        this.cosmeticId = cosmeticId;
        this.animationId = animationId;
        this.yawDegrees = finite("yawDegrees", yawDegrees);
        this.pitchDegrees = finite("pitchDegrees", pitchDegrees);
        // Zero is rejected as well as negatives, NaN and infinities.
        if (Double.isNaN(zoom) || Double.isInfinite(zoom) || zoom <= 0.0D) {
            throw new IllegalArgumentException("zoom must be finite and positive");
        }
        this.zoom = zoom;
        this.pointerOrbitEnabled = pointerOrbitEnabled;
        // Runs last because it reads the assigned fields, not the parameters.
        validateReferences();
    }

    private void validateReferences() {
        // PLAYER_COSMETIC_AND_ANIMATION needs both ids; if both are missing, the cosmetic error is
        // thrown first.
        if ((this.kind == PreviewKind.PLAYER_COSMETIC || this.kind == PreviewKind.PLAYER_COSMETIC_AND_ANIMATION)
            && this.cosmeticId == null) {
            throw new IllegalArgumentException("Cosmetic preview kind requires a cosmetic id");
        }
        if ((this.kind == PreviewKind.PLAYER_ANIMATION || this.kind == PreviewKind.PLAYER_COSMETIC_AND_ANIMATION)
            && this.animationId == null) {
            throw new IllegalArgumentException("Animation preview kind requires an animation id");
        }
    }

    /**
     * Any finite value passes, including negatives; angles are not wrapped, so 370 and 10 stay
     * distinct and compare unequal.
     */
    private static double finite(String label, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(label + " must be finite");
        }
        return value;
    }

    public Identifier sceneId() { return this.sceneId; }
    public PreviewKind kind() { return this.kind; }
    public Identifier cosmeticId() { return this.cosmeticId; }
    public Identifier animationId() { return this.animationId; }
    public double yawDegrees() { return this.yawDegrees; }
    public double pitchDegrees() { return this.pitchDegrees; }
    public double zoom() { return this.zoom; }
    public boolean pointerOrbitEnabled() { return this.pointerOrbitEnabled; }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PreviewScene)) {
            return false;
        }
        PreviewScene that = (PreviewScene) other;
        // Comparing bits makes 0.0 and -0.0 unequal, matching hash() below, which also works on
        // bits.
        return this.sceneId.equals(that.sceneId)
            && this.kind == that.kind
            && Objects.equals(this.cosmeticId, that.cosmeticId)
            && Objects.equals(this.animationId, that.animationId)
            && Double.doubleToLongBits(this.yawDegrees) == Double.doubleToLongBits(that.yawDegrees)
            && Double.doubleToLongBits(this.pitchDegrees) == Double.doubleToLongBits(that.pitchDegrees)
            && Double.doubleToLongBits(this.zoom) == Double.doubleToLongBits(that.zoom)
            && this.pointerOrbitEnabled == that.pointerOrbitEnabled;
    }

    @Override
    public int hashCode() {
        // sceneId and kind are never null after construction, so only the two ids need null
        // guards.
        int result = this.sceneId.hashCode();
        result = 31 * result + this.kind.hashCode();
        result = 31 * result + (this.cosmeticId == null ? 0 : this.cosmeticId.hashCode());
        result = 31 * result + (this.animationId == null ? 0 : this.animationId.hashCode());
        result = 31 * result + hash(this.yawDegrees);
        result = 31 * result + hash(this.pitchDegrees);
        result = 31 * result + hash(this.zoom);
        return 31 * result + (this.pointerOrbitEnabled ? 1 : 0);
    }

    /**
     * Folds the 64-bit pattern into 32 bits by XOR-ing the high half into the low half, the same
     * fold Double.hashCode uses.
     */
    private static int hash(double value) {
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >>> 32));
    }
}
