/*
 * Draws the settings menu's rounded boxes and toggle switches as stacks of one-pixel-high filled
 * rows. Both button and toggle go through shape, which switches to device-pixel coordinates for
 * the current GUI scale. It fills an outline-colored shape, then paints a smaller inset shape in
 * the fill color over it. fillShape paints row by row, and rowInset says how far each row is
 * pulled in at the corners. toggle draws the track first and then the knob, slid along by a 0 to 1
 * position.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeGui;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class SybevexSettingsButtonSkin {
  static final int SURFACE = 0xFF27272A;
  static final int OUTLINE = 0xFF85858F;
  static final int ACCENT = 0xFF8054B7;
  static final int ACCENT_HOVER = 0xFF9465C9;
  static final int KNOB = 0xFFF4F4F5;
  static final int KNOB_OUTLINE = 0xFFCAA3FF;

  private SybevexSettingsButtonSkin() {}

  public static void button(class_332 graphics, int x, int y, int width, int height, int fill, int outline) {
    shape(graphics, x, y, width, height, false, fill, outline, 1);
  }

  static void toggle(
      class_332 graphics,
      int x,
      int y,
      int width,
      int height,
      double position,
      boolean enabled,
      boolean active,
      boolean highlighted,
      float alpha) {
    // An inactive switch always gets the dark track, whether it is on or off.
    int base = !active ? 0xFF35353B : enabled ? ACCENT : 0xFF51515B;
    shape(
        graphics,
        x,
        y,
        width,
        height,
        true,
        SybevexMenuButton.applyOpacity(base, alpha),
        SybevexMenuButton.applyOpacity(highlighted ? KNOB_OUTLINE : OUTLINE, alpha),
        1);
    // The knob is 64% of the track height, at least 2. For height 20 and width 47 it is 13, the
    // lane is 3.5 and the travel is 27, so position 0.5 puts the knob at x+17.
    var diameter = Math.max(2, (int) Math.round(height * 0.64));
    var lane = (height - diameter) / 2.0;
    var thumbX = x + lane + Math.clamp(position, 0.0, 1.0) * (width - diameter - 2.0 * lane);
    shape(
        graphics,
        thumbX,
        y + lane,
        diameter,
        diameter,
        true,
        SybevexMenuButton.applyOpacity(active ? KNOB : 0xFF92929D, alpha),
        SybevexMenuButton.applyOpacity(KNOB_OUTLINE, alpha),
        0.65);
  }

  private static void shape(
      class_332 graphics,
      double x,
      double y,
      double width,
      double height,
      boolean pill,
      int fill,
      int outline,
      double outlineSize) {
    if (width <= 0 || height <= 0) {
      return;
    }
    // Draw in device pixels so rounded edges stay crisp at any GUI scale.
    var scale = Math.clamp(class_310.method_1551().method_22683().method_4495(), 1, 8);
    var deviceWidth = Math.max(1, (int) Math.round(width * scale));
    var deviceHeight = Math.max(1, (int) Math.round(height * scale));
    // A pill's radius is half its height, which gives fully round ends; other boxes get at most 2
    // GUI pixels, and at most a quarter of the shorter side.
    var radius = pill ? deviceHeight / 2.0 : Math.min(2 * scale, Math.min(deviceWidth, deviceHeight) / 4.0);
    // The pushed transform is popped in finally, so the translate and scale never leak into later
    // drawing, even if a fill throws.
    graphics.method_51448().method_22903();
    try {
      NativeGui.translate(graphics, (float) x, (float) y);
      NativeGui.scale(graphics, (float) (1 / scale));
      fillShape(graphics, 0, 0, deviceWidth, deviceHeight, radius, pill, outline);
      var edge = Math.max(1, (int) Math.round(outlineSize * scale));
      // The fill is inset by edge device pixels on every side so the outline shows as a border. A
      // pill's inner radius shrinks by the full edge to stay concentric; a rounded box's shrinks
      // by about 0.59 of it.
      fillShape(
          graphics,
          edge,
          edge,
          deviceWidth - 2 * edge,
          deviceHeight - 2 * edge,
          Math.max(0, radius - edge * (pill ? 1 : 2 - Math.sqrt(2))),
          pill,
          fill);
    } finally {
      graphics.method_51448().method_22909();
    }
  }

  private static void fillShape(
      class_332 graphics, int x, int y, int width, int height, double radius, boolean pill, int color) {
    if (width <= 0 || height <= 0) {
      return;
    }
    // Caps the radius so the top and bottom corners cannot overlap.
    radius = Math.min(radius, Math.min(width, height) / 2.0);
    for (var row = 0; row < height; row++) {
      var inset = rowInset(width, height, radius, row, pill);
      // Skips rows whose insets meet or cross in the middle.
      if (width > 2 * inset) {
        graphics.method_25294(x + inset, y + row, x + width - inset, y + row + 1, color);
      }
    }
  }

  /**
   * edge is the row center's distance from the nearer top or bottom; depth is how far the row
   * reaches into the corner band. A pill uses the circle equation and a box a straight 45° cut.
   * With radius 10, row 0 gives 10-√9.75≈7 for a pill and 9.5, rounding to 10, for a box.
   */
  static int rowInset(int width, int height, double radius, int row, boolean pill) {
    var edge = Math.min(row + 0.5, height - row - 0.5);
    var depth = Math.max(0, radius - edge);
    var inset = pill ? radius - Math.sqrt(Math.max(0, radius * radius - depth * depth)) : depth;
    return Math.clamp((int) Math.round(inset), 0, width / 2);
  }
}
