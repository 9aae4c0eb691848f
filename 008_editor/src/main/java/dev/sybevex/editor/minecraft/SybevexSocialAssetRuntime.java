/*
 * Holds one client instance and shared tag and banner texture caches for the whole process, and
 * turns social snapshots into bounded preload work that runs on the client thread. Each entry
 * point reads shared state under the class lock; preload, reload, clear and close also bump a
 * generation counter. A queued client task re-checks that counter and returns if a newer request
 * came after it. Before initialize, and after close, the entry points return early or report
 * nothing loaded. plan merges profiles by user id and caps the number and decoded bytes of the tag
 * images and banners it selects.
 */
package dev.sybevex.editor.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_310;
import net.minecraft.class_332;

/** Lifecycle for shared profile asset caches and bounded preloading. */
public final class SybevexSocialAssetRuntime {
	private static class_310 minecraft;
	private static SybevexProfileTagTextureCache tagTextures;
	private static SybevexProfileBannerTextureCache bannerTextures;
	/**
	 * Kept so reload can rebuild the caches; this holds even for a snapshot stored before
	 * initialize.
	 */
	private static SybevexSocialRuntime.Snapshot latestSnapshot;
	/**
	 * Each queued task carries the value it saw here, so it only acts while no later request has
	 * changed it.
	 */
	private static long generation;

	private SybevexSocialAssetRuntime() {
	}

	public static synchronized void initialize(class_310 replacement) {
		Objects.requireNonNull(replacement, "replacement");
		// Repeat calls are ignored, so the first client instance and its caches stay in place.
		if (minecraft != null) return;
		minecraft = replacement;
		tagTextures = new SybevexProfileTagTextureCache(replacement);
		bannerTextures = new SybevexProfileBannerTextureCache(replacement);
	}

	public static void preload(SybevexSocialRuntime.Snapshot snapshot) {
		// The plan is built before taking the lock, because it reads only the snapshot.
		AssetPlan plan = plan(Objects.requireNonNull(snapshot, "snapshot"));
		final long requestGeneration;
		final class_310 current;
		synchronized (SybevexSocialAssetRuntime.class) {
			latestSnapshot = snapshot;
			requestGeneration = ++generation;
			current = minecraft;
		}
		if (current == null) return;
		runOnClient(current, () -> {
			synchronized (SybevexSocialAssetRuntime.class) {
				// The null checks also cover a close that ran between queueing and running.
				if (requestGeneration != generation
						|| tagTextures == null
						|| bannerTextures == null) return;
				tagTextures.preload(plan.tagImages());
				bannerTextures.preload(plan.bannerProfiles());
			}
		});
	}

	/**
	 * Reads the generation without bumping it, so it cancels no pending snapshot work; it is still
	 * dropped if a newer request comes in before it runs.
	 */
	static void preload(SybevexSocialRuntime.Profile profile) {
		if (profile == null) return;
		final class_310 current;
		final long requestGeneration;
		synchronized (SybevexSocialAssetRuntime.class) {
			current = minecraft;
			requestGeneration = generation;
		}
		if (current == null) return;
		runOnClient(current, () -> {
			synchronized (SybevexSocialAssetRuntime.class) {
				if (requestGeneration != generation
						|| tagTextures == null
						|| bannerTextures == null) return;
				tagTextures.preload(profile);
				bannerTextures.preload(profile);
			}
		});
	}

	static boolean renderProfileTag(class_332 graphics, SybevexSocialRuntime.ProfileTag tag,
			int left, int top, int size) {
		// Returns false when the caches are not initialized, as well as when the cache itself does
		// not draw.
		synchronized (SybevexSocialAssetRuntime.class) {
			return tagTextures != null
					&& tagTextures.render(graphics, tag, left, top, size);
		}
	}

	static synchronized SybevexProfileBannerTexture profileBanner(SybevexSocialRuntime.Profile profile) {
		return bannerTextures == null ? null : bannerTextures.texture(profile);
	}

	static synchronized boolean bannerLoading(SybevexSocialRuntime.Profile profile) {
		return bannerTextures != null && bannerTextures.loading(profile);
	}

	static synchronized boolean bannerFailed(SybevexSocialRuntime.Profile profile) {
		return bannerTextures != null && bannerTextures.failed(profile);
	}

	public static void reload() {
		final class_310 current;
		final SybevexSocialRuntime.Snapshot snapshot;
		final long requestGeneration;
		synchronized (SybevexSocialAssetRuntime.class) {
			current = minecraft;
			snapshot = latestSnapshot;
			requestGeneration = ++generation;
		}
		if (current == null) return;
		// After clear, latestSnapshot is null, so a reload uses the empty plan and only empties
		// the caches.
		AssetPlan plan = snapshot == null ? AssetPlan.EMPTY : plan(snapshot);
		runOnClient(current, () -> {
			synchronized (SybevexSocialAssetRuntime.class) {
				if (requestGeneration != generation
						|| tagTextures == null
						|| bannerTextures == null) return;
				// Clearing first means the caches hold only assets chosen by this plan, and not
				// entries from earlier snapshots.
				tagTextures.clear();
				bannerTextures.clear();
				tagTextures.preload(plan.tagImages());
				bannerTextures.preload(plan.bannerProfiles());
			}
		});
	}

