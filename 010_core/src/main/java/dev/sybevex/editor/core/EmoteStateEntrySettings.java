package dev.sybevex.editor.core;

/**
 * One deliberate enter-state choice in the Emote editor.
 *
 * <p>The legacy {@code loop} mode is rejected; bounded loops use explicit {@code loop_for}, and
 * unbounded loops use {@code loop_until_interrupted}.
 */
public record EmoteStateEntrySettings(
	String stateId,
	String clipId,
	String target,
	EmoteLogicProgram.AnimationMode mode,
	long loopDurationMillis,
	int blendMillis
) {
	/**
	 * Every factory below uses this blend time.
	 */
	public static final int DEFAULT_BLEND_MILLIS = 150;

	public EmoteStateEntrySettings {
		// Only this record rejects LOOP; the action built below is checked on its own terms.
		if (mode == EmoteLogicProgram.AnimationMode.LOOP) {
			throw new IllegalArgumentException("New drafts must use loop_until_interrupted");
		}
		// Built only to validate the action fields.
		new EmoteLogicProgram.PlayAnimationAction(
			clipId, target, mode, loopDurationMillis, blendMillis);
	}

	/**
	 * ONCE and LOOP_UNTIL_INTERRUPTED pass a loop duration of 0; only loopFor supplies one.
	 */
	public static EmoteStateEntrySettings once(String stateId, String clipId, String target) {
		return new EmoteStateEntrySettings(
			stateId, clipId, target, EmoteLogicProgram.AnimationMode.ONCE, 0L, DEFAULT_BLEND_MILLIS);
	}

	public static EmoteStateEntrySettings loopUntilInterrupted(
		String stateId,
		String clipId,
		String target
	) {
		return new EmoteStateEntrySettings(
			stateId,
			clipId,
			target,
			EmoteLogicProgram.AnimationMode.LOOP_UNTIL_INTERRUPTED,
			0L,
			DEFAULT_BLEND_MILLIS);
	}

	/** Explicitly bounded authoring choice. */
	public static EmoteStateEntrySettings loopFor(
		String stateId,
		String clipId,
		String target,
		long durationMillis
	) {
		return new EmoteStateEntrySettings(
			stateId,
			clipId,
			target,
			EmoteLogicProgram.AnimationMode.LOOP_FOR,
			durationMillis,
			DEFAULT_BLEND_MILLIS);
	}

	/**
	 * Builds a new action on each call from the fields checked in the constructor.
	 */
	public EmoteLogicProgram.PlayAnimationAction action() {
		return new EmoteLogicProgram.PlayAnimationAction(
			clipId, target, mode, loopDurationMillis, blendMillis);
	}

	EmoteLogicProgram.Rule rule() {
		return new EmoteLogicProgram.Rule(new EmoteLogicProgram.EnterEvent(), action());
	}
}
