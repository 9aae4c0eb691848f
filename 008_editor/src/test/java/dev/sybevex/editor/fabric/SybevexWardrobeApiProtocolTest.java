/*
 * Checks that SybevexWardrobeApiProtocol turns each JSON body the service returns into its typed
 * record, and that SybevexRuntimeProjectionProtocol does the same for a runtime projection. The
 * shared fixtures COSMETIC and EQUIPMENT are spliced into larger bodies, so one cosmetic record
 * and one equipment record appear inside the catalogue, wardrobe, actor, promo and error bodies.
 * The last test edits those fixtures one key at a time and expects IllegalArgumentException. Every
 * other test therefore also shows that the unedited fixtures carry exactly the keys the parser
 * requires.
 */
package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.editor.core.ClientRuntimeProjection;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.LocalClientSettingsStore;

import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Each wardrobe API record as Core sends it, and the closed-key rule that guards all of them. */
class SybevexWardrobeApiProtocolTest {
    /**
     * Sixty-four hex characters, the length of a hex SHA-256 digest, reused for every asset and
     * package hash field below.
     */
    private static final String SHA = "ab".repeat(32);
    /**
     * A fixed UUID string, so a parsed minecraftUuid can be compared with UUID.fromString of the
     * same text.
     */
    private static final String PLAYER = "0f0e0d0c-0b0a-4908-8706-050403020100";
    /**
     * Carries no defaultVariant key, and morphSlot is present with an explicit null value; both
     * cases are checked by the catalogue test.
     */
    private static final String COSMETIC = "{\"id\":\"hat1\",\"title\":\"Hat\",\"description\":\"\",\"creatorName\":\"Ann\","
            + "\"creatorKind\":\"group\",\"creatorId\":\"g1\",\"assetKind\":\"accessory\",\"assetBytes\":2048,"
            + "\"assetSha256\":\"" + SHA + "\",\"assetUrl\":\"/api/cosmetics/hat1/package\",\"priceStars\":150,"
            + "\"owned\":false,\"morphSlot\":null,\"publishedAtEpochMillis\":7}";
    /**
     * The refusal test rewrites the exact text "revision":4, so reformatting that key makes those
     * edits miss and the refusals stop throwing; this record also has no placement key.
     */
    private static final String EQUIPMENT = "{\"revision\":4,\"minecraftUuid\":\"" + PLAYER + "\",\"minecraftName\":\"Steve\","
            + "\"tags\":[{\"id\":\"t1\",\"label\":\"Beta\",\"color\":\"#FF8800\"}],"
            + "\"cosmetics\":[{\"id\":\"hat1\",\"cosmeticType\":\"back\",\"creatorName\":\"Ann\",\"packageBytes\":2048,"
            + "\"packageSha256\":\"" + SHA + "\",\"downloadPath\":\"/api/cosmetics/hat1/package\",\"side\":\"left\","
            + "\"hideWith\":{\"helmet\":false,\"chestplate\":true,\"leggings\":false,\"boots\":false,\"cloak\":false,"
            + "\"elytra\":true,\"parrot\":false,\"backSlot\":false},\"hideWithOverridden\":true}]}";

    @Test
    void catalogueWardrobeAndEquipmentRecords() {
        // A one-element page, so getFirst reads the only cosmetic.
        SybevexWardrobeApiProtocol.Catalogue catalogue = SybevexWardrobeApiProtocol.catalogue(
                "{\"cosmetics\":[" + COSMETIC + "],\"nextCursor\":\"c2\"}");
        SybevexWardrobeApiProtocol.RemoteCosmetic hat = catalogue.cosmetics().getFirst();
        assertEquals("c2", catalogue.nextCursor());
        // JSON integers come back as longs here: 150 stars and 2048 bytes.
        assertEquals(150L, hat.priceStars());
        assertEquals(2048L, hat.assetBytes());
        // The body has no defaultVariant key, so this true comes from the parser, not from the
        // JSON.
        assertTrue(hat.defaultVariant());
        // The explicit JSON null for morphSlot reads back as null.
        assertNull(hat.morphSlot());
        assertEquals(7L, hat.publishedAtEpochMillis());

        // The wardrobe body nests the full EQUIPMENT record and reuses COSMETIC as its only owned
        // cosmetic, so one parse covers both nested records.
        SybevexWardrobeApiProtocol.WardrobeState wardrobe = SybevexWardrobeApiProtocol.wardrobe(
                "{\"balanceStars\":30,\"cosmeticLimit\":18,\"equipment\":" + EQUIPMENT + ",\"ownedCosmetics\":[" + COSMETIC + "]}");
        assertEquals(18, wardrobe.cosmeticLimit());
        SybevexWardrobeApiProtocol.Equipment equipment = wardrobe.equipment();
        assertEquals(4L, equipment.revision());
        // The tag color "#FF8800" becomes the int 0xFF8800: the leading # is dropped and the six
        // hex digits are read as one number.
        assertEquals(0xFF8800, equipment.tags().getFirst().color());
        SybevexWardrobeApiProtocol.EquipmentCosmetic worn = equipment.cosmetics().getFirst();
        // The lowercase wire value left maps onto the enum constant LEFT.
        assertEquals(CosmeticSettings.Side.LEFT, worn.side());
        // Of the eight hideWith flags only chestplate and elytra are true in the fixture, and
        // hideWithOverridden is true.
        assertTrue(worn.hideWith().chestplate() && worn.hideWith().elytra() && worn.hideWithOverridden());
        // EQUIPMENT sends no placement, yet placement() is present and reports identity, so an
        // absent placement yields the identity.
        assertTrue(worn.placement().isIdentity());
    }

