package dev.sybevex.editor.fabric;

/** Read-order activity-report retry and coalescing state. */
final class SybevexActivityReports {
	private long nextCheckMillis;
	private String confirmed;
	private long revision;

	/** Claim the only activity fetch allowed in the current ten-second window. */
	boolean check(long now) {
		if (now < nextCheckMillis) {
			return false;
		}
		// The window starts at the granted check, so a check at 3_000 blocks further checks until
		// 13_000.
		nextCheckMillis = now + 10_000L;
		return true;
	}

	/** Return whether the response is not a coalesced duplicate. */
	boolean changed(String body) {
		return !body.equals(confirmed);
	}

	/** Return whether a recent check may cover an outfit mutation without immediate polling. */
	boolean recentlyChecked(long now) {
		// Zero means no check since construction or clear(), so nothing counts as recent;
		// otherwise this covers one extra window past the blocked period.
		return nextCheckMillis > 0 && now < nextCheckMillis + 10_000L;
	}

	/** Remember a successful read and advance the observed write-state notification. */
	void confirm(String body) {
		confirmed = body;
		revision++;
	}

	/** Return the persisted-state revision. */
	long revision() {
		return revision;
	}

	/** Invalidate equivalent reads after durable write or embedded-editor persistence outcomes are ambiguous. */
	void invalidate() {
		confirmed = null;
		// Bumping the revision on invalidation, as confirm() does, lets observers see both kinds
		// of change.
		revision++;
	}

	/** Reset retry history for a selected profile. */
	void clear() {
		invalidate();
		nextCheckMillis = 0;
	}
}
