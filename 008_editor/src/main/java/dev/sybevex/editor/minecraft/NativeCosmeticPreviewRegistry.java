/*
 * Records, for each live player render state, the cosmetic render data, appearance and cape
 * texture the renderer should use. Every bind overload replaces the whole entry for that state, so
 * binding only a cape afterwards drops the earlier render data. All access synchronizes on the
 * class because WeakHashMap is not thread-safe. Lookups on an unbound state return null, or an
 * empty appearance.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Associates one native render payload with one live {@link PlayerRenderState}. Weak
 * keys mean preview lifetime never outlives Minecraft state.
 */
public final class NativeCosmeticPreviewRegistry {
  /**
   * Keys are matched by PlayerRenderState equals and hashCode, and an entry is dropped once its
   * state is no longer strongly reachable elsewhere.
   */
  private static final Map<PlayerRenderState, Entry> BY_STATE = new WeakHashMap<>();

  private NativeCosmeticPreviewRegistry() {}

  /**
   * Render data only: the appearance is empty and no cape is stored.
   */
  public static synchronized void bind(
      PlayerRenderState state, NativeCosmeticRenderData renderData) {
    BY_STATE.put(
        Objects.requireNonNull(state, "state"),
        new Entry(
            Objects.requireNonNull(renderData, "renderData"),
            CosmeticAppearance.empty(),
            null));
  }

  /**
   * The appearance comes from the imported cosmetic; any cape bound earlier for this state is
   * discarded.
   */
  public static synchronized void bind(
      PlayerRenderState state,
      NativeCosmeticRenderData renderData,
      ImportedCosmetic cosmetic) {
    BY_STATE.put(
        Objects.requireNonNull(state, "state"),
        new Entry(
            Objects.requireNonNull(renderData, "renderData"),
            Objects.requireNonNull(cosmetic, "cosmetic").appearance(),
            null));
  }

  /**
   * capeTexture is not null-checked here, so passing null stores an entry with no cape.
   */
  public static synchronized void bind(
      PlayerRenderState state,
      NativeCosmeticRenderData renderData,
      ImportedCosmetic cosmetic,
      NativeCosmeticTextureRegistry.CapeTexture capeTexture) {
    BY_STATE.put(
        Objects.requireNonNull(state, "state"),
        new Entry(
            Objects.requireNonNull(renderData, "renderData"),
            Objects.requireNonNull(cosmetic, "cosmetic").appearance(),
            capeTexture));
  }

  /**
   * Binds a cape alone: the state gets no cosmetic render data and an empty appearance.
   */
  public static synchronized void bindCape(
      PlayerRenderState state, NativeCosmeticTextureRegistry.CapeTexture capeTexture) {
    BY_STATE.put(
        Objects.requireNonNull(state, "state"),
        new Entry(null, CosmeticAppearance.empty(), Objects.requireNonNull(capeTexture, "capeTexture")));
  }

  public static synchronized void unbind(PlayerRenderState state) {
    BY_STATE.remove(Objects.requireNonNull(state, "state"));
  }

  /**
   * Returns null both for an unbound state and for a cape-only binding, so this result alone
   * cannot tell the two apart.
   */
  static synchronized NativeCosmeticRenderData find(PlayerRenderState state) {
    final var entry = BY_STATE.get(state);
    return entry == null ? null : entry.renderData();
  }

  static synchronized CosmeticAppearance appearance(
      PlayerRenderState state) {
    final var entry = BY_STATE.get(state);
    // An unbound state reads as an empty appearance, so callers need no null check.
    return entry == null ? CosmeticAppearance.empty() : entry.appearance();
  }

  static synchronized NativeCosmeticTextureRegistry.CapeTexture findCape(
      PlayerRenderState state) {
    final var entry = BY_STATE.get(state);
    return entry == null ? null : entry.capeTexture();
  }

  /**
   * appearance is never null once bound. renderData is null only for a cape-only binding, and
   * capeTexture may be null.
   */
  private record Entry(
      NativeCosmeticRenderData renderData,
      CosmeticAppearance appearance,
      NativeCosmeticTextureRegistry.CapeTexture capeTexture) {}
}
