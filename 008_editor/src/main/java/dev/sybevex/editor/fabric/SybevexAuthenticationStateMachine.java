package dev.sybevex.editor.fabric;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Tracks one Minecraft account through the online Sybevex handshake. */
final class SybevexAuthenticationStateMachine {
	/** Publicly observable authentication state. */
	enum State {
		UNAUTHENTICATED,
		AUTHENTICATING,
		MFA_REQUIRED,
		AGREEMENT_REQUIRED,
		AUTHENTICATED,
		SESSION_EXPIRED,
		TRANSIENT_FAILURE,
		DEVELOPMENT_ACCESS_DENIED,
		INVALID_CREDENTIALS
	}

	/** Stable local authentication failure reasons. */
	enum Failure {
		TRANSIENT,
		DEVELOPMENT_ACCESS_DENIED,
		DEVELOPMENT_JAR_REQUIRED,
		INVALID_CREDENTIALS,
		CLIENT_UPGRADE_REQUIRED
	}

	/**
	 * Transient retry delays are indexed by prior consecutive failures: 5s, 10s, 20s, then 30s for
	 * every later failure.
	 */
	private static final long[] BACKOFF_MILLIS = {5_000L, 10_000L, 20_000L, 30_000L};

	private State state = State.UNAUTHENTICATED;
	private UUID profileId;
	private SybevexClientSession session;
	private Failure failure;
	private int transientFailures;
	private long nextAttemptMillis;
	private boolean successfulProof;
	private boolean inFlight;

	/** Observe a local Minecraft profile and clear evidence from the previous identity. */
	boolean observeProfile(UUID observedProfileId) {
		Objects.requireNonNull(observedProfileId, "observedProfileId");
		// Re-observing the same profile keeps all launch state; only a change resets it.
		if (observedProfileId.equals(profileId)) {
			return false;
		}
		profileId = observedProfileId;
		resetLaunchAttempt();
		return true;
	}

	/** Return whether dedicated-server proof may begin at the requested instant. */
	boolean canAttempt(boolean proofAllowed, long nowMillis) {
		// Invalid credentials and development denial block automatic attempts until a reset or
		// manual retry changes the state.
		return proofAllowed
			&& profileId != null
			&& !successfulProof
			&& !inFlight
			&& state != State.INVALID_CREDENTIALS
			&& state != State.DEVELOPMENT_ACCESS_DENIED
			&& nowMillis >= nextAttemptMillis;
	}

	/** Mark one proof attempt as started for the selected profile. */
	void begin() {
		// begin checks only profile, in-flight and proof; state and backoff checks belong to
		// canAttempt.
		if (profileId == null || inFlight || successfulProof) {
			throw new IllegalStateException("Authentication attempt is not allowed");
		}
		inFlight = true;
		failure = null;
		state = State.AUTHENTICATING;
	}

	/** Accept only the result for the still-current in-flight profile. */
	void succeed(UUID attemptedProfileId, SybevexClientSession authenticatedSession) {
		// Results for a replaced profile, or after cancelAttempt, are ignored because inFlight or
		// the profile no longer matches.
		if (!currentAttempt(attemptedProfileId)) {
			return;
		}
		session = Objects.requireNonNull(authenticatedSession, "authenticatedSession");
		successfulProof = true;
		inFlight = false;
		failure = null;
		state = State.AUTHENTICATED;
	}

	/** Record a successful proof that still requires MFA before a session is issued. */
	void requireMfa(UUID attemptedProfileId) {
		if (!currentAttempt(attemptedProfileId)) {
			return;
		}
		// Setting successfulProof blocks new proof attempts while MFA is pending.
		successfulProof = true;
		inFlight = false;
		failure = null;
		state = State.MFA_REQUIRED;
	}

	/** Publish a session after MFA verification for the same current profile. */
	void completeMfa(UUID attemptedProfileId, SybevexClientSession authenticatedSession) {
		// The proof attempt has already ended, so this requires the MFA state instead of inFlight.
		if (!Objects.equals(profileId, attemptedProfileId) || state != State.MFA_REQUIRED) {
			return;
		}
		session = Objects.requireNonNull(authenticatedSession, "authenticatedSession");
		failure = null;
		state = State.AUTHENTICATED;
	}

	/** Leave the MFA state after verification failure without retrying proof. */
	void failMfa(Failure reason) {
		if (state != State.MFA_REQUIRED) {
			return;
		}
		session = null;
		failure = Objects.requireNonNull(reason, "reason");
		// successfulProof stays true and the state is INVALID_CREDENTIALS, so no automatic proof
		// follows.
		state = State.INVALID_CREDENTIALS;
	}

	/** Require an agreement after an otherwise successful proof. */
	void requireAgreement(UUID attemptedProfileId) {
		if (!currentAttempt(attemptedProfileId)) {
			return;
		}
		successfulProof = true;
		inFlight = false;
		failure = null;
		state = State.AGREEMENT_REQUIRED;
	}