    @Test
    void settingsSecurityActorsPromoAndErrors() {
        // A settings body with every section the parser expects: animation, camera, compatibility,
        // emotes and preview.
        String settings = "{\"revision\":3,\"minecraftUuid\":\"" + PLAYER + "\",\"settings\":{"
                + "\"animation\":{\"fadeMillis\":100,\"fallDelayMillis\":500,\"stateDelayMillis\":100},"
                + "\"camera\":{\"defaultDistanceBlocks\":4.0,\"maximumPitchDegrees\":60.0,\"minimumPitchDegrees\":-60.0,"
                + "\"targetOffsetXBlocks\":0.0,\"targetOffsetYBlocks\":0.0,\"targetOffsetZBlocks\":0.0},"
                + "\"compatibility\":{\"emfOverrideEnabled\":true,\"femaleGenderEmotePhysicsIntensity\":1.5,"
                + "\"flashbackCacheMaximumMiB\":512,\"flashbackCacheWarningMiB\":318,\"wfgPhysicsFixEnabled\":false},"
                + "\"emotes\":{\"accessoryVisibility\":\"friends_only\",\"accessoryWarpingEnabled\":true,"
                + "\"accessoryWarpingMultiplier\":4,\"actionbarDurationSeconds\":5,\"broadcastMyEmotes\":true,"
                + "\"cosmiqVisibility\":\"enabled\",\"emoteVisibility\":\"disabled\",\"morphWarpingMultiplier\":2,"
                + "\"perspective\":\"first\",\"playerWarpingMultiplier\":8},\"preview\":{\"invertX\":true,\"invertY\":false}}}";
        SybevexWardrobeApiProtocol.ClientSettings parsed = SybevexWardrobeApiProtocol.clientSettings(settings);
        assertEquals(3L, parsed.revision());
        // emfOverrideEnabled sits under compatibility in the JSON but is read from the
        // ClientSettings record itself, not from settings().
        assertTrue(parsed.emfOverrideEnabled());
        assertEquals(1.5D, parsed.settings().femaleGenderEmotePhysicsIntensity());
        // The wire value friends_only for accessoryVisibility lands in
        // sybevexVisibilitySettings().accessories() as FRIENDS_ONLY.
        assertEquals(LocalClientSettingsStore.AudienceMode.FRIENDS_ONLY, parsed.settings().sybevexVisibilitySettings().accessories());
        assertEquals(LocalClientSettingsStore.EmotePerspective.FIRST, parsed.settings().emotePerspective());
        // The three warping multipliers differ (4, 2 and 8), so reading the player value from the
        // wrong key would fail here.
        assertEquals(8, parsed.settings().emotePlayerWarpingMultiplier());

        // unlockExpiresAt is sent as an explicit null, which the assertion below reads back as
        // null.
        SybevexWardrobeApiProtocol.SecurityState security = SybevexWardrobeApiProtocol.securityState(
                "{\"locked\":true,\"preferences\":{\"paidPurchases\":true,\"sensitiveActions\":false,\"settingsChanges\":true},"
                        + "\"preferencesMutable\":true,\"unlockDurationSeconds\":900,\"unlockExpiresAt\":null}");
        assertTrue(security.locked() && security.preferences().settingsChanges());
        assertNull(security.unlockExpiresAt());

        // The actor record is checked with a full nested equipment record and a relative skinUrl
        // in place.
        SybevexWardrobeApiProtocol.WardrobeActor actor = SybevexWardrobeApiProtocol.wardrobeActors(
                "{\"actors\":[{\"actorIndex\":1,\"minecraftUuid\":\"" + PLAYER + "\",\"minecraftName\":\"Alex\","
                        + "\"source\":\"friend\",\"skinModel\":\"slim\",\"skinUrl\":\"/api/skins/a\",\"equipment\":"
                        + EQUIPMENT + "}]}").getFirst();
        // The minecraftUuid text becomes a UUID value equal to UUID.fromString of the same string.
        assertEquals(UUID.fromString(PLAYER), actor.minecraftUuid());
        assertEquals("/api/skins/a", actor.skinUrl());

        // stars is 0 and a full cosmetic record is nested, so the preview carries that cosmetic.
        SybevexWardrobeApiProtocol.PromoCodePreview promo = SybevexWardrobeApiProtocol.promoCodePreview(
                "{\"code\":\"SPRING\",\"redeemed\":false,\"redeemable\":true,\"stars\":0,\"cosmetic\":" + COSMETIC + "}");
        assertEquals("hat1", promo.cosmetic().id());

        // A JSON error body with status 409: code and message come from the body, and the nested
        // equipment record is parsed along with them.
        SybevexWardrobeApiProtocol.CoreError conflict = SybevexWardrobeApiProtocol.error(
                "{\"code\":\"revision_conflict\",\"message\":\"Stale\",\"equipment\":" + EQUIPMENT + "}", 409);
        assertEquals("revision_conflict", conflict.code());
        // A revision_conflict at 409 is not retryable, while the 503 below is.
        assertFalse(conflict.retryable());
        assertEquals(4L, conflict.equipment().revision());
        // A non-JSON body still yields an error: the code is built from the status as http_503,
        // and that 503 is reported retryable.
        SybevexWardrobeApiProtocol.CoreError outage = SybevexWardrobeApiProtocol.error("<html>", 503);
        assertEquals("http_503", outage.code());
        assertTrue(outage.retryable());
    }

