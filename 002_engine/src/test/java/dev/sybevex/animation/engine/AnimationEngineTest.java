/*
 * Tests the animation engine with tiny one-bone clips in which only the arm's Y translation moves,
 * so every expected number can be read straight off the keyframes. ClipSampler, BlendWeights and
 * TimelineMath are called directly. DefaultAnimationRuntime is driven in time order: layers are
 * played, then sampled, paused, resumed or stopped at increasing times. Finished layers disappear
 * only when a sample is taken.
 */
package dev.sybevex.animation.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.AnimationHandle;
import dev.sybevex.animation.api.BlendMode;
import dev.sybevex.animation.api.BoneTrack;
import dev.sybevex.animation.api.LoopSpec;
import dev.sybevex.animation.api.PlaybackOptions;
import dev.sybevex.animation.api.Pose;
import dev.sybevex.animation.api.TransformKeyframe;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import org.junit.jupiter.api.Test;

class AnimationEngineTest {
    /**
     * Every helper clip animates only this bone, so the pose's transform for ARM carries the whole
     * result.
     */
    private static final Identifier ARM = Identifier.of("sybevex", "player/right_arm");

    private static Transform lift(double y) {
        return new Transform(new Vector3(0, y, 0), Quaternion.IDENTITY, Vector3.ONE);
    }

    /**
     * Keys are added in the order given, and the clip length is fixed at 1000 ms, the builder's
     * second argument, which the clamping and looping cases below depend on.
     */
    private static AnimationClip clip(String name, TransformKeyframe... keys) {
        BoneTrack.Builder track = BoneTrack.builder(ARM);
        for (TransformKeyframe key : keys) {
            track.keyframe(key);
        }
        return AnimationClip.builder(Identifier.of("sybevex", name), 1000).track(track.build()).build();
    }

    /**
     * lift() moves only Y, so this one component is enough to tell keyframes and blended layers
     * apart.
     */
    private static double armY(Pose pose) {
        return pose.transform(ARM).translation().y();
    }

    @Test
    void samplerInterpolatesLinearKeysHoldsStepKeysAndClamps() {
        ClipSampler sampler = new ClipSampler();
        AnimationClip linear = clip("linear",
                TransformKeyframe.linear(0, lift(0)), TransformKeyframe.linear(1000, lift(4)));
        AnimationClip step = clip("step",
                TransformKeyframe.step(0, lift(0)), TransformKeyframe.linear(1000, lift(4)));

        // 250 ms is a quarter of the way from the key at 0 to the key at 1000, so Y is 0 + 0.25 *
        // 4 = 1.0. The next two lines show times past the end and before the start clamping to the
        // last and first key.
        assertEquals(1.0, armY(sampler.sample(linear, 250)), 1e-9);
        assertEquals(4.0, armY(sampler.sample(linear, 5000)), 1e-9);
        assertEquals(0.0, armY(sampler.sample(linear, -10)), 1e-9);
        // A STEP key holds up to and including the next key's time.
        assertEquals(0.0, armY(sampler.sample(step, 999)), 1e-9);
        assertEquals(0.0, armY(sampler.sample(step, 1000)), 1e-9);
    }

    @Test
    void envelopeFadesInAndOutWithSmoothstep() {
        // Inside a 100 ms fade-in, 25 ms gives t = 0.25 and smoothstep 3t² - 2t³ = 0.1875 -
        // 0.03125 = 0.15625.
        assertEquals(0.15625, BlendWeights.envelope(25, 1000, 100, 100, true), 1e-12);
        assertEquals(1.0, BlendWeights.envelope(500, 1000, 100, 100, true), 1e-12);
        // At the clip's end the 100 ms fade-out has reached zero, while with the last argument
        // false the next line keeps full weight there.
        assertEquals(0.0, BlendWeights.envelope(1000, 1000, 100, 100, true), 1e-12);
        assertEquals(1.0, BlendWeights.envelope(1000, 1000, 100, 100, false), 1e-12);
        // A fade longer than half the clip is capped at the midpoint.
        assertEquals(1.0, BlendWeights.envelope(500, 1000, 800, 0, false), 1e-12);
        assertThrows(IllegalArgumentException.class, () -> BlendWeights.envelope(0, 0, 0, 0, false));
    }

