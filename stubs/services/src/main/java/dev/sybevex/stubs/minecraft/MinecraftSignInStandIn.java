// Sign-in stand-in for Microsoft, Xbox and Minecraft services on loopback: a plain stand-in, not a
// rebuilt sign-in service, so that the mod's account switcher and profile services run here.
package dev.sybevex.stubs.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Answers, at one address, what the mod calls on the Microsoft login, Xbox user, XSTS and
 * Minecraft services hosts: the browser's authorize visit (a name given as login_hint, or typed into
 * its form, signs in; it redirects to the client's loopback callback with a one-time code), the
 * token exchange with PKCE and the refresh (a refresh token is used once and replaced), Xbox user
 * authentication, XSTS, Minecraft login, the profile (id, name, skins, capes), choosing the active
 * cape and uploading a skin, and the textures. Accounts are the names given at start (with their
 * capes) and the names that sign in; every token is random and checked against what was issued.
 */
public final class MinecraftSignInStandIn implements AutoCloseable {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    /** Issued token by kind ("access", "refresh", "xbl", "xsts", "minecraft") and value. */
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, byte[]> textures = new HashMap<>();

    private static final class Account {
        final String name;
        final UUID id = UUID.randomUUID();
        final String userHash;
        final List<Map<String, String>> capes = new ArrayList<>();
        Map<String, String> skin;

        Account(String name, String userHash) {
            this.name = name;
            this.userHash = userHash;
        }
    }

    private record Code(Account account, String clientId, String redirect, String challenge) {
    }

