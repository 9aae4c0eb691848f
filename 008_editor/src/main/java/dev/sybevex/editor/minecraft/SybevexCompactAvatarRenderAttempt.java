/*
 * Tries to draw a compact avatar for one friend row. It chooses a skin with
 * SybevexCompactPlayerSkinSelector and the live lookup, asks the resolver for that skin's pixels
 * and, only when pixels exist, hands them to the renderer with the row's draw rectangle and the
 * theme tone. It returns false without drawing when the resolver gives an empty Optional, so the
 * caller can tell nothing was drawn. Every argument and the resolver's result must be non-null.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.class_8685;

/** Draws a compact friend avatar when skin pixels are available; reports false otherwise. */
final class SybevexCompactAvatarRenderAttempt {
    private SybevexCompactAvatarRenderAttempt() {}

    static boolean attempt(SybevexSocialRuntime.Profile profile, SybevexSocialWorkspaceLayout.FriendRow row,
            SybevexSocialProfileTheme.Theme theme,
            Function<SybevexSocialRuntime.Profile, class_8685> liveSkinLookup,
            Function<class_8685, Optional<SybevexCompactSkinPixelsSource.Result>> pixelsResolver,
            Renderer renderer) {
        SybevexSocialRuntime.Profile checkedProfile = Objects.requireNonNull(profile, "profile");
        SybevexSocialWorkspaceLayout.FriendRow checkedRow = Objects.requireNonNull(row, "row");
        SybevexSocialProfileTheme.Theme checkedTheme = Objects.requireNonNull(theme, "theme");
        Function<SybevexSocialRuntime.Profile, class_8685> checkedLiveSkinLookup =
                Objects.requireNonNull(liveSkinLookup, "liveSkinLookup");
        Function<class_8685, Optional<SybevexCompactSkinPixelsSource.Result>> checkedPixelsResolver =
                Objects.requireNonNull(pixelsResolver, "pixelsResolver");
        Renderer checkedRenderer = Objects.requireNonNull(renderer, "renderer");
        class_8685 skin = SybevexCompactPlayerSkinSelector.select(checkedProfile, checkedLiveSkinLookup);
        Optional<SybevexCompactSkinPixelsSource.Result> pixels =
                Objects.requireNonNull(checkedPixelsResolver.apply(skin), "pixelsResolver result");
        if (pixels.isEmpty()) return false;
        // The row's left and top give the inset 26 px square from
        // SybevexCompactAvatarRaster.drawSpec.
        checkedRenderer.render(SybevexCompactAvatarRaster.drawSpec(checkedRow.left(), checkedRow.top()), pixels.get(), checkedTheme.tone());
        return true;
    }

    /**
     * Receives where to draw, the resolved pixels and the tone that picks the ring colour.
     */
    @FunctionalInterface
    interface Renderer {
        void render(SybevexCompactAvatarRaster.DrawSpec drawSpec, SybevexCompactSkinPixelsSource.Result pixels, SybevexSocialProfileTheme.Tone tone);
    }
}
