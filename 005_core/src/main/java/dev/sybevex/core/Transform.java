/*
 * Holds a translation, rotation and scale as non-null references fixed at construction, and builds
 * new instances by combining a parent with a child or by interpolating between two states.
 * Equality and hashing both use all three parts.
 */
package dev.sybevex.core;

import java.util.Objects;

/**
 * Immutable translation, rotation and scale.
 */
public final class Transform {
  private static final Transform IDENTITY = new Transform(
      Vector3.ZERO,
      Quaternion.IDENTITY,
      Vector3.ONE
  );

  private final Vector3 translation;
  private final Quaternion rotation;
  private final Vector3 scale;

  public Transform(Vector3 translation, Quaternion rotation, Vector3 scale) {
    this.translation = Objects.requireNonNull(translation, "translation");
    this.rotation = Objects.requireNonNull(rotation, "rotation");
    this.scale = Objects.requireNonNull(scale, "scale");
  }

  public static Transform identity() {
    return IDENTITY;
  }

  public Vector3 translation() {
    return translation;
  }

  public Quaternion rotation() {
    return rotation;
  }

  public Vector3 scale() {
    return scale;
  }

  /** Combines parent * child using column-vector TRS semantics. */
  public static Transform combine(Transform parent, Transform child) {
    Objects.requireNonNull(parent, "parent");
    Objects.requireNonNull(child, "child");
    // The child's offset is multiplied by the parent scale, rotated by the parent rotation and
    // added to the parent translation, which places it in the parent's frame; rotations compose as
    // parent times child and the two scales are multiplied together.
    Vector3 childTranslation = child.translation.multiply(parent.scale);
    return new Transform(
        parent.translation.add(parent.rotation.rotate(childTranslation)),
        parent.rotation.multiply(child.rotation),
        parent.scale.multiply(child.scale)
    );
  }

  /** Interpolates each TRS component independently. */
  public static Transform interpolate(Transform from, Transform to, double alpha) {
    Objects.requireNonNull(from, "from");
    Objects.requireNonNull(to, "to");
    // Translation and scale use lerp and rotation uses slerp, all with the same alpha, so each
    // part is blended separately from the others.
    return new Transform(
        Vector3.lerp(from.translation, to.translation, alpha),
        Quaternion.slerp(from.rotation, to.rotation, alpha),
        Vector3.lerp(from.scale, to.scale, alpha)
    );
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Transform)) {
      return false;
    }
    Transform that = (Transform) other;
    return translation.equals(that.translation)
        && rotation.equals(that.rotation)
        && scale.equals(that.scale);
  }

  @Override
  public int hashCode() {
    return Objects.hash(translation, rotation, scale);
  }
}
