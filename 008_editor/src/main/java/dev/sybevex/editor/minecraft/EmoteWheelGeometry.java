/*
 * Maps between cursor positions and the eight slots of a circular emote wheel, in screen
 * coordinates where y grows downward. Angles run clockwise from straight up, and an optional start
 * angle rotates which physical direction slot zero occupies. The slotAt overloads turn a cursor
 * into a slot, while slotDegrees and the slotCenter methods give each slot's angle and point.
 * Every public method rejects non-finite input before computing.
 */
package dev.sybevex.editor.minecraft;

import java.util.OptionalInt;

public final class EmoteWheelGeometry {
  /** Number of selectable eight-way slots. */
  public static final int SLOT_COUNT = 8;
  /** Angular width of each slot. */
  public static final double DEGREES_PER_SLOT = 45.0;

  private EmoteWheelGeometry() {
  }

  /**
   * Resolves a raw cursor to a top-origin clockwise slot. A circular center dead zone selects none.
   */
  public static OptionalInt slotAt(
      double mouseX,
      double mouseY,
      double centerX,
      double centerY,
      double deadZoneRadius) {
    return slotAt(mouseX, mouseY, centerX, centerY, deadZoneRadius, 0.0);
  }

  /**
   * Resolves a raw cursor using slot zero's top-screen placement angle. Rotation changes only the
   * association between the physical cursor direction and a stable slot identity.
   */
  public static OptionalInt slotAt(
      double mouseX,
      double mouseY,
      double centerX,
      double centerY,
      double deadZoneRadius,
      double startAngleDegrees) {
    requireFinite(mouseX, "mouseX");
    requireFinite(mouseY, "mouseY");
    requireFinite(centerX, "centerX");
    requireFinite(centerY, "centerY");
    if (!Double.isFinite(deadZoneRadius) || deadZoneRadius < 0) {
      throw new IllegalArgumentException("deadZoneRadius must be finite and non-negative");
    }
    requireFinite(startAngleDegrees, "startAngleDegrees");
    double dx = mouseX - centerX;
    double dy = mouseY - centerY;
    // Squared distances avoid a square root; the strict comparison counts a cursor exactly on the
    // dead-zone edge as outside, and a zero radius never yields empty.
    if (dx * dx + dy * dy < deadZoneRadius * deadZoneRadius) {
      return OptionalInt.empty();
    }
    // Arguments are swapped and y negated so straight up gives 0 and the angle grows clockwise,
    // e.g. dx=10, dy=0 gives 90.
    double degrees = Math.toDegrees(Math.atan2(dx, -dy));
    degrees = normalizeDegrees(degrees - startAngleDegrees);
    // Adding half a slot centers each slot on its angle: 90 gives 112.5/45 = 2.5, floored to 2,
    // while 350 gives 8, wrapped to slot 0.
    int slot = (int) Math.floor((degrees + DEGREES_PER_SLOT / 2.0) / DEGREES_PER_SLOT);
    return OptionalInt.of(Math.floorMod(slot, SLOT_COUNT));
  }

  public static double slotDegrees(int slot) {
    return slotDegrees(slot, 0.0);
  }

  public static double slotDegrees(int slot, double startAngleDegrees) {
    validateSlot(slot);
    requireFinite(startAngleDegrees, "startAngleDegrees");
    // Slot 3 at start angle 300 gives 435, normalized to 75.
    return normalizeDegrees(startAngleDegrees + slot * DEGREES_PER_SLOT);
  }

  public static double slotCenterX(double centerX, double radius, int slot) {
    return slotCenterX(centerX, radius, slot, 0.0);
  }

  public static double slotCenterX(
      double centerX, double radius, int slot, double startAngleDegrees) {
    requireCenterAndRadius(centerX, radius);
    return centerX + Math.sin(Math.toRadians(slotDegrees(slot, startAngleDegrees))) * radius;
  }

  public static double slotCenterY(double centerY, double radius, int slot) {
    return slotCenterY(centerY, radius, slot, 0.0);
  }

  public static double slotCenterY(
      double centerY, double radius, int slot, double startAngleDegrees) {
    requireCenterAndRadius(centerY, radius);
    // Subtracting the cosine matches the upward-zero convention, so slot 0 at start 0 sits at
    // centerY minus radius.
    return centerY - Math.cos(Math.toRadians(slotDegrees(slot, startAngleDegrees))) * radius;
  }

  private static double normalizeDegrees(double degrees) {
    // Java's remainder keeps the dividend's sign, so negative angles land in (-360, 0] and are
    // shifted up.
    degrees %= 360.0;
    return degrees < 0 ? degrees + 360.0 : degrees;
  }

  private static void validateSlot(int slot) {
    if (slot < 0 || slot >= SLOT_COUNT) {
      throw new IllegalArgumentException("slot must be from 0 through 7");
    }
  }

  private static void requireCenterAndRadius(double center, double radius) {
    requireFinite(center, "center");
    if (!Double.isFinite(radius) || radius < 0) {
      throw new IllegalArgumentException("radius must be finite and non-negative");
    }
  }

  private static void requireFinite(double value, String label) {
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException(label + " must be finite");
    }
  }
}
