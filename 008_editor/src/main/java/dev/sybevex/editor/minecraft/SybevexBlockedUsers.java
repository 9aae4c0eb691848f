/*
 * Holds blocked user ids and Minecraft UUIDs as one immutable snapshot in a volatile field.
 * Replace and clear swap that field in a single write, so readers see either the old sets or the
 * new ones, never a mix.
 */
package dev.sybevex.editor.minecraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class SybevexBlockedUsers {
    private record State(Set<String> users, Set<UUID> players) {}
    private static volatile State state = new State(Set.of(), Set.of());
    private SybevexBlockedUsers() {}

    /**
     * An identity without a Minecraft UUID is blocked by user id only.
     */
    static void replace(List<SybevexSocialRuntime.BlockedIdentity> identities) {
        var users = new HashSet<String>();
        var players = new HashSet<UUID>();
        for (var identity : identities) {
            users.add(identity.userId());
            if (identity.minecraftUuid() != null) players.add(identity.minecraftUuid());
        }
        state = new State(Set.copyOf(users), Set.copyOf(players));
    }

    static void clear() { state = new State(Set.of(), Set.of()); }

    /**
     * A null argument returns false without reading the sets.
     */
    public static boolean contains(UUID player) { return player != null && state.players().contains(player); }
    public static boolean containsUser(String user) { return user != null && state.users().contains(user); }
}
