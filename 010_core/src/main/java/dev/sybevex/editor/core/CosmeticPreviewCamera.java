/*
 * Immutable preview framing whose four components are range-checked on every construction;
 * fromPackage additionally replaces one older framing's yaw.
 */
package dev.sybevex.editor.core;

/** Preview camera framing stored with a cosmetic package. */
public record CosmeticPreviewCamera(
    double yawDegrees,
    double pitchDegrees,
    double zoom,
    double targetYBlocks) {
  /**
   * Yaw 180, pitch -10, zoom 1 and target height 0.9, all within the checked ranges.
   */
  public static final CosmeticPreviewCamera DEFAULT = new CosmeticPreviewCamera(180.0, -10.0, 1.0, 0.9);

  public CosmeticPreviewCamera {
    requireRange(yawDegrees, -180.0, 180.0, "yawDegrees");
    requireRange(pitchDegrees, -45.0, 45.0, "pitchDegrees");
    requireRange(zoom, 0.5, 2.0, "zoom");
    requireRange(targetYBlocks, -2.0, 4.0, "targetYBlocks");
  }

  /**
   * Reads a camera from a package, replacing the yaw of the legacy diagonal preset with the
   * default yaw.
   */
  public static CosmeticPreviewCamera fromPackage(
      double yawDegrees,
      double pitchDegrees,
      double zoom,
      double targetYBlocks) {
    // All four values must match exactly. For example (24, -10, 1, 0.9) becomes (180, -10, 1,
    // 0.9), while (24, -10, 1.1, 0.9) keeps yaw 24.
    boolean legacyDiagonalPreview = yawDegrees == 24.0 && pitchDegrees == -10.0
        && zoom == 1.0 && targetYBlocks == 0.9;
    return new CosmeticPreviewCamera(
        legacyDiagonalPreview ? DEFAULT.yawDegrees() : yawDegrees,
        pitchDegrees,
        zoom,
        targetYBlocks);
  }

  private static void requireRange(double value, double minimum, double maximum, String field) {
    // Bounds are inclusive, and NaN and infinities fail the isFinite test.
    if (!Double.isFinite(value) || value < minimum || value > maximum) {
      throw new IllegalArgumentException("Preview camera " + field + " is outside its supported range");
    }
  }
}
