/*
 * Keeps a list of playing layers, each created by play and found again through its handle. Pause
 * and resume record frozen and accumulated paused time per layer. sample works on a copy of the
 * list sorted by priority and then by insertion sequence. It starts from the base pose and, for
 * each layer, maps elapsed time to a clip time with TimelineMath, samples it with ClipSampler, and
 * scales the layer weight by the BlendWeights envelope. It blends every bone into the output and
 * then drops finished non-looping layers. Every method that reads or changes the layer list holds
 * the instance lock.
 */
package dev.sybevex.animation.engine;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.AnimationHandle;
import dev.sybevex.animation.api.AnimationRuntime;
import dev.sybevex.animation.api.BlendMode;
import dev.sybevex.animation.api.PlaybackOptions;
import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Thread-safe runtime that blends active layers in priority, then insertion, order.
 */
public final class DefaultAnimationRuntime implements AnimationRuntime {
    private final ClipSampler sampler;
    private final List<Layer> layers = new ArrayList<Layer>();
    /**
     * Only increases, giving each layer a unique tie-breaker so layers of equal priority blend in
     * the order they were played.
     */
    private long insertionSequence;

    public DefaultAnimationRuntime() { this(new ClipSampler()); }

    public DefaultAnimationRuntime(ClipSampler sampler) { this.sampler = Objects.requireNonNull(sampler, "sampler"); }

    @Override
    public synchronized AnimationHandle play(AnimationClip clip, PlaybackOptions options, long startedAtMillis) {
        Objects.requireNonNull(clip, "clip");
        Objects.requireNonNull(options, "options");
        if (startedAtMillis < 0L) throw new IllegalArgumentException("Playback start must be non-negative monotonic time");
        // Loop bounds are checked against the clip here, so a bad loop fails at play time instead
        // of during sampling.
        options.loop().validateFor(clip);
        AnimationHandle handle = AnimationHandle.create();
        layers.add(new Layer(handle, clip, options, startedAtMillis, insertionSequence++));
        return handle;
    }

    @Override
    public synchronized boolean pause(AnimationHandle handle, long nowMillis) {
        Objects.requireNonNull(handle, "handle");
        requireMonotonic(nowMillis);
        Layer layer = find(handle);
        // Pausing an already paused layer returns false, so the original pause time is kept.
        if (layer == null || layer.paused) return false;
        layer.paused = true;
        layer.pausedAtMillis = nowMillis;
        return true;
    }

    @Override
    public synchronized boolean resume(AnimationHandle handle, long nowMillis) {
        Objects.requireNonNull(handle, "handle");
        requireMonotonic(nowMillis);
        Layer layer = find(handle);
        if (layer == null || !layer.paused) return false;
        if (nowMillis < layer.pausedAtMillis) throw new IllegalArgumentException("Resume time cannot precede pause time");
        // The gap between pause and resume is added to the running total, saturating at
        // Long.MAX_VALUE instead of wrapping negative.
        layer.pausedDurationMillis = saturatedAdd(layer.pausedDurationMillis, nowMillis - layer.pausedAtMillis);
        layer.paused = false;
        // The -1 sentinel marks that no pause is in progress.
        layer.pausedAtMillis = -1L;
        return true;
    }

