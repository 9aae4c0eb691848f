package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexActivityPreviewScreen;
import dev.sybevex.editor.minecraft.SybevexFriendServersScreen;
import dev.sybevex.editor.minecraft.SybevexMenuActivity;
import dev.sybevex.editor.minecraft.SybevexNotificationHistory;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;
import dev.sybevex.editor.minecraft.LocalCosmeticWardrobeScreen;
import dev.sybevex.editor.minecraft.WardrobeQuickMenuScreen;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_642;
import net.minecraft.class_644;

final class SybevexActivityClient {
    enum Activity {
        IN_GAME("in_game"), WARDROBE("wardrobe"), BROWSING_SERVERS("browsing_servers"),
        ONLINE("online"), IDLE("idle"), OFFLINE("offline");

        private final String wireValue;

        Activity(String wireValue) {
            this.wireValue = wireValue;
        }
    }

    private static final long MOTD_PROBE_MILLIS = 5_000L;
    private static final long RETRY_MILLIS = 15_000L;
    private static final int MAXIMUM_ICON_BYTES = 24 * 1024;
    private static final int MAXIMUM_PRIVACY_RESPONSE_BYTES = 2048;
    private static final String SERVER_ADDED_HEADER = "x-sybevex-server-added";

    private static final SybevexActivityReports REPORTS = new SybevexActivityReports();

    private static Activity lastSent;
    private static java.util.concurrent.CompletableFuture<HttpResponse<Void>> pending;
    private static java.util.concurrent.CompletableFuture<HttpResponse<InputStream>> privacyPending;
    private static HttpClient activeHttpClient;
    private static SybevexCoreSettings activeSettings;
    private static String activeAccessToken;
    private static class_644 motdPinger;
    private static class_642 motdProbe;
    private static byte[] probedServerIcon;
    private static MotdState motdState = MotdState.UNKNOWN;
    private static Privacy privacy = Privacy.UNKNOWN;
    private static String activeServerKey;
    private static long motdProbeDeadlineMillis;
    private static long nextPrivacyAttemptMillis;
    private static long generation;
    private static long privacyNotificationId = -1L;
    private static boolean automaticPrivacyRemembered;
    private static boolean automaticPrivacyToastShown;
    private static DiscordContext confirmedDiscordContext;
    private static String confirmedDiscordMenu;
    private static String confirmedDiscordAddress;

    record DiscordContext(String activity, String reportId, String serverId, boolean publicServer) {
        @Override
        public String toString() {
            return "Discord activity context";
        }
    }

    private static final java.util.regex.Pattern PRIVATE_WORD =
            java.util.regex.Pattern.compile("(?iu)(?<![\\p{L}\\p{N}_])private(?![\\p{L}\\p{N}_])");

    private SybevexActivityClient() {
    }

    static Activity activity(class_437 screen, boolean inWorld) {
        Activity automatic = screen instanceof WardrobeQuickMenuScreen
                || screen instanceof LocalCosmeticWardrobeScreen ? Activity.WARDROBE
                : screen instanceof class_500 || screen instanceof SybevexFriendServersScreen
                ? Activity.BROWSING_SERVERS : inWorld ? Activity.IN_GAME : Activity.OFFLINE;
        return effectiveActivity(automatic, SybevexSocialRuntime.onlineState());
    }

    static Activity effectiveActivity(
            Activity automatic, SybevexSocialRuntime.OnlineState onlineState) {
        return switch (onlineState) {
            case ONLINE -> automatic == Activity.OFFLINE ? Activity.ONLINE : automatic;
            case IDLE -> Activity.IDLE;
            case INVISIBLE -> Activity.OFFLINE;
        };
    }

    static String activityBody(Activity activity, byte[] serverIcon, Boolean privateServer) {
        return activityBody(activity, serverIcon, privateServer, null);
    }

