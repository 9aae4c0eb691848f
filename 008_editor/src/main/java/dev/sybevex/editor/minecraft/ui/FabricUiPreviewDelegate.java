/*
 * Callbacks through which the UI drives a preview for a ticket: `prepare` with a scene snapshot,
 * `render` with scissor and outer clip rectangles plus a presentation time, then `pause` or
 * `release`. `close` ends the delegate as a whole.
 */
package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.ui.api.PreviewScene;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.spi.PreviewTicket;

/** Preview lifecycle bridge. */
public interface FabricUiPreviewDelegate extends AutoCloseable {
    /**
     * Every callback here is empty, so code can hold this delegate instead of null and call it
     * without checks.
     */
    FabricUiPreviewDelegate NO_OP = new FabricUiPreviewDelegate() {
        @Override public void prepare(
            final PreviewTicket ticket,
            final PreviewScene sceneSnapshot
        ) {}

        @Override public void render(
            final PreviewTicket ticket,
            final PreviewScene sceneSnapshot,
            final UiRect scissor,
            final UiRect outerClip,
            final long presentationTimeMillis
        ) {}

        @Override public void pause(final PreviewTicket ticket) {}
        @Override public void release(final PreviewTicket ticket) {}

        @Override public void close() {}
    };

    void prepare(PreviewTicket ticket, PreviewScene sceneSnapshot);

    void render(
        PreviewTicket ticket,
        PreviewScene sceneSnapshot,
        UiRect scissor,
        UiRect outerClip,
        long presentationTimeMillis
    );

    void pause(PreviewTicket ticket);

    void release(PreviewTicket ticket);

    /**
     * Redeclared without `throws Exception`, so closing the delegate, including in
     * try-with-resources, needs no checked-exception handling.
     */
    @Override
    void close();
}
