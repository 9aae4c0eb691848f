/*
 * Maintains one realtime WebSocket session per joined world: it fetches a ticket over HTTP, opens
 * a socket with a listener, and on failure or a ready timeout schedules a retry on a single daemon
 * thread. All mutable state lives in static fields guarded by the class monitor. An attempt
 * counter, together with the active settings and credential generation, lets late callbacks from a
 * closed or superseded attempt recognise themselves as stale and do nothing. initialize must run
 * first, since connect, reconnect and the tick path do nothing while the executor or core settings
 * are null. Each client tick drives rejoining, flushes queued client actions once the listener is
 * ready, and reports nearby loaded players, while emote events from the broadcast bridge are
 * relayed to whichever listener is current.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexConnectionControl;
import dev.sybevex.editor.minecraft.SybevexSettingsScreen;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.LocalCosmeticWardrobeScreen;
import dev.sybevex.editor.minecraft.LocalPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.NativeWardrobeActor;
import dev.sybevex.editor.minecraft.ServerEmoteBroadcastBridge;
import dev.sybevex.editor.minecraft.WardrobeQuickMenuScreen;
import dev.sybevex.editor.minecraft.WardrobeTemporaryWorld;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_742;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SybevexRealtimeClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("SybevexRealtimeClient");
    /**
     * How long a listener may exist without reporting ready before the tick path abandons the
     * attempt; measured from connectionStartedMillis.
     */
    private static final long READY_TIMEOUT_MILLIS = 15_000L;
    private static final SybevexLoadedPlayerObservation PLAYER_OBSERVATION =
            new SybevexLoadedPlayerObservation();
    /**
     * Advanced when each connect starts and on every close, so a callback carrying an older
     * attempt number fails activeAttempt and is ignored.
     */
    private static final AttemptEpoch ATTEMPTS = new AttemptEpoch();
    private static final SybevexRealtimeRetryState RETRY = new SybevexRealtimeRetryState();
    /**
     * Client actions that could not be sent yet; as an EnumSet it holds each action at most once,
     * so repeated reports collapse into one, and flushActions sends them in enum order.
     */
    private static final EnumSet<SybevexRealtimeProtocol.ClientAction> PENDING_ACTIONS =
            EnumSet.noneOf(SybevexRealtimeProtocol.ClientAction.class);

    private static ScheduledExecutorService executor;
    private static ScheduledFuture<?> reconnectTask;
    private static SybevexRealtimeSocketListener listener;
    private static CompletableFuture<SybevexRealtimeTicket> ticketRequest;
    private static CompletableFuture<WebSocket> connection;
    private static SybevexCoreSettings coreSettings;
    private static SybevexRealtimeSettings activeSettings;
    /**
     * -1 is reset together with activeSettings; since settings.equals(null) is false, the next
     * connect always treats its settings as new and starts a fresh session.
     */
    private static long activeCredentialGeneration = -1L;
    /**
     * Zero means no handshake is pending: handshakeTimedOut ignores zero, and the tick path zeroes
     * it once the listener reports ready.
     */
    private static long connectionStartedMillis;
    private static HttpClient httpClient;
    /**
     * Set on entering a replay; blocks connect, reconnect, reportAction and the tick rejoin until
     * joinServer runs outside a replay.
     */
    private static boolean replaySuppressed;
    /**
     * Compared by identity, so repeated calls for the same screen instance report the action only
     * once.
     */
    private static class_437 reportedScreen;

    private SybevexRealtimeClient() {
    }

    /**
     * Runs once: a non-null executor means setup already happened. If the core settings fail to
     * load, a notification is shown and the executor stays null, which keeps every connection path
     * inert until initialize is called again.
     */
    static synchronized void initialize() {
        if (executor != null) {
            return;
        }
        try {
            coreSettings = SybevexCoreSettings.load();
        } catch (IllegalArgumentException failure) {
            SybevexRealtimeNotifications.show("WebSocket Failed", "Invalid realtime settings");
            return;
        }

        // A daemon thread, so scheduled retries do not keep the process alive; the same executor
        // is handed to the HttpClient below and runs the reconnect tasks.
        executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "sybevex-realtime");
            thread.setDaemon(true);
            return thread;
        });
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5L))
                .executor(executor)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
        // Local emote start, stop and join events are forwarded to the current listener; while no
        // listener exists they are dropped rather than queued.
        ServerEmoteBroadcastBridge.install(new ServerEmoteBroadcastBridge.Listener() {
            @Override
            public void started(String assetId, UUID playbackId) {
                SybevexRealtimeClient.startEmote(assetId, playbackId);
            }

            @Override
            public void stopped(UUID playbackId) {
                SybevexRealtimeClient.stopEmote(playbackId);
            }

            @Override
            public void joined(UUID targetPlayerId, UUID targetPlaybackId, UUID playbackId) {
                SybevexRealtimeClient.joinEmote(
                        targetPlayerId, targetPlaybackId, playbackId);
            }
        });
    }

    /**
     * Reads the token and credential generation first. A change of settings or generation tears
     * down the old session and cancels retry state; otherwise any in-flight reconnect, ticket
     * request, socket or listener means a session already exists and the call returns.
     */
    private static synchronized void connect(SybevexRealtimeSettings settings) {
        String accessToken = SybevexClientAuthentication.accessToken();
        long generation = SybevexClientAuthentication.credentialGeneration();
        if (SybevexConnectionControl.offline()) {
            return;
        }
        if (executor == null
                || accessToken == null
                || replaySuppressed
                || !LocalClientSettingsRuntime.liveSyncEnabled()) {
            return;
        }
        if (!settings.equals(activeSettings) || generation != activeCredentialGeneration) {
            SybevexRealtimePackageIndex.clear();
            closeActiveConnection();
            activeSettings = settings;
            activeCredentialGeneration = generation;
            RETRY.cancel();
        }
        if (reconnectTask != null
                || ticketRequest != null
                || connection != null
                || listener != null) {
            return;
        }
        // Tags this attempt; the number travels with the ticket callback, so any later close or
        // new attempt turns this attempt's callbacks into no-ops.
        long attempt = ATTEMPTS.advance();
        // Starts the ready timeout clock that onEndClientTick checks.
        connectionStartedMillis = System.currentTimeMillis();
        ticketRequest = SybevexRealtimeTicketClient.request(
                httpClient, settings, accessToken);
        // Both branches call synchronized methods, so the callback cannot interleave with the tick
        // or a close, and each re-checks that this attempt is still current.
        ticketRequest.whenComplete((ticket, failure) -> {
            if (failure == null) {
                connectWithTicket(settings, generation, attempt, ticket);
            } else {
                reconnect(settings, generation, attempt, "Could not get realtime ticket");
            }
        });
    }

    /**
     * Runs when the ticket arrives; a superseded attempt drops the ticket. Clearing ticketRequest
     * moves the attempt from the ticket stage to the socket stage.
     */
    private static synchronized void connectWithTicket(
            SybevexRealtimeSettings settings,
            long generation,
            long attempt,
            SybevexRealtimeTicket ticket
    ) {
        if (!activeAttempt(settings, generation, attempt)) {
            return;
        }
        ticketRequest = null;
        // The listener's close callback reuses this attempt's identity, so a close reported after
        // a newer attempt has started is ignored by reconnect.
        listener = new SybevexRealtimeSocketListener(
                ticket, executor, () -> reconnect(settings, generation, attempt,
                        "Realtime connection closed"));
        connection = httpClient.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(5L))
                .buildAsync(ticket.endpoint(), listener);
        // Only failure is handled here; success is observed on the tick through listener.ready().
        connection.whenComplete((socket, failure) -> {
            if (failure != null) {
                reconnect(settings, generation, attempt, "Could not connect realtime socket");
            }
        });
    }

    /**
     * Full teardown: besides closing the session it shuts down the executor and drops the HTTP
     * client and core settings, so initialize must run again before anything reconnects. Unlike
     * leaveServer it also clears the emote broadcast bridge and lifts replay suppression.
     */
    static synchronized void clear() {
        ServerEmoteBroadcastBridge.clear();
        SybevexRealtimePackageIndex.clear();
        activeSettings = null;
        activeCredentialGeneration = -1L;
        closeActiveConnection();
        RETRY.cancel();
        PENDING_ACTIONS.clear();
        reportedScreen = null;
        SybevexActivityClient.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
        ticketRequest = null;
        connection = null;
        listener = null;
        executor = null;
        httpClient = null;
        coreSettings = null;
        replaySuppressed = false;
    }

    /**
     * Shuts the activity client down, then runs the same teardown as clear.
     */
    static void shutdown() {
        SybevexActivityClient.shutdown();
        clear();
    }

    /**
     * In a replay, realtime is suppressed; otherwise suppression is lifted and settings are
     * chosen. When method_1496 is true, singleplayer settings are used unless the temporary
     * wardrobe world is active; else a server room built from field_3761 of method_1558. Without
     * core settings nothing connects.
     */
    static synchronized void joinServer(class_310 minecraft) {
        SybevexActivityClient.clear();
        SybevexDiscordPresenceClient.coreContextChanged();
        if (FlashbackAccess.isInReplay()) {
            suppressForReplay();
            return;
        }
        replaySuppressed = false;
        if (coreSettings == null) {
            return;
        }
        if (minecraft.method_1496()) {
            if (WardrobeTemporaryWorld.isActive()) {
                return;
            }
            connect(SybevexRealtimeSettings.forSingleplayer(coreSettings));
        } else if (minecraft.method_1558() != null) {
            connect(SybevexRealtimeSettings.forServer(
                    coreSettings, SybevexRealtimeServerRoom.fromAddress(
                    minecraft.method_1558().field_3761)));
        }
    }

    /**
     * Ends the session but keeps the executor, HTTP client and core settings, so the tick path can
     * rejoin later.
     */
    static synchronized void leaveServer() {
        activeSettings = null;
        activeCredentialGeneration = -1L;
        closeActiveConnection();
        RETRY.cancel();
        PENDING_ACTIONS.clear();
    }

    /**
     * Tries to tell the current session about the change before closing it. Older pending actions
     * are discarded either way; if the send failed and a token still exists, the action is queued
     * for the next session. Resetting activeSettings makes the rejoin start fresh.
     */
    static synchronized void authenticationChanged() {
        class_310 minecraft = class_310.method_1551();
        if (FlashbackAccess.isInReplay()) {
            suppressForReplay();
            return;
        }
        String accessToken = SybevexClientAuthentication.accessToken();
        // Must come before closeActiveConnection, which nulls the listener and would make this
        // send always fail.
        boolean sent = sendActionNow(
                SybevexRealtimeProtocol.ClientAction.AUTHENTICATION_CHANGED);
        PENDING_ACTIONS.clear();
        SybevexActivityClient.clear();
        if (!sent && accessToken != null) {
            PENDING_ACTIONS.add(SybevexRealtimeProtocol.ClientAction.AUTHENTICATION_CHANGED);
        }
        activeSettings = null;
        activeCredentialGeneration = -1L;
        closeActiveConnection();
        RETRY.cancel();
        // Rejoins at once only with a token and a world that qualifies; otherwise the tick path
        // rejoins later.
        if (executor != null && accessToken != null && connectableWorld(minecraft)) {
            joinServer(minecraft);
        }
    }

    /**
     * Per-tick driver, in order: leave when live sync is off, suppress in a replay, run the
     * activity heartbeat, handle readiness or the ready timeout, rejoin when idle, then report
     * activity and nearby players.
     */
    static synchronized void onEndClientTick(class_310 minecraft) {
        if (SybevexConnectionControl.offline()) {
            return;
        }
        if (!LocalClientSettingsRuntime.liveSyncEnabled()) {
            // Leaves only while something is active, so ticks with sync off do not repeat the
            // teardown and advance the epoch each time.
            if (activeSettings != null || listener != null
                    || ticketRequest != null || reconnectTask != null) {
                leaveServer();
            }
            return;
        }
        if (FlashbackAccess.isInReplay()) {
            suppressForReplay();
            return;
        }
        SybevexFeatureIsolation.run("activity heartbeat", () ->
                SybevexActivityClient.onEndClientTick(
                minecraft, httpClient, coreSettings,
                SybevexClientAuthentication.accessToken(),
                listener != null && listener.ready()));
        if (listener != null && listener.ready()) {
            // While ready, the retry state gets the current time each tick and the timeout clock
            // is zeroed, so a ready session never times out; queued actions are retried each tick
            // until sent.
            RETRY.snapshotReady(System.currentTimeMillis());
            connectionStartedMillis = 0L;
            flushActions();
        } else if (listener != null
                && handshakeTimedOut(connectionStartedMillis, System.currentTimeMillis())) {
            reconnect(activeSettings, activeCredentialGeneration,
                    ATTEMPTS.current(), "Realtime room synchronization timed out");
        }
        // Rejoins only when no stage of a session is in flight; method_1562 being non-null is
        // passed as hasConnection, and the world check uses the same flags as joinServer.
        if (executor != null
                && coreSettings != null
                && reconnectTask == null
                && ticketRequest == null
                && connection == null
                && listener == null
                && connectionAllowed(
                        replaySuppressed,
                        connectableWorld(minecraft),
                        minecraft.method_1562() != null,
                        SybevexClientAuthentication.accessToken() != null)) {
            joinServer(minecraft);
        }
        if (listener != null && minecraft.field_1724 != null) {
            listener.updateActivity(LocalPlayerEmoteRuntime.isPlaying());
            if (listener.ready() && minecraft.field_1687 != null) {
                // Collects class_742 entities other than wardrobe actors, those where method_31481
                // is true, and field_1724 itself; sorts them ascending by method_5858 against
                // field_1724, keeps the first 128 and maps them to method_5667 ids.
                List<UUID> loadedPlayers = StreamSupport.stream(
                                minecraft.field_1687.method_18112().spliterator(), false)
                        .filter(class_742.class::isInstance)
                        .map(class_742.class::cast)
                        .filter(player -> !((Object) player instanceof NativeWardrobeActor))
                        .filter(player -> !player.method_31481())
                        .filter(player -> player != minecraft.field_1724)
                        .sorted(Comparator.comparingDouble(
                                player -> player.method_5858(minecraft.field_1724)))
                        .limit(128L)
                        .map(class_742::method_5667)
                        .toList();
                // Only a non-null result from update is passed on to the listener.
                List<UUID> observation = PLAYER_OBSERVATION.update(
                        loadedPlayers, minecraft.field_1724.method_5667(),
                        System.currentTimeMillis());
                if (observation != null) {
                    listener.observePlayers(observation);
                }
            }
        }
    }

    static long reconnectDelayMillis(int failures) {
        return SybevexRealtimeRetryState.delayMillis(failures);
    }

    static boolean stableReadyPeriodElapsed(long readySinceMillis, long nowMillis) {
        return SybevexRealtimeRetryState.stableReadyPeriodElapsed(readySinceMillis, nowMillis);
    }

    static boolean connectableWorld(
            boolean multiplayer,
            boolean singleplayer,
            boolean temporaryWardrobeWorld
    ) {
        // && binds tighter than ||, so the multiplayer flag always qualifies, while singleplayer
        // qualifies only outside the temporary wardrobe world.
        return multiplayer || singleplayer && !temporaryWardrobeWorld;
    }

    /**
     * Both wardrobe screen types report the same action; other screens update reportedScreen but
     * report nothing.
     */
    static synchronized void screenOpened(class_437 screen) {
        if (screen == reportedScreen) {
            return;
        }
        reportedScreen = screen;
        if (screen instanceof WardrobeQuickMenuScreen
                || screen instanceof LocalCosmeticWardrobeScreen) {
            reportAction(SybevexRealtimeProtocol.ClientAction.WARDROBE_OPENED);
        } else if (screen instanceof SybevexSettingsScreen) {
            reportAction(SybevexRealtimeProtocol.ClientAction.SETTINGS_OPENED);
        }
    }

    static boolean handshakeTimedOut(long startedMillis, long nowMillis) {
        // A zero start never times out, which covers both no attempt and a ready session.
        return startedMillis > 0L && nowMillis - startedMillis >= READY_TIMEOUT_MILLIS;
    }

    static boolean connectionAllowed(
            boolean replayBlocked,
            boolean hasServer,
            boolean hasConnection,
            boolean authenticated
    ) {
        return !replayBlocked && hasServer && hasConnection && authenticated;
    }

    /**
     * Emote events arriving with no listener are dropped, unlike client actions, which are queued.
     */
    private static synchronized void startEmote(String assetId, UUID playbackId) {
        if (listener != null) {
            listener.startEmote(assetId, playbackId);
        }
    }

    private static synchronized void stopEmote(UUID playbackId) {
        if (listener != null) {
            listener.stopEmote(playbackId);
        }
    }

    private static synchronized void joinEmote(
            UUID targetPlayerId, UUID targetPlaybackId, UUID playbackId) {
        if (listener != null) {
            listener.joinEmote(targetPlayerId, targetPlaybackId, playbackId);
        }
    }

    /**
     * Advances the epoch first so callbacks of the closed attempt fail activeAttempt, cancels the
     * scheduled retry and unfinished futures, then nulls every stage. activeSettings is left as
     * is, so reconnect can retry with the same settings; callers that end the session reset it
     * themselves.
     */
    private static synchronized void closeActiveConnection() {
        SybevexActivityClient.clear();
        SybevexDiscordPresenceClient.coreContextChanged();
        ATTEMPTS.advance();
        PLAYER_OBSERVATION.reset();
        if (reconnectTask != null) {
            reconnectTask.cancel(false);
        }
        if (listener != null) {
            listener.close();
        }
        if (ticketRequest != null && !ticketRequest.isDone()) {
            ticketRequest.cancel(true);
        }
        if (connection != null && !connection.isDone()) {
            connection.cancel(true);
        }
        ticketRequest = null;
        connection = null;
        listener = null;
        reconnectTask = null;
        connectionStartedMillis = 0L;
        RETRY.disconnected();
    }

    /**
     * Runs its body once per replay: later calls return at once, and only joinServer outside a
     * replay clears the flag.
     */
    private static synchronized void suppressForReplay() {
        if (replaySuppressed) {
            return;
        }
        SybevexDiscordPresenceClient.clear();
        replaySuppressed = true;
        activeSettings = null;
        activeCredentialGeneration = -1L;
        closeActiveConnection();
        RETRY.cancel();
        PENDING_ACTIONS.clear();
    }

    /**
     * Ignores stale callers and a retry already scheduled. Closing advances the epoch, and the new
     * value becomes the retry's identity, so any close or connect before the delay elapses makes
     * the scheduled task return. A null delay means the retry state schedules nothing.
     */
    private static synchronized void reconnect(
            SybevexRealtimeSettings settings, long generation, long attempt, String detail) {
        if (replaySuppressed || settings == null
                || !activeAttempt(settings, generation, attempt)
                || reconnectTask != null) {
            return;
        }
        closeActiveConnection();
        long retryAttempt = ATTEMPTS.current();
        Long delay = RETRY.scheduleFailure();
        if (delay == null) {
            return;
        }
        LOGGER.warn("Realtime reconnect scheduled in {} ms ({})",
                delay, detail);
        ScheduledExecutorService activeExecutor = executor;
        // With no executor the retry is marked started but nothing is scheduled.
        if (activeExecutor == null) {
            RETRY.retryStarted();
            return;
        }
        // Runs on the executor thread, so it re-checks under the class lock; reconnectTask is
        // cleared before connect, which would otherwise see it and return.
        reconnectTask = activeExecutor.schedule(() -> {
            synchronized (SybevexRealtimeClient.class) {
                if (!activeAttempt(settings, generation, retryAttempt)) {
                    return;
                }
                reconnectTask = null;
                RETRY.retryStarted();
                connect(settings);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private static synchronized boolean activeAttempt(
            SybevexRealtimeSettings settings, long generation, long attempt) {
        // True only while sync is on, not offline or in a replay, the settings and generation are
        // still the active ones, and no newer attempt has begun.
        return active(settings, generation) && ATTEMPTS.matches(attempt);
    }

    private static synchronized boolean active(
            SybevexRealtimeSettings settings, long generation) {
        return !SybevexConnectionControl.offline()
                && !replaySuppressed
                && LocalClientSettingsRuntime.liveSyncEnabled()
                && settings.equals(activeSettings)
                && generation == activeCredentialGeneration;
    }

    /**
     * Not synchronized itself; every use above happens inside a method or block locked on the
     * outer class. Starts at 0, so the first advance returns 1.
     */
    static final class AttemptEpoch {
        private long current;

        long advance() {
            return ++current;
        }

        long current() {
            return current;
        }

        boolean matches(long attempt) {
            return attempt == current;
        }
    }

    private static boolean connectableWorld(class_310 minecraft) {
        return connectableWorld(
                minecraft.method_1558() != null,
                minecraft.method_1496(),
                WardrobeTemporaryWorld.isActive());
    }

    static synchronized void reportAction(SybevexRealtimeProtocol.ClientAction action) {
        // Checks the replay flag and the live replay state, so nothing is queued during a replay
        // even before the tick suppresses it.
        if (replaySuppressed || FlashbackAccess.isInReplay()) {
            return;
        }
        if (!sendActionNow(action)) {
            PENDING_ACTIONS.add(action);
        }
    }

    /**
     * A runtime exception from the listener counts as not sent, so callers queue the action
     * instead of failing.
     */
    private static boolean sendActionNow(SybevexRealtimeProtocol.ClientAction action) {
        try {
            return listener != null && listener.clientAction(action);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void flushActions() {
        // Iterates a copy so entries can be removed during the loop; stops at the first failed
        // send, leaving that action and later ones queued for the next ready tick.
        for (SybevexRealtimeProtocol.ClientAction action : EnumSet.copyOf(PENDING_ACTIONS)) {
            if (!sendActionNow(action)) {
                return;
            }
            PENDING_ACTIONS.remove(action);
        }
    }
}
