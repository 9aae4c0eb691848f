/*
 * Tracks a stream of social snapshots and turns changes between consecutive snapshots into
 * notifications. Each accept call indexes the friends by userId and compares them with the
 * previous snapshot's index. It also notifies about join invites and friend requests whose ids it
 * has not consumed before. The first accept after construction or clear only sets the baseline for
 * friend and request notifications, though join invites can still notify. A per-user cooldown map
 * is shared by accept and message, and accept replaces the preferences that message and
 * soundEnabled read.
 */
package dev.sybevex.editor.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Detects new Friend observations without treating a baseline load as activity. */
public final class SybevexFriendActivityTracker {
	/**
	 * A user who notifies at t=1000 is blocked until t=301000 inclusive, because available allows
	 * the cooldown value to equal now.
	 */
	public static final long COOLDOWN_MILLIS = 300_000L;
	/**
	 * Despite the name, the same cap bounds both consumed-id sets.
	 */
	private static final int MAXIMUM_CONSUMED_INVITE_IDS = 512;

	/**
	 * Maps userId to the earliest time the user may notify again. Expired entries are pruned at
	 * the end of each accept.
	 */
	private final Map<String, Long> cooldowns = new LinkedHashMap<>();
	private final Set<String> consumedInviteIds = new LinkedHashSet<>();
	private final Set<String> consumedRequestIds = new LinkedHashSet<>();
	/**
	 * Null before the first accept and after clear. While null, friend and request notifications
	 * are suppressed so the initial load acts as a baseline.
	 */
	private Map<String, SybevexSocialRuntime.Friend> previous;
	/**
	 * Replaced only by accept and reset by clear, so message and soundEnabled follow the most
	 * recent snapshot's settings.
	 */
	private SybevexSocialRuntime.NotificationPreferences preferences = SybevexSocialRuntime.NotificationPreferences.DISABLED;

	public synchronized List<Notification> accept(SybevexSocialRuntime.Snapshot snapshot, long nowMillis) {
		return accept(snapshot, nowMillis, false);
	}

	/**
	 * Join invites are considered only when consumeJoinInvites is true. The two-argument overload
	 * passes false.
	 */
	public synchronized List<Notification> accept(SybevexSocialRuntime.Snapshot snapshot, long nowMillis, boolean consumeJoinInvites) {
		Objects.requireNonNull(snapshot, "snapshot");
		if (nowMillis < 0) throw new IllegalArgumentException("nowMillis must not be negative");
		// Indexing runs before any state changes, so a snapshot with a duplicate userId throws and
		// leaves the tracker untouched.
		Map<String, SybevexSocialRuntime.Friend> next = index(snapshot.friends());
		List<Notification> notifications = new ArrayList<>();
		if (previous != null && snapshot.notifications().enabled()) {
			for (SybevexSocialRuntime.Friend friend : snapshot.friends()) {
				SybevexSocialRuntime.Friend prior = previous.get(friend.userId());
				// A userId absent from the previous snapshot is reported as FRIEND_ACCEPTED. It
				// bypasses the cooldown check and does not start a cooldown.
				if (prior == null) {
					if (snapshot.notifications().friendRequests()) {
						notifications.add(notification(friend, Kind.FRIEND_ACCEPTED));
					}
					continue;
				}
				Kind kind = transition(prior, friend, snapshot.notifications());
				// A detected transition is dropped while the user is cooling down, and it is not
				// retried later. The next snapshot compares against this one.
				if (kind == null || !available(friend.userId(), nowMillis)) continue;
				notifications.add(notification(friend, kind));
				cooldowns.put(friend.userId(), nowMillis + COOLDOWN_MILLIS);
			}
		}
		if (consumeJoinInvites) {
			for (SybevexSocialRuntime.JoinInvite invite : snapshot.joinInvites()) {
				// The id is recorded even when notifications are off, so an invite seen while
				// disabled never notifies later. Unlike friend requests, this path does not wait
				// for a baseline.
				boolean fresh = consumedInviteIds.add(invite.id());
				trimConsumedInviteIds();
				if (fresh && snapshot.notifications().enabled() && snapshot.notifications().inGame()) {
					notifications.add(new Notification(invite.userId(), invite.displayName(), invite.minecraftUuid(), Kind.JOIN_INVITE, invite.server()));
				}
			}
		}
		for (SybevexSocialRuntime.IncomingRequest request : snapshot.incomingRequests()) {
			// Ids seen during the baseline load are consumed there, so requests that already
			// existed never notify once a previous snapshot exists.
			boolean fresh = consumedRequestIds.add(request.friendshipId());
			trimConsumedIds(consumedRequestIds);
			if (previous != null && fresh && snapshot.notifications().enabled() && snapshot.notifications().friendRequests()) {
				notifications.add(new Notification(
					request.userId(),
					request.displayName(),
					request.minecraftUuid(),
					Kind.FRIEND_REQUEST
				));
			}
		}
		previous = next;
		preferences = snapshot.notifications();
		// Removes entries whose time has passed, for example an entry of 301000 when now is
		// 301000, which keeps the map bounded by recently active users.
		cooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
		return List.copyOf(notifications);
	}

