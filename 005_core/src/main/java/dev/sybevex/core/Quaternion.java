/*
 * Quaternion arithmetic for rotations: building from an axis and angle, composing with the
 * Hamilton product, rotating vectors and interpolating. Every method returns a new record. Only
 * slerp's near-parallel branch normalises, so rotate() gives a pure rotation only for unit inputs.
 */
package dev.sybevex.core;

/**
 * Immutable rotation quaternion (x, y, z, w). Values are kept as given; nothing is normalised.
 */
public record Quaternion(double x, double y, double z, double w) {
  public static final Quaternion IDENTITY = new Quaternion(0.0, 0.0, 0.0, 1.0);

  /** Rotation of {@code radians} around a unit {@code axis}. */
  public static Quaternion fromAxisAngle(Vector3 axis, double radians) {
    // The quaternion stores half the angle. For example, 90 degrees about Y gives (0, sin 45°, 0,
    // cos 45°), about (0, 0.7071, 0, 0.7071), and the axis is used as given.
    double half = radians * 0.5;
    double sin = Math.sin(half);
    return new Quaternion(axis.x() * sin, axis.y() * sin, axis.z() * sin, Math.cos(half));
  }

  /** Hamilton product this * other: the result applies {@code other} first. */
  public Quaternion multiply(Quaternion other) {
    return new Quaternion(
        w * other.x + x * other.w + y * other.z - z * other.y,
        w * other.y - x * other.z + y * other.w + z * other.x,
        w * other.z + x * other.y - y * other.x + z * other.w,
        w * other.w - x * other.x - y * other.y - z * other.z
    );
  }

  /** Rotates a vector by this (unit) quaternion. */
  public Vector3 rotate(Vector3 vector) {
    // v' = v + 2w(q x v) + 2(q x (q x v))
    double tx = 2.0 * (y * vector.z() - z * vector.y());
    double ty = 2.0 * (z * vector.x() - x * vector.z());
    double tz = 2.0 * (x * vector.y() - y * vector.x());
    // The result adds w times t and q × t to v, so for IDENTITY t is zero and v comes back
    // unchanged.
    return new Vector3(
        vector.x() + w * tx + (y * tz - z * ty),
        vector.y() + w * ty + (z * tx - x * tz),
        vector.z() + w * tz + (x * ty - y * tx)
    );
  }

  /** Spherical interpolation along the shorter arc; alpha is not clamped. */
  public static Quaternion slerp(Quaternion from, Quaternion to, double alpha) {
    double dot = from.x * to.x + from.y * to.y + from.z * to.z + from.w * to.w;
    double sign = 1.0;
    // q and -q describe the same rotation, so flipping the target's sign when the dot is negative
    // makes the path take the shorter arc.
    if (dot < 0.0) {
      dot = -dot;
      sign = -1.0;
    }
    double fromWeight;
    double toWeight;
    // Near-parallel inputs make sin(theta) close to zero, so plain linear weights are used instead
    // and the result is renormalised below.
    if (dot > 0.9995) {
      fromWeight = 1.0 - alpha;
      toWeight = alpha;
    } else {
      // Math.min keeps rounding above 1 from giving NaN. From IDENTITY to 90° about Z, dot is
      // 0.7071 and theta is π/4, and at alpha 0.5 both weights are about 0.5412, giving w ≈ 0.9239
      // and z ≈ 0.3827, a 45° turn.
      double theta = Math.acos(Math.min(1.0, dot));
      double sin = Math.sin(theta);
      fromWeight = Math.sin((1.0 - alpha) * theta) / sin;
      toWeight = Math.sin(alpha * theta) / sin;
    }
    toWeight *= sign;
    Quaternion result = new Quaternion(
        from.x * fromWeight + to.x * toWeight,
        from.y * fromWeight + to.y * toWeight,
        from.z * fromWeight + to.z * toWeight,
        from.w * fromWeight + to.w * toWeight
    );
    if (dot > 0.9995) {
      double length = Math.sqrt(result.x * result.x + result.y * result.y
          + result.z * result.z + result.w * result.w);
      // A zero length is returned as is rather than divided by.
      return length == 0.0 ? result : new Quaternion(
          result.x / length, result.y / length, result.z / length, result.w / length);
    }
    return result;
  }
}