    @Test
    void runtimeProjection() {
        // issuedAt is the current instant and expiresAt ten minutes later, both written by
        // Instant.toString in ISO-8601 form, so the projection is current when parsed.
        ClientRuntimeProjection projection = SybevexRuntimeProjectionProtocol.projection(
                "{\"equipmentRevision\":4,\"issuedAt\":\"" + Instant.now() + "\",\"expiresAt\":\""
                        + Instant.now().plusSeconds(600) + "\",\"minecraftUuid\":\"" + PLAYER + "\",\"sessionId\":\"s1\","
                        + "\"generations\":[{\"cosmeticId\":\"hat1\",\"generationId\":\"g1\",\"generationDigest\":\"sha256:" + SHA
                        + "\",\"packageSha256\":\"" + SHA + "\",\"packageBytes\":2048,\"outcome\":\"FULL_SMART\","
                        + "\"dynamicAppearance\":\"PACKAGE\",\"surface\":{\"enabled\":true,\"actions\":[\"START\",\"BURST\",\"STOP\"],"
                        + "\"budget\":{\"maximumEmitters\":4,\"maximumParticles\":64,\"maximumParticlesPerTick\":8,"
                        + "\"maximumSurfaceSamples\":32}}}]}");
        // The outcome string FULL_SMART maps to the enum constant of the same name.
        assertEquals(ClientRuntimeProjection.Outcome.FULL_SMART, projection.generations().getFirst().outcome());
    }

    @Test
    void unknownMissingDuplicateAndMistypedKeysAreRefused() {
        // One unknown key, rarity, inside a single nested cosmetic is enough to refuse the whole
        // catalogue.
        assertThrows(IllegalArgumentException.class, () -> SybevexWardrobeApiProtocol.catalogue(
                "{\"cosmetics\":[" + COSMETIC.replace("\"owned\":false", "\"owned\":false,\"rarity\":\"epic\"") + "],\"nextCursor\":null}"));
        // Removing the required revision key refuses the equipment record.
        assertThrows(IllegalArgumentException.class, () -> SybevexWardrobeApiProtocol.equipment(
                EQUIPMENT.replace("\"revision\":4,", "")));
        // The same key twice, with values 4 and 5, is refused rather than letting either value
        // win.
        assertThrows(IllegalArgumentException.class, () -> SybevexWardrobeApiProtocol.equipment(
                EQUIPMENT.replace("\"revision\":4,", "\"revision\":4,\"revision\":5,")));
        // revision sent as the string "4" instead of a number is refused.
        assertThrows(IllegalArgumentException.class, () -> SybevexWardrobeApiProtocol.equipment(
                EQUIPMENT.replace("\"revision\":4", "\"revision\":\"4\"")));
        // An extra key two levels down, inside preferences, is refused as well.
        assertThrows(IllegalArgumentException.class, () -> SybevexWardrobeApiProtocol.securityState(
                "{\"locked\":true,\"preferences\":{\"paidPurchases\":true,\"sensitiveActions\":false,\"settingsChanges\":true,"
                        + "\"extra\":true},\"preferencesMutable\":true,\"unlockDurationSeconds\":900,\"unlockExpiresAt\":null}"));
        // Trailing content after a complete document, here a second {}, is refused.
        assertThrows(IllegalArgumentException.class, () -> SybevexWardrobeApiProtocol.catalogue(
                "{\"cosmetics\":[],\"nextCursor\":null} {}"));
    }
}
