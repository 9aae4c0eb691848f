/*
 * Restores cosmetic loadouts recorded in a Flashback replay from four kinds of client payload that
 * share the static state below. Reference payloads fill REFERENCES, and settings payloads replace
 * the placement settings. Asset payloads reassemble packages chunk by chunk under their content
 * hash. A projection payload then resolves every asset it names and, on the client thread, hands
 * the rebuilt per-player loadouts to RemotePlayerCosmeticRuntime. A generation counter, bumped by
 * clear, by new references and by each projection, makes results of older work be dropped.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.BbModelImporter;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

/** Applies a captured cosmetic projection only while a replay is being played. */
public final class FlashbackCosmeticPlayback {
	private static final System.Logger LOGGER = System.getLogger("Sybevex/FlashbackCosmeticPlayback");
	/**
	 * Bound on imported cosmetics kept across projections; apply evicts beyond it.
	 */
	private static final int CACHE_LIMIT = 64;
	/**
	 * Limits on in-progress packages: at most this many at once, and at most MAX_ASSEMBLY_BYTES of
	 * buffers in total; breaking either discards every partial assembly.
	 */
	private static final int MAX_CONCURRENT_ASSEMBLIES = 64;
	private static final long MAX_ASSEMBLY_BYTES = 64L * 1024L * 1024L;
	/**
	 * Access order is on, so iteration starts at the least recently used entry, which is the one
	 * apply evicts first when the size passes CACHE_LIMIT.
	 */
	private static final Map<AssetKey, ImportedCosmetic> CACHE = new LinkedHashMap<>(CACHE_LIMIT, 0.75f, true);
	private static final Map<ContentHash, Assembly> ASSEMBLIES = new LinkedHashMap<>();
	private static final Map<ContentHash, ReplayCosmeticReferencePayload.Reference> REFERENCES = new LinkedHashMap<>();
	private static ReplayCosmeticSettingsPayload settings = new ReplayCosmeticSettingsPayload(List.of());
	/**
	 * Sum of the buffer sizes in ASSEMBLIES; it is reset together with them in clearAssemblies.
	 */
	private static long assemblyBytes;
	/**
	 * Incremented whenever earlier asynchronous work must stop counting; apply and reject compare
	 * it to the value they captured.
	 */
	private static long generation;
	/**
	 * Keeps a second initialize call from registering the receivers again.
	 */
	private static boolean initialized;

	private FlashbackCosmeticPlayback() {}

	public static synchronized void initialize() {
		if (initialized) return;
		// Receivers run on the network thread, so each one is posted to the client thread before
		// it touches the shared state.
		ClientPlayNetworking.registerGlobalReceiver(ReplayCosmeticPayload.TYPE, (payload, context) -> context.client().execute(() -> receive(payload)));
		ClientPlayNetworking.registerGlobalReceiver(ReplayCosmeticSettingsPayload.TYPE, (payload, context) -> context.client().execute(() -> receive(payload)));
		ClientPlayNetworking.registerGlobalReceiver(ReplayCosmeticAssetPayload.TYPE, (payload, context) -> context.client().execute(() -> receive(payload)));
		ClientPlayNetworking.registerGlobalReceiver(ReplayCosmeticReferencePayload.TYPE, (payload, context) -> context.client().execute(() -> receive(payload)));
		initialized = true;
	}

	/**
	 * Bumping the generation makes any projection still loading be ignored when it finishes.
	 */
	public static synchronized void clear() {
		RemotePlayerCosmeticRuntime.clearReplay();
		CACHE.clear();
		REFERENCES.clear();
		settings = new ReplayCosmeticSettingsPayload(List.of());
		generation++;
		clearAssemblies();
	}

	private static synchronized void receive(ReplayCosmeticReferencePayload payload) {
		if (!FlashbackAccess.isInReplay()) return;
		// A reference payload replaces the whole set rather than merging, and it invalidates
		// in-flight projections and partial assemblies.
		REFERENCES.clear();
		payload.references().forEach(reference -> REFERENCES.put(reference.hash(), reference));
		generation++;
		clearAssemblies();
	}

