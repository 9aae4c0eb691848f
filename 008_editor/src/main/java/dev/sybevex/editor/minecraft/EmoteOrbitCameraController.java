/*
 * Keeps one shared orbit-camera state (yaw, pitch, distance, transient pan and the heading a
 * playback started with) and applies it to a class_315 options object. start and startPlayback
 * read the options' class_5498 value through method_31044 and pass it to activate. On the first
 * activation, activate saves that value; it always returns field_26665, which is written back
 * through method_31043 when it differs. stop calls finish, which hands back the saved value for
 * method_31043 and clears the active flag. Mouse, scroll, nudge and zoom input change the state
 * only while active, and worldTargetOffset turns the state into an offset vector.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalClientSettingsStore;

import java.util.Objects;

public final class EmoteOrbitCameraController {

  /**
   * Degrees of turn per unit of mouse delta; a horizontal delta of 100 turns the yaw by 15
   * degrees.
   */
  static final double VANILLA_TURN_DEGREES_PER_UNIT = 0.15D;

  /**
   * Distance change per scroll unit or zoom call; a scroll delta of 1.0 moves the camera 0.25
   * blocks closer.
   */
  static final double ZOOM_STEP_BLOCKS = 0.25D;

  /**
   * Pan change per nudge step; 30 steps from zero reach the MAXIMUM_PAN_BLOCKS limit.
   */
  static final double PAN_STEP_BLOCKS = 0.1D;

  /**
   * Each pan axis is clamped on its own to the range -3 to 3 blocks.
   */
  static final double MAXIMUM_PAN_BLOCKS = 3.0D;

  /**
   * Shared by start, stop and the default EmotePlaybackPresentationCoordinator, so all of them act
   * on the same state.
   */
  private static final EmoteOrbitCameraController INSTANCE = new EmoteOrbitCameraController();

  /**
   * Value captured on the first activation and returned by finish; null whenever the controller is
   * inactive.
   */
  private net.minecraft.class_5498 savedCameraType;

  /**
   * Replaced on every new activation; until then the defaults drive pitch limits and target
   * offsets.
   */
  private LocalClientSettingsStore.CameraSettings cameraSettings = LocalClientSettingsStore.CameraSettings.defaults();

  private LocalClientSettingsStore.PlayerPreviewTurnSettings turnSettings = LocalClientSettingsStore.PlayerPreviewTurnSettings.defaults();

  /**
   * Reset to the settings' default on each new activation; after that, adjustDistance holds it
   * between 1 and 16 blocks.
   */
  private double distanceBlocks = cameraSettings.defaultDistanceBlocks();

  private double transientPanXBlocks;

  private double transientPanYBlocks;

  /**
   * Wrapped player yaw from the last new activation. Only worldTargetOffset reads it, so the
   * configured offset stays fixed while the orbit yaw moves.
   */
  private float playbackHeading;

  private float yaw;

  private float pitch;

  private boolean active;

  EmoteOrbitCameraController() {
  }

  public static EmoteOrbitCameraController instance() {
    return INSTANCE;
  }

  /**
   * Passes newPlayback as false. If the controller is already active, the current yaw, pitch,
   * distance and pan are kept and only field_26665 is reapplied.
   */
  public void start(net.minecraft.class_315 options, float playerYaw, float playerPitch) {
    net.minecraft.class_315 checkedOptions = Objects.requireNonNull(options, "options");
    net.minecraft.class_5498 target = begin(
        checkedOptions.method_31044(),
        playerYaw,
        playerPitch,
        LocalClientSettingsRuntime.cameraSettings(),
        LocalClientSettingsRuntime.playerPreviewTurnSettings()
    );
    if (checkedOptions.method_31044() != target) {
      checkedOptions.method_31043(target);
    }
  }

  /**
   * Unlike start, this resets the orbit state from the player's yaw and pitch and the current
   * runtime settings, even when already active.
   */
  public void startPlayback(net.minecraft.class_315 options, float playerYaw, float playerPitch) {
    net.minecraft.class_315 checkedOptions = Objects.requireNonNull(options, "options");
    net.minecraft.class_5498 target = beginPlayback(
        checkedOptions.method_31044(),
        playerYaw,
        playerPitch,
        LocalClientSettingsRuntime.cameraSettings(),
        LocalClientSettingsRuntime.playerPreviewTurnSettings()
    );
    if (checkedOptions.method_31044() != target) {
      checkedOptions.method_31043(target);
    }
  }

  /**
   * When inactive, finish returns null and the options are left as they are.
   */
  public void stop(net.minecraft.class_315 options) {
    net.minecraft.class_315 checkedOptions = Objects.requireNonNull(options, "options");
    net.minecraft.class_5498 restore = finish();
    if (restore != null) {
      checkedOptions.method_31043(restore);
    }
  }

  public boolean isActive() {
    return active;
  }

  public float yaw() {
    return yaw;
  }

  public float pitch() {
    return pitch;
  }

  public double distanceBlocks() {
    return distanceBlocks;
  }

  /**
   * Swings the orbit half a turn around the target; for example, yaw 30 becomes -150. Returns
   * false and does nothing when inactive.
   */
  public boolean snapToOppositeSide() {
    if (!active) {
      return false;
    }
    yaw = wrapDegrees(yaw + 180.0D);
    return true;
  }

  public float distance() {
    return (float) distanceBlocks;
  }

  public net.minecraft.class_243 worldTargetOffset() {
    // Configured offset is rotated by the heading the playback started with.
    double playbackRadians = Math.toRadians(playbackHeading);
    double playbackSine = Math.sin(playbackRadians);
    double playbackCosine = Math.cos(playbackRadians);
    double configuredX = cameraSettings.targetOffsetXBlocks();
    double configuredZ = cameraSettings.targetOffsetZBlocks();
    // Worked example: heading 90 gives sine 1 and cosine 0, so a configured X of 1 and Z of 0
    // becomes baseX 0 and baseZ -1.
    double baseX = -configuredX * playbackCosine - configuredZ * playbackSine;
    double baseY = cameraSettings.targetOffsetYBlocks();
    double baseZ = -configuredX * playbackSine + configuredZ * playbackCosine;

    // Transient pan follows the current orbit yaw.
    double radians = Math.toRadians(yaw);
    double sine = Math.sin(radians);
    double cosine = Math.cos(radians);
    // With yaw 0 the sine is 0 and the cosine 1, so a horizontal pan of 1 shifts X by -1 and
    // leaves Z unchanged; vertical pan adds straight to Y.
    return new net.minecraft.class_243(
        baseX - transientPanXBlocks * cosine,
        baseY + transientPanYBlocks,
        baseZ - transientPanXBlocks * sine
    );
  }

  public net.minecraft.class_243 focusOffset() {
    return worldTargetOffset();
  }

  /**
   * Non-finite deltas and an inactive controller are ignored. Yaw wraps into -180 to 180, while
   * pitch is clamped to the current settings' limits instead of wrapping.
   */
  public void consumeMouseTurn(double horizontalDelta, double verticalDelta) {
    if (!active || !Double.isFinite(horizontalDelta) || !Double.isFinite(verticalDelta)) {
      return;
    }

    double horizontalTurn = turnSettings.invertX() ? -horizontalDelta : horizontalDelta;
    double verticalTurn = turnSettings.invertY() ? -verticalDelta : verticalDelta;
    yaw = wrapDegrees(yaw + horizontalTurn * VANILLA_TURN_DEGREES_PER_UNIT);
    pitch = clampPitch(pitch + verticalTurn * VANILLA_TURN_DEGREES_PER_UNIT, cameraSettings);
  }

  public boolean consumeScroll(double verticalDelta) {
    // Returns false for zero, non-finite or inactive input, so the caller knows the scroll was not
    // used.
    if (!active || !Double.isFinite(verticalDelta) || verticalDelta == 0.0D) {
      return false;
    }

    // Scrolling up (positive delta) shortens the distance. Returns true even when the distance is
    // already at a limit and does not change.
    adjustDistance(-verticalDelta * ZOOM_STEP_BLOCKS);
    return true;
  }

  public boolean nudgeTarget(double horizontalSteps, double verticalSteps) {
    if (!active || !Double.isFinite(horizontalSteps) || !Double.isFinite(verticalSteps)) {
      return false;
    }

    // A horizontal input of 1 step at 2.95 blocks gives 3.05, which clamps to 3.0.
    transientPanXBlocks = clampPan(transientPanXBlocks + horizontalSteps * PAN_STEP_BLOCKS);
    transientPanYBlocks = clampPan(transientPanYBlocks + verticalSteps * PAN_STEP_BLOCKS);
    return true;
  }

  /**
   * Needs no active check of its own, since adjustDistance returns early when inactive.
   */
  public void zoomIn() {
    adjustDistance(-ZOOM_STEP_BLOCKS);
  }

  public void zoomOut() {
    adjustDistance(ZOOM_STEP_BLOCKS);
  }

  /**
   * These overloads fill in default settings, zero pitch and default turn settings, then chain
   * down to the five-argument form.
   */
  net.minecraft.class_5498 begin(net.minecraft.class_5498 currentCameraType, float playerYaw) {
    return begin(currentCameraType, playerYaw, LocalClientSettingsStore.CameraSettings.defaults());
  }

  net.minecraft.class_5498 begin(
      net.minecraft.class_5498 currentCameraType,
      float playerYaw,
      LocalClientSettingsStore.CameraSettings settings
  ) {
    return begin(currentCameraType, playerYaw, 0.0F, settings);
  }

  net.minecraft.class_5498 begin(
      net.minecraft.class_5498 currentCameraType,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.CameraSettings settings
  ) {
    return begin(
        currentCameraType,
        playerYaw,
        playerPitch,
        settings,
        LocalClientSettingsStore.PlayerPreviewTurnSettings.defaults()
    );
  }

  /**
   * Passes newPlayback as false, so the orbit state is reset only when the controller was
   * inactive.
   */
  net.minecraft.class_5498 begin(
      net.minecraft.class_5498 currentCameraType,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.CameraSettings settings,
      LocalClientSettingsStore.PlayerPreviewTurnSettings configuredTurnSettings
  ) {
    return activate(
        currentCameraType,
        playerYaw,
        playerPitch,
        settings,
        configuredTurnSettings,
        false
    );
  }

  net.minecraft.class_5498 beginPlayback(
      net.minecraft.class_5498 currentCameraType,
      float playerYaw,
      LocalClientSettingsStore.CameraSettings settings
  ) {
    return beginPlayback(currentCameraType, playerYaw, 0.0F, settings);
  }

  net.minecraft.class_5498 beginPlayback(
      net.minecraft.class_5498 currentCameraType,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.CameraSettings settings
  ) {
    return beginPlayback(
        currentCameraType,
        playerYaw,
        playerPitch,
        settings,
        LocalClientSettingsStore.PlayerPreviewTurnSettings.defaults()
    );
  }

  /**
   * Passes newPlayback as true, so the orbit state is always reset from the given yaw, pitch and
   * settings.
   */
  net.minecraft.class_5498 beginPlayback(
      net.minecraft.class_5498 currentCameraType,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.CameraSettings settings,
      LocalClientSettingsStore.PlayerPreviewTurnSettings configuredTurnSettings
  ) {
    return activate(
        currentCameraType,
        playerYaw,
        playerPitch,
        settings,
        configuredTurnSettings,
        true
    );
  }

  /**
   * Every argument is null-checked before any field changes, so a failed check leaves the state
   * untouched; the return value is always field_26665.
   */
  private net.minecraft.class_5498 activate(
      net.minecraft.class_5498 currentCameraType,
      float playerYaw,
      float playerPitch,
      LocalClientSettingsStore.CameraSettings settings,
      LocalClientSettingsStore.PlayerPreviewTurnSettings configuredTurnSettings,
      boolean newPlayback
  ) {
    Objects.requireNonNull(currentCameraType, "currentCameraType");
    LocalClientSettingsStore.CameraSettings checkedSettings = Objects.requireNonNull(settings, "settings");
    LocalClientSettingsStore.PlayerPreviewTurnSettings checkedTurnSettings = Objects.requireNonNull(
        configuredTurnSettings,
        "configuredTurnSettings"
    );

    // First activation always resets the orbit state.
    if (!active) {
      // Saving only here keeps the value from before the first activation, so later begin calls
      // cannot overwrite what finish will restore.
      savedCameraType = currentCameraType;
      active = true;
      newPlayback = true;
    }

    if (newPlayback) {
      cameraSettings = checkedSettings;
      turnSettings = checkedTurnSettings;
      playbackHeading = finiteHeading(playerYaw);
      // Uses the value passed in, not the saved one, so passing field_26666 makes the orbit start
      // at frontYaw.
      yaw = initialYaw(currentCameraType, playerYaw);
      pitch = clampPitch(playerPitch, cameraSettings);
      distanceBlocks = cameraSettings.defaultDistanceBlocks();
      transientPanXBlocks = 0.0D;
      transientPanYBlocks = 0.0D;
    }
    return net.minecraft.class_5498.field_26665;
  }

  /**
   * Yaw, pitch, distance and pan keep their values after finish; they are reset on the next
   * activation.
   */
  net.minecraft.class_5498 finish() {
    if (!active) {
      return null;
    }
    net.minecraft.class_5498 restore = savedCameraType;
    active = false;
    savedCameraType = null;
    return restore;
  }

  private void adjustDistance(double deltaBlocks) {
    if (!active || !Double.isFinite(deltaBlocks)) {
      return;
    }
    // Clamps to 1 to 16 blocks; 15.9 plus 0.25 gives 16.0.
    distanceBlocks = Math.max(1.0D, Math.min(16.0D, distanceBlocks + deltaBlocks));
  }

  /**
   * Yaw opposite the player's: 30 gives -150, and a non-finite yaw gives -180.
   */
  static float frontYaw(float playerYaw) {
    if (!Float.isFinite(playerYaw)) {
      return -180.0F;
    }
    return wrapDegrees(playerYaw + 180.0D);
  }

  private static double clampPan(double value) {
    return Math.max(-MAXIMUM_PAN_BLOCKS, Math.min(MAXIMUM_PAN_BLOCKS, value));
  }

  /**
   * Example: with player yaw 30, field_26666 gives -150 and any other value gives 30.
   */
  static float initialYaw(net.minecraft.class_5498 cameraType, float playerYaw) {
    return Objects.requireNonNull(cameraType, "cameraType") == net.minecraft.class_5498.field_26666
        ? frontYaw(playerYaw)
        : finiteHeading(playerYaw);
  }

  static float clampPitch(double pitch) {
    return clampPitch(pitch, LocalClientSettingsStore.CameraSettings.defaults());
  }

  static float clampPitch(double pitch, LocalClientSettingsStore.CameraSettings settings) {
    LocalClientSettingsStore.CameraSettings checkedSettings = Objects.requireNonNull(settings, "settings");
    // NaN or infinite pitch is treated as 0 before clamping.
    double finitePitch = Double.isFinite(pitch) ? pitch : 0.0D;
    return (float) Math.max(
        checkedSettings.minimumPitchDegrees(),
        Math.min(checkedSettings.maximumPitchDegrees(), finitePitch)
    );
  }

  /**
   * Maps into -180 inclusive up to 180 exclusive. Java's % keeps the sign, so 540 gives 180 and
   * then -180, while -190 gives 170; non-finite input gives 0.
   */
  static float wrapDegrees(double degrees) {
    if (!Double.isFinite(degrees)) {
      return 0.0F;
    }
    double wrapped = degrees % 360.0D;
    if (wrapped >= 180.0D) {
      wrapped -= 360.0D;
    } else if (wrapped < -180.0D) {
      wrapped += 360.0D;
    }
    return (float) wrapped;
  }

  /**
   * Non-finite yaw falls back to 0.
   */
  private static float finiteHeading(float playerYaw) {
    return Float.isFinite(playerYaw) ? wrapDegrees(playerYaw) : 0.0F;
  }
}
