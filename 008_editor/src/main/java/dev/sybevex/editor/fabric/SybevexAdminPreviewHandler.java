/*
 * Applies admin previews to remote player cosmetics and removes them on expiry, failure, explicit
 * clear or stop, using generation numbers so late callbacks from an older request do nothing.
 * apply claims a fresh generation from the static ownership table and records it in active. It
 * then schedules an expiration, queues a renderer reset, downloads the package and, if that
 * generation is still current, applies it on the class_310.method_1551() executor and acknowledges
 * it. Clearing moves ownership to a new generation under the shared lock and queues a renderer
 * removal, which runs only if that clear generation still owns the preview. The lock and ownership
 * table are static and shared by every handler instance, while active, expirations and stopped
 * belong to one instance.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Applies and clears Core-owned local admin preview state. */
final class SybevexAdminPreviewHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger("SybevexAdminPreview");
	/**
	 * One static monitor guards active, expirations, stopped and ownership changes for every
	 * handler instance, so check-then-act steps such as clear and currentLocked see a consistent
	 * view.
	 */
	private static final Object PREVIEW_LIFECYCLE = new Object();
	/**
	 * Because this table is static, its generation counter keeps rising across handler instances,
	 * so a preview ID reused after stop gets a higher generation than any clear still queued from
	 * before.
	 */
	private static final PreviewOwnership PREVIEW_OWNERS = new PreviewOwnership();

	private final ScheduledExecutorService executor;
	private final BiConsumer<SybevexAdminPreview, String> acknowledge;
	/**
	 * Maps a preview ID to the work generation this handler last claimed for it; when a callback's
	 * generation does not match this entry, the callback is stale.
	 */
	private final ConcurrentHashMap<String, Long> active = new ConcurrentHashMap<>();
	/**
	 * Holds the pending expiration task for each preview ID; the task is cancelled when the
	 * request is replaced or cleared.
	 */
	private final ConcurrentHashMap<String, ScheduledFuture<?>> expirations = new ConcurrentHashMap<>();
	/**
	 * Set only by stop and read only under PREVIEW_LIFECYCLE; once it is true, apply returns
	 * without acknowledging and currentLocked rejects all pending work.
	 */
	private boolean stopped;

	/** Construct from a scheduler for expirations and an acknowledgement callback. */
	SybevexAdminPreviewHandler(
		ScheduledExecutorService executor,
		BiConsumer<SybevexAdminPreview, String> acknowledge
	) {
		this.executor = executor;
		this.acknowledge = acknowledge;
	}

	/** Apply a cosmetic-only preview, rejecting expiration, unsupported targets, and download failure. */
	void apply(SybevexAdminPreview preview) {
		// Remaining lifetime, used directly as the expiration delay; for example, expiresAt 30
		// seconds ahead gives about 30000.
		long remainingMillis = Duration.between(Instant.now(), preview.expiresAt()).toMillis();
		// Only previews that have not expired and whose asset kind is exactly "cosmetic" go
		// further; with the literal on the left, a null kind just counts as a failure.
		if (remainingMillis <= 0 || !"cosmetic".equals(preview.asset().kind())) {
			acknowledge.accept(preview, "failed");
			return;
		}
		long workGeneration;
		ScheduledFuture<?> previousExpiration;
		// Claiming under the lock means that when two applies race for the same ID, only the
		// higher generation owns it, and the earlier one's callbacks fail currentLocked.
		synchronized (PREVIEW_LIFECYCLE) {
			if (stopped) {
				return;
			}
			workGeneration = PREVIEW_OWNERS.claim(preview.previewId());
			active.put(preview.previewId(), workGeneration);
			// When an earlier request for this ID is replaced, its expiration is detached here and
			// cancelled outside the lock.
			previousExpiration = expirations.remove(preview.previewId());
		}
		if (previousExpiration != null) {
			previousExpiration.cancel(false);
		}
		// Scheduled outside the lock; when the task fires it clears the preview only if this
		// generation is still active, and it reports the clear.
		ScheduledFuture<?> expiration = executor.schedule(
			() -> clear(preview.previewId(), workGeneration, true),
			remainingMillis,
			TimeUnit.MILLISECONDS
		);
		// A newer apply, a clear or stop may run between scheduling and this check, so the future
		// is stored only while this generation is current and is cancelled otherwise.
		synchronized (PREVIEW_LIFECYCLE) {
			if (currentLocked(preview.previewId(), workGeneration)) {
				expirations.put(preview.previewId(), expiration);
			} else {
				expiration.cancel(false);
			}
		}
		// Queues removal of renderer state left by an earlier request for this ID before the new
		// selection is applied; the removal is skipped if this generation is no longer current by
		// then.
		resetBeforeApply(preview.previewId(), workGeneration);

		// The completion may run on any thread, so currency is checked here and again under the
		// lock before the renderer is touched.
		SybevexWardrobeClient.previewPackage(preview.asset()).whenComplete((selection, failure) -> {
			if (!current(preview.previewId(), workGeneration)) {
				return;
			}
			if (failure != null) {
				fail(preview, workGeneration);
				return;
			}
			// The currency check, the apply and the acknowledgement all run under the lock, so no
			// clear can slip in between them.
			class_310.method_1551().execute(() -> {
				synchronized (PREVIEW_LIFECYCLE) {
					if (!currentLocked(preview.previewId(), workGeneration)) {
						return;
					}
					try {
						RemotePlayerCosmeticRuntime.applyPreview(
							preview.previewId(),
								preview.subjects().stream()
									.map(SybevexAdminPreview.Subject::minecraftUuid)
									.collect(Collectors.toUnmodifiableSet()),
								selection
							);
						acknowledge.accept(preview, "applied");
						LOGGER.info("Applied Core Admin Preview {} asset={}", preview.previewId(), preview.asset().assetId());
						SybevexMultiClientProbe.onCorePreviewApplied(preview.previewId());
					} catch (RuntimeException invalid) {
						fail(preview, workGeneration);
					}
				}
			});
		});
	}

	/** Clear current local preview state and queue its renderer removal. */
	void clear(String previewId) {
		// Reads the generation without the lock; the private clear checks it again under the lock,
		// so a racing replacement makes this call a no-op.
		Long workGeneration = active.get(previewId);
		if (workGeneration != null) {
			clear(previewId, workGeneration, true);
		}
	}

	/** Clear every current preview and stop accepting new ones. */
	void stop() {
		// Clears are collected under the lock and queued after it is released, in the same order
		// as the iteration.
		Map<String, Long> clears = new LinkedHashMap<>();
		synchronized (PREVIEW_LIFECYCLE) {
			stopped = true;
			for (Map.Entry<String, Long> entry : active.entrySet()) {
				// Each entry that is still owned gets a fresh clear generation; entries whose
				// ownership has already moved on return -1 and are skipped.
				long clearGeneration = PREVIEW_OWNERS.invalidate(entry.getKey(), entry.getValue());
				if (clearGeneration > 0) {
					clears.put(entry.getKey(), clearGeneration);
				}
			}
			expirations.values().forEach(expiration -> expiration.cancel(false));
			expirations.clear();
			active.clear();
		}
		// Clears triggered by stop are queued with report false, so they are neither logged nor
		// probed.
		clears.forEach((previewId, generation) -> queueClear(previewId, generation, false));
	}

	/** Clear a failed preview and submit stable failure status once. */
	private void fail(SybevexAdminPreview preview, long workGeneration) {
		// Returns early if this generation was already cleared or replaced, so only one caller
		// acknowledges "failed" for a generation.
		if (!clear(preview.previewId(), workGeneration, false)) {
			return;
		}
		acknowledge.accept(preview, "failed");
		LOGGER.warn(
			"Could not apply Core Admin Preview {} asset={}",
			preview.previewId(),
			preview.asset().assetId()
		);
	}

	/** Clear a current preview exactly once. */
	private boolean clear(String previewId, long workGeneration, boolean report) {
		long clearGeneration;
		ScheduledFuture<?> expiration;
		synchronized (PREVIEW_LIFECYCLE) {
			// A different or missing active generation means another apply, a clear or stop has
			// taken over.
			if (!Objects.equals(active.get(previewId), workGeneration)) {
				return false;
			}
			// Moves ownership to the next counter value so an in-flight apply and the queued
			// removal can be told apart; for example, if 5 becomes 6, the apply checks for 5 and
			// stops, while the removal checks for 6 and runs.
			clearGeneration = PREVIEW_OWNERS.invalidate(previewId, workGeneration);
			if (clearGeneration < 1) {
				return false;
			}
			active.remove(previewId);
			expiration = expirations.remove(previewId);
		}
		if (expiration != null) {
			expiration.cancel(false);
		}
		queueClear(previewId, clearGeneration, report);
		return true;
	}

	/** Remove this preview on the render thread only while its request remains current. */
	private static void queueClear(String previewId, long clearGeneration, boolean report) {
		class_310.method_1551().execute(() -> {
			synchronized (PREVIEW_LIFECYCLE) {
				// If a newer apply has claimed the ID since then, that owner keeps its renderer
				// state and this removal is skipped.
				if (!PREVIEW_OWNERS.owns(previewId, clearGeneration)) {
					return;
				}
				RemotePlayerCosmeticRuntime.clearPreview(previewId);
				// Drops the table entry only while it still holds this clear generation, so
				// finished previews leave no entry behind.
				PREVIEW_OWNERS.release(previewId, clearGeneration);
			}
			if (report) {
				LOGGER.info("Cleared Core Admin Preview {}", previewId);
				SybevexMultiClientProbe.onCorePreviewCleared(previewId);
			}
		});
	}

	/** Reset renderer state before applying a new preview for the same request. */
	private void resetBeforeApply(String previewId, long workGeneration) {
		class_310.method_1551().execute(() -> {
			synchronized (PREVIEW_LIFECYCLE) {
				if (currentLocked(previewId, workGeneration)) {
					RemotePlayerCosmeticRuntime.clearPreview(previewId);
				}
			}
		});
	}

	/** Return whether background completion still owns the current request. */
	private boolean current(String previewId, long workGeneration) {
		synchronized (PREVIEW_LIFECYCLE) {
			return currentLocked(previewId, workGeneration);
		}
	}

	/**
	 * The caller must hold PREVIEW_LIFECYCLE; work is current only if the handler is running, this
	 * handler's active generation matches, and the static table still assigns that generation.
	 */
	private boolean currentLocked(String previewId, long workGeneration) {
		return !stopped
			&& Objects.equals(active.get(previewId), workGeneration)
			&& PREVIEW_OWNERS.owns(previewId, workGeneration);
	}

	/** Generation-bound renderer ownership for Core preview requests. */
	static final class PreviewOwnership {
		/**
		 * Maps a preview ID to its owning generation; this plain HashMap is guarded by the
		 * synchronized methods.
		 */
		private final Map<String, Long> owners = new HashMap<>();
		/**
		 * One counter serves every preview ID, so generations are unique across IDs and handlers.
		 */
		private long generation;

		/** Claim a new generation for a preview request. */
		synchronized long claim(String previewId) {
			long claimed = ++generation;
			owners.put(previewId, claimed);
			return claimed;
		}

		/** Transfer the current owner into one mutex-ordered clear generation. */
		synchronized long invalidate(String previewId, long expected) {
			// Returns -1 when the generation is not owned, which callers treat as already cleared;
			// otherwise the new generation is claimed within the same synchronized call.
			if (!owns(previewId, expected)) {
				return -1;
			}
			return claim(previewId);
		}

		/** Return whether a delayed mutation still owns the preview. */
		synchronized boolean owns(String previewId, long expected) {
			return Objects.equals(owners.get(previewId), expected);
		}

		/** Remove exact completed ownership after renderer retirement succeeds. */
		synchronized boolean release(String previewId, long expected) {
			// Map.remove(key, value) removes the entry only when it still maps to expected, so a
			// newer claim stays in place.
			return owners.remove(previewId, expected);
		}
	}
}
