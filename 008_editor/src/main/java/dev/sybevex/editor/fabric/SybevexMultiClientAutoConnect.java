/*
 * Opens a connection to the server named by the SYBEVEX_MULTI_CLIENT_AUTOCONNECT environment
 * variable. onEndClientTick waits until the current screen is a class_442, field_1687 and
 * method_1562() are null, and a Sybevex access token exists, and then starts the join once. The
 * variable is read and validated once, when the class loads. If it is missing, blank or rejected,
 * TARGET is null and both hooks do nothing. onJoin then checks that the access token is still
 * present after joining.
 */
package dev.sybevex.editor.fabric;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Joins the server named by SYBEVEX_MULTI_CLIENT_AUTOCONNECT once the client
/// is on the title screen with an authenticated Sybevex session.
final class SybevexMultiClientAutoConnect {
    private static final Logger LOGGER =
        LoggerFactory.getLogger("SybevexMultiClientAutoConnect");
    /**
     * Read once at class load, so changing the variable later has no effect in this process.
     */
    private static final String TARGET = target();
    private static boolean connectionStarted;

    private SybevexMultiClientAutoConnect() {}

    static void onEndClientTick(class_310 minecraft) {
        if (
            TARGET == null
                || connectionStarted
                || !(minecraft.field_1755 instanceof class_442)
                || minecraft.field_1687 != null
                || minecraft.method_1562() != null
                || SybevexClientAuthentication.accessToken() == null
        ) {
            return;
        }
        // The flag is set before connecting, so a failed or dropped join is never retried in this
        // process.
        connectionStarted = true;
        // method_2950 parses the address that target() already accepted through method_36224.
        class_639 address = class_639.method_2950(TARGET);
        class_642 server = new class_642(
            "Sybevex multi-client test",
            TARGET,
            class_642.class_8678.field_45611
        );
        LOGGER.info("Authentication complete; joining the multi-client test server");
        // Connects with the current title screen passed as the first argument.
        class_412.method_36877(
            minecraft.field_1755,
            minecraft,
            address,
            server,
            false,
            null
        );
    }

    static void onJoin() {
        if (TARGET == null) return;
        if (SybevexClientAuthentication.accessToken() == null) {
            // Throws instead of logging, so a join without authentication stops the run loudly.
            throw new IllegalStateException(
                "Multi-client connection started without Sybevex authentication"
            );
        }
        LOGGER.info("Authenticated Sybevex session retained after server join");
    }

    private static String target() {
        String configured =
            System.getenv("SYBEVEX_MULTI_CLIENT_AUTOCONNECT");
        if (configured == null || configured.isBlank()) return null;
        String value = configured.trim();
        // An invalid value is logged without echoing it and then treated as unset.
        if (!class_639.method_36224(value)) {
            LOGGER.error("Ignoring invalid multi-client server address");
            return null;
        }
        return value;
    }
}
