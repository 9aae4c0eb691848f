/*
 * Keeps each player's Tag list in a single static State snapshot. Readers fetch that snapshot
 * once. Writers rebuild it and swap it in under the class lock. Each writer copies the current
 * maps, applies one change and passes them to state(), which freezes them and rebuilds the
 * lowercase name-to-UUID aliases from active players only. Lookups try the UUID first and fall
 * back to an alias when a name is given. Every Tag list is validated on the way in: at most three
 * entries, no nulls and unique IDs.
 */
package dev.sybevex.editor.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Immutable live Tag state, replaced atomically. */
public final class PlayerTagRuntime {
    /**
     * checked() enforces this cap, but its error message spells out "three", so changing this
     * value leaves that text stale.
     */
    public static final int MAXIMUM_TAGS = 3;

    /** Validated metadata of one Tag sprite sheet. */
    public record Image(
            String sha256,
            String downloadPath,
            int byteCount,
            int frameCount,
            int ticksPerFrame) {
        /**
         * Accepts only a lowercase 64-hex digest and a path under /api/tags/ that contains no ".."
         * and no backslash. It also requires byteCount between 1 and 4194304 (4 × 1024 × 1024),
         * frameCount between 1 and 120, and ticksPerFrame between 1 and 20.
         */
        public Image {
            if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Tag image SHA-256 is invalid");
            }
            if (downloadPath == null
                    || !downloadPath.startsWith("/api/tags/")
                    || downloadPath.contains("..")
                    || downloadPath.contains("\\")) {
                throw new IllegalArgumentException("Tag image path is invalid");
            }
            if (byteCount < 1
                    || byteCount > 4194304
                    || frameCount < 1
                    || frameCount > 120
                    || ticksPerFrame < 1
                    || ticksPerFrame > 20) {
                throw new IllegalArgumentException("Tag image metadata is invalid");
            }
        }
    }

    public record Tag(String id, String label, int color, Image image) {
        /**
         * The ID must be 1–32 chars beginning with a lowercase letter or digit. The label must be
         * 1–12 uppercase chars. The color must fit 24-bit RGB, 0 to 0xFFFFFF. The image is not
         * checked here and may be null.
         */
        public Tag {
            if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,31}")) {
                throw new IllegalArgumentException("Tag ID is invalid");
            }
            if (label == null || !label.matches("[A-Z0-9][A-Z0-9 _-]{0,11}")) {
                throw new IllegalArgumentException("Tag label is invalid");
            }
            if (color < 0 || color > 0xFFFFFF) throw new IllegalArgumentException("Tag color is invalid");
        }

        /**
         * Builds a Tag with no image, so image() returns null.
         */
        public Tag(String id, String label, int color) {
            this(id, label, color, null);
        }
    }

    /**
     * Writers keep every key of playerNames and activePlayers inside players. The aliases map is
     * always derived from the other two fields in state() and is never set directly.
     */
    private record State(
            Map<UUID, List<Tag>> players,
            Map<UUID, String> playerNames,
            Map<String, UUID> aliases,
            Set<UUID> activePlayers) {}

    /**
     * Volatile so that readers see each newly assigned snapshot. State's maps are immutable, so a
     * single read gives a consistent view.
     */
    private static volatile State state = emptyState();

    private PlayerTagRuntime() {}

    public static List<Tag> tags(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Looks up the UUID only, with no name fallback. Unknown players get an empty list.
        return state.players().getOrDefault(playerId, List.of());
    }

    /**
     * Resolves by UUID first, then case-insensitively by the profile name of an
     * active player whose name is not shared with another active player.
     */
    public static List<Tag> tags(UUID playerId, String playerName) {
        // Reads the field once so that resolve() and the lookup use the same snapshot even if a
        // writer swaps it in between.
        State current = state;
        UUID resolved = resolve(current, playerId, playerName);
        return resolved == null ? List.of() : current.players().getOrDefault(resolved, List.of());
    }

    public static boolean isActive(UUID playerId) {
        return state.activePlayers().contains(Objects.requireNonNull(playerId, "playerId"));
    }

    public static boolean isActive(UUID playerId, String playerName) {
        State current = state;
        UUID resolved = resolve(current, playerId, playerName);
        // Deactivated players can still resolve by UUID here, because resolve() checks players,
        // not activePlayers. In that case this returns false.
        return resolved != null && current.activePlayers().contains(resolved);
    }

    public static Map<UUID, List<Tag>> snapshot() {
        // The map comes from Map.copyOf, so callers cannot modify it.
        return state.players();
    }

    public static synchronized void replaceAll(Map<UUID, List<Tag>> snapshot) {
        // Passing no names leaves the aliases empty, so name-based lookups return nothing until a
        // name is supplied.
        replaceAll(snapshot, Map.of());
    }

    /**
     * Every player in the snapshot becomes active, and all previous state is discarded. If any
     * check fails, the method throws before assigning, so the old state stays in place.
     */
    public static synchronized void replaceAll(Map<UUID, List<Tag>> snapshot, Map<UUID, String> playerNames) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(playerNames, "playerNames");
        Map<UUID, List<Tag>> next = new HashMap<>();
        for (Map.Entry<UUID, List<Tag>> entry : snapshot.entrySet()) {
            next.put(Objects.requireNonNull(entry.getKey(), "playerId"), checked(entry.getValue()));
        }
        Map<UUID, String> names = new HashMap<>();
        for (Map.Entry<UUID, String> entry : playerNames.entrySet()) {
            UUID playerId = Objects.requireNonNull(entry.getKey(), "playerId");
            // A name for a player missing from the snapshot would break the rule that names only
            // exist for known players.
            if (!next.containsKey(playerId)) throw new IllegalArgumentException("Player name has no Tag snapshot entry");
            names.put(playerId, checkedName(entry.getValue()));
        }
        state = state(next, names, next.keySet());
    }

    public static synchronized void replace(UUID playerId, List<Tag> tags) {
        UUID checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        // The maps in State are immutable, so each writer copies them before changing them.
        Map<UUID, List<Tag>> next = new HashMap<>(state.players());
        next.put(checkedPlayerId, checked(tags));
        Set<UUID> active = new HashSet<>(state.activePlayers());
        active.add(checkedPlayerId);
        // Keeps the player's previously stored name, if any. A reactivated player therefore gets
        // their alias back.
        state = state(next, state.playerNames(), active);
    }

    public static synchronized void replace(UUID playerId, String playerName, List<Tag> tags) {
        UUID checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        Map<UUID, List<Tag>> next = new HashMap<>(state.players());
        next.put(checkedPlayerId, checked(tags));
        Map<UUID, String> names = new HashMap<>(state.playerNames());
        names.put(checkedPlayerId, checkedName(playerName));
        Set<UUID> active = new HashSet<>(state.activePlayers());
        active.add(checkedPlayerId);
        state = state(next, names, active);
    }

    public static synchronized void deactivate(UUID playerId) {
        UUID checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        // Unknown players are ignored. A known player keeps their tags and name, but state() drops
        // their alias because they are no longer active.
        if (!state.players().containsKey(checkedPlayerId)) return;
        Set<UUID> active = new HashSet<>(state.activePlayers());
        active.remove(checkedPlayerId);
        state = state(state.players(), state.playerNames(), active);
    }

    public static synchronized void remove(UUID playerId) {
        UUID checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        Map<UUID, List<Tag>> next = new HashMap<>(state.players());
        // Removing a player that is not present leaves the copies unchanged, so the call still
        // swaps in an equivalent snapshot.
        next.remove(checkedPlayerId);
        Map<UUID, String> names = new HashMap<>(state.playerNames());
        names.remove(checkedPlayerId);
        Set<UUID> active = new HashSet<>(state.activePlayers());
        active.remove(checkedPlayerId);
        state = state(next, names, active);
    }

    public static synchronized void clear() {
        state = emptyState();
    }

    private static State emptyState() {
        return new State(Map.of(), Map.of(), Map.of(), Set.of());
    }

    private static State state(
            Map<UUID, List<Tag>> players,
            Map<UUID, String> playerNames,
            Set<UUID> activePlayers) {
        Map<UUID, List<Tag>> immutablePlayers = Map.copyOf(players);
        Map<UUID, String> immutableNames = Map.copyOf(playerNames);
        Set<UUID> immutableActive = Set.copyOf(activePlayers);
        return new State(immutablePlayers, immutableNames, aliases(immutableNames, immutableActive), immutableActive);
    }

    /**
     * Example: active players A "Steve" and B "steve" both normalize to "steve". The second put
     * finds A, so the alias is removed and marked ambiguous. A third active "STEVE" is then
     * skipped, which keeps the name unresolvable.
     */
    private static Map<String, UUID> aliases(Map<UUID, String> playerNames, Set<UUID> activePlayers) {
        Map<String, UUID> aliases = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (UUID playerId : activePlayers) {
            String playerName = playerNames.get(playerId);
            if (playerName == null) continue;
            String normalized = playerName.toLowerCase(Locale.ROOT);
            if (ambiguous.contains(normalized)) continue;
            UUID previous = aliases.putIfAbsent(normalized, playerId);
            if (previous != null && !previous.equals(playerId)) {
                aliases.remove(normalized);
                ambiguous.add(normalized);
            }
        }
        return Map.copyOf(aliases);
    }

    private static UUID resolve(State current, UUID playerId, String playerName) {
        UUID checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        // A UUID match wins whether or not the player is active and whatever name was passed.
        if (current.players().containsKey(checkedPlayerId)) return checkedPlayerId;
        // Unlike checkedName(), a badly shaped name returns null here instead of throwing, so a
        // lookup with it finds nothing.
        if (playerName == null || !playerName.matches("[A-Za-z0-9_]{3,16}")) return null;
        return current.aliases().get(playerName.toLowerCase(Locale.ROOT));
    }

    private static String checkedName(String playerName) {
        if (playerName == null || !playerName.matches("[A-Za-z0-9_]{3,16}")) {
            throw new IllegalArgumentException("Minecraft player name is invalid");
        }
        return playerName;
    }

    private static List<Tag> checked(List<Tag> tags) {
        Objects.requireNonNull(tags, "tags");
        // Checks the size before the per-element checks, so an oversized list fails on its count
        // alone.
        if (tags.size() > MAXIMUM_TAGS) throw new IllegalArgumentException("At most three Tags may be rendered");
        HashSet<String> ids = new HashSet<>();
        for (Tag tag : tags) {
            Objects.requireNonNull(tag, "tag");
            if (!ids.add(tag.id())) throw new IllegalArgumentException("Tag IDs must be unique");
        }
        // Returns an immutable copy, so later changes to the caller's list do not reach the stored
        // state.
        return List.copyOf(tags);
    }
}
