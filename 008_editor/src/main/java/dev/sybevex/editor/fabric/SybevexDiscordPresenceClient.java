/*
 * Keeps one process-wide DiscordPresencePublisher and feeds it a fresh Context on each tick from
 * local preferences, replay and visibility state, and authentication data. initialize builds the
 * publisher with a two-thread daemon pool, a Discord IPC sink and an HTTP gateway that falls back
 * to a no-op. tick builds the Context outside this class's lock, then applies it only if neither
 * the publisher nor contextEpoch changed in the meantime. coreContextChanged and clear bump that
 * epoch so a tick already in flight is discarded. stop drops the publisher and shuts the pool
 * down, and initialize may then run again.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.core.DiscordIpcClient;
import dev.sybevex.editor.core.DiscordPresencePublisher;
import dev.sybevex.editor.minecraft.SybevexActivityPreviewScreen;
import dev.sybevex.editor.minecraft.SybevexBuildProfile;
import dev.sybevex.editor.minecraft.SybevexConnectionControl;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import java.net.http.HttpClient;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.class_310;

/** Composes Sybevex user context with the generic Discord IPC publisher. */
public final class SybevexDiscordPresenceClient {
    /**
     * Read without a lock by tick and status; null means not initialized, failed to initialize, or
     * stopped.
     */
    private static volatile DiscordPresencePublisher publisher;
    /**
     * Only read or written inside this class's synchronized methods.
     */
    private static ThreadPoolExecutor executor;
    /**
     * Incremented only under the class lock; tick compares a value captured before building
     * against the current one to detect changes made during the build.
     */
    private static volatile long contextEpoch;

    private SybevexDiscordPresenceClient() {
    }

    /**
     * A second call is a no-op while a publisher exists; after stop it builds everything anew.
     */
    static synchronized void initialize() {
        if (publisher != null) {
            return;
        }
        // Two fixed daemon threads with a 32-slot queue; with both busy and 32 tasks queued,
        // AbortPolicy makes further submissions throw RejectedExecutionException. Daemon threads
        // do not keep the JVM alive on exit.
        ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 0L,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32), task -> {
                    Thread thread = new Thread(task, "sybevex-discord-presence");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        DiscordIpcClient ipc = new DiscordIpcClient();
        try {
            // The same worker pool runs both the publisher and the HTTP client's tasks.
            publisher = createPublisher(optionalGateway(worker), new DiscordPresencePublisher.Sink() {
                @Override public void publish(String app, String json, long deadline) {
                    ipc.publish(app, json, deadline);
                }
                @Override public void clear() {
                    ipc.clear();
                }
                @Override public String status() {
                    return ipc.status();
                }
                @Override public void close() {
                    ipc.close();
                }
            }, worker, new DiscordPresencePublisher.Clock() {
                @Override public long nanoTime() {
                    return System.nanoTime();
                }
                @Override public Instant instant() {
                    return Instant.now();
                }
            });
            // Assigned only after the publisher is built, so a failed start leaves executor null
            // and publisher unset.
            executor = worker;
        } catch (RuntimeException | LinkageError unavailable) {
            try {
                ipc.close();
            } finally {
                worker.shutdownNow();
            }
        }
    }

    static DiscordPresencePublisher createPublisher(DiscordPresencePublisher.Gateway gateway,
            DiscordPresencePublisher.Sink sink, Executor worker,
            DiscordPresencePublisher.Clock clock) {
        return new DiscordPresencePublisher(gateway, sink, worker, clock,
                SybevexBuildProfile.development());
    }

    /**
     * Returns at once when there is no publisher. Presence is blocked during a Flashback replay,
     * while the user is INVISIBLE, or while the activity preview screen is open.
     */
    static void tick(class_310 minecraft) {
        DiscordPresencePublisher current = publisher;
        if (current == null) return;
        // Captured before any work so a coreContextChanged or clear that runs during the build
        // makes this tick drop its result.
        long capturedEpoch = contextEpoch;
        try {
            boolean enabled = LocalClientSettingsRuntime.preferenceEnabled("rich_presence.enabled");
            boolean blocked = FlashbackAccess.isInReplay()
                    || SybevexSocialRuntime.onlineState() == SybevexSocialRuntime.OnlineState.INVISIBLE
                    || minecraft.field_1755 instanceof SybevexActivityPreviewScreen;
            boolean showServer = LocalClientSettingsRuntime.preferenceEnabled("rich_presence.show_server");
            boolean showPlayerCount = LocalClientSettingsRuntime.preferenceEnabled("rich_presence.show_player_count");
            // Locks are taken as SybevexClientAuthentication first, then this class; keep that
            // order. Holding the authentication lock keeps the token and credential generation
            // consistent with each other.
            synchronized (SybevexClientAuthentication.class) {
                // The enrichment lambda runs only when presence is eligible, because context skips
                // it otherwise.
                DiscordPresencePublisher.Context context = context(enabled, blocked, showServer,
                        showPlayerCount, () -> {
                            // The token is only requested when live sync is on and the connection
                            // is not offline, and activity data only when that token is non-blank.
                            boolean connected = LocalClientSettingsRuntime.liveSyncEnabled()
                                    && !SybevexConnectionControl.offline();
                            String token = connected ? SybevexClientAuthentication.accessToken() : null;
                            return new CoreContext(connected,
                                    SybevexClientAuthentication.credentialGeneration(), token,
                                    token == null || token.isBlank() ? null
                                            : SybevexActivityClient.discordContext(minecraft));
                        });
                synchronized (SybevexDiscordPresenceClient.class) {
                    // Rechecks under the class lock: a stop, a new initialize or an epoch bump
                    // since the start of the tick discards this Context.
                    if (current != publisher || capturedEpoch != contextEpoch) {
                        return;
                    }
                    current.update(context);
                }
            }
        } catch (RuntimeException | LinkageError unavailable) {
            current.clear();
        }
    }

