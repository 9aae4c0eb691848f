package dev.sybevex.editor.minecraft.accounts;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class MinecraftMicrosoftLogin implements AutoCloseable {

    /**
     * Built through origin(), so the sign-in setting also replaces the Microsoft host; a
     * configured base B yields B + "consumers/oauth2/v2.0/". It is computed once at class
     * initialisation, so the setting must exist before the class first loads.
     */
    private static final String AUTH = origin("https://login.microsoftonline.com/") + "consumers/oauth2/v2.0/";
    private static final String SCOPE = "XboxLive.SignIn XboxLive.offline_access";
    /**
     * loopbackServer binds exactly this port, so creating the server fails while another login or
     * process holds it.
     */
    private static final int LOGIN_PORT = 9753;
    private static final String LOGIN_PATH = "/login/microsoft";
    /**
     * HttpServer matches contexts by path prefix, so the LOGIN_PATH context also receives this
     * path; loginPage tells the two apart.
     */
    private static final String START_PATH = "/login/microsoft/start";
    private static final String CALLBACK_PATH = "/microsoft/complete";
    private static final String SUCCESS_PATH = "/login/success";

    /**
     * Used only when neither setting is present; it goes through the same UUID parsing as
     * configured ids.
     */
    private static final String DEFAULT_CLIENT_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Redirects are not followed, so any redirect answer reaches send() as a non-200 status and
     * fails there.
     */
    private final HttpClient http =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build();
    private final Transport transport;
    /**
     * Volatile because login() assigns these fields and close() may read them from another thread.
     */
    private volatile HttpServer server;
    private volatile ExecutorService webWorker;
    /**
     * Set only by close(); login() reads it at its start and after the server starts, and
     * request() reads it before each call.
     */
    private volatile boolean cancelled;
    // Performs one login request; a body with authorization "form" is sent url-encoded.
    @FunctionalInterface interface Transport {
        JsonObject send(java.net.URI uri, String body, String authorization) throws Exception;
    }
    /**
     * A status of 200 sends the browser through the success redirect; every other status is
     * rendered directly by the callback.
     */
    private record BrowserPage(int status, String title, String heading, String detail) {}
    public MinecraftMicrosoftLogin() { this.transport = this::send; }
    /**
     * Injects the request layer in place of real HTTP; a null transport is rejected at
     * construction.
     */
    MinecraftMicrosoftLogin(Transport transport) { this.transport = java.util.Objects.requireNonNull(transport); }
    /**
     * Completed by the callback with the returned code, or completed exceptionally when the code
     * is absent. close() cancels it. These futures are never reset, so one instance serves a
     * single sign-in.
     */
    private final java.util.concurrent.CompletableFuture<String> code = new java.util.concurrent.CompletableFuture<>();
    /**
     * Holds the final page the caller chooses; complete() keeps the first value, so a later
     * succeed or fail call changes nothing.
     */
    private final java.util.concurrent.CompletableFuture<BrowserPage> browserPage = new java.util.concurrent.CompletableFuture<>();
    /**
     * Completed once the browser has been sent its last page; finishBrowser waits on it before
     * close() stops the server.
     */
    private final java.util.concurrent.CompletableFuture<Void> browserResponse = new java.util.concurrent.CompletableFuture<>();
    /**
     * Claimed by the first valid callback. After that, /start no longer redirects and any further
     * callback is rejected.
     */
    private final java.util.concurrent.atomic.AtomicBoolean callbackClaimed = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Passes the success page from the callback to one /login/success request; getAndSet(null)
     * lets it be shown only once.
     */
    private final java.util.concurrent.atomic.AtomicReference<BrowserPage> successPage = new java.util.concurrent.atomic.AtomicReference<>();
    public record Result(net.minecraft.class_320 user, MinecraftAccountStore.Entry entry) {
        /**
         * Keeps the access and refresh tokens out of logs and string output.
         */
        @Override public String toString() { return "MinecraftLogin[credentials redacted]"; }
    }

    public String configuration() {
        return configuration(System.getProperty("sybevex.microsoftClientId"), System.getenv("SYBEVEX_MICROSOFT_CLIENT_ID"));
    }

    /**
     * Property first, then environment; a blank value counts as unset. For example, property "  "
     * with a set environment value uses the environment value. UUID parsing throws
     * IllegalArgumentException on text that is not in UUID form.
     */
    static String configuration(String property, String environment) {
        var id = property != null && !property.isBlank() ? property
            : environment != null && !environment.isBlank() ? environment
            : DEFAULT_CLIENT_ID;
        return UUID.fromString(id).toString();
    }

    /**
     * Returns once the tokens have been redeemed, but leaves the local server running. The caller
     * must then call succeedBrowser or failBrowser (a failure calls failBrowser itself) so the
     * waiting browser tab gets its final page.
     */
    public Result login(String clientId, Consumer<URI> openBrowser) throws Exception {
        if (cancelled) throw new java.util.concurrent.CancellationException();
        // 32 random bytes in unpadded base64url give 43 characters, which meets the minimum PKCE
        // verifier length.
        var verifier = random();
        var state = random();
        // The browserSession value is stored in a cookie by the login page. Later requests must
        // present it, which ties the callback to the tab that began the sign-in.
        var browserSession = random();
        server = loopbackServer();
        var origin = "http://localhost:" + server.getAddress().getPort();
        var redirect = origin + CALLBACK_PATH;
        // The challenge is the unpadded base64url encoding of SHA-256 over the verifier, as method
        // S256 requires. The verifier itself is sent only with the later token request.
        var challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(
            verifier.getBytes(StandardCharsets.US_ASCII)));
        // The order of Map.of entries is unspecified, so the parameter order in the query can
        // differ between runs. prompt=select_account makes Microsoft show its account chooser.
        var authorization = URI.create(AUTH + "authorize?" + encode(Map.of(
            "client_id", clientId, "response_type", "code", "redirect_uri", redirect, "scope", SCOPE,
            "state", state, "code_challenge", challenge, "code_challenge_method", "S256", "prompt", "select_account")));
        server.createContext(LOGIN_PATH, exchange -> loginPage(exchange, browserSession, authorization));
        server.createContext(CALLBACK_PATH, exchange -> callback(exchange, browserSession, state));
        server.createContext(SUCCESS_PATH, exchange -> success(exchange, browserSession));
        // A cached pool lets the callback handler block for up to 90 s while the /login/success
        // request, which arrives after the redirect, runs on another thread. The threads are
        // daemons, so they never keep the JVM alive.
        webWorker = Executors.newCachedThreadPool(r -> {
            var thread = new Thread(r, "Sybevex account login page");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(webWorker);
        server.start();
        // close() may have run between the first check and start(); checking again stops the
        // server that has just started.
        if (cancelled) {
            close();
            throw new java.util.concurrent.CancellationException();
        }
        try {
            // The browser opens the local page first, so the session cookie is set before
            // Microsoft is involved.
            openBrowser.accept(URI.create(origin + LOGIN_PATH));
            // This throws TimeoutException after 5 minutes, CancellationException after close(),
            // or ExecutionException wrapping the callback's failure when no code came back.
            var returned = code.get(5, TimeUnit.MINUTES);
            // The redirect_uri must equal the one used in the authorize request, and the verifier
            // proves this client made that request.
            var tokens = token(Map.of("client_id", clientId, "grant_type", "authorization_code", "code", returned,
                "redirect_uri", redirect, "code_verifier", verifier, "scope", SCOPE));
            // A null expected id means a new account, so no stored identity is compared.
            return minecraft(tokens, clientId, null);
        } catch (Exception failure) {
            // Only an IOExceptionSafe thrown directly here keeps its message on the page; a
            // failure wrapped by code.get and any other exception show the generic text.
            // failBrowser also closes the server before the exception is rethrown.
            failBrowser(failure instanceof IOExceptionSafe ? failure.getMessage() : "Microsoft or Minecraft could not finish signing in.");
            throw failure;
        }
    }
    /**
     * Call this after the Result has been used; it ends the callback's wait, and the browser then
     * reaches the success page.
     */
    public void succeedBrowser() {
        finishBrowser(new BrowserPage(200, "Account linked", "Account linked.", "You can close this tab and return to Minecraft."));
    }

    public void failBrowser(String detail) {
        finishBrowser(new BrowserPage(400, "Sign-in failed", "We couldn't add this account.", detail));
    }

    /**
     * If a callback holds the tab, this waits up to 4 s for the final page to be delivered, so
     * close() does not cut off the response. Wait failures are ignored and close() runs
     * regardless.
     */
    private void finishBrowser(BrowserPage page) {
        browserPage.complete(page);
        if (callbackClaimed.get()) {
            try {
                browserResponse.get(4, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }
        close();
    }

    private void loginPage(HttpExchange exchange, String session, URI authorization) throws IOException {
        var path = exchange.getRequestURI().getPath();
        // Any request with a non-local Host header or a method other than GET is refused before
        // the path is checked.
        if (!localRequest(exchange) || !"GET".equals(exchange.getRequestMethod())) {
            respond(exchange, 400, errorPage("Invalid sign-in request."));
        } else if (LOGIN_PATH.equals(path)) {
            // With SameSite=Lax the cookie is still sent on the top-level GET navigation that
            // Microsoft redirects back to the callback.
            exchange.getResponseHeaders().add("Set-Cookie", "sybevex_login=" + session + "; Path=/; HttpOnly; SameSite=Lax");
            respond(exchange, 200, html("Add account", "Add Minecraft account", "Sign in with your Microsoft account.", "Continue with Microsoft", START_PATH));
        } else if (START_PATH.equals(path) && sessionMatches(exchange, session) && !callbackClaimed.get()) {
            exchange.getResponseHeaders().set("Location", authorization.toASCIIString());
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // A length of -1 sends headers without a body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else {
            respond(exchange, 403, errorPage("This sign-in session is not available."));
        }
    }

    private void callback(HttpExchange exchange, String session, String state) throws IOException {
        var query = form(exchange.getRequestURI().getRawQuery());
        // compareAndSet comes last, so a request that fails any earlier check does not use up the
        // single claim. State is compared in constant time, and a missing state is compared as "".
        var valid = localRequest(exchange) && "GET".equals(exchange.getRequestMethod()) && CALLBACK_PATH.equals(exchange.getRequestURI().getPath())
            && sessionMatches(exchange, session) && MessageDigest.isEqual(state.getBytes(StandardCharsets.UTF_8), query.getOrDefault("state", "").getBytes(StandardCharsets.UTF_8))
            && callbackClaimed.compareAndSet(false, true);
        if (!valid) {
            respond(exchange, 400, errorPage("Invalid or expired sign-in response."));
            return;
        }
        // An answer without a code (for example, the user declining) fails login() with the
        // cancelled message.
        if (query.containsKey("code")) code.complete(query.get("code"));
        else code.completeExceptionally(new IOExceptionSafe("Microsoft login was cancelled."));
        BrowserPage page;
        try {
            // Holds this request open until the caller picks the outcome; after 90 s a 504 timeout
            // page is shown instead.
            page = browserPage.get(90, TimeUnit.SECONDS);
        } catch (Exception timeout) {
            page = new BrowserPage(504, "Sign-in timed out", "Minecraft did not finish signing in.", "Return to the game and try again.");
        }
        // On success the browser is redirected so the tab ends on a URL that carries no code or
        // state query.
        if (page.status == 200) {
            // The success page itself completes the browser response.
            successPage.set(page);
            exchange.getResponseHeaders().set("Location", SUCCESS_PATH);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else {
            respond(exchange, page.status, html(page.title, page.heading, page.detail, null, null));
            // The failure page has been written, so finishBrowser can stop waiting.
            browserResponse.complete(null);
        }
    }

    private void success(HttpExchange exchange, String session) throws IOException {
        if (!localRequest(exchange) || !"GET".equals(exchange.getRequestMethod()) || !sessionMatches(exchange, session)) {
            respond(exchange, 403, errorPage("This sign-in session is not available."));
            return;
        }
        // A second visit, or a visit before any success, finds null and gets 403.
        var page = successPage.getAndSet(null);
        if (page == null) {
            respond(exchange, 403, errorPage("This sign-in session is not available."));
            return;
        }
        // Max-Age=0 removes the session cookie, so the finished session cannot be used again from
        // this tab.
        exchange.getResponseHeaders().add("Set-Cookie", "sybevex_login=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax");
        respond(exchange, page.status, html(page.title, page.heading, page.detail, null, null));
        browserResponse.complete(null);
    }

    private static HttpServer loopbackServer() throws IOException {
        // Binds the IPv4 loopback only; a backlog of 0 means the system default.
        return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), LOGIN_PORT), 0);
    }

    private static boolean localRequest(HttpExchange exchange) {
        var host = exchange.getRequestHeaders().getFirst("Host");
        var port = exchange.getLocalAddress().getPort();
        return ("localhost:" + port).equalsIgnoreCase(host) || ("127.0.0.1:" + port).equals(host);
    }

    private static boolean sessionMatches(HttpExchange exchange, String session) {
        var cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return false;
        // The first sybevex_login cookie decides the result.
        for (var cookie : cookies.split(";")) {
            var pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("sybevex_login")) {
                return MessageDigest.isEqual(session.getBytes(StandardCharsets.UTF_8), pair[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return false;
    }

    private static String errorPage(String detail) {
        return html("Sign-in failed", "We couldn't start sign-in.", detail, null, null);
    }

    private static String html(String title, String heading, String detail, String action, String href) {
        // The body class picks the colour. The success title gives "success", a page with no
        // button gives "error" (all error and failure pages), and the login page with its button
        // gives "ready".
        var state = title.equals("Account linked") ? "success" : action == null ? "error" : "ready";
        var button = action == null ? "" : "<a id=\"sybevex:account-login/continue\" class=\"action\" href=\"" + escape(href) + "\"><span class=\"microsoft-mark\" aria-hidden=\"true\"></span>" + escape(action) + "</a>";
        // In this template "%%" produces a literal percent sign. The six "%s" slots take, in
        // order, the title, font data, body class, heading, detail and button.
        return """
            <!doctype html><html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <title>%s · Sybevex</title><style>
            @font-face{font-family:Sybevex Pixel;src:url(data:font/ttf;base64,%s) format('truetype');font-weight:400;font-style:normal;font-display:swap}
            :root{color-scheme:dark;font-family:'Sybevex Pixel',monospace;font-size:20px;line-height:1.4;font-weight:400;background:#101010;color:#f4f4f5;--accent:#8054b7;--muted:#a1a1aa}
            *{box-sizing:border-box}body{margin:0;min-height:100dvh;display:grid;place-items:center;padding:24px 16px}h1,p{margin:0;font-size:inherit;font-weight:400}
            .window{width:min(440px,100%%);padding:32px;border:2px solid #303030;background:#0b0b0b;text-align:center}.brand{font-size:16px;line-height:24px;color:#caa3ff;margin-bottom:24px}h1{font-size:24px;line-height:32px;margin-bottom:12px}.description{color:var(--muted);line-height:28px;overflow-wrap:anywhere}
            .action{position:relative;isolation:isolate;display:flex;gap:12px;justify-content:center;align-items:center;min-height:44px;margin-top:28px;padding:8px 12px;color:inherit;text-decoration:none;text-shadow:2px 2px #483062}
            .microsoft-mark{width:18px;height:18px;flex-shrink:0;position:relative}.microsoft-mark:before{content:"";position:absolute;top:0;left:0;width:8px;height:8px;background:#f4f4f5;box-shadow:10px 0 #f4f4f5,0 10px #f4f4f5,10px 10px #f4f4f5}
            .action:before,.action:after{content:"";position:absolute;inset:0;z-index:-2;background:#85858f;clip-path:polygon(4px 0,calc(100%% - 4px) 0,100%% 4px,100%% calc(100%% - 4px),calc(100%% - 4px) 100%%,4px 100%%,0 calc(100%% - 4px),0 4px)}.action:after{inset:2px;z-index:-1;background:var(--accent);clip-path:polygon(3px 0,calc(100%% - 3px) 0,100%% 3px,100%% calc(100%% - 3px),calc(100%% - 3px) 100%%,3px 100%%,0 calc(100%% - 3px),0 3px)}
            .action:hover:after{background:#9465c9}.action:active:after{background:#694398}.action:focus-visible{outline:2px solid #caa3ff;outline-offset:4px}.error h1{color:#edb5b5}.success h1{color:#caa3ff}
            @media(max-width:480px){.window{padding:28px 20px}.action{font-size:18px;gap:10px}}
            </style></head><body class="%s"><main id="sybevex:account-login/panel" class="window" aria-labelledby="page-title">
            <header id="sybevex:account-login/header" class="brand">Sybevex</header>
            <section id="sybevex:account-login/content"><h1 id="page-title">%s</h1><p class="description">%s</p>%s</section>
            </main></body></html>
            """.formatted(escape(title), pixelFont(), state, escape(heading), escape(detail), button);
    }

    /**
     * The font is read again on every render. A missing resource or a read error leaves the data
     * URL empty, and the page falls back to monospace.
     */
    private static String pixelFont() {
        try (var font = MinecraftMicrosoftLogin.class.getResourceAsStream("/assets/sybevex/account-login/sybevex-pixel-regular.ttf")) {
            return font == null ? "" : Base64.getEncoder().encodeToString(font.readAllBytes());
        } catch (IOException ignored) {
            return "";
        }
    }

    private static String escape(String value) {
        // The ampersand is replaced first, so entities added by the later replacements are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(HttpExchange exchange, int status, String html) throws IOException {
        var body = html.getBytes(StandardCharsets.UTF_8);
        var headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "text/html; charset=utf-8");
        headers.set("Cache-Control", "no-store");
        // The policy allows only what html() emits, which is inline styles and a data: font;
        // scripts and framing are refused.
        headers.set("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; font-src data:; frame-ancestors 'none'; base-uri 'none'; form-action 'self'");
        headers.set("Referrer-Policy", "no-referrer");
        headers.set("X-Content-Type-Options", "nosniff");
        // The exact body length is sent, so the response uses a fixed length rather than chunked
        // encoding.
        exchange.sendResponseHeaders(status, body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public Result refresh(MinecraftAccountStore.Entry account, Consumer<MinecraftAccountStore.Entry> rotated) throws Exception {
        // The token endpoint may return a new refresh token.
        var tokens = token(Map.of("client_id", account.clientId, "grant_type", "refresh_token", "refresh_token", account.refreshToken, "scope", SCOPE));
        var refresh = text(tokens, "refresh_token");
        // The new entry is handed back before the Minecraft chain runs, so the new token is kept
        // even if later steps fail.
        rotated.accept(new MinecraftAccountStore.Entry(account.uuid, account.name, refresh, account.clientId));
        return minecraft(tokens, account.clientId, account.uuid);
    }

    private Result minecraft(JsonObject tokens, String clientId, UUID expected) throws Exception {
        // Xbox user authentication takes the Microsoft access token as an RPS ticket prefixed with
        // "d=".
        var xbox = json(origin("https://user.auth.xboxlive.com/") + "user/authenticate", Map.of("Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com", "RpsTicket", "d=" + text(tokens, "access_token")), "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT"));
        var hash = hash(xbox);
        var xsts = json(origin("https://xsts.auth.xboxlive.com/") + "xsts/authorize", Map.of("Properties", Map.of("SandboxId", "RETAIL", "UserTokens", java.util.List.of(text(xbox, "Token"))), "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT"));
        // The user hash from XSTS must equal the one from user authentication, which ties both
        // tokens to one account.
        if (!hash.equals(hash(xsts))) throw new IOExceptionSafe("Minecraft identity could not be verified.");
        // The identity token has the form "XBL3.0 x=<user hash>;<XSTS token>".
        var mc = json(origin("https://api.minecraftservices.com/") + "authentication/login_with_xbox", Map.of("identityToken", "XBL3.0 x=" + hash + ";" + text(xsts, "Token")));
        var access = text(mc, "access_token");
        var profile = request(URI.create(origin("https://api.minecraftservices.com/") + "minecraft/profile"), null, "Bearer " + access);
        var id = text(profile, "id");
        // The profile id must be 32 hex digits with no dashes. It is then regrouped 8-4-4-4-12, so
        // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
        if (!id.matches("[0-9a-fA-F]{32}")) throw new IOExceptionSafe("Minecraft profile is invalid.");
        var uuid = UUID.fromString(id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        // On refresh, the saved UUID must match the profile that comes back.
        if (expected != null && !expected.equals(uuid)) throw new IOExceptionSafe("The saved Minecraft identity changed. Add the account again.");
        var name = text(profile, "name");
        // class_320 is given the profile name, UUID, Minecraft access token, an empty Optional,
        // the client id and the constant field_34962. The Entry keeps the refresh token for later
        // refresh() calls.
        return new Result(new net.minecraft.class_320(name, uuid, access, java.util.Optional.empty(), java.util.Optional.of(clientId), net.minecraft.class_320.class_321.field_34962),
            new MinecraftAccountStore.Entry(uuid, name, text(tokens, "refresh_token"), clientId));
    }

    /**
     * The official origin, unless the setting (system property sybevex.minecraftSignInUrl or
     * environment variable SYBEVEX_MINECRAFT_SIGN_IN_URL) names one address for all four, so runs
     * can point sign-in at a stand-in. The property wins; blank values count as unset.
     */
    static String origin(String official) {
        var property = System.getProperty("sybevex.minecraftSignInUrl");
        var environment = System.getenv("SYBEVEX_MINECRAFT_SIGN_IN_URL");
        var configured = property != null && !property.isBlank() ? property.strip()
            : environment != null && !environment.isBlank() ? environment.strip() : null;
        // Strips the configured value and adds a trailing slash when it has none, so the appended
        // paths join the same way they do with the official origins.
        return configured == null ? official : configured.endsWith("/") ? configured : configured + "/";
    }

    private String hash(JsonObject data) {
        // Reads DisplayClaims.xui[0].uhs. A response without this structure throws instead of
        // returning null.
        return text(data.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject(), "uhs");
    }

    private JsonObject token(Map<String, String> fields) throws Exception {
        // The "form" marker tells send() to post the body url-encoded; it is never sent as a
        // header.
        return request(URI.create(AUTH + "token"), encode(fields), "form");
    }

    private JsonObject json(String uri, Object body) throws Exception {
        return request(URI.create(uri), new Gson().toJson(body), null);
    }

    private JsonObject request(URI uri, String body, String authorization) throws Exception {
        if (cancelled) throw new java.util.concurrent.CancellationException();
        // Every outbound call passes through here, so close() stops further network steps between
        // stages.
        return transport.send(uri, body, authorization);
    }

    private JsonObject send(URI uri, String body, String authorization) throws Exception {
        var builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).header("Accept", "application/json");
        // A request with a body is a POST and never carries an Authorization header; a request
        // without one is a GET with the optional header.
        if (body != null) builder.header("Content-Type", "form".equals(authorization) ? "application/x-www-form-urlencoded" : "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        else if (authorization != null) builder.header("Authorization", authorization);
        var response = http.send(builder.build(), responseInfo -> new BoundedBody());
        // Any status other than 200 fails and the error body is discarded. A 404 from the profile
        // path means the account has no Java profile.
        if (response.statusCode() != 200) {
            throw new IOExceptionSafe(response.statusCode() == 404 && uri.getPath().equals("/minecraft/profile")
                ? "A Minecraft Java profile is required."
                : "Microsoft/Minecraft login failed. Sign in again or check the application's desktop login settings.");
        }
        return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
    // Collects a response body, failing once it grows past 64 KiB.
    private static final class BoundedBody implements HttpResponse.BodySubscriber<byte[]> {
        private final HttpResponse.BodySubscriber<byte[]> delegate = HttpResponse.BodySubscribers.ofByteArray();
        private java.util.concurrent.Flow.Subscription subscription;
        /**
         * Counts bytes across all onNext calls; the count stops at the first chunk that crosses
         * the limit.
         */
        private int bytes;
        @Override public java.util.concurrent.CompletionStage<byte[]> getBody() { return delegate.getBody(); }
        @Override public void onSubscribe(java.util.concurrent.Flow.Subscription value) { subscription = value; delegate.onSubscribe(value); }
        @Override public void onNext(java.util.List<ByteBuffer> chunks) {
            for (var chunk : chunks) {
                bytes += chunk.remaining();
                // Over 65,536 bytes, the subscription is cancelled and the delegate fails, so
                // getBody completes exceptionally and http.send throws.
                if (bytes > 65_536) {
                    subscription.cancel();
                    delegate.onError(new IOExceptionSafe("Login response exceeded its limit."));
                    return;
                }
            }
            delegate.onNext(chunks);
        }
        @Override public void onError(Throwable failure) { delegate.onError(failure); }
        @Override public void onComplete() { delegate.onComplete(); }
    }

    private static String text(JsonObject object, String field) {
        // A missing field throws NullPointerException. A blank value, or one over 32,768
        // characters, throws IllegalArgumentException; neither is IOExceptionSafe, so the browser
        // shows the generic text.
        var value = object.get(field).getAsString();
        if (value.isBlank() || value.length() > 32_768) throw new IllegalArgumentException("Invalid login response");
        return value;
    }

    private static String random() {
        var bytes = new byte[32];
        // 32 bytes encode to 43 URL-safe characters, so every value can go into cookies and query
        // strings without escaping.
        new java.security.SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String encode(Map<String, String> fields) {
        // Keys and values are both form-encoded with UTF-8, so the same helper serves the
        // authorize query and the token request bodies.
        return fields.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(java.util.stream.Collectors.joining("&"));
    }

    private static Map<String, String> form(String query) {
        var fields = new java.util.HashMap<String, String>();
        // A null query or one over 8,192 characters gives an empty map, and the callback then
        // fails its state check.
        if (query == null || query.length() > 8_192) return fields;
        try {
            for (var part : query.split("&")) {
                var pair = part.split("=", 2);
                // A repeated key empties the map, so "state=a&state=a" leaves no state and the
                // request is rejected. Parts without "=" are skipped.
                if (pair.length == 2 && fields.putIfAbsent(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(pair[1], StandardCharsets.UTF_8)) != null) {
                    fields.clear();
                    return fields;
                }
            }
        } catch (IllegalArgumentException malformed) {
            fields.clear();
        }
        return fields;
    }

    @Override public void close() {
        // Cancelling `code` wakes a waiting login() with CancellationException. stop(0) does not
        // wait, and shutdownNow interrupts handler threads, including a callback still waiting for
        // its page.
        cancelled = true;
        code.cancel(false);
        if (server != null) server.stop(0);
        if (webWorker != null) webWorker.shutdownNow();
    }

    /**
     * Marks failures whose message can be shown to the user; login() puts only these messages on
     * the browser page.
     */
    public static final class IOExceptionSafe extends IOException {
        public IOExceptionSafe(String message) { super(message); }
    }
}
