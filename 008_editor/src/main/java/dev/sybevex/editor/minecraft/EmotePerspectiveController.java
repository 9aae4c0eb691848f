/*
 * Remembers the class_5498 value in effect before an emote perspective was applied, and maps each
 * perspective to its own class_5498 value. begin saves the current value only if nothing is saved
 * yet and returns the mapped value. reconcile calls begin only while nothing is saved, and
 * otherwise returns the current value unchanged. finish returns the saved value and clears it, and
 * the class_315 overloads read through method_31044 and write through method_31043.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalClientSettingsStore;

import java.util.Objects;

final class EmotePerspectiveController {

  /**
   * Non-null exactly while a perspective is applied; isActive reads only this field.
   */
  private net.minecraft.class_5498 savedCameraType;

  /**
   * Writes the target unconditionally, even when it equals the current value.
   */
  void begin(net.minecraft.class_315 options, LocalClientSettingsStore.EmotePerspective perspective) {
    net.minecraft.class_315 checked = Objects.requireNonNull(options, "options");
    checked.method_31043(begin(checked.method_31044(), perspective));
  }

  void reconcile(net.minecraft.class_315 options, LocalClientSettingsStore.EmotePerspective perspective) {
    net.minecraft.class_315 checked = Objects.requireNonNull(options, "options");
    net.minecraft.class_5498 current = checked.method_31044();
    net.minecraft.class_5498 target = reconcile(current, perspective);
    if (current != target) {
      checked.method_31043(target);
    }
  }

  void finish(net.minecraft.class_315 options) {
    net.minecraft.class_315 checked = Objects.requireNonNull(options, "options");
    net.minecraft.class_5498 restore = finish();
    if (restore != null) {
      checked.method_31043(restore);
    }
  }

  net.minecraft.class_5498 begin(
      net.minecraft.class_5498 current,
      LocalClientSettingsStore.EmotePerspective perspective
  ) {
    net.minecraft.class_5498 checked = Objects.requireNonNull(current, "current");
    // Repeated begin calls keep the first saved value, so finish restores what was there before
    // the first one.
    if (savedCameraType == null) {
      savedCameraType = checked;
    }
    return playbackCameraType(perspective);
  }

  net.minecraft.class_5498 reconcile(
      net.minecraft.class_5498 current,
      LocalClientSettingsStore.EmotePerspective perspective
  ) {
    net.minecraft.class_5498 checked = Objects.requireNonNull(current, "current");
    LocalClientSettingsStore.EmotePerspective checkedPerspective = Objects.requireNonNull(perspective, "perspective");
    // Once active, the perspective is not reapplied, so a value changed elsewhere is kept.
    return savedCameraType == null ? begin(checked, checkedPerspective) : checked;
  }

  /**
   * A second call returns null, which the callers treat as nothing to restore.
   */
  net.minecraft.class_5498 finish() {
    net.minecraft.class_5498 restore = savedCameraType;
    savedCameraType = null;
    return restore;
  }

  boolean isActive() {
    return savedCameraType != null;
  }

  static net.minecraft.class_5498 playbackCameraType(LocalClientSettingsStore.EmotePerspective perspective) {
    return switch (Objects.requireNonNull(perspective, "perspective")) {
      case FIRST -> net.minecraft.class_5498.field_26664;
      case THIRD -> net.minecraft.class_5498.field_26665;
      case SECOND -> net.minecraft.class_5498.field_26666;
    };
  }
}
