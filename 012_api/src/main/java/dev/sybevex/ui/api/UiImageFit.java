package dev.sybevex.ui.api;

/** Describes how an image region is fitted into the component bounds. */
public enum UiImageFit {
    /** Samples the entire UV rectangle into the component bounds. */
    STRETCH,

    /** Keeps the whole image visible inside the component bounds. */
    CONTAIN,

    /** Fills the component while cropping overflow from the image itself. */
    COVER
}
