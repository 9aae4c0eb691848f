/*
 * Connects the wardrobe, social, skin and gift screens to the Core web service over Java's
 * HttpClient, turning each user action into an authorized JSON request and each reply into runtime
 * state. refresh() syncs client settings first, then loads the paged catalogue, the wardrobe and
 * the runtime projection in parallel, merges them, imports each package through in-memory maps and
 * the on-disk realtime cache, and publishes the result in the volatile current snapshot. Equipment
 * changes post to Core, then go through replaceEquipmentWithAuthority, which keeps
 * ServerRuntimeAuthority cleared until a fresh projection has arrived. JSON calls built by
 * getJson, post, patch and delete share authorized and sendJson, which cap the reply size and turn
 * non-2xx replies into CoreRequestException. The most recently constructed instance is kept in a
 * static field so realtime notices can refresh menu preferences.
 */
package dev.sybevex.editor.fabric;

import com.google.gson.JsonObject;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.asset.TagSpriteSheetMetadata;
import dev.sybevex.asset.TagSpriteSheetValidator;
import dev.sybevex.asset.ValidationResult;
import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.ClientRuntimeProjection;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.minecraft.SybevexGiftRuntime;
import dev.sybevex.editor.minecraft.SybevexSkinRuntime;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.PlayerTagRuntime;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;
import dev.sybevex.editor.minecraft.ServerRuntimeAuthority;
import dev.sybevex.editor.minecraft.ServerVerifiedCosmeticRuntime;
import dev.sybevex.editor.minecraft.ServerVerifiedEmoteRuntime;
import dev.sybevex.editor.minecraft.WardrobeActorCosmeticPreviewRuntime;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Implements three gateway interfaces over one HttpClient and one set of import maps, so a package
 * imported for the wardrobe is found again by Friend actors, admin previews and replay lookups
 * that share the same metadata or hash.
 */
