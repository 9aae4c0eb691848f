/*
 * The two blending choices a playback selects through PlaybackOptions.
 */
package dev.sybevex.animation.api;

public enum BlendMode {
    OVERRIDE,
    ADDITIVE
}