    /**
     * Failing to load settings or build the client yields a gateway whose futures complete at once
     * with null. The client uses a 5 s connect timeout, HTTP/1.1, and the shared worker as its
     * executor.
     */
    static DiscordPresencePublisher.Gateway optionalGateway(ThreadPoolExecutor worker) {
        try {
            SybevexCoreSettings settings = SybevexCoreSettings.load();
            // Redirects must stay disabled: the SybevexDiscordPresenceHttp constructor throws for
            // any other setting.
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NEVER).version(HttpClient.Version.HTTP_1_1)
                    .executor(worker).build();
            return new SybevexDiscordPresenceHttp(http, settings);
        } catch (RuntimeException | LinkageError unavailable) {
            return token -> CompletableFuture.completedFuture(null);
        }
    }

    /**
     * toString is overridden so the access token never appears in string output or logs.
     */
    record CoreContext(boolean connected, long credentialGeneration, String accessToken,
            SybevexActivityClient.DiscordContext activity) {
        @Override
        public String toString() {
            return "CoreContext[redacted]";
        }
    }

    /**
     * Core data is kept only when it is connected, has a non-blank token and has activity;
     * otherwise the Context carries generation -1 and null token and activity fields. For example,
     * enabled true, blocked false and a blank token give generation -1, null ids and publicServer
     * false. A throwing enrichment is treated the same way.
     */
    static DiscordPresencePublisher.Context context(boolean enabled, boolean blocked,
            boolean showServer, boolean showPlayerCount, Supplier<CoreContext> enrichment) {
        boolean eligible = enabled && !blocked;
        CoreContext core = null;
        if (eligible) {
            try {
                core = enrichment.get();
            } catch (RuntimeException | LinkageError ignored) {
                // A failed enrichment falls back to a context without core attribution.
            }
        }
        if (core != null && (!core.connected() || core.accessToken() == null
                || core.accessToken().isBlank() || core.activity() == null)) {
            core = null;
        }
        SybevexActivityClient.DiscordContext activity = core == null ? null : core.activity();
        return new DiscordPresencePublisher.Context(core == null ? -1L : core.credentialGeneration(),
                core == null ? null : core.accessToken(), enabled, eligible, showServer,
                showPlayerCount, activity == null ? null : activity.activity(),
                activity == null ? null : activity.reportId(),
                activity == null ? null : activity.serverId(),
                activity != null && activity.publicServer());
    }

    /**
     * Bumps the epoch before invalidating, so a concurrent tick built on the old credentials
     * discards its result.
     */
    static synchronized void coreContextChanged() {
        contextEpoch++;
        DiscordPresencePublisher current = publisher;
        if (current != null) {
            current.invalidateCore();
        }
    }

    /**
     * Also bumps the epoch so an in-flight tick cannot republish right after the clear.
     */
    static synchronized void clear() {
        contextEpoch++;
        DiscordPresencePublisher current = publisher;
        if (current != null) {
            current.clear();
        }
    }

    /**
     * Lock-free read; reports "Disabled" when no publisher exists.
     */
    public static String status() {
        DiscordPresencePublisher current = publisher;
        return current == null ? "Disabled" : current.status();
    }

    /**
     * Clears the field first so later ticks return at once. close failures are swallowed, and the
     * pool is still shut down in finally.
     */
    static synchronized void stop() {
        DiscordPresencePublisher current = publisher;
        publisher = null;
        try {
            if (current != null) {
                current.close();
            }
        } catch (RuntimeException | LinkageError ignored) {
        } finally {
            if (executor != null) {
                executor.shutdownNow();
            }
            executor = null;
        }
    }
}
