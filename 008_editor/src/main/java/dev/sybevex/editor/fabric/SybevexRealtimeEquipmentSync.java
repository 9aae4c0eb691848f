/*
 * Tracks the equipment of every remote player in the current realtime room and pushes it into the
 * skin, friendship, tag, cape and cosmetic runtimes. The session calls the RoomView methods:
 * replace for a full snapshot, join, update and remove for single players, clear on teardown, and
 * minecraftCape for cape changes. Every change except clear and minecraftCape ends in synchronize,
 * which re-resolves cosmetic packages for the whole room on other threads. A generation counter
 * shared by all these methods lets stale results be dropped. Cape and cosmetic runtime calls are
 * queued with class_310.method_1551().execute rather than run on the calling thread, and every
 * public method is synchronized on this instance.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexSkinRuntime;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.MinecraftCapeUpdate;
import dev.sybevex.editor.minecraft.PlayerTagRuntime;
import dev.sybevex.editor.minecraft.RemoteMinecraftCapeRuntime;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

final class SybevexRealtimeEquipmentSync implements SybevexRealtimeSession.RoomView {
	/**
	 * Insertion-ordered and keyed by the parsed minecraftUuid. Only replace and join add entries,
	 * and update refuses players that are not already here.
	 */
	private final Map<UUID, SybevexWardrobeApiProtocol.Equipment> players = new LinkedHashMap<>();
	/**
	 * Raised by every synchronize call and by clear. Asynchronous results compare the value they
	 * captured against it and are discarded when it has moved on.
	 */
	private long generation;

	@Override
	public synchronized void replace(List<SybevexWardrobeApiProtocol.Equipment> snapshot) {
		// A snapshot replaces all earlier state. A malformed minecraftUuid makes UUID.fromString
		// throw out of the loop, leaving players only partly refilled and none of the later steps
		// run.
		class_310.method_1551().execute(RemoteMinecraftCapeRuntime::clear);
		players.clear();
		LinkedHashSet<UUID> friends = new LinkedHashSet<>();
		Map<UUID, List<PlayerTagRuntime.Tag>> tagPlayers = new LinkedHashMap<>();
		Map<UUID, String> profileNames = new LinkedHashMap<>();
		for (SybevexWardrobeApiProtocol.Equipment equipment : snapshot) {
			UUID playerId = UUID.fromString(equipment.minecraftUuid());
			players.put(playerId, equipment);
			SybevexFeatureIsolation.run("player skin", () -> SybevexSkinRuntime.accept(
					playerId,
					equipment.revision(),
					equipment.skin()
			));
			if (equipment.friend()) friends.add(playerId);
			// When a snapshot repeats a UUID, the later entry overwrites the earlier one here and
			// in players. The friends set still keeps the player if any copy had friend set.
			tagPlayers.put(playerId, tags(equipment));
			if (equipment.minecraftName() != null) profileNames.put(playerId, equipment.minecraftName());
		}
		// Runs after the loop so that skins of players missing from the new snapshot are dropped.
		SybevexSkinRuntime.retainPlayers(players.keySet());
		LocalClientSettingsRuntime.replaceRemoteFriendships(friends);
		PlayerTagRuntime.replaceAll(tagPlayers, profileNames);
		// Queued before synchronize, so old cosmetics disappear until the new resolution queues
		// its replaceCore calls.
		class_310.method_1551().execute(RemotePlayerCosmeticRuntime::clear);
		SybevexFeatureIsolation.run("tag downloads", SybevexTagAssetClient::refresh);
		synchronize();
	}

	@Override
	public synchronized void join(SybevexWardrobeApiProtocol.Equipment equipment) {
		UUID playerId = UUID.fromString(equipment.minecraftUuid());
		players.put(playerId, equipment);
		SybevexFeatureIsolation.run("player skin", () -> SybevexSkinRuntime.accept(
				playerId,
				equipment.revision(),
				equipment.skin()
		));
		LocalClientSettingsRuntime.setRemoteFriendship(playerId, equipment.friend());
		replaceTags(playerId, equipment);
		SybevexFeatureIsolation.run("tag downloads", SybevexTagAssetClient::refresh);
		synchronize();
	}

	@Override
	public synchronized void update(SybevexWardrobeApiProtocol.Equipment equipment) {
		UUID playerId = UUID.fromString(equipment.minecraftUuid());
		// An update for a player never seen through replace or join is ignored, so it cannot add a
		// player or start a sync.
		if (!players.containsKey(playerId)) return;
		players.put(playerId, equipment);
		SybevexFeatureIsolation.run("player skin", () -> SybevexSkinRuntime.accept(
				playerId,
				equipment.revision(),
				equipment.skin()
		));
		LocalClientSettingsRuntime.setRemoteFriendship(playerId, equipment.friend());
		replaceTags(playerId, equipment);
		SybevexFeatureIsolation.run("tag downloads", SybevexTagAssetClient::refresh);
		synchronize();
	}

	@Override
	public synchronized void remove(UUID playerId) {
		class_310.method_1551().execute(() -> RemoteMinecraftCapeRuntime.remove(playerId));
		players.remove(playerId);
		SybevexSkinRuntime.remove(playerId);
		// Removal resets friendship to false, and tags are deactivated rather than replaced.
		LocalClientSettingsRuntime.setRemoteFriendship(playerId, false);
		PlayerTagRuntime.deactivate(playerId);
		class_310.method_1551().execute(() -> RemotePlayerCosmeticRuntime.remove(playerId));
		SybevexFeatureIsolation.run("tag downloads", SybevexTagAssetClient::refresh);
		synchronize();
	}

	@Override
	public synchronized void clear() {
		class_310.method_1551().execute(RemoteMinecraftCapeRuntime::clear);
		players.clear();
		SybevexSkinRuntime.clear();
		LocalClientSettingsRuntime.clearRemoteFriendships();
		// Advancing the generation without calling synchronize means any in-flight resolution is
		// discarded and nothing is redrawn afterwards.
		generation++;
		PlayerTagRuntime.clear();
		SybevexTagAssetClient.clear();
		class_310.method_1551().execute(RemotePlayerCosmeticRuntime::clear);
	}

	@Override
	public synchronized void minecraftCape(MinecraftCapeUpdate update) {
		// Cape updates for players outside the room are dropped.
		if (players.containsKey(update.playerId()))
			class_310.method_1551().execute(() -> RemoteMinecraftCapeRuntime.accept(update));
	}

	/**
	 * Math.toIntExact throws ArithmeticException for a count beyond int range, such as a byteCount
	 * of 3000000000. The nonNull filter removes every tag whose conversion produced null, so such
	 * tags can vanish from the list instead of appearing.
	 */
	static List<PlayerTagRuntime.Tag> tags(SybevexWardrobeApiProtocol.Equipment equipment) {
		return equipment.tags().stream()
				.map(tag -> SybevexFeatureIsolation.value("player tag", () -> new PlayerTagRuntime.Tag(
						tag.id(),
						tag.label(),
						tag.color(),
						tag.image() == null ? null : new PlayerTagRuntime.Image(
								tag.image().sha256(),
								tag.image().downloadPath(),
								Math.toIntExact(tag.image().byteCount()),
								Math.toIntExact(tag.image().frameCount()),
								Math.toIntExact(tag.image().ticksPerFrame())
						)
				), null))
				.filter(Objects::nonNull)
				.toList();
	}

	/**
	 * Picks the PlayerTagRuntime.replace overload that also records the profile name when the
	 * equipment carries one.
	 */
	private static void replaceTags(UUID playerId, SybevexWardrobeApiProtocol.Equipment equipment) {
		if (equipment.minecraftName() == null) {
			PlayerTagRuntime.replace(playerId, tags(equipment));
		} else {
			PlayerTagRuntime.replace(playerId, equipment.minecraftName(), tags(equipment));
		}
	}

	private void synchronize() {
		// Results of a superseded generation are discarded.
		long requestedGeneration = ++generation;
		// The immutable copy fixes the player set for this generation, so later joins or removals
		// cannot change what this round resolves.
		Map<UUID, SybevexWardrobeApiProtocol.Equipment> requested = Map.copyOf(players);
		List<CompletableFuture<ResolvedPlayer>> resolutions = requested.entrySet().stream()
				.map(entry -> SybevexFeatureIsolation.future(
						"player cosmetics",
						() -> resolve(entry.getKey(), entry.getValue())
				))
				.toList();
		// allOf fails when any single player's future fails. One bad package therefore clears
		// cosmetics for the whole room and shows the failure notice, unless a newer generation has
		// already started.
		CompletableFuture.allOf(resolutions.toArray(CompletableFuture[]::new)).whenComplete((ignored, failure) -> {
			if (failure != null) {
				synchronized (this) {
					if (requestedGeneration != generation) return;
				}
				class_310.method_1551().execute(RemotePlayerCosmeticRuntime::clear);
				SybevexRealtimeNotifications.show("Cosmetic Sync Failed", "Could not verify a Published Package");
				return;
			}
			// join cannot throw here because allOf completed without failure. Null results are
			// dropped.
			List<ResolvedPlayer> resolved = resolutions.stream()
					.map(CompletableFuture::join)
					.filter(Objects::nonNull)
					.toList();
			synchronized (this) {
				if (requestedGeneration != generation) return;
			}
			// The generation is checked again on the queued task, because a newer sync may start
			// between queueing this task and running it.
			class_310.method_1551().execute(() -> {
				synchronized (this) {
					if (requestedGeneration != generation) return;
				}
				// Clearing first means players missing from the resolved list lose their cosmetics
				// rather than keeping stale ones.
				RemotePlayerCosmeticRuntime.clear();
				for (ResolvedPlayer player : resolved) {
					SybevexFeatureIsolation.run("cosmetic rendering", () -> RemotePlayerCosmeticRuntime.replaceCore(
							player.playerId(),
							player.revision(),
							player.selections()
					));
				}
			});
		});
	}

	/**
	 * Builds one package future per renderable cosmetic and completes once all of them have. A
	 * player with no cosmetics, or only emotes, gets allOf over an empty array, which completes at
	 * once with an empty selections list.
	 */
	private static CompletableFuture<ResolvedPlayer> resolve(UUID playerId, SybevexWardrobeApiProtocol.Equipment equipment) {
		List<CompletableFuture<RemotePlayerCosmeticRuntime.Selection>> selections = new ArrayList<>();
		for (SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic : equipment.cosmetics()) {
			if (!renderableCosmetic(cosmetic.cosmeticType())) continue;
			selections.add(SybevexFeatureIsolation.future(
					"cosmetic package",
					() -> SybevexWardrobeClient.packageFor(cosmetic).thenApply(packageData -> new RemotePlayerCosmeticRuntime.Selection(
							packageData.imported(),
							"default",
							cosmetic.side(),
							cosmetic.hideWith(),
							cosmetic.placement(),
							cosmetic.cosmeticType(),
							cosmetic.morphSlot()
					))
			));
		}
		return CompletableFuture.allOf(selections.toArray(CompletableFuture[]::new)).thenApply(ignored -> new ResolvedPlayer(
				playerId,
				equipment.revision(),
				selections.stream().map(CompletableFuture::join).filter(Objects::nonNull).toList()
		));
	}

	/**
	 * Only the exact type "emote" is excluded. A null type counts as renderable because
	 * "emote".equals(null) is false.
	 */
	static boolean renderableCosmetic(String cosmeticType) {
		return !"emote".equals(cosmeticType);
	}

	private record ResolvedPlayer(
			UUID playerId,
			long revision,
			List<RemotePlayerCosmeticRuntime.Selection> selections
	) {
		/**
		 * List.copyOf throws on null elements, which is why resolve filters nulls before building
		 * the record.
		 */
		private ResolvedPlayer {
			selections = List.copyOf(selections);
		}
	}
}
