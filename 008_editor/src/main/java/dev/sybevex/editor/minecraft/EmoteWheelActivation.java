/*
 * Tracks whether the key press that opened the emote wheel is still down and how long it has been
 * held.
 */
package dev.sybevex.editor.minecraft;

final class EmoteWheelActivation {
	private static final long HOLD_THRESHOLD_NANOS = 500_000_000L;

	private final long openedNanos;
	private boolean openingPressDown;

	EmoteWheelActivation(boolean openingPressDown, long openedNanos) {
		this.openingPressDown = openingPressDown;
		this.openedNanos = openedNanos;
	}

	boolean holding(long nowNanos) {
		// Example: opened at 0 ns, holding at 600,000,000 is true; at 200,000,000 it is false.
		return openingPressDown && nowNanos - openedNanos >= HOLD_THRESHOLD_NANOS;
	}

	/**
	 * Clearing the press flag means later presses close the wheel instead of counting as a hold.
	 */
	boolean release(long nowNanos) {
		boolean select = holding(nowNanos);
		openingPressDown = false;
		return select;
	}

	boolean pressCloses() {
		return !openingPressDown;
	}

	String closeHint(long nowNanos, String keyName) {
		return holding(nowNanos) ? "Release " + keyName + " to close" : "Click Esc to close";
	}
}
