/*
 * Delays a change of animation id until the same new id has been seen on consecutive calls for a
 * set time, measured in ticks at 50 ms each, and returns the id to show. The active and pending
 * ids live in the instance between calls; reset returns it to the unseeded state.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;

/** Stabilizes local-player animation state by delaying changes until they persist. */
final class LocalPlayerAnimationStateTracker {
  private String activeStateId;
  private String pendingStateId;
  private float pendingStartedAtAge;
  private float lastAge = Float.NaN;

  String stabilize(String observedStateId, float ageInTicks, long delayMillis) {
    String observed = Objects.requireNonNull(observedStateId, "observedStateId");
    if (!Float.isFinite(ageInTicks) || delayMillis < 0L) {
      throw new IllegalArgumentException("State tracking age and delay must be valid");
    }
    // On the first call, when age goes backwards, or when the delay is zero, the observed id is
    // adopted at once and any pending change is dropped; lastAge starts as NaN, so the age
    // comparison is false until a call sets it.
    if (activeStateId == null || ageInTicks < lastAge || delayMillis == 0L) {
      activeStateId = observed;
      pendingStateId = null;
      lastAge = ageInTicks;
      return activeStateId;
    }
    lastAge = ageInTicks;
    if (observed.equals(activeStateId)) {
      pendingStateId = null;
    } else if (!observed.equals(pendingStateId)) {
      pendingStateId = observed;
      pendingStartedAtAge = ageInTicks;
    } else if ((ageInTicks - pendingStartedAtAge) * 50.0 >= delayMillis) {
      activeStateId = pendingStateId;
      pendingStateId = null;
    }
    return activeStateId;
  }

  void reset() {
    activeStateId = null;
    pendingStateId = null;
    pendingStartedAtAge = 0.0f;
    lastAge = Float.NaN;
  }
}
