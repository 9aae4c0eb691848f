/*
 * Applies a player's merged cosmetic appearance to a model on the render thread and records, per
 * player UUID, which occlusion entries were applied. resolve unions four cosmetic sources. apply
 * passes a non-empty result to PlayerModelOcclusion and always runs head ownership. APPLIED is
 * static and is only ever added to by apply; entries go away only through clearPlayer or clear.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_591;

public final class PlayerAppearanceRuntime {
  private static final Map<UUID, Set<String>> APPLIED = new LinkedHashMap<>();

  private PlayerAppearanceRuntime() {
  }

  public static void apply(final class_591<?> model, final PlayerRenderState state) {
    RenderSystem.assertOnRenderThread();
    final CosmeticAppearance appearance = resolve(state);
    if (!appearance.isEmpty()) {
      PlayerModelOcclusion.apply(model, appearance);
    }
    // Runs even for an empty appearance, before the early return below.
    PlayerModelOcclusion.applyHeadOwnership(model, state, appearance);
    if (appearance.isEmpty()) {
      return;
    }
    final UUID playerId = AvatarRenderIdentityRuntime.playerId(state);
    // With no resolvable identity the model is still changed, but nothing is recorded.
    if (playerId == null) {
      return;
    }
    final Set<String> evidence = new LinkedHashSet<>();
    for (final var entry : appearance.occlusions().entrySet()) {
      for (final var layer : entry.getValue()) {
        // Entries are lowercase "key:layer" strings built with Locale.ROOT, so results do not
        // depend on the default locale.
        evidence.add(entry.getKey().name().toLowerCase(Locale.ROOT) + ":"
            + layer.name().toLowerCase(Locale.ROOT));
      }
    }
    if (!evidence.isEmpty()) {
      // Entries only accumulate; a later frame with fewer occlusions does not remove earlier ones.
      APPLIED.computeIfAbsent(playerId, ignored -> new LinkedHashSet<>()).addAll(evidence);
    }
  }

  static CosmeticAppearance resolve(final PlayerRenderState state) {
    return CosmeticAppearance.union(List.of(
        NativeCosmeticPreviewRegistry.appearance(state),
        WardrobeActorCosmeticPreviewRuntime.appearance(state),
        LocalEquippedCosmeticRuntime.appearance(state),
        RemotePlayerCosmeticRuntime.appearance(state)));
  }

  static void restoreVanillaHead(final class_591<?> model) {
    model.field_3398.field_3665 = true;
  }

  /**
   * Returns a copy, or an empty set for an unknown player.
   */
  public static Set<String> appliedOcclusions(final UUID playerId) {
    return Set.copyOf(APPLIED.getOrDefault(playerId, Set.of()));
  }

  static void clearPlayer(final UUID playerId) {
    APPLIED.remove(playerId);
  }

  static void clear() {
    APPLIED.clear();
  }
}
