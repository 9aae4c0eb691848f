package dev.sybevex.ui.api;

/** Describes a clip applied to image artwork. */
public enum UiImageMask {
    /** Leaves image coverage unchanged. */
    NONE,

    /** Clips artwork to the component's rounded rectangle. */
    ROUNDED_RECTANGLE,

    /** Clips artwork to the component's inscribed circle. */
    CIRCLE
}
