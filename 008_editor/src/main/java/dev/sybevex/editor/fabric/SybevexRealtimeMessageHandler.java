/*
 * Drives the client side of one realtime connection. The constructor builds a session that feeds
 * room changes into an equipment sync and reports connect, revoke and error events back. opened
 * stores the socket, starts the session with the local name and mod version, and schedules a ping
 * every five seconds. handle gives each incoming frame to the session first and then applies
 * type-specific effects such as emotes, previews, wardrobe refreshes, settings import and
 * notifications. stop cancels the ping, forgets the socket and shuts down previews, emotes and the
 * session, after which updateActivity and clientAction do nothing.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexSkinRuntime;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import java.net.http.WebSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SybevexRealtimeMessageHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger("SybevexRealtimeMessages");

	private final SybevexRealtimeTicket ticket;
	private final ScheduledExecutorService executor;
	private final SybevexRealtimeEquipmentSync equipment = new SybevexRealtimeEquipmentSync();
	private final SybevexRealtimeEmoteSync emotes = new SybevexRealtimeEmoteSync();
	private final SybevexRealtimeSession session;
	private final SybevexAdminPreviewHandler previews;
	private WebSocket socket;
	private ScheduledFuture<?> ping;
	/**
	 * Highest equipment revision for which a change notice was considered; it starts at 0.
	 */
	private long notifiedEquipmentRevision;

	SybevexRealtimeMessageHandler(
			SybevexRealtimeTicket ticket,
			ScheduledExecutorService executor
	) {
		this.ticket = ticket;
		this.executor = executor;
		this.session = new SybevexRealtimeSession(
				ticket,
				equipment,
				new SybevexRealtimeSession.Events() {
					@Override
					public void connected() {
						SybevexFeatureIsolation.run("connected wardrobe refresh", () -> SybevexWardrobeRuntime.refresh()
								.exceptionally(ignored -> null));
						SybevexFeatureIsolation.run(
								"test relay snapshot",
								() -> SybevexTestRelayClient.onAuthoritativeRoomSnapshot(class_310.method_1551())
						);
						SybevexMultiClientProbe.onRealtimeConnected();
					}

					@Override
					public void assetRevoked() {
						SybevexWardrobeRuntime.refresh();
					}

					@Override
					public void error(String code) {
						LOGGER.warn("Core rejected realtime traffic ({})", code);
					}
				}
		);
		// Preview acknowledgements are sent back through the session.
		this.previews = new SybevexAdminPreviewHandler(executor, session::acknowledgePreview);
	}

	void opened(WebSocket opened) {
		// Stored before session.opened because the send lambda reads this field each time it
		// sends, not once at creation.
		socket = opened;
		// Falls back to "unknown" when no mod container named "sybevex" is found.
		String version = FabricLoader.getInstance().getModContainer("sybevex")
				.map(container -> container.getMetadata().getVersion().getFriendlyString())
				.orElse("unknown");
		session.opened(
				text -> socket.sendText(text, true),
				class_310.method_1551().method_1548().method_1676(),
				version
		);
		// The first ping fires after five seconds and then every five seconds. The handle is kept
		// so stop can cancel it.
		ping = executor.scheduleAtFixedRate(session::ping, 5, 5, TimeUnit.SECONDS);
	}

	void handle(SybevexRealtimeFrame message) {
		// With live sync off, every frame except asset.revoked is dropped before the session sees
		// it.
		if (!LocalClientSettingsRuntime.liveSyncEnabled() && !"asset.revoked".equals(message.type())) return;
		// The session handles the frame first, so room state is updated before the presentation
		// effects below run. Unknown types reach the session but have no effect below.
		session.received(message);
		SybevexFeatureIsolation.run("realtime presentation", () -> applyFeatures(message));
	}

	private void applyFeatures(SybevexRealtimeFrame message) {
		if ("room.snapshot".equals(message.type())) {
			SybevexFeatureIsolation.run("gift inbox reconnect", SybevexGiftClient::refreshNow);
			SybevexFeatureIsolation.run("emote snapshot", () -> emotes.replace(message.emotes()));
			SybevexMultiClientProbe.onAuthoritativeRoomSnapshot(message.players());
		} else if ("emote.updated".equals(message.type())) {
			emotes.upsert(message.emote());
		} else if ("emote.stopped".equals(message.type())) {
			// A malformed minecraftUuid makes UUID.fromString throw inside the presentation
			// wrapper.
			emotes.remove(UUID.fromString(message.minecraftUuid()), message.playbackId());
		} else if ("presence.left".equals(message.type())) {
			emotes.remove(UUID.fromString(message.minecraftUuid()));
		} else if ("admin.preview".equals(message.type())) {
			previews.apply(message.preview());
		} else if ("admin.preview.clear".equals(message.type())) {
			previews.clear(message.clearedPreviewId());
		} else if ("equipment.updated".equals(message.type())) {
			UUID localMinecraftUuid = class_310.method_1551().method_1548().method_44717();
			SybevexWardrobeRuntime.Snapshot local = SybevexWardrobeRuntime.snapshot();
			// Acts only for the local player's own equipment when its revision is newer than the
			// local snapshot.
			if (requiresLocalWardrobeRefresh(localMinecraftUuid, local.equipmentRevision(), message.player())) {
				// Notices are shown at most once per revision. For example, with 7 already
				// recorded, a frame with revision 8 may notify and a repeated 8 does not, although
				// both still refresh.
				if (message.player().revision() > notifiedEquipmentRevision) {
					String detail = equipmentChangeDetail(local.equippedCosmeticIds(), message.player());
					if (detail != null) {
						SybevexFeatureIsolation.run(
								"equipment notification",
								() -> SybevexRealtimeNotifications.show("Sybevex Wardrobe", detail)
						);
					}
					notifiedEquipmentRevision = message.player().revision();
				}
				SybevexFeatureIsolation.run("local skin refresh", () -> SybevexSkinRuntime.refresh()
						.exceptionally(ignored -> null));
				// Two retries allow up to three refresh calls in total.
				refreshLocalWardrobe(message.player().revision(), 2);
			}
		} else if ("client.settings.updated".equals(message.type())) {
			SybevexWardrobeApiProtocol.ClientSettings remote =
					message.clientSettings();
			// The notice appears only when the import returns true. Any exception is shown using
			// its message, or its simple class name if the message is null. Menu preferences are
			// refreshed in every case.
			try {
				if (LocalClientSettingsRuntime.importClientSettings(
						remote.minecraftUuid(),
						remote.revision(),
						remote.settings(),
						remote.emfOverrideEnabled(),
						remote.wfgPhysicsFixEnabled()
				))
					SybevexRealtimeNotifications.showSettingsSyncedFromWeb();
			} catch (Exception failure) {
				SybevexRealtimeNotifications.show(
						"Sybevex Settings Sync Error",
						failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()
				);
			}
			SybevexWardrobeHttpClient.refreshLiveMenuPreferences();
		} else if ("client.preferences.updated".equals(message.type())) {
			SybevexWardrobeHttpClient.refreshLiveMenuPreferences();
		} else if ("balance.updated".equals(message.type())) {
			SybevexWardrobeRuntime.updateBalance(message.balanceStars());
		} else if ("friends.updated".equals(message.type())) {
			SybevexFriendActivityClient.refreshNow();
		} else if ("gifts.updated".equals(message.type())) {
			SybevexGiftClient.refreshNow();
		}
	}

	/**
	 * Both conditions must hold. With a local revision of 5, an incoming revision of 5 gives false
	 * and 6 gives true.
	 */
	static boolean requiresLocalWardrobeRefresh(
			UUID localMinecraftUuid,
			long localRevision,
			SybevexWardrobeApiProtocol.Equipment equipment
	) {
		return localMinecraftUuid.toString().equals(equipment.minecraftUuid())
				&& equipment.revision() > localRevision;
	}

	/**
	 * Compares cosmetic ids in both directions. With local {a, b} and remote {b, c}, c is new and
	 * a is gone, giving the combined text. Identical sets return null, so no notice is shown.
	 */
	static String equipmentChangeDetail(
			Set<String> localIds,
			SybevexWardrobeApiProtocol.Equipment equipment
	) {
		Set<String> remoteIds = new HashSet<>();
		boolean equipped = false;
		for (SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic : equipment.cosmetics()) {
			remoteIds.add(cosmetic.id());
			equipped |= !localIds.contains(cosmetic.id());
		}
		boolean unequipped = localIds.stream().anyMatch(id -> !remoteIds.contains(id));
		if (equipped && unequipped) return "Cosmetic equipped; previous cosmetic unequipped";
		if (equipped) return "Cosmetic equipped";
		if (unequipped) return "Cosmetic unequipped";
		return null;
	}

	/**
	 * Retries only while refreshes succeed but return an older revision. A failure stops retrying.
	 * For example, a required revision of 9 with 8 returned and 2 retries schedules another
	 * attempt with 1, then 0, then stops.
	 */
	private void refreshLocalWardrobe(long requiredRevision, int retries) {
		SybevexWardrobeRuntime.refresh().whenComplete((snapshot, failure) -> {
			if (
					failure == null
							&& snapshot.equipmentRevision() < requiredRevision
							&& retries > 0
			) {
				// Each retry is handed to the executor instead of running inside the completion
				// callback.
				executor.execute(() -> refreshLocalWardrobe(requiredRevision, retries - 1));
			}
		});
	}

	void updateActivity(boolean emoting) {
		WebSocket active = socket;
		// Activity is sent only while a socket is stored and its output is still open.
		if (active != null && !active.isOutputClosed()) {
			session.updateActivity(emoting);
		}
	}

	void startEmote(String assetId, java.util.UUID playbackId) {
		session.startEmote(assetId, playbackId);
	}

	void stopEmote(java.util.UUID playbackId) {
		session.stopEmote(playbackId);
	}

	void observePlayers(List<java.util.UUID> minecraftUuids) {
		session.observePlayers(minecraftUuids);
	}

	boolean clientAction(SybevexRealtimeProtocol.ClientAction action) {
		WebSocket active = socket;
		// Returns false without contacting the session when no socket is stored or its output is
		// closed.
		return active != null && !active.isOutputClosed() && session.clientAction(action);
	}

	void joinEmote(java.util.UUID targetPlayerId, java.util.UUID targetPlaybackId, java.util.UUID playbackId) {
		session.joinEmote(targetPlayerId, targetPlaybackId, playbackId);
	}

	void stop() {
		// cancel(false) lets a ping that is already running finish. Clearing socket makes
		// updateActivity and clientAction return early.
		if (ping != null) ping.cancel(false);
		ping = null;
		socket = null;
		SybevexFeatureIsolation.run("preview cleanup", previews::stop);
		SybevexFeatureIsolation.run("emote cleanup", emotes::clear);
		session.stop();
	}
}
