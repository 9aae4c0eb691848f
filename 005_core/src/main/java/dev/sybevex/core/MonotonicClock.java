package dev.sybevex.core;

/**
 * Monotonic clock reporting milliseconds.
 */
public interface MonotonicClock {
  /**
   * Readings only have meaning as differences between calls.
   */
  long millis();
}