	private static synchronized void receive(ReplayCosmeticSettingsPayload payload) {
		if (!FlashbackAccess.isInReplay()) return;
		settings = payload;
	}

	private static synchronized void receive(ReplayCosmeticAssetPayload payload) {
		// Chunks for a package already imported under the current reference are skipped.
		if (!FlashbackAccess.isInReplay() || CACHE.containsKey(key(payload.hash()))) return;
		try {
			Assembly assembly = ASSEMBLIES.get(payload.hash());
			if (assembly == null) {
				// Example: with 60 MiB already buffered, a new 8 MiB package would reach 68 MiB,
				// which is over 64 MiB, so it is refused.
				if (ASSEMBLIES.size() >= MAX_CONCURRENT_ASSEMBLIES
						|| assemblyBytes + payload.totalBytes() > MAX_ASSEMBLY_BYTES) {
					throw new IllegalArgumentException("Replay cosmetic assembly limit exceeded");
				}
				assembly = new Assembly(payload.totalBytes());
				ASSEMBLIES.put(payload.hash(), assembly);
				assemblyBytes += payload.totalBytes();
			}
			assembly.accept(payload);
		} catch (RuntimeException failure) {
			// One bad chunk drops all partial packages, not only the one it belonged to.
			clearAssemblies();
			LOGGER.log(System.Logger.Level.WARNING, "Ignored an invalid cosmetic package chunk embedded in Flashback", failure);
		}
	}

	private static synchronized void receive(ReplayCosmeticPayload payload) {
		if (!FlashbackAccess.isInReplay()) return;
		// The generation and settings are captured now, so a later settings payload does not
		// change this projection.
		long requestedGeneration = ++generation;
		ReplayCosmeticSettingsPayload requestedSettings = settings;
		try {
			Map<ContentHash, CompletableFuture<ImportedCosmetic>> assets = new LinkedHashMap<>();
			for (ReplayCosmeticPayload.Asset asset : payload.assets())
				assets.put(asset.hash(), resolve(asset));
			// Finished assemblies were already consumed synchronously inside resolve, so whatever
			// is left is incomplete and is dropped.
			clearAssemblies();
			// Core downloads may complete on another thread, so applying the result is posted back
			// to the client thread.
			CompletableFuture.allOf(assets.values().toArray(CompletableFuture[]::new)).whenComplete(
					(ignored, loadFailure) -> class_310.method_1551().execute(
							() -> apply(requestedGeneration, payload, assets, requestedSettings, loadFailure)));
		} catch (RuntimeException failure) {
			reject(requestedGeneration, failure);
		}
	}

	private static synchronized void apply(long requestedGeneration, ReplayCosmeticPayload payload,
			Map<ContentHash, CompletableFuture<ImportedCosmetic>> pending, ReplayCosmeticSettingsPayload requestedSettings,
			Throwable failure) {
		// Stale or out-of-replay results are discarded without touching the runtime.
		if (requestedGeneration != generation || !FlashbackAccess.isInReplay()) return;
		if (failure != null) {
			reject(requestedGeneration, failure);
			return;
		}
		try {
			Map<ContentHash, ImportedCosmetic> assets = new LinkedHashMap<>();
			for (var entry : pending.entrySet()) {
				// join does not wait here because allOf has already completed without failure.
				ImportedCosmetic imported = entry.getValue().join();
				assets.put(entry.getKey(), imported);
				CACHE.put(key(entry.getKey()), imported);
			}
			while (CACHE.size() > CACHE_LIMIT) CACHE.remove(CACHE.keySet().iterator().next());
			RemotePlayerCosmeticRuntime.replaceReplay(reconstructLoadouts(payload, assets, requestedSettings));
		} catch (RuntimeException invalid) {
			reject(requestedGeneration, invalid);
		}
	}

	/**
	 * Uses empty settings, so placements fall back to whatever the settings payload returns when
	 * it has no entries.
	 */
	static Map<UUID, List<RemotePlayerCosmeticRuntime.Selection>> reconstructLoadouts(
			ReplayCosmeticPayload payload, Map<ContentHash, ImportedCosmetic> assets) {
		return reconstructLoadouts(payload, assets, new ReplayCosmeticSettingsPayload(List.of()));
	}

