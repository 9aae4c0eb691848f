/*
 * Runs the mod's own sign-in, HTTP and realtime clients against CoreServer, a local service
 * started on a free port over a temporary packages directory. start writes package files under
 * packages/back, starts the server, resolves settings for its port and builds one
 * SybevexWardrobeHttpClient that every test shares. The static sign-in driver holds one session at
 * a time, so signIn restarts it for whichever profile should act next, and wardrobe calls then go
 * out under that profile's token. Helpers wait on futures while pumping client tasks, open room
 * sockets, and unwrap CoreRequestException so tests can check HTTP status and error codes.
 */
package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.editor.core.BbModelEmoteConverter;
import dev.sybevex.editor.core.DiscordPresenceProjection;
import dev.sybevex.editor.core.DiscordPresencePublisher;
import dev.sybevex.editor.core.EditorTestFiles;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.ServerVerifiedEmoteRuntime;
import dev.sybevex.editor.minecraft.SybevexChatHistory;
import dev.sybevex.editor.minecraft.SybevexGiftRuntime;
import dev.sybevex.editor.minecraft.SybevexSkinRuntime;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.stubs.core.CoreServer;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's own Core clients against the local replacement of the web service on loopback. */
class SybevexCoreOnlineTest {
    /**
     * Fixed ids let the server and the tests name the same two players across repeated sign-ins,
     * for gifts, tags, banners and pending MFA codes.
     */
    private static final UUID STEVE = UUID.fromString("00000000-0000-4000-8000-000000000001");
    private static final UUID ALEX = UUID.fromString("00000000-0000-4000-8000-000000000002");
    /** A package named by 12 letters and digits is served under that id. */
    private static final String WINGS = "wings0000001";
    /**
     * HALO gets a price file in start, so buying it needs stars. WINGS has none and is equipped
     * without buying.
     */
    private static final String HALO = "halo00000001";
    /**
     * Only the emote test writes this package, under packages/emote.
     */
    private static final String WAVE = "wave00000001";

    @TempDir
    Path directory;