    private record Reply(int status, String type, byte[] body, String location) {
        static Reply json(Object body) {
            return new Reply(200, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply error(int status, String error) {
            return new Reply(status, "application/json", GSON.toJson(Map.of("error", error)).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private MinecraftSignInStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Starts the stand-in on 127.0.0.1 (port 0 picks a free one) with these accounts, each written
     * as a name, optionally followed by ":" and its capes separated by ",".
     */
    public static MinecraftSignInStandIn start(int port, List<String> accounts) throws IOException {
        MinecraftSignInStandIn standIn = new MinecraftSignInStandIn(port);
        for (String account : accounts) {
            String[] parts = account.split(":", 2);
            Account created = standIn.account(parts[0]);
            for (String cape : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                String id = UUID.randomUUID().toString();
                // Capes here are blank, fully transparent 64x32 PNGs, unlike the Minecraft
                // services, which serve the cape's actual artwork.
                standIn.textures.put(id, png(64, 32));
                created.capes.add(new LinkedHashMap<>(Map.of("id", id, "state", "INACTIVE", "alias", cape)));
            }
        }
        standIn.http.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        MinecraftSignInStandIn standIn = start(port, List.of(args).subList(Math.min(1, args.length), args.length));
        System.out.println("Minecraft sign-in stand-in listening on http://127.0.0.1:" + standIn.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** For tests: every token issued to this name so far is refused from now on; signing in again works. */
    public synchronized void expire(String name) {
        tokens.values().removeIf(account -> account.name.equalsIgnoreCase(name));
    }

    @Override
    public void close() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    private void serve(HttpExchange exchange) {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Reply reply;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                synchronized (this) {
                    reply = route(method + " " + path, exchange, body);
                }
            } catch (RuntimeException invalid) {
                reply = Reply.error(400, "invalid_request");
            }
            System.out.println("Minecraft sign-in stand-in: " + method + " " + path + " -> " + reply.status());
            if (reply.type() != null) exchange.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.location() != null) exchange.getResponseHeaders().set("Location", reply.location());
            exchange.sendResponseHeaders(reply.status(), reply.body() == null ? -1 : reply.body().length);
            if (reply.body() != null) exchange.getResponseBody().write(reply.body());
        } catch (IOException closed) {
            // The client went away; nothing to answer.
        }
    }

    private Reply route(String call, HttpExchange exchange, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (call.startsWith("GET /textures/")) {
            byte[] png = textures.get(call.substring("GET /textures/".length()));
            return png == null ? Reply.error(404, "not_found") : new Reply(200, "image/png", png, null);
        }
        return switch (call) {
            case "GET /consumers/oauth2/v2.0/authorize" -> authorize(form(exchange.getRequestURI().getRawQuery()));
            case "POST /consumers/oauth2/v2.0/token" -> token(form(text));
            case "POST /user/authenticate" -> {
                JsonObject request = JsonParser.parseString(text).getAsJsonObject();
                String ticket = request.getAsJsonObject("Properties").get("RpsTicket").getAsString();
                Account account = ticket.startsWith("d=") ? tokens.get("access " + ticket.substring(2)) : null;
                yield account == null ? Reply.error(401, "unauthorized") : xbox("xbl", account);
            }
            case "POST /xsts/authorize" -> {
                JsonObject request = JsonParser.parseString(text).getAsJsonObject();
                Account account = tokens.get("xbl " + request.getAsJsonObject("Properties").getAsJsonArray("UserTokens").get(0).getAsString());
                yield account == null || !"rp://api.minecraftservices.com/".equals(request.get("RelyingParty").getAsString())
                        ? Reply.error(401, "unauthorized") : xbox("xsts", account);
            }
            case "POST /authentication/login_with_xbox" -> {
                // "XBL3.0 x=<user hash>;<XSTS token>"
                String identity = JsonParser.parseString(text).getAsJsonObject().get("identityToken").getAsString();
                String[] parts = identity.replaceFirst("^XBL3\\.0 x=", "").split(";", 2);
                Account account = parts.length == 2 && identity.startsWith("XBL3.0 x=") ? tokens.get("xsts " + parts[1]) : null;
                if (account == null || !account.userHash.equals(parts[0])) yield Reply.error(401, "unauthorized");
                // The expires_in of 86400 is only reported: a Minecraft token here stays valid
                // until expire() removes it, whereas the Minecraft services refuse a token once
                // its time runs out.
                yield Reply.json(Map.of("username", account.id.toString(), "access_token", issue("minecraft", account),
                        "token_type", "Bearer", "expires_in", 86400));
            }
            case "GET /minecraft/profile" -> {
                Account account = bearer(exchange);
                yield account == null ? Reply.error(401, "unauthorized") : Reply.json(profile(account, exchange));
            }
            case "PUT /minecraft/profile/capes/active", "DELETE /minecraft/profile/capes/active" -> {
                Account account = bearer(exchange);
                if (account == null) yield Reply.error(401, "unauthorized");
                String id = call.startsWith("PUT") ? JsonParser.parseString(text).getAsJsonObject().get("capeId").getAsString() : null;
                if (id != null && account.capes.stream().noneMatch(cape -> cape.get("id").equals(id))) yield Reply.error(400, "cape_not_owned");
                account.capes.forEach(cape -> cape.put("state", cape.get("id").equals(id) ? "ACTIVE" : "INACTIVE"));
                yield Reply.json(profile(account, exchange));
            }
            case "POST /minecraft/profile/skins" -> {
                Account account = bearer(exchange);
                if (account == null) yield Reply.error(401, "unauthorized");
                byte[] png = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                // Unlike the Minecraft services, which reject an upload that is not a valid skin
                // image, this stub stores whatever bytes the file part holds and serves them as
                // the skin.
                if (png == null) yield Reply.error(400, "invalid_skin");
                String id = UUID.randomUUID().toString();
                textures.put(id, png);
                account.skin = Map.of("id", id, "state", "ACTIVE", "variant", text.contains("name=\"variant\"\r\n\r\nslim") ? "SLIM" : "CLASSIC");
                yield Reply.json(profile(account, exchange));
            }
            default -> Reply.error(404, "not_found");
        };
    }

    /**
     * The login page's part: with a name (login_hint) that name signs in and the browser goes back
     * to the client's loopback redirect with a code and the client's state; without one, a form
     * asks for the name.
     */
    private Reply authorize(Map<String, String> query) {
        String redirect = query.getOrDefault("redirect_uri", "");
        URI target = URI.create(redirect);
        // Unlike the Microsoft login service, which accepts only redirect URIs registered for the
        // given client id, this stub takes any non-blank client_id and any http redirect to
        // localhost or 127.0.0.1.
        if (!"code".equals(query.get("response_type")) || !"S256".equals(query.get("code_challenge_method"))
                || query.getOrDefault("code_challenge", "").isBlank() || query.getOrDefault("client_id", "").isBlank()
                || !"http".equals(target.getScheme()) || !List.of("localhost", "127.0.0.1").contains(target.getHost())) {
            return Reply.error(400, "invalid_request");
        }
        String name = query.get("login_hint");
        if (name == null) {
            StringBuilder page = new StringBuilder("<!doctype html><title>Sign in</title><form method=get>");
            query.forEach((key, value) -> page.append("<input type=hidden name=\"").append(html(key))
                    .append("\" value=\"").append(html(value)).append("\">"));
            page.append("<label>Minecraft name <input name=login_hint></label> <button>Sign in</button></form>");
            return new Reply(200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8), null);
        }
        // On the Microsoft login page, login_hint only fills in the account field and the user
        // must still prove who they are; here a well-formed name alone signs in, with no password.
        if (!name.matches("[A-Za-z0-9_]{3,16}")) return Reply.error(400, "invalid_name");
        String code = random();
        codes.put(code, new Code(account(name), query.get("client_id"), redirect, query.get("code_challenge")));
        return new Reply(302, null, null, redirect + "?code=" + code
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8));
    }

    private Reply token(Map<String, String> form) {
        Account account = null;
        String clientId = form.getOrDefault("client_id", "");
        if ("authorization_code".equals(form.get("grant_type"))) {
            // A code is good once, for the client and redirect it was issued to, with the verifier
            // whose SHA-256 is the challenge.
            Code code = codes.remove(form.getOrDefault("code", ""));
            if (code != null && code.clientId().equals(clientId) && code.redirect().equals(form.get("redirect_uri"))
                    && code.challenge().equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                            sha256(form.getOrDefault("code_verifier", ""))))) {
                account = code.account();
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            // The refresh token rotates: the one used is spent.
            account = tokens.remove("refresh " + form.getOrDefault("refresh_token", "") + " " + clientId);
        }
        if (account == null) return Reply.error(400, "invalid_grant");
        String refresh = random();
        tokens.put("refresh " + refresh + " " + clientId, account);
        // The expires_in of 3600 is likewise only reported: access and refresh tokens here never
        // lapse with time, unlike those of the Microsoft login service.
        return Reply.json(Map.of("token_type", "bearer", "scope", form.getOrDefault("scope", ""), "expires_in", 3600,
                "access_token", issue("access", account), "refresh_token", refresh));
    }

