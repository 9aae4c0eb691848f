package dev.sybevex.ui.api;

import java.util.Objects;

/**
 * Common desktop aspect-preserving preview resolutions.
 */
public enum UiEditorViewport {
    /** 480p / FWVGA, 16:9. */
    P480("480p", 854, 480),

    /** 720p / HD, 16:9. */
    P720("720p", 1280, 720),

    /** 1080p / Full HD, 16:9. */
    P1080("1080p", 1920, 1080),

    /** 1440p / QHD, 16:9. */
    QHD("2k", 2560, 1440),

    /** 4K UHD, 16:9. */
    UHD_4K("4k", 3840, 2160);

    /**
     * The transport id that fromId matches exactly. QHD and UHD_4K use "2k" and "4k".
     */
    private final String id;

    private final int width;

    private final int height;

    UiEditorViewport(String id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /**
     * Resolves one supported stable {@code id}.
     *
     * @param id stable preview identifier
     * @return matching viewport
     */
    public static UiEditorViewport fromId(String id) {
        Objects.requireNonNull(id, "id");
        for (UiEditorViewport viewport : values()) {
            // The match is case-sensitive, so "1080P" throws.
            if (viewport.id.equals(id)) {
                return viewport;
            }
        }
        throw new IllegalArgumentException(
            "Unsupported UI editor viewport: " + id
        );
    }

    /**
     * Returns the stable transport identifier.
     *
     * @return stable identifier
     */
    public String id() {
        return id;
    }

    /**
     * Returns the client-local preview width.
     *
     * @return pixels wide
     */
    public int width() {
        return width;
    }

    /**
     * Returns the client-local preview height.
     *
     * @return pixels tall
     */
    public int height() {
        return height;
    }

    /**
     * Returns pixel-sized bounds for this preview, anchored at the origin.
     *
     * @return preview bounds in pixels
     */
    public UiRect logicalBounds() {
        // Unlike editor rectangles, this is in pixels rather than normalized units. For example,
        // P1080 gives (0, 0, 1920, 1080).
        return new UiRect(0.0, 0.0, width, height);
    }
}
