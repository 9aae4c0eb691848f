/*
 * Represents a 3D affine map as the top three rows of a 4x4 matrix in column-vector convention:
 * the 3x3 linear part sits in the first three columns and the translation in m03, m13 and m23,
 * with an implied bottom row of 0 0 0 1. Static factories build instances from the identity, an X
 * reflection, basis columns, a row-major array or a translation-rotation-scale Transform, and
 * combine chains two of them. Every path goes through the private constructor, which rejects
 * non-finite entries, so transformPoint only ever works with finite values.
 */
package dev.sybevex.core;

import java.util.Objects;

/**
 * Immutable affine transform stored as a basis and translation.
 */
public final class AffineTransform {
  private static final AffineTransform IDENTITY = new AffineTransform(
      1, 0, 0, 0,
      0, 1, 0, 0,
      0, 0, 1, 0
  );

  /**
   * Row 0 of the matrix: m00 to m02 weight the input x, y and z for the output x, and m03 is the x
   * translation; rows 1 and 2 use the same layout for y and z.
   */
  private final double m00;
  private final double m01;
  private final double m02;
  private final double m03;
  private final double m10;
  private final double m11;
  private final double m12;
  private final double m13;
  private final double m20;
  private final double m21;
  private final double m22;
  private final double m23;

  private AffineTransform(
      double m00,
      double m01,
      double m02,
      double m03,
      double m10,
      double m11,
      double m12,
      double m13,
      double m20,
      double m21,
      double m22,
      double m23
  ) {
    // Each entry passes requireFinite, so NaN or infinity in any argument, including sums that
    // overflowed in combine or from, throws IllegalArgumentException before an instance exists.
    this.m00 = requireFinite(m00);
    this.m01 = requireFinite(m01);
    this.m02 = requireFinite(m02);
    this.m03 = requireFinite(m03);
    this.m10 = requireFinite(m10);
    this.m11 = requireFinite(m11);
    this.m12 = requireFinite(m12);
    this.m13 = requireFinite(m13);
    this.m20 = requireFinite(m20);
    this.m21 = requireFinite(m21);
    this.m22 = requireFinite(m22);
    this.m23 = requireFinite(m23);
  }

  public static AffineTransform identity() {
    return IDENTITY;
  }

  /** Creates a transform that negates the X axis. */
  public static AffineTransform reflectX() {
    return new AffineTransform(
        -1, 0, 0, 0,
        0, 1, 0, 0,
        0, 0, 1, 0
    );
  }

  /** Creates an affine transform from an origin and explicit basis vectors. */
  public static AffineTransform fromBasis(
      Vector3 origin,
      Vector3 xBasis,
      Vector3 yBasis,
      Vector3 zBasis
  ) {
    Objects.requireNonNull(origin, "origin");
    Objects.requireNonNull(xBasis, "xBasis");
    Objects.requireNonNull(yBasis, "yBasis");
    Objects.requireNonNull(zBasis, "zBasis");
    // The basis vectors become matrix columns and the origin becomes the translation column, so
    // transformPoint of (1,0,0) yields origin plus xBasis.
    return new AffineTransform(
        xBasis.x(), yBasis.x(), zBasis.x(), origin.x(),
        xBasis.y(), yBasis.y(), zBasis.y(), origin.y(),
        xBasis.z(), yBasis.z(), zBasis.z(), origin.z()
    );
  }

  /** Creates an affine transform from a row-major 3x4 matrix. */
  public static AffineTransform fromRowMajor3x4(double... elements) {
    Objects.requireNonNull(elements, "elements");
    if (elements.length != 12) {
      throw new IllegalArgumentException("An affine 3x4 matrix requires exactly 12 elements");
    }
    // Element i lands at row i / 4 and column i % 4, so elements 3, 7 and 11 are the translation.
    return new AffineTransform(
        elements[0], elements[1], elements[2], elements[3],
        elements[4], elements[5], elements[6], elements[7],
        elements[8], elements[9], elements[10], elements[11]
    );
  }

