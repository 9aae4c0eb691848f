/*
 * Keeps profile badge images ready to draw as GPU textures. Requests wait in a pending queue, at
 * most four fetches run at once, and each fetched asset is checked and decoded on the thread that
 * completes it. The result is handed to install through minecraft.execute, which adds it to an
 * access-ordered resident map capped at 256 entries and a 64 MiB estimate. A generation counter
 * discards results that clear has outdated, and a failed key is skipped for 15 seconds. The list
 * form of preload replaces the wanted set and drops everything outside it; render queues a missing
 * badge and returns false until it is installed.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGuiTextureBlit;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Bounded client caches for verified, decoded, and GPU-resident profile badge images. */
final class SybevexProfileTagTextureCache implements AutoCloseable {
  /**
   * Frames are 64-pixel squares stacked vertically, so a decoded badge must measure 64 by 64 ×
   * frameCount.
   */
  static final int SOURCE_SIZE = 64;
  static final int MAX_ENTRIES = 256;
  /**
   * The byte estimate is 64 × 64 × 4 = 16384 bytes per frame, so a 16-frame badge counts 262144
   * bytes against this limit.
   */
  static final long MAX_RESIDENT_BYTES = 64L * 1024L * 1024L;
  private static final int MAX_IN_FLIGHT = 4;
  /**
   * 15 seconds in nanoseconds; it is added to System.nanoTime to give a deadline.
   */
  private static final long RETRY_NANOS = 15_000_000_000L;

  private final class_310 minecraft;
  /**
   * Access order is on, so each get in render moves the entry to the tail and eviction starts at
   * the least recently drawn badge.
   */
  private final LinkedHashMap<Key, Resident> residents = new LinkedHashMap<>(16, 0.75F, true);
  private final LinkedHashMap<Key, SybevexSocialRuntime.ProfileTagImage> pending = new LinkedHashMap<>();
  private final Map<Key, CompletableFuture<?>> inFlight = new ConcurrentHashMap<>();
  private final Map<Key, Long> retryAfter = new ConcurrentHashMap<>();
  private final Set<Key> desired = ConcurrentHashMap.newKeySet();
  /**
   * Incremented only by clear; install drops a result whose captured generation no longer matches.
   */
  private long generation;
  private long residentBytes;
  private volatile boolean closed;

  SybevexProfileTagTextureCache(class_310 minecraft) {
    this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
  }

  /**
   * putIfAbsent keeps the first image seen for each key. The wanted set is replaced before
   * retainDesired runs, so residents, pending entries, fetches and retry timers for keys outside
   * the new list are released first. Only then is each listed key requested.
   */
  void preload(List<SybevexSocialRuntime.ProfileTagImage> images) {
    if (closed) {
      return;
    }
    Map<Key, SybevexSocialRuntime.ProfileTagImage> required = new LinkedHashMap<>();
    for (SybevexSocialRuntime.ProfileTagImage image : images) {
      required.putIfAbsent(Key.from(image), image);
    }
    desired.clear();
    desired.addAll(required.keySet());
    retainDesired();
    required.forEach(this::request);
  }

  /**
   * Adds to the wanted set without clearing it, unlike the list form.
   */
  void preload(SybevexSocialRuntime.Profile profile) {
    if (profile == null || closed) {
      return;
    }
    for (SybevexSocialRuntime.ProfileTag tag : profile.profileTags()) {
      if (tag.image() != null) {
        request(Key.from(tag.image()), tag.image());
      }
    }
  }

  /**
   * Returns true only when the badge was drawn. On a miss it queues the image and returns false.
   */
  boolean render(
      class_332 graphics,
      SybevexSocialRuntime.ProfileTag tag,
      int left,
      int top,
      int size) {
    SybevexSocialRuntime.ProfileTagImage image = tag == null ? null : tag.image();
    if (image == null || size <= 0 || closed) {
      return false;
    }
    Key key = Key.from(image);
    Resident resident = residents.get(key);
    if (resident == null) {
      request(key, image);
      return false;
    }
    resident.blit(
        graphics,
        left,
        top,
        size,
        frameIndex(System.nanoTime(), image.frameCount(), image.ticksPerFrame()));
    return true;
  }

