/*
 * Holds the client's social state in static fields guarded by the class lock: the current gateway,
 * the latest friends snapshot, a joinable-server count and an online state. Social actions are
 * forwarded to a replaceable Gateway whose unconfigured methods fail. Friend data enters through
 * refresh, which runs one gateway request at a time and publishes its result only if neither the
 * session generation nor a newer request or invalidation has moved on. An accepted snapshot also
 * replaces the blocked-user list and syncs friend-request notifications. Mutating actions capture
 * the generation before calling the gateway, then on success invalidate the cache and either
 * refresh again or patch the cached snapshot in place. Clearing the session, including through
 * configure, bumps the generation so late responses are discarded.
 */
package dev.sybevex.editor.minecraft;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

public final class SybevexSocialRuntime {
	/**
	 * Upper byte count for a BannerImage, checked in its constructor together with the PNG or WebP
	 * signature.
	 */
	public static final int MAXIMUM_PROFILE_BANNER_BYTES = 16_777_216;
	public static final int MAXIMUM_PROFILE_TAG_IMAGE_BYTES = 4_194_304;
	public static final int MAXIMUM_PROFILE_TAGS = 32;

	/**
	 * Limits from here down are enforced by the Snapshot, FriendServer and related record
	 * constructors, which throw IllegalArgumentException when a list is longer.
	 */
	public static final int MAXIMUM_FRIENDS = 200;
	public static final int MAXIMUM_JOIN_INVITES = 16;
	/**
	 * Also used as the length bound for user IDs, friendship IDs and private-join targets, not
	 * only invite IDs.
	 */
	public static final int MAXIMUM_JOIN_INVITE_ID_LENGTH = 128;
	public static final int MAXIMUM_JOIN_INVITE_NAME_LENGTH = 128;
	public static final int MAXIMUM_JOIN_INVITE_TIMESTAMP_LENGTH = 40;
	/**
	 * Inclusive upper bound on epoch seconds shared by validHistoricalInstant and JoinInvite;
	 * together with the zero lower bound it rejects instants before the epoch or beyond this
	 * value.
	 */
	private static final long MAXIMUM_JOIN_INVITE_EPOCH_SECOND = 253_402_300_799L;
	public static final int MAXIMUM_INCOMING_REQUESTS = 200;
	public static final int MAXIMUM_FRIEND_SERVERS = 100;
	public static final int MAXIMUM_FRIENDS_PER_SERVER = 20;
	/**
	 * Upper bound for both server and per-player playtime in FriendServer and FriendServerPlayer.
	 */
	public static final long MAXIMUM_FRIEND_SERVER_PLAYTIME_SECONDS = 315_576_000_000L;

	/**
	 * Gateway declares only friends() as abstract, so this lambda is a complete gateway whose
	 * friends() fails and whose other methods fall through to the interface defaults.
	 */
	private static Gateway gateway = () -> CompletableFuture.failedFuture(
		new IllegalStateException("Sybevex Social is not connected")
	);
	/**
	 * Not touched by session clearing; it keeps its value across configure and clearFriendSession.
	 */
	private static OnlineState onlineState = OnlineState.ONLINE;
	/**
	 * Bumped on every session clear; async work captures it up front and discards its result when
	 * it no longer matches.
	 */
	private static long friendSessionGeneration;
	/**
	 * Counter handing out refresh request numbers; invalidations also take a number from it so
	 * they order against refreshes.
	 */
	private static long friendRefreshRequest;
	/**
	 * Highest request number accepted or invalidated in this session; a response whose request
	 * number is not above it is rejected.
	 */
	private static long rememberedFriendRefreshRequest;
	/**
	 * Cached result of joinableFriendServerCount(friends) for the published snapshot, so readers
	 * need not regroup the friend list.
	 */
	private static int joinableFriendServerCount;
	/**
	 * The shared future of the running refresh, or null; refresh hands this same future to
	 * concurrent callers.
	 */
	private static CompletableFuture<Snapshot> friendRefreshInFlight;
	/**
	 * Never reset, so cache revisions keep rising across sessions and a cleared cache still gets a
	 * new revision.
	 */
	private static long friendSnapshotRevision;
	/**
	 * Published snapshot and revision; starts with no snapshot and revision 0.
	 */
	private static SnapshotCache snapshotCache = SnapshotCache.empty(0);

	private SybevexSocialRuntime() {
	}

	/**
	 * Swapping the gateway clears the session as well, so friend data, blocked users and
	 * notifications from the previous gateway do not carry over; in-flight responses from it fail
	 * the generation check.
	 */
	public static synchronized void configure(Gateway replacement) {
		gateway = Objects.requireNonNull(replacement, "replacement");
		clearFriendSessionLocked();
	}

	/**
	 * Runs at most one shared refresh. An older result cannot replace a newer
	 * snapshot, and session clearing cannot be undone by an in-flight response.
	 */
	public static CompletableFuture<Snapshot> refresh() {
		Gateway current;
		long generation;
		long request;
		CompletableFuture<Snapshot> shared;
		// Reading the gateway and generation and reserving a request number happen under one lock,
		// so a concurrent clear either happens before and is reflected here, or after and makes
		// this request stale.
		synchronized (SybevexSocialRuntime.class) {
			if (friendRefreshInFlight != null) {
				return friendRefreshInFlight;
			}
			current = gateway;
			generation = friendSessionGeneration;
			// Example: remembered is 4 after an invalidation, so this request gets 5 and its
			// response is accepted unless another invalidation or refresh raises the bar first.
			request = ++friendRefreshRequest;
			shared = new CompletableFuture<>();
			friendRefreshInFlight = shared;
		}
		// Registered before the gateway is called so the in-flight slot is released on every
		// outcome, including a synchronous throw caught below.
		shared.whenComplete((ignored, failure) -> clearInFlight(shared));
		try {
			// The callback runs on whatever thread completes the gateway future, which is why
			// rememberSnapshot takes the lock itself.
			current.friends().whenComplete((snapshot, failure) -> {
				if (failure != null) {
					shared.completeExceptionally(failure);
					return;
				}
				try {
					// A rejected response completes the shared future with CancellationException
					// rather than a value, so callers cannot mistake stale data for a current
					// snapshot.
					if (rememberSnapshot(generation, request, snapshot)) {
						shared.complete(snapshot);
					} else {
						shared.completeExceptionally(
							new CancellationException("Sybevex Social session changed during refresh")
						);
					}
				} catch (RuntimeException invalid) {
					shared.completeExceptionally(invalid);
				}
			});
		} catch (RuntimeException failure) {
			shared.completeExceptionally(failure);
		}
		return shared;
	}

