package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.IntBinaryOperator;

import net.minecraft.class_2960;
import net.minecraft.class_8685;

/** Applies a selected cape texture to player render states and remembers the original skin per state. */
public final class PlayerCapeTextureRuntime {
    private static final int CAPE_WIDTH = 64, CAPE_HEIGHT = 32;
    private static final int ELYTRA_MIN_X = 22, ELYTRA_MAX_X = 45;
    private static final int ELYTRA_MIN_Y = 0, ELYTRA_MAX_Y = 21;
    /**
     * Entries are keyed weakly by render state and vanish once a state is unreferenced. Every
     * access is synchronized because WeakHashMap is not thread-safe.
     */
    private static final Map<PlayerRenderState, AppliedCape> APPLIED =
            new WeakHashMap<>();

    private PlayerCapeTextureRuntime() {}

    /**
     * Picks the first cape from the preview registry, the wardrobe preview, the local equipment and
     * finally the remote player's cosmetics, and applies it to the state.
     */
    public static void applyTo(PlayerRenderState state) {
        Objects.requireNonNull(state, "state");
        // A hiding cosmetic restores any earlier cape and applies nothing new, but the preview
        // view still runs afterwards.
        if (PlayerCapeVisibilityRuntime.hidesVanillaCape(state)) {
            applyTo(state, null);
            WardrobeActorCosmeticPreviewRuntime.applyPreviewCapeView(state);
            return;
        }
        NativeCosmeticTextureRegistry.CapeTexture selected =
                NativeCosmeticPreviewRegistry.findCape(state);
        // Only a cape that comes from the remote cosmetics counts as a remote selection, and
        // earlier sources win.
        boolean remoteSelection = false;
        if (selected == null) {
            selected = WardrobeActorCosmeticPreviewRuntime.findCape(state);
        }
        if (selected == null) {
            selected = LocalEquippedCosmeticRuntime.findCape(state);
        }
        if (selected == null) {
            selected = RemotePlayerCosmeticRuntime.findCape(state);
            remoteSelection = selected != null;
        }
        applyTo(state, selected, remoteSelection);
        WardrobeActorCosmeticPreviewRuntime.applyPreviewCapeView(state);
    }

    static synchronized void applyTo(
            PlayerRenderState state,
            NativeCosmeticTextureRegistry.CapeTexture selected) {
        applyTo(state, selected, false);
    }

    private static synchronized void applyTo(
            PlayerRenderState state,
            NativeCosmeticTextureRegistry.CapeTexture selected,
            boolean remoteSelection) {
        Objects.requireNonNull(state, "state");
        // markVisible receives the squared camera distance. If it returns null, this becomes a
        // selection without a texture, which hides the cape.
        class_2960 texture = selected == null ? null : selected.markVisible(state.distanceToCameraSq);
        applyResolved(state, selected != null, texture,
                texture != null && selected.hasVisibleElytraPixels(), remoteSelection);
    }

    static synchronized void applyResolved(
            PlayerRenderState state,
            boolean selected,
            class_2960 texture,
            boolean hasVisibleElytraPixels) {
        applyResolved(state, selected, texture, hasVisibleElytraPixels, false);
    }

    static synchronized void applyResolved(
            PlayerRenderState state,
            boolean selected,
            class_2960 texture,
            boolean hasVisibleElytraPixels,
            boolean remoteSelection) {
        Objects.requireNonNull(state, "state");
        // The previous entry is always removed first, so reapplying never stacks. The original
        // skin is then captured from the restored state, or from the current one if the skin has
        // been replaced meanwhile.
        AppliedCape previous = APPLIED.remove(state);
        if (previous != null && usesAppliedSkin(state.skin, previous.texture())) {
            // Restore only while the skin still carries the texture applied here.
            state.skin = previous.originalSkin();
            state.showCape = previous.originalShowCape();
        }
        // An unselected state keeps its current skin and no entry remains.
        if (!selected) {
            return;
        }

        class_8685 originalSkin =
                Objects.requireNonNull(state.skin, "state.skin");
        boolean originalShowCape = state.showCape;
        // A selection without a texture hides the cape.
        if (texture == null) {
            state.skin = withoutCape(originalSkin);
            state.showCape = false;
        } else {
            class_2960 resource = texture;
            // Only the third component is replaced with the cape texture; all other components are
            // copied from the original skin.
            state.skin = new class_8685(
                    originalSkin.comp_1626(), originalSkin.comp_1911(), resource,
                    originalSkin.comp_1628(), originalSkin.comp_1629(), originalSkin.comp_1630());
            state.showCape = true;
        }
        APPLIED.put(state, new AppliedCape(
                originalSkin, originalShowCape, texture, hasVisibleElytraPixels,
                remoteSelection));
    }

