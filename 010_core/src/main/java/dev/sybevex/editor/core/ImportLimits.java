/*
 * Holds the size and count ceilings an editor import is checked against, each validated as
 * positive on construction. The shorter constructor supplies fixed animation ceilings.
 * conservativeDefaults gives a ready-made set sized around the 5 MiB model limit.
 */
package dev.sybevex.editor.core;

/** Resource limits for editor imports. */
public record ImportLimits(
    long maximumFileBytes,
    int maximumJsonDepth,
    int maximumJsonValues,
    int maximumStringLength,
    int maximumElements,
    int maximumTextures,
    int maximumTextureBytes,
    int maximumTextureDimension,
    int maximumAnimations,
    int maximumAnimationChannels,
    int maximumAnimationKeyframes,
    long maximumAnimationMillis) {

  /** 5 MiB limit for a .bbmodel document. */
  public static final long MAXIMUM_BBMODEL_BYTES = 5L * 1024L * 1024L;

  /**
   * Any zero or negative limit throws, so every instance, including those built through the
   * shorter constructor, holds only positive values.
   */
  public ImportLimits {
    if (maximumFileBytes <= 0L
        || maximumJsonDepth <= 0
        || maximumJsonValues <= 0
        || maximumStringLength <= 0
        || maximumElements <= 0
        || maximumTextures <= 0
        || maximumTextureBytes <= 0
        || maximumTextureDimension <= 0
        || maximumAnimations <= 0
        || maximumAnimationChannels <= 0
        || maximumAnimationKeyframes <= 0
        || maximumAnimationMillis <= 0L) {
      throw new IllegalArgumentException("Every import limit must be positive");
    }
  }

  public ImportLimits(
      long maximumFileBytes,
      int maximumJsonDepth,
      int maximumJsonValues,
      int maximumStringLength,
      int maximumElements,
      int maximumTextures,
      int maximumTextureBytes,
      int maximumTextureDimension) {
    // Fills the four animation limits with 128 animations, 128 channels, 4,096 keyframes and
    // 120,000 ms, the same values conservativeDefaults uses.
    this(
        maximumFileBytes,
        maximumJsonDepth,
        maximumJsonValues,
        maximumStringLength,
        maximumElements,
        maximumTextures,
        maximumTextureBytes,
        maximumTextureDimension,
        128,
        128,
        4_096,
        120_000L);
  }

  /**
   * String length is capped at the file size, 5,242,880, which Math.toIntExact converts without
   * overflow; texture bytes are 4 MiB, that is 4,194,304.
   */
  public static ImportLimits conservativeDefaults() {
    return new ImportLimits(
        MAXIMUM_BBMODEL_BYTES,
        64,
        250_000,
        Math.toIntExact(MAXIMUM_BBMODEL_BYTES),
        256,
        32,
        4 * 1024 * 1024,
        4_096,
        128,
        128,
        4_096,
        120_000L);
  }
}