	public synchronized List<Notification> message(String userId, String displayName, UUID minecraftUuid, long nowMillis) {
		// Messages share the cooldown with ONLINE and IN_GAME events, so a message within five
		// minutes of an online notification for the same user is suppressed.
		if (!preferences.enabled() || !preferences.messages() || !available(userId, nowMillis)) return List.of();
		Notification notification = new Notification(userId, displayName, minecraftUuid, Kind.MESSAGE);
		cooldowns.put(notification.userId(), nowMillis + COOLDOWN_MILLIS);
		return List.of(notification);
	}

	public synchronized void clear() {
		previous = null;
		cooldowns.clear();
		consumedInviteIds.clear();
		consumedRequestIds.clear();
		preferences = SybevexSocialRuntime.NotificationPreferences.DISABLED;
	}

	/** Whether already-detected social events may play their assigned sound now. */
	public synchronized boolean soundEnabled() {
		return preferences.enabled() && preferences.soundEnabled();
	}

	/**
	 * ONLINE is checked first. A friend going from OFFLINE straight to IN_GAME yields ONLINE when
	 * online notifications are on, and yields IN_GAME only when they are off. Within this class,
	 * prior is never null.
	 */
	static Kind transition(SybevexSocialRuntime.Friend prior, SybevexSocialRuntime.Friend current, SybevexSocialRuntime.NotificationPreferences preferences) {
		if (active(current.availability()) && (prior == null || !active(prior.availability())) && preferences.online()) return Kind.ONLINE;
		if (inGame(current.availability()) && prior != null && !inGame(prior.availability()) && preferences.inGame()) return Kind.IN_GAME;
		return null;
	}

	private boolean available(String userId, long nowMillis) {
		return cooldowns.getOrDefault(userId, 0L) <= nowMillis;
	}

	private void trimConsumedInviteIds() {
		trimConsumedIds(consumedInviteIds);
	}

	/**
	 * LinkedHashSet iterates in insertion order, so each removal drops the oldest id until the set
	 * holds 512 again. Re-adding an existing id does not refresh its position.
	 */
	private static void trimConsumedIds(Set<String> ids) {
		while (ids.size() > MAXIMUM_CONSUMED_INVITE_IDS) ids.remove(ids.iterator().next());
	}

	private static Map<String, SybevexSocialRuntime.Friend> index(List<SybevexSocialRuntime.Friend> friends) {
		Map<String, SybevexSocialRuntime.Friend> indexed = new LinkedHashMap<>();
		for (SybevexSocialRuntime.Friend friend : friends) {
			if (indexed.put(friend.userId(), friend) != null) {
				throw new IllegalArgumentException("Friend snapshot contains a duplicate User");
			}
		}
		return Map.copyOf(indexed);
	}

	private static Notification notification(SybevexSocialRuntime.Friend friend, Kind kind) {
		String name = friend.displayName();
		return new Notification(friend.userId(), name, friend.minecraftUuid(), kind);
	}

	private static boolean active(SybevexSocialRuntime.Availability availability) {
		return availability != SybevexSocialRuntime.Availability.OFFLINE;
	}

	private static boolean inGame(SybevexSocialRuntime.Availability availability) {
		// SAME_SERVER counts as in-game, so a move between IN_GAME and SAME_SERVER produces no
		// notification.
		return availability == SybevexSocialRuntime.Availability.IN_GAME || availability == SybevexSocialRuntime.Availability.SAME_SERVER;
	}

	public enum Kind { ONLINE, IN_GAME, MESSAGE, FRIEND_REQUEST, FRIEND_ACCEPTED, JOIN_INVITE }

	public record Notification(
		String userId,
		String displayName,
		UUID minecraftUuid,
		Kind kind,
		String serverAddress
	) {
		public Notification(String userId, String displayName, UUID minecraftUuid, Kind kind) {
			this(userId, displayName, minecraftUuid, kind, null);
		}

		/**
		 * Both names must be non-blank and at most 128 chars, and displayName may not contain ISO
		 * control characters. A JOIN_INVITE needs an address accepted by
		 * SybevexServerAddress.isValid, and every other kind must carry a null address.
		 */
		public Notification {
			Objects.requireNonNull(userId, "userId");
			Objects.requireNonNull(displayName, "displayName");
			Objects.requireNonNull(kind, "kind");
			if (userId.isBlank() || userId.length() > 128
				|| displayName.isBlank() || displayName.length() > 128
				|| displayName.chars().anyMatch(Character::isISOControl)) {
				throw new IllegalArgumentException("Friend notification identity is invalid");
			}
			if (kind == Kind.JOIN_INVITE
				? !SybevexServerAddress.isValid(serverAddress)
				: serverAddress != null) {
				throw new IllegalArgumentException("Friend notification server is invalid");
			}
		}
	}
}
