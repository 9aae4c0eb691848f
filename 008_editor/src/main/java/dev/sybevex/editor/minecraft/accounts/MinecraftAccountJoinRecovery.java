/*
 * Keeps the arguments of the latest server join in one static slot. remember fills it when a join
 * starts. When a join fails for a missing account, capture returns that attempt and offer opens
 * the expired-session screen. That screen's retry joins again through class_412.method_36877 with
 * the same parent, address, info, quick-play flag and transfer.
 */
package dev.sybevex.editor.minecraft.accounts;

import dev.sybevex.editor.minecraft.MinecraftAccountExpiredScreen;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;

/**
 * Remembers the last server connection, so a join refused for an expired session can offer a
 * sign-in and then connect again with the same arguments.
 */
public final class MinecraftAccountJoinRecovery {
    /** Written on the client thread, read by the connection's disconnect handling. */
    private static volatile Attempt remembered;

    private MinecraftAccountJoinRecovery() {}

    public static void remember(class_437 parent, class_310 minecraft, class_639 address, class_642 info,
            boolean quickPlay, class_9112 transfer) {
        // Each call replaces the earlier attempt, so only the latest join is kept.
        remembered = new Attempt(parent, address, info, quickPlay, transfer);
    }

    /** The connection being made for the account found missing, or null when none was remembered. */
    public static Attempt capture(class_310 minecraft, class_320 missing) {
        // The slot is read but never cleared here, so later captures can return the same attempt
        // again.
        return missing == null ? null : remembered;
    }

    /**
     * Opens the expired-session screen over the failed join. Its retry connects again with the
     * remembered arguments once the account has been signed in.
     */
    public static void offer(class_310 minecraft, class_320 missing, Attempt attempt) {
        if (missing == null || attempt == null) return;
        // Handed to minecraft.execute, so the screen is set on the client's executor rather than
        // on whichever thread reported the failure.
        minecraft.execute(() -> minecraft.method_1507(new MinecraftAccountExpiredScreen(attempt.parent(), missing,
                () -> class_412.method_36877(attempt.parent(), minecraft, attempt.address(), attempt.info(),
                        attempt.quickPlay(), attempt.transfer()))));
    }

    /**
     * A snapshot of the join arguments; the client is not stored, because offer is given it again.
     */
    public record Attempt(class_437 parent, class_639 address, class_642 info, boolean quickPlay, class_9112 transfer) {}
}
