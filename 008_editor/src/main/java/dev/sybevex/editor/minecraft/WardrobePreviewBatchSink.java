package dev.sybevex.editor.minecraft;

/** Implemented through a mixin to accept Wardrobe preview batches. */
public interface WardrobePreviewBatchSink {
    /**
     * The sybevex$ prefix keeps this method from clashing with members of the class the mixin adds
     * it to.
     */
    void sybevex$addWardrobePreviewBatch(WardrobePreviewBatchState state);
}