    /**
     * Records the remote player as submitted when the applied remote cape is still active.
     */
    public static synchronized void recordRemoteSubmission(PlayerRenderState state) {
        if (!isRemoteSubmission(state)) {
            return;
        }
        UUID playerId = AvatarRenderIdentityRuntime.playerId(state);
        if (playerId != null) {
            RemotePlayerCosmeticRuntime.recordSubmitted(playerId);
        }
    }

    /**
     * Whether a remotely selected cape texture is currently applied to the state's skin.
     */
    static synchronized boolean isRemoteSubmission(PlayerRenderState state) {
        // If a later skin change drops the applied texture, this returns false even though the
        // entry remains.
        AppliedCape applied = APPLIED.get(Objects.requireNonNull(state, "state"));
        return applied != null && applied.remoteSelection()
                && applied.texture() != null
                && usesAppliedSkin(state.skin, applied.texture());
    }

    /** Whether an applied cape texture is active and therefore decides the Elytra texture. */
    public static synchronized boolean controlsElytra(PlayerRenderState state) {
        AppliedCape applied = APPLIED.get(Objects.requireNonNull(state, "state"));
        return applied != null && applied.texture() != null
                && usesAppliedSkin(state.skin, applied.texture());
    }

    /**
     * Whether an applied cape texture is still carried by the state's skin.
     */
    static synchronized boolean usesSybevexCape(PlayerRenderState state) {
        AppliedCape applied = APPLIED.get(Objects.requireNonNull(state, "state"));
        return applied != null && applied.texture() != null
                && usesAppliedSkin(state.skin, applied.texture());
    }

    /** The applied cape texture for the Elytra, or null when none is active or it has no Elytra pixels. */
    public static synchronized class_2960 elytraTexture(PlayerRenderState state) {
        AppliedCape applied = APPLIED.get(Objects.requireNonNull(state, "state"));
        if (applied == null || applied.texture() == null
                || !usesAppliedSkin(state.skin, applied.texture())) {
            return null;
        }
        // A texture with no visible Elytra pixels yields null here, while controlsElytra still
        // reports true.
        return applied.hasVisibleElytraPixels() ? applied.texture() : null;
    }

    /** Checks the alpha of the Elytra region of a 64x32 cape texture for any non-transparent pixel. */
    static boolean hasVisibleElytraPixels(int width, int height,
            java.util.function.IntBinaryOperator pixelAt) {
        Objects.requireNonNull(pixelAt, "pixelAt");
        // Only 64x32 textures are scanned. The region spans x 22..45 and y 0..21 inclusive, which
        // is 24 by 22, or 528 pixels.
        if (width != CAPE_WIDTH || height != CAPE_HEIGHT) {
            // Other layouts are not inspected.
            return false;
        }
        for (int y = ELYTRA_MIN_Y; y <= ELYTRA_MAX_Y; y++) {
            for (int x = ELYTRA_MIN_X; x <= ELYTRA_MAX_X; x++) {
                // The top 8 bits of each pixel value are read as alpha, and any nonzero alpha
                // counts as visible.
                if ((pixelAt.applyAsInt(x, y) >>> 24) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static class_8685 withoutCape(class_8685 original) {
        return new class_8685(
                original.comp_1626(), original.comp_1911(), null,
                original.comp_1628(), original.comp_1629(), original.comp_1630());
    }

    private static boolean usesAppliedSkin(class_8685 skin, class_2960 texture) {
        // A null skin never matches. A null texture matches only a skin with no cape.
        return skin != null && (texture == null
                ? skin.comp_1627() == null
                : skin.comp_1627() != null && texture.equals(skin.comp_1627()));
    }

    private record AppliedCape(
            class_8685 originalSkin,
            boolean originalShowCape,
            class_2960 texture,
            boolean hasVisibleElytraPixels,
            boolean remoteSelection) {
    }
}
