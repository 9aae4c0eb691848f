/*
 * Keeps one shared animated cape texture per content hash, reference-counted through leases that
 * are handed out on the render thread. Each visibility call on a lease picks a target frame from
 * the playback time and a distance-based rate, then schedules at most one background decode for
 * that resource on a two-worker pool. The worker writes the pixels into the texture's image and
 * enqueues an upload. Each end-of-tick call drains due uploads within a per-tick byte budget, then
 * maintains every resource: idle ones are suspended, textures and decoders are freed, and closed
 * ones are marked disposed and pruned. A per-resource generation counter invalidates in-flight
 * decode work whenever a resource is suspended, closed, reloaded or failed.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.CapeAnimationMetadata;
import dev.sybevex.editor.core.CapePngStripDecoder;
import dev.sybevex.editor.core.ImportedTexture;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativePixels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Shares animated Cape textures by content hash across all leases.
 *
 * <p>Frames are decoded one at a time on background workers and uploaded on the render thread;
 * distance lowers the presentation rate, and far away resources stop animating.</p>
 */
public final class CapeAnimationTextureManager {
    /**
     * Squared thresholds, so callers pass squared distance and no square root is needed;
     * presentationFps maps them to 16, 8 and 4 fps caps, and 0 beyond the last.
     */
    static final long NEAR_DISTANCE_SQUARED = 32 * 32;
    static final long MID_DISTANCE_SQUARED = 64 * 64;
    static final long FAR_DISTANCE_SQUARED = 128 * 128;
    /**
     * If markVisible has not been called for 0.75 s, maintain suspends the resource and resets its
     * playback clock.
     */
    static final long VISIBILITY_GRACE_NANOS = 750_000_000L;
    /**
     * After 15 s without visibility, maintain releases the resident texture even if leases are
     * still open.
     */
    static final long RESIDENT_IDLE_NANOS = 15_000_000_000L;
    /**
     * Both caps are charged the same frameBytes on each residency, so the two counters move
     * together.
     */
    static final long MAXIMUM_GPU_BYTES = 128L * 1024L * 1024L;
    static final long MAXIMUM_NATIVE_IMAGE_BYTES = 128L * 1024L * 1024L;
    /**
     * Per-tick upload budget; tick always takes the first due upload even when it alone exceeds
     * this.
     */
    static final long MAXIMUM_UPLOAD_BYTES_PER_TICK = 8L * 1024L * 1024L;
    private static final int MAXIMUM_DECODE_WORKERS = 2;
    /**
     * When more than this many decode tasks are waiting, the executor rejects new ones, and submit
     * then clears workerScheduled.
     */
    private static final int MAXIMUM_QUEUED_DECODES = 16;
    private static final int MAXIMUM_QUEUED_UPLOADS = 16;
    /**
     * The manager id goes into every texture id, so a manager created after clear() never reuses
     * the previous manager's ids.
     */
    private static final AtomicInteger NEXT_MANAGER_ID = new AtomicInteger();
    private static final System.Logger LOGGER =
            System.getLogger(CapeAnimationTextureManager.class.getName());

    /**
     * Guarded by the class monitor; read by the static tick, clear and suspend entry points.
     */
    private static CapeAnimationTextureManager instance;

    private final class_310 minecraft;
    private final class_1060 textureManager;
    private final int managerId;
    private final ThreadPoolExecutor decoderExecutor;
    /**
     * Keyed by content hash and guarded by this manager's monitor; disposed entries are pruned by
     * removeDisposed.
     */
    private final Map<ContentHash, Resource> resources = new LinkedHashMap<>();
    /**
     * Earliest presentAfterNanos comes first, then higher priority, then earlier readyNanos. For
     * example, two uploads due at the same time with priorities 16 and 4 go out with the 16 first.
     */
    private final PriorityQueue<Upload> uploads =
            new PriorityQueue<>(Comparator
                    .comparingLong(Upload::presentAfterNanos)
                    .thenComparing(Comparator.comparingInt(Upload::priority).reversed())
                    .thenComparingLong(Upload::readyNanos));

    /**
     * The counters are bumped from decode workers and from the render thread without the manager
     * lock, so they are atomics; telemetry reads them.
     */
    private final AtomicLong decodedBytes = new AtomicLong();
    private final AtomicLong decodeNanos = new AtomicLong();
    private final AtomicLong uploadBytes = new AtomicLong();
    private final AtomicLong uploadCalls = new AtomicLong();
    private final AtomicLong coalescedFrames = new AtomicLong();
    private final AtomicLong rejectedDecodes = new AtomicLong();
    private final AtomicLong rejectedUploads = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    /**
     * Guarded by this; raised in makeResident before a texture is created and lowered in
     * residentReleased.
     */
    private long residentGpuBytes;
    private long residentNativeImageBytes;
    /**
     * Once set, acquire throws, while makeResident and enqueueUpload refuse; it is never reset,
     * because clear() drops the whole manager.
     */
    private boolean stopping;