    /**
     * Replaced by the Discord test, which restarts the server with a different third argument.
     */
    private CoreServer core;
    private SybevexCoreSettings settings;
    /**
     * One client serves the wardrobe calls, the sign-in API, ticket requests, raw requests and
     * WebSockets.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private SybevexWardrobeHttpClient wardrobe;

    @BeforeEach
    void start() throws Exception {
        // createDirectories also creates packages itself; back is the category directory the
        // package files go into.
        Path packages = Files.createDirectories(directory.resolve("packages/back"));
        Files.writeString(packages.resolve(WINGS + ".bbmodel"), "{\"name\":\"Wings\",\"elements\":[]}");
        Files.writeString(packages.resolve(HALO + ".bbmodel"), "{\"name\":\"Halo\",\"elements\":[]}");
        Files.writeString(packages.resolve(HALO + ".properties"), "price=250\n");
        // Port 0 picks a free port, read back through core.port(). The third argument is null
        // here.
        core = CoreServer.start(0, directory.resolve("packages"), null);
        settings = SybevexCoreSettings.resolve("http://127.0.0.1:" + core.port(), null);
        // The game directory is where the wardrobe client keeps its files.
        wardrobe = new SybevexWardrobeHttpClient(http, settings, Files.createDirectories(directory.resolve("game")));
    }

    @AfterEach
    void stop() {
        // Clearing the static driver keeps the next test from starting with this test's session.
        SybevexClientAuthentication.stop();
        core.close();
    }

    @Test
    void signedInPlayerEquipsAndUnequipsWithRevisionsButCannotBuyWithoutStars() throws Exception {
        signIn(STEVE, "Steve");
        assertEquals(SybevexAuthenticationStateMachine.State.AUTHENTICATED,
                SybevexClientAuthentication.snapshot().state());

        // Refresh hands work to the client thread, so it is awaited through onClient, which runs
        // those tasks.
        SybevexWardrobeRuntime.Snapshot refreshed = onClient(wardrobe.refresh());
        // Both packages came with a size and SHA-256 that the download matched; only the import
        // of these tiny non-V3 files fails.
        assertEquals(List.of(HALO, WINGS), refreshed.loadIssues().stream().map(SybevexWardrobeRuntime.LoadIssue::cosmeticId).toList());
        assertTrue(refreshed.loadIssues().stream().allMatch(issue -> issue.diagnostic().contains("failed bounded import")));
        // A new account starts with zero stars and at equipment revision 0.
        assertEquals(0L, refreshed.balanceStars());
        assertEquals(0L, refreshed.equipmentRevision());
        // Each accepted change raises the revision by one. Equipping at 0 gives 1, and unequipping
        // at 1 below gives 2.
        assertEquals(1L, wardrobe.equip(WINGS, 0L).get(10, TimeUnit.SECONDS).equipmentRevision());
        // A change made against the old revision is refused.
        SybevexWardrobeHttpClient.CoreRequestException stale = failure(wardrobe.unequip(WINGS, 0L));
        assertEquals(409, stale.status());
        assertEquals("equipment_revision_conflict", stale.code());
        assertEquals(2L, wardrobe.unequip(WINGS, 1L).get(10, TimeUnit.SECONDS).equipmentRevision());

        // HALO costs 250 against a balance of 0, so the purchase fails with 402.
        SybevexWardrobeHttpClient.CoreRequestException unpaid = failure(wardrobe.purchase(HALO));
        assertEquals(402, unpaid.status());
        assertEquals("insufficient_stars", unpaid.code());
    }

    @Test
    void servedEmotePackageIsOwnedAndListed() throws Exception {
        // The editor converts a Blockbench emote into a package; the service offers it for free.
        Path draft = EditorTestFiles.write(directory.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft());
        // The converter writes into the converted directory and returns the path of the package it
        // made.
        Path converted = new BbModelEmoteConverter().convertToDirectory(draft,
                Files.createDirectories(directory.resolve("converted"))).packageFile();
        Files.copy(converted, Files.createDirectories(directory.resolve("packages/emote")).resolve(WAVE + ".sybevex"));
        signIn(STEVE, "Steve");
        // The static runtime must be configured with this client for its refresh to reach Core.
        // The finally block disconnects it so other tests do not inherit it.
        SybevexWardrobeRuntime.configure(wardrobe);
        try {
            SybevexWardrobeRuntime.Snapshot refreshed = onClient(SybevexWardrobeRuntime.refresh());
            // The Emotes section lists the owned emotes; the wheel takes only verified ones.
            LocalEmoteWheelStore.Candidate listed = refreshed.ownedEmoteEntries().getFirst();
            // The listed candidate counts as server-verified, and its asset id is the id the
            // package was served under.
            assertTrue(ServerVerifiedEmoteRuntime.owns(listed));
            assertEquals(WAVE, ServerVerifiedEmoteRuntime.find(listed).orElseThrow().assetId());
        } finally {
            SybevexWardrobeRuntime.disconnect();
        }
    }

    @Test
    void friendRequestAcceptedByTheOtherPlayerShowsOnBothRosters() throws Exception {
        // befriend ends with Steve signed in, so this roster is Steve's view.
        SybevexSocialRuntime.FriendRequestDecision decision = befriend();
        assertEquals("accepted", decision.status());
        SybevexSocialRuntime.Snapshot roster = wardrobe.friends().get(10, TimeUnit.SECONDS);
        assertEquals("Steve", roster.viewer().minecraftName());
        assertEquals(List.of(ALEX), friendUuids(roster));
        assertEquals(List.of(), roster.incomingRequests());
        // Switching to Alex shows the friendship from the other side.
        signIn(ALEX, "Alex");
        assertEquals(List.of(STEVE), friendUuids(wardrobe.friends().get(10, TimeUnit.SECONDS)));
    }

    @Test
    void declinedFriendRequestLeavesNoFriendshipAndCannotBeAnsweredAgain() throws Exception {
        // Alex signs in first so the service has the account that Steve then asks for by name.
        signIn(ALEX, "Alex");
        signIn(STEVE, "Steve");
        String request = wardrobe.addFriend("Alex").get(10, TimeUnit.SECONDS).friendshipId();
        signIn(ALEX, "Alex");
        // Answering false declines the request.
        assertEquals("declined", wardrobe.respondToFriendRequest(request, false).get(10, TimeUnit.SECONDS).status());
        SybevexSocialRuntime.Snapshot roster = wardrobe.friends().get(10, TimeUnit.SECONDS);
        assertEquals(List.of(), roster.friends());
        assertEquals(List.of(), roster.incomingRequests());
        // A second answer to the same request gets 404 because the request no longer exists.
        assertEquals(404, failure(wardrobe.respondToFriendRequest(request, true)).status());
        signIn(STEVE, "Steve");
        assertEquals(List.of(), wardrobe.friends().get(10, TimeUnit.SECONDS).friends());
    }

    @Test
    void friendsOpenAnEmptyChatFavoriteAndUnfriend() throws Exception {
        befriend();
        // The friend's service userId, not the Minecraft UUID, addresses chat and friend actions.
        String alex = wardrobe.friends().get(10, TimeUnit.SECONDS).friends().getFirst().userId();
        // A new conversation opens empty; its id is kept for the pair.
        SybevexChatHistory.Page opened = wardrobe.chatHistory(alex, null, null).get(10, TimeUnit.SECONDS);
        assertEquals(alex, opened.peerUserId());
        assertEquals(List.of(), opened.messages());
        assertEquals(opened.conversationId(),
                wardrobe.chatHistory(alex, opened.conversationId(), null).get(10, TimeUnit.SECONDS).conversationId());

        wardrobe.friendAction(alex, "favorite").get(10, TimeUnit.SECONDS);
        assertTrue(wardrobe.friends().get(10, TimeUnit.SECONDS).friends().getFirst().favorite());
        wardrobe.friendAction(alex, "unfriend").get(10, TimeUnit.SECONDS);
        assertEquals(List.of(), wardrobe.friends().get(10, TimeUnit.SECONDS).friends());
        // After unfriending, the old conversation is refused with 403.
        assertEquals(403, failure(wardrobe.chatHistory(alex, opened.conversationId(), null)).status());
        signIn(ALEX, "Alex");
        assertEquals(List.of(), wardrobe.friends().get(10, TimeUnit.SECONDS).friends());
    }

    @Test
    void friendRequestPermissionAndBlockDecideWhoMayAsk() throws Exception {
        signIn(STEVE, "Steve");
        signIn(ALEX, "Alex");
        // Passing null only reads the setting; a new account reads EVERYONE.
        assertEquals(SybevexSocialRuntime.FriendRequestPermission.EVERYONE,
                wardrobe.friendRequestPermission(null).get(10, TimeUnit.SECONDS));
        // Passing a value stores it and returns the stored value.
        assertEquals(SybevexSocialRuntime.FriendRequestPermission.NOBODY, wardrobe.friendRequestPermission(
                SybevexSocialRuntime.FriendRequestPermission.NOBODY).get(10, TimeUnit.SECONDS));
        // Alex signed in last, so viewer is Alex; the id is kept for Steve's block below.
        String alex = wardrobe.friends().get(10, TimeUnit.SECONDS).viewer().userId();
        signIn(STEVE, "Steve");
        // With Alex set to NOBODY, Steve's request is refused with friend_requests_closed.
        assertEquals("friend_requests_closed", failure(wardrobe.addFriend("Alex")).code());

        signIn(ALEX, "Alex");
        // Alex reopens requests so that Steve's next request goes through and can then be dropped
        // by the block.
        wardrobe.friendRequestPermission(SybevexSocialRuntime.FriendRequestPermission.EVERYONE).get(10, TimeUnit.SECONDS);
        signIn(STEVE, "Steve");
        wardrobe.addFriend("Alex").get(10, TimeUnit.SECONDS);
        // Blocking drops the waiting request and refuses new ones.
        wardrobe.friendAction(alex, "block").get(10, TimeUnit.SECONDS);
        // The blocked list now holds Alex's user id.
        assertEquals(List.of(alex), wardrobe.friends().get(10, TimeUnit.SECONDS).blockedUsers().stream()
                .map(SybevexSocialRuntime.BlockedIdentity::userId).toList());
        signIn(ALEX, "Alex");
        // Alex no longer sees Steve's waiting request.
        assertEquals(List.of(), wardrobe.friends().get(10, TimeUnit.SECONDS).incomingRequests());
        // Alex asking Steve is refused because Steve blocked Alex.
        assertEquals("friend_request_blocked", failure(wardrobe.addFriend("Steve")).code());
    }

    @Test
    void privateServerJoinRequestAcceptedLetsTheFriendJoin() throws Exception {
        befriend();
        // Steve plays on a server marked private, so friends see no address but may ask to join.
        String token = SybevexClientAuthentication.accessToken();
        // Steve takes a realtime ticket for the server's room before reporting activity. The
        // report's third argument marks the server private.
        SybevexRealtimeTicketClient.request(http, SybevexRealtimeSettings.forServer(settings,
                SybevexRealtimeServerRoom.fromAddress("play.example.net")), token).get(10, TimeUnit.SECONDS);
        http.send(java.net.http.HttpRequest.newBuilder(settings.endpoint("api/client/activity"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(SybevexActivityClient.activityBody(
                        SybevexActivityClient.Activity.IN_GAME, null, true))).build(),
                java.net.http.HttpResponse.BodyHandlers.discarding());
        String steve = wardrobe.friends().get(10, TimeUnit.SECONDS).viewer().userId();

        signIn(ALEX, "Alex");
        // Before anyone asks, Alex sees a join request as available.
        assertEquals("available", wardrobe.friends().get(10, TimeUnit.SECONDS).friends().getFirst().inviteRequestState());
        // The request is addressed by Steve's service user id, read earlier from Steve's roster.
        assertEquals("sent", wardrobe.privateJoin("request", steve).get(10, TimeUnit.SECONDS).status());
        assertEquals("pending", wardrobe.friends().get(10, TimeUnit.SECONDS).friends().getFirst().inviteRequestState());

        signIn(STEVE, "Steve");
        // Steve accepts by the notice id, not by Alex's id.
        SybevexSocialRuntime.PrivateJoinNotice asked = wardrobe.friends().get(10, TimeUnit.SECONDS).privateJoinNotices().getFirst();
        assertEquals("request", asked.kind());
        assertEquals("accepted", wardrobe.privateJoin("accept", asked.id()).get(10, TimeUnit.SECONDS).status());

        signIn(ALEX, "Alex");
        SybevexSocialRuntime.PrivateJoinNotice approved = wardrobe.friends().get(10, TimeUnit.SECONDS).privateJoinNotices().getFirst();
        assertEquals("approved", approved.kind());
        // Joining returns the server address. A second join with the same approval gets 404, so an
        // approval works once.
        assertEquals("play.example.net", wardrobe.privateJoin("join", approved.id()).get(10, TimeUnit.SECONDS).server());
        assertEquals(404, failure(wardrobe.privateJoin("join", approved.id())).status());
    }

    @Test
    void realtimeSocketReceivesAnotherPlayersEquipment() throws Exception {
        // Both sockets join the same room so Alex receives Steve's equipment changes.
        SybevexRealtimeSettings room = SybevexRealtimeSettings.forServer(settings,
                SybevexRealtimeServerRoom.fromAddress("play.example.net"));
        LinkedBlockingQueue<SybevexWardrobeApiProtocol.Equipment> updates = new LinkedBlockingQueue<>();
        // signIn returns the token each socket authenticates with; Steve signs in last, so the
        // wardrobe calls below act for Steve.
        WebSocket alex = join(room, signIn(ALEX, "Alex"), "Alex", updates);
        WebSocket steve = join(room, signIn(STEVE, "Steve"), "Steve", new LinkedBlockingQueue<>());
        try {
            onClient(wardrobe.refresh());
            // Equipping at revision 0 moves Steve to revision 1, which Alex's socket must receive
            // as an update within 10 seconds.
            wardrobe.equip(WINGS, 0L).get(10, TimeUnit.SECONDS);

            SybevexWardrobeApiProtocol.Equipment seen = updates.poll(10, TimeUnit.SECONDS);
            assertEquals(STEVE.toString(), seen.minecraftUuid());
            assertEquals(1L, seen.revision());
            assertEquals(List.of(WINGS), seen.cosmetics().stream()
                    .map(SybevexWardrobeApiProtocol.EquipmentCosmetic::id).toList());
        } finally {
            // abort ends both sockets without waiting for a close handshake.
            alex.abort();
            steve.abort();
        }
    }

    @Test
    void menuPreferencesSavedOnTheAccountAreReadBack() throws Exception {
        // Local settings live in the temporary game directory, so a user's real config is never
        // touched.
        LocalClientSettingsRuntime.initialize(directory.resolve("game/config/sybevex/sybevex.json"));
        signIn(STEVE, "Steve");
        // Only the changed key is sent, as Save & Done sends it; Core holds the others.
        wardrobe.updateMenuPreferences(Map.of("privacy.optional_telemetry", "On")).get(10, TimeUnit.SECONDS);
        // Saving to the account leaves the local value unchanged until a live refresh reads it
        // back.
        assertEquals("Off", LocalClientSettingsRuntime.preference("privacy.optional_telemetry"));
        // What another device sees when Core announces the change.
        SybevexWardrobeHttpClient.refreshLiveMenuPreferences();
        // The refresh completes asynchronously, so the local value is polled until it turns On.
        await(() -> "On".equals(LocalClientSettingsRuntime.preference("privacy.optional_telemetry")));
    }

    @Test
    void giftBoughtForThePlayerIsListedRevealedClaimedAndThenOwned() throws Exception {
        // The thumbnail sits beside HALO's model as its png, to be compared byte for byte after
        // the download.
        byte[] thumbnail = EditorTestFiles.png(64, 64);
        Files.write(directory.resolve("packages/back/" + HALO + ".png"), thumbnail);
        signIn(ALEX, "Alex");
        signIn(STEVE, "Steve");
        // The gift is bought on the server side from Alex to Steve, which returns the purchase id
        // the inbox must show.
        String purchase = core.billing().gift(ALEX, STEVE, HALO);
        SybevexGiftRuntime.Gateway gifts = wardrobe.giftGateway();
        SybevexGiftRuntime.Gift gift = gifts.inbox().get(10, TimeUnit.SECONDS).getFirst();
        assertEquals(purchase, gift.purchaseId());
        assertEquals("Alex", gift.senderName());
        // sent is false because Steve is the receiver.
        assertFalse(gift.sent());
        assertArrayEquals(thumbnail, gifts.thumbnail(gift).get(10, TimeUnit.SECONDS).png());

        // Opening claims the gift and removes it from Steve's inbox, making the paid HALO owned
        // and wearable.
        gifts.action(gift, "open").get(10, TimeUnit.SECONDS);
        assertTrue(gifts.inbox().get(10, TimeUnit.SECONDS).isEmpty());
        // Owned now: the paid cosmetic can be worn.
        assertEquals(1L, wardrobe.equip(HALO, 0L).get(10, TimeUnit.SECONDS).equipmentRevision());
        // The sender hears that it was opened until they have seen it.
        signIn(ALEX, "Alex");
        // For Alex the same gift shows as sent, with senderName holding the other party, Steve.
        SybevexGiftRuntime.Gift opened = gifts.inbox().get(10, TimeUnit.SECONDS).getFirst();
        assertTrue(opened.sent());
        assertEquals("Steve", opened.senderName());
        // Marking it seen clears it from Alex's inbox as well.
        gifts.action(opened, "seen").get(10, TimeUnit.SECONDS);
        assertTrue(gifts.inbox().get(10, TimeUnit.SECONDS).isEmpty());
    }

    @Test
    void skinIsUploadedSelectedAndDeletedAgainstTheEquipmentRevision() throws Exception {
        signIn(STEVE, "Steve");
        Path file = Files.write(directory.resolve("skin.png"), EditorTestFiles.png(64, 64));
        // An uploaded skin is stored but not made active.
        SybevexSkinRuntime.State uploaded = wardrobe.uploadSkin(file, "slim").get(10, TimeUnit.SECONDS);
        String id = uploaded.skins().getFirst().skin().id();
        assertNull(uploaded.activeSkinId());
        // Selecting a skin shares the equipment revision with cosmetics: 0 becomes 1 here, and the
        // delete at 1 makes it 2.
        SybevexSkinRuntime.State selected = wardrobe.selectSkin(id, 0L).get(10, TimeUnit.SECONDS);
        assertEquals(id, selected.activeSkinId());
        assertEquals(1L, selected.equipmentRevision());
        // The downloaded skin equals the uploaded file byte for byte.
        assertArrayEquals(Files.readAllBytes(file),
                wardrobe.downloadSkin(selected.skins().getFirst().skin()).get(10, TimeUnit.SECONDS));
        // Deleting against the stale revision 0 is refused.
        assertEquals("equipment_revision_conflict", failure(wardrobe.deleteSkin(id, 0L)).code());
        SybevexSkinRuntime.State deleted = wardrobe.deleteSkin(id, 1L).get(10, TimeUnit.SECONDS);
        assertTrue(deleted.skins().isEmpty());
        assertNull(deleted.activeSkinId());
        assertEquals(2L, deleted.equipmentRevision());
        // Imports reach only this machine and players the service knows.
        assertEquals("skin_url_not_allowed", failure(wardrobe.importSkinUrl("http://192.0.2.1/skin.png", "wide")).code());
        // An unknown player name gives user_not_found.
        assertEquals("user_not_found", failure(wardrobe.importSkinUsername("Nobody")).code());
    }

    @Test
    void noSkinIsSelectedAgainstTheEquipmentRevision() throws Exception {
        signIn(STEVE, "Steve");
        String id = wardrobe.uploadSkin(Files.write(directory.resolve("skin.png"), EditorTestFiles.png(64, 64)), "wide")
                .get(10, TimeUnit.SECONDS).skins().getFirst().skin().id();
        wardrobe.selectSkin(id, 0L).get(10, TimeUnit.SECONDS);
        // Clearing the selection with null is checked against the revision too: 0 is stale after
        // the select, while 1 succeeds and gives 2.
        assertEquals("equipment_revision_conflict", failure(wardrobe.selectSkin(null, 0L)).code());
        SybevexSkinRuntime.State cleared = wardrobe.selectSkin(null, 1L).get(10, TimeUnit.SECONDS);
        assertNull(cleared.activeSkinId());
        assertEquals(2L, cleared.equipmentRevision());
    }

    @Test
    void protectedAccountSignsInAndUnlocksThroughMfaWithTheCurrentCodeOnly() throws Exception {
        signIn(STEVE, "Steve");
        // Turning on the first security preference leaves the account locked.
        assertTrue(wardrobe.updateSecurityPreferences(new SybevexWardrobeRuntime.SecurityPreferences(true, false, false))
                .get(10, TimeUnit.SECONDS).locked());
        // The next sign-in now stops at MFA_REQUIRED instead of issuing a token.
        assertEquals(SybevexAuthenticationStateMachine.State.MFA_REQUIRED, startSignIn(STEVE, "Steve"));
        // The server exposes the code it is waiting for, so the test can type both a right and a
        // wrong one.
        String code = core.pendingMfaCode(STEVE);
        // The wrong code always differs from the real one: 999999 is used when the real code is
        // 000000.
        SybevexClientAuthentication.MfaResult wrong =
                SybevexClientAuthentication.submitMfa("000000".equals(code) ? "999999" : "000000").get(10, TimeUnit.SECONDS);
        assertEquals(SybevexClientAuthentication.MfaStatus.INCORRECT, wrong.status());
        // One wrong code leaves 2 attempts and no token.
        assertEquals(2, wrong.attemptsRemaining());
        assertNull(SybevexClientAuthentication.accessToken());
        assertEquals(SybevexClientAuthentication.MfaStatus.VERIFIED,
                SybevexClientAuthentication.submitMfa(code).get(10, TimeUnit.SECONDS).status());
        assertNotNull(SybevexClientAuthentication.accessToken());
        // The protected actions unlock with the code typed before the challenge is asked for.
        assertFalse(wardrobe.unlockSecurity(core.pendingMfaCode(STEVE)).get(10, TimeUnit.SECONDS).locked());
    }

    @Test
    void newAccountAcceptsTheAgreementAndThenSignsIn() throws Exception {
        // Alex has not signed in during this test, so the account is new and the agreement is
        // required.
        assertEquals(SybevexAuthenticationStateMachine.State.AGREEMENT_REQUIRED, startSignIn(ALEX, "Alex"));
        assertNull(SybevexClientAuthentication.accessToken());
        assertTrue(SybevexClientAuthentication.acceptAgreement(false).get(10, TimeUnit.SECONDS));
        assertNotNull(SybevexClientAuthentication.accessToken());
        // After acceptance, a fresh sign-in reaches AUTHENTICATED directly.
        assertEquals(SybevexAuthenticationStateMachine.State.AUTHENTICATED, startSignIn(ALEX, "Alex"));
    }

    @Test
    void promoCodeGivenByTheServiceGrantsItsCosmeticOncePerAccount() throws Exception {
        String crown = "crown0000001";
        // Unlike the tiny bbmodel files, this is a full cosmetic package, priced at 500 by the
        // next line.
        Files.write(directory.resolve("packages/back/" + crown + ".sybevex"), EditorTestFiles.cosmeticPackage());
        Files.writeString(directory.resolve("packages/back/" + crown + ".properties"), "price=500\n");
        core.billing().addPromoCode("SPRING", crown, 0L);
        signIn(STEVE, "Steve");

        // An unknown code gets 404.
        assertEquals(404, failure(wardrobe.previewPromoCode("WINTER")).status());
        // The lowercase spelling previews the same code as SPRING.
        SybevexWardrobeRuntime.PromoPreview preview = onClient(wardrobe.previewPromoCode("spring"));
        assertTrue(preview.redeemable());
        assertEquals(crown, preview.cosmetic().cosmeticId());
        // Redeeming returns a wardrobe snapshot in which the crown is owned.
        SybevexWardrobeRuntime.Snapshot redeemed = onClient(wardrobe.redeemPromoCode("SPRING"));
        assertTrue(redeemed.items().stream().anyMatch(item -> item.cosmeticId().equals(crown) && item.owned()));
        // A used code is refused, and its preview says so.
        assertEquals("promo_code_already_redeemed", failure(wardrobe.redeemPromoCode("SPRING")).code());
        assertFalse(onClient(wardrobe.previewPromoCode("SPRING")).redeemable());
    }

    @Test
    void tagGivenToAPlayerShowsOnAFriendsRosterAndItsSheetDownloads() throws Exception {
        signIn(ALEX, "Alex");
        byte[] sheet = EditorTestFiles.png(64, 128);
        // A 64 by 128 sheet that the roster reports below as 2 frames.
        core.addTag(ALEX, "founder", "Founder", "FOUNDER", "Joined on the first day", "#FFAA00", sheet, 5);
        // befriend runs after the tag is given and leaves Steve signed in, so Steve's roster shows
        // Alex's tag.
        befriend();

        SybevexSocialRuntime.ProfileTag tag = wardrobe.friends().get(10, TimeUnit.SECONDS)
                .friends().getFirst().profile().profileTags().getFirst();
        assertEquals("FOUNDER", tag.label());
        assertEquals(2, tag.image().frameCount());
        // The download passes the hash, ETag and sprite-sheet checks of the mod's Tag client.
        assertArrayEquals(sheet, wardrobe.profileTagImage(tag.image()).get(10, TimeUnit.SECONDS).bytes());
    }

    @Test
    void bannerGivenToAPlayerIsFetchedByAFriend() throws Exception {
        signIn(ALEX, "Alex");
        byte[] banner = EditorTestFiles.png(96, 32);
        // The banner is a 96 by 32 png, checked below against the bytes a friend downloads.
        core.setProfileBanner(ALEX, banner, 1, 1);
        befriend();

        SybevexSocialRuntime.Profile alex = wardrobe.friends().get(10, TimeUnit.SECONDS).friends().getFirst().profile();
        // The banner is fetched by the friend's user id and the sha256 listed in the profile.
        SybevexSocialRuntime.BannerImage image = wardrobe.profileBanner(alex.userId(), alex.profileBanner().sha256())
                .get(10, TimeUnit.SECONDS);
        assertEquals("image/png", image.contentType());
        assertArrayEquals(banner, image.bytes());
    }

    @Test
    void discordPresenceShowsTheJoinedServerOnceThePlayerSharedIt() throws Exception {
        // The server is restarted with an application id, and settings are resolved again because
        // the new server has a new port.
        core.close();
        core = CoreServer.start(0, directory.resolve("packages"), "123456789012345678");
        settings = SybevexCoreSettings.resolve("http://127.0.0.1:" + core.port(), null);
        String token = signIn(STEVE, "Steve");
        SybevexRealtimeServerRoom server = SybevexRealtimeServerRoom.fromAddress("play.example.net");
        WebSocket socket = join(SybevexRealtimeSettings.forServer(settings, server), token, "Steve", new LinkedBlockingQueue<>());
        LinkedBlockingQueue<String> published = new LinkedBlockingQueue<>();
        // The sink only queues the published requests, Runnable::run runs the publisher's work on
        // the calling thread, and the clock reads real time.
        DiscordPresencePublisher publisher = new DiscordPresencePublisher(new SybevexDiscordPresenceHttp(http, settings),
                new DiscordPresencePublisher.Sink() {
                    @Override public void publish(String applicationId, String request, long deadline) { published.add(request); }
                    @Override public void clear() {}
                    @Override public String status() { return "Published"; }
                    @Override public void close() {}
                }, Runnable::run, new DiscordPresencePublisher.Clock() {
                    @Override public long nanoTime() { return System.nanoTime(); }
                    @Override public Instant instant() { return Instant.now(); }
                }, new DiscordPresenceProjection.Application("123456789012345678", "sybevex"), false);
        try {
            // Not shared yet (the report says private until shared): the activity without the server.
            assertTrue(presence(publisher, published, token, server, true).contains("\"details\":\"In game\""));
            // The report's "private" is only "not shared yet": the service asks for the prompt.
            assertEquals("{\"classification\":\"prompt\"}", http.send(java.net.http.HttpRequest.newBuilder(
                    settings.endpoint("api/client/activity/server-privacy")).header("Authorization", "Bearer " + token)
                    .header("x-sybevex-defer-server-share", "true").build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString()).body());
            // Posting a true decision shares the server, so the next presence may name it.
            http.send(java.net.http.HttpRequest.newBuilder(settings.endpoint("api/client/activity/server-privacy"))
                    .header("Authorization", "Bearer " + token).POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                            SybevexActivityClient.privacyDecisionBody(true))).build(),
                    java.net.http.HttpResponse.BodyHandlers.discarding());
            // Once shared, the activity carries the server.
            assertTrue(presence(publisher, published, token, server, false).contains("\"details\":\"Playing on play.example.net\""));
        } finally {
            // The publisher is closed and the socket aborted even when an assertion fails.
            publisher.close();
            socket.abort();
        }
    }

    /** Reports in-game activity as the mod does and returns the Discord activity published for it. */
    private String presence(DiscordPresencePublisher publisher, LinkedBlockingQueue<String> published, String token,
                            SybevexRealtimeServerRoom server, boolean privateServer) throws Exception {
        // A fresh report id for each call goes into both the activity report and the publisher
        // context, tying the published activity to this report.
        String report = UUID.randomUUID().toString();
        http.send(SybevexActivityClient.activityReportRequest(settings, token, SybevexActivityClient.activityBody(
                SybevexActivityClient.Activity.IN_GAME, null, privateServer), report),
                java.net.http.HttpResponse.BodyHandlers.discarding());
        // The last argument is the negation of privateServer.
        publisher.update(new DiscordPresencePublisher.Context(1L, token, true, true, true, true, "in_game", report,
                server.serverId(), !privateServer));
        // Published requests are drained until one contains "Join Me"; others are skipped, and a
        // poll returning null after 10 seconds ends the loop.
        for (String activity; (activity = published.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (activity.contains("Join Me")) {
                return activity;
            }
        }
        throw new AssertionError("No activity from the service was published");
    }

    /** Alex (signed in before) and Steve ask each other, which makes them friends; Steve stays signed in. */
    /**
     * Opens a room socket as the mod does (ticket, authenticate, frames into a realtime session)
     * and waits for the room snapshot; equipment updates of others go to the queue.
     */
    private WebSocket join(SybevexRealtimeSettings room, String token, String name,
                           LinkedBlockingQueue<SybevexWardrobeApiProtocol.Equipment> updates) throws Exception {
        // The ticket supplies the socket endpoint and whatever the session needs to authenticate.
        SybevexRealtimeTicket ticket = SybevexRealtimeTicketClient.request(http, room, token).get(10, TimeUnit.SECONDS);
        // Only update is forwarded to the queue; the other room events are ignored.
        SybevexRealtimeSession session = new SybevexRealtimeSession(ticket, new SybevexRealtimeSession.RoomView() {
            @Override public void replace(List<SybevexWardrobeApiProtocol.Equipment> players) {}
            @Override public void join(SybevexWardrobeApiProtocol.Equipment player) {}
            @Override public void update(SybevexWardrobeApiProtocol.Equipment player) { updates.add(player); }
            @Override public void remove(UUID minecraftUuid) {}
            @Override public void clear() {}
        }, SybevexRealtimeSession.Events.NONE);
        // Completes on the first room.snapshot frame, so join returns only once the socket is in
        // the room.
        CompletableFuture<Void> snapshot = new CompletableFuture<>();
        WebSocket socket = http.newWebSocketBuilder().buildAsync(ticket.endpoint(), new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public void onOpen(WebSocket webSocket) {
                // The session sends its opening frames through sendText; request(1) asks for the
                // first incoming message.
                session.opened(payload -> webSocket.sendText(payload, true), name, "1.0.0");
                webSocket.request(1);
            }

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                // A message can arrive in pieces, so text accumulates until the last piece.
                text.append(data);
                if (last) {
                    try {
                        SybevexRealtimeFrame frame = SybevexRealtimeProtocol.parse(text.toString());
                        session.received(frame);
                        if ("room.snapshot".equals(frame.type())) {
                            snapshot.complete(null);
                        }
                    } catch (RuntimeException failure) {
                        snapshot.completeExceptionally(failure);
                        throw failure;
                    }
                    // Cleared only after a full message, ready for the next one.
                    text.setLength(0);
                }
                // One more message is requested after every piece, or no further frames arrive.
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        snapshot.get(10, TimeUnit.SECONDS);
        return socket;
    }

    /** Alex asks Steve; Steve, signed in, accepts through the client. */
    private SybevexSocialRuntime.FriendRequestDecision befriend() throws Exception {
        // Steve signs in first so the account exists for Alex to ask by name.
        signIn(STEVE, "Steve");
        signIn(ALEX, "Alex");
        String request = wardrobe.addFriend("Steve").get(10, TimeUnit.SECONDS).friendshipId();
        signIn(STEVE, "Steve");
        // Steve sees exactly this one incoming request before accepting it.
        assertEquals(List.of(request), wardrobe.friends().get(10, TimeUnit.SECONDS).incomingRequests().stream()
                .map(SybevexSocialRuntime.IncomingRequest::friendshipId).toList());
        return wardrobe.respondToFriendRequest(request, true).get(10, TimeUnit.SECONDS);
    }

    private static List<UUID> friendUuids(SybevexSocialRuntime.Snapshot roster) {
        return roster.friends().stream().map(friend -> friend.profile().minecraftUuid()).toList();
    }

    /**
     * Signs this profile in through the mod's sign-in driver, accepting the agreement for a new
     * account, and returns its session token.
     */
    private String signIn(UUID profile, String name) throws Exception {
        // Only a new account stops at AGREEMENT_REQUIRED; accepting it issues the token.
        if (startSignIn(profile, name) == SybevexAuthenticationStateMachine.State.AGREEMENT_REQUIRED) {
            assertTrue(SybevexClientAuthentication.acceptAgreement(false).get(10, TimeUnit.SECONDS));
        }
        // The token may be published just after the state settles, so it is polled for.
        await(() -> SybevexClientAuthentication.accessToken() != null);
        return SybevexClientAuthentication.accessToken();
    }

    /** Starts a sign-in through the mod's sign-in driver and returns the state it settles in. */
    private SybevexAuthenticationStateMachine.State startSignIn(UUID profile, String name) throws InterruptedException {
        // Stopping and re-initializing drops the previous player's session, which is how tests
        // switch who is acting.
        SybevexClientAuthentication.stop();
        SybevexClientAuthentication.initialize(new SybevexClientAuthApi(http, settings, "1.0.0", "1.21.5"), settings);
        // The proof callback completes at once, so the driver goes straight on to the session
        // request.
        SybevexClientAuthentication.tick(profile, name, System.currentTimeMillis(), true,
                challenge -> CompletableFuture.completedFuture(null));
        // Returns the first state after AUTHENTICATING, for example MFA_REQUIRED or
        // AGREEMENT_REQUIRED.
        await(() -> SybevexClientAuthentication.snapshot().state() != SybevexAuthenticationStateMachine.State.AUTHENTICATING);
        return SybevexClientAuthentication.snapshot().state();
    }

    /** Waits for the request, running the tasks it hands to the client thread as the game's loop does. */
    private static <T> T onClient(CompletableFuture<T> request) throws Exception {
        // Pumps client tasks every 5 ms for up to 10 seconds; if the request is still not done,
        // get with a zero timeout throws TimeoutException.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!request.isDone() && System.nanoTime() < deadline) {
            class_310.method_1551().standInRunTasks();
            Thread.sleep(5);
        }
        return request.get(0, TimeUnit.SECONDS);
    }

    private static SybevexWardrobeHttpClient.CoreRequestException failure(CompletableFuture<?> request) {
        // Requires the request to fail and returns its cause as a CoreRequestException, failing
        // the test for any other cause.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> request.get(10, TimeUnit.SECONDS));
        return assertInstanceOf(SybevexWardrobeHttpClient.CoreRequestException.class, failed.getCause());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            // Fails with "Timed out" once 5 seconds pass without the condition holding.
            assertTrue(System.nanoTime() < deadline, "Timed out");
            Thread.sleep(10);
        }
    }
}