    static String activityBody(Activity activity, byte[] serverIcon,
            Boolean classifiedPrivateServer, SybevexMenuActivity menuActivity) {
        if (activity == null) throw new IllegalArgumentException("Activity is required");
        StringBuilder json = new StringBuilder("{\"activity\":\"")
                .append(activity.wireValue).append('"');
        if (activity == Activity.ONLINE && menuActivity != null) {
            json.append(",\"state\":\"").append(menuActivity.key()).append('"');
        }
        if (activity == Activity.IN_GAME && classifiedPrivateServer != null) {
            json.append(",\"server\":{");
            if (validIcon(serverIcon)) {
                json.append("\"iconPngBase64\":\"")
                        .append(Base64.getEncoder().encodeToString(serverIcon)).append("\",");
            }
            json.append("\"private\":").append(classifiedPrivateServer).append('}');
        }
        return json.append('}').toString();
    }

    static String privacyDecisionBody(boolean share) {
        return share ? "{\"decision\":\"share\"}" : "{\"decision\":\"private\"}";
    }

    static boolean automaticallyPrivate(String address, String motd, boolean realm) {
        return realm
                || localAddress(address)
                || PRIVATE_WORD.matcher(motd == null ? "" : motd).find();
    }

    static boolean privateServerAdded(String header) {
        return "true".equalsIgnoreCase(header);
    }

