/*
 * Pairs a CosmeticPlacement with a mirrored flag. IDENTITY uses the identity placement and no
 * mirroring.
 */
package dev.sybevex.cosmetic.api;

import java.util.Objects;

public final class WearerCosmeticAdjustment {
    public static final WearerCosmeticAdjustment IDENTITY =
            new WearerCosmeticAdjustment(CosmeticPlacement.identity(), false);

    private final CosmeticPlacement placement;
    private final boolean mirrored;

    public WearerCosmeticAdjustment(CosmeticPlacement placement, boolean mirrored) {
        this.placement = Objects.requireNonNull(placement, "placement");
        this.mirrored = mirrored;
    }

    public CosmeticPlacement placement() {
        return placement;
    }

    public boolean mirrored() {
        return mirrored;
    }

    public boolean isIdentity() {
        // Mirroring alone makes an adjustment non-identity, even when the placement is within
        // 1e-10 of identity.
        return placement.isIdentity() && !mirrored;
    }
}
