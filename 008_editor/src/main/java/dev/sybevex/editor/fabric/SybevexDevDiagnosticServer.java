/*
 * Registers a global receiver that logs each diagnostic report together with the method_5667 value
 * of the sending player. The initialized flag keeps repeat calls from adding a second receiver.
 */
package dev.sybevex.editor.fabric;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/** Development builds only, loaded by name: the relay test server logs client diagnostic reports. */
public final class SybevexDevDiagnosticServer {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/TestRelay");
    private static boolean initialized;

    private SybevexDevDiagnosticServer() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Control characters become spaces, so one report always stays on one log line.
        ServerPlayNetworking.registerGlobalReceiver(SybevexDevDiagnosticPayloads.Report.TYPE, (report, context) ->
                LOGGER.log(System.Logger.Level.INFO, "Diagnostic from " + context.player().method_5667() + ": "
                        + report.text().replaceAll("\\p{Cntrl}", " ")));
        initialized = true;
    }
}
