package dev.sybevex.editor.minecraft.ui;

/**
 * The exact step order for each constant lives in FabricUiComposition.stepsFor. Only the two blur
 * policies report appliesNativeBlur.
 */
public enum FabricUiCompositionPolicy {
    /** Preserve whatever the active screen already rendered. */
    NONE,
    /** Fully cover the current contents with an opaque background. */
    OPAQUE,
    /** Leave the world or parent screen visible under a translucent scrim. */
    TRANSLUCENT_OVERLAY,
    /** Blur only this screen's backdrop, then apply a translucent scrim. */
    BACKDROP_BLUR,
    /**
     * Render the parent screen, move to the next stratum, blur that backdrop,
     * then apply the overlay scrim above it.
     */
    PARENT_BLURRED_OVERLAY
}
