/*
 * A floating toolbar lets the player adjust one equipped accessory's translation, rotation, scale
 * and X mirroring, previewing each change live and saving it on Apply. The constructor seeds three
 * per-axis arrays from the current equipped placement. Every render recomputes the panel position
 * and rebuilds the layout through the authored menu regions. The mouse handlers hit-test that
 * layout, so clicks before the first render are swallowed. Slider moves write into the arrays and
 * push a preview; Apply sends the draft asynchronously and marks the popup dismissed once the save
 * succeeds.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Holds all draft state for one cosmetic; the three arrays are edited in place and only turned
 * into a Placement when previewing or applying.
 */
final class AccessoryFitPopup implements WardrobeSettingsPopup {
  private static final int X_COLOR = 0xFFFF1744;
  private static final int Y_COLOR = 0xFF20D52B;
  private static final int Z_COLOR = 0xFF03A9F4;
  /**
   * Indexed by SliderRow.axis (0, 1, 2), matching the "XYZ" letter drawn beside each row.
   */
  private static final int[] AXIS_COLORS = {X_COLOR, Y_COLOR, Z_COLOR};
  /**
   * Fine steps used while snapping is off; Group.step(true) replaces them with coarser ones.
   */
  private static final double TRANSLATION_STEP = 0.001D;
  private static final double ROTATION_STEP = 0.1D;
  private static final double SCALE_STEP = 0.001D;
  /**
   * Minimum gap kept between the panel and every canvas edge by clampPanel.
   */
  private static final int PANEL_MARGIN = 4;

  private final String cosmeticId;
  private final int catalogueLeft;
  private final Rect equippedAccessories;
  /**
   * Each array holds x, y, z at indices 0 to 2; values(Group) returns these same arrays, so slider
   * writes change the draft directly.
   */
  private final double[] translation = new double[3];
  private final double[] rotation = new double[3];
  private final double[] scale = new double[3];

  /**
   * Null until the first render, and rebuilt on every render, mode switch and panel drag.
   */
  private Layout layout;
  private Group activeGroup = Group.TRANSLATION;
  /**
   * Row under an active drag; cleared on release, mode switch, apply and cancel so stale drags
   * never resume.
   */
  private SliderRow draggedSlider;
  private boolean snap = true;
  private boolean mirrored;
  /**
   * True while a save is in flight; it blocks clicks, drags and cancel until the completion
   * callback clears it.
   */
  private boolean busy;
  private boolean dismissed;
  private boolean draggingPanel;
  /**
   * Offset from the panel's top-left corner to the pointer at grab time, so the panel keeps that
   * offset instead of jumping its corner to the pointer.
   */
  private double panelGrabX;
  private double panelGrabY;
  private int panelX;
  private int panelY;
  private int canvasWidth;
  private int canvasHeight;
  /**
   * After the first render the dragged position is kept and only re-clamped, for example when the
   * window shrinks.
   */
  private boolean panelPositionInitialized;
  private String status = "";
  private boolean statusError;
  /**
   * Message reported to the owner after a successful save; it stays empty after cancel.
   */
  private String completionStatus = "";

  /**
   * Rejects items that are not placement-adjustable and an equipped-accessories rectangle with a
   * width or height below 1, because the panel is positioned beneath it.
   */
  AccessoryFitPopup(
      SybevexWardrobeRuntime.Item item, Rect equippedAccessories, int catalogueLeft) {
    Objects.requireNonNull(item, "item");
    if (!item.placementAdjustable()) {
      throw new IllegalArgumentException("Morphs cannot use Accessory fit controls");
    }
    this.equippedAccessories = Objects.requireNonNull(equippedAccessories, "equippedAccessories");
    if (equippedAccessories.width() < 1 || equippedAccessories.height() < 1) {
      throw new IllegalArgumentException("Equipped Accessories must have positive dimensions");
    }
    this.cosmeticId = item.cosmeticId();
    this.catalogueLeft = catalogueLeft;
    // A cosmetic with no stored placement starts from IDENTITY, so Reset and a fresh popup agree.
    var current =
        SybevexWardrobeRuntime.snapshot()
            .equippedPlacements()
            .getOrDefault(cosmeticId, CosmeticSettings.Placement.IDENTITY);
    copy(current.translation(), translation);
    copy(current.rotationDegrees(), rotation);
    copy(current.scale(), scale);
    mirrored = current.mirrored();
  }

