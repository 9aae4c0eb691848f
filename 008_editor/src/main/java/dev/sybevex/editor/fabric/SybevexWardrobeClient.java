/*
 * Runs the client side of the Sybevex wardrobe: it builds one scheduled thread pool and one HTTP
 * gateway, hands the gateway to the wardrobe, skin, social and gift runtimes, and offers guarded
 * package and image calls. Equipment is restored at launch with retries, refreshed every four
 * minutes, and refreshed at most every two seconds while a supported title screen renders. Shared
 * state lives in static fields guarded by the class lock. A generation counter discards launch
 * refresh results that predate the latest sign-in change, start or stop.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexBuildProfile;
import dev.sybevex.editor.minecraft.SybevexConnectionControl;
import dev.sybevex.editor.minecraft.SybevexGiftRuntime;
import dev.sybevex.editor.minecraft.SybevexSkinRuntime;
import dev.sybevex.editor.minecraft.SybevexSocialAssetRuntime;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.PlayerTagRuntime;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;
import dev.sybevex.editor.minecraft.ServerVerifiedCosmeticRuntime;
import dev.sybevex.editor.minecraft.ServerVerifiedEmoteRuntime;
import dev.sybevex.editor.minecraft.TitleScreenPlayerDisplay;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SybevexWardrobeClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/WardrobeClient");
    /**
     * Counts the first try. Attempts 1 and 2 each schedule another try two seconds after they
     * fail, and a failure on attempt 3 is logged instead.
     */
    private static final int LAUNCH_REFRESH_ATTEMPTS = 3;
    private static final long LAUNCH_RETRY_SECONDS = 2L;
    private static ScheduledExecutorService executor;
    private static ScheduledFuture<?> authorityRefresh;
    private static ScheduledFuture<?> launchRefreshRetry;
    private static SybevexWardrobeHttpClient gateway;
    /**
     * Bumped on each sign-in change, launch start and stop. A launch callback that captured an
     * older value returns without touching state.
     */
    private static long launchRefreshGeneration;
    private static boolean clientStarted;
    /**
     * Starts completed so the isDone check lets the first menu refresh run.
     */
    private static CompletableFuture<Void> menuRefresh = CompletableFuture.completedFuture(null);
    private static long nextMenuRefreshNanos;
    private SybevexWardrobeClient() {
    }

    /**
     * A repeat call after setup only rewires the runtime gateways. If loading settings throws
     * IllegalArgumentException, nothing is created and executor stays null, so the next call tries
     * again.
     */
    static synchronized void initialize() {
        if (executor != null) {
            configureRuntimeGateways();
            return;
        }
        final SybevexCoreSettings settings;
        try {
            settings = SybevexCoreSettings.load();
        } catch (IllegalArgumentException invalid) {
            return;
        }
        // Three daemon threads shared with the friend activity and gift clients and the launch
        // retries. Being daemon threads, they don't keep the JVM alive.
        executor = Executors.newScheduledThreadPool(3, task -> {
            Thread thread = new Thread(task, "sybevex-wardrobe");
            thread.setDaemon(true);
            return thread;
        });
        // NORMAL follows redirects except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
        gateway = new SybevexWardrobeHttpClient(client, settings, class_310.method_1551().field_1697.toPath());
        configureRuntimeGateways();
        SybevexSocialAssetRuntime.initialize(class_310.method_1551());
        // Each newly initialized supported screen gets a per-frame hook; the throttle in
        // refreshMenuEquipment bounds what those frames cost.
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            if (TitleScreenPlayerDisplay.supports(screen)) {
                ScreenEvents.beforeRender(screen).register((host, graphics, mouseX, mouseY, partialTick) ->
                        refreshMenuEquipment());
            }
        });

        SybevexFriendActivityClient.initialize(executor, true);
        SybevexGiftClient.initialize(executor);
        // First runs four minutes after setup, then every four minutes. It does nothing while
        // signed out and drops failures of both returned futures.
        authorityRefresh = executor.scheduleAtFixedRate(() -> {
            if (SybevexClientAuthentication.accessToken() != null) {
                SybevexWardrobeRuntime.refresh().exceptionally(ignored -> null);
                SybevexWardrobeRuntime.refreshSecurity().exceptionally(ignored -> null);
            }
        }, 4, 4, TimeUnit.MINUTES);
    }

    /**
     * Starts a refresh only when every gate passes. Example: a refresh starting at 10 s sets the
     * next allowed time to 12 s. Frames before 12 s return early, and later frames still wait
     * while that refresh is unfinished.
     */
    private static synchronized void refreshMenuEquipment() {
        long now = System.nanoTime();
        if (gateway == null || SybevexClientAuthentication.accessToken() == null
                || !LocalClientSettingsRuntime.liveSyncEnabled()
                || SybevexConnectionControl.offline()
                || !menuRefresh.isDone() || now < nextMenuRefreshNanos) {
            return;
        }
        // The deadline moves before the call, so a call that throws synchronously is also held
        // back for two seconds instead of being retried on the next frame.
        nextMenuRefreshNanos = now + 2_000_000_000L;
        try {
            menuRefresh = gateway.refreshMenuEquipment().exceptionally(ignored -> null);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Bumping the generation and cancelling the retry keep a launch refresh from the previous
     * account from applying its result. Signing out clears and disconnects the session. Signing in
     * starts a launch refresh only if the client has started; otherwise onClientStarted starts it.
     */
    static synchronized void authenticationChanged() {
        boolean authenticated = SybevexClientAuthentication.accessToken() != null;
        SybevexSkinRuntime.clear();
        configureRuntimeGateways();
        SybevexSocialRuntime.clearFriendSession();
        SybevexFriendActivityClient.authenticationChanged(authenticated);
        ++launchRefreshGeneration;
        cancelLaunchRefreshRetry();
        if (!authenticated) {
            SybevexSocialAssetRuntime.clear();
            if (gateway != null) {
                gateway.disconnect();
            }
            SybevexWardrobeRuntime.disconnect();
            return;
        }
        if (shouldRefreshAtLaunch(clientStarted, true)) {
            refreshAtLaunch(launchRefreshGeneration, 1);
        }
    }

    static synchronized void onClientStarted() {
        clientStarted = true;
        configureRuntimeGateways();
        if (shouldRefreshAtLaunch(clientStarted, SybevexClientAuthentication.accessToken() != null)) {
            ++launchRefreshGeneration;
            cancelLaunchRefreshRetry();
            refreshAtLaunch(launchRefreshGeneration, 1);
            SybevexFriendActivityClient.refreshNow();
        }
    }

    static boolean shouldRefreshAtLaunch(boolean clientStarted, boolean authenticated) {
        return clientStarted && authenticated;
    }

    /**
     * Skin and security refreshes run again on every attempt, but only the wardrobe refresh
     * decides success or retry. Its callback runs without the caller's lock, so it takes the class
     * lock and checks the generation and clientStarted first.
     */
    private static void refreshAtLaunch(long generation, int attempt) {
        SybevexSkinRuntime.refresh().exceptionally(ignored -> null);
        SybevexWardrobeRuntime.refreshSecurity().exceptionally(failure -> {
            LOGGER.warn("Could not refresh client security state", failure);
            return null;
        });
        SybevexWardrobeRuntime.refresh().whenComplete((snapshot, failure) -> {
            if (failure == null) {
                synchronized (SybevexWardrobeClient.class) {
                    if (generation != launchRefreshGeneration || !clientStarted) {
                        return;
                    }
                    launchRefreshRetry = null;
                }
                // Runs after the lock is released, so reapplying equipment does not hold the class
                // lock.
                SybevexWardrobeRuntime.reapplyCurrentEquipment();
                return;
            }
            synchronized (SybevexWardrobeClient.class) {
                if (generation != launchRefreshGeneration || !clientStarted) {
                    return;
                }
                // Without an executor no retry can be scheduled, so the failure is logged after
                // this attempt.
                if (attempt < LAUNCH_REFRESH_ATTEMPTS && executor != null) {
                    launchRefreshRetry = executor.schedule(
                            () -> refreshAtLaunch(generation, attempt + 1),
                            LAUNCH_RETRY_SECONDS,
                            TimeUnit.SECONDS
                    );
                    return;
                }
                launchRefreshRetry = null;
            }
            LOGGER.warn("Could not restore equipped cosmetics during game launch after {} attempts",
                    attempt, failure);
        });
    }

    /**
     * cancel(false) does not interrupt an attempt that is already running; the generation check
     * drops that attempt's outcome instead. Callers hold the class lock.
     */
    private static void cancelLaunchRefreshRetry() {
        if (launchRefreshRetry != null) {
            launchRefreshRetry.cancel(false);
        }
        launchRefreshRetry = null;
    }

    /**
     * The gift runtime is set by the task passed to execute. When it runs, it compares the
     * captured gateway with the field, so a task queued before stop or a rebuild does nothing.
     * While signed out, the gift runtime gets null.
     */
    private static void configureRuntimeGateways() {
        if (gateway == null) {
            return;
        }
        SybevexWardrobeRuntime.configure(gateway);
        SybevexSkinRuntime.configure(gateway);
        SybevexSocialRuntime.configure(gateway);
        SybevexWardrobeHttpClient selectedGateway = gateway;
        class_310.method_1551().execute(() -> {
            if (selectedGateway == gateway) {
                SybevexGiftRuntime.configure(SybevexClientAuthentication.accessToken() == null
                        ? null : selectedGateway.giftGateway());
            }
        });
    }

    /**
     * Bumping the generation and clearing clientStarted make any in-flight launch callback return
     * early. shutdownNow interrupts running tasks and discards waiting ones. The reset fields let
     * initialize build a new executor and gateway.
     */
    static synchronized void stop() {
        SybevexFriendActivityClient.stop();
        class_310.method_1551().execute(SybevexGiftRuntime::clear);
        SybevexSkinRuntime.clear();
        SybevexSocialRuntime.clearFriendSession();
        SybevexSocialAssetRuntime.close();
        clientStarted = false;
        ++launchRefreshGeneration;
        cancelLaunchRefreshRetry();
        if (gateway != null) {
            gateway.disconnect();
        }
        SybevexWardrobeRuntime.disconnect();
        if (authorityRefresh != null) {
            authorityRefresh.cancel(false);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        authorityRefresh = null;
        launchRefreshRetry = null;
        executor = null;
        gateway = null;
    }

    /**
     * Throws SecurityException outside development builds, before the gateway is checked.
     */
    static synchronized SybevexWardrobeHttpClient wardrobeBuilderGateway() {
        if (!SybevexBuildProfile.development()) {
            throw new SecurityException("Developer builds only");
        }
        if (gateway == null || SybevexClientAuthentication.accessToken() == null) {
            throw new IllegalStateException("Sign into Sybevex first");
        }
        return gateway;
    }

    /**
     * Like the package and image methods below, it reports a missing gateway or token as a failed
     * future with UnavailableException rather than throwing. It reads gateway under the same lock
     * as the check.
     */
    static synchronized CompletableFuture<ServerVerifiedCosmeticRuntime.OwnedCosmetic> packageFor(
            SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic
    ) {
        if (gateway == null || SybevexClientAuthentication.accessToken() == null) {
            return CompletableFuture.failedFuture(new SybevexWardrobeRuntime.UnavailableException(
                    "Sybevex authentication is not connected"
            ));
        }
        return gateway.packageFor(cosmetic);
    }

    static synchronized CompletableFuture<byte[]> imageFor(PlayerTagRuntime.Image image) {
        if (gateway == null || SybevexClientAuthentication.accessToken() == null) {
            return CompletableFuture.failedFuture(new SybevexWardrobeRuntime.UnavailableException(
                    "Sybevex authentication is required to download Tag images"
            ));
        }
        return gateway.imageFor(image);
    }

    static synchronized CompletableFuture<ServerVerifiedEmoteRuntime.OwnedEmote> packageFor(
            SybevexRealtimeEmote emote
    ) {
        if (gateway == null || SybevexClientAuthentication.accessToken() == null) {
            return CompletableFuture.failedFuture(new SybevexWardrobeRuntime.UnavailableException(
                    "Sybevex authentication is not connected"
            ));
        }
        return gateway.packageFor(emote);
    }

    static synchronized CompletableFuture<ServerVerifiedCosmeticRuntime.OwnedCosmetic> packageForReplay(
            ReplayCosmeticReferencePayload.Reference reference
    ) {
        if (gateway == null || SybevexClientAuthentication.accessToken() == null) {
            return CompletableFuture.failedFuture(new SybevexWardrobeRuntime.UnavailableException(
                    "Sybevex authentication is required to restore a replay asset"
            ));
        }
        return gateway.packageForReplay(reference);
    }

    static synchronized CompletableFuture<ServerVerifiedEmoteRuntime.OwnedEmote> packageForReplay(
            ReplayEmoteReferencePayload.Reference reference
    ) {
        if (gateway == null || SybevexClientAuthentication.accessToken() == null) {
            return CompletableFuture.failedFuture(new SybevexWardrobeRuntime.UnavailableException(
                    "Sybevex authentication is required to restore a replay emote"
            ));
        }
        return gateway.packageForReplay(reference);
    }

    static synchronized CompletableFuture<RemotePlayerCosmeticRuntime.Selection> previewPackage(
            SybevexAdminPreview.Asset asset
    ) {
        if (gateway == null || SybevexClientAuthentication.accessToken() == null) {
            return CompletableFuture.failedFuture(new SybevexWardrobeRuntime.UnavailableException(
                    "Sybevex authentication is not connected"
            ));
        }
        return gateway.previewPackage(asset);
    }
}
