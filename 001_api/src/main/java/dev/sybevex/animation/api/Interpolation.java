/*
 * Interpolation choices stored on each TransformKeyframe.
 */
package dev.sybevex.animation.api;

public enum Interpolation {
    STEP,
    LINEAR
}
