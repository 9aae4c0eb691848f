/*
 * Keeps friend activity toasts in step with the social snapshot by polling
 * SybevexSocialRuntime.refresh on the supplied executor with a two-second fixed delay, then
 * applying each result on the game client's executor. All mutable state is static and guarded by
 * the class monitor. A generation counter, bumped by authenticationChanged and stop, makes apply
 * drop results from older requests. inFlight stops polls from overlapping, and refreshNow sets
 * refreshPending so that apply starts one follow-up poll when the current request ends. initialize
 * must run first, because refreshNow and authenticationChanged do nothing while executor is null.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexFriendActivityTracker;
import dev.sybevex.editor.minecraft.SybevexFriendToastOverlay;
import dev.sybevex.editor.minecraft.SybevexPrivateServerRequests;
import dev.sybevex.editor.minecraft.SybevexSocialAssetRuntime;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Polls the social snapshot and shows friend activity toasts.
final class SybevexFriendActivityClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/FriendActivity");
    private static final long REFRESH_SECONDS = 2;
    private static final SybevexFriendActivityTracker TRACKER =
        new SybevexFriendActivityTracker();

    private static ScheduledExecutorService executor;
    private static ScheduledFuture<?> polling;
    private static boolean authenticated;
    private static boolean inFlight;
    private static boolean joinInvitesEnabled;
    /// Coalesces a refresh request with one already in flight.
    private static boolean refreshPending;
    /**
     * Incremented on every authentication change and on stop. apply compares it with the value
     * poll captured and discards the result if they differ. For example, a poll started at
     * generation 4 is ignored once a sign-out has moved the counter to 5.
     */
    private static long generation;

    private SybevexFriendActivityClient() {}

    static synchronized void initialize(ScheduledExecutorService replacement) {
        initialize(replacement, false);
    }

    static synchronized void initialize(
        ScheduledExecutorService replacement,
        boolean enableJoinInvites
    ) {
        // Once polling is scheduled, later calls are ignored, so the first executor and
        // join-invite choice stay in force until stop clears polling.
        if (polling != null) return;
        executor = replacement;
        joinInvitesEnabled = enableJoinInvites;
        // Seeds the flag from the current token, so the first poll runs only if a session already
        // exists.
        authenticated = SybevexClientAuthentication.accessToken() != null;
        // An initial delay of 0 makes the first poll run at once. The fixed delay is counted from
        // the end of each poll() call, not from the end of the async refresh it starts.
        polling = executor.scheduleWithFixedDelay(
            SybevexFriendActivityClient::poll,
            0,
            REFRESH_SECONDS,
            TimeUnit.SECONDS
        );
    }

    static void authenticationChanged(boolean connected) {
        final ScheduledExecutorService current;
        synchronized (SybevexFriendActivityClient.class) {
            authenticated = connected;
            // Bumping the generation and clearing inFlight lets the next poll start at once, while
            // the result of the abandoned request is dropped in apply.
            generation++;
            inFlight = false;
            refreshPending = false;
            TRACKER.clear();
            current = executor;
        }
        // The overlay is cleared outside the lock, so the class monitor is not held across overlay
        // work.
        SybevexFriendToastOverlay.clear();
        // After a connect, polls immediately instead of waiting up to two seconds for the next
        // scheduled tick.
        if (connected && current != null && !current.isShutdown()) {
            current.execute(SybevexFriendActivityClient::poll);
        }
    }

    static void friendMessage(String userId, String displayName, UUID minecraftUuid) {
        // Builds the toast from the tracker and shows it on the client executor. This path skips
        // the generation check and the authenticated flag used by poll.
        class_310.method_1551().execute(() ->
            SybevexFriendToastOverlay.show(
                TRACKER.message(
                    userId,
                    displayName,
                    minecraftUuid,
                    System.currentTimeMillis()
                ),
                TRACKER.soundEnabled()
            ));
    }

    /// Requests a refresh without waiting for the next polling tick.
    static void refreshNow() {
        final ScheduledExecutorService current;
        synchronized (SybevexFriendActivityClient.class) {
            if (!authenticated || executor == null || executor.isShutdown()) return;
            // The snapshot is invalidated even when the poll is deferred, so the follow-up refresh
            // does not reuse stale data.
            SybevexSocialRuntime.invalidateFriendSnapshot();
            // While a request is running, this only marks a follow-up. apply starts it after the
            // current result is handled.
            if (inFlight) {
                refreshPending = true;
                return;
            }
            current = executor;
        }
        // Runs outside the lock. poll rechecks authentication and inFlight itself, so an extra
        // call is harmless.
        current.execute(SybevexFriendActivityClient::poll);
    }

    static synchronized void stop() {
        generation++;
        authenticated = false;
        inFlight = false;
        refreshPending = false;
        TRACKER.clear();
        // cancel(false) does not interrupt a poll that is already running. Its result is discarded
        // by the generation check in apply.
        if (polling != null) polling.cancel(false);
        polling = null;
        executor = null;
        joinInvitesEnabled = false;
        SybevexFriendToastOverlay.clear();
    }

    private static void poll() {
        final long requestGeneration;
        synchronized (SybevexFriendActivityClient.class) {
            // Also checks the token directly, so polling stops as soon as the token disappears,
            // even before authenticationChanged updates the flag.
            if (!authenticated || inFlight || SybevexClientAuthentication.accessToken() == null) return;
            inFlight = true;
            // Captures the generation so that apply can tell whether state was reset while the
            // request was out.
            requestGeneration = generation;
        }
        SybevexSocialRuntime.refresh().whenComplete((snapshot, failure) -> {
            final class_310 minecraft = class_310.method_1551();
            // whenComplete may run on any thread, so apply is posted to the game client's executor
            // before it touches the tracker or the overlay.
            minecraft.execute(() -> apply(requestGeneration, snapshot, failure));
        });
    }

    private static void apply(
        long requestGeneration,
        SybevexSocialRuntime.Snapshot snapshot,
        Throwable failure
    ) {
        final ScheduledExecutorService followUp;
        final List<SybevexFriendActivityTracker.Notification> notifications;
        final boolean soundEnabled;
        synchronized (SybevexFriendActivityClient.class) {
            if (requestGeneration != generation) return;
            inFlight = false;
            // The pending flag is consumed only when a usable executor exists to run the
            // follow-up. Otherwise it stays set.
            followUp = refreshPending && executor != null && !executor.isShutdown()
                ? executor
                : null;
            if (followUp != null) refreshPending = false;
            if (failure != null) {
                LOGGER.debug("Could not refresh Friend Activity", failure);
                // A failure is logged at debug level only and ends this result, but a requested
                // follow-up poll still runs.
                if (followUp != null) followUp.execute(SybevexFriendActivityClient::poll);
                return;
            }
            // Assets are preloaded before the tracker turns the snapshot into notifications.
            SybevexSocialAssetRuntime.preload(snapshot);
            notifications = TRACKER.accept(
                snapshot,
                System.currentTimeMillis(),
                joinInvitesEnabled
            );
            soundEnabled = TRACKER.soundEnabled();
        }
        // Toasts are shown outside the lock, using the sound setting read under it.
        SybevexFriendToastOverlay.show(notifications, soundEnabled);
        SybevexPrivateServerRequests.sync(
            snapshot.privateJoinNotices(),
            requestId -> {
                // sync runs regardless of settings. The private-join choice is shown only when
                // notifications are enabled both generally and in-game.
                if (snapshot.notifications().enabled()
                    && snapshot.notifications().inGame()) {
                    SybevexRealtimeNotifications.showPrivateJoinChoice(requestId);
                }
            }
        );
        // The follow-up poll starts only after this result has been fully applied, so the two
        // requests never overlap.
        if (followUp != null) followUp.execute(SybevexFriendActivityClient::poll);
    }
}
