/*
 * Wraps a server join so that one refusal can be retried with refreshed credentials, and checks
 * that a sign-in made for a join is the account that expired. The join itself, the refresh and the
 * still-current test are all supplied by the caller, so the class keeps no state between calls.
 */
package dev.sybevex.editor.minecraft.accounts;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_320;

/** Joins a server once more with refreshed credentials when the session was refused. */
public final class MinecraftAccountJoinRetry {
    private MinecraftAccountJoinRetry() {}

    /**
     * Joins as user. When that is refused, refresh is asked for new credentials; without them, or
     * when the refreshed user is no longer current, the first refusal is thrown. Otherwise the join
     * is tried once more, and its own refusal is thrown.
     */
    public static void join(
            class_320 user,
            Joiner joiner,
            Supplier<class_320> refresh,
            Predicate<class_320> stillCurrent
    ) throws AuthenticationException {
        try {
            joiner.join(user);
        } catch (AuthenticationException refused) {
            class_320 refreshed = refresh.get();
            // Rethrows the original refusal rather than a new error; joiner.join is called at most
            // twice in all.
            if (refreshed == null || !stillCurrent.test(refreshed)) throw refused;
            joiner.join(refreshed);
        }
    }

    /** A sign-in for a join must be the account that expired; with no expected account any is taken. */
    public static void requireAccount(UUID expected, class_320 user) throws MinecraftMicrosoftLogin.IOExceptionSafe {
        // A null expected skips the check; otherwise the value of user.method_44717() must equal
        // it.
        if (expected != null && !expected.equals(user.method_44717())) {
            throw new MinecraftMicrosoftLogin.IOExceptionSafe(
                    "That is a different Minecraft account. Sign in with the account that expired.");
        }
    }

    @FunctionalInterface
    public interface Joiner {
        void join(class_320 user) throws AuthenticationException;
    }
}
