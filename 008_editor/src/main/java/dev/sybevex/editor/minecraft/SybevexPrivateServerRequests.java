/*
 * Mirrors private-server join notices into choice entries in the notification history and runs the
 * chosen action against the social service. sync records one entry per new unexpired notice and
 * expires entries whose notice is gone. The buttons call act, which sends the request and resolves
 * the entry through minecraft.execute. clear bumps generation, so callbacks created before it
 * expire or do nothing.
 */
package dev.sybevex.editor.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

public final class SybevexPrivateServerRequests {

	/**
	 * Maps "kind:id" to the history entry id in insertion order. Expired keys stay here, so the
	 * same notice is not recorded twice until the 512 cap evicts it.
	 */
	private static final Map<String, Long> ENTRIES = new LinkedHashMap<>();

	/**
	 * Volatile because act and its completion callbacks read it outside the synchronized methods.
	 */
	private static volatile long generation;

	private SybevexPrivateServerRequests() {
	}

	public static synchronized void clear() {
		generation++;
		ENTRIES.clear();
	}

	public static synchronized void sync(List<SybevexSocialRuntime.PrivateJoinNotice> notices, LongConsumer announce) {
		long now = System.currentTimeMillis();
		Set<String> active = notices.stream()
				.filter(notice -> notice.expiresAt().toEpochMilli() > now)
				.map(notice -> notice.kind() + ":" + notice.id())
				.collect(Collectors.toSet());
		// Each sync expires every stored entry whose notice is absent or past its deadline, so
		// expireChoice can be called again for an id that is already expired.
		ENTRIES.forEach((entryKey, id) -> {
			if (!active.contains(entryKey)) {
				SybevexNotificationHistory.expireChoice(id, "This request is no longer available.");
			}
		});
		for (SybevexSocialRuntime.PrivateJoinNotice notice : notices) {
			String key = notice.kind() + ":" + notice.id();
			if (!active.contains(key) || ENTRIES.containsKey(key)) {
				continue;
			}
			// Only kind "request" gets Accept and Decline, both sent to the service. Any other
			// kind gets Join Server, plus Dismiss, which resolves locally without a call.
			boolean request = notice.kind().equals("request");
			// Captured so that buttons pressed after clear see a different generation and expire
			// instead of acting.
			long session = generation;
			long entry = SybevexNotificationHistory.recordChoice(
					SybevexNotificationHistory.Category.SOCIAL,
					notice.displayName(),
					request ? "requested to join your private server" : "accepted your request to join their private server",
					request ? "Accept" : "Join Server",
					id -> act(notice, request ? "accept" : "join", id, session),
					request ? "Decline" : "Dismiss",
					id -> {
						if (request) {
							return act(notice, "decline", id, session);
						}
						SybevexNotificationHistory.resolveChoice(id, "Invite dismissed.");
						return true;
					}
			);
			SybevexNotificationHistory.setChoiceDeadline(entry, notice.expiresAt().toEpochMilli());
			ENTRIES.put(key, entry);
			announce.accept(entry);
		}
		// Evicts the oldest keys first, since LinkedHashMap iterates in insertion order.
		while (ENTRIES.size() > 512) {
			ENTRIES.remove(ENTRIES.keySet().iterator().next());
		}
	}

	/**
	 * Always returns true. A stale session, the offline state or a passed deadline expires the
	 * entry without contacting the service.
	 */
	private static boolean act(SybevexSocialRuntime.PrivateJoinNotice notice, String operation, long entry, long session) {
		if (session != generation || !SybevexOnlineControls.online() || notice.expiresAt().toEpochMilli() <= System.currentTimeMillis()) {
			SybevexNotificationHistory.expireChoice(entry, "This request expired.");
			return true;
		}
		class_310 minecraft = class_310.method_1551();
		// The reply is handled through minecraft.execute and ignored if clear ran in the meantime.
		// A failure expires the entry and refreshes social data.
		SybevexSocialRuntime.privateJoin(operation, notice.id()).whenComplete((reply, failure) -> minecraft.execute(() -> {
			if (session != generation) {
				return;
			}
			if (failure != null) {
				SybevexNotificationHistory.expireChoice(entry, "This request is no longer available.");
				SybevexSocialRuntime.refresh();
				return;
			}
			String message = switch (operation) {
				case "accept" -> "Accepted. Your Friend has one minute to join.";
				case "decline" -> "Request declined.";
				default -> "Joining private server...";
			};
			SybevexNotificationHistory.resolveChoice(entry, message);
			// Only "join" uses the reply's server address, passing it to class_412.method_36877.
			// Accept and decline refresh social data instead.
			if (operation.equals("join")) {
				class_642 server = new class_642("Private server", reply.server(), class_642.class_8678.field_45611);
				class_412.method_36877(new class_442(), minecraft, class_639.method_2950(reply.server()), server, false, null);
			} else {
				SybevexSocialRuntime.refresh();
			}
		}));
		return true;
	}
}