    private CapeAnimationTextureManager(class_310 minecraft) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.textureManager = minecraft.method_1531();
        this.managerId = NEXT_MANAGER_ID.getAndIncrement();
        // Fixed pool of two threads behind a bounded queue; AbortPolicy throws
        // RejectedExecutionException when the queue is full or the pool is shut down, and submit
        // handles that.
        this.decoderExecutor = new ThreadPoolExecutor(
                MAXIMUM_DECODE_WORKERS,
                MAXIMUM_DECODE_WORKERS,
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(MAXIMUM_QUEUED_DECODES),
                new CapeThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
        // Core threads also time out after 30 s idle, so no decode threads linger when nothing
        // animates.
        this.decoderExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Lazily creates the singleton; it must be first reached on the render thread.
     */
    public static synchronized CapeAnimationTextureManager instance() {
        RenderSystem.assertOnRenderThread();
        if (instance == null) {
            instance = new CapeAnimationTextureManager(class_310.method_1551());
        }
        return instance;
    }

    /**
     * Reads the instance under the class lock but ticks outside it, so texture work never holds
     * the class monitor; the argument is unused.
     */
    public static void onEndClientTick(class_310 ignored) {
        final CapeAnimationTextureManager current;
        synchronized (CapeAnimationTextureManager.class) {
            current = instance;
        }
        if (current != null) {
            current.tick();
        }
    }

    /**
     * Detaches the instance first, so a later instance() builds a fresh manager, then shuts the
     * old one down outside the lock; it must run on the render thread because shutdown asserts it.
     */
    public static void clear() {
        final CapeAnimationTextureManager current;
        synchronized (CapeAnimationTextureManager.class) {
            current = instance;
            instance = null;
        }
        if (current != null) {
            current.shutdown();
        }
    }

    /** Releases the resident textures of all resources ahead of a resource reload. */
    public static void suspendAll() {
        final CapeAnimationTextureManager current;
        synchronized (CapeAnimationTextureManager.class) {
            current = instance;
        }
        if (current != null) {
            // Resources stay in the map and leases stay valid; markVisible returns null until
            // maintain finishes the release and clears releaseWhenIdle, after which the texture
            // can become resident again.
            current.releaseForReload();
        }
    }

    /** Retains the shared resource for the source and returns a lease that releases it on close. */
    public Lease acquire(ImportedTexture source) {
        RenderSystem.assertOnRenderThread();
        final ImportedTexture checked = Objects.requireNonNull(source, "source");
        // Only animated sources are accepted, because Resource reads width, frame height and frame
        // count from this metadata.
        if (checked.capeAnimation() == null) {
            throw new IllegalArgumentException("Animated Cape manager requires Cape metadata");
        }

        Resource resource;
        synchronized (this) {
            if (stopping) {
                throw new IllegalStateException("Cape manager is stopping");
            }
            resource = resources.get(checked.hash());
            // A disposed resource refuses retain, so it is replaced by a fresh one under the same
            // hash.
            if (resource != null && resource.disposed()) {
                resources.remove(checked.hash());
                resource = null;
            }
            if (resource == null) {
                resource = new Resource(this, checked, managerId);
                resources.put(checked.hash(), resource);
            } else {
                // A second source with the same hash must carry equal metadata and encoded size;
                // otherwise this throws and the existing resource is left untouched.
                resource.validate(checked);
            }
            // Retaining also clears closeRequested, which revives a resource whose last lease
            // closed but which is not disposed yet.
            resource.retain();
        }
        return new Lease(this, resource);
    }

    /**
     * Drops one reference; at zero, close is requested and maintain tries to free the texture and
     * decoder at once. If a decode or upload is still in flight, disposal waits for a later
     * maintain.
     */
    private void release(Resource resource) {
        RenderSystem.assertOnRenderThread();
        resource.releaseReference();
        resource.maintain(System.nanoTime());
        removeDisposed();
    }

    /**
     * Reserves the frame's bytes under the manager lock before creating the texture. For example,
     * with 120 MiB resident and a 16 MiB frame, 136 MiB exceeds the 128 MiB cap, so this returns
     * false and markVisible backs off for one second.
     */
    private boolean makeResident(Resource resource) {
        RenderSystem.assertOnRenderThread();
        final long bytes = resource.frameBytes();

        synchronized (this) {
            if (stopping) {
                return false;
            }
            if (residentGpuBytes + bytes > MAXIMUM_GPU_BYTES
                    || residentNativeImageBytes + bytes > MAXIMUM_NATIVE_IMAGE_BYTES) {
                return false;
            }
            residentGpuBytes += bytes;
            residentNativeImageBytes += bytes;
        }

        // If createTexture throws, the finally block returns the reservation so the counters don't
        // drift.
        boolean created = false;
        try {
            resource.createTexture(textureManager);
            created = true;
            return true;
        } finally {
            if (!created) {
                residentReleased(bytes);
            }
        }
    }

    /**
     * Lowers both counters; if either goes negative, both are clamped to zero before throwing, so
     * later reservations still see non-negative totals.
     */
    private void residentReleased(long bytes) {
        synchronized (this) {
            residentGpuBytes -= bytes;
            residentNativeImageBytes -= bytes;
            if (residentGpuBytes < 0L || residentNativeImageBytes < 0L) {
                residentGpuBytes = Math.max(0L, residentGpuBytes);
                residentNativeImageBytes = Math.max(0L, residentNativeImageBytes);
                throw new IllegalStateException("Cape resident-byte accounting underflowed");
            }
        }
    }

    /**
     * Runs decodePendingFrame on a worker; on rejection the count goes up and workerScheduled is
     * cleared, so a later markVisible or upload can schedule again.
     */
    private void submit(Resource resource) {
        try {
            decoderExecutor.execute(resource::decodePendingFrame);
        } catch (RejectedExecutionException exception) {
            rejectedDecodes.incrementAndGet();
            resource.decodeRejected();
        }
    }

    /**
     * Called from a decode worker. It freezes priority, timing and size into an immutable Upload,
     * so later changes to the resource can't reorder the heap. On false the caller clears
     * uploadPending and the frame is not uploaded.
     */
    private boolean enqueueUpload(Resource resource) {
        synchronized (this) {
            if (stopping || uploads.size() >= MAXIMUM_QUEUED_UPLOADS) {
                rejectedUploads.incrementAndGet();
                return false;
            }
            uploads.add(new Upload(
                    resource,
                    resource.priority(),
                    resource.readyNanos(),
                    resource.readyPresentationNanos(),
                    resource.frameBytes()));
            return true;
        }
    }

    /**
     * Drains due uploads in heap order within the byte budget, uploads them outside the manager
     * lock, then maintains every resource. For example, three due 3 MiB uploads: the first two are
     * taken (6 MiB); the third would make 9 MiB, above 8 MiB, so it waits for the next tick.
     */
    private void tick() {
        RenderSystem.assertOnRenderThread();
        final long now = System.nanoTime();
        final List<Resource> batch = new ArrayList<>();
        long bytes = 0L;
        synchronized (this) {
            while (!uploads.isEmpty()) {
                final Upload next = uploads.peek();
                // The heap orders by presentAfterNanos first, so once the head isn't due, no later
                // entry is due either.
                if (next.presentAfterNanos() > now) {
                    break;
                }
                final long nextBytes = next.bytes();
                // The empty-batch check lets a single oversized frame through rather than stalling
                // it forever.
                if (!batch.isEmpty()
                        && bytes + nextBytes > MAXIMUM_UPLOAD_BYTES_PER_TICK) {
                    break;
                }
                uploads.remove();
                batch.add(next.resource());
                bytes += nextBytes;
            }
        }
        // Upload outside the manager lock; uploadReadyFrame takes the resource lock and may call
        // back into submit.
        for (final Resource resource : batch) {
            resource.uploadReadyFrame(now);
        }
        for (final Resource resource : snapshotResources()) {
            resource.maintain(now);
        }
        removeDisposed();
    }

    /**
     * Copies the values so maintenance and uploads can run without holding the manager lock.
     */
    private List<Resource> snapshotResources() {
        synchronized (this) {
            return List.copyOf(resources.values());
        }
    }

    private void removeDisposed() {
        synchronized (this) {
            resources.values().removeIf(Resource::disposed);
        }
    }

    /**
     * Used from worker threads and from fail(); maintain asserts the render thread, so the work
     * goes through minecraft.execute instead of running inline.
     */
    private void requestDeferredMaintenance(Resource resource) {
        minecraft.execute(() -> {
            resource.maintain(System.nanoTime());
            removeDisposed();
        });
    }

    /**
     * Idempotent through stopping. Queued uploads are dropped, workers are stopped, and each
     * resource is closed, has its pending flags cleared and is maintained. A resource whose worker
     * is still running finishes through that worker's deferred maintenance.
     */
    private void shutdown() {
        RenderSystem.assertOnRenderThread();
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
            uploads.clear();
        }
        // Queued decode tasks are discarded and running ones are interrupted; decodePendingFrame
        // turns the interrupt into a cancellation.
        decoderExecutor.shutdownNow();
        for (final Resource resource : snapshotResources()) {
            resource.requestClose();
            resource.cancelQueuedWork();
            resource.maintain(System.nanoTime());
        }
        removeDisposed();
    }