	/** Publish a session after the player confirms the current agreement. */
	void completeAgreement(UUID attemptedProfileId, SybevexClientSession authenticatedSession) {
		if (!Objects.equals(profileId, attemptedProfileId) || state != State.AGREEMENT_REQUIRED) {
			return;
		}
		session = Objects.requireNonNull(authenticatedSession, "authenticatedSession");
		failure = null;
		state = State.AUTHENTICATED;
	}

	/** Keep development access denial separate from credential failure. */
	void fail(UUID attemptedProfileId, Failure reason, long nowMillis) {
		if (!currentAttempt(attemptedProfileId)) {
			return;
		}
		inFlight = false;
		session = null;
		failure = Objects.requireNonNull(reason, "reason");
		if (reason == Failure.TRANSIENT) {
			state = State.TRANSIENT_FAILURE;
			// The delay uses the count before incrementing: the first transient failure waits
			// 5_000 ms, the fourth and later wait 30_000 ms.
			nextAttemptMillis = nowMillis + retryDelayMillis(transientFailures);
			// The counter stops at the last index, so lookups stay in range and it cannot
			// overflow.
			if (transientFailures < BACKOFF_MILLIS.length - 1) {
				transientFailures++;
			}
		} else if (reason == Failure.DEVELOPMENT_ACCESS_DENIED
			|| reason == Failure.DEVELOPMENT_JAR_REQUIRED) {
			// A required development jar shares the denied state, but failure() keeps the exact
			// reason.
			state = State.DEVELOPMENT_ACCESS_DENIED;
		} else {
			state = State.INVALID_CREDENTIALS;
		}
	}

	/** Return a cancelled or retry-scheduled proof attempt to idle state. */
	void cancelAttempt() {
		// Only an in-flight attempt or a scheduled retry is cancelled; transientFailures is kept,
		// so backoff resumes at the same step.
		if (!inFlight && !retryScheduled()) {
			return;
		}
		inFlight = false;
		failure = null;
		state = State.UNAUTHENTICATED;
		nextAttemptMillis = 0L;
	}

	/** Reset the current launch attempt after the player requests retry or renews an expired session. */
	void manualRetry(long nowMillis) {
		if (state == State.SESSION_EXPIRED) {
			// An expired session clears successfulProof here, so the guard below lets the retry
			// proceed.
			resetLaunchAttempt();
		}
		// Development denial survives manual retry, whereas invalid credentials are cleared to
		// UNAUTHENTICATED.
		if (successfulProof || inFlight || state == State.DEVELOPMENT_ACCESS_DENIED) {
			return;
		}
		transientFailures = 0;
		nextAttemptMillis = nowMillis;
		failure = null;
		state = State.UNAUTHENTICATED;
	}

	/** Return the session only if it is valid at the requested instant. */
	SybevexClientSession validSession(Instant now) {
		if (session == null || !session.isValidAt(now)) {
			return null;
		}
		return session;
	}

	/** Transition from an expired session exactly once. */
	boolean expireSession(Instant now) {
		if (session == null || session.isValidAt(now)) {
			return false;
		}
		// Clearing the session makes later calls return false, so the transition fires once.
		session = null;
		state = State.SESSION_EXPIRED;
		return true;
	}

	/** Reset the launch attempt so proof can be attempted again. */
	void refreshAgreement() {
		resetLaunchAttempt();
	}

	/** Replace the session after a successful proof. */
	void replaceSession(SybevexClientSession replacement) {
		if (!successfulProof) {
			throw new IllegalStateException("Cannot replace a session before proof");
		}
		session = Objects.requireNonNull(replacement, "replacement");
		state = State.AUTHENTICATED;
	}

	/** Raise one session's confirmed access without starting a new handshake. */
	void markWebAccess() {
		if (session != null) {
			session = session.withWebAccess();
		}
	}

	/** Discard the profile and all launch state. */
	void stop() {
		profileId = null;
		resetLaunchAttempt();
	}

	State state() {
		return state;
	}

	Failure failure() {
		return failure;
	}

	UUID profileId() {
		return profileId;
	}

	boolean retryScheduled() {
		return state == State.TRANSIENT_FAILURE;
	}

	long nextAttemptMillis() {
		return nextAttemptMillis;
	}

	/** Return the bounded transient retry interval after a consecutive failure count. */
	static long retryDelayMillis(int failures) {
		if (failures < 0) {
			throw new IllegalArgumentException("failures must not be negative");
		}
		// Counts of 3 or more clamp to the last entry, 30_000 ms.
		return BACKOFF_MILLIS[Math.min(failures, BACKOFF_MILLIS.length - 1)];
	}

	/** Return whether verification already succeeded for the current profile. */
	boolean successfulProof() {
		return successfulProof;
	}

	private boolean currentAttempt(UUID attemptedProfileId) {
		return inFlight && Objects.equals(profileId, attemptedProfileId);
	}

	/** Clear launch evidence while retaining the current local profile identity. */
	private void resetLaunchAttempt() {
		state = State.UNAUTHENTICATED;
		session = null;
		failure = null;
		transientFailures = 0;
		nextAttemptMillis = 0L;
		successfulProof = false;
		inFlight = false;
	}
}
