/*
 * A settings widget that picks one string from a fixed list, drawn one of three ways. It is a
 * switch when the choices are exactly "Off" and "On", a dropdown whose list opens in a popover, or
 * otherwise a segmented bar with one cell per choice. Clicks and arrow or confirm keys all end in
 * select, which plays a sound, updates the message and passes the new string to change. The widget
 * never changes its own expanded flag; the trigger only runs expand. The owner draws the list
 * through renderPopover and routes clicks through clickPopover. painted eases toward selected each
 * frame to animate the switch knob and the segment highlight.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeGui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

final class SybevexSettingsChoice extends class_339 {
  private final List<String> choices;
  private final String label;
  private final boolean dropdown;
  private final boolean expanded;
  private final int rowHeight;
  private final Runnable expand;
  private final Consumer<String> change;
  private int selected;
  private boolean hideLabel;
  /**
   * Identity by default; the owner may set a transform, applied only to the label text.
   */
  private UnaryOperator<String> highlightText = text -> text;
  /**
   * Fractional selection index used for animation; it trails selected.
   */
  private double painted;
  /**
   * Zero means no frame has been drawn yet.
   */
  private long previousFrame;

  SybevexSettingsChoice(
      int x,
      int y,
      int width,
      int rowHeight,
      String label,
      List<String> choices,
      String value,
      boolean dropdown,
      boolean expanded,
      Runnable expand,
      Consumer<String> change) {
    super(x, y, width, rowHeight, class_2561.method_43470(label));
    this.choices = List.copyOf(choices);
    this.label = label;
    this.rowHeight = rowHeight;
    this.dropdown = dropdown;
    this.expanded = expanded;
    this.expand = expand;
    this.change = change;
    // A value not in the list gives indexOf -1, so the widget starts at index 0.
    this.selected = Math.max(0, choices.indexOf(value));
    this.painted = selected;
    method_25355(class_2561.method_43470(label + ": " + choices.get(selected)));
  }

  void hideLabel() {
    hideLabel = true;
  }

  void highlightText(UnaryOperator<String> transform) {
    highlightText = transform;
  }

  @Override
  protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    var font = class_310.method_1551().field_1772;
    var now = System.nanoTime();
    // The first frame moves nothing, and gaps are capped at 0.1 s. At 60 fps the factor below is
    // about 1-e^-0.4≈0.33, so painted covers a third of the remaining distance each frame.
    var seconds = previousFrame == 0 ? 0.0 : Math.min(0.1, (now - previousFrame) / 1_000_000_000.0);
    previousFrame = now;
    painted += (selected - painted) * (1 - Math.exp(-24.0 * seconds));
    // A switch is chosen only by this exact two-item list, in this order.
    var toggle = choices.equals(List.of("Off", "On"));
    var textColor =
        SybevexMenuButton.applyOpacity(field_22763 ? SybevexSettingsButtonSkin.KNOB : 0xFF92929D, field_22765);
    var outline =
        SybevexMenuButton.applyOpacity(
            field_22763 && method_25367() ? SybevexSettingsButtonSkin.KNOB_OUTLINE : SybevexSettingsButtonSkin.OUTLINE,
            field_22765);
    // A switch with a hidden label draws only the track and knob, with no surrounding box.
    if (!toggle || !hideLabel) {
      SybevexSettingsButtonSkin.button(
          graphics,
          method_46426(),
          method_46427(),
          field_22758,
          method_25364(),
          SybevexMenuButton.applyOpacity(SybevexSettingsButtonSkin.SURFACE, field_22765),
          outline);
    }

    if (toggle) {
      // With rowHeight 20 the track is 16 high and round(16×2.35)=38 wide. It is right-aligned 3
      // px inside the box, or flush with the right edge when the label is hidden.
      var trackHeight = Math.max(8, rowHeight - 4);
      var trackWidth = Math.min(field_22758 - (hideLabel ? 0 : 6), (int) Math.round(trackHeight * 2.35));
      var trackX = method_55442() - trackWidth - (hideLabel ? 0 : 3);
      if (!hideLabel) {
        var displayedLabel =
            font.method_27523(highlightText.apply(label), Math.max(0, trackX - method_46426() - 10));
        // 9 is the font's line height.
        graphics.method_51433(
            font, displayedLabel, method_46426() + 5, method_46427() + (rowHeight - 9) / 2, textColor, false);
      }
      SybevexSettingsButtonSkin.toggle(
          graphics,
          trackX,
          method_46427() + (rowHeight - trackHeight) / 2,
          trackWidth,
          trackHeight,
          painted,
          selected == 1,
          field_22763,
          field_22763 && method_25367(),
          field_22765);
    } else if (dropdown) {
      renderDropdownTrigger(graphics, textColor);
    } else {
      // The accent cell slides with painted. For width 120 and three choices, each cell is 40
      // wide, and painted 1.5 puts the cell at x+60.
      var segmentWidth = (double) field_22758 / choices.size();
      var fillX = method_46426() + (int) Math.round(painted * segmentWidth);
      SybevexSettingsButtonSkin.button(
          graphics,
          fillX,
          method_46427(),
          Math.max(1, Math.min(method_55442() - fillX, (int) Math.ceil(segmentWidth))),
          method_25364(),
          SybevexMenuButton.applyOpacity(field_22763 ? SybevexSettingsButtonSkin.ACCENT : 0xFF35353B, field_22765),
          outline);
      for (var index = 0; index < choices.size(); index++) {
        var centerX = method_46426() + (int) Math.round((index + 0.5) * segmentWidth);
        var text = choices.get(index);
        // Text shrinks to fit its cell less 6 px, but is never enlarged.
        var scale =
            Math.min(1.0f, (float) Math.max(1, segmentWidth - 6) / Math.max(1, font.method_1727(text)));
        graphics.method_51448().method_22903();
        try {
          NativeGui.translate(graphics, centerX, method_46427() + (rowHeight - 9.0f * scale) / 2f);
          NativeGui.scale(graphics, scale);
          graphics.method_25300(
              font,
              text,
              0,
              0,
              index == selected
                  ? textColor
                  : SybevexMenuButton.applyOpacity(
                      field_22763 ? 0xFFB5B5BD : 0xFF92929D, field_22765));
        } finally {
          graphics.method_51448().method_22909();
        }
      }
    }
  }

  boolean expanded() {
    return expanded;
  }

  int popoverTop(int screenHeight) {
    return popoverTop(method_46427(), rowHeight, choices.size(), screenHeight);
  }

  int popoverBottom(int screenHeight) {
    return popoverTop(screenHeight) + choices.size() * rowHeight;
  }

  boolean popoverContains(double mouseX, double mouseY, int screenHeight) {
    var top = popoverTop(screenHeight);
    return expanded
        && field_22764
        && mouseX >= method_46426()
        && mouseX < method_55442()
        && mouseY >= top
        && mouseY < top + choices.size() * rowHeight;
  }

  boolean clickPopover(NativeInput.MouseButtonEvent event, int screenHeight) {
    if (!field_22763 || !popoverContains(event.x(), event.y(), screenHeight)) {
      return false;
    }
    // Row index within the list, from the mouse's offset below the popover's top, clamped into
    // range.
    select(Math.clamp((int) ((event.y() - popoverTop(screenHeight)) / rowHeight), 0, choices.size() - 1));
    return true;
  }

  void renderPopover(class_332 graphics, int mouseX, int mouseY, int screenHeight) {
    if (!expanded || !field_22764) {
      return;
    }
    var font = class_310.method_1551().field_1772;
    var top = popoverTop(screenHeight);
    var bottom = top + choices.size() * rowHeight;
    // The box spans both the trigger row and the list, whether the list opens below or above.
    var containerTop = Math.min(method_46427(), top);
    var containerBottom = Math.max(method_46427() + rowHeight, bottom);
    var textColor =
        SybevexMenuButton.applyOpacity(field_22763 ? SybevexSettingsButtonSkin.KNOB : 0xFF92929D, field_22765);
    var outline =
        SybevexMenuButton.applyOpacity(
            field_22763 && (expanded || method_25367())
                ? SybevexSettingsButtonSkin.KNOB_OUTLINE
                : SybevexSettingsButtonSkin.OUTLINE,
            field_22765);
    SybevexSettingsButtonSkin.button(
        graphics,
        method_46426(),
        containerTop,
        field_22758,
        containerBottom - containerTop,
        SybevexMenuButton.applyOpacity(SybevexSettingsButtonSkin.SURFACE, field_22765),
        outline);
    renderDropdownTrigger(graphics, textColor);
    for (var index = 0; index < choices.size(); index++) {
      var rowTop = top + index * rowHeight;
      var hovered =
          field_22763
              && mouseX >= method_46426()
              && mouseX < method_55442()
              && mouseY >= rowTop
              && mouseY < rowTop + rowHeight;
      // Only the selected row and the row under the mouse get a highlight; the hovered one uses
      // the lighter accent.
      if (index == selected || hovered) {
        var fill = hovered ? SybevexSettingsButtonSkin.ACCENT_HOVER : SybevexSettingsButtonSkin.ACCENT;
        SybevexSettingsButtonSkin.button(
            graphics,
            method_46426() + 2,
            rowTop,
            field_22758 - 4,
            rowHeight - 1,
            SybevexMenuButton.applyOpacity(field_22763 ? fill : 0xFF35353B, field_22765),
            outline);
      }
      var text = choices.get(index);
      graphics.method_25300(
          font,
          text,
          method_46426() + field_22758 / 2,
          rowTop + (rowHeight - 9) / 2,
          textColor);
    }
  }

  /**
   * Opens below the anchor row if the list fits with a 2 px margin, else above it, but never above
   * y 2. For anchor 200, row 20, four choices and screen 240, the list would end at 300 > 238, so
   * it starts at 120.
   */
  static int popoverTop(int anchorY, int rowHeight, int choiceCount, int screenHeight) {
    var height = Math.max(0, rowHeight * choiceCount);
    var below = anchorY + rowHeight;
    if (below + height <= screenHeight - 2) {
      return below;
    }
    return Math.max(2, anchorY - height);
  }

  private void renderDropdownTrigger(class_332 graphics, int textColor) {
    var font = class_310.method_1551().field_1772;
    var prefix = hideLabel ? "" : highlightText.apply(label) + ": ";
    // Text is cut to the width less 22, leaving room for the arrow drawn 13 px from the right
    // edge.
    var text = font.method_27523(prefix + choices.get(selected), Math.max(0, field_22758 - 22));
    graphics.method_51433(
        font, text, method_46426() + 6, method_46427() + (rowHeight - 9) / 2, textColor, false);
    graphics.method_51433(
        font,
        expanded ? "\u25B2" : "\u25BC",
        method_55442() - 13,
        method_46427() + (rowHeight - 9) / 2,
        textColor,
        false);
  }

  @Override
  public void method_25348(double mouseX, double mouseY) {
    NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, 0);
    NativeInput.doubleClick(this, event);
    if (choices.equals(List.of("Off", "On"))) {
      select(1 - selected);
      return;
    }
    if (dropdown) {
      // Row 0 is the trigger and opens the list; row n selects choice n-1 while expanded, clamped
      // to the last choice.
      var row = (int) ((event.y() - method_46427()) / rowHeight);
      if (row == 0) {
        WardrobeSounds.click(class_310.method_1551());
        expand.run();
      } else if (expanded) {
        select(Math.min(choices.size() - 1, row - 1));
      }
      return;
    }
    // For width 120 and three choices, x offset 119 gives 119×3/120=2; the min keeps a click on
    // the far edge in range.
    var index = Math.min(choices.size() - 1, (int) ((event.x() - method_46426()) * choices.size() / field_22758));
    select(index);
  }

  @Override
  public boolean method_25404(int key, int scan, int mods) {
    NativeInput.KeyEvent event = new NativeInput.KeyEvent(key, scan, mods);
    if (!field_22763 || !field_22764) {
      return false;
    }
    // Confirm on a closed dropdown opens it instead of moving to the next choice.
    if (dropdown && event.isConfirmation() && !expanded) {
      WardrobeSounds.click(class_310.method_1551());
      expand.run();
      return true;
    }
    if (event.isLeft()) {
      // floorMod wraps backwards, so Left from 0 of three goes to 2.
      select(Math.floorMod(selected - 1, choices.size()));
    } else if (event.isRight() || event.isConfirmation()) {
      select((selected + 1) % choices.size());
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected void method_47399(class_6382 output) {
    method_37021(output);
  }

  @Override
  public void method_25354(class_1144 manager) {}

  private void select(int index) {
    // Picking the current index again does nothing, so there is no sound and no callback.
    if (selected == index) {
      return;
    }
    if (choices.equals(List.of("Off", "On"))) {
      // Switches play an on or off sound that depends on the new state; other choices just click.
      WardrobeSounds.toggle(class_310.method_1551(), index == 1);
    } else {
      WardrobeSounds.click(class_310.method_1551());
    }
    selected = index;
    method_25355(
        class_2561.method_43470(label + ": " + choices.get(index)));
    change.accept(choices.get(selected));
  }
}