	static Map<UUID, List<RemotePlayerCosmeticRuntime.Selection>> reconstructLoadouts(
			ReplayCosmeticPayload payload, Map<ContentHash, ImportedCosmetic> assets,
			ReplayCosmeticSettingsPayload settings) {
		Map<UUID, List<RemotePlayerCosmeticRuntime.Selection>> loadouts = new LinkedHashMap<>();
		// If two loadouts share a player id, the later one replaces the earlier; Map.copyOf makes
		// the result immutable and rejects null keys or values.
		for (ReplayCosmeticPayload.Loadout loadout : payload.loadouts())
			loadouts.put(loadout.playerId(), loadout.selections().stream()
					.map(selection -> selection(assets, loadout.playerId(), selection, settings)).toList());
		return Map.copyOf(loadouts);
	}

	private static RemotePlayerCosmeticRuntime.Selection selection(Map<ContentHash, ImportedCosmetic> assets,
			java.util.UUID playerId, ReplayCosmeticPayload.Selection selection, ReplayCosmeticSettingsPayload settings) {
		// A selection without a reference is accepted; one with a reference must agree with it on
		// whether it is a cape.
		ReplayCosmeticReferencePayload.Reference reference = REFERENCES.get(selection.hash());
		if (!referenceMatchesSelection(selection, reference))
			throw new IllegalArgumentException("Replay cosmetic kind does not match Core identity");
		ImportedCosmetic imported = assets.get(selection.hash());
		if (imported == null) throw new IllegalArgumentException("Replay cosmetic package was not resolved");
		return new RemotePlayerCosmeticRuntime.Selection(imported, selection.textureVariantId(),
				selection.side(), selection.hideWith(), settings.placement(playerId, selection.hash()), selection.cosmeticType());
	}

	static boolean referenceMatchesSelection(ReplayCosmeticPayload.Selection selection,
			ReplayCosmeticReferencePayload.Reference reference) {
		// Example: type "cape" with kind "hat" fails, while type "hat" with kind "wings" passes
		// because neither side is a cape.
		return reference == null || "cape".equals(selection.cosmeticType()) == "cape".equals(reference.assetKind());
	}