  @Override
  public void render(
      class_332 graphics,
      class_327 font,
      WardrobeUiThemeRuntime.Theme theme,
      int canvasWidth,
      int canvasHeight,
      int mouseX,
      int mouseY) {
    // Kept so mouseDragged can clamp the panel without a render argument.
    this.canvasWidth = canvasWidth;
    this.canvasHeight = canvasHeight;
    // The default rectangle is computed every frame for its size; once positioned, only its width
    // and height are reused with the stored position.
    var initial = initialPanel(equippedAccessories, canvasWidth, canvasHeight, catalogueLeft);
    if (panelPositionInitialized) {
      initial = clampPanel(new Rect(panelX, panelY, initial.width(), initial.height()), canvasWidth, canvasHeight);
    }
    panelPositionInitialized = true;
    panelX = initial.x();
    panelY = initial.y();
    layout = authoredLayout(initial);
    WardrobeSettingsPopup.panel(graphics, layout.panel, theme);
    for (var mode : layout.modes) {
      drawButton(
          graphics,
          font,
          theme,
          mode.bounds,
          mode.group.label,
          mouseX,
          mouseY,
          mode.group == activeGroup);
    }
    drawCheckbox(graphics, font, theme, layout.mirror, "Mirror X", mirrored, mouseX, mouseY);
    drawCheckbox(graphics, font, theme, layout.snap, "Snap", snap, mouseX, mouseY);
    drawButton(graphics, font, theme, layout.resetAll, "Reset", mouseX, mouseY, false);
    drawButton(graphics, font, theme, layout.apply, busy ? "Saving" : "Apply", mouseX, mouseY, true);
    drawButton(graphics, font, theme, layout.cancel, "Cancel", mouseX, mouseY, false);

    for (var row : layout.rows) {
      var centre = row.track.y() + row.track.height() / 2;
      graphics.method_51433(
          font,
          "XYZ".substring(row.axis, row.axis + 1),
          row.axisX,
          row.track.y() + 5,
          AXIS_COLORS[row.axis],
          false);
      graphics.method_25294(row.track.x(), centre - 1, row.track.right(), centre + 1, theme.cardHover());
      // All three rows show the active group, so switching mode changes what every slider edits.
      var values = values(activeGroup);
      var handle =
          sliderHandleX(row.track, values[row.axis], activeGroup.minimum, activeGroup.maximum);
      // Fills the track up to the handle, then draws a 7 by 11 handle centred on it.
      graphics.method_25294(row.track.x(), centre - 1, handle, centre + 1, theme.accent());
      graphics.method_25294(handle - 3, centre - 5, handle + 4, centre + 6, theme.accent());
      var value = new Rect(row.valueX, row.track.y(), row.valueWidth, row.track.height());
      WardrobeSettingsPopup.panel(graphics, value, theme);
      graphics.method_25300(
          font,
          formatValue(values[row.axis]) + (activeGroup == Group.ROTATION ? "\u00B0" : ""),
          value.x() + value.width() / 2,
          value.y() + 5,
          theme.text());
    }
    // Only error statuses are drawn, in a 15 px strip just below the panel; success messages are
    // stored but not shown here.
    if (statusError) {
      var notice =
          new Rect(
              layout.panel.x(), layout.panel.bottom() + 2, layout.panel.width(), 15);
      WardrobeSettingsPopup.panel(graphics, notice, theme);
      graphics.method_51433(font, WardrobeSettingsPopup.fit(font, status, notice.width() - 8), notice.x() + 4,
          notice.y() + 3, theme.error(), false);
    }
  }