  /**
   * The key is marked wanted even when the method returns early, so a fetch already running is
   * still installed. A retry deadline of 0 means the key never failed.
   */
  private void request(Key key, SybevexSocialRuntime.ProfileTagImage image) {
    desired.add(key);
    if (residents.containsKey(key) || pending.containsKey(key) || inFlight.containsKey(key)
        || retryAfter.getOrDefault(key, 0L) > System.nanoTime()) {
      return;
    }
    pending.put(key, image);
    pump();
  }

  /**
   * Takes pending entries oldest first until four fetches are running. Entries whose key stopped
   * being wanted after it was queued are dropped without a fetch.
   */
  private void pump() {
    while (!closed && inFlight.size() < MAX_IN_FLIGHT && !pending.isEmpty()) {
      Iterator<Map.Entry<Key, SybevexSocialRuntime.ProfileTagImage>> entries = pending.entrySet().iterator();
      Map.Entry<Key, SybevexSocialRuntime.ProfileTagImage> entry = entries.next();
      entries.remove();
      if (!desired.contains(entry.getKey())) {
        continue;
      }
      start(entry.getKey(), entry.getValue());
    }
  }

  /**
   * If the fetch call throws at once, a retry deadline is set. No in-flight entry is added, so
   * pump keeps its slot for the next key.
   */
  private void start(Key key, SybevexSocialRuntime.ProfileTagImage image) {
    final long requestGeneration = generation;
    CompletableFuture<SybevexSocialRuntime.TagImageAsset> future;
    try {
      future = SybevexSocialRuntime.profileTagImage(image);
    } catch (RuntimeException failure) {
      retryAfter.put(key, System.nanoTime() + RETRY_NANOS);
      return;
    }
    // Keeps a single fetch per key; a duplicate future is cancelled straight away.
    if (inFlight.putIfAbsent(key, future) != null) {
      future.cancel(true);
      return;
    }
    future.whenComplete((asset, failure) -> {
      class_1011 decoded = null;
      if (failure == null) {
        try {
          decoded = decode(asset, image);
        } catch (IOException | RuntimeException invalid) {
          failure = invalid;
        }
      }
      final class_1011 completed = decoded;
      final Throwable completedFailure = failure;
      // Decoding runs in the completion callback, while any residents change is left to install,
      // which runs through minecraft.execute.
      minecraft.execute(() -> install(key, image, completed, completedFailure, future, requestGeneration));
    });
  }

  /**
   * The finally block always removes this fetch's entry and calls pump again, so a slot frees up
   * even when the result is discarded or fails.
   */
  private void install(
      Key key,
      SybevexSocialRuntime.ProfileTagImage image,
      class_1011 decoded,
      Throwable failure,
      CompletableFuture<?> future,
      long requestGeneration) {
    try {
      // Discards results from before a clear, for keys no longer wanted, or for keys already
      // resident. A cancelled future also reaches this point and is dropped here.
      if (closed || requestGeneration != generation || !desired.contains(key) || residents.containsKey(key)) {
        return;
      }
      if (failure != null || decoded == null) {
        retryAfter.put(key, System.nanoTime() + RETRY_NANOS);
        return;
      }
      class_1043 texture = new NativeDynamicTexture(
          () -> "Sybevex profile badge " + image.sha256(),
          decoded);
      // The texture now owns the image; nulling it stops the finally block from closing it.
      decoded = null;
      Resident resident = new Resident(texture, image.frameCount());
      residents.put(key, resident);
      residentBytes += decodedBytes(image.frameCount());
      retryAfter.remove(key);
      evictToBounds();
    } finally {
      if (decoded != null) {
        decoded.close();
      }
      // The two-argument remove only takes out this exact future, so a newer fetch for the same
      // key keeps its entry.
      inFlight.remove(key, future);
      pump();
    }
  }

