/*
 * Runs the Core sign-in from the client tick and keeps its progress in one shared
 * SybevexAuthenticationStateMachine plus static fields guarded by the class monitor. Each step
 * reads what it needs under the lock, does network work outside it, and applies the answer only if
 * nothing has moved on meanwhile. That is checked by profile id and state, by identity of the
 * stored challenge, or by webAccessGeneration. After a change, publish compares the usable token
 * with the last announced one and notifies the wardrobe and realtime clients. initialize must run
 * before tick or connectIfNeeded do anything.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexBuildProfile;
import dev.sybevex.editor.minecraft.SybevexConnectionControl;
import dev.sybevex.editor.minecraft.SybevexOnlineControls;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;

import java.net.http.HttpClient;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_412;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the Sybevex Core sign-in for the current Minecraft profile: challenge, Minecraft session
 * proof, session, then the MFA or agreement step the session answer asks for, and the Web Access
 * link. All state is guarded by the class monitor; listeners are told about a new token outside
 * it.
 */
final class SybevexClientAuthentication {
	private static final Logger LOGGER = LoggerFactory.getLogger("SybevexClientAuthentication");
	private static final long WEB_ACCESS_POLL_MILLIS = 2_000L;
	/**
	 * One daemon thread, so session proofs and Web Access polls run one at a time and never keep
	 * the JVM alive on exit.
	 */
	private static final Executor WORKER = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "sybevex-authentication");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Holds the state, the current profile id, the session and the retry timing. Every read or
	 * change of it happens under the class monitor.
	 */
	private static final SybevexAuthenticationStateMachine machine = new SybevexAuthenticationStateMachine();
	/**
	 * api stays null until initialize runs, and the steps below check for that before doing
	 * anything.
	 */
	private static SybevexClientAuthApi api;
	private static SybevexCoreSettings settings;
	private static String profileName;
	private static SybevexAuthenticationObservation observation = SybevexAuthenticationObservation.unavailable();
	private static SybevexClientAuthApi.MfaChallenge mfaChallenge;
	private static SybevexRegistrationChallenge registration;
	private static SybevexClientAuthApi.WebAccessStart webAccess;
	private static boolean webAccessPending;
	private static String webAccessMessage = "";
	/**
	 * Raised on every Web Access start, on stop and on pause. A callback carrying an older value
	 * returns without touching state, which ends its poll loop.
	 */
	private static long webAccessGeneration;
	/**
	 * Set when manualRetry opens the verifying screen, so that complete closes that screen before
	 * showing the next one.
	 */
	private static boolean verifyingShown;
	/**
	 * The last token handed to the listeners. It may be null, which counts as signed out.
	 */
	private static String publishedToken;
	private static long credentialGeneration;

	private SybevexClientAuthentication() {
	}

	/** Builds the Core client and takes ownership of the online controls. */
	static void initialize() {
		FabricLoader loader = FabricLoader.getInstance();
		// orElseThrow fails initialization if either mod container is not loaded.
		String modVersion = loader.getModContainer("sybevex").orElseThrow()
			.getMetadata().getVersion().getFriendlyString();
		String minecraftVersion = loader.getModContainer("minecraft").orElseThrow()
			.getMetadata().getVersion().getFriendlyString();
		SybevexCoreSettings loaded = SybevexCoreSettings.load();
		// A 5 second connect timeout; redirects are never followed and HTTP/1.1 is forced.
		HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(5))
			.followRedirects(HttpClient.Redirect.NEVER)
			.version(HttpClient.Version.HTTP_1_1)
			.build();
		initialize(new SybevexClientAuthApi(client, loaded, modVersion, minecraftVersion), loaded);
	}

	/**
	 * The fields are set under the lock before any control is wired. The connection control is
	 * reset before pause and reconnect are registered, and the online controls count as online
	 * only while accessToken is non-null.
	 */
	static void initialize(SybevexClientAuthApi configuredApi, SybevexCoreSettings configuredSettings) {
		synchronized (SybevexClientAuthentication.class) {
			api = Objects.requireNonNull(configuredApi, "api");
			settings = Objects.requireNonNull(configuredSettings, "settings");
		}
		SybevexConnectionControl.reset();
		SybevexConnectionControl.configure(SybevexClientAuthentication::pause, SybevexClientAuthentication::reconnect);
		SybevexOnlineControls.configure(() -> accessToken() != null);
	}

	/** Runs before a button that needs Core: a waiting retry or an expired session starts now. */
	static void connectIfNeeded() {
		synchronized (SybevexClientAuthentication.class) {
			if (api == null || SybevexConnectionControl.offline()) {
				return;
			}
			SybevexAuthenticationStateMachine.State state = machine.state();
			// Only these two states are restarted here. The MFA and agreement states wait for the
			// user, and a refusal waits for an explicit retry.
			if (state == SybevexAuthenticationStateMachine.State.TRANSIENT_FAILURE
				|| state == SybevexAuthenticationStateMachine.State.SESSION_EXPIRED) {
				machine.manualRetry(System.currentTimeMillis());
			}
		}
	}

	static void onEndClientTick(class_310 client) {
		if (client == null) {
			return;
		}
		class_320 user = client.method_1548();
		// Without a profile id nothing can be proven, so the tick is skipped.
		if (user == null || user.method_44717() == null) {
			return;
		}
		// No proof while a server login runs: it uses the same Minecraft join slot.
		boolean proofAllowed = !SybevexConnectionControl.offline() && !(client.field_1755 instanceof class_412);
		tick(user.method_44717(), user.method_1676(), System.currentTimeMillis(), proofAllowed,
			challenge -> CompletableFuture.runAsync(() -> {
				try {
					client.method_1495().joinServer(user.method_44717(), user.method_1674(), challenge);
				} catch (Exception failure) {
					throw new CompletionException(failure);
				}
			}, WORKER));
	}

	/** One authentication step for the given profile; prover proves the Minecraft session for a challenge. */
	static void tick(UUID profileId, String name, long nowMillis, boolean proofAllowed,
			Function<String, CompletableFuture<Void>> prover) {
		final SybevexClientAuthApi selected;
		final boolean expired;
		synchronized (SybevexClientAuthentication.class) {
			if (api == null) {
				return;
			}
			// observeProfile reports a switch of profile. The stored name is then replaced and the
			// MFA, agreement and Web Access state of the previous profile is cleared.
			if (machine.observeProfile(profileId)) {
				profileName = name;
				clearChallenges();
			}
			// The expiry is found under the lock, but its notice is shown outside it.
			expired = machine.expireSession(Instant.now());
			if (!machine.canAttempt(proofAllowed, nowMillis)) {
				selected = null;
			} else {
				// begin moves the machine to AUTHENTICATING, so canAttempt holds back later ticks
				// until complete runs.
				machine.begin();
				selected = api;
			}
		}
		if (expired) {
			SybevexFeatureIsolation.run("session expiry notice", SybevexRealtimeNotifications::showAuthenticationExpired);
		}
		// Runs on every tick but notifies only when the usable token actually changed, for example
		// right after an expiry.
		publish();
		if (selected == null) {
			return;
		}
		CompletableFuture<SybevexClientAuthApi.SessionCompletion> attempt;
		try {
			attempt = selected.requestChallenge(profileId, name).thenCompose(challenge -> {
				synchronized (SybevexClientAuthentication.class) {
					observation = challenge.observation();
				}
				// The same challenge value goes to the prover and then to completeSession. Its
				// observation is stored first, so a refusal screen can show it.
				return prover.apply(challenge.value()).thenCompose(ignored -> selected.completeSession(challenge.value()));
			});
		} catch (RuntimeException failure) {
			// A synchronous throw is turned into a failed future, so complete always runs and the
			// machine can leave AUTHENTICATING.
			attempt = CompletableFuture.failedFuture(failure);
		}
		attempt.whenComplete((completion, failure) -> complete(profileId, completion, failure));
	}

	private static void complete(UUID profileId, SybevexClientAuthApi.SessionCompletion completion, Throwable thrown) {
		Runnable screen = null;
		synchronized (SybevexClientAuthentication.class) {
			// Drops a late answer when the profile switched or the attempt was cancelled by pause
			// or onPlayConnectionInit, since either moves the machine out of AUTHENTICATING.
			if (!profileId.equals(machine.profileId()) || machine.state() != SybevexAuthenticationStateMachine.State.AUTHENTICATING) {
				return;
			}
			// Copied under the lock so the refusal screen shows the name and observation of this
			// attempt even if they change before it runs.
			String name = profileName;
			SybevexAuthenticationObservation seen = observation;
			if (thrown != null) {
				SybevexAuthenticationStateMachine.Failure failure = failureOf(thrown);
				long now = System.currentTimeMillis();
				machine.fail(profileId, failure, now);
				if (failure == SybevexAuthenticationStateMachine.Failure.TRANSIENT) {
					LOGGER.warn("Sybevex sign-in failed; retrying later: {}", SybevexWardrobeHttpClient.rootDiagnostic(thrown));
					long retryAt = machine.nextAttemptMillis();
					// The notice gets the retry time and the wait left. With now at 10,000 and
					// retryAt at 40,000 it shows 30,000.
					screen = () -> SybevexRealtimeNotifications.showAuthenticationRetry(retryAt, retryAt - now);
				} else {
					LOGGER.warn("Sybevex sign-in was refused ({})", failure);
					screen = () -> SybevexDevelopmentAccessScreen.show(failure, name, seen);
				}
			} else if (completion.session() != null) {
				machine.succeed(profileId, completion.session());
				screen = SybevexRealtimeNotifications::hideAuthenticationRetry;
			} else if (completion.mfaChallenge() != null) {
				machine.requireMfa(profileId);
				mfaChallenge = completion.mfaChallenge();
				SybevexClientAuthApi.MfaChallenge challenge = mfaChallenge;
				screen = () -> SybevexMfaScreen.show(challenge.minecraftName(), challenge.reason(), challenge.observation());
			} else {
				machine.requireAgreement(profileId);
				registration = completion.registrationChallenge();
				SybevexRegistrationChallenge challenge = registration;
				screen = () -> SybevexAgreementScreen.show(challenge);
			}
			// Chains closing the verifying screen in front of whichever screen was chosen, and
			// clears the flag so this happens only once.
			if (verifyingShown) {
				verifyingShown = false;
				Runnable next = screen;
				screen = () -> {
					SybevexMfaScreen.closeVerifying();
					next.run();
				};
			}
		}
		// Both run after the lock is released: present hands work to the client thread and publish
		// calls into other clients.
		present(screen);
		publish();
	}

	static CompletableFuture<MfaResult> submitMfa(String code) {
		final SybevexClientAuthApi selected;
		final SybevexClientAuthApi.MfaChallenge challenge;
		final UUID profileId;
		synchronized (SybevexClientAuthentication.class) {
			selected = api;
			challenge = mfaChallenge;
			profileId = machine.profileId();
			if (selected == null || challenge == null
				|| machine.state() != SybevexAuthenticationStateMachine.State.MFA_REQUIRED) {
				// An attemptsRemaining of -1 means no count applies.
				return CompletableFuture.completedFuture(new MfaResult(MfaStatus.EXPIRED, -1));
			}
			// The challenge is checked locally before any request. At or after expiresAt it counts
			// as expired and ends this sign-in as INVALID_CREDENTIALS.
			if (!Instant.now().isBefore(challenge.expiresAt())) {
				machine.failMfa(SybevexAuthenticationStateMachine.Failure.INVALID_CREDENTIALS);
				mfaChallenge = null;
				return CompletableFuture.completedFuture(new MfaResult(MfaStatus.EXPIRED, -1));
			}
		}
		CompletableFuture<SybevexClientSession> verification;
		try {
			verification = selected.verifyMfa(challenge, code);
		} catch (RuntimeException failure) {
			verification = CompletableFuture.failedFuture(failure);
		}
		return verification.handle((session, thrown) -> {
			MfaResult result;
			synchronized (SybevexClientAuthentication.class) {
				// An identity check: if the challenge was cleared or replaced during the request,
				// the answer is reported as EXPIRED and the machine is left alone.
				if (mfaChallenge != challenge) {
					return new MfaResult(MfaStatus.EXPIRED, -1);
				}
				result = mfaResult(profileId, session, SybevexClientAuthApi.unwrap(thrown));
			}
			publish();
			return result;
		});
	}

	/**
	 * Runs under the class monitor from submitMfa. Only a success or a terminal refusal clears
	 * mfaChallenge. A wrong code with attempts left, say 2, returns INCORRECT with 2 and keeps the
	 * challenge, so the user can try again. An enrollment demand or a transient Core failure also
	 * keeps it.
	 */
	private static MfaResult mfaResult(UUID profileId, SybevexClientSession session, Throwable failure) {
		if (failure == null) {
			machine.completeMfa(profileId, session);
			mfaChallenge = null;
			return new MfaResult(MfaStatus.VERIFIED, -1);
		}
		if (failure instanceof SybevexClientAuthApi.MfaVerificationException refused) {
			if ("mfa_enrollment_required".equals(refused.code())) {
				return new MfaResult(MfaStatus.ENROLLMENT_REQUIRED, refused.attemptsRemaining());
			}
			// A locked challenge or one with zero attempts left falls through to the terminal
			// branch below.
			if (!refused.locked() && refused.attemptsRemaining() != 0) {
				return new MfaResult(MfaStatus.INCORRECT, refused.attemptsRemaining());
			}
		} else if (failure instanceof SybevexCoreApiException core && core.kind() == SybevexCoreApiException.Kind.TRANSIENT) {
			return new MfaResult(MfaStatus.UNAVAILABLE, -1);
		}
		// A locked challenge, an exhausted one or a refused assertion ends this sign-in.
		machine.failMfa(SybevexAuthenticationStateMachine.Failure.INVALID_CREDENTIALS);
		mfaChallenge = null;
		return new MfaResult(MfaStatus.FAILED, -1);
	}

	/** Accepts the current terms; the telemetry choice is stored once the session exists. */
	static CompletableFuture<Boolean> acceptAgreement(boolean telemetry) {
		final SybevexClientAuthApi selected;
		final SybevexRegistrationChallenge challenge;
		final UUID profileId;
		synchronized (SybevexClientAuthentication.class) {
			selected = api;
			challenge = registration;
			profileId = machine.profileId();
			if (selected == null || challenge == null
				|| machine.state() != SybevexAuthenticationStateMachine.State.AGREEMENT_REQUIRED) {
				return CompletableFuture.completedFuture(false);
			}
		}
		// A failed acceptance reaches the caller as an exceptional future; only a success changes
		// state.
		return selected.acceptAgreement(challenge).thenApply(session -> {
			synchronized (SybevexClientAuthentication.class) {
				// Identity check against a profile switch, stop or newer challenge during the
				// request.
				if (registration != challenge) {
					return false;
				}
				machine.completeAgreement(profileId, session);
				registration = null;
			}
			// publish runs before the preference update, so the token-change listeners are
			// notified first.
			publish();
			SybevexFeatureIsolation.run("telemetry consent", () -> SybevexWardrobeRuntime.updateMenuPreferences(
				Map.of("privacy.optional_telemetry", telemetry ? "On" : "Off")).exceptionally(failure -> {
					LOGGER.warn("Could not store the telemetry choice: {}", SybevexWardrobeHttpClient.rootDiagnostic(failure));
					return null;
				}));
			// The welcome notice is shown only for a new account.
			if (!challenge.existingAccount()) {
				SybevexFeatureIsolation.run("welcome notice", SybevexRealtimeNotifications::showWelcome);
			}
			return true;
		});
	}

	/** The development-launch agreement only records the choice locally; it exists in development builds only. */
	static CompletableFuture<Boolean> acceptDevelopmentAgreementForTesting() {
		// Makes no request and changes no state; the result is just the development build flag.
		return CompletableFuture.completedFuture(SybevexBuildProfile.development());
	}

	static void showSignupPreview() {
		String name;
		synchronized (SybevexClientAuthentication.class) {
			name = profileName;
		}
		// Before any profile has been observed, the name comes from the current user through
		// class_310.method_1551().
		if (name == null) {
			name = class_310.method_1551().method_1548().method_1676();
		}
		SybevexAgreementScreen.showSignupPreview(name);
	}

	/**
	 * The synchronized static method holds the same class monitor as the blocks above. When
	 * offline it reports null even while a session is held.
	 */
	static synchronized String accessToken() {
		if (SybevexConnectionControl.offline()) {
			return null;
		}
		SybevexClientSession session = machine.validSession(Instant.now());
		return session == null ? null : session.accessToken();
	}

	/** Raised every time the usable token changes, so holders of an older token can tell. */
	static synchronized long credentialGeneration() {
		return credentialGeneration;
	}

	static synchronized Snapshot snapshot() {
		// When offline the card shows UNAUTHENTICATED and no name, whatever the machine holds.
		SybevexClientSession session = SybevexConnectionControl.offline() ? null : machine.validSession(Instant.now());
		boolean authenticated = session != null
			&& machine.state() == SybevexAuthenticationStateMachine.State.AUTHENTICATED;
		// The link can be offered again only while authenticated, not yet linked, and before the
		// stored link's expiresAt.
		boolean linkAvailable = authenticated && !session.hasWebAccess() && webAccess != null
			&& Instant.now().isBefore(webAccess.expiresAt());
		return new Snapshot(
			SybevexConnectionControl.offline() ? SybevexAuthenticationStateMachine.State.UNAUTHENTICATED : machine.state(),
			session == null ? null : session.minecraftName(),
			session != null && session.hasWebAccess(),
			linkAvailable,
			authenticated && !session.hasWebAccess() && !webAccessPending,
			webAccessMessage,
			retryAvailable(),
			connectionMessage());
	}

	private static boolean retryAvailable() {
		if (SybevexConnectionControl.offline()) {
			return false;
		}
		// Retry is offered only where a fresh attempt can change the outcome. MFA, agreement and
		// development refusals are not included.
		return switch (machine.state()) {
			case TRANSIENT_FAILURE, SESSION_EXPIRED, INVALID_CREDENTIALS -> true;
			default -> false;
		};
	}

	private static String connectionMessage() {
		if (SybevexConnectionControl.offline()) {
			return "Currently Offline";
		}
		// A switch expression over the enum with no default, so a new state fails to compile until
		// it gets a message here.
		return switch (machine.state()) {
			case UNAUTHENTICATED -> "Not connected to Sybevex";
			case AUTHENTICATING -> "Connecting to Sybevex...";
			case MFA_REQUIRED -> "MFA verification required";
			case AGREEMENT_REQUIRED -> "Accept the Sybevex terms to continue";
			case AUTHENTICATED -> "";
			case SESSION_EXPIRED -> "Sybevex session expired";
			case TRANSIENT_FAILURE -> "Sybevex is unavailable; retrying";
			case DEVELOPMENT_ACCESS_DENIED -> "Development access denied";
			case INVALID_CREDENTIALS -> "Minecraft account verification failed";
		};
	}

	static void manualRetry() {
		String name;
		synchronized (SybevexClientAuthentication.class) {
			machine.manualRetry(System.currentTimeMillis());
			// The verifying screen opens only if the retry leaves the machine UNAUTHENTICATED and
			// a profile name is known.
			if (machine.state() != SybevexAuthenticationStateMachine.State.UNAUTHENTICATED || profileName == null) {
				return;
			}
			verifyingShown = true;
			name = profileName;
		}
		present(() -> SybevexMfaScreen.showVerifying(name));
	}

	/** Opens the Web Access link in the browser and polls until it settles or expires. */
	static void startWebAccess() {
		final SybevexClientAuthApi selected;
		final String token;
		final long generation;
		synchronized (SybevexClientAuthentication.class) {
			SybevexClientSession session = machine.validSession(Instant.now());
			// Does nothing without a usable session, once the account is linked, or while a link
			// is already pending.
			if (api == null || session == null || session.hasWebAccess() || webAccessPending) {
				return;
			}
			selected = api;
			token = session.accessToken();
			webAccessPending = true;
			webAccessMessage = "";
			// A new generation makes any older poll loop stop at its next check.
			generation = ++webAccessGeneration;
		}
		selected.startWebAccess(token).whenComplete((start, failure) -> {
			synchronized (SybevexClientAuthentication.class) {
				if (generation != webAccessGeneration) {
					return;
				}
				if (failure != null) {
					webAccessPending = false;
					webAccessMessage = "Web Access is unavailable right now";
					return;
				}
				webAccess = start;
			}
			// The browser is opened on the client thread, and the first poll is scheduled after
			// it.
			present(() -> class_156.method_668().method_670(start.browserUri().toString()));
			pollWebAccess(selected, start, generation);
		});
	}

	private static void pollWebAccess(SybevexClientAuthApi selected, SybevexClientAuthApi.WebAccessStart start, long generation) {
		// Each poll waits WEB_ACCESS_POLL_MILLIS on WORKER. It first checks the generation, the
		// session and the link expiry, so a loop ends on its own when the link runs out.
		CompletableFuture.runAsync(() -> {
			SybevexClientSession current;
			synchronized (SybevexClientAuthentication.class) {
				if (generation != webAccessGeneration) {
					return;
				}
				current = machine.validSession(Instant.now());
				if (current == null || !Instant.now().isBefore(start.expiresAt())) {
					endWebAccess("The Web Access link expired");
					return;
				}
			}
			// The current session is passed with each poll, so the poll always uses the latest
			// session.
			selected.pollWebAccess(start.transactionId(), start.pollToken(), current).whenComplete((poll, failure) -> {
				boolean again = false;
				synchronized (SybevexClientAuthentication.class) {
					if (generation != webAccessGeneration) {
						return;
					}
					// A failed poll counts the same as pending, so network errors retry until the
					// link expires.
					if (failure != null || "pending".equals(poll.status())) {
						again = true;
					} else if ("linked".equals(poll.status())) {
						// A replacement session swaps in a new token, which the following publish
						// announces to the listeners.
						if (poll.replacementSession() != null) {
							machine.replaceSession(poll.replacementSession());
						} else {
							machine.markWebAccess();
						}
						endWebAccess("");
					} else if ("conflict".equals(poll.status())) {
						endWebAccess("This Minecraft account is linked to another Sybevex account");
					} else {
						endWebAccess("Web Access was not linked");
					}
				}
				// Rescheduling happens outside the lock. publish runs only once the loop has
				// ended.
				if (again) {
					pollWebAccess(selected, start, generation);
				} else {
					publish();
				}
			});
		}, CompletableFuture.delayedExecutor(WEB_ACCESS_POLL_MILLIS, TimeUnit.MILLISECONDS, WORKER));
	}

	/**
	 * Callers hold the class monitor.
	 */
	private static void endWebAccess(String message) {
		webAccessPending = false;
		webAccess = null;
		webAccessMessage = message;
	}

	static void copyWebAccessLink() {
		String link;
		synchronized (SybevexClientAuthentication.class) {
			if (webAccess == null || !Instant.now().isBefore(webAccess.expiresAt())) {
				return;
			}
			link = webAccess.browserUri().toString();
		}
		// Copies the link only while it has not expired.
		class_310.method_1551().field_1774.method_1455(link);
	}

	static void openWebsite() {
		openWebsite("account");
	}

	static void openWebsite(String path) {
		SybevexCoreSettings selected;
		synchronized (SybevexClientAuthentication.class) {
			selected = settings;
		}
		// settings is null before initialize, so nothing opens then.
		if (selected != null) {
			class_156.method_668().method_670(selected.endpoint(path).toString());
		}
	}

	static void openHomePage() {
		openWebsite("");
	}

	static void openSecuritySetup() {
		openWebsite("account?tab=security");
	}

	static void openTransactionHistory() {
		openWebsite("account?tab=transactions");
	}

	static void openStarsPage() {
		openWebsite("stars");
	}

	static void openDevelopmentJarPage() {
		openWebsite("downloads#development");
	}

	/** The login that just finished used the Minecraft join slot, so a proof racing it is dropped. */
	static void onPlayConnectionInit(class_310 client) {
		synchronized (SybevexClientAuthentication.class) {
			// Only an attempt still in progress is cancelled; its late answer is then dropped by
			// complete.
			if (machine.state() == SybevexAuthenticationStateMachine.State.AUTHENTICATING) {
				machine.cancelAttempt();
			}
		}
	}

	/** Back at the menus a waiting retry may start at once. */
	static void onPlayDisconnect() {
		synchronized (SybevexClientAuthentication.class) {
			// Unlike connectIfNeeded, an expired session is not restarted here.
			if (machine.state() == SybevexAuthenticationStateMachine.State.TRANSIENT_FAILURE) {
				machine.manualRetry(System.currentTimeMillis());
			}
		}
	}

	/** Signs out on shutdown; the session is revoked without waiting for the answer. */
	static void stop() {
		SybevexClientAuthApi selected;
		String token;
		synchronized (SybevexClientAuthentication.class) {
			selected = api;
			// The token is read before machine.stop, because after stopping no valid session would
			// remain to revoke.
			SybevexClientSession session = machine.validSession(Instant.now());
			token = session == null ? null : session.accessToken();
			machine.stop();
			clearChallenges();
			// Bumping the generation ends any Web Access poll loop.
			++webAccessGeneration;
		}
		if (selected != null && token != null) {
			// Failures of the revoke are swallowed.
			selected.revokeSession(token).exceptionally(ignored -> null);
		}
		publish();
	}

	/**
	 * Registered in initialize as the connection pause callback. It drops any running attempt and
	 * stops Web Access but keeps the session, while accessToken reports null when offline.
	 */
	private static void pause() {
		synchronized (SybevexClientAuthentication.class) {
			machine.cancelAttempt();
			++webAccessGeneration;
			webAccessPending = false;
		}
		SybevexFeatureIsolation.run("offline notices", SybevexRealtimeNotifications::clearAll);
		publish();
	}

	/**
	 * Registered as the reconnect callback; the next tick may then attempt.
	 */
	private static void reconnect() {
		synchronized (SybevexClientAuthentication.class) {
			machine.manualRetry(System.currentTimeMillis());
		}
		publish();
	}

	/**
	 * Callers hold the monitor. Also resets the observation so a later refusal screen never shows
	 * an older profile's data.
	 */
	private static void clearChallenges() {
		mfaChallenge = null;
		registration = null;
		webAccess = null;
		webAccessPending = false;
		webAccessMessage = "";
		observation = SybevexAuthenticationObservation.unavailable();
	}

	/** Tells the wardrobe and realtime clients when the usable token changed. */
	private static void publish() {
		synchronized (SybevexClientAuthentication.class) {
			// accessToken takes the same monitor again, which is allowed because Java monitors are
			// reentrant.
			String token = accessToken();
			if (Objects.equals(token, publishedToken)) {
				return;
			}
			publishedToken = token;
			// Counts every change, including a change to or from null.
			credentialGeneration++;
		}
		// The listeners are called outside the lock, so they can read this class back without
		// blocking.
		SybevexFeatureIsolation.run("wardrobe sign-in", SybevexWardrobeClient::authenticationChanged);
		SybevexFeatureIsolation.run("realtime sign-in", SybevexRealtimeClient::authenticationChanged);
	}

	private static void present(Runnable screen) {
		if (screen == null) {
			return;
		}
		// The screen runs later through execute on class_310.method_1551(), not on the calling
		// thread.
		SybevexFeatureIsolation.run("authentication screen", () -> class_310.method_1551().execute(screen));
	}

	private static SybevexAuthenticationStateMachine.Failure failureOf(Throwable thrown) {
		Throwable failure = SybevexClientAuthApi.unwrap(thrown);
		if (failure instanceof SybevexCoreApiException core) {
			return switch (core.kind()) {
				case DEVELOPMENT_ACCESS_DENIED -> SybevexAuthenticationStateMachine.Failure.DEVELOPMENT_ACCESS_DENIED;
				case DEVELOPMENT_JAR_REQUIRED -> SybevexAuthenticationStateMachine.Failure.DEVELOPMENT_JAR_REQUIRED;
				case CLIENT_UPGRADE_REQUIRED -> SybevexAuthenticationStateMachine.Failure.CLIENT_UPGRADE_REQUIRED;
				// An identity conflict ends the sign-in the same way as bad credentials.
				case INVALID_CREDENTIALS, IDENTITY_CONFLICT -> SybevexAuthenticationStateMachine.Failure.INVALID_CREDENTIALS;
				case TRANSIENT, OTHER -> SybevexAuthenticationStateMachine.Failure.TRANSIENT;
			};
		}
		// Anything that is not a SybevexCoreApiException, such as an I/O error, is treated as
		// transient and retried.
		return SybevexAuthenticationStateMachine.Failure.TRANSIENT;
	}

	/**
	 * INCORRECT, ENROLLMENT_REQUIRED and UNAVAILABLE leave the challenge usable; EXPIRED and
	 * FAILED mean the sign-in must start again.
	 */
	enum MfaStatus {
		VERIFIED,
		INCORRECT,
		ENROLLMENT_REQUIRED,
		UNAVAILABLE,
		EXPIRED,
		FAILED
	}

	/**
	 * attemptsRemaining is -1 whenever no count was reported.
	 */
	record MfaResult(MfaStatus status, int attemptsRemaining) {
	}

	/** What the account card shows; webAccessMessage and connectionMessage are never null. */
	record Snapshot(
		SybevexAuthenticationStateMachine.State state,
		String minecraftName,
		boolean hasWebAccess,
		boolean webAccessLinkAvailable,
		boolean webAccessAvailable,
		String webAccessMessage,
		boolean retryAvailable,
		String connectionMessage
	) {
	}
}