    @Override
    public synchronized boolean stop(AnimationHandle handle) {
        Objects.requireNonNull(handle, "handle");
        Iterator<Layer> iterator = layers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().handle.equals(handle)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Pose sample(long nowMillis, Pose basePose) {
        Objects.requireNonNull(basePose, "basePose");
        requireMonotonic(nowMillis);
        // Sorting a copy leaves the stored list in insertion order for find, stop and
        // removeCompleted.
        List<Layer> ordered = new ArrayList<Layer>(layers);
        Collections.sort(ordered, new Comparator<Layer>() {
            @Override public int compare(Layer left, Layer right) {
                int priority = Integer.compare(left.options.priority(), right.options.priority());
                return priority != 0 ? priority : Long.compare(left.sequence, right.sequence);
            }
        });
        // The base pose is copied so that bones no layer touches pass through unchanged.
        Map<Identifier, Transform> output = new LinkedHashMap<Identifier, Transform>(basePose.transforms());
        for (Layer layer : ordered) {
            long elapsed = layer.elapsedAt(nowMillis);
            // A non-looping layer exactly at its duration is still sampled. The envelope's
            // fade-out usually drives its weight to 0 there.
            if (!layer.options.loop().enabled() && elapsed > layer.clip.durationMillis()) continue;
            long timeline = TimelineMath.timelineMillis(elapsed, layer.clip, layer.options.loop());
            Pose sampled = sampler.sample(layer.clip, timeline);
            // Only non-looping layers fade at their natural end, because looping layers have no
            // end.
            double weight = layer.options.weight() * BlendWeights.envelope(
                elapsed,
                layer.clip.durationMillis(),
                layer.options.fadeInMillis(),
                layer.options.fadeOutMillis(),
                !layer.options.loop().enabled()
            );
            for (Map.Entry<Identifier, Transform> entry : sampled.transforms().entrySet()) {
                // A bone absent from the base pose and from earlier layers blends from the
                // identity transform.
                Transform current = output.containsKey(entry.getKey()) ? output.get(entry.getKey()) : Transform.identity();
                output.put(entry.getKey(), blend(current, entry.getValue(), layer.options, weight));
            }
        }
        // Pruning runs after the blend and only here, so a finished layer stays counted by
        // activeLayerCount until the next sample.
        removeCompleted(nowMillis);
        return new Pose(output);
    }

    private void removeCompleted(long nowMillis) {
        Iterator<Layer> iterator = layers.iterator();
        while (iterator.hasNext()) {
            Layer layer = iterator.next();
            if (!layer.options.loop().enabled() && layer.elapsedAt(nowMillis) > layer.clip.durationMillis()) {
                iterator.remove();
            }
        }
    }

    private Layer find(AnimationHandle handle) {
        for (Layer layer : layers) if (layer.handle.equals(handle)) return layer;
        return null;
    }

    private static void requireMonotonic(long nowMillis) {
        if (nowMillis < 0L) throw new IllegalArgumentException("Monotonic time must be non-negative");
    }

    /**
     * Assumes left is non-negative, since accumulated paused time never goes below zero.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > Long.MAX_VALUE - left) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    private static Transform blend(Transform current, Transform sampled, PlaybackOptions options, double weight) {
        // OVERRIDE moves the current transform toward the sampled one by the weight. At weight 1
        // it replaces the current transform outright.
        if (options.blendMode() == BlendMode.OVERRIDE) {
            return Transform.interpolate(current, sampled, weight);
        }
        // Additive mode applies only a weighted share of the sampled change. For example, with
        // weight 0.5 and a sampled scale of 3, the current scale is multiplied by 2.
        return new Transform(
            current.translation().add(sampled.translation().multiply(weight)),
            current.rotation().multiply(Quaternion.slerp(Quaternion.IDENTITY, sampled.rotation(), weight)),
            current.scale().multiply(Vector3.lerp(Vector3.ONE, sampled.scale(), weight))
        );
    }

    public synchronized void clear() { layers.clear(); }

    public synchronized int activeLayerCount() { return layers.size(); }

    private static final class Layer {
        private final AnimationHandle handle;
        private final AnimationClip clip;
        private final PlaybackOptions options;
        private final long startedAtMillis;
        private final long sequence;
        private long pausedAtMillis = -1L;
        private long pausedDurationMillis;
        private boolean paused;

        private Layer(AnimationHandle handle, AnimationClip clip, PlaybackOptions options, long startedAtMillis, long sequence) {
            this.handle = handle;
            this.clip = clip;
            this.options = options;
            this.startedAtMillis = startedAtMillis;
            this.sequence = sequence;
        }

        /**
         * While paused, time is frozen at the pause instant. For a layer started at 100, paused at
         * 300 and resumed at 500, pausedDuration is 200, so the elapsed time at 700 is 600 - 200 =
         * 400.
         */
        private long elapsedAt(long nowMillis) {
            long referenceMillis = paused ? pausedAtMillis : nowMillis;
            if (referenceMillis <= startedAtMillis) {
                return 0L;
            }

            long elapsed = referenceMillis - startedAtMillis;
            if (elapsed <= pausedDurationMillis) {
                return 0L;
            }

            return elapsed - pausedDurationMillis;
        }
    }
}
