/*
 * Decides whether client setup may proceed: a dedicated server logs one warning and yields false,
 * while a client yields true.
 */
package dev.sybevex.platform.spi;

import java.util.Objects;
import java.util.function.Consumer;

public final class PlatformBootstrap {
    private PlatformBootstrap() {
    }

    public static boolean allowClientInitialization(EnvironmentType environment, Consumer<String> warningLogger) {
        // Null checks come first, so null input throws on either side.
        Objects.requireNonNull(environment, "environment");
        Objects.requireNonNull(warningLogger, "warningLogger");
        if (environment == EnvironmentType.DEDICATED_SERVER) {
            warningLogger.accept("This is a client-side cosmetics/QoL mod. It has disabled itself on this dedicated server.");
            return false;
        }
        return true;
    }
}
