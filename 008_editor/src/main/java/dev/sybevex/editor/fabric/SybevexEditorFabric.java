/*
 * Starts the client side of the mod on Fabric. It first claims the "client" role in a version
 * election, then brings up each subsystem through initializeSafely, so one failing subsystem is
 * logged and skipped while the rest still start. The prepared config directory feeds the
 * file-backed runtimes, and a resource reload listener applies the wardrobe theme. It registers
 * seven emote key bindings and hands them to EmoteWheelController. End-of-tick, lifecycle and
 * connection listeners keep the runtimes in step with the client. Every initialized screen gets
 * hooks that draw the attached overlays and pass input through a fixed chain of gates.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.CapeAnimationTextureManager;
import dev.sybevex.editor.minecraft.CosmeticEffectRuntime;
import dev.sybevex.editor.minecraft.SybevexBuildProfile;
import dev.sybevex.editor.minecraft.SybevexConfigDirectory;
import dev.sybevex.editor.minecraft.SybevexDevMode;
import dev.sybevex.editor.minecraft.SybevexEditorScreens;
import dev.sybevex.editor.minecraft.SybevexEffectMeasurementRecorder;
import dev.sybevex.editor.minecraft.SybevexFriendToastOverlay;
import dev.sybevex.editor.minecraft.SybevexHoverText;
import dev.sybevex.editor.minecraft.SybevexNotificationScreen;
import dev.sybevex.editor.minecraft.SybevexPlayerdoll;
import dev.sybevex.editor.minecraft.SybevexResourceIds;
import dev.sybevex.editor.minecraft.SybevexSettingsScreen;
import dev.sybevex.editor.minecraft.SybevexSocialAssetRuntime;
import dev.sybevex.editor.minecraft.SybevexSocialScreen;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.editor.minecraft.EmoteWheelController;
import dev.sybevex.editor.minecraft.LocalBackgroundSceneRuntime;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.LocalEquippedCosmeticRuntime;
import dev.sybevex.editor.minecraft.MinecraftAccountScreen;
import dev.sybevex.editor.minecraft.MinecraftPlayerAnimationBridge;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.NativeResourceReloader;
import dev.sybevex.editor.minecraft.PlayerTagLayoutRuntime;
import dev.sybevex.editor.minecraft.SettingsOverlayLifecycle;
import dev.sybevex.editor.minecraft.SettingsUiLayoutRuntime;
import dev.sybevex.editor.minecraft.WardrobeDevStateRuntime;
import dev.sybevex.editor.minecraft.WardrobeSessionErrorLog;
import dev.sybevex.editor.minecraft.WardrobeTemporaryWorld;
import dev.sybevex.editor.minecraft.WardrobeUiLayoutRuntime;
import dev.sybevex.editor.minecraft.WardrobeUiThemeRuntime;
import dev.sybevex.editor.minecraft.accounts.MinecraftAccounts;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3675;
import net.minecraft.class_3695;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes the Sybevex Fabric client.
 */
public final class SybevexEditorFabric implements ClientModInitializer {
    /**
     * Lets a typed character through only when both the agreement screen and the social screen
     * allow it. Because of the short-circuit, the social screen never sees the event once the
     * agreement screen refuses it.
     */
    public static boolean allowOverlayCharacter(
        final class_437 screen,
        final NativeInput.CharacterEvent event
    ) {
        return SybevexAgreementScreen.allowCharType(screen)
            && SybevexSocialScreen.allowCharType(screen, event);
    }

