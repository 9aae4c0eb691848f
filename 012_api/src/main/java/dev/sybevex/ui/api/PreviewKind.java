/*
 * Preview kinds; cosmetic and animation kinds require matching ids in PreviewScene.
 */
package dev.sybevex.ui.api;

public enum PreviewKind {
    PLAYER_COSMETIC,
    PLAYER_ANIMATION,
    PLAYER_COSMETIC_AND_ANIMATION,
    CUSTOM_SCENE
}
