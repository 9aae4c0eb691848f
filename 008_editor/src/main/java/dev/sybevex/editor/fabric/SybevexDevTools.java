/*
 * Registers the client command tree /sybevex-dev with status, retry and diagnose branches, which
 * share the status() line and answer through reply. The tree is added when the command callback
 * fires, and the initialized flag keeps initialize from registering that callback twice.
 */
package dev.sybevex.editor.fabric;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;

/**
 * Development builds only, loaded by name: /sybevex-dev status shows the sign-in state and Core
 * origin, retry starts a sign-in at once, and diagnose sends the same line to a relay server.
 */
public final class SybevexDevTools {
    private static boolean initialized;

    private SybevexDevTools() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
            ClientCommandManager.literal("sybevex-dev")
                .then(ClientCommandManager.literal("status")
                    .executes(command -> reply(command.getSource(), status())))
                .then(ClientCommandManager.literal("retry")
                    .executes(command -> {
                        SybevexClientAuthentication.manualRetry();
                        return reply(command.getSource(), "Sign-in retry requested");
                    }))
                .then(ClientCommandManager.literal("diagnose")
                    .executes(command -> {
                        // Checks that the connected server can take this payload type before
                        // sending, so a server without the relay gets a message back instead of a
                        // send.
                        if (!ClientPlayNetworking.canSend(SybevexDevDiagnosticPayloads.Report.TYPE)) {
                            return reply(command.getSource(), "This server does not take diagnostics");
                        }
                        // status() always starts with "Sybevex ", so the Report blank check never
                        // fails here; a status longer than 4096 chars would make the constructor
                        // throw.
                        ClientPlayNetworking.send(new SybevexDevDiagnosticPayloads.Report(status()));
                        return reply(command.getSource(), "Diagnostic sent");
                    }))));
        initialized = true;
    }

    /**
     * Builds "Sybevex <state> core=<origin>" and adds " (message)" only when the connection
     * message is not blank.
     */
    static String status() {
        SybevexClientAuthentication.Snapshot snapshot = SybevexClientAuthentication.snapshot();
        return "Sybevex " + snapshot.state() + " core=" + SybevexCoreSettings.load().origin()
            + (snapshot.connectionMessage().isBlank() ? "" : " (" + snapshot.connectionMessage() + ")");
    }

    /**
     * Returns 1 as the command result, so every branch reports success.
     */
    private static int reply(FabricClientCommandSource source, String message) {
        source.sendFeedback(class_2561.method_43470(message));
        return 1;
    }
}