    /**
     * Shared by configDirectory and initializeSafely for their fallback and failure messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/Client");

    @Override
    public void onInitializeClient() {
        // When the "client" claim fails, the method returns before any subsystem, key binding or
        // listener is registered, so this instance leaves no trace in the client.
        if (!SybevexVersionElection.claim(
            "client",
            ClientModInitializer.class,
            this
        )) {
            return;
        }
        // Fetched once and captured by several of the initializer lambdas below.
        final FabricLoader loader = FabricLoader.getInstance();
        // The error observer goes in first, so it is in place before any later step runs. If
        // installing it throws, the failure is logged and startup goes on without it.
        initializeSafely(
            "optional error observer",
            SybevexCriticalErrors::install
        );
        // Sends wardrobe session failures to the telemetry client's recovered handler. This call
        // has no initializeSafely wrapper, so an exception here ends the whole method.
        WardrobeSessionErrorLog.setFailureObserver(SybevexTelemetryClient::recovered);
        initializeSafely(
            "external error logs",
            () -> SybevexExternalLogs.install(loader)
        );
        // Each version string falls back to "unknown" when the loader has no container under that
        // id, and the platform label is always "Fabric". Like the call above, this one is not
        // wrapped.
        SybevexSettingsScreen.configureRuntimeDetails(
            loader.getModContainer("sybevex")
                .map(container -> container.getMetadata()
                    .getVersion().getFriendlyString())
                .orElse("unknown"),
            loader.getModContainer("minecraft")
                .map(container -> container.getMetadata()
                    .getVersion().getFriendlyString())
                .orElse("unknown"),
            "Fabric"
        );
        // Worked out before every file-based initializer that resolves against it. On failure
        // configDirectory returns the loader's raw config directory instead, so the resolve calls
        // below always get a path.
        final Path configDirectory = configDirectory(loader);
        initializeSafely(
            "title-screen status",
            () -> SybevexTitleScreenStatus.initialize(loader)
        );
        initializeSafely(
            "automatic updater",
            () -> SybevexUpdateManager.initialize(loader)
        );
        // Authentication comes up before the connection-request hook and the account
        // configuration, both of which call back into it.
        initializeSafely(
            "authentication",
            SybevexClientAuthentication::initialize
        );
        // Hands over a method reference rather than connecting now, so the screens decide when a
        // connection is attempted. This line is not wrapped either.
        SybevexEditorScreens.configureConnectionRequest(
            SybevexClientAuthentication::connectIfNeeded
        );
        // The inner callback looks up the client instance each time it runs, not at registration,
        // then drives the same authentication end-of-tick step that the tick listener below also
        // runs.
        initializeSafely(
            "Minecraft accounts",
            () -> MinecraftAccounts.configure(
                () -> SybevexClientAuthentication.onEndClientTick(
                    class_310.method_1551()
                )
            )
        );
        // Also unwrapped, so a failure while adding the web access settings entry stops the rest
        // of startup.
        SybevexWebAccessScreen.installSettingsEntry();
        initializeSafely(
            "bug reports",
            SybevexDevBugReportUi::initialize
        );
        initializeSafely(
            "wardrobe",
            SybevexWardrobeClient::initialize
        );
        initializeSafely(
            "test functions",
            SybevexWardrobeTestFunctions::initialize
        );
        // Outside the development profile this does nothing. A missing dev tools class throws
        // IllegalStateException, which initializeSafely logs under "development tools".
        initializeSafely(
            "development tools",
            SybevexEditorFabric::initializeDevelopmentTools
        );
        // Does nothing unless the local channel is active in the core settings. See
        // initializeLocalNotificationTester.
        initializeSafely(
            "local notification tester",
            () -> initializeLocalNotificationTester(loader)
        );
        initializeSafely(
            "realtime cosmetics",
            SybevexRealtimeClient::initialize
        );
        // Appends the emote playerdoll HUD element. The friend toast element is appended right
        // after it, so the playerdoll always comes first of the two.
        initializeSafely(
            "emote playerdoll",
            () -> NativePlatformHud.addLast(
                SybevexResourceIds.id("emote_playerdoll"),
                SybevexPlayerdoll::extractRenderState
            )
        );
        initializeSafely(
            "Friend Activity toasts",
            () -> NativePlatformHud.addLast(
                SybevexResourceIds.id("friend_activity_toasts"),
                SybevexFriendToastOverlay::extractRenderState
            )
        );
        // Each file-backed runtime gets its own file under the same directory, for example
        // configDirectory/sybevex.json for client settings and configDirectory/settings_ui.json
        // for the settings layout.
        initializeSafely(
            "client settings",
            () -> LocalClientSettingsRuntime.initialize(
                configDirectory.resolve("sybevex.json")
            )
        );
        initializeSafely(
            "Discord Rich Presence",
            SybevexDiscordPresenceClient::initialize
        );
        initializeSafely(
            "background scenes",
            () -> LocalBackgroundSceneRuntime.initialize(
                configDirectory.resolve("sybevex_background_scenes.properties")
            )
        );
        initializeSafely(
            "wardrobe layout",
            () -> WardrobeUiLayoutRuntime.initialize(
                configDirectory.resolve("sybevex_wardrobe_ui.json")
            )
        );
        initializeSafely(
            "settings layout",
            () -> SettingsUiLayoutRuntime.initialize(
                configDirectory.resolve("settings_ui.json")
            )
        );
        initializeSafely(
            "menu layouts",
            () -> MenuUiRuntime.initialize(
                configDirectory.resolve("menu_ui.json")
            )
        );
        initializeSafely(
            "Tag layout",
            () -> PlayerTagLayoutRuntime.initialize(
                configDirectory.resolve("player_tag_layout.json")
            )
        );
        initializeSafely(
            "wardrobe developer state",
            () -> WardrobeDevStateRuntime.initialize(
                configDirectory.resolve("sybevex_wardrobe_dev.json")
            )
        );
        // Nothing is registered for replays unless FlashbackAccess.initialize reports success. See
        // initializeFlashback.
        initializeSafely(
            "Flashback integration",
            SybevexEditorFabric::initializeFlashback
        );
        initializeSafely(
            "test relay",
            SybevexTestRelayClient::initialize
        );
        // The reload listener is registered without initializeSafely, so an exception here skips
        // the key bindings and every listener below. It works in two steps: the first override
        // builds a Theme from the resource manager, and the second receives that Theme and applies
        // it.
        ResourceManagerHelper.get(class_3264.field_14188)
            .registerReloadListener(
                new NativeResourceReloader<WardrobeUiThemeRuntime.Theme>(
                    WardrobeUiThemeRuntime.RELOAD_LISTENER_ID
                ) {
                    @Override
                    protected WardrobeUiThemeRuntime.Theme method_18789(
                        final class_3300 manager,
                        final class_3695 profiler
                    ) {
                        // Only reads and builds the theme. Nothing visible changes until the
                        // second step applies it.
                        return WardrobeUiThemeRuntime.load(manager);
                    }

                    @Override
                    protected void method_18788(
                        final WardrobeUiThemeRuntime.Theme theme,
                        final class_3300 manager,
                        final class_3695 profiler
                    ) {
                        // Cape animation textures are suspended before the new theme goes in, and
                        // social assets are reloaded afterwards, so both follow the freshly
                        // applied theme.
                        CapeAnimationTextureManager.suspendAll();
                        WardrobeUiThemeRuntime.apply(theme);
                        SybevexSocialAssetRuntime.reload();
                    }
                }
            );
        // All seven emote bindings below share this category.
        final String emoteCategory = "key.category.sybevex.emotes";
        // The emote wheel defaults to R. The zoom and action bindings all use the default code
        // read from class_3675.field_16237.
        final class_304 emoteWheelKey = KeyBindingHelper.registerKeyBinding(
            new class_304(
                "key.sybevex.emote_wheel",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_R,
                emoteCategory
            )
        );
        final class_304 emoteZoomInKey = KeyBindingHelper
            .registerKeyBinding(
                new class_304(
                    "key.sybevex.emote_zoom_in",
                    class_3675.class_307.field_1668,
                    class_3675.field_16237.method_1444(),
                    emoteCategory
                )
            );
        final class_304 emoteZoomOutKey = KeyBindingHelper
            .registerKeyBinding(
                new class_304(
                    "key.sybevex.emote_zoom_out",
                    class_3675.class_307.field_1668,
                    class_3675.field_16237.method_1444(),
                    emoteCategory
                )
            );
        // Four numbered action bindings. The id uses index + 1, so index 0 becomes
        // "key.sybevex.emote_action_1" and index 3 becomes "key.sybevex.emote_action_4".
        final class_304[] emoteActions = new class_304[4];
        for (int index = 0; index < emoteActions.length; index++) {
            emoteActions[index] = KeyBindingHelper
                .registerKeyBinding(
                    new class_304(
                        "key.sybevex.emote_action_" + (index + 1),
                        class_3675.class_307.field_1668,
                        class_3675.field_16237.method_1444(),
                        emoteCategory
                    )
                );
        }
        // The arguments are positional: the wheel key, zoom in, zoom out, then actions 1 to 4 in
        // array order. Reordering them would swap what the keys do.
        EmoteWheelController.initialize(
            emoteWheelKey,
            emoteZoomInKey,
            emoteZoomOutKey,
            emoteActions[0],
            emoteActions[1],
            emoteActions[2],
            emoteActions[3]
        );
        // End-of-tick listeners run in registration order. Most are wrapped in
        // SybevexFeatureIsolation.run with a label. The Discord, authentication, update-manager and
        // realtime handlers are registered directly, without that wrapper.
        ClientTickEvents.END_CLIENT_TICK.register(
            SybevexDiscordPresenceClient::tick
        );
        // This is the same authentication tick that the Minecraft accounts callback drives on
        // demand. Here it runs once per client tick, unwrapped.
        ClientTickEvents.END_CLIENT_TICK.register(
            SybevexClientAuthentication::onEndClientTick
        );
        // The first string given to SybevexFeatureIsolation.run is the label for this listener.
        // Labels here mostly repeat the class name, but some do not, such as "appearance" and
        // "effect measurements".
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "SybevexTelemetryClient",
                () -> SybevexTelemetryClient.tick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "appearance",
                LocalClientSettingsRuntime::refreshAppearance
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "SybevexButtonBadgeClient",
                () -> SybevexButtonBadgeClient.tick(client)
            )
        );
        // Unwrapped, like the Discord, authentication and realtime ticks.
        ClientTickEvents.END_CLIENT_TICK.register(
            SybevexUpdateManager::onEndClientTick
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "CapeAnimationTextureManager",
                () -> CapeAnimationTextureManager.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "EmoteWheelController",
                () -> EmoteWheelController.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "LocalEquippedCosmeticRuntime",
                () -> LocalEquippedCosmeticRuntime.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "SybevexMultiClientAutoConnect",
                () -> SybevexMultiClientAutoConnect.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "WardrobeTemporaryWorld",
                () -> WardrobeTemporaryWorld.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "WardrobeUiLayoutRuntime",
                () -> WardrobeUiLayoutRuntime.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "SettingsUiLayoutRuntime",
                () -> SettingsUiLayoutRuntime.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "PlayerTagLayoutRuntime",
                () -> PlayerTagLayoutRuntime.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "WardrobeDevStateRuntime",
                () -> WardrobeDevStateRuntime.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "SybevexTestRelayClient",
                () -> SybevexTestRelayClient.onEndClientTick(client)
            )
        );
        // The realtime tick runs after the test relay and before the two Flashback recorders, so
        // within a single tick the recorders see the state the realtime client has just updated.
        ClientTickEvents.END_CLIENT_TICK.register(
            SybevexRealtimeClient::onEndClientTick
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "FlashbackEmoteRecorder",
                () -> FlashbackEmoteRecorder.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "FlashbackCosmeticRecorder",
                () -> FlashbackCosmeticRecorder.onEndClientTick(client)
            )
        );
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "SybevexMultiClientProbe",
                () -> SybevexMultiClientProbe.onEndClientTick(client)
            )
        );
        // The last end-of-tick listener registered, so effect measurements run after every other
        // per-tick update in this list.
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            SybevexFeatureIsolation.run(
                "effect measurements",
                () -> SybevexEffectMeasurementRecorder
                    .onEndClientTick(client)
            )
        );
        // The only world-tick listener here. It is separate from the emote wheel's client-tick
        // handler registered above.
        ClientTickEvents.END_WORLD_TICK.register(
            EmoteWheelController::onEndWorldTick
        );
        // Stopping handlers run in registration order: Discord presence, emote wheel, Flashback
        // playback, then the network-facing clients, dev session and cape textures.
        ClientLifecycleEvents.CLIENT_STOPPING.register(
            client -> SybevexDiscordPresenceClient.stop()
        );
        ClientLifecycleEvents.CLIENT_STOPPING.register(
            EmoteWheelController::clear
        );
        // The wardrobe client's startup step waits until the client has fully started instead of
        // running during initialization.
        ClientLifecycleEvents.CLIENT_STARTED.register(
            client -> SybevexWardrobeClient.onClientStarted()
        );
        // Both playback stores are cleared together, matching how the join and disconnect handlers
        // clear them.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            FlashbackEmotePlayback.clear();
            FlashbackCosmeticPlayback.clear();
        });
        // Four stops share one unguarded lambda, in this order: telemetry, wardrobe, realtime,
        // authentication. If one throws, the stops after it in this lambda are skipped.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            SybevexTelemetryClient.stop();
            SybevexWardrobeClient.stop();
            SybevexRealtimeClient.shutdown();
            SybevexClientAuthentication.stop();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(
            client -> SybevexDevMode.endSession()
        );
        ClientLifecycleEvents.CLIENT_STOPPING.register(
            client -> CapeAnimationTextureManager.clear()
        );
        // Authentication is told about a new play connection when it is initialized, before the
        // JOIN handler below runs.
        ClientPlayConnectionEvents.INIT.register((handler, client) ->
            SybevexClientAuthentication.onPlayConnectionInit(client)
        );
        // On join, both multi-client helpers reset first. Inside a replay, only local emote state
        // is dropped, so the recorded playback survives. Outside a replay, the emote wheel and
        // both playback stores are fully cleared.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            SybevexMultiClientAutoConnect.onJoin();
            SybevexMultiClientProbe.onJoin();
            if (FlashbackAccess.isInReplay()) {
                EmoteWheelController.clearLocal(client);
            } else {
                EmoteWheelController.clear(client);
                FlashbackEmotePlayback.clear();
                FlashbackCosmeticPlayback.clear();
            }
            SybevexTestRelayClient.onJoin(client);
            // The refresh result is not waited on. exceptionally turns a failed refresh into a
            // null result, so the failure goes no further and the join continues.
            SybevexWardrobeRuntime.refresh().exceptionally(failure -> null);
            SybevexRealtimeClient.joinServer(client);
        });
        // The cleanup is queued with client.execute rather than run directly in the disconnect
        // callback, so the runtimes are reset through the client's own executor.
        ClientPlayConnectionEvents.DISCONNECT.register(
            (handler, client) -> client.execute(() -> {
                SybevexDiscordPresenceClient.coreContextChanged();
                SybevexClientAuthentication.onPlayDisconnect();
                EmoteWheelController.clear(client);
                // Replay playback is dropped only if no handler is active, or the active one is
                // the handler that disconnected. If a newer connection is already active when an
                // old handler reports its disconnect, the replay state is kept.
                if (
                    shouldClearReplayAfterDisconnect(
                        handler,
                        client.method_1562()
                    )
                ) {
                    FlashbackEmotePlayback.clear();
                    FlashbackCosmeticPlayback.clear();
                }
                MinecraftPlayerAnimationBridge.instance().clear();
                SybevexTestRelayClient.clear(client);
                SybevexRealtimeClient.leaveServer();
                CosmeticEffectRuntime.clear();
                // Cape animation textures are suspended, not cleared. A full clear happens only
                // when the client stops.
                CapeAnimationTextureManager.suspendAll();
            })
        );
        // Runs after every screen init. Social screens return straight away: they get no attached
        // overlays, no input gates, no side buttons and no hostInitialized calls from this
        // listener.
        ScreenEvents.AFTER_INIT.register(
            (
                class_310 minecraft,
                class_437 screen,
                int scaledWidth,
                int scaledHeight
            ) -> {
                if (screen instanceof SybevexSocialScreen) {
                    return;
                }
                // Tells the realtime client about each non-social screen before its hooks are
                // attached.
                SybevexRealtimeClient.screenOpened(screen);
                // Each frame, the attached social overlay is prepared before the host screen
                // draws.
                ScreenEvents
                    .beforeRender(screen)
                    .register(
                        (
                            renderScreen,
                            graphics,
                            mouseX,
                            mouseY,
                            tickDelta
                        ) ->
                            SybevexSocialScreen.prepareAttached(renderScreen)
                    );
                // After the host draws, overlays are layered in this order: social, friend toasts
                // and their tooltip, pointer tracking for server activity, notifications,
                // accounts. A settings overlay screen skips all of these, but the agreement
                // overlay is drawn last on every screen.
                ScreenEvents
                    .afterRender(screen)
                    .register(
                        (
                            renderScreen,
                            graphics,
                            mouseX,
                            mouseY,
                            tickDelta
                        ) -> {
                            if (
                                !SettingsOverlayLifecycle.isSettingsOverlay(
                                    renderScreen
                                )
                            ) {
                                SybevexSocialScreen.extractAttached(
                                    renderScreen,
                                    graphics,
                                    mouseX,
                                    mouseY,
                                    tickDelta
                                );
                                SybevexFriendToastOverlay
                                    .extractScreenRenderState(
                                        graphics,
                                        mouseX,
                                        mouseY
                                    );
                                SybevexFriendToastOverlay
                                    .extractScreenTooltip(
                                        graphics,
                                        mouseX,
                                        mouseY
                                    );
                                SybevexRealtimeNotifications
                                    .trackServerActivityPointer(
                                        mouseX,
                                        mouseY
                                    );
                                SybevexNotificationScreen.extractAttached(
                                    renderScreen,
                                    graphics,
                                    mouseX,
                                    mouseY,
                                    tickDelta
                                );
                                MinecraftAccountScreen.extractAttached(
                                    renderScreen,
                                    graphics,
                                    mouseX,
                                    mouseY,
                                    tickDelta
                                );
                            }
                            SybevexAgreementScreen.extractAttached(
                                renderScreen,
                                graphics,
                                mouseX,
                                mouseY,
                                tickDelta
                            );
                        }
                    );
                // Ticks all four attached overlays on every screen, with no settings overlay
                // check.
                ScreenEvents
                    .afterTick(screen)
                    .register(
                        renderScreen -> {
                            SybevexSocialScreen.tickAttached(renderScreen);
                            SybevexNotificationScreen.tickAttached(
                                renderScreen
                            );
                            MinecraftAccountScreen.tickAttached(
                                renderScreen
                            );
                            SybevexAgreementScreen.tickAttached(
                                renderScreen
                            );
                        }
                    );
                // A settings overlay that SettingsOverlayLifecycle retains keeps its attachments
                // on removal. Otherwise the attachments are removed in the reverse of their tick
                // order: agreement first, social last.
                ScreenEvents
                    .remove(screen)
                    .register(
                        renderScreen -> {
                            if (
                                SettingsOverlayLifecycle.retains(renderScreen)
                            ) {
                                return;
                            }
                            SybevexAgreementScreen.removeAttached(
                                renderScreen
                            );
                            MinecraftAccountScreen.removeAttached(
                                renderScreen
                            );
                            SybevexNotificationScreen.removeAttached(
                                renderScreen
                            );
                            SybevexSocialScreen.removeAttached(
                                renderScreen
                            );
                        }
                    );
                // Returning false stops the host screen from getting the key. The agreement gate
                // always runs first. A settings overlay then lets the key through without asking
                // the other overlays. After that come the account and notification gates. If the
                // friend toast overlay handles the key, it is consumed. The social screen has the
                // final say.
                ScreenKeyboardEvents
                    .allowKeyPress(screen)
                    .register(
                        (renderScreen, key, scan, mods) -> {
                            final NativeInput.KeyEvent event =
                                new NativeInput.KeyEvent(key, scan, mods);
                            if (
                                !SybevexAgreementScreen.allowKeyPress(
                                    renderScreen,
                                    event
                                )
                            ) {
                                return false;
                            }
                            if (
                                SettingsOverlayLifecycle.isSettingsOverlay(
                                    renderScreen
                                )
                            ) {
                                return true;
                            }
                            if (
                                !MinecraftAccountScreen.allowKeyPress(
                                    renderScreen,
                                    event
                                )
                            ) {
                                return false;
                            }
                            if (
                                !SybevexNotificationScreen.allowKeyPress(
                                    renderScreen,
                                    event
                                )
                            ) {
                                return false;
                            }
                            if (
                                SybevexFriendToastOverlay.handleKeyPress(
                                    minecraft,
                                    renderScreen,
                                    event
                                )
                            ) {
                                // Here true from the toast handler means the toast consumed the
                                // key, so it is flipped to false to keep the key from reaching the
                                // screen underneath.
                                return false;
                            }
                            return SybevexSocialScreen.allowKeyPress(
                                renderScreen,
                                event
                            );
                        }
                    );
                // The same gate order as key presses, with one extra step: a handled server
                // activity prompt click also consumes the click before the social screen is asked.
                ScreenMouseEvents
                    .allowMouseClick(screen)
                    .register(
                        (renderScreen, x, y, button) -> {
                            final NativeInput.MouseButtonEvent event =
                                NativeInput.mouse(x, y, button);
                            if (
                                !SybevexAgreementScreen.allowMouseClick(
                                    renderScreen,
                                    event
                                )
                            ) {
                                return false;
                            }
                            if (
                                SettingsOverlayLifecycle.isSettingsOverlay(
                                    renderScreen
                                )
                            ) {
                                return true;
                            }
                            if (
                                !MinecraftAccountScreen.allowMouseClick(
                                    renderScreen,
                                    event
                                )
                            ) {
                                return false;
                            }
                            if (
                                !SybevexNotificationScreen.allowMouseClick(
                                    renderScreen,
                                    event
                                )
                            ) {
                                return false;
                            }
                            if (
                                SybevexFriendToastOverlay.handleMouseClick(
                                    minecraft,
                                    renderScreen,
                                    event
                                )
                            ) {
                                return false;
                            }
                            if (
                                SybevexRealtimeNotifications
                                    .handleServerActivityPromptClick(
                                        minecraft,
                                        renderScreen,
                                        event
                                    )
                            ) {
                                return false;
                            }
                            return SybevexSocialScreen.allowMouseClick(
                                renderScreen,
                                event
                            );
                        }
                    );
                // All three gates must allow the drag. Unlike clicks, there is no settings overlay
                // shortcut and the account screen is not consulted. The agreement check gets only
                // the screen, not the built event.
                NativePlatformDragEvents
                    .allowMouseDrag(screen)
                    .register(
                        (
                            renderScreen,
                            x,
                            y,
                            button,
                            deltaX,
                            deltaY
                        ) -> {
                            final NativeInput.MouseButtonEvent event =
                                NativeInput.mouse(x, y, button);
                            return SybevexAgreementScreen.allowMouseDrag(
                                renderScreen
                            )
                            && SybevexNotificationScreen.allowMouseDrag(
                                renderScreen,
                                event,
                                deltaX,
                                deltaY
                            )
                            && SybevexSocialScreen.allowMouseDrag(
                                renderScreen,
                                event,
                                deltaX,
                                deltaY
                            );
                        }
                    );
                // The agreement gate is asked first, then notifications, then the social screen.
                // Any refusal stops the release from reaching the host.
                ScreenMouseEvents
                    .allowMouseRelease(screen)
                    .register(
                        (renderScreen, x, y, button) -> {
                            final NativeInput.MouseButtonEvent event =
                                NativeInput.mouse(x, y, button);
                            return SybevexAgreementScreen.allowMouseRelease(
                                renderScreen
                            )
                            && SybevexNotificationScreen.allowMouseRelease(
                                renderScreen,
                                event
                            )
                            && SybevexSocialScreen.allowMouseRelease(
                                renderScreen,
                                event
                            );
                        }
                    );
                // Four gates in a short-circuit chain, and here the account screen is consulted.
                // Only the notification and social gates receive the scroll deltas.
                ScreenMouseEvents
                    .allowMouseScroll(screen)
                    .register(
                        (
                            renderScreen,
                            mouseX,
                            mouseY,
                            deltaX,
                            deltaY
                        ) ->
                            SybevexAgreementScreen.allowMouseScroll(
                                renderScreen
                            )
                            && MinecraftAccountScreen.allowMouseScroll(
                                renderScreen,
                                mouseX,
                                mouseY
                            )
                            && SybevexNotificationScreen.allowMouseScroll(
                                renderScreen,
                                mouseX,
                                mouseY,
                                deltaX,
                                deltaY
                            )
                            && SybevexSocialScreen.allowMouseScroll(
                                renderScreen,
                                mouseX,
                                mouseY,
                                deltaX,
                                deltaY
                            )
                    );
                // On screens that support side buttons, the notification button goes first, then
                // the side widgets, then the website button (left out on class_442 screens), and
                // the settings button last. The settings button reflects whether dev mode is
                // enabled at init time.
                if (SybevexEditorScreens.supportsSideButton(screen)) {
                    Screens
                        .getButtons(screen)
                        .add(
                            SybevexEditorScreens.createNotificationButton(
                                minecraft,
                                screen
                            )
                        );
                    Screens
                        .getButtons(screen)
                        .addAll(
                            SybevexEditorScreens.createSideWidgets(
                                minecraft,
                                screen
                            )
                        );
                    // The website button's action opens the home page through the authentication
                    // client.
                    if (
                        !(screen instanceof class_442)
                    ) {
                        Screens
                            .getButtons(screen)
                            .add(
                                SybevexEditorScreens.createWebsiteButton(
                                    screen,
                                    button ->
                                        SybevexClientAuthentication
                                            .openHomePage()
                                )
                            );
                    }
                    Screens
                        .getButtons(screen)
                        .add(
                            SybevexEditorScreens.createSettingsButton(
                                minecraft,
                                screen,
                                SybevexDevMode.enabled()
                            )
                        );
                }
                // The UI editor, signup and update preview buttons are each added on their own
                // support check, independent of the side button check above.
                if (
                    SybevexEditorScreens.supportsUiEditorButton(screen)
                ) {
                    Screens
                        .getButtons(screen)
                        .add(
                            SybevexEditorScreens.createUiEditorButton(
                                minecraft,
                                screen
                            )
                        );
                }
                if (
                    SybevexEditorScreens.supportsSignupButton(screen)
                ) {
                    Screens
                        .getButtons(screen)
                        .add(
                            SybevexEditorScreens.createSignupButton(
                                screen,
                                button ->
                                    SybevexClientAuthentication
                                        .showSignupPreview()
                            )
                        );
                }
                if (
                    SybevexEditorScreens.supportsUpdatePreviewButton(screen)
                ) {
                    // The preview screen is built from the current screen at click time and handed
                    // to minecraft.method_1507.
                    Screens
                        .getButtons(screen)
                        .add(
                            SybevexEditorScreens.createUpdatePreviewButton(
                                screen,
                                button ->
                                    minecraft.method_1507(
                                        SybevexUpdateScreen.preview(screen)
                                    )
                            )
                        );
                }
                // Called only after every listener and button for this screen is in place, so the
                // attached overlays see a fully built host.
                SybevexSocialScreen.hostInitialized(screen);
                SybevexNotificationScreen.hostInitialized(screen);
                MinecraftAccountScreen.hostInitialized(screen);
            }
        );
        // A separate AFTER_INIT listener, so it also runs for social screens, which the first
        // listener returns early on.
        ScreenEvents.AFTER_INIT.register(
            (
                class_310 minecraft,
                class_437 screen,
                int scaledWidth,
                int scaledHeight
            ) -> {
                ScreenEvents
                    .beforeRender(screen)
                    .register((host, graphics, x, y, delta) -> {
                        // Hover text is handled only for the screen stored in
                        // minecraft.field_1755. Any other screen passing through these render
                        // hooks is ignored.
                        if (host == minecraft.field_1755) {
                            SybevexHoverText.beginFrame(host);
                        }
                    });
                ScreenEvents
                    .afterRender(screen)
                    .register((host, graphics, x, y, delta) -> {
                        if (host == minecraft.field_1755) {
                            SybevexHoverText.render(host, graphics, x, y);
                        }
                    });
            }
        );
    }

    /**
     * Compares by identity. With active null it returns true. With active equal to the
     * disconnected handler it returns true. With a different active handler it returns false, so
     * that connection's replay state stays.
     */
    static boolean shouldClearReplayAfterDisconnect(
        final Object disconnectedHandler,
        final Object activeHandler
    ) {
        return activeHandler == null
            || activeHandler == disconnectedHandler;
    }