    private void releaseForReload() {
        RenderSystem.assertOnRenderThread();
        for (final Resource resource : snapshotResources()) {
            resource.releaseForReload();
        }
    }

    /**
     * Manager totals are read under the manager lock; per-resource references and buffer sizes are
     * read through each resource's own lock.
     */
    public Telemetry telemetry() {
        synchronized (this) {
            final int references = resources.values().stream()
                    .mapToInt(Resource::references)
                    .sum();
            final long decoderBufferBytes = resources.values().stream()
                    .mapToLong(Resource::decoderBufferBytes)
                    .sum();
            return new Telemetry(
                    resources.size(),
                    references,
                    residentNativeImageBytes,
                    decoderBufferBytes,
                    residentGpuBytes,
                    decoderExecutor.getActiveCount(),
                    decoderExecutor.getQueue().size(),
                    uploads.size(),
                    decodedBytes.get(),
                    decodeNanos.get(),
                    uploadBytes.get(),
                    uploadCalls.get(),
                    coalescedFrames.get(),
                    rejectedDecodes.get(),
                    rejectedUploads.get(),
                    failures.get());
        }
    }

    /**
     * The source rate is clamped to 1..16, then capped by distance band. For example,
     * distanceSquared 2500 with sourceFps 12 gives 8, and 20000 gives 0, which freezes the
     * animation on frame 0.
     */
    static int presentationFps(double distanceSquared, int sourceFps) {
        final int cappedSource = Math.max(1, Math.min(16, sourceFps));
        if (distanceSquared <= NEAR_DISTANCE_SQUARED) {
            return cappedSource;
        }
        if (distanceSquared <= MID_DISTANCE_SQUARED) {
            return Math.min(8, cappedSource);
        }
        if (distanceSquared <= FAR_DISTANCE_SQUARED) {
            return Math.min(4, cappedSource);
        }
        return 0;
    }