	/** Returns the last published server snapshot without starting network work. */
	public static synchronized SnapshotCache cachedSnapshot() {
		return snapshotCache;
	}

	/** Makes a cached social snapshot ineligible for reuse after a mutation. */
	public static synchronized void invalidateFriendSnapshot() {
		// Taking a fresh request number and marking it remembered rejects every response to
		// earlier requests; example: request 3 in flight, this sets both counters to 4, the
		// response for 3 fails, and the next refresh gets 5. Dropping the in-flight future makes
		// that next refresh start a new gateway call instead of joining the stale one.
		rememberedFriendRefreshRequest = ++friendRefreshRequest;
		friendRefreshInFlight = null;
	}

	/**
	 * Package-visible so async continuations, such as chatHistory's, can recheck the generation
	 * under the lock.
	 */
	static synchronized long sessionGeneration() {
		return friendSessionGeneration;
	}

	/**
	 * Zero after a session clear until a snapshot is accepted.
	 */
	public static synchronized int joinableFriendServerCount() {
		return joinableFriendServerCount;
	}

	public static synchronized void clearFriendSession() {
		clearFriendSessionLocked();
	}

	/**
	 * Caller must hold the class lock; configure and clearFriendSession are both synchronized.
	 */
	private static void clearFriendSessionLocked() {
		SybevexBlockedUsers.clear();
		// Bumping the generation is what invalidates every in-flight refresh and action
		// continuation that captured the old value.
		friendSessionGeneration++;
		// Request counters may restart at zero because the generation check already separates this
		// session's requests from the old ones.
		friendRefreshRequest = 0;
		rememberedFriendRefreshRequest = 0;
		joinableFriendServerCount = 0;
		friendRefreshInFlight = null;
		// The emptied cache takes a new revision so readers comparing revisions see the clear as a
		// change.
		snapshotCache = SnapshotCache.empty(++friendSnapshotRevision);
		SybevexNotificationHistory.clearSocialSession();
		SybevexPrivateServerRequests.clear();
	}

	/**
	 * Counts distinct server addresses among in-game friends; example: two in-game friends on the
	 * same address and one offline friend give 1.
	 */
	static int joinableFriendServerCount(List<Friend> friends) {
		return joinableFriendsByServer(friends).size();
	}

	/**
	 * Builds one FriendServer per address that currently has in-game friends, in first-seen order,
	 * enriching each with the snapshot's historical entry for the same address when one exists;
	 * historical servers with no current friends are left out.
	 */
	static List<FriendServer> joinableFriendServers(Snapshot snapshot) {
		Map<String, List<Friend>> current = joinableFriendsByServer(snapshot.friends());
		Map<String, FriendServer> history = new LinkedHashMap<>();
		for (FriendServer server : snapshot.friendServers()) {
			// FriendServer addresses are distinct within a Snapshot, as its constructor enforces,
			// so put never overwrites here.
			history.put(server.server(), server);
		}
		List<FriendServer> servers = new ArrayList<>(current.size());
		for (Map.Entry<String, List<Friend>> entry : current.entrySet()) {
			servers.add(currentFriendServer(entry.getKey(), entry.getValue(), history.get(entry.getKey())));
		}
		return List.copyOf(servers);
	}

	/**
	 * Display name, last-played time and playtime come from the historical entry; without one the
	 * address is the name, the time is the epoch and playtime is zero.
	 */
	private static FriendServer currentFriendServer(
		String address,
		List<Friend> currentFriends,
		FriendServer historical
	) {
		// Caps the players at MAXIMUM_FRIENDS_PER_SERVER so the FriendServer constructor's size
		// limit holds when more friends share an address.
		List<FriendServerPlayer> players = currentFriends.stream()
			.limit(MAXIMUM_FRIENDS_PER_SERVER)
			.map(friend -> currentFriendServerPlayer(friend, historical))
			.toList();
		return new FriendServer(
			historical == null ? address : historical.displayName(),
			players,
			historical == null ? Instant.EPOCH : historical.lastPlayedAt(),
			historical == null ? 0 : historical.playtimeSeconds(),
			address
		);
	}

	/**
	 * Matches the friend to the historical player by user ID and carries over that player's
	 * last-played time and playtime, or the epoch and zero when there is no match.
	 */
	private static FriendServerPlayer currentFriendServerPlayer(
		Friend friend,
		FriendServer historical
	) {
		FriendServerPlayer previous = historical == null ? null
			: historical.friends().stream()
				.filter(player -> player.userId().equals(friend.userId()))
				.findFirst()
				.orElse(null);
		// The current Minecraft UUID wins; the historical one is used only when the friend's
		// profile has none.
		return new FriendServerPlayer(
			friend.displayName(),
			previous == null ? Instant.EPOCH : previous.lastPlayedAt(),
			friend.minecraftUuid() != null ? friend.minecraftUuid()
				: previous == null ? null : previous.minecraftUuid(),
			previous == null ? 0 : previous.playtimeSeconds(),
			friend.userId()
		);
	}

	/**
	 * Groups in-game friends by their server address, preserving first appearance order through
	 * the LinkedHashMap; every list in the result has at least one friend.
	 */
	private static Map<String, List<Friend>> joinableFriendsByServer(List<Friend> friends) {
		Map<String, List<Friend>> current = new LinkedHashMap<>();
		for (Friend friend : friends) {
			// In-game friends without an address, and all other availabilities, are skipped.
			if (friend.availability() != Availability.IN_GAME || friend.serverAddress() == null) {
				continue;
			}
			current.computeIfAbsent(friend.serverAddress(), ignored -> new ArrayList<>()).add(friend);
		}
		return current;
	}

	/**
	 * Returns true only when the snapshot was published; callers turn false into a
	 * CancellationException.
	 */
	private static boolean rememberSnapshot(long generation, long request, Snapshot snapshot) {
		Objects.requireNonNull(snapshot, "snapshot");
		// Computed before taking the lock; it reads only the snapshot's unmodifiable friend list.
		int count = joinableFriendServerCount(snapshot.friends());
		synchronized (SybevexSocialRuntime.class) {
			// Both checks are needed: the generation rejects responses from a cleared session, and
			// the request comparison rejects responses older than the last accepted refresh or
			// invalidation.
			if (generation != friendSessionGeneration || request <= rememberedFriendRefreshRequest) {
				return false;
			}
			// Raising the bar here means a slower response to an earlier request that arrives
			// later is rejected.
			rememberedFriendRefreshRequest = request;
			SybevexBlockedUsers.replace(snapshot.blockedUsers());
			joinableFriendServerCount = count;
			snapshotCache = new SnapshotCache(
				++friendSnapshotRevision,
				snapshot,
				System.nanoTime()
			);
			// Friend-request notifications are enabled only when the server-side preferences and
			// the local feature and notification settings all allow them; incoming requests are
			// synced either way.
			SybevexNotificationHistory.syncFriendRequests(
				snapshot.incomingRequests(),
				snapshot.notifications().enabled()
					&& snapshot.notifications().friendRequests()
					&& LocalClientSettingsRuntime.featuresEnabled()
					&& LocalClientSettingsRuntime.preferenceEnabled("notifications.enabled")
			);
			return true;
		}
	}

