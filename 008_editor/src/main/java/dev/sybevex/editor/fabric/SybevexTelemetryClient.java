/*
 * Incidents are queued from any thread and sent from the tick, one request at a time, on a single
 * daemon worker. critical admits an incident only while consent holds and the budget allows it,
 * then adds it to a bounded FIFO queue under the class lock. tick passes the consent state to
 * SybevexCrashClient and then calls flush. flush takes one incident and sets sending, and the
 * worker clears sending when its request ends, so at most one request is ever in flight and the
 * next tick sends the next incident. stop empties the queue, and every later flush returns at
 * once.
 */
package dev.sybevex.editor.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;

/**
 * Optional telemetry: Sybevex-related critical errors go to Core while the player has consented
 * (preference privacy.optional_telemetry) and is signed in, limited by the hourly budget. It also
 * keeps the out-of-process crash reporter informed and hands it the crash.
 */
public final class SybevexTelemetryClient {
	private static final String CONSENT = "privacy.optional_telemetry";
	/**
	 * An admitted incident that arrives while 24 are already queued is discarded.
	 */
	private static final int MAXIMUM_PENDING = 24;
	private static final SybevexCriticalErrors.Budget BUDGET = new SybevexCriticalErrors.Budget();
	private static final Deque<SybevexCriticalErrors.Incident> PENDING = new ArrayDeque<>();
	/**
	 * The thread is a daemon, so a pending request cannot keep the JVM from exiting.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "sybevex-telemetry");
		thread.setDaemon(true);
		return thread;
	});
	private static HttpClient client;
	/**
	 * Guarded by the class lock; it is true from the moment flush hands an incident to the worker
	 * until that request ends.
	 */
	private static boolean sending;
	/**
	 * Volatile because collecting and tick read it without taking the lock.
	 */
	private static volatile boolean stopped;

	private SybevexTelemetryClient() {
	}

	/** Consent given; read from the log appender, so it takes no lock. */
	static boolean collecting() {
		return !stopped && LocalClientSettingsRuntime.preferenceEnabled(CONSENT);
	}

	static void tick(class_310 minecraft) {
		if (stopped) {
			return;
		}
		String consent = LocalClientSettingsRuntime.preference(CONSENT);
		// Passes whether consent is exactly "On" and whether the preference is set at all.
		SybevexCrashClient.tick(minecraft, "On".equals(consent), consent != null);
		flush();
	}

	static void stop() {
		stopped = true;
		synchronized (SybevexTelemetryClient.class) {
			PENDING.clear();
		}
		SybevexCrashClient.stop();
	}

	/** A failure the wardrobe recovered from; only an unexpected one counts as an incident. */
	static void recovered(Throwable failure) {
		if (collecting() && SybevexCriticalErrors.unexpected(failure)) {
			critical(SybevexCriticalErrors.incident("recovered_error", failure));
		}
	}

	static void critical(String kind, Throwable failure) {
		if (collecting()) {
			critical(SybevexCriticalErrors.incident(kind, failure));
		}
	}

	static void critical(SybevexCriticalErrors.Incident incident) {
		// Consent is checked again because this overload is also called directly, not only through
		// the two wrappers above.
		if (!collecting() || !BUDGET.admit(incident, System.currentTimeMillis())) {
			return;
		}
		synchronized (SybevexTelemetryClient.class) {
			if (PENDING.size() < MAXIMUM_PENDING) {
				PENDING.add(incident);
			}
		}
	}

	/** Called by the crash mixin before the game writes its crash report. */
	public static void crash(Throwable failure) {
		SybevexCrashClient.crash(failure);
	}

	/** Sends the queued incidents one after another on the worker while a token is at hand. */
	static void flush() {
		SybevexCriticalErrors.Incident incident;
		// The token is read outside the lock; while it is null the queue stays untouched until a
		// later tick finds one.
		String token = SybevexClientAuthentication.accessToken();
		synchronized (SybevexTelemetryClient.class) {
			if (stopped || sending || token == null || PENDING.isEmpty()) {
				return;
			}
			incident = PENDING.poll();
			sending = true;
			if (client == null) {
				client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
						.followRedirects(HttpClient.Redirect.NEVER).build();
			}
		}
		// The client is copied after the lock is released. Once built it is never replaced, so the
		// copy stays valid.
		HttpClient selected = client;
		WORKER.execute(() -> {
			try {
				HttpRequest request = HttpRequest.newBuilder(
								SybevexCoreSettings.load().endpoint("api/client/telemetry/incidents"))
						.timeout(Duration.ofSeconds(10))
						.header("Authorization", "Bearer " + token)
						.header("Content-Type", "application/json")
						.header("User-Agent", "Sybevex-Mod/0.3")
						.POST(HttpRequest.BodyPublishers.ofString(body(incident), StandardCharsets.UTF_8))
						.build();
				// The response body is discarded and its status is not looked at, so an incident
				// that Core rejects is not retried either.
				selected.send(request, HttpResponse.BodyHandlers.discarding());
			} catch (Exception ignored) {
				// Telemetry is optional; an incident that cannot be delivered is dropped.
			} finally {
				// Clearing sending under the lock lets the next flush send again, and finally
				// guarantees this even when building the request throws.
				synchronized (SybevexTelemetryClient.class) {
					sending = false;
				}
			}
		});
	}

	static String body(SybevexCriticalErrors.Incident incident) {
		JsonObject body = new JsonObject();
		body.addProperty("kind", incident.kind());
		body.addProperty("exceptionType", incident.exceptionType());
		JsonArray frames = new JsonArray();
		incident.frames().forEach(frames::add);
		body.add("frames", frames);
		return body.toString();
	}
}
