/*
 * Caches banner textures keyed by user id plus banner hash, bounded by entry count and estimated
 * bytes and evicted in least-recently-used order. request queues a profile, pump starts at most
 * four downloads, start decodes when a download finishes, and complete, posted through
 * minecraft.execute, creates the texture, records its bytes and evicts down to the bounds. desired
 * is the set of keys still wanted: loads for keys outside it are dropped, and preload with a list
 * replaces it. clear bumps generation so completions queued before it are ignored, and failed keys
 * wait 15 seconds before they are requested again.
 */
package dev.sybevex.editor.minecraft;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/// Loads and decodes profile banners as their downloads complete and uploads them on the client
/// thread. Residency is bounded by entry count and decoded texture bytes; loads are limited to a
/// fixed number in flight and failures are retried only after a back-off.
final class SybevexProfileBannerTextureCache implements AutoCloseable {
    /**
     * The byte limit is 128 MiB, counted with the decodedBytes estimate rather than measured
     * texture sizes.
     */
    static final int MAX_ENTRIES = 201;
    static final long MAX_RESIDENT_BYTES = 128L * 1024L * 1024L;
    private static final int MAX_IN_FLIGHT = 4;
    private static final long RETRY_NANOS = 15_000_000_000L;

    private final class_310 minecraft;
    /**
     * Access order is on, so get and put move an entry to the end and iteration starts at the
     * least recently used entry, which evictToBounds relies on; containsKey does not change the
     * order.
     */
    private final LinkedHashMap<Key, Resident> residents = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Insertion order makes pump start the oldest request first.
     */
    private final LinkedHashMap<Key, SybevexSocialRuntime.Profile> pending = new LinkedHashMap<>();
    private final Map<Key, CompletableFuture<?>> inFlight = new ConcurrentHashMap<>();
    private final Map<Key, Long> retryAfter = new ConcurrentHashMap<>();
    private final Set<Key> desired = ConcurrentHashMap.newKeySet();
    /**
     * Compared in complete against the value captured when a download starts.
     */
    private long generation;
    private long residentBytes;
    private boolean closed;

