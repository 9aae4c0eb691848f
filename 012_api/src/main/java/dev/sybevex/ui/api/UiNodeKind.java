package dev.sybevex.ui.api;

/** Primitive component kinds understood by the Sybevex renderer. */
public enum UiNodeKind {
    /** Container with optional child clipping. */
    PANEL,

    /** Text label. */
    TEXT,

    /** Interactive surface that carries a UI action. */
    BUTTON,

    /** Image identified by an image id. */
    IMAGE,

    /** Manually scrollable container. */
    SCROLL_VIEW,

    /** Vertically scrollable list whose rows come from a provider. */
    VIRTUAL_LIST,

    /** Embedded 3D preview surface. */
    PREVIEW_3D,

    /** Filled or stroked circle. */
    CIRCLE,

    /** Surface that blurs the content behind it. */
    BACKDROP_BLUR
}
