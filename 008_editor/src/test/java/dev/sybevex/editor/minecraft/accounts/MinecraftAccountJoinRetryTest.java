/*
 * Checks MinecraftAccountJoinRetry.join, which runs a joiner with an account and, after an
 * AuthenticationException, may run it once more with refreshed credentials. Whether it retries
 * depends on a supplier of the refreshed account and a predicate deciding whether that account may
 * be used. requireAccount is checked too: it compares a signed-in account against an expected id.
 */
package dev.sybevex.editor.minecraft.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_320;

import org.junit.jupiter.api.Test;

class MinecraftAccountJoinRetryTest {
    private static final UUID ID = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
    /**
     * Both users share ID and differ only by token, so the tests tell them apart by object
     * identity.
     */
    private final class_320 expired = user("expired");
    private final class_320 refreshed = user("refreshed");

    @Test
    void refusedJoinIsRetriedOnceWithRefreshedCredentials() throws Exception {
        List<class_320> joins = new ArrayList<>();
        MinecraftAccountJoinRetry.join(expired, user -> {
            joins.add(user);
            // Only the expired account is refused, so the retry with the refreshed account
            // succeeds and the list records exactly two joins.
            if (user == expired) throw new AuthenticationException();
        }, () -> refreshed, user -> true);
        assertEquals(List.of(expired, refreshed), joins);
    }

    @Test
    void firstRefusalStandsWithoutACurrentRefreshedAccount() {
        AuthenticationException refused = new AuthenticationException();
        MinecraftAccountJoinRetry.Joiner joiner = user -> { throw refused; };

        // With no refreshed account the very same exception object is rethrown, not a wrapper.
        assertSame(refused, assertThrows(AuthenticationException.class,
                () -> MinecraftAccountJoinRetry.join(expired, joiner, () -> null, user -> true)));
        // A refreshed account that the predicate rejects also leaves the first refusal standing.
        assertSame(refused, assertThrows(AuthenticationException.class,
                () -> MinecraftAccountJoinRetry.join(expired, joiner, () -> refreshed, user -> false)));
    }

    @Test
    void signInForAJoinMustBeTheExpiredAccount() throws Exception {
        // A null expected id accepts any account and a matching id passes, but any other id is
        // refused with IOExceptionSafe.
        MinecraftAccountJoinRetry.requireAccount(null, refreshed);
        MinecraftAccountJoinRetry.requireAccount(ID, refreshed);
        assertThrows(MinecraftMicrosoftLogin.IOExceptionSafe.class,
                () -> MinecraftAccountJoinRetry.requireAccount(UUID.randomUUID(), refreshed));
    }

    private static class_320 user(String token) {
        return new class_320("Alex", ID, token, Optional.empty(), Optional.of("client"), class_320.class_321.field_34962);
    }
}
