/*
 * Immutable three-component vector arithmetic: addition, scaling by a number or per component, and
 * linear interpolation, each returning a new Vector3.
 */
package dev.sybevex.core;

/**
 * Immutable three-component vector.
 */
public record Vector3(double x, double y, double z) {
  public static final Vector3 ZERO = new Vector3(0.0, 0.0, 0.0);
  public static final Vector3 ONE = new Vector3(1.0, 1.0, 1.0);

  public Vector3 add(Vector3 other) {
    return new Vector3(x + other.x, y + other.y, z + other.z);
  }

  public Vector3 multiply(double factor) {
    return new Vector3(x * factor, y * factor, z * factor);
  }

  /** Multiplies component by component. */
  public Vector3 multiply(Vector3 other) {
    // For example, (1, 2, 3) times (2, 2, 2) is (2, 4, 6).
    return new Vector3(x * other.x, y * other.y, z * other.z);
  }

  /** Linear interpolation; alpha is not clamped. */
  public static Vector3 lerp(Vector3 from, Vector3 to, double alpha) {
    // Alpha outside 0 to 1 extrapolates: from 0 to 2 at alpha 1.5 gives 3.
    return new Vector3(
        from.x + (to.x - from.x) * alpha,
        from.y + (to.y - from.y) * alpha,
        from.z + (to.z - from.z) * alpha
    );
  }
}
