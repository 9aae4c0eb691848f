package dev.sybevex.ui.spi;

import dev.sybevex.ui.api.PreviewScene;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiTheme;

/** Concrete draw backend for UI frames and preview scenes. */
public interface UiRenderBackend {
    /** What this backend can draw, as UiCapabilities keys. */
    UiHostCapabilities capabilities();
    void beginFrame(UiRect rootBounds, UiTheme theme);
    void drawSurface(UiNode drawable, UiRect bounds, UiRect clip, UiTheme theme);
    /**
     * Backends without circle support draw circles as ordinary surfaces.
     */
    default void drawCircle(final UiNode drawable, final UiRect bounds, final UiRect clip, final UiTheme theme) {
        drawSurface(drawable, bounds, clip, theme);
    }
    /**
     * Draws nothing by default, so blur is skipped unless a backend overrides this.
     */
    default void drawBackdropBlur(final UiNode drawable, final UiRect bounds, final UiRect clip, final UiTheme theme) {}
    void drawText(UiNode drawable, UiRect bounds, UiRect clip, UiTheme theme);
    void drawImage(UiNode drawable, UiRect bounds, UiRect clip, UiTheme theme);

    /**
     * Preview calls are keyed by ticket, and the ticket includes the generation, so a new
     * generation is a separate resource.
     */
    void preparePreview(PreviewTicket ticket, PreviewScene scene);
    void renderPreview(PreviewTicket ticket, PreviewScene scene, UiRect bounds, UiRect clip, long frameNumber);
    void pausePreview(PreviewTicket ticket);
    void releasePreview(PreviewTicket ticket);
    void endFrame();

    /** Frees cached drawing resources; the backend can still draw and rebuilds them on demand. */
    void releaseResources();

    /** Releases everything for good; the backend is not used again. */
    void shutdown();
}