	/**
	 * Identity comparison so a future that finished after being replaced by invalidation or
	 * clearing cannot null out a newer in-flight refresh.
	 */
	private static synchronized void clearInFlight(CompletableFuture<Snapshot> completed) {
		if (friendRefreshInFlight == completed) {
			friendRefreshInFlight = null;
		}
	}


	/**
	 * Fails immediately outside development builds. The response is discarded with
	 * CancellationException if the session was cleared meanwhile, and rejected if the page belongs
	 * to a peer other than the one requested.
	 */
	public static CompletableFuture<SybevexChatHistory.Page> chatHistory(
		String peer,
		UUID conversation,
		String before
	) {
		if (!SybevexBuildProfile.development()) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Chat is available only in Dev/Local builds")
			);
		}
		Gateway current;
		long generation;
		// Gateway and generation are read together so the later generation comparison refers to
		// the gateway that served the request.
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
			generation = friendSessionGeneration;
		}
		try {
			return current.chatHistory(peer, conversation, SybevexChatHistory.cursor(before))
				.thenApply(page -> {
					if (generation != sessionGeneration()) {
						throw new CancellationException("Chat session changed");
					}
					if (!peer.equals(page.peerUserId())) {
						throw new IllegalArgumentException("Chat peer changed");
					}
					return page;
				});
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	/**
	 * Passes the replacement straight to the gateway; runtime exceptions thrown by the gateway
	 * become a failed future.
	 */
	public static CompletableFuture<FriendRequestPermission> friendRequestPermission(
		FriendRequestPermission replacement
	) {
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		try {
			return current.friendRequestPermission(replacement);
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	/**
	 * The key is the form exchanged with the gateway; the label is for display.
	 */
	public enum FriendRequestPermission {
		EVERYONE("everyone", "Everyone"),
		FRIENDS_OF_FRIENDS("friends_of_friends", "Friends of friends"),
		NOBODY("nobody", "Nobody");

		private final String key;
		private final String label;

		FriendRequestPermission(String key, String label) {
			this.key = key;
			this.label = label;
		}

		public String key() {
			return key;
		}

		public String label() {
			return label;
		}

		/**
		 * Cycles in declaration order: EVERYONE to FRIENDS_OF_FRIENDS to NOBODY and back to
		 * EVERYONE.
		 */
		public FriendRequestPermission next() {
			return values()[(ordinal() + 1) % values().length];
		}

		/**
		 * An unknown or null key matches no constant and throws IllegalArgumentException.
		 */
		public static FriendRequestPermission fromKey(String key) {
			for (FriendRequestPermission value : values()) {
				if (value.key.equals(key)) {
					return value;
				}
			}
			throw new IllegalArgumentException("Invalid Friend Request permission");
		}
	}

	/**
	 * Validates the name locally before calling the gateway, so invalid input never reaches it.
	 */
	public static CompletableFuture<FriendRequest> addFriend(String minecraftName) {
		// A null name becomes empty and then fails the pattern; surrounding whitespace is removed,
		// so " Steve_1 " is sent as "Steve_1".
		String target = minecraftName == null ? "" : minecraftName.strip();
		// Three to sixteen ASCII letters, digits or underscores.
		if (!target.matches("[A-Za-z0-9_]{3,16}")) {
			return CompletableFuture.failedFuture(
				new IllegalArgumentException("Enter a valid Minecraft username")
			);
		}
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		try {
			return current.addFriend(target);
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	public static CompletableFuture<FriendRequestDecision> respondToFriendRequest(
		String friendshipId,
		boolean accept
	) {
		Gateway current;
		long generation;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
			generation = friendSessionGeneration;
		}
		try {
			// The length check pins the canonical 36-character form, which UUID.fromString alone
			// does not require; fromString then rejects non-hex text.
			if (friendshipId == null || friendshipId.length() != 36) {
				throw new IllegalArgumentException("Choose a valid Friend Request");
			}
			java.util.UUID.fromString(friendshipId);
			// The decision must echo the same friendship ID and the status that matches the
			// action, accepted for true and declined for false, or the future fails.
			return current.respondToFriendRequest(friendshipId, accept).thenApply(decision -> {
				if (!friendshipId.equals(decision.friendshipId())
					|| !(accept ? "accepted" : "declined").equals(decision.status())) {
					throw new IllegalArgumentException(
						"Friend Request response did not match the action"
					);
				}
				// Invalidation runs only if the session is unchanged, so a decision from a cleared
				// session cannot disturb the new session's cache.
				synchronized (SybevexSocialRuntime.class) {
					if (generation != friendSessionGeneration) {
						throw new CancellationException("Social session changed");
					}
					invalidateFriendSnapshot();
				}
				// Starts a new refresh without waiting on it; the decision is returned regardless
				// of how that refresh ends.
				refresh();
				return decision;
			});
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	/**
	 * The ID is stripped first, then must be non-blank text of at most 128 characters with no
	 * control characters.
	 */
	public static CompletableFuture<ServerInviteReceipt> inviteToCurrentServer(String friendUserId) {
		String target = friendUserId == null ? "" : friendUserId.strip();
		if (!boundedText(target, MAXIMUM_JOIN_INVITE_ID_LENGTH)) {
			return CompletableFuture.failedFuture(
				new IllegalArgumentException("Choose a valid Friend to invite")
			);
		}
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		try {
			return current.inviteToCurrentServer(target);
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	public static CompletableFuture<PrivateJoinReply> privateJoin(String operation, String target) {
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		// Only the four listed operations are accepted, and the target must pass the same
		// bounded-text rule as user IDs.
		if (!List.of("request", "accept", "decline", "join").contains(operation)
			|| !boundedText(target, MAXIMUM_JOIN_INVITE_ID_LENGTH)) {
			return CompletableFuture.failedFuture(
				new IllegalArgumentException("Choose a valid private server request")
			);
		}
		return current.privateJoin(operation, target);
	}

	/**
	 * Runs the gateway call on the caller's thread; an unconfigured gateway throws
	 * IllegalStateException here.
	 */
	public static void openManager() {
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		current.openManager();
	}

	/**
	 * After the gateway confirms the action, invalidates pending refreshes and patches the cached
	 * snapshot locally so the change is visible without waiting for a new refresh.
	 */
	public static CompletableFuture<Void> friendAction(String userId, String operation) {
		Gateway current;
		long generation;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
			generation = friendSessionGeneration;
		}
		// Only favorite, unfavorite, unfriend and block are accepted.
		if (!boundedText(userId, MAXIMUM_JOIN_INVITE_ID_LENGTH)
			|| !List.of("favorite", "unfavorite", "unfriend", "block").contains(operation)) {
			return CompletableFuture.failedFuture(
				new IllegalArgumentException("Choose a valid Friend action")
			);
		}
		try {
			// The continuation throws CancellationException when the session changed, so the
			// returned future fails instead of completing.
			return current.friendAction(userId, operation).thenRun(() -> {
				synchronized (SybevexSocialRuntime.class) {
					if (generation != friendSessionGeneration) {
						throw new CancellationException("Social session changed");
					}
					// Same invalidation as invalidateFriendSnapshot, done inline under the lock
					// already held.
					rememberedFriendRefreshRequest = ++friendRefreshRequest;
					friendRefreshInFlight = null;
					Snapshot previous = snapshotCache.snapshot();
					// With no cached snapshot there is nothing to patch; the invalidation alone
					// makes the next refresh authoritative.
					if (previous == null) {
						return;
					}
					// Unfriend and block remove the user; favorite and unfavorite keep the user
					// and set the flag to true or false.
					boolean remove = operation.equals("unfriend") || operation.equals("block");
					// Example: friends [A, B] and "block" on B leave [A]; "favorite" on B keeps
					// [A, B] with B marked favorite.
					List<Friend> updated = previous.friends().stream()
						.filter(friend -> !remove || !friend.userId().equals(userId))
						.map(friend -> friend.userId().equals(userId)
							? friend.withFavorite(operation.equals("favorite"))
							: friend)
						.toList();
					// Starts from the cached blocked list so a block adds to it; the blocked-user
					// registry is replaced only for block.
					ArrayList<BlockedIdentity> blocked = new ArrayList<>(previous.blockedUsers());
					// The blocked identity is added only if the user is still in the cached friend
					// list, taking the Minecraft UUID from that friend's profile.
					if (operation.equals("block")) {
						previous.friends().stream()
							.filter(friend -> friend.userId().equals(userId))
							.findFirst()
							.ifPresent(friend -> blocked.add(
								new BlockedIdentity(userId, friend.minecraftUuid())
							));
						SybevexBlockedUsers.replace(blocked);
					}
					// Removal also drops that user's join invites and private-join notices and
					// clears the whole friend-server history, not only the removed friend's
					// entries.
					Snapshot next = new Snapshot(
						previous.viewer(),
						updated,
						previous.notifications(),
						previous.joinInvites().stream()
							.filter(invite -> !remove || !invite.userId().equals(userId))
							.toList(),
						previous.incomingRequests(),
						remove ? List.of() : previous.friendServers(),
						previous.privateJoinNotices().stream()
							.filter(notice -> !remove || !notice.userId().equals(userId))
							.toList(),
						blocked
					);
					// Recounted from the patched list so the count matches the published snapshot.
					joinableFriendServerCount = joinableFriendServerCount(updated);
					snapshotCache = new SnapshotCache(
						++friendSnapshotRevision,
						next,
						System.nanoTime()
					);
				}
			});
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	/**
	 * The Minecraft UUID string is preferred as the identifier; the user ID is used only when the
	 * profile has no UUID.
	 */
	public static void openFullProfile(Profile profile) {
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		current.openFullProfile(profile.minecraftUuid() == null
			? profile.userId()
			: profile.minecraftUuid().toString()
		);
	}

	public static void openProfileDescriptionEditor() {
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		current.openProfileDescriptionEditor();
	}

	/**
	 * Fails immediately for a profile without banner metadata; otherwise asks the gateway for the
	 * image identified by the user ID and the banner's SHA-256.
	 */
	public static CompletableFuture<BannerImage> profileBanner(Profile profile) {
		Objects.requireNonNull(profile, "profile");
		if (profile.profileBanner() == null) {
			return CompletableFuture.failedFuture(
				new IllegalArgumentException("The profile has no banner")
			);
		}
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		try {
			return current.profileBanner(profile.userId(), profile.profileBanner().sha256());
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	/**
	 * Fetches a tag image through the gateway; gateway runtime exceptions become a failed future.
	 */
	public static CompletableFuture<TagImageAsset> profileTagImage(ProfileTagImage image) {
		Objects.requireNonNull(image, "image");
		Gateway current;
		synchronized (SybevexSocialRuntime.class) {
			current = gateway;
		}
		try {
			return current.profileTagImage(image);
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	/**
	 * Defaults to ONLINE and is not reset by session clearing.
	 */
	public static synchronized OnlineState onlineState() {
		return onlineState;
	}

	public static synchronized void setOnlineState(OnlineState replacement) {
		onlineState = Objects.requireNonNull(replacement, "replacement");
	}

	/**
	 * Only friends() must be implemented; every other method has a default that fails with
	 * IllegalStateException, as a failed future for async calls and as a direct throw for the open
	 * methods.
	 */
	public interface Gateway {
		CompletableFuture<Snapshot> friends();

		default CompletableFuture<Void> friendAction(String userId, String operation) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Friend actions are not connected")
			);
		}

		default void openFullProfile(String identifier) {
			throw new IllegalStateException("Profiles are not connected");
		}

		default CompletableFuture<PrivateJoinReply> privateJoin(String operation, String target) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Private server requests are not connected")
			);
		}

		default CompletableFuture<SybevexChatHistory.Page> chatHistory(
			String peer,
			UUID conversation,
			String before
		) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Chat is not connected")
			);
		}

		default CompletableFuture<FriendRequestPermission> friendRequestPermission(
			FriendRequestPermission replacement
		) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Sybevex social preferences are not connected")
			);
		}

		default CompletableFuture<FriendRequest> addFriend(String minecraftName) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Sybevex Friend Requests are not connected")
			);
		}

		default CompletableFuture<FriendRequestDecision> respondToFriendRequest(
			String friendshipId,
			boolean accept
		) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Sybevex Friend Requests are not connected")
			);
		}

		default CompletableFuture<ServerInviteReceipt> inviteToCurrentServer(String friendUserId) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Sybevex server invitations are not connected")
			);
		}

		default void openManager() {
			throw new IllegalStateException("The Sybevex Social Manager is not connected");
		}

		default void openProfileDescriptionEditor() {
			throw new IllegalStateException("The Sybevex Profile description editor is not connected");
		}

		default CompletableFuture<BannerImage> profileBanner(String userId, String sha256) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Sybevex profile banners are not connected")
			);
		}

		default CompletableFuture<TagImageAsset> profileTagImage(ProfileTagImage image) {
			return CompletableFuture.failedFuture(
				new IllegalStateException("Sybevex profile badges are not connected")
			);
		}
	}

	/**
	 * Represents a newly sent request: the ID must parse as a UUID and the status must be pending.
	 */
	public record FriendRequest(String friendshipId, String status) {
		public FriendRequest {
			Objects.requireNonNull(friendshipId, "friendshipId");
			Objects.requireNonNull(status, "status");
			java.util.UUID.fromString(friendshipId);
			if (!"pending".equals(status)) {
				throw new IllegalArgumentException("Friend Request status is invalid");
			}
		}
	}

	/**
	 * Canonical 36-character UUID ID and a status of accepted or declined; respondToFriendRequest
	 * additionally checks that these match the action.
	 */
	public record FriendRequestDecision(String friendshipId, String status) {
		public FriendRequestDecision {
			Objects.requireNonNull(friendshipId, "friendshipId");
			java.util.UUID.fromString(friendshipId);
			if (friendshipId.length() != 36
				|| !("accepted".equals(status) || "declined".equals(status))) {
				throw new IllegalArgumentException("Friend Request decision is invalid");
			}
		}
	}

	/**
	 * Requires a UUID ID, an expiry within the instant range that validHistoricalInstant allows,
	 * and the status sent.
	 */
	public record ServerInviteReceipt(String id, Instant expiresAt, String status) {
		public ServerInviteReceipt {
			Objects.requireNonNull(id, "id");
			Objects.requireNonNull(expiresAt, "expiresAt");
			Objects.requireNonNull(status, "status");
			java.util.UUID.fromString(id);
			if (!validHistoricalInstant(expiresAt) || !"sent".equals(status)) {
				throw new IllegalArgumentException("Server Invite receipt is invalid");
			}
		}
	}

	public record NotificationPreferences(
		boolean enabled,
		boolean friendRequests,
		boolean inGame,
		boolean messages,
		boolean online,
		boolean soundEnabled
	) {
		/**
		 * All switches off.
		 */
		public static final NotificationPreferences DISABLED = new NotificationPreferences(
			false,
			false,
			false,
			false,
			false,
			false
		);
	}

	/**
	 * Pairs a user ID with a Minecraft UUID; friendAction builds these when blocking, and the UUID
	 * may be null when the profile has none.
	 */
	public record BlockedIdentity(String userId, UUID minecraftUuid) {
	}

	/**
	 * Shorter constructors chain down and fill the missing trailing lists with empty ones; the
	 * compact constructor makes every list unmodifiable and enforces the size limits.
	 */
	public record Snapshot(
		Profile viewer,
		List<Friend> friends,
		NotificationPreferences notifications,
		List<JoinInvite> joinInvites,
		List<IncomingRequest> incomingRequests,
		List<FriendServer> friendServers,
		List<PrivateJoinNotice> privateJoinNotices,
		List<BlockedIdentity> blockedUsers
	) {
		public Snapshot(
			Profile viewer,
			List<Friend> friends,
			NotificationPreferences notifications,
			List<JoinInvite> joinInvites,
			List<IncomingRequest> incomingRequests,
			List<FriendServer> friendServers,
			List<PrivateJoinNotice> privateJoinNotices
		) {
			this(
				viewer,
				friends,
				notifications,
				joinInvites,
				incomingRequests,
				friendServers,
				privateJoinNotices,
				List.of()
			);
		}

		public Snapshot(
			Profile viewer,
			List<Friend> friends,
			NotificationPreferences notifications,
			List<JoinInvite> joinInvites,
			List<IncomingRequest> incomingRequests,
			List<FriendServer> friendServers
		) {
			this(viewer, friends, notifications, joinInvites, incomingRequests, friendServers, List.of());
		}

		public Snapshot(
			Profile viewer,
			List<Friend> friends,
			NotificationPreferences notifications
		) {
			this(viewer, friends, notifications, List.of(), List.of(), List.of());
		}

		public Snapshot(
			Profile viewer,
			List<Friend> friends,
			NotificationPreferences notifications,
			List<JoinInvite> joinInvites
		) {
			this(viewer, friends, notifications, joinInvites, List.of(), List.of());
		}

		public Snapshot(
			Profile viewer,
			List<Friend> friends,
			NotificationPreferences notifications,
			List<JoinInvite> joinInvites,
			List<IncomingRequest> incomingRequests
		) {
			this(viewer, friends, notifications, joinInvites, incomingRequests, List.of());
		}

		public Snapshot {
			// List.copyOf throws NullPointerException for a null list or null element, so these
			// two lists get the same null check as the others.
			blockedUsers = List.copyOf(blockedUsers);
			privateJoinNotices = List.copyOf(privateJoinNotices);
			if (privateJoinNotices.size() > 32) {
				throw new IllegalArgumentException("Too many private server requests");
			}
			Objects.requireNonNull(viewer, "viewer");
			friends = List.copyOf(Objects.requireNonNull(friends, "friends"));
			Objects.requireNonNull(notifications, "notifications");
			joinInvites = List.copyOf(Objects.requireNonNull(joinInvites, "joinInvites"));
			incomingRequests = List.copyOf(Objects.requireNonNull(
				incomingRequests,
				"incomingRequests"
			));
			friendServers = List.copyOf(Objects.requireNonNull(friendServers, "friendServers"));
			if (joinInvites.size() > MAXIMUM_JOIN_INVITES) {
				throw new IllegalArgumentException("Too many Join Invites");
			}
			if (friends.size() > MAXIMUM_FRIENDS) {
				throw new IllegalArgumentException("Too many Friends");
			}
			if (incomingRequests.size() > MAXIMUM_INCOMING_REQUESTS) {
				throw new IllegalArgumentException("Too many incoming Friend Requests");
			}
			if (friendServers.size() > MAXIMUM_FRIEND_SERVERS) {
				throw new IllegalArgumentException("Too many Friend Servers");
			}
			// Rejects two entries for the same server address, which lets joinableFriendServers
			// key the history by address.
			if (friendServers.stream().map(FriendServer::server).distinct().count()
				!= friendServers.size()) {
				throw new IllegalArgumentException("Friend Server address is duplicated");
			}

		}
	}

	/**
	 * Revision and receipt time are assigned by SybevexSocialRuntime.
	 */
	public record SnapshotCache(
		long revision,
		Snapshot snapshot,
		long receivedAtNanos
	) {
		/**
		 * Negative revisions are rejected; empty() and the runtime supply zero or positive values.
		 */
		public SnapshotCache {
			if (revision < 0) {
				throw new IllegalArgumentException("Cache revision is invalid");
			}
		}

		static SnapshotCache empty(long revision) {
			return new SnapshotCache(revision, null, 0);
		}

		/**
		 * nowNanos should come from System.nanoTime, like receivedAtNanos. Example: received at
		 * 1000, now 6000, maximum 5000 gives age 5000 and fresh; now 6001 is stale.
		 */
		public boolean isFresh(long nowNanos, long maximumAgeNanos) {
			if (snapshot == null || maximumAgeNanos < 0) {
				return false;
			}
			// A negative age, meaning now precedes the receipt time, counts as not fresh.
			long age = nowNanos - receivedAtNanos;
			return age >= 0 && age <= maximumAgeNanos;
		}
	}

	public record FriendServerPlayer(
		String displayName,
		Instant lastPlayedAt,
		UUID minecraftUuid,
		long playtimeSeconds,
		String userId
	) {
		/**
		 * The Minecraft UUID may be null; every other field is checked.
		 */
		public FriendServerPlayer {
			if (!boundedText(displayName, MAXIMUM_JOIN_INVITE_NAME_LENGTH)
				|| !validHistoricalInstant(lastPlayedAt)
				|| playtimeSeconds < 0
				|| playtimeSeconds > MAXIMUM_FRIEND_SERVER_PLAYTIME_SECONDS
				|| !boundedText(userId, MAXIMUM_JOIN_INVITE_ID_LENGTH)) {
				throw new IllegalArgumentException("Friend Server player is invalid");
			}
		}
	}

	public record FriendServer(
		String displayName,
		List<FriendServerPlayer> friends,
		Instant lastPlayedAt,
		long playtimeSeconds,
		String server
	) {
		public FriendServer {
			friends = List.copyOf(Objects.requireNonNull(friends, "friends"));
			// A server needs one to twenty players with distinct user IDs and an address accepted
			// by SybevexServerAddress.isValid.
			if (!boundedText(displayName, MAXIMUM_JOIN_INVITE_NAME_LENGTH)
				|| friends.isEmpty()
				|| friends.size() > MAXIMUM_FRIENDS_PER_SERVER
				|| friends.stream().map(FriendServerPlayer::userId).distinct().count() != friends.size()
				|| !validHistoricalInstant(lastPlayedAt)
				|| playtimeSeconds < 0
				|| playtimeSeconds > MAXIMUM_FRIEND_SERVER_PLAYTIME_SECONDS
				|| !SybevexServerAddress.isValid(server)) {
				throw new IllegalArgumentException("Friend Server is invalid");
			}
		}
	}

	public record IncomingRequest(
		Instant createdAt,
		String displayName,
		String friendshipId,
		UUID minecraftUuid,
		String userId
	) {
		public IncomingRequest {
			Objects.requireNonNull(createdAt, "createdAt");
			// createdAt and minecraftUuid are not range-checked; the text fields follow the
			// bounded-text rule.
			if (!boundedText(displayName, MAXIMUM_JOIN_INVITE_NAME_LENGTH)
				|| !boundedText(friendshipId, MAXIMUM_JOIN_INVITE_ID_LENGTH)
				|| !boundedText(userId, MAXIMUM_JOIN_INVITE_ID_LENGTH)) {
				throw new IllegalArgumentException("Incoming Friend Request is invalid");
			}
		}
	}

	public record JoinInvite(
		Instant createdAt,
		String displayName,
		String id,
		UUID minecraftUuid,
		String server,
		String userId
	) {
		public JoinInvite {
			Objects.requireNonNull(createdAt, "createdAt");
			// The epoch-second bounds repeat validHistoricalInstant's rule.
			if (createdAt.getEpochSecond() < 0
				|| createdAt.getEpochSecond() > MAXIMUM_JOIN_INVITE_EPOCH_SECOND
				|| !boundedText(displayName, MAXIMUM_JOIN_INVITE_NAME_LENGTH)
				|| !boundedText(id, MAXIMUM_JOIN_INVITE_ID_LENGTH)
				|| !SybevexServerAddress.isValid(server)
				|| !boundedText(userId, MAXIMUM_JOIN_INVITE_ID_LENGTH)) {
				throw new IllegalArgumentException("Join Invite is invalid");
			}
		}
	}

	public enum OnlineState {
		ONLINE("online"),
		IDLE("idle"),
		/**
		 * Invisible presents to others with the offline activity key.
		 */
		INVISIBLE("offline");

		private final String activityKey;

		OnlineState(String activityKey) {
			this.activityKey = activityKey;
		}

		public String activityKey() {
			return activityKey;
		}
	}

	public enum Availability {
		SAME_SERVER("same_server"),
		IN_GAME("in_game"),
		IDLE("idle"),
		OFFLINE("offline");

		private final String key;

		Availability(String key) {
			this.key = key;
		}

		public String key() {
			return key;
		}

		/**
		 * Unknown or null keys throw IllegalArgumentException.
		 */
		public static Availability fromKey(String key) {
			for (Availability value : values()) {
				if (value.key.equals(key)) {
					return value;
				}
			}
			throw new IllegalArgumentException("Friend availability is invalid");
		}
	}

	public enum ActivityKind {
		IN_GAME("in_game"),
		WARDROBE("wardrobe"),
		BROWSING_SERVERS("browsing_servers"),
		CREATOR_STUDIO("creator_studio"),
		STREAMING("streaming"),
		ONLINE("online"),
		IDLE("idle");

		private final String key;

		ActivityKind(String key) {
			this.key = key;
		}

		public String key() {
			return key;
		}

		public static ActivityKind fromKey(String key) {
			for (ActivityKind value : values()) {
				if (value.key.equals(key)) {
					return value;
				}
			}
			throw new IllegalArgumentException("Profile activity is invalid");
		}
	}

	/**
	 * fromKey accepts any letter case, matching after uppercasing with the root locale, so "alex"
	 * gives ALEX.
	 */
	public enum DefaultSkin {
		STEVE,
		ALEX,
		ARI,
		EFE,
		KAI,
		MAKENA,
		NOOR,
		SUNNY,
		ZURI;

		public static DefaultSkin fromKey(String key) {
			try {
				return DefaultSkin.valueOf(key.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException invalid) {
				throw new IllegalArgumentException("Default Minecraft skin is invalid");
			}
		}
	}

	public record ProfileColors(
		int bannerRgb,
		int profileRgb,
		boolean premium
	) {
		public ProfileColors {
			// The top byte must be zero; alpha is added only by the Argb accessors.
			if ((bannerRgb & 0xFF000000) != 0 || (profileRgb & 0xFF000000) != 0) {
				throw new IllegalArgumentException("Profile colors must be 24-bit RGB");
			}
		}

		/**
		 * Example: 0x336699 becomes 0xFF336699, fully opaque.
		 */
		public int bannerArgb() { return 0xFF000000 | bannerRgb; }
		public int profileArgb() { return 0xFF000000 | profileRgb; }
	}

	public record ProfileBanner(
		int frameCount,
		String sha256,
		int ticksPerFrame
	) {
		public ProfileBanner {
			// One to sixty frames, one to forty ticks per frame, and a 64-character lowercase hex
			// hash.
			if (frameCount < 1 || frameCount > 60
				|| ticksPerFrame < 1 || ticksPerFrame > 40
				|| sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
				throw new IllegalArgumentException("Profile banner metadata is invalid");
			}
		}
	}

	public record ProfileTagImage(
		String sha256,
		String downloadPath,
		int frameCount,
		int ticksPerFrame
	) {
		public ProfileTagImage {
			// The hash is validated before it is joined into the path pattern, so only hex digits
			// enter that expression; the path must then be exactly the tag-images route ending in
			// this hash, with a segment following the same pattern as ProfileTag IDs.
			if (sha256 == null || !sha256.matches("[0-9a-f]{64}")
				|| downloadPath == null || !downloadPath.matches(
					"/api/tags/[a-z0-9][a-z0-9_-]{0,31}/images/" + sha256)
				|| frameCount < 1 || frameCount > 120
				|| ticksPerFrame < 1 || ticksPerFrame > 20) {
				throw new IllegalArgumentException("Profile Tag image metadata is invalid");
			}
		}
	}

	public record ProfileTag(
		String id,
		String name,
		String label,
		String description,
		Integer equippedSlot,
		int colorRgb,
		ProfileTagImage image
	) {
		public ProfileTag {
			// Slot 1 is the only allowed equipped slot; null means not equipped, which is what
			// selected() reports.
			if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,31}") || id.length() > 32
				|| name == null || name.isBlank() || name.length() > 48
				|| label == null || label.isBlank() || label.length() > 12
				|| description == null || description.isBlank() || description.length() > 256
				|| (equippedSlot != null && equippedSlot != 1)
				|| (colorRgb & 0xFF000000) != 0) {
				throw new IllegalArgumentException("Profile Tag is invalid");
			}
		}

		/**
		 * Uses the name as the description and leaves the tag unequipped with no image.
		 */
		public ProfileTag(String id, String name, String label, int colorRgb) {
			this(id, name, label, name, null, colorRgb, null);
		}

		public int colorArgb() { return 0xFF000000 | colorRgb; }
		public boolean selected() { return equippedSlot != null; }
	}

	public record Activity(
		ActivityKind kind,
		String provider,
		String serverKind,
		Instant startedAt,
		String state,
		String title,
		Integer serverColorRgb
	) {
		public Activity {
			Objects.requireNonNull(kind, "kind");
			Objects.requireNonNull(startedAt, "startedAt");
			// Provider and server kind are optional but limited to the listed values when present.
			if (provider != null && !provider.matches("tiktok|twitch|youtube")) {
				throw new IllegalArgumentException("Streaming provider is invalid");
			}
			if (serverKind != null && !serverKind.matches("private|public")) {
				throw new IllegalArgumentException("Activity server kind is invalid");
			}
			// ONLINE states are checked through SybevexMenuActivity.fromKey, IN_GAME allows only
			// emoting or playing, and every other kind must leave the state null.
			if (state != null) {
				if (kind == ActivityKind.ONLINE) {
					SybevexMenuActivity.fromKey(state);
				} else if (kind != ActivityKind.IN_GAME
					|| (!state.matches("emoting|playing"))) {
					throw new IllegalArgumentException("Activity state is invalid");
				}
			}
			// A title is optional but must be non-blank and at most 200 characters when given.
			if (title != null && (title.isBlank() || title.length() > 200)) {
				throw new IllegalArgumentException("Streaming title is invalid");
			}
			// A server color is allowed only for in-game activity on a public server and must be
			// 24-bit; example: IN_GAME with "public" and 0x55AAFF passes, the same color with
			// "private" throws.
			if (serverColorRgb != null && ((serverColorRgb & 0xFF000000) != 0
				|| kind != ActivityKind.IN_GAME
				|| !"public".equals(serverKind))) {
				throw new IllegalArgumentException("Activity server color is invalid");
			}
			// In-game activity needs a state and streaming needs both provider and title.
			if (kind == ActivityKind.IN_GAME && state == null) {
				throw new IllegalArgumentException("In-game activity state is required");
			}
			if (kind == ActivityKind.STREAMING
				&& (provider == null || title == null)) {
				throw new IllegalArgumentException("Streaming activity is incomplete");
			}
		}

		public Activity(
			ActivityKind kind,
			String provider,
			String serverKind,
			Instant startedAt,
			String state,
			String title
		) {
			this(kind, provider, serverKind, startedAt, state, title, null);
		}

		/**
		 * Parses an ISO-8601 instant; both null and malformed text become
		 * IllegalArgumentException.
		 */
		public static Instant startedAt(String value) {
			try {
				return Instant.parse(value);
			} catch (DateTimeParseException | NullPointerException invalid) {
				throw new IllegalArgumentException("Profile activity start time is invalid");
			}
		}
	}

	public record Profile(
		String userId,
		String displayName,
		UUID minecraftUuid,
		String minecraftName,
		DefaultSkin defaultSkin,
		ProfileColors profileColors,
		ProfileBanner profileBanner,
		String profileDescription,
		List<ProfileTag> profileTags,
		Activity activity
	) {
		public Profile {
			// Minecraft UUID, default skin, banner and activity may be null; user ID and display
			// name are required and bounded.
			if (userId == null || userId.isBlank() || userId.length() > 128) {
				throw new IllegalArgumentException("Profile User ID is invalid");
			}
			if (displayName == null || displayName.isBlank() || displayName.length() > 128) {
				throw new IllegalArgumentException("Profile display name is invalid");
			}
			// Allows one to sixteen characters, a wider range than addFriend accepts.
			if (minecraftName != null && !minecraftName.matches("[A-Za-z0-9_]{1,16}")) {
				throw new IllegalArgumentException("Profile Minecraft name is invalid");
			}
			Objects.requireNonNull(profileColors, "profileColors");
			if (profileDescription != null && profileDescription.length() > 200) {
				throw new IllegalArgumentException("Profile description is invalid");
			}
			// More than MAXIMUM_PROFILE_TAGS tags are rejected.
			profileTags = List.copyOf(Objects.requireNonNull(profileTags, "profileTags"));
			if (profileTags.size() > MAXIMUM_PROFILE_TAGS) {
				throw new IllegalArgumentException("Profile has too many equipped Tags");
			}
		}
	}

	public record PrivateJoinNotice(String id, String userId, String displayName, UUID minecraftUuid, Instant expiresAt, String kind) {
		public PrivateJoinNotice {
			// Parsing first rejects null and non-UUID text, then the length check requires the
			// canonical form.
			UUID.fromString(id);
			if (id.length() != 36 || !boundedText(userId, 128) || !boundedText(displayName, 128)
				|| expiresAt == null || !List.of("request", "approved").contains(kind)) {
				throw new IllegalArgumentException("Private server notice is invalid");
			}
		}
	}

	public record PrivateJoinReply(String id, String status, String server) {
		public PrivateJoinReply {
			UUID.fromString(id);
			// A join reply must carry a valid server address; every other status must carry none.
			if (id.length() != 36 || !List.of("sent", "accepted", "declined", "join").contains(status)
				|| ("join".equals(status) ? !SybevexServerAddress.isValid(server) : server != null)) {
				throw new IllegalArgumentException("Private server response is invalid");
			}
		}

		/**
		 * Replaces the generated string so string conversion, as in logging, shows none of the
		 * fields.
		 */
		@Override
		public String toString() {
			return "PrivateJoinReply[redacted]";
		}
	}

	public record Friend(
		Profile profile,
		Availability availability,
		String serverAddress,
		String inviteRequestState,
		boolean favorite
	) {
		public Friend(Profile profile, Availability availability, String serverAddress) {
			this(profile, availability, serverAddress, null);
		}

		public Friend(
			Profile profile,
			Availability availability,
			String serverAddress,
			String inviteRequestState
		) {
			this(profile, availability, serverAddress, inviteRequestState, false);
		}

		public Friend {
			// An invite request state is allowed only for an in-game friend without a visible
			// server address, and must be available, pending or silenced.
			if (inviteRequestState != null
				&& (!List.of("available", "pending", "silenced").contains(inviteRequestState)
					|| availability != Availability.IN_GAME
					|| serverAddress != null)) {
				throw new IllegalArgumentException("Private request availability is invalid");
			}
			Objects.requireNonNull(profile, "profile");
			Objects.requireNonNull(availability, "availability");
			// An address is allowed only while in game, non-blank and at most 260 characters.
			if (serverAddress != null
				&& (availability != Availability.IN_GAME
					|| serverAddress.isBlank()
					|| serverAddress.length() > 260)) {
				throw new IllegalArgumentException("Friend server address is invalid");
			}
		}

		/**
		 * Copies every other field, as friendAction needs when toggling favorites.
		 */
		public Friend withFavorite(boolean replacement) {
			return new Friend(profile, availability, serverAddress, inviteRequestState, replacement);
		}

		/**
		 * These accessors read through to the profile, so a friend's identity always matches its
		 * profile.
		 */
		public String userId() { return profile.userId(); }
		public String displayName() { return profile.displayName(); }
		public UUID minecraftUuid() { return profile.minecraftUuid(); }
		public String minecraftName() { return profile.minecraftName(); }
	}

	/**
	 * Content type must be PNG or WebP and the bytes must start with that format's signature.
	 */
	public record BannerImage(String sha256, String contentType, byte[] bytes) {
		public BannerImage {
			if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
				throw new IllegalArgumentException("Profile banner identity is invalid");
			}
			if (!"image/png".equals(contentType) && !"image/webp".equals(contentType)) {
				throw new IllegalArgumentException("Profile banner media type is invalid");
			}
			// The array is cloned on the way in and again in bytes(), so neither the caller's
			// array nor a returned one can change the record's content.
			bytes = Objects.requireNonNull(bytes, "bytes").clone();
			// Between 20 bytes and MAXIMUM_PROFILE_BANNER_BYTES, with the signature matching the
			// declared type.
			if (bytes.length < 20 || bytes.length > MAXIMUM_PROFILE_BANNER_BYTES
				|| !matchesBannerSignature(contentType, bytes)) {
				throw new IllegalArgumentException("Profile banner size is invalid");
			}
		}

		@Override
		public byte[] bytes() {
			return bytes.clone();
		}
	}

	/**
	 * Tag images are PNG only; the array is cloned in and out like BannerImage's.
	 */
	public record TagImageAsset(String sha256, byte[] bytes) {
		public TagImageAsset {
			if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
				throw new IllegalArgumentException("Profile Tag image identity is invalid");
			}
			bytes = Objects.requireNonNull(bytes, "bytes").clone();
			// At least 33 bytes, at most MAXIMUM_PROFILE_TAG_IMAGE_BYTES, starting with the PNG
			// signature bytes 0x89 'P' 'N' 'G'.
			if (bytes.length < 33 || bytes.length > MAXIMUM_PROFILE_TAG_IMAGE_BYTES
				|| (bytes[0] & 0xFF) != 0x89 || bytes[1] != 'P'
				|| bytes[2] != 'N' || bytes[3] != 'G') {
				throw new IllegalArgumentException("Profile Tag image bytes are invalid");
			}
		}

		@Override
		public byte[] bytes() {
			return bytes.clone();
		}
	}

	/**
	 * Checks only the leading signature bytes, not the whole file.
	 */
	private static boolean matchesBannerSignature(String contentType, byte[] bytes) {
		// PNG files begin with 0x89 followed by the ASCII letters PNG.
		if ("image/png".equals(contentType)) {
			return bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89
				&& bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
		}
		// Any other type here is WebP, since BannerImage allows only two; WebP has RIFF in bytes 0
		// to 3 and WEBP in bytes 8 to 11.
		return bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I'
			&& bytes[2] == 'F' && bytes[3] == 'F'
			&& bytes[8] == 'W' && bytes[9] == 'E'
			&& bytes[10] == 'B' && bytes[11] == 'P';
	}

	/**
	 * Requires non-blank text within the length, with no leading or trailing whitespace and no ISO
	 * control characters; example: " Alex" fails the strip check and "Al\tex" fails the
	 * control-character check.
	 */
	private static boolean boundedText(String value, int maximumLength) {
		return value != null && !value.isBlank() && value.length() <= maximumLength
			&& value.equals(value.strip())
			&& value.chars().noneMatch(Character::isISOControl);
	}

	/**
	 * Null, pre-epoch instants and instants past MAXIMUM_JOIN_INVITE_EPOCH_SECOND fail; both
	 * bounds are inclusive.
	 */
	private static boolean validHistoricalInstant(Instant value) {
		return value != null
			&& value.getEpochSecond() >= 0
			&& value.getEpochSecond() <= MAXIMUM_JOIN_INVITE_EPOCH_SECOND;
	}
}
