/*
 * Links a player entity to a render state and reads that link back. bind writes the entity and its
 * ids into the state, find recovers the player only when the stored entity is a class_742, and
 * matchesAccount compares an account id with an avatar id.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_742;

/** Binds a player entity's identity to its render state. */
public final class AvatarRenderIdentityRuntime {
    private AvatarRenderIdentityRuntime() {}

    /**
     * The entity and both ids are filled in before SybevexPlayerdoll.bind runs on the state.
     */
    public static void bind(PlayerRenderState state, class_742 player) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(player, "player");
        state.entity = player;
        state.playerId = player.method_5667();
        state.id = player.method_5628();
        SybevexPlayerdoll.bind(state);
    }

    public static class_742 find(PlayerRenderState state) {
        // Yields null when the stored entity is null or is not a class_742.
        return Objects.requireNonNull(state, "state").entity instanceof class_742 player ? player : null;
    }

    public static UUID playerId(PlayerRenderState state) {
        class_742 player = find(state);
        return player == null ? null : player.method_5667();
    }

    static boolean matchesAccount(UUID accountId,
            UUID avatarId, boolean ignoredAvatar) {
        // When ignoredAvatar is true the result is false at once, and neither id is checked for
        // null.
        return !ignoredAvatar && Objects.requireNonNull(accountId, "accountId")
                .equals(Objects.requireNonNull(avatarId, "avatarId"));
    }
}