    /** Selects the frame for a playback time using integer arithmetic only. */
    static int frameAt(long nowNanos, CapeAnimationMetadata animation) {
        final long seconds = Math.floorDiv(nowNanos, 1_000_000_000L);
        final long nanos = Math.floorMod(nowNanos, 1_000_000_000L);
        // Reducing seconds modulo frameCount before multiplying leaves the final index unchanged.
        // For example, fps 10, 25 frames, 3.25 s: 3 × 10 = 30, plus 0.25 × 10 = 2, so 32 % 25 = 7.
        final long wholeFrames = Math.floorMod(seconds, animation.frameCount())
                * animation.framesPerSecond();
        final long fractionalFrames = nanos
                * animation.framesPerSecond()
                / 1_000_000_000L;
        return (int) ((wholeFrames + fractionalFrames) % animation.frameCount());
    }

    /**
     * Looks for any non-zero alpha in rows 0..22·scale and columns 22..46·scale of the frame, with
     * rows width × 4 bytes apart. For example, width 128 gives scale 2 and scans x 44..91, y
     * 0..43; a width below 64 gives scale 0 and always returns false.
     */
    static boolean hasVisibleElytraPixels(
            byte[] rgba,
            CapeAnimationMetadata animation) {
        final int scale = animation.width() / 64;
        final int minimumX = 22 * scale;
        final int maximumX = 46 * scale;
        final int maximumY = 22 * scale;
        final int rowBytes = animation.width() * 4;
        for (int y = 0; y < maximumY; y++) {
            for (int x = minimumX; x < maximumX; x++) {
                if (Byte.toUnsignedInt(rgba[y * rowBytes + x * 4 + 3]) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Frame for the given presentation time; 0 while paused or before playback has started. */
    static int frameTarget(
            long now,
            long playbackStartedNanos,
            CapeAnimationMetadata animation,
            int presentationFps,
            int uploadedFrame) {
        // Zero fps, no uploaded frame or an unstarted clock all give frame 0; times before the
        // start clamp to zero elapsed.
        if (presentationFps == 0 || uploadedFrame < 0 || playbackStartedNanos <= 0L) {
            return 0;
        }
        return frameAt(Math.max(0L, now - playbackStartedNanos), animation);
    }

    /** Computes the next presentation time on the fixed interval grid after now. */
    static long nextPresentationAfter(
            long now,
            long previous,
            int presentationFps) {
        if (presentationFps <= 0) {
            return now;
        }
        // Integer interval, e.g. fps 8 gives 125,000,000 ns. The result is the first grid point
        // after now: with previous 1.0 s and now 1.3 s, 300 ms / 125 ms = 2, plus 1 gives 3, so
        // 1.375 s. If now is before previous, it is previous plus one interval; zero or negative
        // fps returns now.
        final long interval = 1_000_000_000L / presentationFps;
        final long baseline = previous <= 0L ? now : previous;
        final long elapsed = now - baseline;
        final long intervals = elapsed < 0L ? 1L : elapsed / interval + 1L;
        return baseline + intervals * interval;
    }

    /**
     * Point-in-time snapshot produced by telemetry().
     */
    public record Telemetry(
            int uniqueResources,
            int references,
            long nativeImageBytes,
            long decoderBufferBytes,
            long gpuBytes,
            int activeDecoders,
            int queuedDecodes,
            int queuedUploads,
            long decodedBytes,
            long decodeNanos,
            long uploadBytes,
            long uploadCalls,
            long coalescedFrames,
            long rejectedDecodes,
            long rejectedUploads,
            long failures) {}

    /**
     * One holder's handle on a shared resource; close is idempotent via compareAndSet, so a double
     * close releases only once. After close, markVisible returns null and the elytra check reports
     * false.
     */
    public static final class Lease implements AutoCloseable {
        private final CapeAnimationTextureManager owner;
        private final Resource resource;
        private final AtomicBoolean closed = new AtomicBoolean();

        private Lease(CapeAnimationTextureManager owner, Resource resource) {
            this.owner = owner;
            this.resource = resource;
        }

        /** Marks the resource visible at the given distance; null until a frame has been uploaded. */
        public class_2960 markVisible(double distanceSquared) {
            if (closed.get()) {
                return null;
            }
            // Must run on the render thread, because Resource.markVisible asserts it; a lease must
            // be marked at least every 0.75 s to keep animating.
            return resource.markVisible(distanceSquared, System.nanoTime());
        }

        /**
         * Reflects the last uploaded frame, not the one being decoded.
         */
        public boolean hasVisibleElytraPixels() {
            return !closed.get() && resource.hasVisibleElytraPixels();
        }

        @Override
        public void close() {
            // Release asserts the render thread, so a lease must be closed there.
            if (closed.compareAndSet(false, true)) {
                owner.release(resource);
            }
        }
    }

    /**
     * Immutable heap entry; priority is the presentation fps chosen at decode time, and higher
     * values win ties.
     */
    private record Upload(
            Resource resource,
            int priority,
            long readyNanos,
            long presentAfterNanos,
            long bytes) {}

    /**
     * Per-hash state guarded by its own monitor and touched by both the render thread and decode
     * workers. Decodes are scheduled only while workerScheduled and uploadPending are clear, and
     * the worker swaps one flag for the other, so at most one frame per resource is in flight.
     */
    private static final class Resource {
        private final CapeAnimationTextureManager owner;
        private final ImportedTexture source;
        private final CapeAnimationMetadata animation;
        private final ContentHash hash;
        /**
         * Includes the manager id and hash, so separate managers and separate capes get distinct
         * ids.
         */
        private final class_2960 textureId;

        /**
         * Opened lazily by ensureSession on a worker and closed by closeDecoderLocked once the
         * resource is inactive.
         */
        private CapePngStripDecoder decoder;
        private CapePngStripDecoder.Session session;
        /**
         * Non-null exactly while resident; its bytes are then counted in the manager's resident
         * totals.
         */
        private class_1043 texture;

        private int references;
        /**
         * Bumped on suspend, close, reload and failure; a worker compares it with its captured
         * value to drop stale results.
         */
        private int generation;
        /**
         * Frame indices use -1 for none: requestedFrame is the next decode target, readyFrame is
         * decoded and awaiting upload, and uploadedFrame is what the texture shows.
         */
        private int requestedFrame = -1;
        private int readyFrame = -1;
        private int uploadedFrame = -1;
        /**
         * The highest presentation fps observed within the current 50 ms window.
         */
        private int priority;
        private int selectedPresentationFps = -1;
        private long readyNanos;
        private long readyPresentationNanos;
        private long requestedPresentationNanos;
        private long lastVisibleNanos;
        private long nextPresentationNanos;
        private long playbackStartedNanos;
        /**
         * Back-off deadline after makeResident refused; zero once a texture exists.
         */
        private long nextResidentAttemptNanos;
        private long priorityWindowNanos;
        /**
         * Set to one frame's size while a decoder session is open; reported in telemetry.
         */
        private long decoderBufferBytes;
        private boolean readyElytra;
        private boolean uploadedElytra;
        private boolean workerScheduled;
        private boolean workerRunning;
        private boolean uploadPending;
        private boolean suspended;
        private boolean closeRequested;
        private boolean releaseWhenIdle;
        private boolean disposed;
        private boolean failed;

        private Resource(CapeAnimationTextureManager owner, ImportedTexture source, int managerId) {
            this.owner = owner;
            this.source = source;
            this.animation = source.capeAnimation();
            this.hash = source.hash();
            this.textureId = SybevexResourceIds.id(
                    "dynamic/cape/" + managerId + "/" + hash.hex());
        }

        /**
         * The conflicting-metadata case throws without changing any state.
         */
        private synchronized void validate(ImportedTexture candidate) {
            if (!hash.equals(candidate.hash())
                    || !animation.equals(candidate.capeAnimation())
                    || source.encodedBytes() != candidate.encodedBytes()) {
                throw new IllegalArgumentException("Cape hash resolved to conflicting metadata");
            }
        }

        private synchronized void retain() {
            if (disposed) {
                throw new IllegalStateException("Cape resource is disposed");
            }
            references++;
            closeRequested = false;
        }

        /**
         * Throws on underflow; at zero the close request happens under the same lock as the
         * decrement.
         */
        private synchronized void releaseReference() {
            if (references <= 0) {
                throw new IllegalStateException("Cape reference count underflowed");
            }
            references--;
            if (references == 0) {
                requestCloseLocked();
            }
        }

        private class_2960 markVisible(double distanceSquared, long now) {
            RenderSystem.assertOnRenderThread();
            synchronized (this) {
                // Closed, failed or reload-pending resources hand out no texture id.
                if (disposed || closeRequested || failed || releaseWhenIdle) {
                    return null;
                }
                // While backing off after a refused residency, no texture is attempted until a
                // second has passed.
                if (texture == null && now < nextResidentAttemptNanos) {
                    return null;
                }
            }

            // Both calls run outside this resource's lock: makeResident locks the manager, and
            // createTexture locks this resource itself.
            if (!resident() && !owner.makeResident(this)) {
                synchronized (this) {
                    nextResidentAttemptNanos = now + 1_000_000_000L;
                }
                return null;
            }

            final boolean schedule;
            synchronized (this) {
                // State is rechecked because it could change while unlocked.
                if (disposed || closeRequested || failed || texture == null) {
                    return null;
                }
                lastVisibleNanos = now;
                // Clearing suspended lets the next decode worker proceed.
                suspended = false;
                final int observedFps = presentationFps(
                        distanceSquared,
                        animation.framesPerSecond());
                // Within a 50 ms window the maximum across leases wins, so a cape seen near by one
                // lease and far by another animates at the nearer rate. For example, 4 then 16
                // within 50 ms gives 16; a later 4 after 60 ms resets it to 4.
                if (now - priorityWindowNanos >= 50_000_000L) {
                    priority = observedFps;
                    priorityWindowNanos = now;
                } else {
                    priority = Math.max(priority, observedFps);
                }
                final int fps = priority;
                // Restarts the playback clock after a suspension reset it while the texture stayed
                // resident.
                if (playbackStartedNanos <= 0L && uploadedFrame >= 0) {
                    playbackStartedNanos = now;
                }
                // A frame is already in flight, so only the rate is updated and the current
                // texture is returned.
                if (workerScheduled || uploadPending) {
                    selectedPresentationFps = fps;
                    return uploadedFrame < 0 ? null : textureId;
                }
                selectedPresentationFps = fps;
                final int target;
                final long presentationNanos;
                // An earlier request not yet shown, e.g. after a rejected decode or upload, is
                // retried with its original presentation time.
                if (requestedFrame >= 0 && requestedFrame != uploadedFrame) {
                    target = requestedFrame;
                    presentationNanos = requestedPresentationNanos;
                } else if (uploadedFrame >= 0 && playbackStartedNanos > 0L && fps != 0) {
                    nextPresentationNanos = nextPresentationAfter(now, nextPresentationNanos, fps);
                    presentationNanos = nextPresentationNanos;
                    target = frameTarget(
                            presentationNanos,
                            playbackStartedNanos,
                            animation,
                            fps,
                            uploadedFrame);
                } else {
                    // With nothing uploaded yet, or fps 0 beyond the far distance, the target is
                    // frame 0, so distant capes settle on their first frame.
                    target = 0;
                    presentationNanos = now;
                }
                // A pending request replaced by a different target counts as a coalesced frame.
                if (requestedFrame != -1 && requestedFrame != target) {
                    owner.coalescedFrames.incrementAndGet();
                }
                requestedFrame = target;
                requestedPresentationNanos = presentationNanos;
                if (target != uploadedFrame && !workerScheduled && !uploadPending) {
                    workerScheduled = true;
                    schedule = true;
                } else {
                    schedule = false;
                }
            }

            // Submitted outside the lock; a rejection clears workerScheduled again.
            if (schedule) {
                owner.submit(this);
            }
            // A texture id is returned only once some frame has been uploaded.
            synchronized (this) {
                return uploadedFrame < 0 ? null : textureId;
            }
        }

        private synchronized boolean resident() {
            return texture != null;
        }

        /**
         * Builds a texture one frame in size and passes it to method_4616 under textureId. The
         * texture is stored only if the resource is still open and had none; otherwise this throws
         * and the finally closes it, and makeResident returns the reserved bytes.
         */
        private void createTexture(class_1060 textureManager) {
            RenderSystem.assertOnRenderThread();
            final class_1043 created = new NativeDynamicTexture(
                    () -> "Sybevex shared Cape " + hash,
                    animation.width(),
                    animation.frameHeight(),
                    true);
            boolean registered = false;
            try {
                textureManager.method_4616(textureId, created);
                synchronized (this) {
                    if (disposed || closeRequested || texture != null) {
                        throw new IllegalStateException(
                                "Cape texture residency changed during creation");
                    }
                    texture = created;
                    nextResidentAttemptNanos = 0L;
                }
                registered = true;
            } finally {
                if (!registered) {
                    created.close();
                }
            }
        }

        /**
         * Runs on a decode worker. It captures generation, target and time under the lock, decodes
         * outside it, writes the pixels into the texture image, then publishes the ready frame and
         * enqueues the upload. Generation is rechecked after each unlocked step.
         */
        private void decodePendingFrame() {
            final int workerGeneration;
            final int target;
            final long presentationNanos;
            synchronized (this) {
                workerRunning = true;
                workerGeneration = generation;
                target = requestedFrame;
                presentationNanos = requestedPresentationNanos;
                // workerScheduled may have been cleared by cancelQueuedWork or fail after the task
                // was queued, so the task quits without decoding.
                if (!workerScheduled || target < 0 || failed || closeRequested || suspended) {
                    workerScheduled = false;
                    workerRunning = false;
                    return;
                }
            }

            final long started = System.nanoTime();
            try {
                final CapePngStripDecoder.Session activeSession =
                        ensureSession(workerGeneration);
                final byte[] rgba = activeSession.decode(target);
                synchronized (this) {
                    // A changed generation means a suspend, close or failure happened during
                    // decoding, so the frame is dropped.
                    if (workerGeneration != generation || closeRequested || suspended
                            || texture == null) {
                        workerScheduled = false;
                        return;
                    }
                }
                final class_1011 image;
                synchronized (this) {
                    // The image is fetched under the lock, but pixels are written outside it;
                    // maintain won't release the texture while workerScheduled is set.
                    image = texture.method_4525();
                }
                // Bytes R, G, B, A are packed with R in the low byte and A in the high byte; for
                // example 0x11, 0x22, 0x33, 0xFF becomes 0xFF332211. Indexing assumes an rgba row
                // of image width × 4 bytes.
                for (int y = 0; y < image.method_4323(); y++) {
                    for (int x = 0; x < image.method_4307(); x++) {
                        final int offset = (y * image.method_4307() + x) * 4;
                        NativePixels.setAbgr(
                                image,
                                x,
                                y,
                                (rgba[offset] & 0xFF)
                                        | ((rgba[offset + 1] & 0xFF) << 8)
                                        | ((rgba[offset + 2] & 0xFF) << 16)
                                        | ((rgba[offset + 3] & 0xFF) << 24));
                    }
                }
                // The elytra check runs here, so the render thread only reads a cached flag.
                final boolean elytra = CapeAnimationTextureManager.hasVisibleElytraPixels(rgba, animation);
                synchronized (this) {
                    if (workerGeneration != generation || closeRequested || suspended
                            || texture == null) {
                        workerScheduled = false;
                        return;
                    }
                    // Publishing the frame and swapping workerScheduled for uploadPending in one
                    // locked step leaves no moment where markVisible sees neither flag set.
                    readyFrame = target;
                    readyElytra = elytra;
                    readyNanos = System.nanoTime();
                    readyPresentationNanos = presentationNanos;
                    uploadPending = true;
                    workerScheduled = false;
                }

                // Counted even if the upload is then rejected; afterwards requestedFrame still
                // differs from uploadedFrame, so the next markVisible retries.
                owner.decodedBytes.addAndGet(animation.frameBytes());
                if (!owner.enqueueUpload(this)) {
                    uploadRejected();
                }
            } catch (DecodeCancelledException cancelled) {
                decodeCancelled();
            } catch (InterruptedException cancelled) {
                // Restores the interrupt flag that shutdownNow set.
                Thread.currentThread().interrupt();
                decodeCancelled();
            } catch (IOException | RuntimeException failure) {
                // I/O and runtime errors fail the resource; fail() only ever sets failed, so the
                // resource stays failed from then on.
                fail(failure);
            } finally {
                // Decode time includes cancelled and failed attempts.
                owner.decodeNanos.addAndGet(System.nanoTime() - started);
                synchronized (this) {
                    workerRunning = false;
                    if (workerScheduled && (closeRequested || suspended || failed)) {
                        workerScheduled = false;
                    }
                }
                // Now that the worker is done, the render thread is asked to release the texture
                // and decoder that maintain had to leave alone.
                if (closeRequested || suspended || failed) {
                    owner.requestDeferredMaintenance(this);
                }
            }
        }

        /**
         * Reuses an open session; otherwise builds the decoder and session outside the lock and
         * installs them only if nothing was invalidated meanwhile. If something was, the new
         * session is closed and a cancellation is thrown.
         */
        private CapePngStripDecoder.Session ensureSession(int workerGeneration) throws IOException {
            synchronized (this) {
                if (session != null) {
                    return session;
                }
            }

            CapePngStripDecoder createdDecoder = decoder;
            if (createdDecoder == null) {
                createdDecoder = new CapePngStripDecoder(source);
            }
            final CapePngStripDecoder.Session createdSession = createdDecoder.openSession();
            synchronized (this) {
                if (workerGeneration != generation || closeRequested || suspended
                        || failed) {
                    createdSession.close();
                    throw new DecodeCancelledException();
                }
                decoder = createdDecoder;
                session = createdSession;
                // The decoder's buffer is accounted as one frame.
                decoderBufferBytes = animation.frameBytes();
                return session;
            }
        }

        /**
         * Lets a later markVisible or upload schedule again after the pool refused the task.
         */
        private void decodeRejected() {
            synchronized (this) {
                workerScheduled = false;
            }
        }

        private void decodeCancelled() {
            synchronized (this) {
                workerScheduled = false;
            }
        }

        /**
         * Extends IOException to fit ensureSession's throws clause, and is caught ahead of the
         * IOException handler so a cancellation never counts as a failure.
         */
        private static final class DecodeCancelledException extends IOException {
            private static final long serialVersionUID = 1L;

            private DecodeCancelledException() {
                super("Cape decode was cancelled before activation");
            }
        }

        /**
         * Clears the pending flag so markVisible can request the same frame again.
         */
        private void uploadRejected() {
            synchronized (this) {
                uploadPending = false;
            }
        }

        /**
         * Runs on the render thread. It calls method_4524 on the texture outside the lock and
         * fails the resource if that throws. It then promotes the ready frame, starts the playback
         * clock on the first upload, and prefetches the next frame.
         */
        private void uploadReadyFrame(long now) {
            RenderSystem.assertOnRenderThread();
            final class_1043 current;
            synchronized (this) {
                if (!uploadPending) {
                    return;
                }
                // Uploads for inactive resources are dropped, and maintain runs so the texture can
                // be released now that nothing is pending.
                if (failed || closeRequested || suspended || texture == null) {
                    uploadPending = false;
                    maintain(now);
                    return;
                }
                current = texture;
            }
            try {
                current.method_4524();
            } catch (RuntimeException failure) {
                fail(failure);
                return;
            }
            final boolean schedule;
            synchronized (this) {
                final boolean firstUpload = uploadedFrame < 0;
                uploadedFrame = readyFrame;
                uploadedElytra = readyElytra;
                if (firstUpload) {
                    playbackStartedNanos = now;
                    nextPresentationNanos = now;
                }
                uploadPending = false;
                owner.uploadBytes.addAndGet(animation.frameBytes());
                owner.uploadCalls.incrementAndGet();
                // With one frame, or a priority of 0, no further frames are needed, so the decoder
                // buffer is freed; ensureSession reopens it if animation resumes.
                if (animation.frameCount() == 1 || priority == 0) {
                    closeDecoderLocked();
                } else if (requestedFrame == uploadedFrame) {
                    nextPresentationNanos = nextPresentationAfter(
                            now,
                            nextPresentationNanos,
                            priority);
                    requestedPresentationNanos = nextPresentationNanos;
                    requestedFrame = frameTarget(
                            nextPresentationNanos,
                            playbackStartedNanos,
                            animation,
                            priority,
                            uploadedFrame);
                }
                // Submitted outside the lock below, and only while the resource is active.
                if (requestedFrame != uploadedFrame && !workerScheduled && !suspended
                        && !closeRequested && !failed) {
                    workerScheduled = true;
                    schedule = true;
                } else {
                    schedule = false;
                }
            }
            if (schedule) {
                owner.submit(this);
            }
        }

        /**
         * Only the first failure is counted and logged. The generation bump voids any in-flight
         * decode, and maintain then frees the texture and decoder; disposal still waits for the
         * last lease to close.
         */
        private void fail(Throwable failure) {
            final boolean first;
            synchronized (this) {
                first = !failed;
                failed = true;
                generation++;
                workerScheduled = false;
                uploadPending = false;
                requestedFrame = -1;
            }
            if (first) {
                owner.failures.incrementAndGet();
                LOGGER.log(System.Logger.Level.WARNING,
                        "Animated Cape " + hash + " failed safely", failure);
            }
            owner.requestDeferredMaintenance(this);
        }

        /**
         * Runs on the render thread and applies idle, close, failure and reload rules. A texture
         * or decoder is never freed while a decode or upload is in flight.
         */
        private void maintain(long now) {
            RenderSystem.assertOnRenderThread();
            final boolean releaseResident;
            synchronized (this) {
                // A resource that was never visible counts as idle indefinitely.
                final long idle = lastVisibleNanos == 0L
                        ? Long.MAX_VALUE
                        : now - lastVisibleNanos;
                // Suspending resets the playback clock and bumps generation, so an in-flight
                // decode discards its result.
                if (!suspended && idle >= VISIBILITY_GRACE_NANOS) {
                    suspended = true;
                    generation++;
                    requestedFrame = -1;
                    requestedPresentationNanos = 0L;
                    playbackStartedNanos = 0L;
                    nextPresentationNanos = 0L;
                    selectedPresentationFps = -1;
                }
                // Releases the texture on close, on 15 s of idleness, on failure or on a reload
                // request, but not while a worker may still write into its image.
                if ((closeRequested
                        || idle >= RESIDENT_IDLE_NANOS
                        || failed
                        || releaseWhenIdle)
                        && !workerScheduled
                        && !uploadPending
                        && texture != null) {
                    releaseResident = true;
                } else {
                    releaseResident = false;
                }
                // Inactive resources also close their decoder session once nothing is in flight.
                if ((suspended || closeRequested || failed)
                        && !workerScheduled && !uploadPending) {
                    closeDecoderLocked();
                }
            }
            if (releaseResident) {
                releaseTexture();
            }
            synchronized (this) {
                // The reload release is complete once the texture is gone, and markVisible accepts
                // the resource again.
                if (releaseWhenIdle && !workerScheduled && !uploadPending && texture == null) {
                    releaseWhenIdle = false;
                }
            }
            synchronized (this) {
                // Disposal needs no leases, no pending work, no texture and no session;
                // removeDisposed then drops the entry from the map.
                if (closeRequested && references == 0 && !workerScheduled && !uploadPending
                        && texture == null && session == null) {
                    disposed = true;
                }
            }
        }

        /**
         * Used by shutdown to close a resource that may still have leases.
         */
        private void requestClose() {
            synchronized (this) {
                requestCloseLocked();
            }
            maintain(System.nanoTime());
        }

        /**
         * Suspends like an idle timeout and additionally forces the texture out, even while leases
         * are visible.
         */
        private void releaseForReload() {
            RenderSystem.assertOnRenderThread();
            synchronized (this) {
                suspended = true;
                releaseWhenIdle = true;
                generation++;
                requestedFrame = -1;
                requestedPresentationNanos = 0L;
                playbackStartedNanos = 0L;
                nextPresentationNanos = 0L;
                selectedPresentationFps = -1;
            }
            maintain(System.nanoTime());
        }

        /**
         * The caller must hold this resource's monitor.
         */
        private void requestCloseLocked() {
            closeRequested = true;
            suspended = true;
            generation++;
            requestedFrame = -1;
            requestedPresentationNanos = 0L;
            playbackStartedNanos = 0L;
        }

        /**
         * A running worker keeps its flag and clears it in its own finally block; only queued
         * tasks are cancelled here.
         */
        private synchronized void cancelQueuedWork() {
            if (!workerRunning) {
                workerScheduled = false;
            }
            uploadPending = false;
        }

        /**
         * The caller must hold the monitor; a failed close is logged at debug level, and the
         * fields are cleared anyway.
         */
        private void closeDecoderLocked() {
            if (session != null) {
                try {
                    session.close();
                } catch (IOException failure) {
                    LOGGER.log(System.Logger.Level.DEBUG,
                            "Cape decoder close failed for " + hash, failure);
                }
            }
            session = null;
            decoder = null;
            decoderBufferBytes = 0L;
        }

        /**
         * Clears the frame state, so the next residency starts from frame 0 with a fresh playback
         * clock. The texture is handed to method_4615, and the reserved bytes are returned even if
         * that call throws.
         */
        private void releaseTexture() {
            RenderSystem.assertOnRenderThread();
            synchronized (this) {
                if (texture == null || workerScheduled || uploadPending) {
                    return;
                }
                texture = null;
                uploadedFrame = -1;
                readyFrame = -1;
                uploadedElytra = false;
                readyElytra = false;
            }
            try {
                owner.textureManager.method_4615(textureId);
            } finally {
                owner.residentReleased(frameBytes());
            }
        }

        private synchronized boolean hasVisibleElytraPixels() {
            return uploadedElytra;
        }

        private synchronized boolean disposed() {
            return disposed;
        }

        private synchronized int references() {
            return references;
        }

        private synchronized int priority() {
            return priority;
        }

        private synchronized long readyNanos() {
            return readyNanos;
        }

        private synchronized long readyPresentationNanos() {
            return readyPresentationNanos;
        }

        /**
         * No lock is needed because animation is final.
         */
        private long frameBytes() {
            return animation.frameBytes();
        }

        private synchronized long decoderBufferBytes() {
            return decoderBufferBytes;
        }

    }

    /**
     * Names decode threads with a running number, makes them daemons so they don't keep the JVM
     * alive, and runs them one step below normal priority.
     */
    private static final class CapeThreadFactory implements ThreadFactory {
        private final AtomicInteger nextId = new AtomicInteger();

        @Override
        public Thread newThread(Runnable task) {
            final Thread thread = new Thread(task, "sybevex-cape-decode-" + nextId.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(Math.max(Thread.MIN_PRIORITY,
                    Thread.NORM_PRIORITY - 1));
            return thread;
        }
    }
}
