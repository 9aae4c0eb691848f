/*
 * Describes how a screen's background is painted under its UI: each instance pairs a policy with a
 * background colour, a scrim colour and optional parent-render and blur callbacks. compose runs
 * the fixed step list for the policy in order. PARENT draws the parent with menu artwork paused,
 * NEXT_STRATUM moves to the next layer, NATIVE_BLUR runs the blur callback, OPAQUE_BACKGROUND
 * fills the screen, and SCRIM fills it only when the scrim alpha is non-zero. Instances come only
 * from the factories, and the constructor rejects combinations that are missing callbacks or have
 * a fully opaque overlay scrim.
 */
package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.compat.NativeGui;

import java.util.Objects;

import net.minecraft.class_332;

/** Policy for backgrounds and translucent overlays; callbacks isolate Vanilla pass APIs. */
public final class FabricUiComposition {
    /**
     * Used as the background by every factory except opaque, but only the OPAQUE step ever paints
     * the background.
     */
    public static final int DEFAULT_OPAQUE_BACKGROUND = 0xFF111318;
    /**
     * The alpha byte 0x5C is 92 of 255, so about 36% scrim over the backdrop.
     */
    public static final int DEFAULT_SCRIM = 0x5C080A0E;
    /**
     * These arrays are shared by all instances; steps hands out clones so callers cannot alter
     * them.
     */
    private static final Step[] NO_STEPS = {};
    private static final Step[] OPAQUE_STEPS = {Step.OPAQUE_BACKGROUND};
    private static final Step[] TRANSLUCENT_STEPS = {Step.SCRIM};
    private static final Step[] BLUR_STEPS = {Step.NATIVE_BLUR, Step.SCRIM};
    /**
     * Order matters: the parent is drawn, a new stratum begins, the blur runs over it, and the
     * scrim goes on top.
     */
    private static final Step[] PARENT_BLUR_STEPS = {
            Step.PARENT, Step.NEXT_STRATUM, Step.NATIVE_BLUR, Step.SCRIM};

    private final FabricUiCompositionPolicy policy;
    private final int backgroundArgb;
    private final int scrimArgb;
    private final FabricUiParentRenderer parentRenderer;
    private final FabricUiNativeBlur nativeBlur;