  /**
   * Draws an outer frame and then the themed button inset by one pixel, with the label trimmed to
   * width minus 4.
   */
  private static void drawButton(
      class_332 g,
      class_327 font,
      WardrobeUiThemeRuntime.Theme theme,
      Rect b,
      String label,
      int mouseX,
      int mouseY,
      boolean primary) {
    WardrobeSettingsPopup.panel(g, b, theme);
    WardrobeSettingsPopup.button(
        g,
        font,
        theme,
        new Rect(b.x() + 1, b.y() + 1, b.width() - 2, b.height() - 2),
        WardrobeSettingsPopup.fit(font, label, b.width() - 4),
        b.contains(mouseX, mouseY),
        primary);
  }

  /**
   * The checkmark is built from two runs of 1 by 2 pixel rectangles: three stepping down-right,
   * then five stepping up-right.
   */
  private static void drawCheckbox(
      class_332 g,
      class_327 font,
      WardrobeUiThemeRuntime.Theme theme,
      Rect b,
      String label,
      boolean checked,
      int mouseX,
      int mouseY) {
    if (b.contains(mouseX, mouseY)) g.method_25294(b.x(), b.y(), b.right(), b.bottom(), theme.cardHover());
    var box = new Rect(b.x() + 2, b.y() + 3, 12, 12);
    WardrobeSettingsPopup.panel(g, box, theme);
    if (checked) {
      g.method_25294(box.x() + 1, box.y() + 1, box.right() - 1, box.bottom() - 1, theme.accent());
      for (var i = 0; i < 3; i++) {
        g.method_25294(
            box.x() + 2 + i,
            box.y() + 5 + i,
            box.x() + 3 + i,
            box.y() + 7 + i,
            theme.text());
      }
      for (var i = 0; i < 5; i++) {
        g.method_25294(
            box.x() + 4 + i,
            box.y() + 7 - i,
            box.x() + 5 + i,
            box.y() + 9 - i,
            theme.text());
      }
    }
    g.method_51433(font, label, box.right() + 3, b.y() + 5, theme.text(), false);
  }

  /**
   * Every path returns true, so the popup consumes all clicks; the outside-or-Cancel test comes
   * first, so any click outside the panel cancels.
   */
  @Override
  public boolean mouseClicked(double mouseX, double mouseY) {
    if (layout == null || dismissed) return true;
    if (busy) return true;
    if (!layout.panel.contains(mouseX, mouseY) || layout.cancel.contains(mouseX, mouseY)) {
      cancel();
      return true;
    }
    if (layout.apply.contains(mouseX, mouseY)) {
      apply();
      return true;
    }
    if (layout.resetAll.contains(mouseX, mouseY)) {
      reset(translation, 0D);
      reset(rotation, 0D);
      reset(scale, 1D);
      mirrored = false;
      previewDraft("All placement values reset in preview.");
      return true;
    }
    if (layout.mirror.contains(mouseX, mouseY)) {
      mirrored = !mirrored;
      previewDraft(
          mirrored ? "Mirrored placement preview." : "Mirror removed in preview.");
      return true;
    }
    // Snap only changes the step of later slider moves; existing values are not re-rounded.
    if (layout.snap.contains(mouseX, mouseY)) {
      snap = !snap;
      return true;
    }
    for (var mode : layout.modes) {
      if (mode.bounds.contains(mouseX, mouseY)) {
        activeGroup = mode.group;
        draggedSlider = null;
        // Rebuilds the layout at once so the rows carry the new group before the next render.
        layout = authoredLayout(new Rect(panelX, panelY, layout.panel.width(), layout.panel.height()));
        return true;
      }
    }
    for (var row : layout.rows) {
      if (row.hitbox.contains(mouseX, mouseY)) {
        draggedSlider = row;
        updateSlider(row, mouseX);
        return true;
      }
    }
    // A click on empty panel space starts moving the panel.
    draggingPanel = true;
    panelGrabX = mouseX - panelX;
    panelGrabY = mouseY - panelY;
    return true;
  }