    private static void initializeFlashback() {
        // If Flashback access cannot be initialized, nothing below is registered and the Flashback
        // tick and stop listeners run with no payload types or recorders in place.
        if (!FlashbackAccess.initialize()) {
            return;
        }
        // All seven replay payload types are registered before playback and recorders come up,
        // which use those types.
        ReplayEmotePayload.registerType();
        ReplayEmoteMirrorPayload.registerType();
        ReplayEmoteReferencePayload.registerType();
        ReplayCosmeticPayload.registerType();
        ReplayCosmeticSettingsPayload.registerType();
        ReplayCosmeticAssetPayload.registerType();
        ReplayCosmeticReferencePayload.registerType();
        FlashbackEmotePlayback.initialize();
        FlashbackCosmeticPlayback.initialize();
        FlashbackEmoteRecorder.install();
        FlashbackCosmeticRecorder.install();
    }

    /**
     * Works only in the development build profile. Elsewhere the method returns without touching
     * reflection.
     */
    private static void initializeDevelopmentTools() {
        if (!SybevexBuildProfile.development()) {
            return;
        }
        try {
            // The class is looked up by name and its static initialize is invoked reflectively.
            // ReflectiveOperationException covers a missing class or method and also an exception
            // thrown from inside initialize, wrapped as InvocationTargetException.
            Class.forName("dev.sybevex.editor.fabric.SybevexDevTools")
                .getMethod("initialize").invoke(null);
        } catch (final ReflectiveOperationException failure) {
            // Rethrown as a runtime exception so initializeSafely logs it under "development
            // tools" and startup goes on.
            throw new IllegalStateException(
                "Development tools are missing from the dev JAR",
                failure
            );
        }
    }

