/*
 * Runs the orbit camera and the perspective controller together for emote playback, threading a
 * class_5498 value through each so every step sees the result of the one before. begin applies the
 * perspective and, except for FIRST, starts a fresh orbit playback whose result is field_26665.
 * reconcile starts playback if no perspective is saved, and otherwise keeps the existing orbit
 * state. finish releases the camera first and the perspective second, and the class_315 overloads
 * write the result back through method_31043 only when it changed.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalClientSettingsStore;

import java.util.Objects;

final class EmotePlaybackPresentationCoordinator {

  /**
   * The no-argument constructor uses the shared instance, so start and stop calls elsewhere act on
   * the same camera.
   */
  private final EmoteOrbitCameraController camera;

  private final EmotePerspectiveController perspectiveController;

  EmotePlaybackPresentationCoordinator() {
    this(EmoteOrbitCameraController.instance(), new EmotePerspectiveController());
  }

  EmotePlaybackPresentationCoordinator(
      EmoteOrbitCameraController camera,
      EmotePerspectiveController perspectiveController
  ) {
    this.camera = Objects.requireNonNull(camera, "camera");
    this.perspectiveController = Objects.requireNonNull(perspectiveController, "perspectiveController");
  }

  void begin(
      net.minecraft.class_315 options,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.EmotePerspective perspective,
      LocalClientSettingsStore.CameraSettings cameraSettings,
      LocalClientSettingsStore.PlayerPreviewTurnSettings turnSettings
  ) {
    net.minecraft.class_315 checkedOptions = Objects.requireNonNull(options, "options");
    net.minecraft.class_5498 current = checkedOptions.method_31044();
    net.minecraft.class_5498 target = begin(
        current,
        playerYaw,
        playerPitch,
        perspective,
        cameraSettings,
        turnSettings
    );
    if (current != target) {
      checkedOptions.method_31043(target);
    }
  }

  void reconcile(
      net.minecraft.class_315 options,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.EmotePerspective perspective,
      LocalClientSettingsStore.CameraSettings cameraSettings,
      LocalClientSettingsStore.PlayerPreviewTurnSettings turnSettings
  ) {
    net.minecraft.class_315 checkedOptions = Objects.requireNonNull(options, "options");
    net.minecraft.class_5498 current = checkedOptions.method_31044();
    net.minecraft.class_5498 target = reconcile(
        current,
        playerYaw,
        playerPitch,
        perspective,
        cameraSettings,
        turnSettings
    );
    if (current != target) {
      checkedOptions.method_31043(target);
    }
  }

  void finish(net.minecraft.class_315 options) {
    net.minecraft.class_315 checkedOptions = Objects.requireNonNull(options, "options");
    net.minecraft.class_5498 current = checkedOptions.method_31044();
    net.minecraft.class_5498 target = finish(current);
    if (current != target) {
      checkedOptions.method_31043(target);
    }
  }

  /**
   * Overloads without settings use the default camera and turn settings.
   */
  net.minecraft.class_5498 begin(
      net.minecraft.class_5498 current,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.EmotePerspective perspective
  ) {
    return begin(
        current,
        playerYaw,
        playerPitch,
        perspective,
        LocalClientSettingsStore.CameraSettings.defaults(),
        LocalClientSettingsStore.PlayerPreviewTurnSettings.defaults()
    );
  }

  net.minecraft.class_5498 begin(
      net.minecraft.class_5498 current,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.EmotePerspective perspective,
      LocalClientSettingsStore.CameraSettings cameraSettings,
      LocalClientSettingsStore.PlayerPreviewTurnSettings turnSettings
  ) {
    net.minecraft.class_5498 checkedCurrent = Objects.requireNonNull(current, "current");
    LocalClientSettingsStore.EmotePerspective checkedPerspective = Objects.requireNonNull(perspective, "perspective");
    LocalClientSettingsStore.CameraSettings checkedCameraSettings = Objects.requireNonNull(
        cameraSettings,
        "cameraSettings"
    );
    LocalClientSettingsStore.PlayerPreviewTurnSettings checkedTurnSettings = Objects.requireNonNull(
        turnSettings,
        "turnSettings"
    );

    // First person needs no orbit camera.
    if (checkedPerspective == LocalClientSettingsStore.EmotePerspective.FIRST) {
      // When nothing is saved yet, finishing the camera first makes the perspective controller
      // save the camera's restored value rather than field_26665; the result is field_26664.
      checkedCurrent = finishCamera(checkedCurrent);
      return perspectiveController.begin(checkedCurrent, checkedPerspective);
    }

    // A camera started outside playback is released first so its saved type is restored.
    if (camera.isActive() && !perspectiveController.isActive()) {
      checkedCurrent = finishCamera(checkedCurrent);
    }

    // The camera receives the mapped value, so SECOND (field_26666) starts the orbit facing the
    // player's front while THIRD does not; the camera then returns field_26665 for both.
    checkedCurrent = perspectiveController.begin(checkedCurrent, checkedPerspective);
    return camera.beginPlayback(
        checkedCurrent,
        playerYaw,
        playerPitch,
        checkedCameraSettings,
        checkedTurnSettings
    );
  }

  net.minecraft.class_5498 reconcile(
      net.minecraft.class_5498 current,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.EmotePerspective perspective
  ) {
    return reconcile(
        current,
        playerYaw,
        playerPitch,
        perspective,
        LocalClientSettingsStore.CameraSettings.defaults(),
        LocalClientSettingsStore.PlayerPreviewTurnSettings.defaults()
    );
  }

  net.minecraft.class_5498 reconcile(
      net.minecraft.class_5498 current,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.EmotePerspective perspective,
      LocalClientSettingsStore.CameraSettings cameraSettings,
      LocalClientSettingsStore.PlayerPreviewTurnSettings turnSettings
  ) {
    net.minecraft.class_5498 checkedCurrent = Objects.requireNonNull(current, "current");
    LocalClientSettingsStore.EmotePerspective checkedPerspective = Objects.requireNonNull(perspective, "perspective");
    LocalClientSettingsStore.CameraSettings checkedCameraSettings = Objects.requireNonNull(
        cameraSettings,
        "cameraSettings"
    );
    LocalClientSettingsStore.PlayerPreviewTurnSettings checkedTurnSettings = Objects.requireNonNull(
        turnSettings,
        "turnSettings"
    );

    // If nothing is saved, a full begin runs; afterwards the perspective controller is active, so
    // the reconcile below returns its input unchanged.
    if (!perspectiveController.isActive()) {
      checkedCurrent = begin(
          checkedCurrent,
          playerYaw,
          playerPitch,
          checkedPerspective,
          checkedCameraSettings,
          checkedTurnSettings
      );
    }
    checkedCurrent = perspectiveController.reconcile(checkedCurrent, checkedPerspective);

    // Here begin runs with newPlayback false on an active camera, so the orbit state is kept and
    // the result is field_26665 whatever the perspective.
    if (camera.isActive()) {
      checkedCurrent = camera.begin(
          checkedCurrent,
          playerYaw,
          playerPitch,
          checkedCameraSettings,
          checkedTurnSettings
      );
    }
    return checkedCurrent;
  }

  /**
   * The perspective's saved value wins over the camera's. If neither was active, the input comes
   * back unchanged and the options overload writes nothing.
   */
  net.minecraft.class_5498 finish(net.minecraft.class_5498 current) {
    net.minecraft.class_5498 checkedCurrent = Objects.requireNonNull(current, "current");
    checkedCurrent = finishCamera(checkedCurrent);
    net.minecraft.class_5498 restored = perspectiveController.finish();
    return restored == null ? checkedCurrent : restored;
  }

  /**
   * Falls back to the input when the camera was inactive.
   */
  private net.minecraft.class_5498 finishCamera(net.minecraft.class_5498 current) {
    net.minecraft.class_5498 restored = camera.finish();
    return restored == null ? current : restored;
  }
}