  @Override
  public boolean mouseDragged(double mouseX, double mouseY) {
    if (busy || dismissed) return false;
    if (draggingPanel) {
      var moved = draggedPanel(layout.panel, mouseX, mouseY, panelGrabX, panelGrabY, canvasWidth, canvasHeight);
      panelX = moved.x();
      panelY = moved.y();
      // The layout is rebuilt from the clamped rectangle so hit tests follow the panel during the
      // drag.
      layout = authoredLayout(moved);
      return true;
    }
    if (draggedSlider != null) {
      updateSlider(draggedSlider, mouseX);
      return true;
    }
    return false;
  }

  @Override
  public boolean mouseReleased() {
    // Reports whether a drag was active, so the release is only consumed when it ended one.
    var changed = draggedSlider != null || draggingPanel;
    draggedSlider = null;
    draggingPanel = false;
    return changed;
  }

  @Override
  public boolean keyPressed(int key) {
    // 256 is the GLFW Escape key code; other keys are left to the caller.
    if (key != 256) return false;
    cancel();
    return true;
  }

  /**
   * Writes the snapped value, then previews it; if building or previewing the placement throws
   * IllegalArgumentException, the old value is restored and the error is shown, so the draft never
   * holds a rejected value.
   */
  private void updateSlider(SliderRow row, double mouseX) {
    var values = values(row.group);
    var previous = values[row.axis];
    values[row.axis] =
        sliderValue(
            row.track,
            mouseX,
            row.group.minimum,
            row.group.maximum,
            row.group.step(snap));
    try {
      previewDraft(row.group.label + " preview updated.");
    } catch (IllegalArgumentException invalid) {
      values[row.axis] = previous;
      status =
          row.group == Group.ROTATION
              ? "Combined rotation is limited to 30 degrees."
              : invalid.getMessage();
      statusError = true;
    }
  }

  /**
   * placement() can throw before the preview call, so the status changes only after a successful
   * preview.
   */
  private void previewDraft(String message) {
    var placement = placement();
    SybevexWardrobeRuntime.previewPlacement(cosmeticId, placement);
    status = message;
    statusError = false;
  }

  /**
   * The draft is built before busy is set, so an invalid draft reports an error and leaves the
   * popup usable.
   */
  private void apply() {
    if (busy) return;
    final CosmeticSettings.Placement draft;
    try {
      draft = placement();
    } catch (IllegalArgumentException invalid) {
      status = invalid.getMessage();
      statusError = true;
      return;
    }
    busy = true;
    draggedSlider = null;
    draggingPanel = false;
    status = "Saving placement to Core...";
    statusError = false;
    // The preview is cleared before sending; an identity draft is sent as a reset rather than as a
    // configured placement.
    SybevexWardrobeRuntime.clearPlacementPreview();
    var completion =
        draft.isIdentity()
            ? SybevexWardrobeRuntime.resetPlacement(cosmeticId)
            : SybevexWardrobeRuntime.configurePlacement(cosmeticId, draft);
    // The callback is handed to the executor from class_310.method_1551(), so the state changes
    // run there rather than directly on whichever thread completes the future.
    completion.whenComplete(
        (snapshot, failure) ->
            class_310.method_1551()
                .execute(
                    () -> {
                      busy = false;
                      // On failure the popup stays open with the draft intact, and equipment is
                      // refreshed to show what was actually stored.
                      if (failure != null) {
                        status = "Core rejected the placement. Equipment was refreshed.";
                        statusError = true;
                        SybevexWardrobeRuntime.refresh();
                        return;
                      }
                      dismissed = true;
                      completionStatus =
                          draft.isIdentity()
                              ? "Cosmetic placement reset."
                              : "Cosmetic placement saved.";
                    }));
  }

  private CosmeticSettings.Placement placement() {
    return new CosmeticSettings.Placement(
        vector(translation), vector(rotation), vector(scale), mirrored);
  }

  @Override
  public boolean busy() {
    return busy;
  }

  @Override
  public boolean dismissed() {
    return dismissed;
  }

  @Override
  public String completionStatus() {
    return completionStatus;
  }

  /**
   * Save failures keep the popup open with their own status, so completion is only ever reported
   * as success.
   */
  @Override
  public boolean completionError() {
    return false;
  }

