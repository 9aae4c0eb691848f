/*
 * Caches thumbnails by path under a total byteSize budget and shares one in-flight load per path.
 * load checks resident entries first, then pending loads, and only then starts the supplied
 * loader; at most 128 distinct loads may be pending. When a load finishes, a 64-digit lowercase
 * hex "?v=" suffix must equal the thumbnail's sha256, successes are stored, and least recently
 * used entries are evicted until the byte total is back under the limit. Callers always get a copy
 * of a future, so their own completion or cancellation cannot change the shared one.
 */
package dev.sybevex.editor.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Byte-bounded, least-recently-used thumbnail cache with capped request coalescing. */
final class WardrobeThumbnailCache {
    /**
     * Access order is enabled, so a get moves the path to the end and iteration starts at the
     * least recently used entry.
     */
    private final Map<String, SybevexWardrobeRuntime.Thumbnail> resident =
            new LinkedHashMap<>(16, 0.75F, true);
    private final Map<String, CompletableFuture<SybevexWardrobeRuntime.Thumbnail>> pending = new LinkedHashMap<>();
    private final int maximumBytes;
    /**
     * Sum of byteSize over resident entries; it changes only while the cache lock is held.
     */
    private int residentBytes;

    WardrobeThumbnailCache(int maximumBytes) { this.maximumBytes = maximumBytes; }

    synchronized CompletableFuture<SybevexWardrobeRuntime.Thumbnail> load(
            String path, Supplier<CompletableFuture<SybevexWardrobeRuntime.Thumbnail>> loader
    ) {
        SybevexWardrobeRuntime.Thumbnail cached = resident.get(path);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        CompletableFuture<SybevexWardrobeRuntime.Thumbnail> inFlight = pending.get(path);
        // Concurrent requests for one path share the same load; each caller receives its own copy.
        if (inFlight != null) return inFlight.copy();
        // Once 128 loads are pending, new paths fail at once, while cached and in-flight paths are
        // still served.
        if (pending.size() >= 128) {
            return CompletableFuture.failedFuture(new IllegalStateException("Too many thumbnail requests"));
        }
        CompletableFuture<SybevexWardrobeRuntime.Thumbnail> result = new CompletableFuture<>();
        // Registered before the loader runs, so a second request that arrives during loader.get()
        // joins this load instead of starting another.
        pending.put(path, result);
        try {
            Objects.requireNonNull(loader.get(), "thumbnail request").thenApply(value -> {
                // Example: for "a.png?v=" followed by 64 lowercase hex digits, those digits must
                // equal value.sha256(), otherwise the load fails. Suffixes of another length or
                // with uppercase letters are not checked.
                int version = path.indexOf("?v=");
                if (version >= 0 && path.substring(version + 3).matches("[0-9a-f]{64}")
                        && !path.substring(version + 3).equals(value.sha256())) {
                    throw new IllegalArgumentException("Thumbnail changed during download");
                }
                return value;
            }).whenComplete((value, error) -> {
                // The lock covers only the map updates; the result is completed afterwards,
                // outside it, so caller callbacks do not run while the cache is locked.
                synchronized (WardrobeThumbnailCache.this) {
                    pending.remove(path);
                    if (error == null && value != null) {
                        resident.put(path, value);
                        residentBytes += value.byteSize();
                        Iterator<Map.Entry<String, SybevexWardrobeRuntime.Thumbnail>> entries = resident.entrySet().iterator();
                        // The new entry is last in access order, so older entries go first.
                        // Example: limit 100 with A 40 and B 50 resident, adding C 30 gives 120,
                        // removing A leaves 80 and stops.
                        while (residentBytes > maximumBytes && entries.hasNext()) {
                            residentBytes -= entries.next().getValue().byteSize();
                            entries.remove();
                        }
                    }
                }
                if (error != null) result.completeExceptionally(error);
                else if (value == null) result.completeExceptionally(new IllegalArgumentException("Missing thumbnail"));
                else result.complete(value);
            });
        } catch (RuntimeException failure) {
            pending.remove(path);
            result.completeExceptionally(failure);
        }
        return result.copy();
    }
}