    private FabricUiComposition(
            FabricUiCompositionPolicy policy,
            int backgroundArgb,
            int scrimArgb,
            FabricUiParentRenderer parentRenderer,
            FabricUiNativeBlur nativeBlur) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.backgroundArgb = backgroundArgb;
        this.scrimArgb = scrimArgb;
        this.parentRenderer = parentRenderer;
        this.nativeBlur = nativeBlur;
        validate();
    }

    public static FabricUiComposition none() {
        // No steps and a zero scrim, so compose paints nothing.
        return new FabricUiComposition(FabricUiCompositionPolicy.NONE, DEFAULT_OPAQUE_BACKGROUND, 0, null, null);
    }

    public static FabricUiComposition opaque(int backgroundArgb) {
        return new FabricUiComposition(FabricUiCompositionPolicy.OPAQUE, backgroundArgb, 0, null, null);
    }

    public static FabricUiComposition translucentOverlay(int scrimArgb) {
        return new FabricUiComposition(FabricUiCompositionPolicy.TRANSLUCENT_OVERLAY,
                DEFAULT_OPAQUE_BACKGROUND, scrimArgb, null, null);
    }

    public static FabricUiComposition backdropBlur(int scrimArgb, FabricUiNativeBlur nativeBlur) {
        return new FabricUiComposition(FabricUiCompositionPolicy.BACKDROP_BLUR,
                DEFAULT_OPAQUE_BACKGROUND, scrimArgb, null, nativeBlur);
    }

    public static FabricUiComposition parentBlurredOverlay(
            int scrimArgb, FabricUiParentRenderer parentRenderer, FabricUiNativeBlur nativeBlur) {
        return new FabricUiComposition(FabricUiCompositionPolicy.PARENT_BLURRED_OVERLAY,
                DEFAULT_OPAQUE_BACKGROUND, scrimArgb, parentRenderer, nativeBlur);
    }

    private void validate() {
        // Each blur policy needs the callbacks its steps use; otherwise compose would fail with a
        // null callback at draw time.
        if (policy == FabricUiCompositionPolicy.BACKDROP_BLUR && nativeBlur == null) {
            throw new IllegalArgumentException("BACKDROP_BLUR requires a native blur callback");
        }
        if (policy == FabricUiCompositionPolicy.PARENT_BLURRED_OVERLAY
                && (parentRenderer == null || nativeBlur == null)) {
            throw new IllegalArgumentException("PARENT_BLURRED_OVERLAY requires parent and native blur callbacks");
        }
        // Overlay policies reject an alpha of 0xFF: 0xFF000000 fails for translucentOverlay, while
        // DEFAULT_SCRIM passes. NONE and OPAQUE are exempt.
        if (policy != FabricUiCompositionPolicy.OPAQUE && policy != FabricUiCompositionPolicy.NONE
                && (scrimArgb >>> 24) == 0xFF) {
            throw new IllegalArgumentException("Overlay scrims must keep the background visible");
        }
    }

    public FabricUiCompositionPolicy policy() {
        return policy;
    }

    public int backgroundArgb() {
        return backgroundArgb;
    }

    public int scrimArgb() {
        return scrimArgb;
    }

    public boolean appliesNativeBlur() {
        // True exactly for the two policies whose step lists contain NATIVE_BLUR.
        return policy == FabricUiCompositionPolicy.BACKDROP_BLUR
                || policy == FabricUiCompositionPolicy.PARENT_BLURRED_OVERLAY;
    }

    /** Paints this policy's background steps in order before the UI is drawn. */
    public void compose(class_332 graphics, int width, int height, int mouseX, int mouseY, float partialTick) {
        Objects.requireNonNull(graphics, "graphics");
        // A zero width or height is allowed; only negative sizes are rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Screen dimensions must be non-negative");
        }
        for (Step step : stepsFor(policy)) {
            switch (step) {
                case PARENT -> {
                    // The parent screen is drawn with menu artwork paused.
                    try (MenuUiArtwork.Scope artworkScope = MenuUiArtwork.pause()) {
                        // Non-null here, because validation requires a parent renderer for the
                        // only policy that contains PARENT.
                        parentRenderer.render(graphics, mouseX, mouseY, partialTick);
                    }
                }
                case NEXT_STRATUM -> NativeGui.nextStratum(graphics);
                case NATIVE_BLUR -> applyNativeBlur(nativeBlur, graphics);
                case OPAQUE_BACKGROUND -> graphics.method_25294(0, 0, width, height, backgroundArgb);
                case SCRIM -> fillScrim(graphics, width, height);
            }
        }
    }

    static Step[] steps(FabricUiCompositionPolicy policy) {
        // Package-private, and a clone, so the shared step arrays cannot be modified.
        return stepsFor(policy).clone();
    }

    /** Native blur can only run once per frame; a repeated attempt in the same frame is ignored. */
    static void applyNativeBlur(FabricUiNativeBlur blur, class_332 graphics) {
        try {
            // A null blur throws NullPointerException rather than being skipped.
            Objects.requireNonNull(blur, "blur").apply(graphics);
        } catch (IllegalStateException failure) {
            // Only the exception with this exact message is swallowed; any other
            // IllegalStateException is rethrown.
            if (!"Can only blur once per frame".equals(failure.getMessage())) {
                throw failure;
            }
        }
    }

    private static Step[] stepsFor(FabricUiCompositionPolicy policy) {
        // Covers every policy; a null policy throws here before any step runs.
        return switch (Objects.requireNonNull(policy, "policy")) {
            case NONE -> NO_STEPS;
            case OPAQUE -> OPAQUE_STEPS;
            case TRANSLUCENT_OVERLAY -> TRANSLUCENT_STEPS;
            case BACKDROP_BLUR -> BLUR_STEPS;
            case PARENT_BLURRED_OVERLAY -> PARENT_BLUR_STEPS;
        };
    }

    private void fillScrim(class_332 graphics, int width, int height) {
        // A scrim with zero alpha, such as translucentOverlay(0x00FFFFFF), paints nothing rather
        // than an invisible fill.
        if ((scrimArgb >>> 24) != 0) {
            graphics.method_25294(0, 0, width, height, scrimArgb);
        }
    }

    enum Step { PARENT, NEXT_STRATUM, NATIVE_BLUR, OPAQUE_BACKGROUND, SCRIM }
}