  /**
   * Ignored while saving or after dismissal; clearing the preview drops the unsaved draft from the
   * view.
   */
  @Override
  public void cancel() {
    if (busy || dismissed) return;
    draggedSlider = null;
    draggingPanel = false;
    SybevexWardrobeRuntime.clearPlacementPreview();
    dismissed = true;
  }

  /**
   * For callers without a catalogue position, the catalogue is assumed to start at 52.5% of the
   * width, e.g. 420 on an 800 px canvas.
   */
  static Rect initialPanel(Rect equippedAccessories, int canvasWidth, int canvasHeight) {
    return initialPanel(equippedAccessories, canvasWidth, canvasHeight, (int) Math.round(canvasWidth * 0.525D));
  }

  /**
   * Left edge at 4.5% of the width (at least 4), right edge 6 px before the catalogue. With width
   * 800 and catalogueLeft 420: left 36, right min(796, 414) = 414, width 378, height 48, top 4 px
   * below the equipped accessories, then clamped.
   */
  static Rect initialPanel(
      Rect equippedAccessories, int canvasWidth, int canvasHeight, int catalogueLeft) {
    Objects.requireNonNull(equippedAccessories, "equippedAccessories");
    var left = Math.max(PANEL_MARGIN, (int) Math.round(canvasWidth * 0.045D));
    var right = Math.min(canvasWidth - PANEL_MARGIN, catalogueLeft - 6);
    var width = Math.max(1, right - left);
    return clampPanel(
        new Rect(left, equippedAccessories.bottom() + PANEL_MARGIN, width, 48), canvasWidth, canvasHeight);
  }

  /**
   * The new corner is the pointer minus the grab offset, rounded; the size is kept and the result
   * clamped.
   */
  static Rect draggedPanel(
      Rect panel, double pointerX, double pointerY, double grabX, double grabY, int canvasWidth, int canvasHeight) {
    Objects.requireNonNull(panel, "panel");
    return clampPanel(
        new Rect((int) Math.round(pointerX - grabX), (int) Math.round(pointerY - grabY), panel.width(), panel.height()),
        canvasWidth,
        canvasHeight);
  }

  /**
   * If the panel is wider than the canvas allows, maximumX falls back to the margin, pinning the
   * left edge at 4: canvas 300 and panel 378 gives max(4, -82) = 4.
   */
  private static Rect clampPanel(Rect panel, int canvasWidth, int canvasHeight) {
    var maximumX = Math.max(PANEL_MARGIN, canvasWidth - PANEL_MARGIN - panel.width());
    var maximumY = Math.max(PANEL_MARGIN, canvasHeight - PANEL_MARGIN - panel.height());
    return new Rect(
        Math.max(PANEL_MARGIN, Math.min(maximumX, panel.x())),
        Math.max(PANEL_MARGIN, Math.min(maximumY, panel.y())),
        panel.width(),
        panel.height());
  }

  /**
   * Maps the pointer to 0..1 across width minus 1 (at least 1), interpolates, rounds to the step
   * and clamps. Track x 100, width 101, rotation -30..30, step 1, pointer 175: 75/100 = 0.75, raw
   * 15, result 15.
   */
  static double sliderValue(
      Rect track, double pointerX, double minimum, double maximum, double step) {
    var normalized =
        Math.max(0D, Math.min(1D, (pointerX - track.x()) / Math.max(1D, track.width() - 1D)));
    var raw = minimum + normalized * (maximum - minimum);
    // Multiplying back by a fractional step can leave tiny binary errors; formatValue hides them
    // when drawn.
    var stepped = Math.round(raw / step) * step;
    return Math.max(minimum, Math.min(maximum, stepped));
  }

  /**
   * The inverse of sliderValue: rotation 15 on the track above gives 0.75 × 100 = 75, so x 175.
   */
  static int sliderHandleX(Rect track, double value, double minimum, double maximum) {
    var normalized = (value - minimum) / (maximum - minimum);
    return track.x() + (int) Math.round(normalized * (track.width() - 1));
  }

