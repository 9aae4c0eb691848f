/*
 * Keeps Tag textures loaded for players whose Tags are active. refresh moves work onto the
 * class_310.method_1551() executor, retains the textures of every Tag image in the
 * PlayerTagRuntime snapshot, cancels loads no longer needed, and starts a load for each active
 * image that is neither registered nor already loading. IN_FLIGHT maps a SHA-256 hex to its
 * running load, so at most one load per hash runs at a time. clear cancels all loads and empties
 * the texture manager.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.PlayerTagRuntime;
import dev.sybevex.editor.minecraft.PlayerTagTextureManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SybevexTagAssetClient {
	private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/Tags");
	/**
	 * A concurrent map because completion callbacks remove entries on whichever thread finishes
	 * the future.
	 */
	private static final Map<String, CompletableFuture<Void>> IN_FLIGHT = new ConcurrentHashMap<>();

	private SybevexTagAssetClient() {
	}

	static void refresh() {
		class_310.method_1551().execute(SybevexTagAssetClient::refreshOnClient);
	}

	private static void refreshOnClient() {
		Map<String, PlayerTagRuntime.Image> required = activeImages();
		Set<String> hashes = Set.copyOf(required.keySet());
		// Retention covers all snapshot images, including inactive players, while loading covers
		// only active ones, so an inactive player's texture is kept if present but not fetched.
		PlayerTagTextureManager.retain(Set.copyOf(retainedImages().keySet()));
		IN_FLIGHT.entrySet().removeIf(entry -> {
			if (hashes.contains(entry.getKey())) {
				return false;
			}
			entry.getValue().cancel(true);
			return true;
		});

		required.forEach((hash, image) -> {
			if (PlayerTagTextureManager.ready(hash) || IN_FLIGHT.containsKey(hash)) {
				return;
			}
			CompletableFuture<Void> future = load(image);
			// Covers an entry added between the containsKey check and here; the surplus future is
			// cancelled.
			if (IN_FLIGHT.putIfAbsent(hash, future) != null) {
				future.cancel(true);
				return;
			}
			future.whenComplete((ignored, failure) -> {
				// The two-argument remove deletes the entry only if it still maps to this future,
				// so a newer load for the same hash stays.
				IN_FLIGHT.remove(hash, future);
				// Cancellations from refresh or clear are expected and not logged.
				if (failure != null && !future.isCancelled()) {
					LOGGER.warn("Could not load Tag image {}: {}", hash, diagnostic(failure));
				}
			});
		});
	}

	static void clear() {
		IN_FLIGHT.values().forEach(future -> future.cancel(true));
		IN_FLIGHT.clear();
		class_310.method_1551().execute(PlayerTagTextureManager::clear);
	}

	private static CompletableFuture<Void> load(PlayerTagRuntime.Image image) {
		var result = new CompletableFuture<Void>();
		SybevexWardrobeClient.imageFor(image).whenComplete((bytes, failure) -> {
			if (failure != null) {
				result.completeExceptionally(failure);
				return;
			}
			class_310.method_1551().execute(() -> {
				try {
					// Checks again on the executor because the player may have lost the Tag while
					// the bytes downloaded; the future completes normally either way.
					if (activeImages().containsKey(image.sha256())) {
						PlayerTagTextureManager.register(image, bytes);
					}
					result.complete(null);
				} catch (Throwable invalid) {
					result.completeExceptionally(invalid);
				}
			});
		});
		return result;
	}

	private static Map<String, PlayerTagRuntime.Image> activeImages() {
		return images(true);
	}

	private static Map<String, PlayerTagRuntime.Image> retainedImages() {
		return images(false);
	}

	private static Map<String, PlayerTagRuntime.Image> images(boolean activeOnly) {
		Map<String, PlayerTagRuntime.Image> required = new LinkedHashMap<>();
		// putIfAbsent keeps the first image seen for each hash, so players sharing a Tag image
		// produce one entry.
		PlayerTagRuntime.snapshot().entrySet().stream()
				.filter(entry -> !activeOnly || PlayerTagRuntime.isActive(entry.getKey()))
				.flatMap(entry -> entry.getValue().stream())
				.map(PlayerTagRuntime.Tag::image)
				.filter(Objects::nonNull)
				.forEach(image -> required.putIfAbsent(image.sha256(), image));
		return required;
	}

	private static String diagnostic(Throwable failure) {
		Throwable current = failure;
		// Walks to the innermost cause and reports its message, or its class name when the message
		// is null or blank.
		while (current.getCause() != null) {
			current = current.getCause();
		}
		String message = current.getMessage();
		return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
	}
}