	/**
	 * Tries the imported cache first, then the on-disk realtime cache, then bytes assembled from
	 * replay chunks, then a Core download through the reference. Only the download returns a
	 * future that is not yet complete.
	 */
	private static java.util.concurrent.CompletableFuture<ImportedCosmetic> resolve(
			ReplayCosmeticPayload.Asset asset) {
		ImportedCosmetic cached = CACHE.get(key(asset.hash()));
		if (cached != null) return CompletableFuture.completedFuture(cached);
		class_310 minecraft = class_310.method_1551();
		ReplayCosmeticReferencePayload.Reference reference = REFERENCES.get(asset.hash());
		// A reference whose package length differs from the projection fails at once.
		if (reference != null && reference.packageBytes() != asset.packageBytes())
			return CompletableFuture.failedFuture(new EditorImportException(
					"Replay cosmetic reference length does not match its projection"));
		try {
			SybevexRealtimeCache.Lookup lookup = SybevexRealtimeCache.lookup(minecraft.field_1697.toPath(),
					asset.hash().hex(), asset.packageBytes());
			// Any state other than HIT falls through to the later sources.
			if (lookup.state() == SybevexRealtimeCache.State.HIT)
				return CompletableFuture.completedFuture(importAsset(asset, reference, lookup.path()));
		} catch (EditorImportException | RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
		Assembly assembly = ASSEMBLIES.get(asset.hash());
		// An assembly is only used when its buffer length equals the length the projection
		// expects.
		if (assembly != null && assembly.totalBytes() == asset.packageBytes()) {
			try {
				byte[] packageBytes = assembly.finish(asset.hash());
				Path source = SybevexRealtimeCache.store(minecraft.field_1697.toPath(),
						asset.hash().hex(), packageBytes);
				return CompletableFuture.completedFuture(importAsset(asset, reference, source));
			} catch (EditorImportException | RuntimeException failure) {
				// When a reference exists, a broken assembly falls back to the Core download
				// instead of failing.
				if (reference == null) return CompletableFuture.failedFuture(failure);
			}
		}
		if (reference == null) return CompletableFuture.failedFuture(new EditorImportException(
				"Replay cosmetic package is missing from the cache"));
		return SybevexWardrobeClient.packageForReplay(reference)
				.thenApply(owned -> {
					// The downloaded package must still carry the hash that the reference
					// recorded.
					if (!reference.hash().hex().equals(owned.contentSha256()))
						throw new IllegalArgumentException("Core replay cosmetic hash changed");
					return owned.imported();
				});
	}

	private static ImportedCosmetic importAsset(ReplayCosmeticPayload.Asset asset,
			ReplayCosmeticReferencePayload.Reference reference, Path source) throws EditorImportException {
		// Without a reference the file is read as a plain bbmodel. With one, it is imported as a
		// package named after the asset id, keeping the .bbmodel extension only when the cached
		// file has it.
		if (reference == null) return new BbModelImporter().importFile(source);
		return SybevexRealtimeCosmeticReceiver.importPackage(source,
				reference.assetId() + (source.getFileName().toString().endsWith(".bbmodel") ? ".bbmodel" : ".sybevex"),
				asset.hash().hex(), reference.assetId(), "Core").imported();
	}

	private static void reject(long requestedGeneration, Throwable failure) {
		// Failures from a superseded generation are ignored so that they cannot clear a newer
		// loadout.
		if (requestedGeneration != generation) return;
		RemotePlayerCosmeticRuntime.clearReplay();
		clearAssemblies();
		LOGGER.log(System.Logger.Level.WARNING,
				"Could not restore a cosmetic projection from a Flashback replay", failure);
	}

	/**
	 * The asset id is part of the key, so one hash under two references is cached twice; with no
	 * reference the id is empty.
	 */
	private static AssetKey key(ContentHash hash) {
		ReplayCosmeticReferencePayload.Reference reference = REFERENCES.get(hash);
		return new AssetKey(hash, reference == null ? "" : reference.assetId());
	}

	private static void clearAssemblies() {
		ASSEMBLIES.clear();
		assemblyBytes = 0L;
	}

	/**
	 * Buffer for one package, filled in 524288-byte chunks; the bit set records which chunk
	 * indices have arrived.
	 */
	private static final class Assembly {
		private final byte[] bytes;
		private final BitSet chunks = new BitSet();

		private Assembly(int totalBytes) {
			bytes = new byte[totalBytes];
		}

		private int totalBytes() { return bytes.length; }

		private void accept(ReplayCosmeticAssetPayload payload) {
			if (payload.totalBytes() != bytes.length)
				throw new IllegalArgumentException("Replay cosmetic chunks disagree on length");
			// Chunk index comes from the offset, for example offset 1048576 gives index 2.
			int index = payload.offset() / 524288;
			byte[] incoming = payload.chunkUnsafe();
			// A repeated chunk must match the bytes already stored, otherwise the package is
			// refused.
			if (chunks.get(index)) {
				if (!java.util.Arrays.equals(bytes, payload.offset(), payload.offset() + incoming.length,
						incoming, 0, incoming.length))
					throw new IllegalArgumentException("Replay cosmetic chunk changed in transit");
				return;
			}
			System.arraycopy(incoming, 0, bytes, payload.offset(), incoming.length);
			chunks.set(index);
		}

		private byte[] finish(ContentHash expected) {
			// Rounds up, so a 1,200,000-byte package needs 3 chunks and chunks 0 to 2 must all be
			// present.
			int count = (bytes.length + 524288 - 1) / 524288;
			if (chunks.nextClearBit(0) < count || !expected.equals(ContentHash.sha256(bytes)))
				throw new IllegalArgumentException("Replay cosmetic package is incomplete or corrupt");
			// A copy is returned, so the buffer can be discarded later without affecting the
			// caller.
			return bytes.clone();
		}
	}

	private record AssetKey(ContentHash hash, String assetId) {}
}
