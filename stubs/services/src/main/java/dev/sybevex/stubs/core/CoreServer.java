// Local replacement for the mod's web service (Core) on loopback, for development and tests.
package dev.sybevex.stubs.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Local replacement for the mod's web service ("Core"), serving its client endpoints on loopback
 * with in-memory state: the catalogue read from a folder of packages, wardrobe and equipment with
 * revisions, per-cosmetic settings, the runtime projection, friends, activity and server privacy,
 * menu badges, Discord presence data, bug and crash reports, update offers, the security lock and
 * the realtime ticket (rooms in {@link CoreRealtime}). Sign-in ({@link CoreSignIn}) and billing
 * ({@link CoreBilling}) are plain stand-ins.
 *
 * <p>Package folder: {@code <folder>/<type>/<name>.<ext>}, where type is cape, emote or an
 * accessory type (back, morph, ...), with an optional {@code <name>.properties} (title,
 * description, creator, price, nsfw, morphPackage, morphSlot, bodyGroup) and {@code <name>.png}
 * thumbnail beside it. Update jars go in {@code <folder>/updates}.
 */
public final class CoreServer implements AutoCloseable {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int CATALOGUE_PAGE = 100;
    private static final int COSMETIC_LIMIT = 6;
    private static final int MAXIMUM_GENERATIONS = 20;
    private static final long UNLOCK_SECONDS = 900L;
    private static final String ROOM_DOMAIN = "sybevex-server-room-v0:";
    private static final Pattern COSMETIC_PATH =
            Pattern.compile("api/(?:cosmetics|client/cosmetic-tests)/([0-9A-Za-z]{1,64})/(package|thumbnail|purchase)");
    private static final int SKIN_LIMIT = 10;
    private static final Pattern GIFT_PATH = Pattern.compile("api/client/gifts/([0-9a-f-]{36})/([a-z]{1,16})");
    private static final Pattern SKIN_PATH = Pattern.compile("api/client/skins/([0-9a-f-]{36})(/select)?");
    private static final Pattern SKIN_FILE = Pattern.compile("api/skins/([0-9a-f-]{36})/([0-9a-f]{64})");
    private static final Pattern ID_PATH =
            Pattern.compile("(api/client/web-access|web-access|api/client/update|downloads|api/client/morph-packages)/([^/]+)(/purchase)?");
    private static final Pattern FRIEND_PATH =
            Pattern.compile("api/client/friends/(?:(requests|private-joins|conversations)/)?([^/]+)/([a-z]+)");
    private static final Pattern TAG_IMAGE_PATH = Pattern.compile("api/tags/([a-z0-9][a-z0-9_-]{0,31})/images/([0-9a-f]{64})");
    private static final Pattern BANNER_PATH = Pattern.compile("api/client/profile-banners/([^/]+)");
    /** Every key of the mod's settings catalogue with its default value, as the service holds them. */
    private static final Map<String, String> MENU_PREFERENCE_DEFAULTS = menuPreferenceDefaults();

    private final Path packages;
    private final HttpServer http;
    private final CoreSignIn signIn = new CoreSignIn(this);
    private final CoreBilling billing = new CoreBilling(this);
    private final CoreRealtime realtime = new CoreRealtime(this);
    private final String discordApplicationId;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Path, Cosmetic> scanned = new HashMap<>();
    private final Map<String, FriendRequest> friendRequests = new LinkedHashMap<>();
    private final List<PrivateJoin> privateJoins = new ArrayList<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Invite> invites = new ArrayList<>();
    private final List<Map<String, Object>> bugReports = new ArrayList<>();
    private final List<Map<String, Object>> crashReports = new ArrayList<>();
    private final List<Gift> gifts = new ArrayList<>();

