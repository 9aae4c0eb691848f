/*
 * Decides when to report the other players loaded on the client. update drops invalid and local
 * IDs and caps the list. It returns null when the result matches the last report and the 5-second
 * keepalive is not yet due; otherwise it records and returns the list. reset clears the state, so
 * the next update always reports.
 */
package dev.sybevex.editor.fabric;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class SybevexLoadedPlayerObservation {
	static final long KEEPALIVE_MILLIS = 5_000L;

	private Set<UUID> lastPlayers = Set.of();
	/**
	 * Long.MIN_VALUE marks that nothing has been sent yet.
	 */
	private long lastSentMillis = Long.MIN_VALUE;

	synchronized List<UUID> update(Collection<UUID> loadedPlayers, UUID localPlayer, long nowMillis) {
		Objects.requireNonNull(loadedPlayers, "loadedPlayers");
		Objects.requireNonNull(localPlayer, "localPlayer");
		LinkedHashSet<UUID> bounded = new LinkedHashSet<>();
		for (UUID playerId : loadedPlayers) {
			if (!validMinecraftUuid(playerId) || playerId.equals(localPlayer)) continue;
			bounded.add(playerId);
			// Report at most 128 players.
			if (bounded.size() == 128) break;
		}
		Set<UUID> snapshot = Set.copyOf(bounded);
		// A clock that goes backwards also counts as due.
		boolean keepaliveDue = lastSentMillis == Long.MIN_VALUE
				|| nowMillis < lastSentMillis
				|| nowMillis - lastSentMillis >= KEEPALIVE_MILLIS;
		// The comparison uses sets, so a change of order alone does not trigger a report.
		if (snapshot.equals(lastPlayers) && !keepaliveDue) return null;
		lastPlayers = snapshot;
		lastSentMillis = nowMillis;
		return List.copyOf(bounded);
	}

	synchronized void reset() {
		lastPlayers = Set.of();
		lastSentMillis = Long.MIN_VALUE;
	}

	/**
	 * Accepts only the IETF variant (2) with versions 1 to 8.
	 */
	private static boolean validMinecraftUuid(UUID playerId) {
		return playerId != null
				&& playerId.variant() == 2
				&& playerId.version() >= 1
				&& playerId.version() <= 8;
	}
}