  /** Creates the corresponding affine transform for a TRS transform. */
  public static AffineTransform from(Transform transform) {
    Objects.requireNonNull(transform, "transform");
    Quaternion rotation = transform.rotation();
    Vector3 scale = transform.scale();
    Vector3 translation = transform.translation();
    double x = rotation.x();
    double y = rotation.y();
    double z = rotation.z();
    double w = rotation.w();
    double xx = x * x;
    double xy = x * y;
    double xz = x * z;
    double xw = x * w;
    double yy = y * y;
    double yz = y * z;
    double yw = y * w;
    double zz = z * z;
    double zw = z * w;
    // Each entry is the standard unit-quaternion rotation matrix with each column scaled by the
    // matching scale component, which gives translate times rotate times scale; with the
    // quaternion (0,0,0,1) every product is zero and the linear part is diag(sx, sy, sz).
    return new AffineTransform(
        (1 - 2 * (yy + zz)) * scale.x(),
        (2 * (xy - zw)) * scale.y(),
        (2 * (xz + yw)) * scale.z(),
        translation.x(),
        (2 * (xy + zw)) * scale.x(),
        (1 - 2 * (xx + zz)) * scale.y(),
        (2 * (yz - xw)) * scale.z(),
        translation.y(),
        (2 * (xz - yw)) * scale.x(),
        (2 * (yz + xw)) * scale.y(),
        (1 - 2 * (xx + yy)) * scale.z(),
        translation.z()
    );
  }

  /** Combines parent * child in column-vector convention. */
  public static AffineTransform combine(AffineTransform parent, AffineTransform child) {
    Objects.requireNonNull(parent, "parent");
    Objects.requireNonNull(child, "child");
    // Multiplies as if both had the bottom row 0 0 0 1: the linear part is parent times child, and
    // the translation column is the parent's linear part applied to the child's translation plus
    // the parent's translation, so the child is applied first. For example, an identity-basis
    // parent translated by (1,0,0) and a child translated by (0,2,0) give (1,2,0).
    return new AffineTransform(
        parent.m00 * child.m00 + parent.m01 * child.m10 + parent.m02 * child.m20,
        parent.m00 * child.m01 + parent.m01 * child.m11 + parent.m02 * child.m21,
        parent.m00 * child.m02 + parent.m01 * child.m12 + parent.m02 * child.m22,
        parent.m00 * child.m03 + parent.m01 * child.m13 + parent.m02 * child.m23 + parent.m03,
        parent.m10 * child.m00 + parent.m11 * child.m10 + parent.m12 * child.m20,
        parent.m10 * child.m01 + parent.m11 * child.m11 + parent.m12 * child.m21,
        parent.m10 * child.m02 + parent.m11 * child.m12 + parent.m12 * child.m22,
        parent.m10 * child.m03 + parent.m11 * child.m13 + parent.m12 * child.m23 + parent.m13,
        parent.m20 * child.m00 + parent.m21 * child.m10 + parent.m22 * child.m20,
        parent.m20 * child.m01 + parent.m21 * child.m11 + parent.m22 * child.m21,
        parent.m20 * child.m02 + parent.m21 * child.m12 + parent.m22 * child.m22,
        parent.m20 * child.m03 + parent.m21 * child.m13 + parent.m22 * child.m23 + parent.m23
    );
  }

  /** Transforms a point using column-vector multiplication. */
  public Vector3 transformPoint(Vector3 point) {
    Objects.requireNonNull(point, "point");
    // Treats the point as having w equal to 1 so the translation column applies; reflectX() maps
    // (2,3,4) to (-2,3,4).
    return new Vector3(
        m00 * point.x() + m01 * point.y() + m02 * point.z() + m03,
        m10 * point.x() + m11 * point.y() + m12 * point.z() + m13,
        m20 * point.x() + m21 * point.y() + m22 * point.z() + m23
    );
  }

  private static double requireFinite(double value) {
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException("Affine transform values must be finite");
    }
    return value;
  }
}