    private static boolean localAddress(String address) {
        try {
            SybevexRealtimeServerRoom room = SybevexRealtimeServerRoom.fromAddress(address);
            String host = room.host().toLowerCase(Locale.ROOT);
            if (host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local")) {
                return true;
            }
            boolean address4 = host.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}");
            boolean address6 = host.indexOf(':') >= 0;
            if (!address4 && !address6) return false;
            InetAddress local = InetAddress.getByName(host);
            byte[] value = local.getAddress();
            // Unique local IPv6 addresses (fc00::/7) also count as local.
            return local.isAnyLocalAddress() || local.isLoopbackAddress()
                    || local.isLinkLocalAddress() || local.isSiteLocalAddress()
                    || local instanceof Inet6Address && value.length == 16
                    && (value[0] & 0xFE) == 0xFC;
        } catch (IOException | IllegalArgumentException exception) {
            return true;
        }
    }

    private static String serverKey(String address) {
        SybevexRealtimeServerRoom room = SybevexRealtimeServerRoom.fromAddress(address);
        return room.host() + "\u0000" + room.port();
    }

    private static boolean validIcon(byte[] icon) {
        return icon != null && icon.length > 0 && icon.length <= MAXIMUM_ICON_BYTES;
    }

    static byte[] preferredServerIcon(byte[] currentIcon, byte[] probedIcon) {
        if (validIcon(currentIcon)) return currentIcon;
        return validIcon(probedIcon) ? probedIcon : null;
    }

    static synchronized boolean isCurrentServer(String key) {
        return Objects.equals(activeServerKey, key);
    }

    static synchronized void clear() {
        retirePrivacyPrompt("Server session ended before a choice.");
        confirmedDiscordContext = null;
        confirmedDiscordMenu = null;
        confirmedDiscordAddress = null;
        generation++;
        pending = null;
        privacyPending = null;
        activeHttpClient = null;
        activeSettings = null;
        activeAccessToken = null;
        clearMotdProbe();
        privacy = Privacy.UNKNOWN;
        activeServerKey = null;
        lastSent = null;
        REPORTS.clear();
        nextPrivacyAttemptMillis = 0L;
        automaticPrivacyRemembered = false;
        automaticPrivacyToastShown = false;
    }

    private static void resetServer(String serverKey) {
        retirePrivacyPrompt("Server session ended before a choice.");
        confirmedDiscordContext = null;
        confirmedDiscordMenu = null;
        confirmedDiscordAddress = null;
        generation++;
        pending = null;
        privacyPending = null;
        clearMotdProbe();
        privacy = Privacy.UNKNOWN;
        activeServerKey = serverKey;
        REPORTS.invalidate();
        nextPrivacyAttemptMillis = 0L;
        automaticPrivacyRemembered = false;
        automaticPrivacyToastShown = false;
    }

    static void shutdown() {
        HttpClient httpClient;
        SybevexCoreSettings settings;
        String accessToken;
        java.util.concurrent.CompletableFuture<HttpResponse<Void>> inFlight;
        boolean active;
        synchronized (SybevexActivityClient.class) {
            httpClient = activeHttpClient;
            settings = activeSettings;
            accessToken = activeAccessToken;
            inFlight = pending;
            active = lastSent != null || inFlight != null;
        }
        try {
            if (!active || httpClient == null || settings == null || accessToken == null) return;
            if (inFlight != null) {
                try {
                    inFlight.get(750L, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                } catch (Exception exception) {
                    inFlight.cancel(true);
                }
            }
            HttpRequest request = HttpRequest.newBuilder(settings.endpoint("api/client/activity"))
                    .timeout(Duration.ofSeconds(1)).header("Accept", "application/json")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Sybevex-Mod/0.3")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            activityBody(Activity.OFFLINE, null, null),
                            StandardCharsets.UTF_8))
                    .build();
            try {
                httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException ignored) {
            }
        } finally {
            clear();
        }
    }

    private static void retirePrivacyPrompt(String reason) {
        long previousId = privacyNotificationId;
        if (previousId < 0L) return;
        privacyNotificationId = -1L;
        SybevexNotificationHistory.expireChoice(previousId, reason);
        SybevexRealtimeNotifications.hideServerActivityPrompt(previousId);
    }

    private static void clearMotdProbe() {
        if (motdPinger != null) motdPinger.method_3004();
        motdPinger = null;
        motdProbe = null;
        probedServerIcon = null;
        motdState = MotdState.UNKNOWN;
        motdProbeDeadlineMillis = 0L;
    }

    private static Classification responseResult(HttpResponse<InputStream> response,
            Throwable failure) {
        if (failure != null || response == null) return null;
        try (InputStream input = response.body()) {
            byte[] bytes = input.readNBytes(MAXIMUM_PRIVACY_RESPONSE_BYTES + 1);
            if (response.statusCode() != 200 || bytes.length > MAXIMUM_PRIVACY_RESPONSE_BYTES) {
                return null;
            }
            Map<String, Object> root = SybevexWardrobeApiProtocol.object(
                    SybevexWardrobeApiProtocol.parse(new String(bytes, StandardCharsets.UTF_8)),
                    "Server Privacy");
            SybevexWardrobeApiProtocol.fields(root, "classification");
            String value = SybevexWardrobeApiProtocol.string(root.get("classification"),
                    "classification", 24);
            return switch (value) {
                case "not_applicable" -> Classification.NOT_APPLICABLE;
                case "private" -> Classification.PRIVATE;
                case "prompt" -> Classification.PROMPT;
                case "shared" -> Classification.SHARED;
                default -> null;
            };
        } catch (IOException | IllegalArgumentException exception) {
            return null;
        }
    }

    private static synchronized void finishAutomaticPrivacy(
            long responseGeneration, String key, Classification classification, boolean added) {
        if (responseGeneration != generation || !Objects.equals(activeServerKey, key)) return;
        privacyPending = null;
        if (classification == Classification.PRIVATE
                || classification == Classification.NOT_APPLICABLE) {
            automaticPrivacyRemembered = true;
            nextPrivacyAttemptMillis = 0L;
            if (added && !automaticPrivacyToastShown) {
                automaticPrivacyToastShown = true;
                SybevexRealtimeNotifications.showServerActivityPrivacy(true);
            }
        } else {
            nextPrivacyAttemptMillis = System.currentTimeMillis() + RETRY_MILLIS;
        }
    }

    private static synchronized void complete(
            Activity activity, String body, long responseGeneration, int status, boolean success,
            DiscordContext discordContext, String menu, String address) {
        if (responseGeneration != generation) return;
        pending = null;
        if (success) {
            lastSent = activity == Activity.OFFLINE ? null : activity;
            REPORTS.confirm(body);
            confirmedDiscordContext = discordContext;
            confirmedDiscordMenu = menu;
            confirmedDiscordAddress = address;
        }
        if (!success && status == 409 && activity == Activity.IN_GAME && privacy == Privacy.SHARED) {
            privacy = Privacy.UNKNOWN;
            nextPrivacyAttemptMillis = System.currentTimeMillis() + RETRY_MILLIS;
        }
    }

    static synchronized long reportRevision() {
        return REPORTS.revision();
    }

    static synchronized DiscordContext discordContext(class_310 client) {
        if (confirmedDiscordContext == null) return null;
        boolean singleplayer = client.field_1687 != null && client.method_1496();
        Activity current = activity(client.field_1755, client.field_1687 != null && !singleplayer);
        class_642 server = client.method_1558();
        boolean publicServer = server != null && privacy == Privacy.SHARED
                && motdState == MotdState.PUBLIC && !server.method_52811()
                && !PRIVATE_WORD.matcher(server.field_3757 == null ? "" : server.field_3757.getString()).find();
        return discordContext(current,
                SybevexMenuActivity.detect(client.field_1755, singleplayer).key(),
                discordAddress(client), publicServer);
    }

    static synchronized DiscordContext discordContext(
            Activity current, String menu, String address, boolean locallyPublic) {
        DiscordContext context = confirmedDiscordContext;
        if (context == null || !context.activity().equals(current.wireValue)
                || !Objects.equals(confirmedDiscordAddress, address)
                || current == Activity.ONLINE && !Objects.equals(confirmedDiscordMenu, menu)) {
            return null;
        }
        return new DiscordContext(context.activity(), context.reportId(), context.serverId(),
                current == Activity.IN_GAME && context.publicServer() && locallyPublic);
    }

    static synchronized DiscordContext prepareDiscordReport(
            Activity activity, String serverId, boolean publicServer) {
        confirmedDiscordContext = null;
        return new DiscordContext(activity.wireValue, UUID.randomUUID().toString(),
                serverId, publicServer);
    }

    private static String discordAddress(class_310 client) {
        return client.field_1687 == null || client.method_1496() || client.method_1558() == null
                ? null : client.method_1558().field_3761;
    }

    private static String discordServerId(class_310 client) {
        if (client.field_1687 == null || client.method_1496() || client.method_1558() == null) {
            return null;
        }
        try {
            return SybevexRealtimeServerRoom.fromAddress(
                    client.method_1558().field_3761).serverId();
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    static synchronized boolean synchronizingActivity() {
        return REPORTS.recentlyChecked(System.currentTimeMillis());
    }

    static synchronized void synchronizeActivity(String accessToken, long revision,
                                                 String status) {
        if (!Objects.equals(accessToken, activeAccessToken) || pending != null) return;
        if (revision == REPORTS.revision() && "required".equals(status)
                && lastSent != null) {
            REPORTS.invalidate();
            confirmedDiscordContext = null;
        }
    }

    private static synchronized void finishDecision(
            long responseGeneration, String key, Classification classification,
            long notificationId) {
        if (responseGeneration != generation || !Objects.equals(activeServerKey, key)) return;
        privacyPending = null;
        if (classification == Classification.SHARED || classification == Classification.PRIVATE) {
            privacy = classification == Classification.SHARED ? Privacy.SHARED : Privacy.PRIVATE;
            String address = key.substring(0, key.indexOf('\u0000'));
            SybevexNotificationHistory.completeServerChoice(
                    notificationId, classification == Classification.SHARED,
                    () -> SybevexClientAuthentication.openWebsite(
                            SybevexRealtimeNotifications.sharedServerSettingsPath(address)));
            SybevexRealtimeNotifications.showServerActivityPrompt(notificationId);
            if (privacyNotificationId == notificationId) privacyNotificationId = -1L;
        } else {
            privacy = Privacy.PROMPTING;
            SybevexNotificationHistory.reopenChoice(
                    notificationId, "Could not save your choice. Try again.");
            SybevexRealtimeNotifications.showServerActivityPrompt(notificationId);
        }
    }

    static synchronized boolean chooseServerPrivacy(
            class_310 client, String key, boolean shared, long notificationId) {
        return chooseServerPrivacy(client, key, shared, notificationId, false);
    }

    private static synchronized boolean chooseServerPrivacy(
            class_310 client, String key, boolean shared, long notificationId,
            boolean remember) {
        if (!Objects.equals(activeServerKey, key) || privacy != Privacy.PROMPTING
                || privacyPending != null || activeHttpClient == null || activeSettings == null
                || activeAccessToken == null || privacyNotificationId != notificationId) {
            return false;
        }
        privacy = Privacy.SAVING;
        SybevexRealtimeNotifications.hideServerActivityPrompt(notificationId);
        HttpRequest request = HttpRequest.newBuilder(
                activeSettings.endpoint("api/client/activity/server-privacy"))
                .timeout(Duration.ofSeconds(5)).header("Accept", "application/json")
                .header("Authorization", "Bearer " + activeAccessToken)
                .header("Content-Type", "application/json")
                .header("User-Agent", "Sybevex-Mod/0.3")
                .POST(HttpRequest.BodyPublishers.ofString(
                        remember ? "{\"decision\":\"auto_share\"}"
                                : privacyDecisionBody(shared), StandardCharsets.UTF_8))
                .build();
        long responseGeneration = generation;
        privacyPending = activeHttpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        privacyPending.whenComplete((response, failure) -> {
            Classification classification = responseResult(response, failure);
            client.execute(() -> finishDecision(responseGeneration, key, classification, notificationId));
        });
        return true;
    }

    private static boolean motdReady(
            class_310 client, class_642 server, String key, String motd, long now) {
        if (motdState == MotdState.UNKNOWN) {
            if (server.method_55825() == class_642.class_9083.field_47884
                    && motd != null && !motd.isBlank()) {
                motdState = PRIVATE_WORD.matcher(motd).find()
                        ? MotdState.PRIVATE : MotdState.PUBLIC;
            } else {
                startMotdProbe(client, server, key, now);
            }
        }
        if (motdState == MotdState.UNAVAILABLE && now >= motdProbeDeadlineMillis) {
            startMotdProbe(client, server, key, now);
        }
        if (motdState == MotdState.CHECKING) {
            if (motdPinger != null) motdPinger.method_3000();
            if (now >= motdProbeDeadlineMillis) finishMotdProbe(generation, key, false);
        }
        return motdState == MotdState.PUBLIC || motdState == MotdState.PRIVATE;
    }

    private static void startMotdProbe(
            class_310 client, class_642 server, String key, long now) {
        motdState = MotdState.CHECKING;
        motdProbeDeadlineMillis = now + MOTD_PROBE_MILLIS;
        motdPinger = new class_644();
        motdProbe = new class_642(server.field_3752, server.field_3761, server.method_55616());
        long responseGeneration = generation;
        try {
            motdPinger.method_3003(
                    motdProbe,
                    () -> { },
                    () -> client.execute(() ->
                            finishMotdProbe(responseGeneration, key, true)));
        } catch (IOException exception) {
            finishMotdProbe(responseGeneration, key, false);
        }
    }

    private static synchronized void finishMotdProbe(
            long responseGeneration, String key, boolean success) {
        if (responseGeneration != generation || motdState != MotdState.CHECKING
                || !Objects.equals(activeServerKey, key)) return;
        String motd = motdProbe == null || motdProbe.field_3757 == null
                ? "" : motdProbe.field_3757.getString();
        byte[] icon = motdProbe == null ? null : motdProbe.method_49306();
        probedServerIcon = success && validIcon(icon) ? icon : null;
        motdState = motdAfterProbe(success, motd);
        if (motdPinger != null) motdPinger.method_3004();
        motdPinger = null;
        motdProbe = null;
        motdProbeDeadlineMillis = success ? 0L : System.currentTimeMillis() + RETRY_MILLIS;
    }

    static MotdState motdAfterProbe(boolean success, String motd) {
        return !success ? MotdState.UNAVAILABLE
                : PRIVATE_WORD.matcher(motd).find()
                ? MotdState.PRIVATE : MotdState.PUBLIC;
    }

    private static synchronized void finishPrivacyQuery(
            class_310 client, long responseGeneration, String key,
            Classification classification, String registeredServerName, boolean added) {
        if (responseGeneration != generation || !Objects.equals(activeServerKey, key)) return;
        privacyPending = null;
        Privacy result = privacyAfterQuery(classification);
        if (result == Privacy.PRIVATE) {
            privacy = result;
            automaticPrivacyRemembered = true;
            nextPrivacyAttemptMillis = 0L;
        } else if (result == Privacy.SHARED) {
            privacy = result;
            automaticPrivacyRemembered = true;
            nextPrivacyAttemptMillis = 0L;
            if (added && !automaticPrivacyToastShown) {
                automaticPrivacyToastShown = true;
                SybevexRealtimeNotifications.showSharedServer(
                        key.substring(0, key.indexOf('\u0000')));
            }
        } else if (result == Privacy.PROMPTING) {
            privacy = result;
            nextPrivacyAttemptMillis = 0L;
            retirePrivacyPrompt("Replaced by a newer server privacy choice.");
            class_642 current = client.method_1558();
            if (current == null || !key.equals(serverKey(current.field_3761))) return;
            privacyNotificationId = SybevexNotificationHistory.recordServerChoice(
                    current.field_3761, registeredServerName,
                    preferredServerIcon(current.method_49306(), probedServerIcon),
                    id -> chooseServerPrivacy(client, key, true, id),
                    id -> chooseServerPrivacy(client, key, false, id));
            SybevexNotificationHistory.enableServerAutoShare(
                    privacyNotificationId,
                    id -> chooseServerPrivacy(client, key, true, id, true));
            SybevexRealtimeNotifications.showServerActivityPrompt(privacyNotificationId);
        } else {
            privacy = Privacy.UNKNOWN;
            nextPrivacyAttemptMillis = System.currentTimeMillis() + RETRY_MILLIS;
        }
    }

    static Privacy privacyAfterQuery(Classification classification) {
        if (classification == Classification.PRIVATE) return Privacy.PRIVATE;
        if (classification == Classification.SHARED) return Privacy.SHARED;
        if (classification == Classification.PROMPT) return Privacy.PROMPTING;
        return Privacy.UNKNOWN;
    }

    static boolean privateUntilShared(Privacy currentPrivacy) {
        return currentPrivacy != Privacy.SHARED;
    }

    private static void requestPrivacy(class_310 client, HttpClient httpClient,
            SybevexCoreSettings settings, String accessToken, String key) {
        privacy = Privacy.CHECKING;
        HttpRequest request = HttpRequest.newBuilder(
                settings.endpoint("api/client/activity/server-privacy"))
                .timeout(Duration.ofSeconds(5)).header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "Sybevex-Mod/0.3")
                .header("x-sybevex-defer-server-share", "true").GET().build();
        long responseGeneration = generation;
        privacyPending = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        privacyPending.whenComplete((response, failure) -> {
            Classification classification = responseResult(response, failure);
            client.execute(() -> finishPrivacyQuery(client, responseGeneration, key,
                    classification,
                    registeredServerName(response == null ? null : response.headers()
                            .firstValue("x-sybevex-server-name")
                            .orElse(null)),
                    response != null && privateServerAdded(response.headers()
                            .firstValue(SERVER_ADDED_HEADER).orElse(null))));
        });
    }

    static String registeredServerName(String encoded) {
        if (encoded == null || encoded.length() > 768) return null;
        try {
            String value = java.net.URLDecoder.decode(
                    encoded.replace("+", "%2B"), StandardCharsets.UTF_8).strip();
            return value.isEmpty() || value.length() > 64
                    || value.chars().anyMatch(Character::isISOControl) ? null : value;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static void rememberAutomaticPrivacy(class_310 client, HttpClient httpClient,
            SybevexCoreSettings settings, String accessToken, String key, long now) {
        if (automaticPrivacyRemembered || privacyPending != null || now < nextPrivacyAttemptMillis) {
            return;
        }
        HttpRequest request = HttpRequest.newBuilder(
                settings.endpoint("api/client/activity/server-privacy"))
                .timeout(Duration.ofSeconds(5)).header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .header("User-Agent", "Sybevex-Mod/0.3")
                .POST(HttpRequest.BodyPublishers.ofString(
                        privacyDecisionBody(false), StandardCharsets.UTF_8))
                .build();
        long responseGeneration = generation;
        privacyPending = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        privacyPending.whenComplete((response, failure) -> {
            Classification classification = responseResult(response, failure);
            boolean added = response != null && privateServerAdded(
                    response.headers().firstValue(SERVER_ADDED_HEADER).orElse(""));
            client.execute(() -> finishAutomaticPrivacy(
                    responseGeneration, key, classification, added));
        });
    }

    static synchronized void onEndClientTick(
            class_310 client, HttpClient httpClient, SybevexCoreSettings settings,
            String accessToken, boolean realtimeReady) {
        if (httpClient == null || settings == null || accessToken == null) return;
        activeHttpClient = httpClient;
        activeSettings = settings;
        activeAccessToken = accessToken;
        if (client.field_1755 instanceof SybevexActivityPreviewScreen) {
            REPORTS.check(System.currentTimeMillis());
            return;
        }
        boolean singleplayer = client.field_1687 != null && client.method_1496();
        Activity activity = activity(
                client.field_1755, client.field_1687 != null && !singleplayer);
        SybevexMenuActivity menuActivity =
                SybevexMenuActivity.detect(client.field_1755, singleplayer);
        class_642 server = activity == Activity.IN_GAME ? client.method_1558() : null;
        if (client.field_1687 != null && !singleplayer && !realtimeReady) return;
        String key;
        try {
            key = server == null ? null : serverKey(server.field_3761);
        } catch (IllegalArgumentException exception) {
            return;
        }
        if (!Objects.equals(activeServerKey, key)) resetServer(key);

        Boolean privateServer = null;
        long now = System.currentTimeMillis();
        if (server != null) {
            String motd = server.field_3757 == null ? null : server.field_3757.getString();
            boolean automaticPrivate = false;
            if (server.method_52811() || localAddress(server.field_3761)) {
                privacy = Privacy.PRIVATE;
                automaticPrivate = true;
            } else {
                boolean ready = motdReady(client, server, key, motd, now);
                if (ready && motdState == MotdState.PRIVATE) {
                    privacy = Privacy.PRIVATE;
                    automaticPrivate = true;
                } else if (ready && privacy == Privacy.UNKNOWN
                        && now >= nextPrivacyAttemptMillis) {
                    requestPrivacy(client, httpClient, settings, accessToken, key);
                }
            }
            if (automaticPrivate
                    || privacy == Privacy.PRIVATE && !automaticPrivacyRemembered) {
                rememberAutomaticPrivacy(client, httpClient, settings, accessToken, key, now);
            }
            privateServer = privateUntilShared(privacy);
            if (privacy == Privacy.PROMPTING) {
                SybevexNotificationHistory.tickServerCountdown(privacyNotificationId, now);
            }
        }
        if (pending != null || !REPORTS.check(now)) return;

        byte[] serverIcon = server == null
                ? null : preferredServerIcon(server.method_49306(), probedServerIcon);
        String body = activityBody(activity, serverIcon, privateServer, menuActivity);
        if (!REPORTS.changed(body)) return;
        DiscordContext discordContext = prepareDiscordReport(
                activity, discordServerId(client), Boolean.FALSE.equals(privateServer));
        String menuKey = menuActivity.key();
        String discordAddress = discordAddress(client);
        HttpRequest request = activityReportRequest(
                settings, accessToken, body, discordContext.reportId());
        long responseGeneration = generation;
        pending = httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding());
        pending.whenComplete((response, failure) -> complete(activity, body,
                responseGeneration, response == null ? 0 : response.statusCode(),
                response != null && response.statusCode() >= 200 && response.statusCode() < 300
                        && failure == null,
                discordContext, menuKey, discordAddress));
    }

    static HttpRequest activityReportRequest(
            SybevexCoreSettings settings, String accessToken, String body, String reportId) {
        return HttpRequest.newBuilder(settings.endpoint("api/client/activity"))
                .timeout(Duration.ofSeconds(5)).header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .header("User-Agent", "Sybevex-Mod/0.3")
                .header("x-sybevex-activity-report", reportId)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
    }

    enum MotdState {
        CHECKING, UNAVAILABLE, PRIVATE, PUBLIC, UNKNOWN
    }

    enum Privacy {
        CHECKING, PRIVATE, PROMPTING, SAVING, SHARED, UNKNOWN
    }

    enum Classification {
        NOT_APPLICABLE, PRIVATE, PROMPT, SHARED
    }
}