  /**
   * Prints up to three decimals with trailing zeros and a bare point removed: 1.250 becomes "1.25"
   * and 2.000 becomes "2". Magnitudes under 0.0005 are forced to 0 so "-0" never appears.
   */
  static String formatValue(double value) {
    if (Math.abs(value) < 0.0005D) value = 0D;
    var formatted = String.format(Locale.ROOT, "%.3f", value);
    while (formatted.contains(".") && formatted.endsWith("0")) {
      formatted = formatted.substring(0, formatted.length() - 1);
    }
    if (formatted.endsWith(".")) formatted = formatted.substring(0, formatted.length() - 1);
    return formatted;
  }

  private double[] values(Group group) {
    return switch (group) {
      case TRANSLATION -> translation;
      case ROTATION -> rotation;
      case SCALE -> scale;
    };
  }

  private static void copy(Vector3 source, double[] target) {
    target[0] = source.x();
    target[1] = source.y();
    target[2] = source.z();
  }

  private static Vector3 vector(double[] values) {
    return new Vector3(values[0], values[1], values[2]);
  }

  /**
   * Reset uses 0 for translation and rotation but 1 for scale, which together with mirror off
   * gives the identity placement.
   */
  private static void reset(double[] values, double value) {
    Arrays.fill(values, value);
  }

  /**
   * Each group fixes its slider range and fine step; declaration order differs from the on-screen
   * button order set in Layout.create.
   */
  enum Group {
    ROTATION("Rotate", -30D, 30D, ROTATION_STEP),
    TRANSLATION("Move", -0.25D, 0.25D, TRANSLATION_STEP),
    SCALE("Scale", 0.75D, 1.25D, SCALE_STEP);

    private final String label;
    private final double minimum;
    private final double maximum;
    private final double step;

    Group(String label, double minimum, double maximum, double step) {
      this.label = label;
      this.minimum = minimum;
      this.maximum = maximum;
      this.step = step;
    }
    /**
     * Snapping uses whole degrees for rotation and 0.01 for the other groups; otherwise the fine
     * step applies.
     */
    double step(boolean snap) {
      return snap ? this == ROTATION ? 1D : 0.01D : step;
    }
  }

  record Layout(
      Rect panel,
      List<ModeButton> modes,
      Rect mirror,
      Rect snap,
      Rect resetAll,
      Rect apply,
      Rect cancel,
      List<SliderRow> rows) {
    /**
     * Builds natural positions: mode buttons at the left, Mirror and Snap centred (109 px starting
     * 53 px left of centre), and the three actions ending 4 px inside the right edge (44 + 3 + 45
     * + 3 + 47 = 142 px).
     */
    static Layout create(Rect panel, Group activeGroup) {
      var margin = 4;
      var x = panel.x() + margin;
      var y = panel.y() + margin;
      var modes =
          List.of(
              new ModeButton(Group.TRANSLATION, new Rect(x, y, 44, 18)),
              new ModeButton(Group.ROTATION, new Rect(x + 47, y, 48, 18)),
              new ModeButton(Group.SCALE, new Rect(x + 98, y, 44, 18)));
      var actionsX = panel.right() - margin - 142;
      var middleX = panel.x() + panel.width() / 2 - 53;
      var mirror = new Rect(middleX, y, 64, 18);
      var snap = new Rect(middleX + 67, y, 42, 18);
      var rows = new ArrayList<SliderRow>();
      for (var axis = 0; axis < 3; axis++) {
        // Multiplying before dividing splits the inner width into thirds without compounding
        // truncation: inner width 370 gives boundaries 0, 123 and 246, each row ending 3 px short.
        var left = x + axis * (panel.width() - 8) / 3;
        var right = x + (axis + 1) * (panel.width() - 8) / 3 - 3;
        // The track starts 14 px into the row and leaves 56 px for the letter and the 36 px value
        // box, but is never narrower than 4; the hitbox extends 4 px beyond each track end.
        var track = new Rect(left + 14, y + 21, Math.max(4, right - left - 56), 18);
        rows.add(new SliderRow(activeGroup, axis, track, new Rect(left + 10, track.y(), track.width() + 8, 18),
            left + 2, right - 36, 36));
      }
      return new Layout(panel, modes, mirror, snap, new Rect(actionsX, y, 44, 18),
          new Rect(actionsX + 47, y, 45, 18), new Rect(actionsX + 95, y, 47, 18), List.copyOf(rows));
    }
  }

