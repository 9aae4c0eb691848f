/*
 * Registers the client command /sybevex-notify. Each subcommand calls one
 * SybevexRealtimeNotifications method, so every notification can be shown by hand, and clear
 * removes them all. The tree is added when the command callback fires, and the synchronized
 * initialized flag keeps repeat calls from registering the callback again.
 */
package dev.sybevex.editor.fabric;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;

/**
 * Loaded by name only on the local channel (development build, development environment, loopback
 * Core): /sybevex-notify shows each Sybevex notification on demand.
 */
public final class SybevexLocalNotificationTester {
    private static boolean initialized;

    private SybevexLocalNotificationTester() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // The retry entry passes a time 10 000 ms after the current clock reading, with 10 000 as
        // its second argument; server-privacy passes true.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
            ClientCommandManager.literal("sybevex-notify")
                .then(ClientCommandManager.literal("welcome").executes(command -> run(SybevexRealtimeNotifications::showWelcome)))
                .then(ClientCommandManager.literal("settings").executes(command -> run(SybevexRealtimeNotifications::showSettingsSyncedFromWeb)))
                .then(ClientCommandManager.literal("connecting").executes(command -> run(SybevexRealtimeNotifications::showAuthenticationConnecting)))
                .then(ClientCommandManager.literal("retry").executes(command -> run(() ->
                    SybevexRealtimeNotifications.showAuthenticationRetry(System.currentTimeMillis() + 10_000L, 10_000L))))
                .then(ClientCommandManager.literal("expired").executes(command -> run(SybevexRealtimeNotifications::showAuthenticationExpired)))
                .then(ClientCommandManager.literal("server-privacy").executes(command -> run(() ->
                    SybevexRealtimeNotifications.showServerActivityPrivacy(true))))
                .then(ClientCommandManager.literal("free-cosmetic").executes(command -> run(SybevexRealtimeNotifications::showFreeCosmeticChat)))
                .then(ClientCommandManager.literal("clear").executes(command -> run(SybevexRealtimeNotifications::clearAll)))));
        initialized = true;
    }

    /**
     * Wraps a notification call for executes and returns 1, so each subcommand reports success.
     */
    private static int run(Runnable notification) {
        notification.run();
        return 1;
    }
}