    private static void initializeLocalNotificationTester(
        final FabricLoader loader
    ) {
        // Core settings are loaded here and checked for an active local channel. Without one, the
        // tester class is never loaded.
        if (
            !SybevexLocalChannel.active(SybevexCoreSettings.load())
        ) {
            return;
        }
        try {
            // Loaded by name the same way as the development tools. Any reflective failure,
            // including one thrown by the tester's own initialize, becomes the
            // IllegalStateException below.
            Class.forName(
                "dev.sybevex.editor.fabric.SybevexLocalNotificationTester"
            ).getMethod("initialize").invoke(null);
        } catch (final ReflectiveOperationException failure) {
            throw new IllegalStateException(
                "Local notification tester is unavailable",
                failure
            );
        }
    }

    /**
     * Returns the prepared directory when preparation succeeds. If it throws a RuntimeException or
     * LinkageError, the error is logged and the loader's config directory is returned unchanged.
     * Config files then resolve against that directory, and the migration step is skipped for this
     * session.
     */
    private static Path configDirectory(final FabricLoader loader) {
        try {
            return SybevexConfigDirectory.prepare(loader.getConfigDir());
        } catch (final RuntimeException | LinkageError failure) {
            LOGGER.error(
                "Disabling Sybevex configuration migration",
                failure
            );
            return loader.getConfigDir();
        }
    }

    /**
     * Catches only RuntimeException and LinkageError, logs them and lets startup continue. Other
     * Errors still propagate. The component name fills the placeholder, for example "Disabling
     * broken Sybevex wardrobe subsystem", and the trailing throwable is logged with its stack
     * trace.
     */
    private static void initializeSafely(
        final String component,
        final Runnable initializer
    ) {
        try {
            initializer.run();
        } catch (final RuntimeException | LinkageError failure) {
            // A logged failure leaves the subsystem uninitialized, but this method registers no
            // fallback, so the tick, lifecycle and screen listeners for that subsystem are still
            // registered.
            LOGGER.error(
                "Disabling broken Sybevex {} subsystem",
                component,
                failure
            );
        }
    }
}
