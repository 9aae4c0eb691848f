/*
 * Holds a cosmetic's attachment-side options and the equipment it hides with, plus a nested
 * Placement transform. The canonical constructor rejects a null side or hide policy, while the
 * shorter constructor and the factories fill in HideWith.NONE when no hide policy is given.
 * resolve picks the side actually used from a user selection, Placement turns its vectors into a
 * WearerCosmeticAdjustment, and Side.parse turns text into a Side.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticPlacement;
import dev.sybevex.cosmetic.api.WearerCosmeticAdjustment;

import java.util.Locale;
import java.util.Objects;

/**
 * Attachment side and hide policy for a cosmetic.
 */
public record CosmeticSettings(boolean sideEnabled, Side defaultSide, HideWith hideWith) {
    /**
     * Shared default with side choice off, LEFT as fallback and nothing hidden; one instance can
     * be reused because the record is immutable.
     */
    private static final CosmeticSettings NONE = new CosmeticSettings(false, Side.LEFT, HideWith.NONE);

    public CosmeticSettings {
        Objects.requireNonNull(defaultSide, "defaultSide");
        Objects.requireNonNull(hideWith, "hideWith");
    }

    public CosmeticSettings(boolean sideEnabled, Side defaultSide) {
        this(sideEnabled, defaultSide, HideWith.NONE);
    }

    public static CosmeticSettings none() {
        return NONE;
    }

    public static CosmeticSettings side(Side defaultSide) {
        return new CosmeticSettings(true, defaultSide, HideWith.NONE);
    }

    public static CosmeticSettings of(boolean sideEnabled, Side defaultSide, HideWith hideWith) {
        return new CosmeticSettings(sideEnabled, defaultSide, hideWith);
    }

    public Side resolve(Side selected) {
        // A selection only counts when sides are enabled and one was made; for example, with
        // sideEnabled false, selected RIGHT and defaultSide LEFT, the result is LEFT.
        return sideEnabled && selected != null ? selected : defaultSide;
    }

    /** Anchor mirror plus translation, rotation and scale. */
    public record Placement(Vector3 translation, Vector3 rotationDegrees, Vector3 scale,
                            boolean mirrored) {
        public static final Placement IDENTITY =
                new Placement(Vector3.ZERO, Vector3.ZERO, Vector3.ONE, false);

        public Placement {
            Objects.requireNonNull(translation, "translation");
            Objects.requireNonNull(rotationDegrees, "rotationDegrees");
            Objects.requireNonNull(scale, "scale");
            // Builds and discards a CosmeticPlacement so that anything that factory rejects fails
            // when the Placement is created rather than later in adjustment().
            CosmeticPlacement.ofDegrees(translation, rotationDegrees, scale);
        }

        public WearerCosmeticAdjustment adjustment() {
            return new WearerCosmeticAdjustment(
                    CosmeticPlacement.ofDegrees(translation, rotationDegrees, scale), mirrored);
        }

        public boolean isIdentity() {
            return !mirrored && adjustment().placement().isIdentity();
        }
    }

    public record HideWith(boolean helmet, boolean chestplate, boolean leggings, boolean boots,
                           boolean cloak, boolean elytra, boolean parrot, boolean backSlot) {
        public static final HideWith NONE =
                new HideWith(false, false, false, false, false, false, false, false);

        public boolean any() {
            return helmet || chestplate || leggings || boots || cloak || elytra || parrot || backSlot;
        }
    }

    public enum Side {
        LEFT,
        RIGHT;

        public static Side parse(String value) {
            if (value == null) throw new IllegalArgumentException("SIDE is missing");
            try {
                // Surrounding spaces and letter case are ignored, so " right " gives RIGHT; any
                // other word is rethrown with a message naming the allowed values.
                return Side.valueOf(value.strip().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException failure) {
                throw new IllegalArgumentException("SIDE must be LEFT or RIGHT", failure);
            }
        }
    }
}
