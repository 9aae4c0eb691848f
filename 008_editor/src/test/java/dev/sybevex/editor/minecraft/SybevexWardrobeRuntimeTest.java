/*
 * Drives the static SybevexWardrobeRuntime through a scripted FakeGateway to check how commands
 * and their replies move the shared wardrobe snapshot. Each test installs a fresh gateway and
 * disconnects, then seeds state with refresh before it issues commands. The gateway logs every
 * command with the expected revision it was handed. It either returns a preset future or parks a
 * pending one, so a test can hold replies and release them one at a time to watch the order. The
 * tests cover command ordering, refused commands, stale replies, publishing to the server-verified
 * runtimes and promo code normalization.
 */
package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.LocalClientSettingsStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SybevexWardrobeRuntimeTest {
    /**
     * The runtime keeps the configured gateway in static state, so every test shares whatever
     * configure last installed; a new one is built before each test.
     */
    private FakeGateway gateway;

    @BeforeEach
    void connect() {
        gateway = new FakeGateway();
        // Configure comes first and disconnect second, so the new gateway is in place and any
        // snapshot from an earlier test is dropped; the publishing test relies on this to see
        // revision 0 at its start.
        SybevexWardrobeRuntime.configure(gateway);
        SybevexWardrobeRuntime.disconnect();
    }

    @AfterEach
    void disconnect() {
        // Clears the runtime after each test; as the publishing test shows, this also resets the
        // counters of both server-verified runtimes.
        SybevexWardrobeRuntime.disconnect();
    }

    @Test
    void commandsRunInOrderAndCarryTheRevisionOfTheReplyBeforeThem() throws Exception {
        // Seeds equipment revision 4, so the first command must carry @4.
        gateway.refreshReply = snapshot(100L, 4L, Set.of());
        SybevexWardrobeRuntime.refresh().get();
        // From here every command reply stays pending until release is called, which shows whether
        // the second command was sent before the first reply came back.
        gateway.holdReplies = true;

        CompletableFuture<SybevexWardrobeRuntime.Snapshot> equip = SybevexWardrobeRuntime.equip("hat");
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> side =
                SybevexWardrobeRuntime.configureSide("hat", CosmeticSettings.Side.LEFT);
        // The second command waits until the first reply is applied.
        assertEquals(List.of("equip hat @4"), gateway.calls);
        // Completing the equip with revision 5 lets the queued side command go out, and it carries
        // @5, the revision of the reply it waited for.
        gateway.release(snapshot(100L, 5L, Set.of("hat")));
        assertEquals(List.of("equip hat @4", "side hat LEFT @5"), gateway.calls);
        // Releasing the side reply completes both futures and leaves the runtime at revision 6.
        gateway.release(snapshot(100L, 6L, Set.of("hat")));

        assertEquals(6L, side.get().equipmentRevision());
        assertTrue(equip.isDone());
        assertEquals(6L, SybevexWardrobeRuntime.snapshot().equipmentRevision());
        // With no command left pending, the barrier returned by cloudSyncBarrier has completed.
        assertTrue(SybevexWardrobeRuntime.cloudSyncBarrier().isDone());
    }

    @Test
    void refusedPurchaseLeavesTheSnapshotAndLaterCommandsRun() throws Exception {
        SybevexWardrobeRuntime.Snapshot before = snapshot(100L, 4L, Set.of());
        gateway.refreshReply = before;
        SybevexWardrobeRuntime.refresh().get();
        // Captured so the test can show that the refused purchase does not advance the runtime's
        // revision counter.
        long revision = SybevexWardrobeRuntime.revision();

        // A failed future stands for the server refusing the purchase; its message reaches the
        // caller as the cause of the ExecutionException thrown by get.
        gateway.purchaseReply = CompletableFuture.failedFuture(new IllegalStateException("Not enough stars"));
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> SybevexWardrobeRuntime.purchase("cape").get());
        assertEquals("Not enough stars", refused.getCause().getMessage());
        // assertSame rather than assertEquals: the exact object stored by refresh must remain, so
        // a failure leaves the held state untouched.
        assertSame(before, SybevexWardrobeRuntime.snapshot());
        assertEquals(revision, SybevexWardrobeRuntime.revision());

        // A later purchase succeeds, so the refusal did not block the command queue; its balance
        // of 40 replaces the 100 seeded by refresh.
        gateway.purchaseReply = CompletableFuture.completedFuture(snapshot(40L, 4L, Set.of()));
        assertEquals(40L, SybevexWardrobeRuntime.purchase("cape").get().balanceStars());
        assertEquals(40L, SybevexWardrobeRuntime.snapshot().balanceStars());
    }

    @Test
    void refusalCarryingTheServerEquipmentIsAdopted() {
        gateway.refreshReply = snapshot(100L, 4L, Set.of());
        SybevexWardrobeRuntime.refresh().join();
        // Server state at revision 9 with wings equipped, attached to the refusal below.
        SybevexWardrobeRuntime.Snapshot server = snapshot(100L, 9L, Set.of("wings"));
        // A CommandException that carries a snapshot differs from a plain failure: the equip
        // future still fails, but the runtime takes on the attached snapshot.
        gateway.equipReply = CompletableFuture.failedFuture(
                new SybevexWardrobeRuntime.CommandException("Revision conflict", server));

        assertThrows(ExecutionException.class, () -> SybevexWardrobeRuntime.equip("hat").get());
        // The revision jumps from 4 to 9 and the equipped set becomes the server's wings, not the
        // requested hat.
        assertEquals(9L, SybevexWardrobeRuntime.snapshot().equipmentRevision());
        assertEquals(Set.of("wings"), SybevexWardrobeRuntime.snapshot().equippedCosmeticIds());
    }

    @Test
    void olderReplyDoesNotReplaceANewerSnapshot() {
        SybevexWardrobeRuntime.Snapshot newer = snapshot(100L, 7L, Set.of("hat"));
        gateway.refreshReply = newer;
        SybevexWardrobeRuntime.refresh().join();
        // This equip reply claims revision 3, which is older than the 7 already held.
        gateway.equipReply = CompletableFuture.completedFuture(snapshot(100L, 3L, Set.of()));

        // The runtime keeps the newer snapshot and even completes the equip future with it, so the
        // caller never receives the stale revision 3 state.
        assertSame(newer, SybevexWardrobeRuntime.equip("hat").join());
        assertSame(newer, SybevexWardrobeRuntime.snapshot());
    }

    @Test
    void snapshotsArePublishedToTheServerVerifiedRuntimesOncePerOwnershipChange() {
        // Zero because the setup disconnect cleared any published ownership.
        assertEquals(0L, ServerVerifiedCosmeticRuntime.revision());
        gateway.refreshReply = snapshot(100L, 4L, Set.of());
        // The first snapshot after connecting is published once to each runtime, which moves both
        // counters from 0 to 1.
        SybevexWardrobeRuntime.refresh().join();
        assertEquals(1L, ServerVerifiedCosmeticRuntime.revision());
        assertEquals(1L, ServerVerifiedEmoteRuntime.revision());

        // Equipment changes keep the owned packages, so ownership is not replaced again.
        gateway.equipReply = CompletableFuture.completedFuture(snapshot(100L, 5L, Set.of()));
        SybevexWardrobeRuntime.equip("hat").join();
        assertEquals(1L, ServerVerifiedCosmeticRuntime.revision());

        // Disconnecting withdraws the published ownership: both counters return to 0 and the
        // wardrobe reports itself unavailable.
        SybevexWardrobeRuntime.disconnect();
        assertEquals(0L, ServerVerifiedCosmeticRuntime.revision());
        assertEquals(0L, ServerVerifiedEmoteRuntime.revision());
        assertFalse(SybevexWardrobeRuntime.available());
    }

    @Test
    void promoCodesAreNormalizedAndMalformedOnesRejected() {
        // The surrounding spaces are trimmed and the letters are upper-cased.
        assertEquals("AB12", SybevexWardrobeRuntime.normalizePromoCode(" ab12 "));
        // The hyphen makes this code invalid, so normalizing throws instead of stripping it.
        assertThrows(IllegalArgumentException.class, () -> SybevexWardrobeRuntime.normalizePromoCode("AB-12"));
        // Thirteen characters are rejected, while the four-character code above passes.
        assertThrows(IllegalArgumentException.class, () -> SybevexWardrobeRuntime.normalizePromoCode("ABCDEFGHIJKLM"));
    }

    /**
     * Builds a snapshot in which only the balance, the equipment revision and the equipped ids
     * vary; every other collection is empty and the last argument is fixed at 6.
     */
    private static SybevexWardrobeRuntime.Snapshot snapshot(long stars, long revision, Set<String> equipped) {
        return new SybevexWardrobeRuntime.Snapshot(stars, revision, List.of(), List.of(),
                new LinkedHashSet<>(equipped), Map.of(), Map.of(), Set.of(), Map.of(), Set.of(), Map.of(),
                Set.of(), List.of(), 6);
    }

    /** Records each command with the revision it carried; replies are either immediate or held. */
    private static final class FakeGateway implements SybevexWardrobeRuntime.Gateway {
        /**
         * Each entry is the command name and its arguments; commands that check revisions also add
         * "@" plus the expected revision they received, while purchase adds none.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Pending replies in the order their commands were sent; release completes the oldest one
         * first.
         */
        final List<CompletableFuture<SybevexWardrobeRuntime.Snapshot>> held = new ArrayList<>();
        SybevexWardrobeRuntime.Snapshot refreshReply;
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> purchaseReply;
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> equipReply;
        boolean holdReplies;

        /**
         * Throws if nothing is held, so a test that releases more replies than commands were sent
         * fails loudly.
         */
        void release(SybevexWardrobeRuntime.Snapshot reply) {
            held.removeFirst().complete(reply);
        }

        /**
         * Records the call before it decides how to reply, so calls shows a command as soon as it
         * is sent, even while its reply is held.
         */
        private CompletableFuture<SybevexWardrobeRuntime.Snapshot> reply(
                String call, CompletableFuture<SybevexWardrobeRuntime.Snapshot> immediate) {
            calls.add(call);
            // When replies are not held, the preset future is returned as it is; for configureSide
            // that is null, which is why the only test that calls configureSide holds replies.
            if (!holdReplies) return immediate;
            CompletableFuture<SybevexWardrobeRuntime.Snapshot> pending = new CompletableFuture<>();
            held.add(pending);
            return pending;
        }

        /**
         * refresh is neither logged nor held, so it seeds state whatever holdReplies is set to,
         * and calls lists only commands.
         */
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> refresh() {
            return CompletableFuture.completedFuture(refreshReply);
        }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> equip(String id, long expectedRevision) {
            return reply("equip " + id + " @" + expectedRevision, equipReply);
        }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> configureSide(
                String id, CosmeticSettings.Side side, long expectedRevision) {
            return reply("side " + id + " " + side + " @" + expectedRevision, null);
        }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> purchase(String id) {
            return reply("purchase " + id, purchaseReply);
        }

        /**
         * Gateway operations that no test uses throw, so an unexpected call from the runtime fails
         * the test instead of passing quietly.
         */
        @Override public CompletableFuture<SybevexWardrobeRuntime.SecurityState> securityState() { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.SecurityState> unlockSecurity(String code) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.SecurityState> lockSecurity() { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.SecurityState> updateSecurityPreferences(SybevexWardrobeRuntime.SecurityPreferences preferences) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<Long> updateClientSettings(LocalClientSettingsStore.Snapshot settings, boolean emf) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<Long> updateClientSettings(LocalClientSettingsStore.Snapshot settings, boolean emf, boolean wfg) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> purchaseMorphPackage(String id) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> purchaseMany(List<String> ids) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.PromoPreview> previewPromoCode(String code) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> redeemPromoCode(String code) { throw new UnsupportedOperationException(); }
        @Override public void openTransactionHistory() { throw new UnsupportedOperationException(); }
        @Override public void openStarsPage() { throw new UnsupportedOperationException(); }
        @Override public void openHomePage() { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> equipMany(List<String> ids, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> unequip(String id, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> unequipMany(List<String> ids, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> configureHideWith(String id, CosmeticSettings.HideWith hideWith, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> resetHideWith(String id, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> configurePlacement(String id, CosmeticSettings.Placement placement, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> resetPlacement(String id, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> configureEmoteMirror(String id, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Snapshot> resetEmoteMirror(String id, long expectedRevision) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<SybevexWardrobeRuntime.Thumbnail> loadThumbnail(String path) { throw new UnsupportedOperationException(); }
        @Override public CompletableFuture<Void> updateMenuPreferences(Map<String, String> preferences) { throw new UnsupportedOperationException(); }
    }
}