    @Test
    void loopedTimelineWrapsInsideItsWindow() {
        AnimationClip clip = clip("loop", TransformKeyframe.linear(0, lift(0)));
        // The loop window runs from 200 to 1000 and is 800 ms long, so 1900 maps to 200 + (1900 -
        // 200) mod 800 = 300. Played once, the same time clamps to the clip's 1000 ms end.
        assertEquals(300L, TimelineMath.timelineMillis(1900, clip, LoopSpec.loop(200, 1000)));
        assertEquals(1000L, TimelineMath.timelineMillis(1900, clip, LoopSpec.once()));
        // A window ending at 2000 reaches past the 1000 ms clip and is refused.
        assertThrows(IllegalArgumentException.class,
                () -> TimelineMath.timelineMillis(0, clip, LoopSpec.loop(0, 2000)));
    }

    @Test
    void runtimeBlendsLayersByPriorityAndDropsFinishedOnes() {
        DefaultAnimationRuntime runtime = new DefaultAnimationRuntime();
        AnimationClip low = clip("low", TransformKeyframe.linear(0, lift(2)));
        AnimationClip high = clip("high", TransformKeyframe.linear(0, lift(6)));
        // The high-priority layer is started first, so a rule where the last-played layer wins
        // would give 2, not the asserted 6.
        runtime.play(high, new PlaybackOptions(5, 1.0, BlendMode.OVERRIDE, LoopSpec.once(), 0, 0), 0);
        runtime.play(low, new PlaybackOptions(1, 1.0, BlendMode.OVERRIDE, LoopSpec.once(), 0, 0), 0);

        assertEquals(6.0, armY(runtime.sample(500, Pose.empty())), 1e-9);
        assertEquals(2, runtime.activeLayerCount());
        // Both clips are played once over 1000 ms, so sampling at 1001 is past their end and the
        // runtime drops them during that sample.
        runtime.sample(1001, Pose.empty());
        assertEquals(0, runtime.activeLayerCount());
    }

    @Test
    void pausedLayerKeepsItsTimeAndAdditiveLayersAdd() {
        DefaultAnimationRuntime runtime = new DefaultAnimationRuntime();
        AnimationClip rise = clip("rise",
                TransformKeyframe.linear(0, lift(0)), TransformKeyframe.linear(1000, lift(10)));
        AnimationHandle handle = runtime.play(rise,
                new PlaybackOptions(0, 0.5, BlendMode.ADDITIVE, LoopSpec.once(), 0, 0), 100);
        // The base pose already lifts the arm by 1, so the ADDITIVE layer shows up as the excess
        // over 1.
        Pose base = new Pose(java.util.Map.of(ARM, lift(1)));

        // The second pause returns false because the layer is already paused.
        assertTrue(runtime.pause(handle, 300));
        assertFalse(runtime.pause(handle, 300));
        // Elapsed stays at 200 ms while paused: 1 + 0.5 * 2.
        assertEquals(2.0, armY(runtime.sample(5000, base)), 1e-9);
        assertTrue(runtime.resume(handle, 5000));
        // Resuming at 5000 and sampling at 5100 adds 100 ms, making 300 ms of elapsed time. That
        // puts rise at 3, so Y is 1 + 0.5 * 3 = 2.5, and the paused gap is not counted.
        assertEquals(2.5, armY(runtime.sample(5100, base)), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> runtime.sample(-1, base));
        // stop removes the layer at once, without a further sample.
        assertTrue(runtime.stop(handle));
        assertEquals(0, runtime.activeLayerCount());
    }
}
