package dev.sybevex.editor.minecraft;

/** Time-based hysteresis for distinguishing a momentary airtime frame from a real fall. */
final class LocalPlayerFallTracker {
  private float fallingStartedAtAge = Float.NaN;

  /**
   * The default threshold is 2000 ms, or 40 ticks.
   */
  boolean isLongFall(float ageInTicks, boolean airborne, double verticalSpeed) {
    return isLongFall(ageInTicks, airborne, verticalSpeed, 2_000L);
  }

  boolean isLongFall(float ageInTicks, boolean airborne, double verticalSpeed, long thresholdMillis) {
    if (!Float.isFinite(ageInTicks) || !Double.isFinite(verticalSpeed)) {
      throw new IllegalArgumentException("Fall tracking inputs must be finite");
    }
    if (thresholdMillis < 0L) {
      throw new IllegalArgumentException("Fall delay cannot be negative");
    }
    // Ground contact, or zero or upward speed, ends the descent and clears its start.
    if (!airborne || verticalSpeed >= 0.0) {
      reset();
      return false;
    }
    // NaN means no descent is in progress. Age running backwards also starts a new one.
    if (Float.isNaN(fallingStartedAtAge) || ageInTicks < fallingStartedAtAge) {
      fallingStartedAtAge = ageInTicks;
      // Age cannot advance during the same frame in which a new descent starts.
      return thresholdMillis == 0L;
    }
    // This test is strictly greater: with 2000 ms, exactly 40 ticks is still false.
    return (ageInTicks - fallingStartedAtAge) * 50.0 > thresholdMillis;
  }

  void reset() {
    fallingStartedAtAge = Float.NaN;
  }
}