    private Reply xbox(String kind, Account account) {
        return Reply.json(Map.of("Token", issue(kind, account),
                "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", account.userHash)))));
    }

    private Map<String, Object> profile(Account account, HttpExchange exchange) {
        String origin = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/textures/";
        List<Map<String, String>> capes = new ArrayList<>();
        for (Map<String, String> cape : account.capes) {
            Map<String, String> shown = new LinkedHashMap<>(cape);
            shown.put("url", origin + cape.get("id"));
            capes.add(shown);
        }
        List<Map<String, String>> skins = new ArrayList<>();
        if (account.skin != null) {
            Map<String, String> shown = new LinkedHashMap<>(account.skin);
            shown.put("url", origin + account.skin.get("id"));
            skins.add(shown);
        }
        return Map.of("id", account.id.toString().replace("-", ""), "name", account.name, "skins", skins, "capes", capes);
    }

    private Account account(String name) {
        return accounts.computeIfAbsent(name.toLowerCase(java.util.Locale.ROOT), key -> new Account(name, random()));
    }

    private Account bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null || !authorization.startsWith("Bearer ") ? null
                : tokens.get("minecraft " + authorization.substring("Bearer ".length()));
    }

    private String issue(String kind, Account account) {
        String token = random();
        tokens.put(kind + " " + token, account);
        return token;
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        byte[] end = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int part = latin.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : latin.indexOf("\r\n\r\n", part);
        int stop = start < 0 ? -1 : latin.indexOf(new String(end, StandardCharsets.ISO_8859_1), start + 4);
        return stop < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, stop);
    }

    private String random() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static String html(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