    SybevexProfileBannerTextureCache(class_310 minecraft) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
    }

    /**
     * The list becomes the whole desired set: other keys lose their residents, pending entries,
     * in-flight downloads and retry deadlines. Duplicate keys keep their first profile, and
     * profiles without a banner are skipped.
     */
    void preload(List<SybevexSocialRuntime.Profile> profiles) {
        if (closed) {
            return;
        }
        Map<Key, SybevexSocialRuntime.Profile> required = new LinkedHashMap<>();
        for (SybevexSocialRuntime.Profile profile : profiles) {
            Key key = Key.from(profile);
            if (key != null) {
                required.putIfAbsent(key, profile);
            }
        }
        desired.clear();
        desired.addAll(required.keySet());
        retainDesired();
        required.values().forEach(this::request);
    }

    /**
     * Adds one key without removing any others from the desired set.
     */
    void preload(SybevexSocialRuntime.Profile profile) {
        request(profile);
    }

    /**
     * Returns null until the banner is resident and starts a load meanwhile; a hit also marks the
     * entry as most recently used.
     */
    SybevexProfileBannerTexture texture(SybevexSocialRuntime.Profile profile) {
        Key key = Key.from(profile);
        if (key == null || closed) {
            return null;
        }
        Resident resident = residents.get(key);
        if (resident != null) {
            return resident.texture();
        }
        request(profile);
        return null;
    }

    boolean loading(SybevexSocialRuntime.Profile profile) {
        Key key = Key.from(profile);
        return key != null && (pending.containsKey(key) || inFlight.containsKey(key));
    }

    boolean failed(SybevexSocialRuntime.Profile profile) {
        Key key = Key.from(profile);
        // True only while the back-off deadline is still ahead; after it passes this returns false
        // even if the entry remains.
        return key != null && retryAfter.getOrDefault(key, 0L) > System.nanoTime();
    }

    private void request(SybevexSocialRuntime.Profile profile) {
        Key key = Key.from(profile);
        if (key == null || closed || residents.containsKey(key)) {
            return;
        }
        // The key is added before the checks below, so a load that is already pending or in flight
        // stays wanted, since both pump and complete require the key in desired.
        desired.add(key);
        if (pending.containsKey(key) || inFlight.containsKey(key) || retryAfter.getOrDefault(key, 0L) > System.nanoTime()) {
            return;
        }
        pending.put(key, profile);
        pump();
    }

    private void pump() {
        while (!closed && inFlight.size() < MAX_IN_FLIGHT && !pending.isEmpty()) {
            var entries = pending.entrySet().iterator();
            var entry = entries.next();
            entries.remove();
            // Entries no longer desired are dropped here without starting.
            if (!desired.contains(entry.getKey())) {
                continue;
            }
            start(entry.getKey(), entry.getValue());
        }
    }

    private void start(Key key, SybevexSocialRuntime.Profile profile) {
        long requestGeneration = generation;
        CompletableFuture<SybevexSocialRuntime.BannerImage> future;
        try {
            future = SybevexSocialRuntime.profileBanner(profile);
        } catch (RuntimeException failure) {
            retryAfter.put(key, System.nanoTime() + RETRY_NANOS);
            return;
        }
        // If a download for this key is already registered, the new future is cancelled and the
        // existing one is kept.
        if (inFlight.putIfAbsent(key, future) != null) {
            future.cancel(true);
            return;
        }
        future.whenComplete((asset, failure) -> {
            // Decode here so the client thread only has to upload the finished image.
            SybevexProfileBannerTexture.Decoded decoded = null;
            // Download errors and decode errors follow the same failure path.
            Throwable completedFailure = failure;
            if (completedFailure == null) {
                try {
                    decoded = SybevexProfileBannerTexture.decode(asset, profile.profileBanner());
                } catch (IOException | RuntimeException invalid) {
                    completedFailure = invalid;
                }
            }
            SybevexProfileBannerTexture.Decoded completed = decoded;
            Throwable finalFailure = completedFailure;
            minecraft.execute(() -> complete(key, profile, completed, finalFailure, future, requestGeneration));
        });
    }

    private void complete(
            Key key,
            SybevexSocialRuntime.Profile profile,
            SybevexProfileBannerTexture.Decoded decoded,
            Throwable failure,
            CompletableFuture<?> future,
            long requestGeneration
    ) {
        try {
            // Stale results are dropped, but the finally block still closes the image, clears the
            // in-flight entry and pumps.
            if (closed || generation != requestGeneration || !desired.contains(key)) {
                return;
            }
            if (failure != null || decoded == null) {
                retryAfter.put(key, System.nanoTime() + RETRY_NANOS);
                return;
            }
            // After create takes the image, closing the holder does nothing, so the second close
            // in finally is harmless.
            try (var owned = decoded) {
                var texture = SybevexProfileBannerTexture.create(minecraft, profile.userId(), decoded);
                // Bytes come from the metadata frame count, which decode already matched against
                // the image height.
                var resident = new Resident(texture, decodedBytes(profile.profileBanner().frameCount()));
                var replaced = residents.put(key, resident);
                if (replaced != null) {
                    residentBytes -= replaced.bytes();
                    replaced.close();
                }
                residentBytes += resident.bytes();
                retryAfter.remove(key);
                evictToBounds();
            } catch (RuntimeException invalid) {
                retryAfter.put(key, System.nanoTime() + RETRY_NANOS);
            }
        } finally {
            if (decoded != null) {
                decoded.close();
            }
            // The two-argument remove drops the entry only if it still maps to this future, so a
            // newer download for the same key stays tracked.
            inFlight.remove(key, future);
            // A freed slot lets the next pending request start.
            pump();
        }
    }

    private void retainDesired() {
        var residentsIterator = residents.entrySet().iterator();
        while (residentsIterator.hasNext()) {
            var entry = residentsIterator.next();
            if (!desired.contains(entry.getKey())) {
                residentsIterator.remove();
                residentBytes -= entry.getValue().bytes();
                entry.getValue().close();
            }
        }
        inFlight.entrySet().removeIf(entry -> {
            if (desired.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().cancel(true);
            return true;
        });
        pending.keySet().retainAll(desired);
        retryAfter.keySet().retainAll(desired);
    }

    /**
     * Evicts from the least recently used end. The byte bound stops at one resident, so a single
     * banner over the limit stays. Evicted keys also leave desired until they are requested again.
     */
    private void evictToBounds() {
        var entries = residents.entrySet().iterator();
        while (entries.hasNext()
                && (residents.size() > MAX_ENTRIES
                || residentBytes > MAX_RESIDENT_BYTES && residents.size() > 1)) {
            var eldest = entries.next();
            entries.remove();
            desired.remove(eldest.getKey());
            residentBytes -= eldest.getValue().bytes();
            eldest.getValue().close();
        }
    }

    /**
     * One frame is 720*180 + 336*110 = 166560 pixels, or 666240 bytes at 4 each. A 3-frame banner
     * is 1998720 bytes, so about 67 of them fit under 128 MiB. multiplyExact throws on overflow.
     */
    static long decodedBytes(int frameCount) {
        // Full banner frame plus the rounded mini frame.
        long pixelsPerFrame = (long) SybevexProfileBannerTexture.WIDTH * SybevexProfileBannerTexture.FRAME_HEIGHT
                + (long) SybevexProfileBannerTexture.MINI_WIDTH * SybevexProfileBannerTexture.MINI_FRAME_HEIGHT;
        return Math.multiplyExact(Math.multiplyExact(pixelsPerFrame, 4L), frameCount);
    }

    void clear() {
        // closed is left unchanged, so the cache stays usable after clear, and the generation bump
        // makes completions already queued return early.
        generation++;
        inFlight.values().forEach(future -> future.cancel(true));
        inFlight.clear();
        pending.clear();
        retryAfter.clear();
        desired.clear();
        residents.values().forEach(Resident::close);
        residents.clear();
        residentBytes = 0L;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before clear so later requests and queued completions return early.
        closed = true;
        clear();
    }

    /**
     * The hash is part of the key, so a user's new banner is a separate entry, and the old one
     * leaves through retainDesired or eviction.
     */
    private record Key(String userId, String sha256) {
        static Key from(SybevexSocialRuntime.Profile profile) {
            if (profile == null || profile.profileBanner() == null) {
                return null;
            }
            return new Key(profile.userId(), profile.profileBanner().sha256());
        }
    }

    private record Resident(SybevexProfileBannerTexture texture, long bytes) {
        void close() {
            texture.close();
        }
    }
}