  /**
   * The panel is placed first as the "toolbar" region, and every control is then placed relative
   * to it, so children follow the authored panel.
   */
  private Layout authoredLayout(Rect natural) {
    var authoredPanel = authored("toolbar", natural, null);
    var result = Layout.create(authoredPanel, activeGroup);
    var modes =
        result.modes.stream()
            .map(mode -> new ModeButton(mode.group, authored("mode-" + mode.group.name().toLowerCase(Locale.ROOT), mode.bounds, authoredPanel)))
            .toList();
    var rows =
        result.rows.stream()
            .map(row -> {
              // The whole row, from 2 px left of the axis letter to the value box's right edge, is
              // placed as one region.
              var naturalRow = new Rect(row.axisX - 2, row.track.y(), row.valueX + row.valueWidth - row.axisX + 2, 18);
              var placed = authored("axis-" + "xyz".charAt(row.axis), naturalRow, authoredPanel);
              var dx = placed.x() - naturalRow.x();
              var extraWidth = placed.width() - naturalRow.width();
              // The track moves with the row and absorbs any width change; the value box shifts by
              // the same amount, so it stays at the row's right end.
              var track = new Rect(row.track.x() + dx, placed.y(), Math.max(4, row.track.width() + extraWidth), placed.height());
              return new SliderRow(row.group, row.axis, track, new Rect(track.x() - 4, track.y(), track.width() + 8, track.height()),
                  row.axisX + dx, row.valueX + dx + extraWidth, row.valueWidth);
            })
            .toList();
    return new Layout(authoredPanel, modes,
        authored("mirror", result.mirror, authoredPanel), authored("snap", result.snap, authoredPanel),
        authored("reset", result.resetAll, authoredPanel), authored("apply", result.apply, authoredPanel),
        authored("cancel", result.cancel, authoredPanel), rows);
  }

  // Maps a canvas rectangle through the authored menu layout and back into canvas coordinates.
  private static Rect authored(String name, Rect natural, Rect parent) {
    // Converts the rectangle into GUI space with the viewport offset and render scale, looks up
    // the named region, and converts back, dividing sizes by the scale and keeping them at least
    // 1.
    class_1041 window = class_310.method_1551().method_22683();
    var viewport =
        WardrobeUiScale.guiViewport(
            window.method_4486(), window.method_4502(), Math.max(1, (int) window.method_4495()));
    var gui = guiRect(natural, viewport);
    var placed =
        parent == null
            ? MenuUiRuntime.region("accessory-fit", name, gui, window.method_4486(), window.method_4502())
            : MenuUiRuntime.region(
                "accessory-fit", name, "toolbar", gui, guiRect(parent, viewport), guiRect(parent, viewport));
    return new Rect(
        (int) Math.round(viewport.canvasXCoordinate(placed.x())),
        (int) Math.round(viewport.canvasYCoordinate(placed.y())),
        Math.max(1, (int) Math.round(placed.width() / viewport.renderScale())),
        Math.max(1, (int) Math.round(placed.height() / viewport.renderScale())));
  }

  /**
   * Canvas units are multiplied by the render scale and shifted by the viewport's GUI offset;
   * authored() performs the inverse.
   */
  private static UiRect guiRect(Rect rect, WardrobeUiScale.Viewport viewport) {
    return new UiRect(
        viewport.guiOffsetX() + rect.x() * viewport.renderScale(),
        viewport.guiOffsetY() + rect.y() * viewport.renderScale(),
        rect.width() * viewport.renderScale(),
        rect.height() * viewport.renderScale());
  }

  record ModeButton(Group group, Rect bounds) {}

  /**
   * axis indexes the value arrays and AXIS_COLORS; hitbox is the wider drag target; axisX places
   * the letter; valueX and valueWidth place the value box.
   */
  record SliderRow(
      Group group, int axis, Rect track, Rect hitbox, int axisX, int valueX, int valueWidth) {}
}
