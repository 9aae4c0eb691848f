/*
 * Checks that Transform composition and interpolation agree with AffineTransform matrices, that
 * AffineTransform composes in the expected order and refuses bad input, and that Identifier
 * round-trips through its text. Vectors are compared per component within EPSILON because the
 * rotations introduce rounding.
 */
package dev.sybevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TransformTest {
  private static final double EPSILON = 1e-9;

  private static void assertClose(Vector3 expected, Vector3 actual) {
    assertEquals(expected.x(), actual.x(), EPSILON, "x");
    assertEquals(expected.y(), actual.y(), EPSILON, "y");
    assertEquals(expected.z(), actual.z(), EPSILON, "z");
  }

  @Test
  void affineAndTrsCompositionAgreeForUniformScale() {
    Transform parent = new Transform(new Vector3(1, 2, 3),
        Quaternion.fromAxisAngle(new Vector3(0, 1, 0), Math.toRadians(90)), new Vector3(2, 2, 2));
    Transform child = new Transform(new Vector3(1, 0, 0),
        Quaternion.fromAxisAngle(new Vector3(1, 0, 0), Math.toRadians(30)), Vector3.ONE);
    Vector3 point = new Vector3(0.5, -1, 2);

    // The same parent and child are composed once as translation-rotation-scale and once as
    // matrices, and with uniform scale both must map the point identically.
    Vector3 viaTrs = AffineTransform.from(Transform.combine(parent, child)).transformPoint(point);
    Vector3 viaAffine = AffineTransform.combine(AffineTransform.from(parent), AffineTransform.from(child))
        .transformPoint(point);

    assertClose(viaAffine, viaTrs);
    // The child translation (1, 0, 0) is scaled by 2 and turned 90 degrees about Y onto -Z.
    assertClose(new Vector3(1, 2, 1), Transform.combine(parent, child).translation());
  }

  @Test
  void combineAppliesTheChildFirst() {
    AffineTransform translate = AffineTransform.from(
        new Transform(new Vector3(10, 0, 0), Quaternion.IDENTITY, Vector3.ONE));
    AffineTransform mirror = AffineTransform.reflectX();

    // combine(a, b) applies b first: mirroring (1, 0, 0) gives (-1, 0, 0), and translating then
    // gives (9, 0, 0).
    assertClose(new Vector3(9, 0, 0),
        AffineTransform.combine(translate, mirror).transformPoint(new Vector3(1, 0, 0)));
    // Swapped, the translation comes first to (11, 0, 0), and the mirror then gives (-11, 0, 0).
    assertClose(new Vector3(-11, 0, 0),
        AffineTransform.combine(mirror, translate).transformPoint(new Vector3(1, 0, 0)));
  }

  @Test
  void affineRejectsMalformedAndNonFiniteMatrices() {
    // Three values cannot fill a 3 by 4 matrix, and a NaN in a basis vector is refused.
    assertThrows(IllegalArgumentException.class, () -> AffineTransform.fromRowMajor3x4(1, 2, 3));
    assertThrows(IllegalArgumentException.class, () -> AffineTransform.fromBasis(
        Vector3.ZERO, new Vector3(Double.NaN, 0, 0), new Vector3(0, 1, 0), new Vector3(0, 0, 1)));
  }

  @Test
  void interpolateSlerpsRotationAndLerpsTheRest() {
    Transform from = Transform.identity();
    Transform to = new Transform(new Vector3(2, 0, 0),
        Quaternion.fromAxisAngle(new Vector3(0, 0, 1), Math.toRadians(90)), new Vector3(3, 3, 3));

    Transform half = Transform.interpolate(from, to, 0.5);

    // Halfway, translation 0 to 2 gives 1, scale 1 to 3 gives 2, and the rotation covers half of
    // the 90° about Z.
    assertClose(new Vector3(1, 0, 0), half.translation());
    assertClose(new Vector3(2, 2, 2), half.scale());
    Vector3 turned = half.rotation().rotate(new Vector3(1, 0, 0));
    // The X axis turned 45° about Z lands on (cos 45°, sin 45°, 0).
    assertClose(new Vector3(Math.cos(Math.PI / 4), Math.sin(Math.PI / 4), 0), turned);
    // equals compares components exactly, so alpha 0 must reproduce the identity with no rounding.
    assertEquals(Transform.identity(), Transform.interpolate(from, to, 0.0));
  }

  @Test
  void identifierRoundTripsThroughItsTextForm() {
    Identifier anchor = Identifier.of("sybevex", "player/left_arm");

    assertEquals("sybevex:player/left_arm", anchor.toString());
    assertEquals(anchor, Identifier.parse(anchor.toString()));
    assertThrows(IllegalArgumentException.class, () -> Identifier.parse("no-namespace"));
    // Upper-case letters fail the patterns, and an empty path fails their '+'.
    assertThrows(IllegalArgumentException.class, () -> Identifier.parse("Sybevex:Upper"));
    assertThrows(IllegalArgumentException.class, () -> Identifier.of("sybevex", ""));
  }
}