    /** One signed-in player and everything the service keeps for them. */
    static final class User {
        final String id;
        final UUID uuid;
        String name;
        boolean webAccess;
        long balanceStars;
        final Set<String> purchased = new LinkedHashSet<>();
        long revision;
        final Set<String> equipped = new LinkedHashSet<>();
        final Map<String, JsonObject> cosmeticSettings = new HashMap<>();
        long settingsRevision;
        JsonObject settings;
        boolean emfOverride;
        boolean wfgPhysicsFix;
        boolean lockPaidPurchases;
        boolean lockSensitiveActions;
        boolean lockSettingsChanges;
        Instant unlockedUntil;
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        String friendRequestPermission = "everyone";
        String activity = "offline";
        String menuState;
        Boolean privateServer;
        Instant activitySince = Instant.now();
        String activityReportId;
        long activityRevision;
        String serverHost;
        int serverPort;
        String serverId;
        boolean autoShare;
        final Map<String, String> privacy = new HashMap<>();
        final Map<String, Object> idempotent = new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return size() > 256;
            }
        };
        final List<Instant> bugReportTimes = new ArrayList<>();
        final List<Tag> tags = new ArrayList<>();
        Image banner;
        final Map<String, String> menuPreferences = new LinkedHashMap<>();
        final List<Skin> skins = new ArrayList<>();
        String activeSkinId;

        User(String id, UUID uuid, String name) {
            this.id = id;
            this.uuid = uuid;
            this.name = name;
        }
    }

    /** One catalogue entry, read from a package file. */
    record Cosmetic(String id, String type, String kind, String title, String description, String creator,
                    Path file, long bytes, String sha256, long modified, Long price, boolean nsfw,
                    String morphPackageId, String morphSlot, String bodyGroup, Path thumbnail) {
    }

    /** A Tag the service's operators gave a player, with its sprite sheet of 64-pixel frames stacked downwards. */
    private record Tag(String id, String name, String label, String description, String color, Image image) {
        String imagePath() {
            return "/api/tags/" + id + "/images/" + image.sha256();
        }
    }

    /** A served image (a Tag sheet or profile banner) with its frame timing. */
    private record Image(byte[] bytes, String contentType, String sha256, int frameCount, int ticksPerFrame) {
        Reply reply() {
            return new Reply(200, contentType, bytes, Map.of("ETag", "\"sha256-" + sha256 + "\""));
        }

        Map<String, Object> metadata() {
            return obj("frameCount", frameCount, "sha256", sha256, "ticksPerFrame", ticksPerFrame);
        }
    }

    /** A cosmetic bought elsewhere by one player for another; opened claims it, seen ends the sender's notice. */
    private static final class Gift {
        final String id = UUID.randomUUID().toString();
        final User from;
        final User to;
        final Cosmetic cosmetic;
        boolean opened;
        boolean seen;

        Gift(User from, User to, Cosmetic cosmetic) {
            this.from = from;
            this.to = to;
            this.cosmetic = cosmetic;
        }
    }

    private record Skin(String id, String name, String model, byte[] png, String sha256, Instant createdAt) {
    }

    private record FriendRequest(String id, User from, User to, Instant createdAt) {
    }

    /** A request to join a friend's server whose address is not shared: pending, approved or declined, for a minute. */
    private static final class PrivateJoin {
        final String id = UUID.randomUUID().toString();
        final User from;
        final User to;
        String status = "pending";
        Instant expiresAt = Instant.now().plus(Duration.ofMinutes(1));

        PrivateJoin(User from, User to) {
            this.from = from;
            this.to = to;
        }
    }

    /** The one conversation of two friends. */
    private record Conversation(String id, User first, User second) {
    }

    private record Invite(String id, User from, User to, String server, Instant createdAt, Instant expiresAt) {
    }

    private record Update(String version, String fileName, Path file, long bytes, String sha256, String updateId) {
    }

    /** An answer other than JSON 200: a status, media type, body bytes and headers. */
    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
    }

    /** A refused request: HTTP status, error code and message, plus optional fields. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final transient Map<String, Object> extra;

        Fail(int status, String code, String message) {
            this(status, code, message, Map.of());
        }

        Fail(int status, String code, String message, Map<String, Object> extra) {
            super(message);
            this.status = status;
            this.code = code;
            this.extra = extra;
        }
    }

    private record Request(HttpExchange exchange, String method, String path, Map<String, String> query,
                           JsonObject body, String origin) {
        String bearer() {
            String value = exchange.getRequestHeaders().getFirst("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    private CoreServer(int port, Path packages, String discordApplicationId) throws IOException {
        this.packages = packages;
        this.discordApplicationId = discordApplicationId;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.http.createContext("/", this::serve);
        this.http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the service on 127.0.0.1 (port 0 picks a free one). */
    public static CoreServer start(int port, Path packages, String discordApplicationId) throws IOException {
        CoreServer server = new CoreServer(port, packages, discordApplicationId);
        try {
            server.realtime.startAndWait();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while starting", interrupted);
        }
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Path.of(args.length > 1 ? args[1] : "packages");
        String discord = args.length > 2 ? args[2] : System.getProperty("sybevex.core.discordApplicationId");
        CoreServer server = start(port, folder, discord);
        System.out.println("Core stand-in listening on http://127.0.0.1:" + server.port() + "/ with "
                + server.catalogue().size() + " packages from " + folder.toAbsolutePath());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public CoreBilling billing() {
        return billing;
    }

    /** For tests: the current time-based MFA code of this player's account, or null while protection is off. */
    public String pendingMfaCode(UUID minecraftUuid) {
        return signIn.pendingMfaCode(minecraftUuid);
    }

    /**
     * For tests only (the service's operators give Tags): gives a signed-in player a Tag with its
     * PNG sprite sheet, 64 pixels wide with one 64-pixel frame per row of frames.
     */
    public synchronized void addTag(UUID minecraftUuid, String id, String name, String label, String description,
                                    String color, byte[] png, int ticksPerFrame) {
        User user = operatorTarget(minecraftUuid);
        int height = java.nio.ByteBuffer.wrap(png, 20, 4).getInt();
        user.tags.add(new Tag(id, name, label, description, color,
                new Image(png.clone(), "image/png", sha256(png), height / 64, ticksPerFrame)));
    }

    /** For tests only (the service's operators give banners): sets a signed-in player's PNG or WebP profile banner. */
    public synchronized void setProfileBanner(UUID minecraftUuid, byte[] image, int frameCount, int ticksPerFrame) {
        String type = image.length > 12 && new String(image, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP")
                ? "image/webp" : "image/png";
        operatorTarget(minecraftUuid).banner = new Image(image.clone(), type, sha256(image), frameCount, ticksPerFrame);
    }

    /** The signed-in player a test's own call (Stars, Tags, banners) gives something to. */
    User operatorTarget(UUID minecraftUuid) {
        User user = userByUuid(minecraftUuid);
        if (user == null) {
            throw new IllegalArgumentException("That player has not signed in");
        }
        return user;
    }

    public synchronized List<Map<String, Object>> bugReports() {
        return List.copyOf(bugReports);
    }

    public synchronized List<Map<String, Object>> crashReports() {
        return List.copyOf(crashReports);
    }

    @Override
    public void close() {
        http.stop(0);
        signIn.close();
        try {
            realtime.stop(1000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    CoreSignIn signIn() {
        return signIn;
    }

    CoreRealtime realtime() {
        return realtime;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) {
        try (exchange) {
            Object result;
            try {
                String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
                String host = exchange.getRequestHeaders().getFirst("Host");
                String origin = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/";
                Request request = new Request(exchange, exchange.getRequestMethod(), path,
                        query(exchange.getRequestURI().getRawQuery()), body(exchange.getRequestBody()), origin);
                synchronized (this) {
                    result = route(request);
                }
            } catch (Fail failure) {
                Map<String, Object> error = obj("code", failure.code, "message", failure.getMessage(), "retryable", false);
                error.putAll(failure.extra);
                result = new Reply(failure.status, "application/json", GSON.toJson(error).getBytes(StandardCharsets.UTF_8), Map.of());
            } catch (RuntimeException invalid) {
                result = new Reply(400, "application/json", GSON.toJson(obj("code", "invalid_request",
                        "message", String.valueOf(invalid.getMessage()), "retryable", false))
                        .getBytes(StandardCharsets.UTF_8), Map.of());
            }
            Reply reply = result instanceof Reply direct ? direct : result == null ? new Reply(204, null, null, Map.of())
                    : new Reply(200, "application/json", GSON.toJson(result).getBytes(StandardCharsets.UTF_8), Map.of());
            reply.headers().forEach(exchange.getResponseHeaders()::set);
            if (reply.contentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            }
            System.out.println("Core stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " -> " + reply.status());
            exchange.sendResponseHeaders(reply.status(), reply.body() == null ? -1 : reply.body().length);
            if (reply.body() != null) {
                exchange.getResponseBody().write(reply.body());
            }
        } catch (IOException closed) {
            // The client went away; nothing to answer.
        }
    }

    private Object route(Request request) {
        String call = request.method() + " " + request.path();
        switch (call) {
            case "POST api/client/auth/challenge" -> {
                Map<String, Object> challenge = signIn.challenge(request.body());
                return new Reply(200, "application/json", GSON.toJson(challenge).getBytes(StandardCharsets.UTF_8), Map.of(
                        "x-sybevex-client-ip", request.exchange().getRemoteAddress().getAddress().getHostAddress(),
                        "x-sybevex-observed-at", iso(Instant.now())));
            }
            case "POST api/client/auth/session" -> {
                return signIn.session(request.body(), request.origin());
            }
            case "DELETE api/client/auth/session" -> {
                signIn.revoke(request.bearer());
                return null;
            }
            case "POST api/client/auth/mfa/authority" -> {
                return signIn.authority(request.body());
            }
            case "POST api/client/auth/mfa" -> {
                return signIn.newSession(signIn.redeemAssertion(string(request.body(), "assertion", 4096)));
            }
            case "POST api/client/auth/agreement" -> {
                return signIn.agreement(request.bearer(), request.body());
            }
            case "GET api/client/menu-badges" -> {
                return menuBadges();
            }
            case "POST api/client/crash-reports/anonymous" -> {
                return crashReport(null, request.body());
            }
            case "POST api/client/crash-reports" -> {
                return crashReport(crashTicketUser(request.bearer()), request.body());
            }
            case "GET api/client/update" -> {
                return update(request, false);
            }
            case "POST api/client/update" -> {
                signIn.session(request.bearer());
                return update(request, true);
            }
            default -> {
            }
        }
        Matcher ids = ID_PATH.matcher(request.path());
        if (ids.matches() && ids.group(3) == null && "GET".equals(request.method())) {
            switch (ids.group(1)) {
                case "web-access" -> {
                    return new Reply(200, "text/plain; charset=utf-8",
                            signIn.openLink(uuid(ids.group(2))).getBytes(StandardCharsets.UTF_8), Map.of());
                }
                case "api/client/web-access" -> {
                    return signIn.pollWebAccess(uuid(ids.group(2)), request.bearer());
                }
                case "downloads" -> {
                    return updateFile(updates().stream().filter(update -> update.fileName().equals(ids.group(2))).findFirst().orElse(null));
                }
                case "api/client/update" -> {
                    signIn.session(request.bearer());
                    return updateFile(updates().stream().filter(update -> update.updateId().equals(ids.group(2))).findFirst().orElse(null));
                }
                default -> {
                }
            }
        }
        User user = signIn.session(request.bearer()).user();
        Matcher cosmeticPath = COSMETIC_PATH.matcher(request.path());
        if (cosmeticPath.matches()) {
            Cosmetic cosmetic = cosmetic(cosmeticPath.group(1));
            return switch (request.method() + " " + cosmeticPath.group(2)) {
                case "GET package" -> new Reply(200, "application/vnd.sybevex.package", read(cosmetic.file()), Map.of());
                case "GET thumbnail" -> thumbnail(cosmetic);
                case "POST purchase" -> idempotent(user, request, () -> billing.purchaseCosmetic(user, cosmetic.id()));
                default -> throw new Fail(405, "method_not_allowed", "Method not allowed");
            };
        }
        Matcher tagImage = TAG_IMAGE_PATH.matcher(request.path());
        if (tagImage.matches() && "GET".equals(request.method())) {
            return users.values().stream().flatMap(owner -> owner.tags.stream())
                    .filter(tag -> tag.id().equals(tagImage.group(1)) && tag.image().sha256().equals(tagImage.group(2)))
                    .findFirst().orElseThrow(() -> new Fail(404, "tag_image_not_found", "No such Tag image"))
                    .image().reply();
        }
        Matcher banner = BANNER_PATH.matcher(request.path());
        if (banner.matches() && "GET".equals(request.method())) {
            User owner = users.get(banner.group(1));
            if (owner == null || owner.banner == null) {
                throw new Fail(404, "profile_banner_not_found", "This player has no profile banner");
            }
            return owner.banner.reply();
        }
        if (ids.matches() && "api/client/morph-packages".equals(ids.group(1)) && ids.group(3) != null
                && "POST".equals(request.method())) {
            return idempotent(user, request, () -> billing.purchaseMorphPackage(user, ids.group(2)));
        }
        Matcher friendPath = FRIEND_PATH.matcher(request.path());
        if (friendPath.matches()) {
            String target = friendPath.group(2);
            String operation = friendPath.group(3);
            String kind = friendPath.group(1) == null ? "friends" : friendPath.group(1);
            return switch (request.method() + " " + kind) {
                case "POST requests" -> answerFriendRequest(user, target, operation);
                case "POST friends" -> friendAction(user, target, operation);
                case "POST private-joins" -> privateJoin(user, target, operation);
                case "GET conversations" -> chatHistory(user, target, operation);
                default -> throw new Fail(404, "not_found", "No such endpoint: " + call);
            };
        }
        Matcher giftPath = GIFT_PATH.matcher(request.path());
        if (giftPath.matches()) {
            Gift gift = gift(user, giftPath.group(1));
            return switch (request.method() + " " + giftPath.group(2)) {
                case "GET thumbnail" -> thumbnail(gift.cosmetic);
                case "POST open", "POST seen" -> idempotent(user, request, () -> giftAction(user, gift, giftPath.group(2)));
                default -> throw new Fail(404, "not_found", "No such gift action: " + giftPath.group(2));
            };
        }
        Matcher skinPath = SKIN_PATH.matcher(request.path());
        if (skinPath.matches() && "POST".equals(request.method()) && skinPath.group(2) != null) {
            return idempotent(user, request, () -> selectSkin(user, skinPath.group(1), request.body()));
        }
        if (skinPath.matches() && "DELETE".equals(request.method()) && skinPath.group(2) == null) {
            JsonObject expected = new JsonObject();
            expected.addProperty("expectedRevision", Long.parseLong(request.query().get("expectedRevision")));
            return deleteSkin(user, skinPath.group(1), expected);
        }
        Matcher skinFile = SKIN_FILE.matcher(request.path());
        if (skinFile.matches() && "GET".equals(request.method())) {
            return skinFile(skinFile.group(1), skinFile.group(2));
        }
        return switch (call) {
            case "POST api/client/web-access" -> {
                requireUnlocked(user, user.lockSensitiveActions);
                yield signIn.startWebAccess(user, request.origin());
            }
            case "GET api/client/settings" -> clientSettings(user);
            case "PATCH api/client/settings" -> updateClientSettings(user, request.body());
            case "GET api/client/menu-preferences" -> obj("preferences", menuPreferences(user));
            case "PATCH api/client/menu-preferences" -> updateMenuPreferences(user, object(request.body(), "preferences"));
            case "GET api/client/gifts" -> giftInbox(user);
            case "GET api/client/skins" -> skins(user);
            case "POST api/client/skins" -> idempotent(user, request, () -> addSkin(user,
                    java.util.Base64.getDecoder().decode(string(request.body(), "pngBase64", 1_048_576)),
                    string(request.body(), "model", 4), skinName(user, request.body())));
            case "POST api/client/skins/import" -> idempotent(user, request, () -> importSkin(user, request.body()));
            case "POST api/client/skins/select" -> idempotent(user, request, () -> selectSkin(user, null, request.body()));
            case "GET api/client/catalog" -> catalogPage(user, request.query().get("cursor"));
            case "GET api/client/wardrobe" -> obj(
                    "balanceStars", user.balanceStars,
                    "equipment", equipment(user, null),
                    "ownedCosmetics", catalogue().values().stream().filter(cosmetic -> owns(user, cosmetic))
                            .map(cosmetic -> remoteCosmetic(cosmetic, user)).toList(),
                    "cosmeticLimit", COSMETIC_LIMIT);
            case "GET api/client/runtime-projection" -> runtimeProjection(user, request.bearer());
            case "GET api/client/wardrobe-actors" -> wardrobeActors(user);
            case "POST api/client/purchases" -> idempotent(user, request, () -> billing.purchaseMany(user, request.body()));
            case "POST api/client/promo-codes/preview" -> billing.previewPromoCode(user, request.body());
            case "POST api/client/promo-codes/redeem" -> idempotent(user, request, () -> billing.redeemPromoCode(user, request.body()));
            case "GET api/client/equipment" -> equipment(user, null);
            case "POST api/client/equipment/equip" -> idempotent(user, request, () -> changeEquipment(user, request.body(), true));
            case "POST api/client/equipment/unequip" -> idempotent(user, request, () -> changeEquipment(user, request.body(), false));
            case "POST api/client/equipment/configure" -> idempotent(user, request, () -> configure(user, request.body()));
            case "GET api/client/security" -> security(user);
            case "PATCH api/client/security" -> updateSecurity(user, request.body());
            case "POST api/client/security/challenge" -> signIn.mfaChallenge(user, "protected_action", request.origin());
            case "POST api/client/security/unlock" -> {
                if (signIn.redeemAssertion(string(request.body(), "assertion", 4096)) != user) {
                    throw new Fail(403, "mfa_assertion_invalid", "The assertion belongs to another player");
                }
                user.unlockedUntil = Instant.now().plusSeconds(UNLOCK_SECONDS);
                yield security(user);
            }
            case "DELETE api/client/security/unlock" -> {
                user.unlockedUntil = null;
                yield security(user);
            }
            case "GET api/client/friends" -> roster(user);
            case "POST api/client/friends/requests" -> friendRequest(user, string(request.body(), "minecraftName", 16));
            case "POST api/client/friends/server-invites" -> serverInvite(user, string(request.body(), "targetUserId", 128));
            case "GET api/client/friends/preferences" -> socialPreferences(user, null);
            case "PATCH api/client/friends/preferences" -> socialPreferences(user,
                    string(request.body(), "friendRequestPermission", 32));
            case "POST api/client/friends/conversations" -> openConversation(user, string(request.body(), "peerUserId", 128));
            case "POST api/client/realtime-ticket" -> realtimeTicket(user, request);
            case "POST api/client/activity" -> {
                activity(user, request.body(), request.header("x-sybevex-activity-report"));
                yield null;
            }
            case "GET api/client/activity/server-privacy" -> serverPrivacy(user, null,
                    "true".equals(request.header("x-sybevex-defer-server-share")));
            case "POST api/client/activity/server-privacy" -> serverPrivacy(user,
                    string(request.body(), "decision", 16), true);
            case "GET api/client/discord-presence" -> discordPresence(user);
            case "POST api/client/bug-reports" -> bugReport(user, request);
            case "POST api/client/crash-reports/ticket" -> obj("ticket", signIn.signed("cmq_crash_v1_"
                    + CoreSignIn.base64((user.id + ":" + Instant.now().plus(Duration.ofHours(13)).getEpochSecond())
                    .getBytes(StandardCharsets.UTF_8))));
            default -> throw new Fail(404, "not_found", "No such endpoint: " + call);
        };
    }

    private Object idempotent(User user, Request request, java.util.function.Supplier<Object> action) {
        String key = request.header("Idempotency-Key");
        if (key == null) {
            return action.get();
        }
        String scoped = request.path() + " " + key;
        Object previous = user.idempotent.get(scoped);
        if (previous != null) {
            return previous;
        }
        Object result = action.get();
        user.idempotent.put(scoped, result);
        return result;
    }

    // ---------------------------------------------------------------- Users

    User signedIn(UUID uuid, String name) {
        User user = userByUuid(uuid);
        if (user == null) {
            user = new User("usr_" + sha256((uuid + "").getBytes(StandardCharsets.UTF_8)).substring(0, 20), uuid, name);
            users.put(user.id, user);
        }
        user.name = name;
        return user;
    }

    User userById(String id) {
        return users.get(id);
    }

    User userByUuid(UUID uuid) {
        return users.values().stream().filter(user -> user.uuid.equals(uuid)).findFirst().orElse(null);
    }

    void requireUnlocked(User user, boolean protectedAction) {
        if (protectedAction && !unlocked(user)) {
            throw new Fail(403, "security_unlock_required", "Unlock security with MFA first");
        }
    }

    private static boolean unlocked(User user) {
        return user.unlockedUntil != null && user.unlockedUntil.isAfter(Instant.now());
    }

    private Map<String, Object> security(User user) {
        boolean any = user.lockPaidPurchases || user.lockSensitiveActions || user.lockSettingsChanges;
        boolean locked = any && !unlocked(user);
        return obj(
                "locked", locked,
                "preferences", obj(
                        "paidPurchases", user.lockPaidPurchases,
                        "sensitiveActions", user.lockSensitiveActions,
                        "settingsChanges", user.lockSettingsChanges),
                "preferencesMutable", !locked,
                "unlockDurationSeconds", UNLOCK_SECONDS,
                "unlockExpiresAt", unlocked(user) ? iso(user.unlockedUntil) : null);
    }

    private Map<String, Object> updateSecurity(User user, JsonObject body) {
        if (Boolean.TRUE.equals(security(user).get("locked"))) {
            throw new Fail(403, "security_unlock_required", "Unlock security with MFA first");
        }
        user.lockPaidPurchases = bool(body, "paidPurchases");
        user.lockSensitiveActions = bool(body, "sensitiveActions");
        user.lockSettingsChanges = bool(body, "settingsChanges");
        signIn.protect(user, user.lockPaidPurchases || user.lockSensitiveActions || user.lockSettingsChanges);
        return security(user);
    }

    // ---------------------------------------------------------------- Client settings

    Map<String, Object> clientSettings(User user) {
        return obj(
                "revision", user.settingsRevision,
                "minecraftUuid", user.uuid.toString(),
                "settings", user.settings,
                "emfOverrideEnabled", user.emfOverride,
                "wfgPhysicsFixEnabled", user.wfgPhysicsFix);
    }

    private Map<String, Object> updateClientSettings(User user, JsonObject body) {
        requireUnlocked(user, user.lockSettingsChanges);
        long expected = body.get("expectedRevision").getAsLong();
        if (expected != user.settingsRevision) {
            throw new Fail(409, "settings_revision_conflict", "Settings changed since revision " + expected,
                    obj("revision", user.settingsRevision));
        }
        JsonObject settings = object(body, "settings");
        for (String section : List.of("animation", "camera", "compatibility", "emotes", "preview")) {
            object(settings, section);
        }
        user.settings = settings.deepCopy();
        user.emfOverride = bool(settings.getAsJsonObject("compatibility"), "emfOverrideEnabled");
        user.wfgPhysicsFix = bool(settings.getAsJsonObject("compatibility"), "wfgPhysicsFixEnabled");
        user.settingsRevision++;
        realtime.settingsChanged(user);
        return clientSettings(user);
    }

    // ---------------------------------------------------------------- Catalogue

    /** Reads the package folder, hashing only files that are new or changed since the last read. */
    synchronized Map<String, Cosmetic> catalogue() {
        Map<String, Cosmetic> catalogue = new LinkedHashMap<>();
        Map<Path, Cosmetic> seen = new HashMap<>();
        for (Path folder : list(packages)) {
            String type = folder.getFileName().toString().toLowerCase(Locale.ROOT);
            if (!Files.isDirectory(folder) || "updates".equals(type) || !type.matches("[a-z0-9_-]{1,32}")) {
                continue;
            }
            for (Path file : list(folder)) {
                String name = file.getFileName().toString();
                if (!Files.isRegularFile(file) || name.startsWith(".") || name.endsWith(".properties") || name.endsWith(".png")) {
                    continue;
                }
                Cosmetic cosmetic = describe(type, file);
                seen.put(file, cosmetic);
                catalogue.putIfAbsent(cosmetic.id(), cosmetic);
            }
        }
        scanned.keySet().retainAll(seen.keySet());
        return catalogue;
    }

    private Cosmetic describe(String type, Path file) {
        try {
            long size = Files.size(file);
            long modified = Files.getLastModifiedTime(file).toMillis();
            Cosmetic known = scanned.get(file);
            if (known != null && known.bytes() == size && known.modified() == modified) {
                return known;
            }
            String name = file.getFileName().toString();
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            Properties properties = new Properties();
            Path sidecar = file.resolveSibling(base + ".properties");
            if (Files.isRegularFile(sidecar)) {
                try (Reader reader = Files.newBufferedReader(sidecar)) {
                    properties.load(reader);
                }
            }
            Path thumbnail = file.resolveSibling(base + ".png");
            String id = base.matches("[0-9A-Za-z]{12}") ? base
                    : sha256((type + "/" + base).getBytes(StandardCharsets.UTF_8)).substring(0, 12);
            String price = properties.getProperty("price");
            Cosmetic cosmetic = new Cosmetic(id, type,
                    "cape".equals(type) || "emote".equals(type) ? type : "accessory",
                    properties.getProperty("title", base), properties.getProperty("description", ""),
                    properties.getProperty("creator", "Local"), file, size, sha256(read(file)), modified,
                    price == null ? null : Long.valueOf(price), Boolean.parseBoolean(properties.getProperty("nsfw")),
                    properties.getProperty("morphPackage"), properties.getProperty("morphSlot"),
                    properties.getProperty("bodyGroup"), Files.isRegularFile(thumbnail) ? thumbnail : null);
            scanned.put(file, cosmetic);
            return cosmetic;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read package " + file, failure);
        }
    }

    Cosmetic cosmetic(String id) {
        Cosmetic cosmetic = catalogue().get(id);
        if (cosmetic == null) {
            throw new Fail(404, "cosmetic_not_found", "No cosmetic " + id);
        }
        return cosmetic;
    }

    boolean owns(User user, Cosmetic cosmetic) {
        return cosmetic.price() == null || user.purchased.contains(cosmetic.id());
    }

    private Map<String, Object> catalogPage(User user, String cursor) {
        List<Cosmetic> all = new ArrayList<>(catalogue().values());
        int start = cursor == null ? 0 : Integer.parseInt(cursor);
        if (start < 0 || start > all.size()) {
            throw new Fail(400, "invalid_cursor", "The cursor is not valid");
        }
        int end = Math.min(all.size(), start + CATALOGUE_PAGE);
        return obj(
                "cosmetics", all.subList(start, end).stream().map(cosmetic -> remoteCosmetic(cosmetic, user)).toList(),
                "nextCursor", end < all.size() ? String.valueOf(end) : null);
    }

    Map<String, Object> remoteCosmetic(Cosmetic cosmetic, User user) {
        return obj(
                "id", cosmetic.id(),
                "title", cosmetic.title(),
                "description", cosmetic.description(),
                "creatorName", cosmetic.creator(),
                "creatorKind", "user",
                "creatorId", "creator_" + sha256(cosmetic.creator().getBytes(StandardCharsets.UTF_8)).substring(0, 16),
                "assetKind", cosmetic.kind(),
                "assetBytes", cosmetic.bytes(),
                "assetSha256", cosmetic.sha256(),
                "assetUrl", "/api/cosmetics/" + cosmetic.id() + "/package",
                "priceStars", cosmetic.price(),
                "owned", owns(user, cosmetic),
                "variantDefaultId", null,
                "variantGroupId", null,
                "defaultVariant", true,
                "previewCamera", obj("yawDegrees", 180.0, "pitchDegrees", -10.0, "zoom", 1.0, "targetYBlocks", 0.9),
                "bodyGroup", cosmetic.bodyGroup(),
                "accessoryType", "accessory".equals(cosmetic.kind()) ? cosmetic.type() : null,
                "promoExclusive", false,
                "nsfw", cosmetic.nsfw(),
                "publishedAtEpochMillis", cosmetic.modified(),
                "thumbnailUrl", cosmetic.thumbnail() == null ? null : "/api/cosmetics/" + cosmetic.id() + "/thumbnail",
                "morphPackageThumbnailUrl", null,
                "morphPackageId", cosmetic.morphPackageId(),
                "morphSlot", cosmetic.morphSlot(),
                "premiumDiscountApplied", false);
    }

    // ---------------------------------------------------------------- Equipment

    /** The equipment of a player as seen by viewer (null for the player's own wardrobe). */
    Map<String, Object> equipment(User user, User viewer) {
        List<Object> cosmetics = new ArrayList<>();
        Map<String, Cosmetic> catalogue = catalogue();
        for (String id : user.equipped) {
            Cosmetic cosmetic = catalogue.get(id);
            if (cosmetic == null) {
                continue;
            }
            JsonObject settings = user.cosmeticSettings.getOrDefault(id, new JsonObject());
            JsonElement side = settings.get("side");
            JsonElement hideWith = settings.get("hideWith");
            JsonElement placement = settings.get("placement");
            JsonElement mirrored = settings.get("emoteMirrored");
            cosmetics.add(obj(
                    "id", id,
                    "cosmeticType", cosmetic.type(),
                    "creatorName", cosmetic.creator(),
                    "packageBytes", cosmetic.bytes(),
                    "packageSha256", cosmetic.sha256(),
                    "downloadPath", "/api/cosmetics/" + id + "/package",
                    "category", cosmetic.bodyGroup(),
                    "nsfw", cosmetic.nsfw(),
                    "side", side == null ? null : side.getAsString(),
                    "hideWith", hideWith != null ? hideWith : obj("helmet", false, "chestplate", false, "leggings", false,
                            "boots", false, "cloak", false, "elytra", false, "parrot", false, "backSlot", false),
                    "hideWithOverridden", hideWith != null,
                    "placement", placement != null ? placement : obj("translation", vector(0), "rotationDegrees", vector(0),
                            "scale", vector(1), "mirrored", false),
                    "placementOverridden", placement != null,
                    "emoteMirrored", mirrored != null && mirrored.getAsBoolean(),
                    "emoteMirrorOverridden", mirrored != null,
                    "morphSlot", cosmetic.morphSlot()));
        }
        return obj(
                "revision", user.revision,
                "minecraftUuid", user.uuid.toString(),
                "minecraftName", user.name,
                "friend", viewer != null && viewer.friends.contains(user.id),
                "skin", user.skins.stream().filter(skin -> skin.id().equals(user.activeSkinId)).findFirst()
                        .map(CoreServer::skinDescriptor).orElse(null),
                "tags", user.tags.stream().map(tag -> obj("id", tag.id(), "label", tag.label(), "color", tag.color(),
                        "image", obj("byteCount", tag.image().bytes().length, "downloadPath", tag.imagePath(),
                                "frameCount", tag.image().frameCount(), "sha256", tag.image().sha256(),
                                "ticksPerFrame", tag.image().ticksPerFrame()))).toList(),
                "cosmetics", cosmetics);
    }

    Boolean emoteMirrored(User user, String cosmeticId) {
        JsonObject settings = user.cosmeticSettings.get(cosmeticId);
        return settings == null || !settings.has("emoteMirrored") ? null : settings.get("emoteMirrored").getAsBoolean();
    }

    private void requireRevision(User user, JsonObject body) {
        long expected = body.get("expectedRevision").getAsLong();
        if (expected != user.revision) {
            throw new Fail(409, "equipment_revision_conflict", "Equipment changed since revision " + expected,
                    obj("equipment", equipment(user, null)));
        }
    }

    private Map<String, Object> changeEquipment(User user, JsonObject body, boolean equip) {
        requireRevision(user, body);
        List<String> ids = new ArrayList<>();
        if (body.has("cosmeticIds")) {
            body.getAsJsonArray("cosmeticIds").forEach(id -> ids.add(id.getAsString()));
        } else {
            ids.add(string(body, "cosmeticId", 64));
        }
        Set<String> next = new LinkedHashSet<>(user.equipped);
        for (String id : ids) {
            Cosmetic cosmetic = cosmetic(id);
            if (!equip) {
                if (!next.remove(id)) {
                    throw new Fail(409, "cosmetic_not_equipped", id + " is not equipped");
                }
                continue;
            }
            if (!owns(user, cosmetic)) {
                throw new Fail(403, "cosmetic_not_owned", id + " is not owned");
            }
            if ("cape".equals(cosmetic.type())) {
                next.removeIf(other -> "cape".equals(catalogue().get(other) == null ? null : catalogue().get(other).type()));
            }
            next.add(id);
        }
        long worn = next.stream().map(catalogue()::get).filter(cosmetic -> cosmetic != null && !"emote".equals(cosmetic.kind())).count();
        if (equip && worn > COSMETIC_LIMIT) {
            throw new Fail(409, "cosmetic_limit_reached", "At most " + COSMETIC_LIMIT + " cosmetics can be worn");
        }
        user.equipped.clear();
        user.equipped.addAll(next);
        user.revision++;
        System.out.println("Core stand-in: " + user.name + " equipment revision " + user.revision + ": " + user.equipped);
        realtime.equipmentChanged(user);
        return equipment(user, null);
    }

    private Map<String, Object> configure(User user, JsonObject body) {
        requireRevision(user, body);
        requireUnlocked(user, user.lockSettingsChanges);
        String id = string(body, "cosmeticId", 64);
        Cosmetic cosmetic = cosmetic(id);
        if (!user.equipped.contains(id)) {
            throw new Fail(409, "cosmetic_not_equipped", id + " is not equipped");
        }
        JsonObject settings = user.cosmeticSettings.getOrDefault(id, new JsonObject()).deepCopy();
        if (body.has("settings")) {
            for (JsonElement element : body.getAsJsonArray("settings")) {
                JsonObject setting = element.getAsJsonObject();
                if (!"SIDE".equals(string(setting, "type", 16)) || "emote".equals(cosmetic.kind())) {
                    throw new Fail(400, "invalid_setting", "Only SIDE is set through settings");
                }
                String side = string(object(setting, "data"), "side", 5);
                if (!side.equals("LEFT") && !side.equals("RIGHT")) {
                    throw new Fail(400, "invalid_setting", "SIDE must be LEFT or RIGHT");
                }
                settings.addProperty("side", side);
            }
        } else {
            String type = string(body, "settingType", 16);
            JsonElement setting = body.get("setting");
            JsonObject data = setting == null || setting.isJsonNull() ? null : object(setting.getAsJsonObject(), "data");
            switch (type) {
                case "HIDE_WITH" -> {
                    if (data == null) {
                        settings.remove("hideWith");
                    } else {
                        JsonObject hideWith = new JsonObject();
                        for (String slot : List.of("helmet", "chestplate", "leggings", "boots", "cloak", "elytra", "parrot", "backSlot")) {
                            hideWith.addProperty(slot, bool(data, slot));
                        }
                        settings.add("hideWith", hideWith);
                    }
                }
                case "PLACEMENT" -> {
                    if ("morph".equals(cosmetic.type()) || "emote".equals(cosmetic.kind())) {
                        throw new Fail(400, "invalid_setting", "This cosmetic has no placement");
                    }
                    if (data == null) {
                        settings.remove("placement");
                    } else {
                        JsonObject placement = new JsonObject();
                        for (String part : List.of("translation", "rotationDegrees", "scale")) {
                            JsonObject vector = object(data, part);
                            JsonObject copy = new JsonObject();
                            for (String axis : List.of("x", "y", "z")) {
                                double value = vector.get(axis).getAsDouble();
                                if (!Double.isFinite(value) || "scale".equals(part) && value <= 0.0) {
                                    throw new Fail(400, "invalid_setting", part + " is out of range");
                                }
                                copy.addProperty(axis, value);
                            }
                            placement.add(part, copy);
                        }
                        placement.addProperty("mirrored", bool(data, "mirrored"));
                        settings.add("placement", placement);
                    }
                }
                case "EMOTE_MIRROR" -> {
                    if (!"emote".equals(cosmetic.kind())) {
                        throw new Fail(400, "invalid_setting", "Only emotes can be mirrored");
                    }
                    if (data == null) {
                        settings.remove("emoteMirrored");
                    } else {
                        settings.addProperty("emoteMirrored", bool(data, "mirrored"));
                    }
                }
                default -> throw new Fail(400, "invalid_setting", "Unknown setting type " + type);
            }
        }
        user.cosmeticSettings.put(id, settings);
        user.revision++;
        realtime.equipmentChanged(user);
        return equipment(user, null);
    }

    private Map<String, Object> runtimeProjection(User user, String token) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        List<Object> generations = new ArrayList<>();
        Map<String, Cosmetic> catalogue = catalogue();
        for (String id : user.equipped) {
            Cosmetic cosmetic = catalogue.get(id);
            if (cosmetic == null || "emote".equals(cosmetic.kind()) || generations.size() == MAXIMUM_GENERATIONS) {
                continue;
            }
            String generationId = "gen_" + sha256((id + ":" + cosmetic.sha256()).getBytes(StandardCharsets.UTF_8)).substring(0, 32);
            generations.add(obj(
                    "cosmeticId", id,
                    "generationId", generationId,
                    "generationDigest", "sha256:" + sha256((generationId + ":" + cosmetic.sha256()).getBytes(StandardCharsets.UTF_8)),
                    "packageSha256", cosmetic.sha256(),
                    "packageBytes", cosmetic.bytes(),
                    "outcome", "STATIC_BASE",
                    "dynamicAppearance", "STATIC_BASE",
                    "surface", obj(
                            "enabled", true,
                            "actions", List.of("START", "BURST", "STOP"),
                            "budget", obj("maximumEmitters", 8, "maximumParticles", 512,
                                    "maximumParticlesPerTick", 32, "maximumSurfaceSamples", 256))));
        }
        return obj(
                "equipmentRevision", user.revision,
                "issuedAt", iso(now),
                "expiresAt", iso(now.plus(Duration.ofMinutes(10))),
                "minecraftUuid", user.uuid.toString(),
                "sessionId", signIn.session(token).sessionId(),
                "generations", generations);
    }

    private Map<String, Object> wardrobeActors(User user) {
        List<Object> actors = new ArrayList<>();
        // Friends take the resident actors 3 through 16.
        for (String friendId : user.friends) {
            if (actors.size() == 14) {
                break;
            }
            User friend = users.get(friendId);
            actors.add(obj(
                    "actorIndex", actors.size() + 3,
                    "minecraftUuid", friend.uuid.toString(),
                    "minecraftName", friend.name,
                    "source", "friend",
                    "skinModel", "wide",
                    "skinUrl", null,
                    "equipment", equipment(friend, user)));
        }
        return obj("actors", actors);
    }

    // ---------------------------------------------------------------- Social

    private Map<String, Object> profile(User user) {
        Map<String, Object> profile = obj(
                "userId", user.id,
                "displayName", user.name,
                "minecraftName", user.name,
                "minecraftUuid", user.uuid.toString(),
                "profileColors", obj("premium", false),
                "profileTags", user.tags.stream().map(tag -> obj("id", tag.id(), "name", tag.name(), "label", tag.label(),
                        "description", tag.description(), "color", tag.color(), "equippedSlot", null,
                        "imageDimension", 64, "imageFrameCount", tag.image().frameCount(), "imagePath", tag.imagePath(),
                        "imageTicksPerFrame", tag.image().ticksPerFrame())).toList(),
                "activity", activityObject(user));
        if (user.banner != null) {
            profile.put("profileBanner", user.banner.metadata());
        }
        return profile;
    }

    private Map<String, Object> activityObject(User user) {
        String since = iso(user.activitySince);
        return switch (user.activity) {
            case "in_game" -> obj("kind", "in_game", "startedAt", since,
                    "state", realtime.emoting(user) ? "emoting" : "playing",
                    "serverKind", user.privateServer == null ? null : user.privateServer ? "private" : "public");
            case "online" -> user.menuState == null ? obj("kind", "online", "startedAt", since)
                    : obj("kind", "online", "startedAt", since, "state", user.menuState);
            case "wardrobe", "browsing_servers", "idle" -> obj("kind", user.activity, "startedAt", since);
            default -> null;
        };
    }

    private String sharedServer(User user) {
        if (!"in_game".equals(user.activity) || user.serverId == null || !"shared".equals(classification(user))) {
            return null;
        }
        return user.serverPort == 25565 ? user.serverHost : user.serverHost + ":" + user.serverPort;
    }

    private Map<String, Object> roster(User viewer) {
        List<Object> friends = new ArrayList<>();
        Map<String, String> privateJoinStates = new LinkedHashMap<>();
        privateJoins.removeIf(join -> !join.expiresAt.isAfter(Instant.now()));
        for (String friendId : viewer.friends) {
            User friend = users.get(friendId);
            Map<String, Object> value = profile(friend);
            String availability = switch (friend.activity) {
                case "offline" -> "offline";
                case "in_game" -> friend.serverId != null && friend.serverId.equals(viewer.serverId)
                        && "in_game".equals(viewer.activity) ? "same_server" : "in_game";
                default -> "idle";
            };
            value.put("availability", availability);
            value.put("server", sharedServer(friend));
            friends.add(value);
            String privateJoin = privateJoinState(viewer, friend);
            if ("in_game".equals(availability) && privateJoin != null) {
                privateJoinStates.put(friend.id, privateJoin);
            }
        }
        Instant now = Instant.now();
        invites.removeIf(invite -> !invite.expiresAt().isAfter(now));
        return obj(
                "viewer", profile(viewer),
                "friends", friends,
                "incomingRequests", friendRequests.values().stream().filter(request -> request.to() == viewer)
                        .map(request -> obj(
                                "createdAt", iso(request.createdAt()),
                                "displayName", request.from().name,
                                "friendshipId", request.id(),
                                "minecraftUuid", request.from().uuid.toString(),
                                "userId", request.from().id,
                                "minecraftName", request.from().name))
                        .toList(),
                "joinInvites", invites.stream().filter(invite -> invite.to() == viewer)
                        .map(invite -> obj(
                                "createdAt", iso(invite.createdAt()),
                                "displayName", invite.from().name,
                                "id", invite.id(),
                                "minecraftUuid", invite.from().uuid.toString(),
                                "server", invite.server(),
                                "userId", invite.from().id))
                        .toList(),
                "notifications", obj("enabled", true, "friendRequests", true, "inGame", true,
                        "messages", true, "online", true, "soundEnabled", true),
                "favoriteFriends", List.copyOf(viewer.favorites),
                "blockedUsers", viewer.blocked.stream()
                        .map(id -> obj("userId", id, "minecraftUuid", users.get(id).uuid.toString())).toList(),
                "privateJoinRequests", obj("states", privateJoinStates, "notices", privateJoins.stream()
                        .filter(join -> join.to == viewer && "pending".equals(join.status)
                                || join.from == viewer && "approved".equals(join.status))
                        .map(join -> {
                            User other = join.to == viewer ? join.from : join.to;
                            return obj("id", join.id, "userId", other.id, "displayName", other.name,
                                    "minecraftUuid", other.uuid.toString(), "expiresAt", iso(join.expiresAt),
                                    "kind", join.to == viewer ? "request" : "approved");
                        }).toList()));
    }

    private User userByName(String minecraftName) {
        return users.values().stream().filter(other -> other.name.equalsIgnoreCase(minecraftName))
                .findFirst().orElseThrow(() -> new Fail(404, "user_not_found", "No player by that name uses the mod"));
    }

    private Map<String, Object> friendRequest(User user, String minecraftName) {
        User target = userByName(minecraftName);
        if (target == user) {
            throw new Fail(400, "cannot_friend_self", "You cannot add yourself");
        }
        if (user.friends.contains(target.id)) {
            throw new Fail(409, "already_friends", "You are already friends");
        }
        if (user.blocked.contains(target.id) || target.blocked.contains(user.id)) {
            throw new Fail(403, "friend_request_blocked", "You cannot send this player a friend request");
        }
        for (FriendRequest request : friendRequests.values()) {
            if (request.from() == target && request.to() == user) {
                // A request answering one that waits makes the friendship; the client reads only
                // "pending" here and sees the new friend on its next roster.
                friendRequests.remove(request.id());
                user.friends.add(target.id);
                target.friends.add(user.id);
                realtime.friendsChanged(target);
                return obj("friendshipId", request.id(), "status", "pending");
            }
            if (request.from() == user && request.to() == target) {
                return obj("friendshipId", request.id(), "status", "pending");
            }
        }
        // The target's own setting decides who may ask: everyone, friends of their friends or nobody.
        if ("nobody".equals(target.friendRequestPermission) || "friends_of_friends".equals(target.friendRequestPermission)
                && user.friends.stream().noneMatch(target.friends::contains)) {
            throw new Fail(403, "friend_requests_closed", "This player does not accept friend requests from you");
        }
        FriendRequest request = new FriendRequest(UUID.randomUUID().toString(), user, target, Instant.now());
        friendRequests.put(request.id(), request);
        realtime.friendsChanged(target);
        return obj("friendshipId", request.id(), "status", "pending");
    }

    private Map<String, Object> serverInvite(User user, String targetUserId) {
        User target = users.get(targetUserId);
        if (target == null || !user.friends.contains(target.id)) {
            throw new Fail(403, "not_friends", "You can only invite friends");
        }
        if (!"in_game".equals(user.activity) || user.serverId == null) {
            throw new Fail(409, "not_on_server", "You are not on a multiplayer server");
        }
        Instant now = Instant.now();
        Invite invite = new Invite(UUID.randomUUID().toString(), user, target,
                user.serverPort == 25565 ? user.serverHost : user.serverHost + ":" + user.serverPort, now,
                now.plus(Duration.ofMinutes(5)));
        invites.add(invite);
        realtime.friendsChanged(target);
        return obj("id", invite.id(), "status", "sent", "expiresAt", iso(invite.expiresAt()));
    }

    private Map<String, Object> answerFriendRequest(User user, String friendshipId, String decision) {
        FriendRequest request = friendRequests.get(friendshipId);
        if (request == null || request.to() != user || !Set.of("accept", "decline").contains(decision)) {
            throw new Fail(404, "friend_request_not_found", "This friend request is no longer open");
        }
        friendRequests.remove(friendshipId);
        if ("accept".equals(decision)) {
            user.friends.add(request.from().id);
            request.from().friends.add(user.id);
            realtime.friendsChanged(request.from());
        }
        return obj("friendshipId", friendshipId, "status", "accept".equals(decision) ? "accepted" : "declined");
    }

    private Map<String, Object> friendAction(User user, String userId, String operation) {
        User other = users.get(userId);
        if (other == null || other == user || !"block".equals(operation) && !user.friends.contains(other.id)) {
            throw new Fail(403, "not_friends", "This player is not your friend");
        }
        switch (operation) {
            case "favorite" -> user.favorites.add(other.id);
            case "unfavorite" -> user.favorites.remove(other.id);
            case "unfriend", "block" -> {
                user.friends.remove(other.id);
                other.friends.remove(user.id);
                user.favorites.remove(other.id);
                other.favorites.remove(user.id);
                privateJoins.removeIf(join -> join.from == user && join.to == other || join.from == other && join.to == user);
                if ("block".equals(operation)) {
                    user.blocked.add(other.id);
                    friendRequests.values().removeIf(request -> request.from() == other && request.to() == user
                            || request.from() == user && request.to() == other);
                }
                realtime.friendsChanged(other);
            }
            default -> throw new Fail(404, "not_found", "Unknown friend action " + operation);
        }
        return obj("userId", other.id, "operation", operation);
    }

    private Map<String, Object> socialPreferences(User user, String permission) {
        if (permission != null) {
            if (!Set.of("everyone", "friends_of_friends", "nobody").contains(permission)) {
                throw new Fail(400, "invalid_permission", "Unknown friend request permission " + permission);
            }
            user.friendRequestPermission = permission;
        }
        return obj("friendRequestPermission", user.friendRequestPermission);
    }

    /**
     * A friend in game on a server whose address is not shared with friends may be asked to let the
     * viewer join: available, pending while asked, silenced after a decline until the request ends.
     */
    private String privateJoinState(User viewer, User friend) {
        if (!"in_game".equals(friend.activity) || friend.serverHost == null || sharedServer(friend) != null) {
            return null;
        }
        for (PrivateJoin join : privateJoins) {
            if (join.from == viewer && join.to == friend) {
                return "declined".equals(join.status) ? "silenced" : "pending";
            }
        }
        return "available";
    }

    /** "request" names the friend; accept and decline answer a request to the user, join uses an approved one. */
    private Map<String, Object> privateJoin(User user, String target, String operation) {
        privateJoins.removeIf(join -> !join.expiresAt.isAfter(Instant.now()));
        if ("request".equals(operation)) {
            User host = users.get(target);
            if (host == null || !user.friends.contains(host.id)) {
                throw new Fail(403, "not_friends", "You can only ask friends");
            }
            if (!"available".equals(privateJoinState(user, host))) {
                throw new Fail(409, "private_join_unavailable", "You cannot ask to join this friend now");
            }
            PrivateJoin join = new PrivateJoin(user, host);
            privateJoins.add(join);
            realtime.friendsChanged(host);
            return obj("id", join.id, "status", "sent", "expiresAt", iso(join.expiresAt));
        }
        PrivateJoin join = privateJoins.stream().filter(value -> value.id.equals(target)).findFirst()
                .filter(value -> "join".equals(operation)
                        ? value.from == user && "approved".equals(value.status) && value.to.serverHost != null
                        : value.to == user && "pending".equals(value.status) && Set.of("accept", "decline").contains(operation))
                .orElseThrow(() -> new Fail(404, "private_join_not_found", "This request is no longer available"));
        if ("join".equals(operation)) {
            privateJoins.remove(join);
            return obj("id", join.id, "server",
                    join.to.serverPort == 25565 ? join.to.serverHost : join.to.serverHost + ":" + join.to.serverPort);
        }
        join.status = "accept".equals(operation) ? "approved" : "declined";
        if ("approved".equals(join.status)) {
            join.expiresAt = Instant.now().plus(Duration.ofMinutes(1));
        }
        realtime.friendsChanged(join.from);
        return obj("id", join.id, "status", "accept".equals(operation) ? "accepted" : "declined");
    }

    private Map<String, Object> openConversation(User user, String peerUserId) {
        User peer = users.get(peerUserId);
        if (peer == null || !user.friends.contains(peer.id)) {
            throw new Fail(403, "not_friends", "You can only chat with friends");
        }
        String pair = user.id.compareTo(peer.id) < 0 ? user.id + " " + peer.id : peer.id + " " + user.id;
        return obj("ok", true, "conversationId",
                conversations.computeIfAbsent(pair, ignored -> new Conversation(UUID.randomUUID().toString(), user, peer)).id());
    }

    /** The client sends no chat messages, so a conversation's history holds none. */
    private Map<String, Object> chatHistory(User user, String conversationId, String part) {
        Conversation conversation = conversations.values().stream()
                .filter(value -> value.id().equals(conversationId) && (value.first() == user || value.second() == user))
                .findFirst().filter(value -> "messages".equals(part))
                .orElseThrow(() -> new Fail(404, "conversation_not_found", "No such conversation"));
        User peer = conversation.first() == user ? conversation.second() : conversation.first();
        if (!user.friends.contains(peer.id)) {
            throw new Fail(403, "not_friends", "You can only chat with friends");
        }
        return obj("protocolVersion", 1, "conversation", obj("id", conversation.id(), "peer", obj("userId", peer.id)),
                "messages", List.of(), "nextBefore", null);
    }

    // ---------------------------------------------------------------- Realtime, activity, privacy

    private Map<String, Object> realtimeTicket(User user, Request request) {
        JsonObject body = request.body();
        String room;
        if (body.has("roomKind")) {
            if (!"singleplayer".equals(string(body, "roomKind", 16))) {
                throw new Fail(400, "invalid_room", "Unknown room kind");
            }
            room = "singleplayer:" + user.id;
            user.serverId = null;
            user.serverHost = null;
        } else {
            JsonObject endpoint = object(body, "serverEndpoint");
            String host = string(endpoint, "host", 253);
            int port = endpoint.get("port").getAsInt();
            String serverId = string(body, "serverId", 31);
            String formatted = host.indexOf(':') >= 0 ? "[" + host + "]:" + port : host + ":" + port;
            if (port < 1 || port > 65535 || !serverId.equals("server_"
                    + sha256((ROOM_DOMAIN + formatted).getBytes(StandardCharsets.UTF_8)).substring(0, 24))) {
                throw new Fail(400, "invalid_server", "serverId does not match the server endpoint");
            }
            room = serverId;
            user.serverHost = host;
            user.serverPort = port;
            user.serverId = serverId;
        }
        String hostHeader = request.header("Host");
        String host = hostHeader == null ? "127.0.0.1" : hostHeader.replaceFirst(":[0-9]+$", "");
        if (!Set.of("127.0.0.1", "localhost", "[::1]").contains(host)) {
            host = "127.0.0.1";
        }
        return obj(
                "ticket", realtime.issue(user, room),
                "expiresAt", iso(Instant.now().plusSeconds(60)),
                "webSocketUrl", "ws://" + host + ":" + realtime.getPort() + "/api/client/realtime");
    }

    private void activity(User user, JsonObject body, String reportId) {
        String activity = string(body, "activity", 24);
        if (!Set.of("in_game", "wardrobe", "browsing_servers", "online", "idle", "offline").contains(activity)) {
            throw new Fail(400, "invalid_activity", "Unknown activity " + activity);
        }
        if (reportId != null && !reportId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new Fail(400, "invalid_report", "x-sybevex-activity-report must be a lowercase UUID");
        }
        if (!activity.equals(user.activity)) {
            user.activitySince = Instant.now();
        }
        user.activity = activity;
        user.menuState = "online".equals(activity) && body.has("state") ? string(body, "state", 24) : null;
        user.privateServer = "in_game".equals(activity) && body.has("server")
                ? bool(object(body, "server"), "private") : null;
        user.activityReportId = reportId;
        user.activityRevision++;
    }

    private String classification(User user) {
        if (!"in_game".equals(user.activity) || user.serverId == null) {
            return "not_applicable";
        }
        String decision = user.privacy.get(user.serverId);
        if (decision != null) {
            return decision;
        }
        // The report's "private" only says the server is not shared yet; a private choice comes as a decision.
        return user.autoShare ? "shared" : "prompt";
    }

    private Reply serverPrivacy(User user, String decision, boolean deferShare) {
        boolean added = false;
        if (decision != null) {
            if (user.serverId == null) {
                throw new Fail(409, "not_on_server", "You are not on a multiplayer server");
            }
            switch (decision) {
                case "share", "auto_share" -> {
                    added = !"shared".equals(user.privacy.put(user.serverId, "shared"));
                    user.autoShare |= "auto_share".equals(decision);
                }
                case "private" -> user.privacy.put(user.serverId, "private");
                default -> throw new Fail(400, "invalid_decision", "Unknown decision " + decision);
            }
        } else if (!deferShare && "prompt".equals(classification(user))) {
            user.privacy.put(user.serverId, "shared");
            added = true;
        }
        Map<String, String> headers = new HashMap<>();
        if (user.serverHost != null) {
            headers.put("x-sybevex-server-name", URLEncoder.encode(user.serverHost, StandardCharsets.UTF_8));
        }
        if (added) {
            headers.put("x-sybevex-server-added", "true");
        }
        return new Reply(200, "application/json",
                GSON.toJson(obj("classification", classification(user))).getBytes(StandardCharsets.UTF_8), headers);
    }

    private Object discordPresence(User user) {
        if (discordApplicationId == null) {
            throw new Fail(404, "discord_not_configured", "No Discord application is configured");
        }
        Map<String, Object> publication = null;
        if (!"offline".equals(user.activity) && user.activityReportId != null) {
            // The client matches serverId against the server it is on (also when not shared), and
            // shows the server's details only when the player shared it.
            String serverId = user.serverId != null && realtime.inRoom(user, user.serverId) ? user.serverId : null;
            boolean shared = serverId != null && sharedServer(user) != null;
            String details = switch (user.activity) {
                case "online" -> "In the menus";
                case "idle" -> "Idle";
                case "wardrobe" -> "In the Wardrobe";
                case "browsing_servers" -> "Browsing servers";
                default -> shared ? "Playing on " + user.serverHost : "In game";
            };
            // Every publication takes a new revision, and the client accepts at most 60 seconds.
            publication = obj(
                    "revision", ++user.activityRevision,
                    "expiresAt", iso(Instant.now().plus(Duration.ofSeconds(60))),
                    "activity", user.activity,
                    "details", details,
                    "profileUrl", "https://sybevex.gg/users/" + user.name,
                    "activityReportId", user.activityReportId,
                    "serverId", serverId,
                    "server", !shared ? null
                            : obj("displayName", user.serverHost, "sybevexUsers", Math.max(1, realtime.roomSize(serverId))));
        }
        return obj(
                "schemaVersion", "sybevex.discord-presence.v1",
                "application", obj("id", discordApplicationId, "largeImageKey", "sybevex"),
                "publication", publication);
    }

    /** Badges worked out from the catalogue: the wardrobe button shows how many packages are new this week. */
    private Map<String, Object> menuBadges() {
        long since = Instant.now().minus(Duration.ofDays(7)).toEpochMilli();
        long fresh = catalogue().values().stream().filter(cosmetic -> cosmetic.modified() >= since).count();
        Map<String, Object> badges = new LinkedHashMap<>();
        if (fresh > 0) {
            badges.put("wardrobe", obj("text", fresh + " new", "textColor", "#FFFFFF", "outlineColor", "#7C3AED",
                    "outline", "solid", "position", "below"));
        }
        return obj("protocolVersion", 1, "badges", badges);
    }

    // ---------------------------------------------------------------- Reports

    private Object bugReport(User user, Request request) {
        String key = request.header("Idempotency-Key");
        if (key == null) {
            throw new Fail(400, "idempotency_key_required", "Idempotency-Key is required");
        }
        return idempotent(user, request, () -> {
            String subject = string(request.body(), "subject", 120);
            String detail = string(request.body(), "detail", 3500);
            if (subject.isBlank() || detail.isBlank()) {
                throw new Fail(400, "invalid_report", "Subject and detail are required");
            }
            Instant now = Instant.now();
            user.bugReportTimes.removeIf(time -> time.isBefore(now.minus(Duration.ofHours(1))));
            if (user.bugReportTimes.size() >= 10) {
                throw new Fail(429, "rate_limited", "Too many bug reports; try again later");
            }
            user.bugReportTimes.add(now);
            Map<String, Object> report = obj("id", UUID.randomUUID().toString(), "userId", user.id,
                    "receivedAt", iso(now), "subject", subject, "detail", detail);
            bugReports.add(report);
            System.out.println("Core stand-in: bug report " + report.get("id") + " from " + user.name + ": " + subject);
            return obj("id", report.get("id"));
        });
    }

    private User crashTicketUser(String ticket) {
        if (ticket == null || !ticket.startsWith("cmq_crash_v1_") || !signIn.verified(ticket)) {
            throw new Fail(401, "crash_ticket_invalid", "The crash ticket is not valid");
        }
        String payload = ticket.substring("cmq_crash_v1_".length(), ticket.lastIndexOf('.'));
        String[] parts = new String(java.util.Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8).split(":");
        User user = users.get(parts[0]);
        if (user == null || Long.parseLong(parts[1]) < Instant.now().getEpochSecond()) {
            throw new Fail(401, "crash_ticket_invalid", "The crash ticket expired");
        }
        return user;
    }

    private Reply crashReport(User user, JsonObject body) {
        String consent = string(body, "consent", 16);
        JsonObject report = object(body, "report");
        if (!Set.of("telemetry", "once").contains(consent) || !"crash_report".equals(string(report, "kind", 32))) {
            throw new Fail(400, "invalid_report", "Not a crash report");
        }
        crashReports.add(obj("userId", user == null ? null : user.id, "receivedAt", iso(Instant.now()),
                "consent", consent, "report", GSON.fromJson(report, Map.class)));
        System.out.println("Core stand-in: crash report " + string(report, "id", 128)
                + (user == null ? " (anonymous)" : " from " + user.name));
        return new Reply(202, null, null, Map.of());
    }

    // ---------------------------------------------------------------- Updates

    private List<Update> updates() {
        List<Update> updates = new ArrayList<>();
        for (Path jar : list(packages.resolve("updates"))) {
            String fileName = jar.getFileName().toString();
            if (!fileName.matches("[0-9A-Za-z._-]+\\.jar")) {
                continue;
            }
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                var entry = zip.getEntry("fabric.mod.json");
                if (entry == null) {
                    continue;
                }
                try (InputStream input = zip.getInputStream(entry)) {
                    JsonObject metadata = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    byte[] bytes = read(jar);
                    String sha = sha256(bytes);
                    updates.add(new Update(metadata.get("version").getAsString(), fileName, jar, bytes.length, sha,
                            UUID.nameUUIDFromBytes(HexFormat.of().parseHex(sha)).toString()));
                }
            } catch (IOException | RuntimeException unreadable) {
                System.err.println("Core stand-in: skipping update " + jar + ": " + unreadable);
            }
        }
        return updates;
    }

    private Map<String, Object> update(Request request, boolean development) {
        Map<String, String> query = request.query();
        String version = query.get("version");
        String minecraft = query.get("minecraftVersion");
        String release = "[0-9]+(\\.[0-9]+){3}";
        if (version == null || minecraft == null || !"fabric".equals(query.get("loader"))
                || !(development ? "development" : "production").equals(query.get("channel"))) {
            throw new Fail(400, "invalid_request", "channel, loader, minecraftVersion and version are required");
        }
        String pattern = version.matches(release + "-.+-fabric") ? release + "-" + Pattern.quote(minecraft) + "-fabric"
                : development ? release + "-dev" : release;
        Update best = null;
        for (Update update : updates()) {
            if (update.version().matches(pattern) && compare(update.version(), version) > 0
                    && (best == null || compare(update.version(), best.version()) > 0)) {
                best = update;
            }
        }
        if (best == null) {
            return obj("available", false);
        }
        return obj(
                "available", true,
                "latestVersion", best.version(),
                "fileName", best.fileName(),
                "fileBytes", best.bytes(),
                "sha256", best.sha256(),
                "downloadPath", development ? "/api/client/update/" + best.updateId() : "/downloads/" + best.fileName());
    }

    private static int compare(String left, String right) {
        String[] first = left.replaceFirst("-.*", "").split("\\.");
        String[] second = right.replaceFirst("-.*", "").split("\\.");
        for (int index = 0; index < Math.max(first.length, second.length); index++) {
            int result = new java.math.BigInteger(index < first.length ? first[index] : "0")
                    .compareTo(new java.math.BigInteger(index < second.length ? second[index] : "0"));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private Reply updateFile(Update update) {
        if (update == null) {
            throw new Fail(404, "update_not_found", "No such update");
        }
        return new Reply(200, "application/java-archive", read(update.file()), Map.of());
    }

    // ---------------------------------------------------------------- Menu preferences, gifts and skins

    /** Changes only the keys sent; the others are kept. */
    private Map<String, Object> updateMenuPreferences(User user, JsonObject values) {
        Map<String, String> next = new LinkedHashMap<>(user.menuPreferences);
        for (String key : values.keySet()) {
            if (key.isBlank() || key.length() > 128 || key.chars().anyMatch(Character::isISOControl)) {
                throw new Fail(400, "invalid_preference", "Preference keys are 1 to 128 plain characters");
            }
            next.put(key, string(values, key, 256));
        }
        if (next.size() > 512) {
            throw new Fail(400, "invalid_preference", "At most 512 preferences are kept");
        }
        user.menuPreferences.putAll(next);
        realtime.changed(user, "client.preferences.updated");
        return obj("preferences", menuPreferences(user));
    }

    /** The account's stored values over the catalogue defaults. */
    private static Map<String, String> menuPreferences(User user) {
        Map<String, String> values = new LinkedHashMap<>(MENU_PREFERENCE_DEFAULTS);
        values.putAll(user.menuPreferences);
        return values;
    }

    private static Map<String, String> menuPreferenceDefaults() {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(
                CoreServer.class.getResourceAsStream("menu-preferences.properties"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        Map<String, String> values = new LinkedHashMap<>();
        properties.stringPropertyNames().stream().sorted().forEach(key -> values.put(key, properties.getProperty(key)));
        return values;
    }

    /** Adds a gift of a cosmetic the recipient does not own; the billing stand-in's test call makes it. */
    String addGift(User from, User to, Cosmetic cosmetic) {
        if (from == to || owns(to, cosmetic)) {
            throw new IllegalArgumentException("A gift goes to another player who does not own the cosmetic");
        }
        Gift gift = new Gift(from, to, cosmetic);
        gifts.add(gift);
        realtime.changed(to, "gifts.updated");
        System.out.println("Core stand-in: gift " + gift.id + " of " + cosmetic.id() + " from " + from.name + " to " + to.name);
        return gift.id;
    }

    /** Unopened gifts to the player, and the player's own gifts that were opened and not yet seen. */
    private Map<String, Object> giftInbox(User user) {
        List<Object> inbox = new ArrayList<>();
        for (Gift gift : gifts) {
            boolean sent = gift.from == user && gift.opened && !gift.seen;
            if (inbox.size() < 64 && (sent || gift.to == user && !gift.opened)) {
                User other = sent ? gift.to : gift.from;
                inbox.add(obj("purchaseId", gift.id, "cosmeticId", gift.cosmetic.id(), "title", gift.cosmetic.title(),
                        "assetKind", gift.cosmetic.kind(), "senderName", other.name, "senderUuid", other.uuid.toString(),
                        "sent", sent));
            }
        }
        return obj("gifts", inbox);
    }

    private Gift gift(User user, String id) {
        return gifts.stream().filter(gift -> gift.id.equals(id) && (gift.to == user || gift.from == user)).findFirst()
                .orElseThrow(() -> new Fail(404, "gift_not_found", "No such gift"));
    }

    private Map<String, Object> giftAction(User user, Gift gift, String action) {
        if ("open".equals(action)) {
            if (gift.to != user) {
                throw new Fail(403, "gift_not_received", "Only the recipient opens a gift");
            }
            if (!gift.opened) {
                gift.opened = true;
                user.purchased.add(gift.cosmetic.id());
                realtime.changed(gift.from, "gifts.updated");
            }
        } else {
            if (gift.from != user || !gift.opened) {
                throw new Fail(409, "gift_not_opened", "Only the sender of an opened gift marks it seen");
            }
            gift.seen = true;
        }
        return obj("purchaseId", gift.id, "opened", gift.opened, "seen", gift.seen);
    }

    private Reply thumbnail(Cosmetic cosmetic) {
        if (cosmetic.thumbnail() == null) {
            throw new Fail(404, "thumbnail_not_found", "This cosmetic has no thumbnail");
        }
        byte[] png = read(cosmetic.thumbnail());
        return new Reply(200, "image/png", png, Map.of("ETag", "\"sha256-" + sha256(png) + "\""));
    }

    private static Map<String, Object> skinDescriptor(Skin skin) {
        return obj("id", skin.id(), "model", skin.model(), "sha256", skin.sha256(), "byteCount", skin.png().length,
                "downloadPath", "/api/skins/" + skin.id() + "/" + skin.sha256());
    }

    private Map<String, Object> skins(User user) {
        List<Object> rows = new ArrayList<>();
        for (Skin skin : user.skins) {
            Map<String, Object> row = skinDescriptor(skin);
            row.put("name", skin.name());
            row.put("createdAt", iso(skin.createdAt()));
            row.put("restricted", false);
            rows.add(row);
        }
        return obj("skins", rows, "activeSkinId", user.activeSkinId, "equipmentRevision", user.revision, "limit", SKIN_LIMIT);
    }

    /** An upload's name, cut to the 64 characters the mod reads; one without a name is "Skin <n>". */
    private static String skinName(User user, JsonObject body) {
        if (!body.has("name")) {
            return "Skin " + (user.skins.size() + 1);
        }
        String name = string(body, "name", 255);
        return name.substring(0, Math.min(name.length(), 64));
    }

    private Map<String, Object> addSkin(User user, byte[] png, String model, String name) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(png);
        if (!Set.of("wide", "slim").contains(model)) {
            throw new Fail(400, "invalid_skin", "model must be wide or slim");
        }
        if (png.length < 33 || png.length > 1_048_576 || header.getLong(0) != 0x89504E470D0A1A0AL
                || header.getInt(12) != 0x49484452 || header.getInt(16) != 64 || header.getInt(20) != 64) {
            throw new Fail(400, "invalid_skin", "A skin is a 64x64 PNG of at most 1 MiB");
        }
        if (user.skins.size() >= SKIN_LIMIT) {
            throw new Fail(409, "skin_limit_reached", "At most " + SKIN_LIMIT + " skins are kept");
        }
        user.skins.add(new Skin(UUID.randomUUID().toString(), name, model, png, sha256(png), Instant.now()));
        return skins(user);
    }

    /** By a known player's name (their selected skin), or by a URL on this machine's loopback addresses only. */
    private Map<String, Object> importSkin(User user, JsonObject body) {
        if (body.has("minecraftName")) {
            User owner = userByName(string(body, "minecraftName", 16));
            Skin skin = owner.skins.stream().filter(candidate -> candidate.id().equals(owner.activeSkinId)).findFirst()
                    .orElseThrow(() -> new Fail(404, "skin_not_found", owner.name + " has no skin selected"));
            return addSkin(user, skin.png(), skin.model(), owner.name);
        }
        java.net.URI url = java.net.URI.create(string(body, "url", 2048));
        try {
            if (!Set.of("http", "https").contains(url.getScheme()) || url.getHost() == null) {
                throw new Fail(400, "skin_url_invalid", "The skin URL must be http or https");
            }
            for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
                if (!address.isLoopbackAddress()) {
                    throw new Fail(400, "skin_url_not_allowed", "Skins are fetched only from loopback addresses");
                }
            }
            java.net.http.HttpResponse<InputStream> response = java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(5)).GET().build(),
                    java.net.http.HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream input = response.body()) {
                if (response.statusCode() != 200) {
                    throw new Fail(422, "skin_url_unavailable", "The skin URL answered " + response.statusCode());
                }
                return addSkin(user, input.readNBytes(1_048_577), string(body, "model", 4), "Imported skin");
            }
        } catch (IOException failure) {
            throw new Fail(422, "skin_url_unavailable", "The skin URL could not be read: " + failure.getMessage());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Fail(503, "skin_url_unavailable", "Interrupted");
        }
    }

    private Skin skin(User user, String id) {
        return user.skins.stream().filter(skin -> skin.id().equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "skin_not_found", "No such skin"));
    }

    private Map<String, Object> selectSkin(User user, String id, JsonObject body) {
        requireRevision(user, body);
        if (id != null) {
            skin(user, id);
        }
        if (!Objects.equals(id, user.activeSkinId)) {
            user.activeSkinId = id;
            user.revision++;
            realtime.equipmentChanged(user);
        }
        return skins(user);
    }

    private Map<String, Object> deleteSkin(User user, String id, JsonObject expected) {
        requireRevision(user, expected);
        user.skins.remove(skin(user, id));
        if (id.equals(user.activeSkinId)) {
            user.activeSkinId = null;
            user.revision++;
            realtime.equipmentChanged(user);
        }
        return skins(user);
    }

    private Reply skinFile(String id, String sha256) {
        Skin skin = users.values().stream().flatMap(user -> user.skins.stream())
                .filter(candidate -> candidate.id().equals(id) && candidate.sha256().equals(sha256)).findFirst()
                .orElseThrow(() -> new Fail(404, "skin_not_found", "No such skin"));
        return new Reply(200, "image/png", skin.png(), Map.of());
    }

    // ---------------------------------------------------------------- Small helpers

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> value = new LinkedHashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            value.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return value;
    }

    private static Map<String, Object> vector(double value) {
        return obj("x", value, "y", value, "z", value);
    }

    static String iso(Instant instant) {
        return instant.truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static String string(JsonObject body, String field, int maximum) {
        JsonElement value = body == null ? null : body.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().length() > maximum) {
            throw new Fail(400, "invalid_request", field + " must be a string of at most " + maximum + " characters");
        }
        return value.getAsString();
    }

    static boolean bool(JsonObject body, String field) {
        JsonElement value = body == null ? null : body.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new Fail(400, "invalid_request", field + " must be true or false");
        }
        return value.getAsBoolean();
    }

    static JsonObject object(JsonObject body, String field) {
        JsonElement value = body == null ? null : body.get(field);
        if (value == null || !value.isJsonObject()) {
            throw new Fail(400, "invalid_request", field + " must be an object");
        }
        return value.getAsJsonObject();
    }

    static UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            throw new Fail(400, "invalid_request", "Not a UUID: " + value);
        }
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read " + file, failure);
        }
    }

    private static List<Path> list(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (var entries = Files.list(folder)) {
            return entries.sorted().toList();
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot list " + folder, failure);
        }
    }

    private static JsonObject body(InputStream input) throws IOException {
        byte[] bytes = input.readNBytes(1_048_577);
        if (bytes.length > 1_048_576) {
            throw new Fail(413, "too_large", "The request body is too large");
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return new JsonObject();
        }
        JsonElement parsed = JsonParser.parseString(text);
        if (!parsed.isJsonObject()) {
            throw new Fail(400, "invalid_request", "The body must be a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
