/*
 * Tracks which animation id is playing for one animated subject and crossfades between ids. Each
 * sample call compares the observed id with the current one, starts a fade or queues one id while
 * a fade runs, and returns elapsed times and blend progress, so state carries across calls.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;

final class LocalCosmeticAnimationClock {
  private String currentId;
  private String previousId;
  private String pendingId;
  private float currentStartedAtAge;
  private float previousStartedAtAge;
  private float transitionStartedAtAge;
  private float lastAge = Float.NaN;

  Sample sample(String observedId, float ageInTicks, long fadeMillis) {
    var observed = Objects.requireNonNull(observedId, "observedId");
    if (!Float.isFinite(ageInTicks) || fadeMillis < 0) {
      throw new IllegalArgumentException("Animation clock age and fade must be valid");
    }
    // A first call or an age that went backwards restarts on the observed id with no fade.
    if (currentId == null || ageInTicks < lastAge) {
      currentId = observed;
      currentStartedAtAge = ageInTicks;
      previousId = null;
      pendingId = null;
    } else if (observed.equals(currentId)) {
      pendingId = null;
    } else if (!observed.equals(currentId)) {
      if (previousId == null || fadeMillis == 0L) {
        beginTransition(observed, ageInTicks);
      } else {
        // Only the latest queued id is kept; it starts when the running fade completes.
        pendingId = observed;
      }
    }
    lastAge = ageInTicks;

    var currentElapsed = elapsedMillis(ageInTicks, currentStartedAtAge);
    if (previousId == null) {
      return new Sample(currentId, currentElapsed, null, 0, 1.0D);
    }
    var linear = fadeMillis == 0L
        ? 1.0D
        : Math.min(1.0D, (ageInTicks - transitionStartedAtAge) * 50.0D / fadeMillis);
    // Smoothstep easing; linear 0.5 gives 0.25 * 2 = 0.5.
    var progress = linear * linear * (3.0D - 2.0D * linear);
    if (progress >= 1.0D) {
      previousId = null;
      if (pendingId != null && !pendingId.equals(currentId)) {
        var nextId = pendingId;
        pendingId = null;
        beginTransition(nextId, ageInTicks);
        // The finished id becomes previous and the queued one current, both starting now, so
        // progress restarts at 0.
        return new Sample(currentId, 0, previousId, elapsedMillis(ageInTicks, previousStartedAtAge), 0.0D);
      }
      pendingId = null;
      return new Sample(currentId, currentElapsed, null, 0, 1.0D);
    }
    return new Sample(
        currentId,
        currentElapsed,
        previousId,
        elapsedMillis(ageInTicks, previousStartedAtAge),
        progress);
  }

  /**
   * Start ages are left as they are, because the next sample resets them when currentId is null.
   */
  void reset() {
    currentId = null;
    previousId = null;
    pendingId = null;
    lastAge = Float.NaN;
  }

  private void beginTransition(String nextId, float ageInTicks) {
    previousId = currentId;
    previousStartedAtAge = currentStartedAtAge;
    currentId = nextId;
    currentStartedAtAge = ageInTicks;
    transitionStartedAtAge = ageInTicks;
  }

  private static long elapsedMillis(float age, float startAge) {
    var elapsed = Math.max(0.0D, age - startAge) * 50.0D;
    // Caps the result at Long.MAX_VALUE for very large gaps.
    return elapsed >= 9.223372036854776E18D ? Long.MAX_VALUE : (long) elapsed;
  }

  record Sample(
      String currentId,
      long currentElapsedMillis,
      String previousId,
      long previousElapsedMillis,
      double progress) {}
}
