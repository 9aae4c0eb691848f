/*
 * Keeps one shared map from player UUID to the latest pose given to apply, which replaces any
 * earlier pose. reset removes one player, clear removes all, and find returns the stored pose or
 * null.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.platform.spi.PlayerAnimationBridge;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Platform bridge that holds the active validated pose for each player. */
public final class MinecraftPlayerAnimationBridge implements PlayerAnimationBridge {
  private static final MinecraftPlayerAnimationBridge INSTANCE = new MinecraftPlayerAnimationBridge();
  /**
   * A concurrent map lets apply, reset and find run on different threads without outside locking.
   */
  private final Map<UUID, Pose> activePoses = new ConcurrentHashMap<>();

  private MinecraftPlayerAnimationBridge() {}

  public static MinecraftPlayerAnimationBridge instance() {
    return INSTANCE;
  }

  @Override
  public void apply(UUID playerId, Pose pose) {
    Objects.requireNonNull(playerId, "playerId");
    // Validation comes before the put, so if it throws, the previously stored pose stays.
    PlayerAnimationTransforms.validate(pose);
    activePoses.put(playerId, pose);
  }

  @Override
  public void reset(UUID playerId) {
    activePoses.remove(Objects.requireNonNull(playerId, "playerId"));
  }

  public void clear() {
    activePoses.clear();
  }

  Pose find(UUID playerId) {
    return activePoses.get(Objects.requireNonNull(playerId, "playerId"));
  }
}