  /**
   * Rejects assets whose hash differs from the metadata. The decoded image is closed before
   * throwing when its size does not match the frame count.
   */
  static class_1011 decode(
      SybevexSocialRuntime.TagImageAsset asset, SybevexSocialRuntime.ProfileTagImage metadata)
      throws IOException {
    if (!metadata.sha256().equals(asset.sha256())) {
      throw new IOException("Profile badge identity does not match its metadata");
    }
    class_1011 image = class_1011.method_49277(asset.bytes());
    if (image.method_4307() != SOURCE_SIZE
        || image.method_4323() != SOURCE_SIZE * metadata.frameCount()) {
      image.close();
      throw new IOException("Profile badge decoded to unexpected dimensions");
    }
    return image;
  }

  /** Select a stable frame from a monotonic clock at Minecraft's 20 Hz tick resolution. */
  static int frameIndex(long nanoTime, int frameCount, int ticksPerFrame) {
    // One tick is 50 ms. For example nanoTime 1_000_000_000 gives 20 ticks; with ticksPerFrame 4
    // that is step 5, and with frameCount 3 the frame is 2. floorMod keeps the index non-negative.
    long ticks = Math.floorDiv(nanoTime, 50_000_000L);
    return Math.floorMod(Math.floorDiv(ticks, ticksPerFrame), frameCount);
  }

  static long decodedBytes(int frameCount) {
    // multiplyExact throws ArithmeticException instead of wrapping on overflow.
    return Math.multiplyExact((long) SOURCE_SIZE * SOURCE_SIZE * 4L, frameCount);
  }

  /**
   * Evicts from the least recently drawn end. The byte limit does not apply once one entry is
   * left, so a single oversized badge stays. Evicted keys also leave the wanted set.
   */
  private void evictToBounds() {
    Iterator<Map.Entry<Key, Resident>> entries = residents.entrySet().iterator();
    while (entries.hasNext()
        && (residents.size() > MAX_ENTRIES
            || residentBytes > MAX_RESIDENT_BYTES && residents.size() > 1)) {
      Map.Entry<Key, Resident> eldest = entries.next();
      entries.remove();
      desired.remove(eldest.getKey());
      residentBytes -= decodedBytes(eldest.getKey().frameCount());
      eldest.getValue().close();
    }
  }

  /**
   * Closes residents, cancels fetches and drops pending entries and retry timers for every key
   * outside the wanted set.
   */
  private void retainDesired() {
    Iterator<Map.Entry<Key, Resident>> residentEntries = residents.entrySet().iterator();
    while (residentEntries.hasNext()) {
      Map.Entry<Key, Resident> entry = residentEntries.next();
      if (desired.contains(entry.getKey())) {
        continue;
      }
      residentEntries.remove();
      residentBytes -= decodedBytes(entry.getKey().frameCount());
      entry.getValue().close();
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

  void clear() {
    // The generation is bumped first, so completions already queued through minecraft.execute are
    // ignored in install.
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
    // The flag is set before clear runs, so request, pump and install stop doing work from here
    // on.
    closed = true;
    clear();
  }

  /**
   * The frame count and timing are part of the key, so the same hash with different metadata gets
   * its own entry.
   */
  private record Key(String sha256, int frameCount, int ticksPerFrame) {
    static Key from(SybevexSocialRuntime.ProfileTagImage image) {
      return new Key(image.sha256(), image.frameCount(), image.ticksPerFrame());
    }
  }

  private record Resident(class_1043 texture, int frameCount) {
    /**
     * The texture coordinates are inset by half a texel. For frame 1 of 3 the height is 192 and v
     * runs from 64.5/192 to 127.5/192, so linear filtering does not sample the next frame.
     */
    void blit(class_332 graphics, int left, int top, int size, int frame) {
      float height = SOURCE_SIZE * frameCount;
      NativeGuiTextureBlit.blit(
          graphics,
          texture.method_4624(),
          NativeTextureFilter.LINEAR,
          left,
          top,
          left + size,
          top + size,
          0.5F / SOURCE_SIZE,
          (SOURCE_SIZE - 0.5F) / SOURCE_SIZE,
          (frame * SOURCE_SIZE + 0.5F) / height,
          ((frame + 1) * SOURCE_SIZE - 0.5F) / height);
    }

    void close() {
      texture.close();
    }
  }
}