final class SybevexWardrobeHttpClient
        implements SybevexWardrobeRuntime.Gateway, SybevexSocialRuntime.Gateway, SybevexSkinRuntime.Gateway {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("Sybevex/WardrobeHttpClient");
    /**
     * loadCatalogue checks this after appending each page, so the page chain fails as soon as the
     * running total passes 512; refresh then recovers with whatever entries the shared partial
     * list already holds.
     */
    private static final int MAXIMUM_CATALOGUE_ITEMS = 512;
    /**
     * Page indexes 0 through 11 may be fetched; a call with page 12 fails before any request is
     * sent, so at most 12 catalogue requests are made per refresh.
     */
    private static final int MAXIMUM_CATALOGUE_PAGES = 12;
    /**
     * Set on the requests this class builds, including the unlock challenge, tag image, thumbnail
     * and package downloads that bypass authorized.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10L);
    /**
     * Currency id written into every MarketplaceListing price built by listing().
     */
    private static final String STAR_CURRENCY = "sybevex:stars";
    /**
     * Shared by every request; the download methods read bodies as InputStreams and close them
     * themselves.
     */
    private final HttpClient client;
    /**
     * Source of every Core URI: paths are passed to endpoint() without their leading slash, which
     * is why several callers apply substring(1).
     */
    private final SybevexCoreSettings settings;
    /**
     * Root handed to SybevexRealtimeCache and SybevexTagAssetCache for the on-disk package and tag
     * image caches.
     */
    private final Path gameDirectory;
    /**
     * Imported cosmetics keyed by id, hash, title and creator joined with NUL characters, so a
     * change to any of those four forces a fresh import even when the hash is unchanged.
     */
    private final Map<String, ServerVerifiedCosmeticRuntime.OwnedCosmetic> importedByMetadata =
            new ConcurrentHashMap<>();
    /**
     * Same imports keyed by content hash alone; previewPackage consults it first so an admin
     * preview of a package the wardrobe already imported needs no download.
     */
    private final Map<String, ServerVerifiedCosmeticRuntime.OwnedCosmetic> importedByHash = new ConcurrentHashMap<>();
    /**
     * Imported emotes keyed like importedByMetadata plus the publish time, so a republished emote
     * with identical bytes is imported again.
     */
    private final Map<String, ServerVerifiedEmoteRuntime.OwnedEmote> emotesByMetadata = new ConcurrentHashMap<>();
    /**
     * Selections built by previewPackage, keyed by content hash; these are not copied into
     * importedByHash, so wardrobe loads do not see them.
     */
    private final Map<String, RemotePlayerCosmeticRuntime.Selection> previewImported = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by refresh, replaceEquipment and disconnect; refreshMenuEquipment reads
     * its equipment revision to decide whether a refresh is needed.
     */
    private volatile SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.Snapshot.empty();
    /**
     * The client the wardrobe built last; realtime preference notices refresh through it.
     */
    private static volatile SybevexWardrobeHttpClient live;
    /**
     * Tail of the serialized menu-preference refresh chain; read and replaced only inside the
     * synchronized refreshLiveMenuPreferences, and it starts completed so the first refresh runs
     * at once.
     */
    private static CompletableFuture<Void> menuPreferencesRefresh = CompletableFuture.completedFuture(null);

    /**
     * Publishes this instance as live before returning, so a realtime notice arriving right after
     * construction already reaches it.
     */
    SybevexWardrobeHttpClient(HttpClient client, SybevexCoreSettings settings, Path gameDirectory) {
        this.client = client;
        this.settings = settings;
        this.gameDirectory = gameDirectory;
        live = this;
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> refresh() {
        // Read once and reused by every request in this refresh; with no token requireAccessToken
        // throws UnavailableException from refresh itself instead of returning a failed future.
        String token = requireAccessToken();
        // Settings are synchronized before any wardrobe request starts, and a failure there is
        // only logged, so a broken settings reply never blocks the catalogue or equipment load.
        return recover(this.synchronizeClientSettings(token), () -> null, "client settings")
                .thenCompose(ignored -> {
            // Shared with loadCatalogue, which appends each page into it; if a later page fails,
            // the fallback returns the pages that already arrived instead of an empty catalogue.
            List<SybevexWardrobeApiProtocol.RemoteCosmetic> partial = new ArrayList<>();
            CompletableFuture<List<SybevexWardrobeApiProtocol.RemoteCosmetic>> catalogue =
                    recover(loadCatalogue(token, null, 0, partial), () -> List.copyOf(partial),
                            "catalogue");
            // A failed or invalid wardrobe reply becomes emptyWardrobe(), so the catalogue can
            // still be shown with nothing owned or equipped.
            CompletableFuture<SybevexWardrobeApiProtocol.WardrobeState> wardrobe =
                    recover(getJson("api/client/wardrobe?includeCreator=true", token)
                            .thenApply(SybevexWardrobeApiProtocol::wardrobe),
                            SybevexWardrobeHttpClient::emptyWardrobe, "wardrobe");
            // This request has no recover wrapper: a failed projection fails the whole refresh and
            // current keeps its previous snapshot.
            CompletableFuture<ClientRuntimeProjection> runtimeProjection =
                    getJson("api/client/runtime-projection", token).thenApply(SybevexRuntimeProjectionProtocol::projection);
            // merge waits for both catalogue and wardrobe, PendingRuntime pairs the result with
            // the projection, and loadSnapshot imports the packages before the authority is
            // replaced with the pending revision and Minecraft UUID.
            return catalogue.thenCombine(wardrobe, this::merge)
                    .thenCombine(runtimeProjection, PendingRuntime::new)
                    .thenCompose(pending -> loadSnapshot(pending.snapshot()).thenApply(snapshot -> {
                // Replacing the authority inside the loadSnapshot stage means the projection is
                // published only after every package import attempt has finished.
                ServerRuntimeAuthority.replace(pending.projection(), pending.snapshot().equipmentRevision(),
                        pending.snapshot().minecraftUuid(), Instant.now());
                return snapshot;
            }));
        }).thenCompose(snapshot -> refreshWardrobeActors(token).thenApply(ignored -> snapshot)).thenApply(snapshot -> {
            // Assigned last, so observers of current never see a snapshot whose actors and
            // authority update is still pending.
            current = snapshot;
            return snapshot;
        });
    }

    /**
     * Fallback for a failed wardrobe request: zero stars, equipment at revision 0 with no
     * cosmetics, no owned items and a cosmetic limit of 6, which merge still raises to 18 when any
     * catalogue entry has premiumDiscountApplied.
     */
    private static SybevexWardrobeApiProtocol.WardrobeState emptyWardrobe() {
        return new SybevexWardrobeApiProtocol.WardrobeState(
                0L,
                new SybevexWardrobeApiProtocol.Equipment(0L, "00000000-0000-0000-0000-000000000000", List.of()),
                List.of(),
                6);
    }

    /**
     * Turns any failure of future into the fallback value; the supplier runs only on failure, so
     * fallbacks that copy shared state see that state as it stands when the failure arrives.
     */
    static <T> CompletableFuture<T> recover(
            CompletableFuture<T> future,
            Supplier<T> fallback,
            String component) {
        return future.exceptionally(failure -> {
            // rootDiagnostic strips CompletionException wrappers, so the log shows the underlying
            // message rather than the wrapper's.
            LOGGER.warn("Ignoring invalid Core {} response: {}", component, rootDiagnostic(failure));
            return fallback.get();
        });
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.SecurityState> securityState() {
        // Reads the account's security lock state and maps the protocol record into the runtime
        // record through the static securityState helper.
        return getJson("api/client/security", requireAccessToken())
                .thenApply(SybevexWardrobeApiProtocol::securityState)
                .thenApply(SybevexWardrobeHttpClient::securityState);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.SecurityState> unlockSecurity(String code) {
        // Three requests in sequence: Core issues an MFA challenge, the code is posted to the
        // challenge's own authority URI, and the assertion that comes back is posted to Core to
        // unlock.
        String token = requireAccessToken();
        return post("api/client/security/challenge", token, null, null)
                .thenApply(body -> SybevexClientAuthApi.parseSessionCompletion(body, this.settings))
                .thenApply(completion -> {
                    SybevexClientAuthApi.MfaChallenge challenge = completion.mfaChallenge();
                    // A completion without a challenge fails the stage here so no code is ever
                    // sent to an unknown authority.
                    if (challenge == null) {
                        throw new IllegalArgumentException("Core did not issue an MFA challenge");
                    }
                    return challenge;
                })
                .thenCompose(challenge -> {
                    // Built directly instead of through authorized, so this request goes to
                    // challenge.authorityUri() and carries no Core bearer token or optional-mods
                    // header.
                    java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(challenge.authorityUri())
                            .timeout(REQUEST_TIMEOUT)
                            .header("Accept", "application/json")
                            .header("Content-Type", "application/json")
                            .header("User-Agent", "Sybevex-Mod/0.2")
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                                    "{\"challenge\":\"" + challenge.challengeToken()
                                            + "\",\"code\":\"" + code + "\"}",
                                    StandardCharsets.UTF_8))
                            .build();
                    // sendJson applies the same size limit and non-2xx handling as Core calls;
                    // parseAssertion extracts the assertion string that the unlock request
                    // forwards.
                    return sendJson(request).thenApply(SybevexClientAuthApi::parseAssertion);
                })
                .thenCompose(assertion -> post(
                        "api/client/security/unlock",
                        token,
                        "{\"assertion\":\"" + assertion + "\"}",
                        null))
                .thenApply(SybevexWardrobeApiProtocol::securityState)
                .thenApply(SybevexWardrobeHttpClient::securityState);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.SecurityState> lockSecurity() {
        // Locking is a DELETE of the unlock resource; the reply carries the new security state
        // like the other security calls.
        return delete("api/client/security/unlock", requireAccessToken())
                .thenApply(SybevexWardrobeApiProtocol::securityState)
                .thenApply(SybevexWardrobeHttpClient::securityState);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.SecurityState> updateSecurityPreferences(
            SybevexWardrobeRuntime.SecurityPreferences preferences) {
        // Booleans concatenate as true or false, giving for example
        // {"paidPurchases":true,"sensitiveActions":false,"settingsChanges":true}.
        String body = "{\"paidPurchases\":" + preferences.paidPurchases()
                + ",\"sensitiveActions\":" + preferences.sensitiveActions()
                + ",\"settingsChanges\":" + preferences.settingsChanges() + "}";
        return patch("api/client/security", requireAccessToken(), body)
                .thenApply(SybevexWardrobeApiProtocol::securityState)
                .thenApply(SybevexWardrobeHttpClient::securityState);
    }

    private static SybevexWardrobeRuntime.SecurityState securityState(
            SybevexWardrobeApiProtocol.SecurityState remote) {
        // Copies the remote record field by field into the runtime type, rebuilding the nested
        // preferences, so UI code never depends on the protocol classes.
        return new SybevexWardrobeRuntime.SecurityState(
                remote.locked(),
                new SybevexWardrobeRuntime.SecurityPreferences(
                        remote.preferences().paidPurchases(),
                        remote.preferences().sensitiveActions(),
                        remote.preferences().settingsChanges()),
                remote.preferencesMutable(),
                remote.unlockDurationSeconds(),
                remote.unlockExpiresAt());
    }

    /**
     * Revision 0 means Core holds no settings for this account yet, so the local snapshot is
     * uploaded; any other revision is imported into the local store instead.
     */
    private CompletableFuture<Void> synchronizeClientSettings(String token) {
        return getJson("api/client/settings", token)
                .thenApply(SybevexWardrobeApiProtocol::clientSettings)
                .thenCompose(remote -> {
                    if (remote.revision() == 0L) {
                        // The upload keeps Core's own emfOverrideEnabled value and sends the
                        // remote revision 0 as expectedRevision.
                        return this.patchClientSettings(LocalClientSettingsRuntime.snapshot(), remote.emfOverrideEnabled(), remote)
                                .thenApply(ignored -> null);
                    }
                    // applyClientSettings returns what importClientSettings reports, and only a
                    // true result shows the synced-from-web notice.
                    if (applyClientSettings(remote)) {
                        SybevexRealtimeNotifications.showSettingsSyncedFromWeb();
                    }
                    return CompletableFuture.completedFuture(null);
                });
    }

    @Override
    public CompletableFuture<Long> updateClientSettings(
            LocalClientSettingsStore.Snapshot clientSettings,
            boolean emfOverrideEnabled) {
        // Core's current settings are fetched first so the patch can send their revision as
        // expectedRevision; the returned future yields the revision Core accepted.
        String token = requireAccessToken();
        return getJson("api/client/settings", token)
                .thenApply(SybevexWardrobeApiProtocol::clientSettings)
                .thenCompose(remote -> this.patchClientSettings(clientSettings, emfOverrideEnabled, remote));
    }

    @Override
    public CompletableFuture<Long> updateClientSettings(
            LocalClientSettingsStore.Snapshot clientSettings,
            boolean emfOverrideEnabled,
            boolean wfgPhysicsFixEnabled) {
        // Same read-then-patch sequence as the two-flag overload, but the wfgPhysicsFixEnabled
        // value comes from the caller instead of from Core.
        String token = requireAccessToken();
        return getJson("api/client/settings", token)
                .thenApply(SybevexWardrobeApiProtocol::clientSettings)
                .thenCompose(remote -> this.patchClientSettings(
                        clientSettings, emfOverrideEnabled, wfgPhysicsFixEnabled, remote));
    }

    /**
     * The wfg physics flag is taken from the remote settings through the three-argument
     * clientSettingsBody, so this overload leaves it as Core has it.
     */
    private CompletableFuture<Long> patchClientSettings(
            LocalClientSettingsStore.Snapshot clientSettings,
            boolean emfOverrideEnabled,
            SybevexWardrobeApiProtocol.ClientSettings remote) {
        return patch("api/client/settings", requireAccessToken(),
                clientSettingsBody(clientSettings, remote, emfOverrideEnabled))
                .thenApply(SybevexWardrobeApiProtocol::clientSettings)
                .thenApply(updated -> {
                    // Importing Core's answer keeps the local store at the revision Core just
                    // accepted, so the next patch sends a matching expectedRevision.
                    applyClientSettings(updated);
                    return updated.revision();
                });
    }

    private CompletableFuture<Long> patchClientSettings(
            LocalClientSettingsStore.Snapshot clientSettings,
            boolean emfOverrideEnabled,
            boolean wfgPhysicsFixEnabled,
            SybevexWardrobeApiProtocol.ClientSettings remote) {
        return patch("api/client/settings", requireAccessToken(),
                clientSettingsBody(clientSettings, remote, emfOverrideEnabled, wfgPhysicsFixEnabled))
                .thenApply(SybevexWardrobeApiProtocol::clientSettings)
                .thenApply(updated -> {
                    applyClientSettings(updated);
                    return updated.revision();
                });
    }

    /**
     * Checked exceptions from the import are wrapped in CompletionException because this runs
     * inside future stages, where the wrapper fails the stage with the original cause.
     */
    private static boolean applyClientSettings(SybevexWardrobeApiProtocol.ClientSettings remote) {
        try {
            return LocalClientSettingsRuntime.importClientSettings(
                    remote.minecraftUuid(), remote.revision(), remote.settings(),
                    remote.emfOverrideEnabled(), remote.wfgPhysicsFixEnabled());
        } catch (Exception failure) {
            throw new java.util.concurrent.CompletionException(failure);
        }
    }

    /**
     * The overloads fill missing compatibility flags either from the remote settings or with
     * false, and all of them end in the five-argument form.
     */
    static String clientSettingsBody(
            LocalClientSettingsStore.Snapshot settings,
            SybevexWardrobeApiProtocol.ClientSettings remote) {
        // Keeps Core's emfOverrideEnabled and, through the next overload, Core's
        // wfgPhysicsFixEnabled; only the local settings and revision come from elsewhere.
        return clientSettingsBody(settings, remote, remote.emfOverrideEnabled());
    }

    static String clientSettingsBody(
            LocalClientSettingsStore.Snapshot settings,
            SybevexWardrobeApiProtocol.ClientSettings remote,
            boolean emfOverrideEnabled) {
        return clientSettingsBody(remote.revision(), settings, emfOverrideEnabled, remote.wfgPhysicsFixEnabled());
    }

    static String clientSettingsBody(
            LocalClientSettingsStore.Snapshot settings,
            SybevexWardrobeApiProtocol.ClientSettings remote,
            boolean emfOverrideEnabled,
            boolean wfgPhysicsFixEnabled) {
        return clientSettingsBody(remote.revision(), settings, emfOverrideEnabled, wfgPhysicsFixEnabled);
    }

    static String clientSettingsBody(
            long expectedRevision,
            LocalClientSettingsStore.Snapshot settings) {
        // Sends both compatibility flags as false, for callers that have only a revision and a
        // local snapshot.
        return clientSettingsBody(expectedRevision, settings, false, false);
    }

    static String clientSettingsBody(
            long expectedRevision,
            LocalClientSettingsStore.Snapshot settings,
            boolean emfOverrideEnabled,
            boolean wfgPhysicsFixEnabled) {
        // Builds the settings JSON by concatenation in a fixed key order; revision 7 starts the
        // body as {"expectedRevision":7,"settings":{"animation":{...}, followed by camera,
        // compatibility, emotes and preview groups.
        LocalClientSettingsStore.CameraSettings camera = settings.cameraSettings();
        LocalClientSettingsStore.SybevexVisibilitySettings visibility = settings.sybevexVisibilitySettings();
        // Numbers and booleans go in unquoted; the visibility, audience and perspective keys are
        // the only values written as JSON strings.
        return "{\"expectedRevision\":" + expectedRevision
                + ",\"settings\":{\"animation\":{\"fadeMillis\":" + settings.animationFadeMillis()
                + ",\"fallDelayMillis\":" + settings.fallDelayMillis()
                + ",\"stateDelayMillis\":" + settings.animationStateDelayMillis()
                + "},\"camera\":{\"defaultDistanceBlocks\":" + camera.defaultDistanceBlocks()
                + ",\"maximumPitchDegrees\":" + camera.maximumPitchDegrees()
                + ",\"minimumPitchDegrees\":" + camera.minimumPitchDegrees()
                + ",\"targetOffsetXBlocks\":" + camera.targetOffsetXBlocks()
                + ",\"targetOffsetYBlocks\":" + camera.targetOffsetYBlocks()
                + ",\"targetOffsetZBlocks\":" + camera.targetOffsetZBlocks()
                + "},\"compatibility\":{\"emfOverrideEnabled\":" + emfOverrideEnabled
                + ",\"femaleGenderEmotePhysicsIntensity\":" + settings.femaleGenderEmotePhysicsIntensity()
                + ",\"flashbackCacheMaximumMiB\":" + settings.flashbackCacheMaximumMiB()
                + ",\"flashbackCacheWarningMiB\":" + settings.flashbackCacheWarningMiB()
                + ",\"wfgPhysicsFixEnabled\":" + wfgPhysicsFixEnabled
                + "},\"emotes\":{\"accessoryVisibility\":\"" + visibility.accessories().key()
                + "\",\"accessoryWarpingEnabled\":" + settings.accessoryWarpedEmotesEnabled()
                + ",\"accessoryWarpingMultiplier\":" + settings.emoteAccessoryWarpingMultiplier()
                + ",\"actionbarDurationSeconds\":" + settings.emoteActionbarSettings().durationSeconds()
                + ",\"broadcastMyEmotes\":" + visibility.broadcastMyEmotes()
                + ",\"cosmiqVisibility\":\"" + visibility.coreAudienceKey()
                + "\",\"emoteVisibility\":\"" + visibility.emotes().key()
                + "\",\"morphWarpingMultiplier\":" + settings.emoteMorphWarpingMultiplier()
                + ",\"perspective\":\"" + settings.emotePerspective().key()
                + "\",\"playerWarpingMultiplier\":" + settings.emotePlayerWarpingMultiplier()
                + "},\"preview\":{\"invertX\":" + settings.playerPreviewTurnSettings().invertX()
                + ",\"invertY\":" + settings.playerPreviewTurnSettings().invertY()
                + "}}}";
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> purchase(String cosmeticId) {
        // Each call generates a fresh random Idempotency-Key; after success the whole wardrobe is
        // refreshed so balance and ownership come from Core rather than being patched locally.
        return post("api/cosmetics/" + cosmeticId + "/purchase", requireAccessToken(), null, UUID.randomUUID().toString())
                .thenCompose(ignored -> refresh());
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> purchaseMorphPackage(String packageId) {
        // Same flow as purchase for a morph package: one keyed POST, then a full refresh whose
        // snapshot is returned.
        return post("api/client/morph-packages/" + packageId + "/purchase", requireAccessToken(), null, UUID.randomUUID().toString())
                .thenCompose(ignored -> refresh());
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> purchaseMany(List<String> cosmeticIds) {
        // Buys several cosmetics in one request under a single Idempotency-Key, then refreshes
        // once.
        return post("api/client/purchases", requireAccessToken(), multiPurchaseBody(cosmeticIds), UUID.randomUUID().toString())
                .thenCompose(ignored -> refresh());
    }

    /**
     * Quotes each id and joins with commas: ["hat","cape"] gives {"cosmeticIds":["hat","cape"]},
     * and an empty list gives {"cosmeticIds":[]}.
     */
    static String multiPurchaseBody(List<String> cosmeticIds) {
        return "{\"cosmeticIds\":["
                + cosmeticIds.stream()
                .map(cosmeticId -> "\"" + cosmeticId + "\"")
                .collect(java.util.stream.Collectors.joining(",")) + "]}";
    }

    /**
     * ["hat","cape"] at revision 4 gives {"cosmeticIds":["hat","cape"],"expectedRevision":4}.
     */
    static String equipmentBody(List<String> cosmeticIds, long expectedRevision) {
        return "{\"cosmeticIds\":["
                + cosmeticIds.stream()
                .map(cosmeticId -> "\"" + cosmeticId + "\"")
                .collect(java.util.stream.Collectors.joining(",")) + "],\"expectedRevision\":"
                + expectedRevision + "}";
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.PromoPreview> previewPromoCode(String code) {
        // Preview sends no Idempotency-Key; the reply is parsed and, when it names a cosmetic, its
        // package is imported by loadPromoCodePreview.
        return post("api/client/promo-codes/preview", requireAccessToken(), promoCodeBody(code), null)
                .thenApply(SybevexWardrobeApiProtocol::promoCodePreview)
                .thenCompose(this::loadPromoCodePreview);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> redeemPromoCode(String code) {
        // Redeeming is keyed like a purchase and followed by a full refresh so the granted item
        // appears in the snapshot.
        return post("api/client/promo-codes/redeem", requireAccessToken(), promoCodeBody(code), UUID.randomUUID().toString())
                .thenCompose(ignored -> refresh());
    }

    static String promoCodeBody(String code) {
        // The code is normalized by SybevexWardrobeRuntime before being quoted into the body.
        return "{\"code\":\"" + SybevexWardrobeRuntime.normalizePromoCode(code) + "\"}";
    }

    static String serverInviteBody(String friendUserId) {
        // Built with Gson's JsonObject, which escapes the id when serializing, unlike the
        // concatenated bodies elsewhere in this class.
        JsonObject body = new JsonObject();
        body.addProperty("targetUserId", friendUserId);
        return body.toString();
    }

    @Override
    public void openTransactionHistory() {
        // Delegates to SybevexClientAuthentication; no request is made from this class.
        SybevexClientAuthentication.openTransactionHistory();
    }

    @Override
    public void openStarsPage() {
        SybevexClientAuthentication.openStarsPage();
    }

    @Override
    public void openHomePage() {
        SybevexClientAuthentication.openHomePage();
    }

    /** Sends only the changed keys; Core keeps the others. */
    @Override
    public CompletableFuture<Void> updateMenuPreferences(Map<String, String> preferences) {
        // Each map entry becomes a string property, and the object is nested under "preferences"
        // in the PATCH body.
        JsonObject values = new JsonObject();
        preferences.forEach(values::addProperty);
        JsonObject body = new JsonObject();
        body.add("preferences", values);
        // The reply is run through menuPreferences so its size and length limits are checked, then
        // its values are discarded.
        return patch("api/client/menu-preferences", requireAccessToken(), body.toString())
                .thenApply(SybevexWardrobeHttpClient::menuPreferences)
                .thenApply(ignored -> null);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> equip(String cosmeticId, long expectedRevision) {
        // reportSuccessfulAction reports COSMETIC_EQUIPPED to the realtime client only after the
        // equipment change and the projection fetch have both succeeded.
        return reportSuccessfulAction(
                this.changeEquipment("equip", cosmeticId, expectedRevision),
                SybevexRealtimeProtocol.ClientAction.COSMETIC_EQUIPPED,
                SybevexRealtimeClient::reportAction);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> equipMany(List<String> cosmeticIds, long expectedRevision) {
        // List form of equip: one request with equipmentBody, one realtime report on success.
        return reportSuccessfulAction(
                this.changeEquipment("equip", cosmeticIds, expectedRevision),
                SybevexRealtimeProtocol.ClientAction.COSMETIC_EQUIPPED,
                SybevexRealtimeClient::reportAction);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> unequip(String cosmeticId, long expectedRevision) {
        // Same flow as equip against the unequip operation, reporting COSMETIC_UNEQUIPPED.
        return reportSuccessfulAction(
                this.changeEquipment("unequip", cosmeticId, expectedRevision),
                SybevexRealtimeProtocol.ClientAction.COSMETIC_UNEQUIPPED,
                SybevexRealtimeClient::reportAction);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> unequipMany(List<String> cosmeticIds, long expectedRevision) {
        // List form of unequip, reporting once for the whole batch.
        return reportSuccessfulAction(
                this.changeEquipment("unequip", cosmeticIds, expectedRevision),
                SybevexRealtimeProtocol.ClientAction.COSMETIC_UNEQUIPPED,
                SybevexRealtimeClient::reportAction);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> configureSide(
            String cosmeticId,
            CosmeticSettings.Side side,
            long expectedRevision) {
        // Sends a settings array with a single SIDE entry whose side is the enum constant name;
        // unlike the other configure bodies this one has no settingType field and no reset form.
        String body = "{\"cosmeticId\":\"" + cosmeticId + "\",\"expectedRevision\":" + expectedRevision
                + ",\"settings\":[{\"type\":\"SIDE\",\"id\":null,\"enabled\":true,\"data\":{\"side\":\""
                + side.name() + "\"}}]}";
        // The reply is Core's equipment, which replaceEquipmentWithAuthority applies only after a
        // fresh runtime projection has been fetched.
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> configured = post(
                        "api/client/equipment/configure", requireAccessToken(), body, UUID.randomUUID().toString())
                .thenApply(SybevexWardrobeApiProtocol::equipment)
                .thenCompose(this::replaceEquipmentWithAuthority);
        return reportSuccessfulAction(configured, SybevexRealtimeProtocol.ClientAction.COSMETIC_CONFIGURED,
                SybevexRealtimeClient::reportAction);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> configureHideWith(
            String cosmeticId,
            CosmeticSettings.HideWith hideWith,
            long expectedRevision) {
        // Public entry for setting hide-with flags; the reset flag is false so the flags are
        // written into the body.
        return this.configureHideWith(cosmeticId, hideWith, expectedRevision, false);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> resetHideWith(String cosmeticId, long expectedRevision) {
        // The NONE value passed here is never read because the reset flag makes the setting JSON
        // null.
        return this.configureHideWith(cosmeticId, CosmeticSettings.HideWith.NONE, expectedRevision, true);
    }

    private CompletableFuture<SybevexWardrobeRuntime.Snapshot> configureHideWith(
            String cosmeticId,
            CosmeticSettings.HideWith hideWith,
            long expectedRevision,
            boolean reset) {
        // With reset the setting is the JSON literal null; otherwise each of the eight armor and
        // slot flags is written as a boolean inside a HIDE_WITH object.
        String setting = reset ? "null" : "{\"type\":\"HIDE_WITH\",\"id\":null,\"enabled\":true,\"data\":{"
                + "\"helmet\":" + hideWith.helmet() + ",\"chestplate\":" + hideWith.chestplate()
                + ",\"leggings\":" + hideWith.leggings() + ",\"boots\":" + hideWith.boots()
                + ",\"cloak\":" + hideWith.cloak() + ",\"elytra\":" + hideWith.elytra()
                + ",\"parrot\":" + hideWith.parrot() + ",\"backSlot\":" + hideWith.backSlot() + "}}";
        String body = "{\"cosmeticId\":\"" + cosmeticId + "\",\"expectedRevision\":" + expectedRevision
                + ",\"settingType\":\"HIDE_WITH\",\"setting\":" + setting + "}";
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> configured = post(
                        "api/client/equipment/configure", requireAccessToken(), body, UUID.randomUUID().toString())
                .thenApply(SybevexWardrobeApiProtocol::equipment)
                .thenCompose(this::replaceEquipmentWithAuthority);
        return reportSuccessfulAction(configured, SybevexRealtimeProtocol.ClientAction.COSMETIC_CONFIGURED,
                SybevexRealtimeClient::reportAction);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> configurePlacement(
            String cosmeticId,
            CosmeticSettings.Placement placement,
            long expectedRevision) {
        // Public entry for a placement change; the reset flag is false so the placement is
        // serialized.
        return this.configurePlacement(cosmeticId, placement, expectedRevision, false);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> resetPlacement(String cosmeticId, long expectedRevision) {
        // IDENTITY is passed only to fill the parameter; with reset true the body carries
        // "setting":null.
        return this.configurePlacement(cosmeticId, CosmeticSettings.Placement.IDENTITY, expectedRevision, true);
    }

    private CompletableFuture<SybevexWardrobeRuntime.Snapshot> configurePlacement(
            String cosmeticId,
            CosmeticSettings.Placement placement,
            long expectedRevision,
            boolean reset) {
        // Translation, rotation and scale are each written as an x, y, z object, and mirrored as a
        // plain boolean.
        String setting = reset ? "null" : "{\"type\":\"PLACEMENT\",\"id\":null,\"enabled\":true,\"data\":{"
                + "\"translation\":" + vectorJson(placement.translation())
                + ",\"rotationDegrees\":" + vectorJson(placement.rotationDegrees())
                + ",\"scale\":" + vectorJson(placement.scale())
                + ",\"mirrored\":" + placement.mirrored() + "}}";
        String body = "{\"cosmeticId\":\"" + cosmeticId + "\",\"expectedRevision\":" + expectedRevision
                + ",\"settingType\":\"PLACEMENT\",\"setting\":" + setting + "}";
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> configured = post(
                        "api/client/equipment/configure", requireAccessToken(), body, UUID.randomUUID().toString())
                .thenApply(SybevexWardrobeApiProtocol::equipment)
                .thenCompose(this::replaceEquipmentWithAuthority);
        return reportSuccessfulAction(configured, SybevexRealtimeProtocol.ClientAction.COSMETIC_CONFIGURED,
                SybevexRealtimeClient::reportAction);
    }

    private static String vectorJson(Vector3 vector) {
        // Components are concatenated in Java's default string form for their type, under the keys
        // x, y and z.
        return "{\"x\":" + vector.x() + ",\"y\":" + vector.y() + ",\"z\":" + vector.z() + "}";
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> configureEmoteMirror(
            String cosmeticId,
            long expectedRevision) {
        // Enabling the emote mirror sends an EMOTE_MIRROR setting whose data is mirrored:true.
        return this.changeEmoteMirror(cosmeticId, expectedRevision, false);
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Snapshot> resetEmoteMirror(String cosmeticId, long expectedRevision) {
        // Resetting sends a null setting, which removes the mirror override instead of writing
        // mirrored:false.
        return this.changeEmoteMirror(cosmeticId, expectedRevision, true);
    }

    private CompletableFuture<SybevexWardrobeRuntime.Snapshot> changeEmoteMirror(
            String cosmeticId,
            long expectedRevision,
            boolean reset) {
        // There is no body that sets mirrored to false: the enabled state writes true, and the
        // reset path writes null.
        String setting = reset ? "null" : "{\"type\":\"EMOTE_MIRROR\",\"id\":null,\"enabled\":true,\"data\":{\"mirrored\":true}}";
        String body = "{\"cosmeticId\":\"" + cosmeticId + "\",\"expectedRevision\":" + expectedRevision
                + ",\"settingType\":\"EMOTE_MIRROR\",\"setting\":" + setting + "}";
        // Follows the same configure path as side, hide-with and placement, reporting
        // COSMETIC_CONFIGURED once the new equipment is applied.
        return reportSuccessfulAction(post(
                        "api/client/equipment/configure", requireAccessToken(), body, UUID.randomUUID().toString())
                .thenApply(SybevexWardrobeApiProtocol::equipment)
                .thenCompose(this::replaceEquipmentWithAuthority), SybevexRealtimeProtocol.ClientAction.COSMETIC_CONFIGURED,
                SybevexRealtimeClient::reportAction);
    }

    /**
     * Adapts an equipment entry into catalogue metadata so it can go through loadPackage; the id
     * doubles as the title, so the metadata key differs from a catalogue entry with a real title,
     * while the disk cache is still looked up by hash.
     */
    CompletableFuture<ServerVerifiedCosmeticRuntime.OwnedCosmetic> packageFor(
            SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic) {
        return this.loadPackage(new SybevexWardrobeApiProtocol.RemoteCosmetic(
                cosmetic.id(),
                cosmetic.id(),
                "",
                cosmetic.creatorName(),
                "user",
                null,
                "cape".equals(cosmetic.cosmeticType()) ? "cape" : "accessory",
                cosmetic.packageBytes(),
                cosmetic.packageSha256(),
                cosmetic.downloadPath(),
                null,
                false,
                null,
                null,
                true,
                CosmeticPreviewCamera.DEFAULT,
                cosmetic.category(),
                "cape".equals(cosmetic.cosmeticType()) ? null : cosmetic.cosmeticType(),
                false,
                cosmetic.nsfw()));
    }

    /**
     * Reads the tag image cache on a pooled thread; cached bytes are validated again, a cached
     * copy that fails validation fails the returned future, and only a missing entry (null) leads
     * to a download.
     */
    CompletableFuture<byte[]> imageFor(PlayerTagRuntime.Image image) {
        return CompletableFuture.<byte[]>supplyAsync(() -> {
            byte[] cached = SybevexTagAssetCache.read(this.gameDirectory, image);
            if (cached != null) {
                validateTagImage(image, cached);
            }
            return cached;
        }).thenCompose(cached -> cached == null
                ? this.downloadTagImage(image)
                : CompletableFuture.completedFuture(cached));
    }

    private CompletableFuture<byte[]> downloadTagImage(PlayerTagRuntime.Image image) {
        // The image's download path starts with a slash, which substring(1) removes before it is
        // resolved against the configured endpoint.
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(
                        this.settings.endpoint(image.downloadPath().substring(1)))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "image/png")
                .header("Authorization", "Bearer " + requireAccessToken())
                .header("User-Agent", "Sybevex-Mod/0.3")
                .GET()
                .build();
        return this.client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> readTagImage(response, image));
    }

    private byte[] readTagImage(
            java.net.http.HttpResponse<java.io.InputStream> response,
            PlayerTagRuntime.Image image) {
        // A non-2xx reply has its body closed before the exception, since the stream would
        // otherwise stay open.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            close(response.body());
            throw new CoreRequestException(
                    response.statusCode(),
                    "tag_image_download_failed",
                    "Core could not deliver a Tag image.",
                    false,
                    null);
        }
        try (java.io.InputStream body = response.body()) {
            // Reading one byte more than expected detects oversized bodies: with byteCount 1000, a
            // 1001-byte read fails, a 999-byte read fails, and exactly 1000 bytes must be followed
            // by end of stream.
            byte[] bytes = body.readNBytes(image.byteCount() + 1);
            if (bytes.length != image.byteCount() || body.read() != -1) {
                throw new java.io.IOException("Tag image byte count does not match metadata");
            }
            // Validation comes before store, so the cache only receives bytes that matched the
            // expected hash and sprite-sheet layout.
            validateTagImage(image, bytes);
            SybevexTagAssetCache.store(this.gameDirectory, image, bytes);
            return bytes;
        } catch (java.io.IOException failure) {
            // IOException is wrapped as IllegalArgumentException, so callers see a read failure
            // the same way as a metadata mismatch.
            throw new IllegalArgumentException("Could not read Tag image", failure);
        }
    }

    private static void validateTagImage(PlayerTagRuntime.Image image, byte[] bytes) {
        // The hex digest of the bytes must equal the metadata's sha256 string exactly, including
        // letter case.
        if (!image.sha256().equals(ContentHash.sha256(bytes).hex())) {
            throw new IllegalArgumentException("Tag image SHA-256 does not match metadata");
        }
        // After the hash matches, the PNG must form a valid sprite sheet for the declared frame
        // count and ticks per frame; the first reported issue becomes the exception message.
        ValidationResult<TagSpriteSheetMetadata> validation = new TagSpriteSheetValidator().validate(
                bytes,
                image.frameCount(),
                image.ticksPerFrame());
        if (!validation.valid()) {
            throw new IllegalArgumentException("Invalid Tag sprite sheet: "
                    + validation.issues().getFirst().message());
        }
    }

    private CompletableFuture<Void> refreshWardrobeActors(String token) {
        // Fetches the Friend actors shown in the wardrobe, imports each one's cosmetics and hands
        // the result to applyWardrobeActors.
        return getJson("api/client/wardrobe-actors", token)
                .thenApply(SybevexWardrobeApiProtocol::wardrobeActors)
                .thenCompose(this::loadWardrobeActors)
                .handle((actors, failure) -> {
                    // Any failure while fetching, parsing or importing is replaced by an empty
                    // list, so stale Friend actors are cleared instead of being kept.
                    if (failure != null) {
                        LOGGER.warn(
                                "Clearing wardrobe Friend actors after an invalid Core response: {}",
                                rootDiagnostic(failure));
                        actors = List.of();
                    }
                    return actors;
                })
                .thenCompose(SybevexWardrobeHttpClient::applyWardrobeActors);
    }

    private CompletableFuture<List<WardrobeActorCosmeticPreviewRuntime.FriendActor>> loadWardrobeActors(
            List<SybevexWardrobeApiProtocol.WardrobeActor> actors) {
        // One future per actor; within an actor the cosmetic imports run concurrently, and list
        // order keeps the selections in equipment order.
        List<CompletableFuture<WardrobeActorCosmeticPreviewRuntime.FriendActor>> loaded = new ArrayList<>();
        for (SybevexWardrobeApiProtocol.WardrobeActor actor : actors) {
            List<CompletableFuture<RemotePlayerCosmeticRuntime.Selection>> selections = new ArrayList<>();
            for (SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic : actor.equipment().cosmetics()) {
                // Emotes are skipped because the Friend actor preview only receives wearable
                // selections.
                if ("emote".equals(cosmetic.cosmeticType())) {
                    continue;
                }
                // The variant is always "default"; side, hide-with, placement, type and morph slot
                // are copied from the actor's equipment entry.
                selections.add(this.packageFor(cosmetic).thenApply(packageData -> new RemotePlayerCosmeticRuntime.Selection(
                        packageData.imported(),
                        "default",
                        cosmetic.side(),
                        cosmetic.hideWith(),
                        cosmetic.placement(),
                        cosmetic.cosmeticType(),
                        cosmetic.morphSlot())));
            }
            // allOf completes only after every selection future, so the join calls below return
            // immediately and one failed import fails the whole actor.
            loaded.add(CompletableFuture.allOf(selections.toArray(CompletableFuture[]::new))
                    .thenApply(ignored -> new WardrobeActorCosmeticPreviewRuntime.FriendActor(
                            actor.actorIndex(),
                            actor.minecraftUuid(),
                            actor.minecraftName(),
                            actor.source(),
                            actor.skinModel(),
                            actor.skinUrl() == null ? null : this.settings.endpoint(actor.skinUrl().substring(1)).toString(),
                            selections.stream().map(CompletableFuture::join).toList())));
        }
        // Waits for every actor, so one failed actor fails the whole list, which
        // refreshWardrobeActors then turns into an empty list.
        return CompletableFuture.allOf(loaded.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> loaded.stream().map(CompletableFuture::join).toList());
    }

    private static CompletableFuture<Void> applyWardrobeActors(
            List<WardrobeActorCosmeticPreviewRuntime.FriendActor> actors) {
        // Bridges the task submitted below into a future, completing it normally or with the
        // RuntimeException the replacement throws.
        CompletableFuture<Void> applied = new CompletableFuture<>();
        // The replacement runs as a task on the executor returned by
        // net.minecraft.class_310.method_1551(), the same executor disconnect uses to clear the
        // actors.
        net.minecraft.class_310.method_1551().execute(() -> {
            try {
                WardrobeActorCosmeticPreviewRuntime.replaceFriendActors(actors);
                applied.complete(null);
            } catch (RuntimeException failure) {
                applied.completeExceptionally(failure);
            }
        });
        return applied;
    }

    /**
     * Builds catalogue metadata from a realtime emote, with the emote's name as title and owned
     * set true, so it shares loadEmotePackage's cache keys.
     */
    CompletableFuture<ServerVerifiedEmoteRuntime.OwnedEmote> packageFor(SybevexRealtimeEmote emote) {
        return this.loadEmotePackage(new SybevexWardrobeApiProtocol.RemoteCosmetic(
                emote.assetId(), emote.name(), "", emote.creatorName(), "user", null,
                "emote", emote.byteSize(), emote.contentSha256(), emote.downloadPath(),
                null, true, null, null, true, CosmeticPreviewCamera.DEFAULT, null, null, false,
                emote.nsfw()));
    }

    /**
     * Metadata for a replay reference: the asset id doubles as title, the creator is "Core", and
     * the download path is derived from the asset id.
     */
    CompletableFuture<ServerVerifiedCosmeticRuntime.OwnedCosmetic> packageForReplay(
            ReplayCosmeticReferencePayload.Reference reference) {
        return this.loadPackage(new SybevexWardrobeApiProtocol.RemoteCosmetic(
                reference.assetId(),
                reference.assetId(),
                "",
                "Core",
                "user",
                null,
                reference.assetKind(),
                reference.packageBytes(),
                reference.hash().hex(),
                "/api/cosmetics/" + reference.assetId() + "/package",
                null,
                false,
                null,
                null,
                true,
                CosmeticPreviewCamera.DEFAULT,
                null,
                "cape".equals(reference.assetKind()) ? null : "accessory",
                false,
                false));
    }

    CompletableFuture<ServerVerifiedEmoteRuntime.OwnedEmote> packageForReplay(
            ReplayEmoteReferencePayload.Reference reference) {
        return this.loadEmotePackage(replayEmoteMetadata(reference));
    }

    /**
     * Kept separate from packageForReplay so the emote metadata can be built without starting a
     * download; the same asset id, title and creator conventions apply.
     */
    static SybevexWardrobeApiProtocol.RemoteCosmetic replayEmoteMetadata(
            ReplayEmoteReferencePayload.Reference reference) {
        return new SybevexWardrobeApiProtocol.RemoteCosmetic(
                reference.assetId(),
                reference.assetId(),
                "",
                "Core",
                "user",
                null,
                "emote",
                reference.packageBytes(),
                reference.hash().hex(),
                "/api/cosmetics/" + reference.assetId() + "/package",
                null,
                true,
                null,
                null,
                true,
                CosmeticPreviewCamera.DEFAULT,
                null,
                null,
                false,
                false);
    }

    CompletableFuture<RemotePlayerCosmeticRuntime.Selection> previewPackage(SybevexAdminPreview.Asset asset) {
        // Only cosmetic assets are accepted; other kinds return a failed future without touching
        // any cache.
        if (!"cosmetic".equals(asset.kind())) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("This client can preview cosmetic Runtime Assets only"));
        }
        // Lookup order: wardrobe imports by hash, then earlier preview imports, then the disk
        // cache, and only then a download.
        ServerVerifiedCosmeticRuntime.OwnedCosmetic resident = this.importedByHash.get(asset.contentSha256());
        if (resident != null) {
            return CompletableFuture.completedFuture(new RemotePlayerCosmeticRuntime.Selection(resident.imported(), "default"));
        }
        RemotePlayerCosmeticRuntime.Selection preview = this.previewImported.get(asset.contentSha256());
        if (preview != null) {
            return CompletableFuture.completedFuture(preview);
        }
        SybevexRealtimeCache.Lookup lookup = SybevexRealtimeCache.lookup(
                this.gameDirectory, asset.contentSha256(), asset.byteSize());
        // A disk HIT is used as it stands; on a miss the downloaded bytes are written to the cache
        // first and the stored path is used.
        CompletableFuture<Path> source = lookup.state() == SybevexRealtimeCache.State.HIT
                ? CompletableFuture.completedFuture(lookup.path())
                : this.downloadPreviewPackage(asset).thenApply(
                bytes -> SybevexRealtimeCache.store(this.gameDirectory, asset.contentSha256(), bytes));
        return source.thenApply(path -> {
            ServerVerifiedCosmeticRuntime.OwnedCosmetic loaded = SybevexRealtimeCosmeticReceiver.importPackage(
                    path, asset.assetId() + packageExtension(path), asset.contentSha256(), asset.name(), "Core Preview");
            RemotePlayerCosmeticRuntime.Selection selection = new RemotePlayerCosmeticRuntime.Selection(
                    loaded.imported(), "default");
            // Only previewImported records this result; importedByHash and the metadata map are
            // left untouched by previews.
            this.previewImported.put(asset.contentSha256(), selection);
            return selection;
        });
    }

    /**
     * The title screen shows the equipped loadout. Only a newer equipment revision than the one
     * held costs a full wardrobe refresh.
     */
    CompletableFuture<Void> refreshMenuEquipment() {
        // Compares Core's equipment revision with the one in current: Core at 5 and local at 4
        // triggers the runtime's full refresh, while 4 or lower leaves the snapshot as it is.
        return getJson("api/client/equipment", requireAccessToken())
                .thenApply(SybevexWardrobeApiProtocol::equipment)
                .thenCompose(equipment -> equipment.revision() > this.current.equipmentRevision()
                        ? SybevexWardrobeRuntime.refresh().thenApply(ignored -> (Void) null)
                        : CompletableFuture.completedFuture(null));
    }

    /**
     * Reads the account's menu preferences again after Core announced a change. Device-local keys
     * keep their local values. Does nothing while signed out or before the wardrobe client exists.
     * A refresh reads only after the previous one has applied, so an older answer cannot win.
     */
    static synchronized void refreshLiveMenuPreferences() {
        // live and the token are read under the class lock, so each refresh uses the client and
        // token present when the notice arrived.
        SybevexWardrobeHttpClient selected = live;
        String token = SybevexClientAuthentication.accessToken();
        if (selected == null || token == null) {
            return;
        }
        // Each refresh is chained onto the previous one, so requests are issued one after another
        // and results are applied in the order the notices arrived.
        menuPreferencesRefresh = menuPreferencesRefresh.thenCompose(ignored -> selected.getJson("api/client/menu-preferences", token))
                .thenApply(SybevexWardrobeHttpClient::menuPreferences)
                .thenAccept(values -> {
                    try {
                        LocalClientSettingsRuntime.importMenuPreferences(SybevexUpdatePreferences.preserveLocalValue(values));
                    } catch (Exception failure) {
                        // Checked exceptions from the import are wrapped so they fail this stage
                        // and reach the exceptionally handler below.
                        throw new java.util.concurrent.CompletionException(failure);
                    }
                })
                .exceptionally(failure -> {
                    LOGGER.warn("Could not refresh Sybevex menu preferences: {}", rootDiagnostic(failure));
                    return null;
                });
    }

    static Map<String, String> menuPreferences(String json) {
        // Parses the reply and reads the nested "preferences" object; more than 512 entries fails
        // the whole reply.
        Map<String, Object> root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(json), "Menu preferences");
        SybevexWardrobeApiProtocol.fields(root, "preferences");
        Map<String, Object> raw = SybevexWardrobeApiProtocol.object(root.get("preferences"), "preferences");
        if (raw.size() > 512) {
            throw new IllegalArgumentException("Core menu preferences exceed the limit");
        }
        Map<String, String> values = new LinkedHashMap<>();
        // Keys are limited to 128 characters and values to 256, and the LinkedHashMap keeps the
        // order the parsed object yields.
        raw.forEach((key, value) -> values.put(
                SybevexWardrobeApiProtocol.plainString(key, "preference key", 128),
                SybevexWardrobeApiProtocol.string(value, key, 256)));
        return values;
    }

    SybevexGiftRuntime.Gateway giftGateway() {
        // The anonymous gateway reuses this client's request helpers and reads the token fresh for
        // each call.
        return new SybevexGiftRuntime.Gateway() {
            @Override
            public CompletableFuture<List<SybevexGiftRuntime.Gift>> inbox() {
                return getJson("api/client/gifts", requireAccessToken()).thenApply(SybevexWardrobeHttpClient::gifts);
            }

            @Override
            public CompletableFuture<Void> action(SybevexGiftRuntime.Gift gift, String action) {
                // Actions must be 1 to 16 lowercase ASCII letters, so they form one safe path
                // segment: "accept" passes, "Accept" or "re-send" fails.
                if (!action.matches("[a-z]{1,16}")) {
                    return CompletableFuture.failedFuture(new IllegalArgumentException("Gift action is invalid"));
                }
                // UUID.fromString throws for a malformed purchase id, and that exception leaves
                // action() directly rather than as a failed future.
                return post("api/client/gifts/" + UUID.fromString(gift.purchaseId()) + "/" + action,
                        requireAccessToken(), null, UUID.randomUUID().toString()).thenApply(ignored -> null);
            }

            @Override
            public CompletableFuture<SybevexWardrobeRuntime.Thumbnail> thumbnail(SybevexGiftRuntime.Gift gift) {
                // The thumbnail path goes through loadThumbnail's path checks like catalogue
                // thumbnails.
                return loadThumbnail("/api/client/gifts/" + UUID.fromString(gift.purchaseId()) + "/thumbnail");
            }
        };
    }

    static List<SybevexGiftRuntime.Gift> gifts(String json) {
        Map<String, Object> root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(json), "Gifts");
        SybevexWardrobeApiProtocol.fields(root, "gifts");
        List<SybevexGiftRuntime.Gift> gifts = new ArrayList<>();
        // Reads the gift array with a bound of 64 entries passed to the array helper, and each
        // entry's fields are checked before use.
        for (Object value : SybevexWardrobeApiProtocol.array(root.get("gifts"), "gifts", 64)) {
            Map<String, Object> raw = SybevexWardrobeApiProtocol.object(value, "Gift");
            SybevexWardrobeApiProtocol.fields(raw, Set.of("senderUuid"), "assetKind", "cosmeticId", "purchaseId",
                    "senderName", "sent", "title");
            // senderUuid may be absent, which yields null; a present value is parsed with
            // UUID.fromString, which throws on malformed text.
            String sender = SybevexWardrobeApiProtocol.optionalString(raw.get("senderUuid"), "senderUuid", 36, null);
            gifts.add(new SybevexGiftRuntime.Gift(
                    SybevexWardrobeApiProtocol.string(raw.get("purchaseId"), "purchaseId", 36),
                    SybevexWardrobeApiProtocol.string(raw.get("cosmeticId"), "cosmeticId", 128),
                    SybevexWardrobeApiProtocol.string(raw.get("title"), "title", 256),
                    SybevexWardrobeApiProtocol.string(raw.get("assetKind"), "assetKind", 32),
                    SybevexWardrobeApiProtocol.string(raw.get("senderName"), "senderName", 64),
                    sender == null ? null : UUID.fromString(sender),
                    SybevexWardrobeApiProtocol.bool(raw.get("sent"), "sent")));
        }
        // The returned list is an unmodifiable copy.
        return List.copyOf(gifts);
    }

    @Override
    public CompletableFuture<SybevexSkinRuntime.State> listSkins() {
        // Parses the reply with SybevexSkinProtocol, as the other skin calls do.
        return getJson("api/client/skins", requireAccessToken()).thenApply(SybevexSkinProtocol::state);
    }

    @Override
    public CompletableFuture<SybevexSkinRuntime.State> selectSkin(String id, long expectedRevision) {
        // No id selects no skin: the same select without the skin's segment.
        return post("api/client/skins/" + (id == null ? "" : UUID.fromString(id) + "/") + "select", requireAccessToken(),
                "{\"expectedRevision\":" + expectedRevision + "}", UUID.randomUUID().toString())
                .thenApply(SybevexSkinProtocol::state);
    }

    @Override
    public CompletableFuture<SybevexSkinRuntime.State> deleteSkin(String id, long expectedRevision) {
        // The expected revision travels as a query parameter because this DELETE carries no body.
        return delete("api/client/skins/" + UUID.fromString(id) + "?expectedRevision=" + expectedRevision,
                requireAccessToken()).thenApply(SybevexSkinProtocol::state);
    }

    @Override
    public CompletableFuture<SybevexSkinRuntime.State> uploadSkin(Path path, String model) {
        // The token is read before going asynchronous, so a signed-out client fails synchronously
        // instead of after reading the file.
        String token = requireAccessToken();
        return CompletableFuture.<String>supplyAsync(() -> {
            try {
                // The size check runs before readAllBytes, so an oversized file is rejected
                // without being loaded into memory.
                if (java.nio.file.Files.size(path) > SybevexSkinRuntime.MAX_BYTES) {
                    throw new IllegalArgumentException("Skin file is too large");
                }
                return skinUpload(java.nio.file.Files.readAllBytes(path), null, model);
            } catch (java.io.IOException failure) {
                // IOException is wrapped so the pooled task completes exceptionally with the
                // original cause.
                throw new java.util.concurrent.CompletionException(failure);
            }
        }).thenCompose(body -> post("api/client/skins", token, body, UUID.randomUUID().toString()))
                .thenApply(SybevexSkinProtocol::state);
    }

    /** The wardrobe's checked import (a dropped or chosen file, a URL or a player's skin): the same upload as a file's, with the draft's name. */
    @Override
    public CompletableFuture<SybevexSkinRuntime.State> uploadSkinDraft(byte[] bytes, String name, String model) {
        // Takes bytes that are already in memory and posts them with the draft's name; no file
        // size check is made here.
        return post("api/client/skins", requireAccessToken(), skinUpload(bytes, name, model), UUID.randomUUID().toString())
                .thenApply(SybevexSkinProtocol::state);
    }

    /** The body of a skin upload: the skin's name (if it has one), the model and the PNG's bytes. */
    private static String skinUpload(byte[] png, String name, String model) {
        JsonObject body = new JsonObject();
        // A null name omits the key entirely rather than sending a JSON null.
        if (name != null) {
            body.addProperty("name", name);
        }
        body.addProperty("model", model);
        // The PNG travels as standard Base64 text in the pngBase64 property.
        body.addProperty("pngBase64", java.util.Base64.getEncoder().encodeToString(png));
        return body.toString();
    }

    @Override
    public CompletableFuture<SybevexSkinRuntime.State> importSkinUrl(String url, String model) {
        // URL and username imports share one endpoint; the body's single key (url with model, or
        // minecraftName) tells them apart.
        JsonObject body = new JsonObject();
        body.addProperty("url", url);
        body.addProperty("model", model);
        return post("api/client/skins/import", requireAccessToken(), body.toString(), UUID.randomUUID().toString())
                .thenApply(SybevexSkinProtocol::state);
    }

    @Override
    public CompletableFuture<SybevexSkinRuntime.State> importSkinUsername(String username) {
        // A username import sends no model, unlike URL and file uploads.
        JsonObject body = new JsonObject();
        body.addProperty("minecraftName", username);
        return post("api/client/skins/import", requireAccessToken(), body.toString(), UUID.randomUUID().toString())
                .thenApply(SybevexSkinProtocol::state);
    }

    /**
     * The descriptor pins the path and size; SybevexSkinRuntime checks the hash of what arrives.
     */
    @Override
    public CompletableFuture<byte[]> downloadSkin(SybevexSkinRuntime.Descriptor skin) {
        // Starts from authorized, so the bearer token and optional-mods header are kept, and
        // setHeader replaces the JSON Accept value with image/png.
        java.net.http.HttpRequest request = this.authorized(skin.downloadPath().substring(1), requireAccessToken())
                .setHeader("Accept", "image/png")
                .GET()
                .build();
        // readPackageResponse rejects a non-2xx status and any body whose length differs from the
        // descriptor's byte count.
        return this.client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> readPackageResponse(response, skin.byteCount()));
    }

    void disconnect() {
        // Drops the snapshot and authority but leaves the import maps filled, so packages imported
        // before disconnecting can be reused after reconnecting.
        this.current = SybevexWardrobeRuntime.Snapshot.empty();
        ServerRuntimeAuthority.clear();
        // Clearing the Friend actors is submitted to the same executor that applyWardrobeActors
        // uses.
        net.minecraft.class_310.method_1551().execute(WardrobeActorCosmeticPreviewRuntime::clearFriendActors);
    }

    private CompletableFuture<SybevexWardrobeRuntime.Snapshot> changeEquipment(
            String operation,
            String cosmeticId,
            long expectedRevision) {
        // Single-id form: operation is "equip" or "unequip" and becomes the last path segment; the
        // body pairs the id with the expected revision.
        String body = "{\"cosmeticId\":\"" + cosmeticId + "\",\"expectedRevision\":" + expectedRevision + "}";
        return post("api/client/equipment/" + operation, requireAccessToken(), body, UUID.randomUUID().toString())
                .thenApply(SybevexWardrobeApiProtocol::equipment)
                .thenCompose(this::replaceEquipmentWithAuthority);
    }

    private CompletableFuture<SybevexWardrobeRuntime.Snapshot> changeEquipment(
            String operation,
            List<String> cosmeticIds,
            long expectedRevision) {
        // List form of the same request, with the body built by equipmentBody.
        return post("api/client/equipment/" + operation, requireAccessToken(),
                equipmentBody(cosmeticIds, expectedRevision), UUID.randomUUID().toString())
                .thenApply(SybevexWardrobeApiProtocol::equipment)
                .thenCompose(this::replaceEquipmentWithAuthority);
    }

    static <T> CompletableFuture<T> reportSuccessfulAction(
            CompletableFuture<T> request,
            SybevexRealtimeProtocol.ClientAction action,
            java.util.function.Consumer<SybevexRealtimeProtocol.ClientAction> reporter) {
        // Returns the whenComplete stage, which completes with the request's own result or
        // failure; the catch below is needed because an exception thrown inside whenComplete would
        // fail that stage.
        return request.whenComplete((result, failure) -> {
            if (failure == null) {
                try {
                    reporter.accept(action);
                } catch (RuntimeException ignored) {
                    // Realtime is secondary and must never convert a successful server mutation into failure.
                }
            }
        });
    }

    private SybevexWardrobeRuntime.Snapshot replaceEquipment(SybevexWardrobeApiProtocol.Equipment equipment) {
        // Cleared first so no stale projection is paired with the new equipment revision while
        // this method runs.
        ServerRuntimeAuthority.clear();
        SybevexWardrobeRuntime.Snapshot previous = this.current;
        // Equipped ids are kept only if the previous snapshot has an item or emote with that id:
        // previous items a and b with equipment [a, c] give a supported set of just a.
        Set<String> supported = supportedEquipment(
                equipment,
                previous.items().stream().map(SybevexWardrobeRuntime.Item::cosmeticId),
                previous.emotes().stream().map(SybevexWardrobeRuntime.EmoteItem::cosmeticId));
        Map<String, CosmeticSettings.Side> sides = supportedEquipmentSides(equipment, supported);
        Map<String, CosmeticSettings.HideWith> hideWith = supportedEquipmentHideWith(equipment, supported);
        // Override sets record which supported cosmetics Core marks as overridden, separate from
        // the value maps, which skip default values.
        Set<String> hideWithOverrides = equipment.cosmetics().stream()
                .filter(cosmetic -> supported.contains(cosmetic.id()))
                .filter(SybevexWardrobeApiProtocol.EquipmentCosmetic::hideWithOverridden)
                .map(SybevexWardrobeApiProtocol.EquipmentCosmetic::id)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        Map<String, CosmeticSettings.Placement> placements = supportedEquipmentPlacements(equipment, supported);
        // Morphs never carry placement overrides, matching supportedEquipmentPlacements, which
        // skips morphs as well.
        Set<String> placementOverrides = equipment.cosmetics().stream()
                .filter(cosmetic -> supported.contains(cosmetic.id()))
                .filter(cosmetic -> !"morph".equals(cosmetic.cosmeticType()))
                .filter(SybevexWardrobeApiProtocol.EquipmentCosmetic::placementOverridden)
                .map(SybevexWardrobeApiProtocol.EquipmentCosmetic::id)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        Map<String, Boolean> emoteMirrors = supportedEquipmentEmoteMirrors(equipment, supported);
        Set<String> emoteMirrorOverrides = equipment.cosmetics().stream()
                .filter(cosmetic -> supported.contains(cosmetic.id()))
                .filter(SybevexWardrobeApiProtocol.EquipmentCosmetic::emoteMirrorOverridden)
                .map(SybevexWardrobeApiProtocol.EquipmentCosmetic::id)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        // Balance, items, emotes, load issues and the limit come from the previous snapshot; only
        // the equipment-derived fields and revision change.
        SybevexWardrobeRuntime.Snapshot replacement = new SybevexWardrobeRuntime.Snapshot(
                previous.balanceStars(),
                equipment.revision(),
                previous.items(),
                previous.emotes(),
                supported,
                sides,
                hideWith,
                hideWithOverrides,
                placements,
                placementOverrides,
                emoteMirrors,
                emoteMirrorOverrides,
                previous.loadIssues(),
                previous.cosmeticLimit());
        // current is written before returning, so a caller that reads current afterwards sees the
        // same snapshot it received.
        this.current = replacement;
        return replacement;
    }

    private CompletableFuture<SybevexWardrobeRuntime.Snapshot> replaceEquipmentWithAuthority(
            SybevexWardrobeApiProtocol.Equipment equipment) {
        // The authority stays cleared until the projection matching this equipment has been fetched.
        ServerRuntimeAuthority.clear();
        // replaceEquipment runs only once the projection has arrived; if that request fails, the
        // authority stays cleared and current keeps its old equipment.
        return getJson("api/client/runtime-projection", requireAccessToken())
                .thenApply(SybevexRuntimeProjectionProtocol::projection)
                .thenApply(projection -> {
                    SybevexWardrobeRuntime.Snapshot replacement = this.replaceEquipment(equipment);
                    // Authority and snapshot are updated together in one stage, both at the
                    // equipment's revision and Minecraft UUID.
                    ServerRuntimeAuthority.replace(projection, equipment.revision(),
                            equipment.minecraftUuid(), Instant.now());
                    return replacement;
                });
    }

    @Override
    public CompletableFuture<SybevexWardrobeRuntime.Thumbnail> loadThumbnail(String thumbnailPath) {
        // The path must begin with exactly one slash and contain no ".." or backslash:
        // "/api/t.png" passes, while "//host/t.png" and "/a/../b" are rejected before any request.
        if (thumbnailPath == null
                || !thumbnailPath.startsWith("/")
                || thumbnailPath.startsWith("//")
                || thumbnailPath.contains("..")
                || thumbnailPath.indexOf('\\') >= 0) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Core thumbnail path is invalid"));
        }
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(
                        this.settings.endpoint(thumbnailPath.substring(1)))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "image/png")
                .header("Authorization", "Bearer " + requireAccessToken())
                .header("User-Agent", "Sybevex-Mod/0.2")
                .GET()
                .build();
        return client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(SybevexWardrobeHttpClient::thumbnailResponse);
    }

    /**
     * The try-with-resources closes the body on every path, including each rejection below.
     */
    static SybevexWardrobeRuntime.Thumbnail thumbnailResponse(
            java.net.http.HttpResponse<java.io.InputStream> response) {
        try (java.io.InputStream input = response.body()) {
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new CoreRequestException(response.statusCode(), "thumbnail_download_failed",
                        "Core could not deliver a Published Thumbnail.", false, null);
            }
            // Media type parameters are dropped before comparing, so "image/png; charset=x" is
            // read as image/png.
            String contentType = response.headers().firstValue("Content-Type")
                    .map(value -> value.split(";", 2)[0].strip()).orElse("");
            // A missing Content-Length reads as -1, which passes the limit here and is ignored in
            // the length comparison below.
            long declaredBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (!"image/png".equalsIgnoreCase(contentType) || declaredBytes > 2_097_152L) {
                throw new IllegalArgumentException("Core thumbnail media is invalid");
            }
            // Reading 2 MiB plus one byte detects an oversized body even when no length was
            // declared.
            byte[] bytes = input.readNBytes(2_097_153);
            // Bodies under 33 bytes or over 2 MiB are rejected, as is one whose declared length
            // disagrees with what was read.
            if (bytes.length < 33 || bytes.length > 2_097_152
                    || (declaredBytes >= 0L && declaredBytes != bytes.length)) {
                throw new IllegalArgumentException("Core thumbnail size is invalid");
            }
            String etag = response.headers().firstValue("ETag").orElse("");
            // The ETag must be the quoted form "sha256-" followed by 64 lowercase hex digits;
            // anything else is rejected.
            if (!etag.matches("\"sha256-[0-9a-f]{64}\"")) {
                throw new IllegalArgumentException("Core thumbnail identity is invalid");
            }
            // substring(8, length - 1) drops the opening quote with "sha256-" (8 characters) and
            // the closing quote, leaving the 64-digit hex as the thumbnail's identity.
            return new SybevexWardrobeRuntime.Thumbnail(etag.substring(8, etag.length() - 1), bytes);
        } catch (java.io.IOException failure) {
            throw new java.util.concurrent.CompletionException(failure);
        }
    }

    @Override
    public CompletableFuture<SybevexSocialRuntime.Snapshot> friends() {
        // Returns Core's Friend roster as parsed by SybevexSocialApiProtocol.roster.
        return getJson("api/client/friends?activityServerColor=1", requireAccessToken())
                .thenApply(SybevexSocialApiProtocol::roster);
    }

    @Override
    public CompletableFuture<SybevexSocialRuntime.FriendRequest> addFriend(String minecraftName) {
        JsonObject body = new JsonObject();
        // Built with Gson so the Minecraft name is escaped in the body.
        body.addProperty("minecraftName", minecraftName);
        return post("api/client/friends/requests", requireAccessToken(), body.toString(), null)
                .thenApply(SybevexSocialApiProtocol::friendRequest);
    }

    @Override
    public CompletableFuture<SybevexSocialRuntime.ServerInviteReceipt> inviteToCurrentServer(
            String friendUserId) {
        // No Idempotency-Key is sent for invites, unlike purchases and equipment changes.
        return post("api/client/friends/server-invites", requireAccessToken(),
                        serverInviteBody(friendUserId), null)
                .thenApply(SybevexSocialApiProtocol::serverInviteReceipt);
    }

    @Override
    public CompletableFuture<SybevexSocialRuntime.FriendRequestDecision> respondToFriendRequest(
            String friendshipId,
            boolean accept) {
        // The accept flag picks the last path segment, "/accept" or "/decline".
        return post("api/client/friends/requests/" + friendshipId + (accept ? "/accept" : "/decline"),
                        requireAccessToken(), null, null)
                .thenApply(SybevexSocialApiProtocol::friendRequestDecision);
    }

    @Override
    public CompletableFuture<Void> friendAction(String userId, String operation) {
        // The user id is URL-encoded so it stays one path segment; the reply is handed to
        // friendActionReply together with the id and operation it answers.
        return post("api/client/friends/" + URLEncoder.encode(userId, StandardCharsets.UTF_8) + "/" + operation,
                        requireAccessToken(), null, null)
                .thenAccept(reply -> SybevexSocialApiProtocol.friendActionReply(reply, userId, operation));
    }

    /** The target is the Friend's user id for "request" and the request id for the other operations. */
    @Override
    public CompletableFuture<SybevexSocialRuntime.PrivateJoinReply> privateJoin(String operation, String target) {
        // The target is URL-encoded; the operation and target are passed on to privateJoinReply
        // together with the reply.
        return post("api/client/friends/private-joins/" + URLEncoder.encode(target, StandardCharsets.UTF_8)
                        + "/" + operation, requireAccessToken(), null, null)
                .thenApply(reply -> SybevexSocialApiProtocol.privateJoinReply(reply, operation, target));
    }

    /** Without a replacement the current permission is read. */
    @Override
    public CompletableFuture<SybevexSocialRuntime.FriendRequestPermission> friendRequestPermission(
            SybevexSocialRuntime.FriendRequestPermission replacement) {
        // A null replacement turns this into a GET of the preference; otherwise the new key is
        // PATCHed and the reply parsed the same way.
        if (replacement == null) {
            return getJson("api/client/friends/preferences", requireAccessToken())
                    .thenApply(SybevexSocialApiProtocol::friendRequestPermission);
        }
        JsonObject body = new JsonObject();
        body.addProperty("friendRequestPermission", replacement.key());
        return patch("api/client/friends/preferences", requireAccessToken(), body.toString())
                .thenApply(SybevexSocialApiProtocol::friendRequestPermission);
    }

    /** Without a conversation id the conversation with the peer is opened first. */
    @Override
    public CompletableFuture<dev.sybevex.editor.minecraft.SybevexChatHistory.Page> chatHistory(
            String peer,
            UUID conversation,
            String before) {
        // One token serves both the open and the history request, so they cannot run under
        // different sessions.
        String token = requireAccessToken();
        CompletableFuture<UUID> opened;
        if (conversation != null) {
            opened = CompletableFuture.completedFuture(conversation);
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("peerUserId", peer);
            // Opening the conversation returns its id, which the history request then uses.
            opened = post("api/client/friends/conversations", token, body.toString(), null)
                    .thenApply(SybevexChatProtocol::opened);
        }
        // Without a before cursor the query string is omitted; the reply is parsed along with the
        // conversation id and peer.
        return opened.thenCompose(id -> getJson("api/client/friends/conversations/" + id + "/messages"
                        + (before == null ? "" : "?before=" + before), token)
                .thenApply(reply -> SybevexChatProtocol.history(reply, id, peer)));
    }

    @Override
    public void openFullProfile(String identifier) {
        // Builds the profile URL under the configured endpoint with the identifier URL-encoded,
        // and passes it as a string to net.minecraft.class_156.method_668().method_670.
        net.minecraft.class_156.method_668().method_670(this.settings.endpoint(
                "profile/" + URLEncoder.encode(identifier, StandardCharsets.UTF_8)).toString());
    }

    @Override
    public void openManager() {
        net.minecraft.class_156.method_668().method_670(this.settings.socialManager().toString());
    }

    @Override
    public void openProfileDescriptionEditor() {
        net.minecraft.class_156.method_668().method_670(this.settings.profileDescriptionEditor().toString());
    }

    @Override
    public CompletableFuture<SybevexSocialRuntime.BannerImage> profileBanner(String userId, String sha256) {
        // Rejected before any request: a null, blank or over-128-character user id, and a hash
        // that is not 64 lowercase hex digits.
        if (userId == null
                || userId.isBlank()
                || userId.length() > 128
                || sha256 == null
                || !sha256.matches("[0-9a-f]{64}")) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Profile banner request is invalid"));
        }
        // Accepts WebP or PNG; profileBannerResponse later checks that the content type is one of
        // those two.
        java.net.http.HttpRequest request = this.authorized(
                        "api/client/profile-banners/" + URLEncoder.encode(userId, StandardCharsets.UTF_8),
                        requireAccessToken())
                .setHeader("Accept", "image/webp, image/png")
                .GET()
                .build();
        return this.client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> profileBannerResponse(response, sha256));
    }

    @Override
    public CompletableFuture<SybevexSocialRuntime.TagImageAsset> profileTagImage(
            SybevexSocialRuntime.ProfileTagImage image) {
        // The endpoint is computed separately from the request so the response's URI can be
        // compared with it in profileTagImageResponse.
        URI endpoint = this.settings.endpoint(image.downloadPath().substring(1));
        java.net.http.HttpRequest request = this.authorized(
                image.downloadPath().substring(1), requireAccessToken())
                .setHeader("Accept", "image/png")
                .GET()
                .build();
        return this.client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> profileTagImageResponse(response, image, endpoint));
    }

    static SybevexSocialRuntime.TagImageAsset profileTagImageResponse(
            java.net.http.HttpResponse<java.io.InputStream> response,
            SybevexSocialRuntime.ProfileTagImage image,
            URI expectedUri) {
        try (java.io.InputStream input = response.body()) {
            // The response must come from exactly the URI that was requested; a different URI
            // rejects the badge before its status is checked.
            if (!expectedUri.equals(response.uri())) {
                throw new IllegalArgumentException("Core profile badge changed origin or path");
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new CoreRequestException(
                        response.statusCode(),
                        "profile_badge_download_failed",
                        "Core could not deliver that profile badge.",
                        false,
                        null);
            }
            String contentType = response.headers().firstValue("Content-Type")
                    .map(value -> value.split(";", 2)[0].strip())
                    .orElse("");
            long declaredBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            // Only PNG is accepted for badges, with a declared length of at most 4 MiB.
            if (!"image/png".equalsIgnoreCase(contentType) || declaredBytes > 4_194_304L) {
                throw new IllegalArgumentException("Core profile badge media is invalid");
            }
            // Reads 4 MiB plus one byte so an oversized body is caught even when no length was
            // declared.
            byte[] bytes = input.readNBytes(4_194_305);
            if (bytes.length < 33 || bytes.length > 4_194_304
                    || (declaredBytes >= 0L && declaredBytes != bytes.length)) {
                throw new IllegalArgumentException("Core profile badge size is invalid");
            }
            String expectedEtag = "\"sha256-" + image.sha256() + "\"";
            // Both the ETag and the computed hash of the bytes must equal the expected SHA-256, so
            // a correct header over wrong bytes is rejected.
            if (!expectedEtag.equals(response.headers().firstValue("ETag").orElse(""))
                    || !ContentHash.sha256(bytes).hex().equals(image.sha256())) {
                throw new IllegalArgumentException("Core profile badge identity is invalid");
            }
            // Badges are checked as sprite sheets against the declared frame count and ticks per
            // frame, like tag images.
            ValidationResult<TagSpriteSheetMetadata> validation = new TagSpriteSheetValidator()
                    .validate(bytes, image.frameCount(), image.ticksPerFrame());
            if (!validation.valid()) {
                throw new IllegalArgumentException("Invalid profile badge sprite sheet: "
                        + validation.issues().getFirst().message());
            }
            return new SybevexSocialRuntime.TagImageAsset(image.sha256(), bytes);
        } catch (java.io.IOException failure) {
            throw new java.util.concurrent.CompletionException(failure);
        }
    }

    static SybevexSocialRuntime.BannerImage profileBannerResponse(
            java.net.http.HttpResponse<java.io.InputStream> response,
            String expectedSha256) {
        try (java.io.InputStream input = response.body()) {
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new CoreRequestException(
                        response.statusCode(), "profile_banner_download_failed",
                        "Core could not deliver that Friend's profile banner.", false, null);
            }
            String contentType = response.headers().firstValue("Content-Type")
                    .map(value -> value.split(";", 2)[0].strip()).orElse("");
            long declaredBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            // PNG and WebP both pass, compared case-insensitively, and the declared length may be
            // at most 16 MiB.
            if ((!"image/png".equalsIgnoreCase(contentType) && !"image/webp".equalsIgnoreCase(contentType))
                    || declaredBytes > 16_777_216L) {
                throw new IllegalArgumentException("Core profile banner media is invalid");
            }
            // Reads 16 MiB plus one byte so an oversized body is detected even without
            // Content-Length.
            byte[] bytes = input.readNBytes(16_777_217);
            if (bytes.length < 33 || bytes.length > 16_777_216
                    || (declaredBytes >= 0L && declaredBytes != bytes.length)) {
                throw new IllegalArgumentException("Core profile banner size is invalid");
            }
            String etag = response.headers().firstValue("ETag").orElse("");
            String expectedEtag = "\"sha256-" + expectedSha256 + "\"";
            // The ETag must exactly match the quoted sha256 form of the expected hash.
            if (!expectedEtag.equals(etag)) {
                throw new IllegalArgumentException("Core profile banner identity is invalid");
            }
            // The hash is also recomputed over the bytes, so the header alone cannot vouch for the
            // content.
            if (!ContentHash.sha256(bytes).hex().equals(expectedSha256)) {
                throw new IllegalArgumentException("Core profile banner hash is invalid");
            }
            // The content type is lowercased, so "Image/WebP" is stored as "image/webp".
            return new SybevexSocialRuntime.BannerImage(
                    expectedSha256, contentType.toLowerCase(Locale.ROOT), bytes);
        } catch (java.io.IOException failure) {
            throw new java.util.concurrent.CompletionException(failure);
        }
    }

    private CompletableFuture<List<SybevexWardrobeApiProtocol.RemoteCosmetic>> loadCatalogue(
            String token,
            String cursor,
            int page,
            List<SybevexWardrobeApiProtocol.RemoteCosmetic> output) {
        // With page starting at 0, this rejects the thirteenth call before it sends a request.
        if (page >= MAXIMUM_CATALOGUE_PAGES) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Core catalogue exceeds the page limit"));
        }
        String path = "api/client/catalog?includeCreator=true&includeMorphPackageThumbnail=true";
        if (cursor != null) {
            // The cursor is URL-encoded before being appended as a query parameter.
            path += "&cursor=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
        }
        return getJson(path, token)
                .thenApply(SybevexWardrobeApiProtocol::catalogue)
                .thenCompose(result -> {
                    // output is the caller's shared list, so pages accumulate there even if a
                    // later page fails.
                    output.addAll(result.cosmetics());
                    if (output.size() > MAXIMUM_CATALOGUE_ITEMS) {
                        return CompletableFuture.failedFuture(
                                new IllegalArgumentException("Core catalogue exceeds the item limit"));
                    }
                    if (result.nextCursor() == null) {
                        // No next cursor ends the chain with an unmodifiable copy of every
                        // collected entry.
                        return CompletableFuture.completedFuture(List.copyOf(output));
                    }
                    // Each following page is fetched only after the current one is parsed, so
                    // pages arrive in cursor order.
                    return this.loadCatalogue(token, result.nextCursor(), page + 1, output);
                });
    }

    private PendingSnapshot merge(
            List<SybevexWardrobeApiProtocol.RemoteCosmetic> catalogue,
            SybevexWardrobeApiProtocol.WardrobeState wardrobe) {
        // Keyed by id in catalogue order; a repeated catalogue id keeps its first position but
        // takes the later entry's data.
        Map<String, SybevexWardrobeApiProtocol.RemoteCosmetic> merged = new LinkedHashMap<>();
        for (SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic : catalogue) {
            merged.put(cosmetic.id(), cosmetic);
        }
        for (SybevexWardrobeApiProtocol.RemoteCosmetic owned : wardrobe.ownedCosmetics()) {
            SybevexWardrobeApiProtocol.RemoteCosmetic listing = merged.get(owned.id());
            if (listing != null) {
                // An owned entry whose hash, size or kind disagrees with its catalogue listing is
                // removed entirely, not just left unowned, and a warning is logged.
                if (!listing.assetSha256().equals(owned.assetSha256())
                        || listing.assetBytes() != owned.assetBytes()
                        || !listing.assetKind().equals(owned.assetKind())) {
                    merged.remove(owned.id());
                    LOGGER.warn("Skipping Core Cosmetic {} because catalogue and Ownership disagree", owned.id());
                    continue;
                }
                // Agreeing entries keep the listing's data but become owned; promo and nsfw flags
                // are ORed, the later publish time wins, and a missing listing morph slot falls
                // back to the owned one.
                merged.put(owned.id(), new SybevexWardrobeApiProtocol.RemoteCosmetic(
                        listing.id(), listing.title(), listing.description(), listing.creatorName(),
                        listing.creatorKind(), listing.creatorId(), listing.assetKind(), listing.assetBytes(),
                        listing.assetSha256(), listing.assetUrl(), listing.priceStars(), true,
                        listing.variantDefaultId(), listing.variantGroupId(), listing.defaultVariant(),
                        listing.previewCamera(), listing.bodyGroup(), listing.accessoryType(),
                        listing.promoExclusive() || owned.promoExclusive(),
                        listing.nsfw() || owned.nsfw(),
                        Math.max(listing.publishedAtEpochMillis(), owned.publishedAtEpochMillis()),
                        listing.thumbnailUrl(),
                        listing.morphPackageThumbnailUrl(),
                        listing.morphPackageId(),
                        listing.morphSlot() != null ? listing.morphSlot() : owned.morphSlot(),
                        listing.premiumDiscountApplied()));
            } else {
                // Owned cosmetics missing from the catalogue are appended with their wardrobe
                // metadata as is.
                merged.put(owned.id(), owned);
            }
        }
        // Only equipped ids that survived the merge stay equipped, so a cosmetic dropped for a
        // hash mismatch is also unequipped here.
        Set<String> equipped = supportedEquipment(wardrobe.equipment(), merged.values().stream()
                .map(SybevexWardrobeApiProtocol.RemoteCosmetic::id).collect(java.util.stream.Collectors.toSet()));
        Map<String, CosmeticSettings.Side> equippedSides = supportedEquipmentSides(wardrobe.equipment(), equipped);
        Map<String, CosmeticSettings.HideWith> equippedHideWith =
                supportedEquipmentHideWith(wardrobe.equipment(), equipped);
        Map<String, CosmeticSettings.Placement> equippedPlacements =
                supportedEquipmentPlacements(wardrobe.equipment(), equipped);
        Map<String, Boolean> equippedEmoteMirrors = supportedEquipmentEmoteMirrors(wardrobe.equipment(), equipped);
        // Override sets are filtered by the same equipped set, so an override never names a
        // cosmetic that is not equipped.
        Set<String> hideWithOverrides = wardrobe.equipment().cosmetics().stream()
                .filter(SybevexWardrobeApiProtocol.EquipmentCosmetic::hideWithOverridden)
                .map(SybevexWardrobeApiProtocol.EquipmentCosmetic::id)
                .filter(equipped::contains)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        return new PendingSnapshot(
                wardrobe.balanceStars(),
                wardrobe.equipment().revision(),
                wardrobe.equipment().minecraftUuid(),
                wardrobe.cosmeticLimit() == 18
                        || catalogue.stream().anyMatch(SybevexWardrobeApiProtocol.RemoteCosmetic::premiumDiscountApplied)
                        ? 18
                        : 6,
                List.copyOf(merged.values()),
                equipped,
                equippedSides,
                equippedHideWith,
                hideWithOverrides,
                equippedPlacements,
                wardrobe.equipment().cosmetics().stream()
                        .filter(cosmetic -> !"morph".equals(cosmetic.cosmeticType()))
                        .filter(SybevexWardrobeApiProtocol.EquipmentCosmetic::placementOverridden)
                        .map(SybevexWardrobeApiProtocol.EquipmentCosmetic::id)
                        .filter(equipped::contains)
                        .collect(java.util.stream.Collectors.toUnmodifiableSet()),
                equippedEmoteMirrors,
                wardrobe.equipment().cosmetics().stream()
                        .filter(SybevexWardrobeApiProtocol.EquipmentCosmetic::emoteMirrorOverridden)
                        .map(SybevexWardrobeApiProtocol.EquipmentCosmetic::id)
                        .filter(equipped::contains)
                        .collect(java.util.stream.Collectors.toUnmodifiableSet()));
    }

    /**
     * Packages are imported one after another on a single chain, so the plain ArrayLists below are
     * only changed by one stage at a time.
     */
    private CompletableFuture<SybevexWardrobeRuntime.Snapshot> loadSnapshot(PendingSnapshot pending) {
        List<SybevexWardrobeRuntime.Item> items = new ArrayList<>();
        List<SybevexWardrobeRuntime.EmoteItem> emotes = new ArrayList<>();
        List<SybevexWardrobeRuntime.LoadIssue> loadIssues = new ArrayList<>();
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic : pending.cosmetics()) {
            if ("emote".equals(cosmetic.assetKind())) {
                // A failed emote import records a LoadIssue and a log entry, and the chain
                // continues with the next cosmetic.
                chain = chain.thenCompose(ignored -> retainAvailable(
                        () -> this.loadEmotePackage(cosmetic),
                        packageData -> emotes.add(new SybevexWardrobeRuntime.EmoteItem(
                                cosmetic.id(), listing(cosmetic), cosmetic.owned(), packageData,
                                cosmetic.description(), cosmetic.promoExclusive(),
                                creator(cosmetic),
                                cosmetic.thumbnailUrl())),
                        failure -> {
                            loadIssues.add(loadIssue(cosmetic, failure));
                            logSkippedCatalogueEntry(cosmetic, failure);
                        }));
            } else {
                // Non-emote assets take the wearable path through loadPackage with the same
                // failure handling.
                chain = chain.thenCompose(ignored -> retainAvailable(
                        () -> this.loadPackage(cosmetic),
                        packageData -> items.add(new SybevexWardrobeRuntime.Item(
                                cosmetic.id(), listing(cosmetic), cosmetic.owned(), packageData,
                                cosmetic.variantDefaultId(), cosmetic.variantGroupId(), cosmetic.defaultVariant(),
                                cosmetic.description(), cosmetic.assetKind(), cosmetic.previewCamera(),
                                cosmetic.bodyGroup(), cosmetic.accessoryType(), cosmetic.promoExclusive(),
                                creator(cosmetic), cosmetic.morphPackageId(), cosmetic.morphSlot(),
                                cosmetic.morphPackageThumbnailUrl())),
                        failure -> {
                            loadIssues.add(loadIssue(cosmetic, failure));
                            logSkippedCatalogueEntry(cosmetic, failure);
                        }));
            }
        }
        // Equipment is filtered again to the ids whose packages imported, so a failed import also
        // drops its side, hide-with, placement and mirror settings.
        return chain.thenApply(ignored -> {
            Set<String> importedCosmeticIds = new HashSet<>();
            items.stream().map(SybevexWardrobeRuntime.Item::cosmeticId).forEach(importedCosmeticIds::add);
            emotes.stream().map(SybevexWardrobeRuntime.EmoteItem::cosmeticId).forEach(importedCosmeticIds::add);
            // LinkedHashSet keeps the equipment order from Core.
            Set<String> importedEquipment = pending.equippedCosmeticIds().stream()
                    .filter(importedCosmeticIds::contains)
                    .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
            return new SybevexWardrobeRuntime.Snapshot(
                    pending.balanceStars(),
                    pending.equipmentRevision(),
                    items,
                    emotes,
                    importedEquipment,
                    pending.equippedSides().entrySet().stream()
                            .filter(entry -> importedEquipment.contains(entry.getKey()))
                            .collect(java.util.stream.Collectors.toUnmodifiableMap(
                                    Map.Entry::getKey, Map.Entry::getValue)),
                    pending.equippedHideWith().entrySet().stream()
                            .filter(entry -> importedEquipment.contains(entry.getKey()))
                            .collect(java.util.stream.Collectors.toUnmodifiableMap(
                                    Map.Entry::getKey, Map.Entry::getValue)),
                    pending.hideWithOverrides().stream()
                            .filter(importedEquipment::contains)
                            .collect(java.util.stream.Collectors.toUnmodifiableSet()),
                    pending.equippedPlacements().entrySet().stream()
                            .filter(entry -> importedEquipment.contains(entry.getKey()))
                            .collect(java.util.stream.Collectors.toUnmodifiableMap(
                                    Map.Entry::getKey, Map.Entry::getValue)),
                    pending.placementOverrides().stream()
                            .filter(importedEquipment::contains)
                            .collect(java.util.stream.Collectors.toUnmodifiableSet()),
                    pending.equippedEmoteMirrors().entrySet().stream()
                            .filter(entry -> importedEquipment.contains(entry.getKey()))
                            .collect(java.util.stream.Collectors.toUnmodifiableMap(
                                    Map.Entry::getKey, Map.Entry::getValue)),
                    pending.emoteMirrorOverrides().stream()
                            .filter(importedEquipment::contains)
                            .collect(java.util.stream.Collectors.toUnmodifiableSet()),
                    loadIssues,
                    pending.cosmeticLimit());
        });
    }

    private CompletableFuture<SybevexWardrobeRuntime.PromoPreview> loadPromoCodePreview(
            SybevexWardrobeApiProtocol.PromoCodePreview preview) {
        SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic = preview.cosmetic();
        // A code without a cosmetic previews only its star value, with neither item nor emote.
        if (cosmetic == null) {
            return CompletableFuture.completedFuture(new SybevexWardrobeRuntime.PromoPreview(
                    preview.code(), preview.redeemed(), preview.redeemable(), preview.stars(), null, null));
        }
        if ("emote".equals(cosmetic.assetKind())) {
            // For an emote the star value is reported as 0 and the emote item carries no listing
            // and is not marked owned.
            return this.loadEmotePackage(cosmetic).thenApply(packageData -> new SybevexWardrobeRuntime.PromoPreview(
                    preview.code(), preview.redeemed(), preview.redeemable(), 0L, null,
                    new SybevexWardrobeRuntime.EmoteItem(cosmetic.id(), null, false, packageData,
                            cosmetic.description(), cosmetic.promoExclusive(), creator(cosmetic), cosmetic.thumbnailUrl())));
        }
        // Wearables are shown as an unowned default variant with no listing, and the star value is
        // also 0.
        return this.loadPackage(cosmetic).thenApply(packageData -> new SybevexWardrobeRuntime.PromoPreview(
                preview.code(), preview.redeemed(), preview.redeemable(), 0L,
                new SybevexWardrobeRuntime.Item(
                        cosmetic.id(), null, false, packageData, null, null, true,
                        cosmetic.description(), cosmetic.assetKind(), cosmetic.previewCamera(),
                        cosmetic.bodyGroup(), cosmetic.accessoryType(), cosmetic.promoExclusive(), creator(cosmetic),
                        cosmetic.morphPackageId(),
                        cosmetic.morphSlot(),
                        cosmetic.morphPackageThumbnailUrl()), null));
    }

    /**
     * Sends synchronous load errors, asynchronous failures and exceptions from retain all to skip;
     * the returned future completes normally unless skip itself throws.
     */
    static <T> CompletableFuture<Void> retainAvailable(
            Supplier<CompletableFuture<T>> load,
            java.util.function.Consumer<T> retain,
            java.util.function.Consumer<Throwable> skip) {
        CompletableFuture<T> loading;
        try {
            // A load that throws before returning a future is handled here; toIntExact on an
            // oversized byte count in loadPackage is one such case.
            loading = load.get();
        } catch (RuntimeException failure) {
            // A synchronous planning failure must follow the asynchronous package-failure isolation path.
            skip.accept(failure);
            return CompletableFuture.completedFuture(null);
        }
        return loading.handle((loaded, failure) -> {
            if (failure != null) {
                skip.accept(failure);
                return null;
            }
            try {
                retain.accept(loaded);
            } catch (RuntimeException invalidLoadedValue) {
                // A value that fails while being retained is reported through skip as if the load
                // itself had failed.
                skip.accept(invalidLoadedValue);
            }
            return null;
        });
    }

    private static void logSkippedCatalogueEntry(
            SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic,
            Throwable failure) {
        // The throwable is passed as the last argument, so the log records its stack trace besides
        // the placeholders.
        LOGGER.warn(
                "Skipping invalid Core catalogue {} {} ({})",
                cosmetic.assetKind(),
                cosmetic.id(),
                cosmetic.title(),
                failure);
    }

    private static SybevexWardrobeRuntime.LoadIssue loadIssue(
            SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic,
            Throwable failure) {
        // The short message comes from rootDiagnostic and the full text from
        // WardrobeSessionErrorLog, both tagged as an IMPORT stage issue.
        return new SybevexWardrobeRuntime.LoadIssue(
                cosmetic.id(),
                cosmetic.title(),
                cosmetic.assetKind(),
                rootDiagnostic(failure),
                SybevexWardrobeRuntime.LoadIssueStage.IMPORT,
                dev.sybevex.editor.minecraft.WardrobeSessionErrorLog.fullDiagnostic(failure));
    }

    static String rootDiagnostic(Throwable failure) {
        Throwable current = failure;
        // Wrapper exceptions are unwrapped first, then throwables with blank messages are skipped
        // toward their causes.
        while ((current instanceof java.util.concurrent.CompletionException
                || current instanceof java.util.concurrent.ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        while (current != null
                && (current.getMessage() == null || current.getMessage().isBlank())
                && current.getCause() != null) {
            current = current.getCause();
        }
        // Falls back to a fixed message when no message is found; for example
        // CompletionException(IllegalArgumentException("  bad hash ")) gives "bad hash".
        String message = current != null && current.getMessage() != null
                ? current.getMessage().strip()
                : "Unknown package validation error";
        // Messages longer than 256 characters are cut to their first 256.
        return message.length() <= 256 ? message : message.substring(0, 256);
    }

    private CompletableFuture<ServerVerifiedEmoteRuntime.OwnedEmote> loadEmotePackage(
            SybevexWardrobeApiProtocol.RemoteCosmetic emote) {
        // The publish time is part of the key, so a republished emote with identical bytes and
        // names is imported again.
        String metadataKey = String.join("\0", emote.id(), emote.assetSha256(),
                emote.title(), emote.creatorName(), Long.toString(emote.publishedAtEpochMillis()));
        ServerVerifiedEmoteRuntime.OwnedEmote resident = this.emotesByMetadata.get(metadataKey);
        if (resident != null) {
            return CompletableFuture.completedFuture(resident);
        }
        SybevexRealtimeCache.Lookup lookup = SybevexRealtimeCache.lookup(
                this.gameDirectory, emote.assetSha256(), Math.toIntExact(emote.assetBytes()));
        CompletableFuture<Path> source = lookup.state() == SybevexRealtimeCache.State.HIT
                ? CompletableFuture.completedFuture(lookup.path())
                : this.downloadPackage(emote);
        return source.thenApply(path -> {
            try {
                // Imports the cached Blockbench-format package; EditorImportException is rethrown
                // unchecked so it can fail the future stage.
                dev.sybevex.editor.core.ImportedEmote imported = new dev.sybevex.editor.core.BbModelEmoteImporter()
                        .importCorePackage(path, emote.id(), emote.title());
                ServerVerifiedEmoteRuntime.OwnedEmote loaded = new ServerVerifiedEmoteRuntime.OwnedEmote(
                        emote.id(), emote.creatorName(), emote.assetSha256(),
                        dev.sybevex.asset.ContentHash.parse("sha256:" + emote.assetSha256()), imported,
                        emote.publishedAtEpochMillis());
                // Stored only after a successful import, so a failed import is retried on the next
                // load.
                this.emotesByMetadata.put(metadataKey, loaded);
                return loaded;
            } catch (EditorImportException failure) {
                throw new IllegalArgumentException("Could not import a Published Emote Package", failure);
            }
        });
    }

    private CompletableFuture<ServerVerifiedCosmeticRuntime.OwnedCosmetic> loadPackage(
            SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic) {
        // The key leaves out the publish time, unlike the emote key.
        String metadataKey = String.join("\0", cosmetic.id(), cosmetic.assetSha256(),
                cosmetic.title(), cosmetic.creatorName());
        ServerVerifiedCosmeticRuntime.OwnedCosmetic resident = this.importedByMetadata.get(metadataKey);
        if (resident != null) {
            return CompletableFuture.completedFuture(resident);
        }
        SybevexRealtimeCache.Lookup lookup = SybevexRealtimeCache.lookup(
                this.gameDirectory, cosmetic.assetSha256(), Math.toIntExact(cosmetic.assetBytes()));
        CompletableFuture<Path> source;
        // A disk HIT skips the download; otherwise the package is downloaded and cached first,
        // then imported from the stored path.
        if (lookup.state() == SybevexRealtimeCache.State.HIT) {
            source = CompletableFuture.completedFuture(lookup.path());
        } else {
            source = this.downloadPackage(cosmetic);
        }
        return source.thenApply(path -> {
            ServerVerifiedCosmeticRuntime.OwnedCosmetic loaded = SybevexRealtimeCosmeticReceiver.importPackage(
                    path, cosmetic.id() + packageExtension(path), cosmetic.assetSha256(), cosmetic.title(), cosmetic.creatorName());
            // One import is registered three ways: by metadata for later loads, by hash for
            // previews, and in the realtime package index by hash.
            this.importedByMetadata.put(metadataKey, loaded);
            this.importedByHash.put(cosmetic.assetSha256(), loaded);
            SybevexRealtimePackageIndex.register(cosmetic.assetSha256(), loaded);
            return loaded;
        });
    }

    private static String packageExtension(Path source) {
        // A path with no file name falls back to ".sybevex". Only a ".bbmodel" suffix, compared
        // case-insensitively, keeps that extension.
        String name = source.getFileName() == null ? "" : source.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".bbmodel") ? ".bbmodel" : ".sybevex";
    }

    private CompletableFuture<Path> downloadPackage(SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic) {
        // The asset URL's leading slash is removed before it is resolved against the configured
        // endpoint.
        URI endpoint = this.settings.endpoint(cosmetic.assetUrl().substring(1));
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(endpoint)
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/vnd.sybevex.package")
                .header("Authorization", "Bearer " + requireAccessToken())
                .header("User-Agent", "Sybevex-Mod/0.2")
                .GET()
                .build();
        return this.client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> cachePackageResponse(response, cosmetic));
    }

    private Path cachePackageResponse(
            java.net.http.HttpResponse<java.io.InputStream> response,
            SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic) {
        // Rejected responses have their body closed before throwing, since nothing else would read
        // it.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            close(response.body());
            throw new CoreRequestException(
                    response.statusCode(),
                    "package_download_failed",
                    "Core could not deliver a Published Package.",
                    false,
                    null);
        }
        // The stream goes to the cache store together with the expected size, and the returned
        // path is what loadPackage and loadEmotePackage import from.
        return SybevexRealtimeCache.store(
                this.gameDirectory, cosmetic.assetSha256(),
                response.body(), Math.toIntExact(cosmetic.assetBytes()));
    }

    private CompletableFuture<byte[]> downloadPreviewPackage(SybevexAdminPreview.Asset asset) {
        // Uses the asset's absolute download URL as it stands and sends no Authorization header.
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(asset.downloadUrl())
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/vnd.sybevex.package")
                .header("User-Agent", "Sybevex-Mod/0.2")
                .GET()
                .build();
        return this.client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> readPackageResponse(response, asset.byteSize()));
    }

    /**
     * Shared by preview and skin downloads to read a body of exactly the expected length into
     * memory.
     */
    private static byte[] readPackageResponse(
            java.net.http.HttpResponse<java.io.InputStream> response,
            int expected) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            close(response.body());
            throw new CoreRequestException(response.statusCode(), "package_download_failed",
                    "Core could not deliver a Published Package.", false, null);
        }
        try (java.io.InputStream body = response.body()) {
            // Reads one byte more than expected: with expected 500, a body of 501 or 499 bytes
            // fails, and exactly 500 must be followed by end of stream.
            byte[] bytes = body.readNBytes(expected + 1);
            if (bytes.length != expected || body.read() != -1) {
                throw new IllegalArgumentException("Published Package length does not match Core metadata");
            }
            return bytes;
        } catch (java.io.IOException failure) {
            throw new IllegalArgumentException("Could not read a Published Package", failure);
        }
    }

    private CompletableFuture<String> getJson(String path, String token) {
        // A plain authorized GET whose reply goes through sendJson's limit and error handling.
        java.net.http.HttpRequest request = this.authorized(path, token).GET().build();
        return this.sendJson(request);
    }

    private CompletableFuture<String> post(
            String path,
            String token,
            String body,
            String idempotencyKey) {
        java.net.http.HttpRequest.Builder request = this.authorized(path, token);
        // Only state-changing calls pass a key; a null key leaves the header off.
        if (idempotencyKey != null) {
            request.header("Idempotency-Key", idempotencyKey);
        }
        // A null body sends an empty POST without Content-Type; a non-null body is sent as UTF-8
        // JSON.
        if (body == null) {
            request.POST(java.net.http.HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/json")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        return this.sendJson(request.build());
    }

    private CompletableFuture<String> patch(
            String path,
            String token,
            String body) {
        // PATCH has no builder shortcut in HttpRequest, so it is set through method() with a UTF-8
        // body.
        java.net.http.HttpRequest request = this.authorized(path, token)
                .header("Content-Type", "application/json")
                .method("PATCH", java.net.http.HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return this.sendJson(request);
    }

    private CompletableFuture<String> delete(String path, String token) {
        // DELETE requests carry no body.
        java.net.http.HttpRequest request = this.authorized(path, token).DELETE().build();
        return this.sendJson(request);
    }

    private java.net.http.HttpRequest.Builder authorized(String path, String token) {
        // Every JSON request gets the timeout, a JSON Accept header, the bearer token and the user
        // agent.
        java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(this.settings.endpoint(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", "Sybevex-Mod/0.2");
        // When FemaleGenderMixinPlugin reports itself installed, the request also names
        // wildfire_gender in X-Sybevex-Optional-Mods.
        if (dev.sybevex.editor.minecraft.compat.FemaleGenderMixinPlugin.isInstalled()) {
            request.header("X-Sybevex-Optional-Mods", "wildfire_gender");
        }
        return request;
    }

    private CompletableFuture<String> sendJson(java.net.http.HttpRequest request) {
        return this.client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> {
                    // The body is read before the status check, so error replies are parsed from
                    // the same size-limited text.
                    String body = readJson(response.body());
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        return body;
                    }
                    SybevexWardrobeApiProtocol.CoreError error = SybevexWardrobeApiProtocol.error(
                            body, response.statusCode());
                    SybevexWardrobeRuntime.Snapshot recovery = null;
                    // An error that carries equipment is applied through replaceEquipment before
                    // throwing, so the local snapshot already matches Core when the caller sees
                    // the failure.
                    if (error.equipment() != null) {
                        // An error may carry the current equipment; apply it and hand the result to the caller.
                        recovery = this.replaceEquipment(error.equipment());
                    }
                    // The status, code, message and retryable flag come from Core's error body,
                    // and the recovery snapshot travels inside the exception.
                    throw new CoreRequestException(error.status(), error.code(), error.message(), error.retryable(), recovery);
                });
    }

    private static String readJson(InputStream input) {
        try (InputStream stream = input) {
            // Reading 1,048,577 bytes lets a body just one byte over the 1 MiB limit be detected;
            // the try-with-resources closes the stream on every path.
            byte[] bytes = input.readNBytes(1_048_577);
            if (bytes.length > 1_048_576) {
                throw new IllegalArgumentException("Core JSON response exceeds the limit");
            }
            // The bytes are decoded as UTF-8.
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (java.io.IOException failure) {
            throw new IllegalArgumentException("Could not read Core response", failure);
        }
    }

    /**
     * A null price means the cosmetic is not for sale, and no listing is made. The listing id
     * lowercases with ROOT locale, so "Hat_01" becomes "sybevex:hat_01" on every platform locale.
     */
    private static MarketplaceListing listing(SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic) {
        if (cosmetic.priceStars() == null) {
            return null;
        }
        // The cosmetic type is mapped from the asset kind, and the nsfw flag is carried into the
        // listing.
        return new MarketplaceListing(
                MarketplaceListing.CosmeticType.fromAssetKind(cosmetic.assetKind()),
                "sybevex:" + cosmetic.id().toLowerCase(Locale.ROOT),
                new MarketplaceListing.Price(STAR_CURRENCY, cosmetic.priceStars()),
                null,
                cosmetic.nsfw());
    }

    private SybevexWardrobeRuntime.CreatorIdentity creator(
            SybevexWardrobeApiProtocol.RemoteCosmetic cosmetic) {
        // Only group creators get an icon URI, built from the creator id; other creators get null.
        URI icon = "group".equals(cosmetic.creatorKind())
                ? this.settings.endpoint("api/groups/" + cosmetic.creatorId() + "/icon")
                : null;
        return new SybevexWardrobeRuntime.CreatorIdentity(
                cosmetic.creatorKind(), cosmetic.creatorId(), cosmetic.creatorName(), icon);
    }

    private static Set<String> supportedEquipment(
            SybevexWardrobeApiProtocol.Equipment equipment,
            Stream<String> wearableIds,
            Stream<String> emoteIds) {
        // Merges wearable and emote ids into one set and delegates to the set-based overload.
        return supportedEquipment(equipment, Stream.concat(wearableIds, emoteIds)
                .collect(java.util.stream.Collectors.toSet()));
    }

    private static Map<String, CosmeticSettings.Side> supportedEquipmentSides(
            SybevexWardrobeApiProtocol.Equipment equipment,
            Set<String> supportedIds) {
        // Equipped cosmetics without a side are left out; Map.copyOf returns an unmodifiable map
        // without the LinkedHashMap order.
        Map<String, CosmeticSettings.Side> output = new LinkedHashMap<>();
        for (SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic : equipment.cosmetics()) {
            if (supportedIds.contains(cosmetic.id()) && cosmetic.side() != null) {
                output.put(cosmetic.id(), cosmetic.side());
            }
        }
        return Map.copyOf(output);
    }

    private static Map<String, CosmeticSettings.HideWith> supportedEquipmentHideWith(
            SybevexWardrobeApiProtocol.Equipment equipment,
            Set<String> supportedIds) {
        Map<String, CosmeticSettings.HideWith> output = new LinkedHashMap<>();
        for (SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic : equipment.cosmetics()) {
            // Only back cosmetics appear, and only if at least one flag is set or Core marks the
            // hide-with as overridden, so an explicit all-false override is kept.
            if (supportedIds.contains(cosmetic.id())
                    && "back".equals(cosmetic.cosmeticType())
                    && (cosmetic.hideWith().any() || cosmetic.hideWithOverridden())) {
                output.put(cosmetic.id(), cosmetic.hideWith());
            }
        }
        return Map.copyOf(output);
    }

    private static Map<String, CosmeticSettings.Placement> supportedEquipmentPlacements(
            SybevexWardrobeApiProtocol.Equipment equipment,
            Set<String> supportedIds) {
        Map<String, CosmeticSettings.Placement> output = new LinkedHashMap<>();
        for (SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic : equipment.cosmetics()) {
            // Morphs and identity placements are left out, so the map holds only placements that
            // move, rotate, scale or mirror something.
            if (supportedIds.contains(cosmetic.id())
                    && !"morph".equals(cosmetic.cosmeticType())
                    && !cosmetic.placement().isIdentity()) {
                output.put(cosmetic.id(), cosmetic.placement());
            }
        }
        return Map.copyOf(output);
    }

    private static Map<String, Boolean> supportedEquipmentEmoteMirrors(
            SybevexWardrobeApiProtocol.Equipment equipment,
            Set<String> supportedIds) {
        Map<String, Boolean> output = new LinkedHashMap<>();
        for (SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic : equipment.cosmetics()) {
            // Only mirrored cosmetics are listed, each with the value true; absence means not
            // mirrored.
            if (supportedIds.contains(cosmetic.id()) && cosmetic.emoteMirrored()) {
                output.put(cosmetic.id(), true);
            }
        }
        return Map.copyOf(output);
    }

    static Set<String> supportedEquipment(
            SybevexWardrobeApiProtocol.Equipment equipment,
            Set<String> supportedIds) {
        // Keeps Core's equipment order and collapses repeated ids; the result is an unmodifiable
        // view.
        Set<String> output = new LinkedHashSet<>();
        for (SybevexWardrobeApiProtocol.EquipmentCosmetic cosmetic : equipment.cosmetics()) {
            if (supportedIds.contains(cosmetic.id())) {
                output.add(cosmetic.id());
            }
        }
        return Collections.unmodifiableSet(output);
    }

    private static String requireAccessToken() {
        // Throws UnavailableException synchronously, so callers that read the token before
        // building a future fail from the call itself.
        String token = SybevexClientAuthentication.accessToken();
        if (token == null) {
            throw new SybevexWardrobeRuntime.UnavailableException("Sybevex authentication is not connected");
        }
        return token;
    }

    private static void close(InputStream input) {
        try {
            // Any IOException from closing is dropped, since the response is already being
            // rejected.
            input.close();
        } catch (java.io.IOException ignored) {
            // Closing a rejected response body is best effort.
        }
    }

    /**
     * Merge result held before package import; its equipment sets still include cosmetics whose
     * import may fail, and loadSnapshot filters them.
     */
    private record PendingSnapshot(
            long balanceStars,
            long equipmentRevision,
            String minecraftUuid,
            int cosmeticLimit,
            List<SybevexWardrobeApiProtocol.RemoteCosmetic> cosmetics,
            Set<String> equippedCosmeticIds,
            Map<String, CosmeticSettings.Side> equippedSides,
            Map<String, CosmeticSettings.HideWith> equippedHideWith,
            Set<String> hideWithOverrides,
            Map<String, CosmeticSettings.Placement> equippedPlacements,
            Set<String> placementOverrides,
            Map<String, Boolean> equippedEmoteMirrors,
            Set<String> emoteMirrorOverrides) {
    }

    /**
     * Pairs the pending snapshot with the runtime projection fetched in the same refresh so both
     * are applied together.
     */
    private record PendingRuntime(PendingSnapshot snapshot, ClientRuntimeProjection projection) {
    }

    /**
     * Carries Core's HTTP status, error code and retryable flag, plus any recovery snapshot passed
     * to the parent CommandException.
     */
    static final class CoreRequestException extends SybevexWardrobeRuntime.CommandException {
        private static final long serialVersionUID = 1L;

        private final int status;
        private final String code;
        private final boolean retryable;

        CoreRequestException(
                int status,
                String code,
                String message,
                boolean retryable,
                SybevexWardrobeRuntime.Snapshot recovery) {
            super(message, recovery);
            this.status = status;
            this.code = code;
            this.retryable = retryable;
        }

        int status() {
            return this.status;
        }

        String code() {
            return this.code;
        }

        boolean retryable() {
            return this.retryable;
        }
    }
}