	public static void clear() {
		final long requestGeneration;
		final class_310 current;
		synchronized (SybevexSocialAssetRuntime.class) {
			latestSnapshot = null;
			requestGeneration = ++generation;
			current = minecraft;
		}
		if (current == null) return;
		runOnClient(current, () -> {
			synchronized (SybevexSocialAssetRuntime.class) {
				if (requestGeneration != generation
						|| tagTextures == null
						|| bannerTextures == null) return;
				tagTextures.clear();
				bannerTextures.clear();
			}
		});
	}

	/**
	 * Nulls the fields and bumps the generation under the lock so that every pending task returns,
	 * then closes the caches it captured on the client thread; initialize may run again
	 * afterwards.
	 */
	public static void close() {
		final class_310 current;
		final SybevexProfileTagTextureCache tags;
		final SybevexProfileBannerTextureCache banners;
		synchronized (SybevexSocialAssetRuntime.class) {
			current = minecraft;
			tags = tagTextures;
			banners = bannerTextures;
			latestSnapshot = null;
			minecraft = null;
			tagTextures = null;
			bannerTextures = null;
			generation++;
		}
		if (current == null) return;
		runOnClient(current, () -> {
			if (tags != null) tags.close();
			if (banners != null) banners.close();
		});
	}

	/// Bounded selection of shared assets for the viewer and friends.
	static AssetPlan plan(SybevexSocialRuntime.Snapshot snapshot) {
		// Insertion order puts the viewer first and then friends in list order; putIfAbsent keeps
		// the first profile seen for a user id, so the viewer wins over a friend entry with the
		// same id.
		Map<String, SybevexSocialRuntime.Profile> byUser = new LinkedHashMap<>();
		byUser.put(snapshot.viewer().userId(), snapshot.viewer());
		for (SybevexSocialRuntime.Friend friend : snapshot.friends())
			byUser.putIfAbsent(friend.userId(), friend.profile());
		List<SybevexSocialRuntime.Profile> profiles = List.copyOf(byUser.values());
		Map<TagKey, SybevexSocialRuntime.ProfileTagImage> tagImages = new LinkedHashMap<>();
		// Selected tags of every profile are taken before any unselected tag, so they get the
		// count and byte budget first.
		addTagImages(profiles, tagImages, true);
		addTagImages(profiles, tagImages, false);

		List<SybevexSocialRuntime.Profile> bannerProfiles = new ArrayList<>();
		long bannerBytes = 0;
		for (SybevexSocialRuntime.Profile profile : profiles) {
			// Caps banners at 201 and 134217728 bytes (128 MiB) decoded. An oversized banner is
			// skipped, not a stop: with 10 MiB left, a 20 MiB banner is passed over and a later 5
			// MiB one is still taken.
			if (profile.profileBanner() == null
					|| bannerProfiles.size() >= 201) continue;
			long bytes = SybevexProfileBannerTextureCache.decodedBytes(profile.profileBanner().frameCount());
			if (bannerBytes + bytes > 134217728L) continue;
			bannerProfiles.add(profile);
			bannerBytes += bytes;
		}
		return new AssetPlan(List.copyOf(tagImages.values()), bannerProfiles);
	}

	private static void addTagImages(List<SybevexSocialRuntime.Profile> profiles,
			Map<TagKey, SybevexSocialRuntime.ProfileTagImage> images,
			boolean selectedOnly) {
		// Starts from the bytes of images already chosen, so both passes share one budget.
		long bytes = images.values().stream()
				.mapToLong(tag -> SybevexProfileTagTextureCache.decodedBytes(tag.frameCount()))
				.sum();
		for (SybevexSocialRuntime.Profile profile : profiles) {
			for (SybevexSocialRuntime.ProfileTag tag : profile.profileTags()) {
				SybevexSocialRuntime.ProfileTagImage image = tag.image();
				if (image == null || (selectedOnly && !tag.selected())) continue;
				TagKey key = TagKey.from(image);
				// An image with the same hash, frame count and tick rate as one already chosen is
				// counted only once.
				if (images.containsKey(key)) continue;
				long imageBytes = SybevexProfileTagTextureCache.decodedBytes(image.frameCount());
				// Caps images at 256 and 67108864 bytes (64 MiB); as with banners, an image that
				// does not fit is skipped and later ones are still tried.
				if (images.size() >= 256
						|| bytes + imageBytes > 67108864L) continue;
				images.put(key, image);
				bytes += imageBytes;
			}
		}
	}

	private static void runOnClient(class_310 minecraft, Runnable action) {
		// Runs the action inline when method_18854 is true; otherwise it is queued through
		// execute.
		if (minecraft.method_18854()) action.run();
		else minecraft.execute(action);
	}

	/// Immutable ordered subset of assets that will be materialized on the client.
	record AssetPlan(List<SybevexSocialRuntime.ProfileTagImage> tagImages,
			List<SybevexSocialRuntime.Profile> bannerProfiles) {
		/**
		 * Used by reload when no snapshot is stored.
		 */
		private static final AssetPlan EMPTY =
				new AssetPlan(List.of(), List.of());

		/**
		 * The lists are copied, so the plan cannot change after it is made, even though plan
		 * passes a mutable ArrayList of banners.
		 */
		AssetPlan {
			tagImages = List.copyOf(tagImages);
			bannerProfiles = List.copyOf(bannerProfiles);
		}
	}

	/**
	 * Identity used to merge tag images; the same hash with different frame timing stays a
	 * separate entry.
	 */
	private record TagKey(String sha256, int frameCount, int ticksPerFrame) {
		static TagKey from(SybevexSocialRuntime.ProfileTagImage image) {
			return new TagKey(image.sha256(), image.frameCount(), image.ticksPerFrame());
		}
	}
}
