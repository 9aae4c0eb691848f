package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.BbModelEmoteImporter;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.EditorSession;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small loopback HTTP service for the in-game wardrobe layout website.
 */
public final class WardrobeLayoutDevServer {

    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeDevServer");
    private static final int PORT = 7342;
    /**
     * Port handed to the ServerSocket constructor; useEphemeralPortForTests sets it to 0 so the
     * operating system picks a free port.
     */
    private static int requestedPort = PORT;
    /**
     * Port actually bound, read back from the socket after binding; url() and therefore
     * validateHost use it, so before the first successful start it still reports PORT.
     */
    private static int boundPort = PORT;
    /**
     * Upper limit for Content-Length, checked in readRequest before any body bytes are read, so an
     * oversized upload is refused without being buffered.
     */
    private static final int MAXIMUM_REQUEST_BYTES = 5 * 1024 * 1024;
    private static final int MAXIMUM_SKIN_BYTES = 1024 * 1024;
    /**
     * Group 1 is the actor number 1 to 16 with no leading zero, group 2 the slot, and group 3 the
     * state for the three single-state scene slots only. For example
     * "/api/actor-assets/12/scene-idle" yields "12", "scene-idle" and "idle", while ".../0/skin"
     * and ".../17/skin" do not match.
     */
    private static final Pattern ACTOR_ASSET_ROUTE = Pattern.compile(
            "^/api/actor-assets/(1[0-6]|[1-9])/(skin|cosmetic-[1-4]|scene-default|scene-(start|idle|purchase))$");
    /**
     * Matches the content-addressed names written by saveActorSkin: "skin-" followed by a
     * 64-character lowercase hex SHA-256 digest.
     */
    private static final Pattern ACTOR_SKIN_FILE = Pattern.compile("skin-[0-9a-f]{64}\\.png");
    private static final String DEFAULT_LAYOUT_RESOURCE = "/assets/sybevex/ui/wardrobe-ui-layout3.json";
    private static final String DEFAULT_SETTINGS_LAYOUT_RESOURCE = "/assets/sybevex/ui/settings_ui.json";
    private static final String EDITOR_RESOURCE_ROOT = "/assets/sybevex/ui-editor/";

    /**
     * Set by start and cleared by stop; the serve loop re-reads it on every pass, so clearing or
     * closing it is what ends that loop.
     */
    private static ServerSocket serverSocket;
    private static Thread serverThread;

    private WardrobeLayoutDevServer() {
    }

    /**
     * Built from boundPort, so after an ephemeral bind it reports the real port, and it is the
     * port validateHost expects in the Host header.
     */
    public static synchronized String url() {
        return "http://127.0.0.1:" + boundPort;
    }

    /**
     * Must run before start; once a socket exists it throws. After stop clears the socket it can
     * be called again.
     */
    static synchronized void useEphemeralPortForTests() {
        if (serverSocket != null) {
            throw new IllegalStateException("Editor already started");
        }
        requestedPort = 0;
    }

    public static synchronized String wardrobeUrl() {
        return url() + "/wardrobe";
    }

    public static synchronized String settingsUrl() {
        return url() + "/settings";
    }

    public static synchronized String studioUrl() {
        return url() + "/studio";
    }

    public static synchronized String menusUrl() {
        return url() + "/menus";
    }

    public static synchronized String tagsUrl() {
        return url() + "/tags";
    }

    /**
     * Returns false after stop even if the old accept thread is still unwinding, because stop
     * nulls the thread reference.
     */
    public static synchronized boolean isRunning() {
        return serverThread != null && serverThread.isAlive();
    }

    public static String start() {
        // Locks are taken in a fixed order: the SybevexDevMode lock first, then this class's lock.
        // Request handling also holds the SybevexDevMode lock, so a start cannot interleave with a
        // dev-mode-gated request. Keep this order wherever both locks are needed.
        synchronized (SybevexDevMode.class) {
            // Outside a development build, or with dev mode off, nothing is bound and the caller
            // still gets the URL for the current boundPort.
            if (!SybevexBuildProfile.development() || !SybevexDevMode.enabled()) {
                return url();
            }
            synchronized (WardrobeLayoutDevServer.class) {
                // Makes repeated calls idempotent: a live accept thread means the server is
                // already up.
                if (serverThread != null && serverThread.isAlive()) {
                    return url();
                }

                try {
                    // Backlog of 16 pending connections, bound to the IPv4 loopback address only,
                    // so other machines cannot connect.
                    ServerSocket socket = new ServerSocket(
                            requestedPort,
                            16,
                            InetAddress.getByName("127.0.0.1"));
                    socket.setReuseAddress(true);
                    serverSocket = socket;
                    // Read back after binding so that a requested port of 0 becomes the real port
                    // number in url().
                    boundPort = socket.getLocalPort();
                    serverThread = new Thread(WardrobeLayoutDevServer::serve, "Sybevex wardrobe layout site");
                    // Daemon, so the accept loop never keeps the JVM alive on shutdown.
                    serverThread.setDaemon(true);
                    serverThread.start();
                } catch (BindException alreadyRunning) {
                    LOGGER.log(System.Logger.Level.INFO, "Wardrobe layout dev site is already bound", alreadyRunning);
                } catch (IOException exception) {
                    LOGGER.log(System.Logger.Level.WARNING, "Could not start wardrobe layout dev site", exception);
                }

                return url();
            }
        }
    }

    /**
     * Closing the socket makes the blocked accept in serve throw, after which the loop sees the
     * closed socket and returns. The finally block clears both fields even if close fails, so a
     * later start can bind again.
     */
    public static synchronized void stop() {
        MenuUiScreenshot.clear();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException exception) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not stop wardrobe layout dev site", exception);
        } finally {
            serverSocket = null;
            serverThread = null;
        }
    }

    /**
     * Takes a fresh reference to serverSocket on every pass, so it exits once stop has nulled or
     * closed it.
     */
    private static void serve() {
        while (true) {
            ServerSocket socket = serverSocket;
            if (socket == null || socket.isClosed()) {
                return;
            }
            try {
                Socket client = socket.accept();
                // One daemon thread per connection with no pool; each thread closes its own socket
                // in handle.
                Thread request = new Thread(() -> handle(client), "Sybevex wardrobe layout request");
                request.setDaemon(true);
                request.start();
            } catch (IOException exception) {
                // An accept failure on a closed socket is the normal shutdown path from stop and
                // is not logged.
                if (!socket.isClosed()) {
                    LOGGER.log(System.Logger.Level.WARNING, "Wardrobe layout request failed", exception);
                }
            }
        }
    }

    private static void handle(Socket client) {
        try {
            // Reads block for at most 5 seconds; a stalled client gets a socket timeout, which
            // falls into the generic catch and becomes a 400 reply.
            client.setSoTimeout(5_000);
            Request request = readRequest(client.getInputStream());

            // The Host check runs before routing, so every route, the screenshot route included,
            // requires a loopback Host with the bound port.
            validateHost(request);

            // Screenshots are handled outside the SybevexDevMode lock. They wait up to 9 seconds
            // for the capture, and this keeps that wait from holding the lock that every other
            // route serializes on. As a result, dev mode has to be checked again inside.
            if ("/api/menu-screenshot".equals(request.path())) {
                handleScreenshot(client.getOutputStream(), request);
                return;
            }

            synchronized (SybevexDevMode.class) {
                handleActiveRequest(client.getOutputStream(), request);
            }
        } catch (RequestRejectedException rejected) {
            try {
                respondJson(client.getOutputStream(), rejected.status(), errorJson(rejected));
            } catch (IOException ignored) {
                // The client is no longer reachable.
            }
        } catch (Exception exception) {
            try {
                respondJson(client.getOutputStream(), 400, errorJson(exception));
            } catch (IOException ignored) {
                // The client is no longer reachable.
            }
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // Nothing left to do for this connection.
            }
        }
    }

    /**
     * Runs with the SybevexDevMode lock held, so the dev-mode check and the handler see one
     * consistent state. Specific API routes are tried first; any unmatched GET falls through to
     * serveStatic, and anything else is answered with 405.
     */
    private static void handleActiveRequest(OutputStream output, Request request) throws Exception {
        // Dev mode is checked before validateMutationRequest here, so an inactive dev mode answers
        // 403 even to a request that would fail origin checks.
        if (!SybevexDevMode.enabled()) {
            respondJson(output, 403, "{\"error\":\"Dev mode is inactive\"}");
        } else {
        validateMutationRequest(request);
        // OPTIONS gets an empty 200 with no CORS headers.
        if ("OPTIONS".equals(request.method())) {
            respondText(output, 200, new byte[0], "text/plain; charset=utf-8");
        } else if ("GET".equals(request.method()) && "/api/menu-catalog".equals(request.path())) {
            respondJson(output, 200, MenuUiRuntime.catalogJson());
        } else if ("GET".equals(request.method()) && "/api/menu-layout".equals(request.path())) {
            respondJson(output, 200, MenuUiRuntime.json());
        } else if ("POST".equals(request.method()) && "/api/menu-layout".equals(request.path())) {
            MenuUiRuntime.save(request.body());
            respondJson(output, 200, "{\"ok\":true}");
        } else if ("GET".equals(request.method()) && "/api/layout".equals(request.path())) {
            respondJson(output, 200, currentLayoutJson());
        } else if ("GET".equals(request.method()) && "/api/default".equals(request.path())) {
            respondJson(output, 200, defaultLayoutJson());
        } else if ("GET".equals(request.method()) && "/api/settings-layout".equals(request.path())) {
            respondJson(output, 200, currentSettingsLayoutJson());
        } else if ("GET".equals(request.method()) && "/api/settings-default".equals(request.path())) {
            respondJson(output, 200, defaultSettingsLayoutJson());
        } else if ("GET".equals(request.method()) && "/api/tag-layout".equals(request.path())) {
            respondJson(output, 200, PlayerTagLayoutRuntime.json());
        } else if ("GET".equals(request.method()) && "/api/tag-default".equals(request.path())) {
            respondJson(output, 200, PlayerTagLayoutRuntime.defaultJson());
        } else if ("GET".equals(request.method()) && "/api/dev-state".equals(request.path())) {
            respondJson(output, 200, WardrobeDevStateRuntime.json());
        } else if ("POST".equals(request.method()) && supportsActorAssetRoute(request.path())) {
            String asset = saveActorAsset(request.path(), request.body(), request.variantWeights());
            respondJson(output, 200, "{\"path\":\"" + asset + "\"}");
        } else if ("DELETE".equals(request.method()) && supportsActorAssetRoute(request.path())) {
            deleteActorAsset(request.path());
            respondJson(output, 200, "{\"ok\":true}");
        } else if ("POST".equals(request.method()) && "/api/layout".equals(request.path())) {
            savePostedLayout(request.body());
            respondJson(output, 200, "{\"ok\":true}");
        } else if ("POST".equals(request.method()) && "/api/settings-layout".equals(request.path())) {
            savePostedSettingsLayout(request.body());
            respondJson(output, 200, "{\"ok\":true}");
        } else if ("POST".equals(request.method()) && "/api/tag-layout".equals(request.path())) {
            PlayerTagLayoutRuntime.saveJson(request.body());
            respondJson(output, 200, "{\"ok\":true}");
        } else if ("POST".equals(request.method()) && "/api/dev-state".equals(request.path())) {
            WardrobeDevStateRuntime.saveJson(request.body());
            respondJson(output, 200, "{\"ok\":true}");
        } else if ("POST".equals(request.method()) && "/api/reset-ui3".equals(request.path())) {
            // Each reset replies with the freshly reset layout, letting the editor reload without
            // a second GET.
            WardrobeUiLayoutRuntime.reset();
            respondJson(output, 200, currentLayoutJson());
        } else if ("POST".equals(request.method()) && "/api/reset-settings".equals(request.path())) {
            SettingsUiLayoutRuntime.reset();
            respondJson(output, 200, currentSettingsLayoutJson());
        } else if ("POST".equals(request.method()) && "/api/reset-tags".equals(request.path())) {
            PlayerTagLayoutRuntime.reset();
            respondJson(output, 200, PlayerTagLayoutRuntime.json());
        } else if ("GET".equals(request.method())) {
            serveStatic(output, request.path());
        } else {
            respondJson(output, 405, "{\"error\":\"Method not allowed\"}");
        }
        }
    }

    /**
     * Validates origin and content type before checking dev mode, unlike handleActiveRequest. Only
     * POST is accepted, and the request body is passed on to MenuUiScreenshot.
     */
    private static void handleScreenshot(OutputStream output, Request request) throws Exception {
        validateMutationRequest(request);
        if (!SybevexDevMode.enabled()) {
            respondJson(output, 403, "{\"error\":\"Dev mode is inactive\"}");
            return;
        }
        if (!"POST".equals(request.method())) {
            respondJson(output, 405, "{\"error\":\"Use an explicit screenshot request\"}");
            return;
        }
        try {
            // Blocks this connection's thread for up to 9 seconds while the screenshot is
            // captured; no lock is held during the wait.
            String result = MenuUiScreenshot.request(request.body()).get(9, TimeUnit.SECONDS);
            // Dev mode may have been switched off during the wait, so it is checked again before
            // the capture result is returned.
            if (!SybevexDevMode.enabled()) {
                respondJson(output, 403, "{\"error\":\"Dev mode is inactive\"}");
            } else {
                respondJson(output, 200, result);
            }
        } catch (ExecutionException failed) {
            // A capture future that failed with a TimeoutException gets a retry hint; any other
            // cause reports its own message. Both reply with 409, which respondText labels
            // "Error".
            String message = failed.getCause() instanceof TimeoutException
                    ? "Screenshot timed out. Keep Minecraft rendering the selected screen and refresh again."
                    : failed.getCause().getMessage();
            respondJson(output, 409, errorJson(new IOException(message)));
        } catch (TimeoutException failed) {
            respondJson(output, 409, "{\"error\":\"Screenshot timed out; refresh again\"}");
        }
    }

    /**
     * Reads one byte at a time until the blank line that ends the headers, so no body bytes are
     * consumed early and readNBytes can take exactly Content-Length bytes afterwards.
     */
    private static Request readRequest(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int next = input.read();
            if (next < 0) {
                throw new IOException("Request ended early");
            }
            head.write(next);
            // matched counts how much of CR LF CR LF has been seen in a row; a byte that breaks
            // the sequence resets it. For "Host: x\r\n\r\n" the count climbs 1, 2, 3, 4 over the
            // final four bytes and the loop ends.
            matched = switch (matched) {
                case 0 -> next == '\r' ? 1 : 0;
                case 1 -> next == '\n' ? 2 : 0;
                case 2 -> next == '\r' ? 3 : 0;
                default -> next == '\n' ? 4 : 0;
            };
            // The 8192-byte limit covers the request line, all headers and the terminator.
            if (head.size() > 8192) {
                throw new IOException("Request header is too large");
            }
        }

        String header = head.toString(StandardCharsets.UTF_8);
        String[] lines = header.split("\\r?\\n");
        if (lines.length == 0) {
            throw new IOException("Missing request line");
        }
        // For "POST /api/layout HTTP/1.1" this yields the method "POST" and the target
        // "/api/layout"; the HTTP version is not checked.
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length < 2) {
            throw new IOException("Invalid request line");
        }

        int contentLength = 0;
        String variantWeights = "";
        String host = "";
        String origin = "";
        String contentType = "";
        for (String line : lines) {
            int colon = line.indexOf(':');
            // Lines with no colon, or with the colon in first position, carry no header name and
            // are skipped.
            if (colon <= 0) {
                continue;
            }
            String headerName = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if ("content-length".equals(headerName)) {
                // A non-numeric value throws NumberFormatException, which handle turns into a 400.
                // A repeated Content-Length or variant-weights header is not rejected: the last
                // one wins.
                contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            } else if ("x-sybevex-variant-weights".equals(headerName)) {
                variantWeights = line.substring(colon + 1).trim();
            } else if ("host".equals(headerName)) {
                // Duplicate Host, Origin or Content-Type headers are refused so that the later
                // checks cannot be satisfied by one copy and contradicted by another.
                if (!host.isEmpty()) {
                    throw new IOException("Duplicate Host header");
                }
                // Host is lowercased, so "LOCALHOST:7342" passes validateHost. Origin keeps its
                // case and is compared exactly.
                host = line.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
            } else if ("origin".equals(headerName)) {
                if (!origin.isEmpty()) {
                    throw new IOException("Duplicate Origin header");
                }
                origin = line.substring(colon + 1).trim();
            } else if ("content-type".equals(headerName)) {
                if (!contentType.isEmpty()) {
                    throw new IOException("Duplicate Content-Type header");
                }
                contentType = line.substring(colon + 1).trim();
            }
        }

        // Checked before reading, so the body buffer never grows beyond the 5 MiB limit.
        if (contentLength > MAXIMUM_REQUEST_BYTES) {
            throw new IOException("Request is too large");
        }
        byte[] body = input.readNBytes(contentLength);
        if (body.length != contentLength) {
            throw new IOException("Request body ended early");
        }
        // The query string is dropped and the path is percent-decoded. For example
        // "/api/layout?x=1" becomes "/api/layout", and "%2E%2E" decodes to "..", which serveStatic
        // then refuses.
        String rawPath = requestLine[1].split("\\?", 2)[0];
        return new Request(requestLine[0], URLDecoder.decode(rawPath, StandardCharsets.UTF_8),
                body, variantWeights, host, origin, contentType);
    }

    private static void validateHost(Request request) throws RequestRejectedException {
        int port = URI.create(url()).getPort();
        if (!("127.0.0.1:" + port).equals(request.host()) && !("localhost:" + port).equals(request.host())) {
            throw new RequestRejectedException(403, "Loopback Host is required");
        }
    }

    private static void validateMutationRequest(Request request) throws RequestRejectedException {
        if (!"POST".equals(request.method()) && !"DELETE".equals(request.method())) {
            return;
        }
        if (!("http://" + request.host()).equals(request.origin())) {
            throw new RequestRejectedException(403, "Same-origin request is required");
        }
        if (isJsonMutationRoute(request.path())
                && !isJsonContentType(request.contentType())) {
            throw new RequestRejectedException(415, "Content-Type application/json is required");
        }
    }

    /**
     * Routes whose bodies are JSON documents. Actor asset uploads are not listed, so they accept
     * any Content-Type and only need the same-origin check.
     */
    private static boolean isJsonMutationRoute(String path) {
        return "/api/layout".equals(path)
                || "/api/menu-screenshot".equals(path)
                || "/api/menu-layout".equals(path)
                || "/api/settings-layout".equals(path)
                || "/api/tag-layout".equals(path)
                || "/api/dev-state".equals(path);
    }

    /**
     * Only the media type before any parameters is compared, case-insensitively:
     * "application/json; charset=utf-8" passes, while "text/plain" and an empty header fail.
     */
    private static boolean isJsonContentType(String contentType) {
        return contentType != null && "application/json".equalsIgnoreCase(
                contentType.split(";", 2)[0].trim());
    }

    /**
     * The body is written to a temp file because WardrobeUiLayoutStore.read takes a Path. If
     * reading throws, save is never called and the running layout is left unchanged. The temp file
     * is deleted either way.
     */
    private static void savePostedLayout(byte[] body) throws Exception {
        Path temporary = Files.createTempFile("sybevex-wardrobe-site-", ".json");
        try {
            Files.write(temporary, body);
            WardrobeUiLayoutRuntime.save(WardrobeUiLayoutStore.read(temporary));
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Same temp-file round trip as savePostedLayout, through the settings store and runtime.
     */
    private static void savePostedSettingsLayout(byte[] body) throws Exception {
        Path temporary = Files.createTempFile("sybevex-settings-site-", ".json");
        try {
            Files.write(temporary, body);
            SettingsUiLayoutRuntime.save(SettingsUiLayoutStore.read(temporary));
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static String saveActorAsset(
            String route, byte[] body, String encodedVariantWeights) throws Exception {
        // Rejected before route matching, so an empty upload never creates a directory or a temp
        // file.
        if (body.length == 0) {
            throw new IOException("Uploaded actor asset is empty");
        }
        Matcher match = actorAssetMatch(route);
        String slot = match.group(2);
        if ("skin".equals(slot)) {
            return saveActorSkin(match.group(1), body);
        }
        // Parsed only for model slots, where the actor index selects the stored rarity weights
        // used when the request sends none.
        int actorIndex = Integer.parseInt(match.group(1));
        List<Integer> variantWeights =
                parseVariantWeights(encodedVariantWeights, actorIndex);
        String relative = "actor-" + match.group(1) + "/" + slot + ".bbmodel";
        Path target = WardrobeDevStateRuntime.resolveAsset(relative);
        Files.createDirectories(target.getParent());
        // The temp file is created in the target's own directory, so the final move stays within
        // that directory. If validation throws, the move is skipped and the previous file keeps
        // serving.
        Path temporary = Files.createTempFile(target.getParent(), ".upload-", ".bbmodel");
        try {
            Files.write(temporary, body);
            if (slot.startsWith("cosmetic-")) {
                // Cosmetic slots are checked by importing the file through a throwaway
                // EditorSession; only the import's failure matters and its result is discarded.
                new EditorSession().importFile(temporary);
            } else if ("scene-default".equals(slot)) {
                // A scene-default file must contain a usable variant set for each of the three
                // states, start, idle and purchase.
                for (String state : List.of("start", "idle", "purchase")) {
                    validateActorScene(
                            temporary, "shop.default." + state + "." + match.group(1), variantWeights);
                }
            } else {
                // Group 3 holds the state, so "/api/actor-assets/3/scene-purchase" validates
                // animations under "shop.default.purchase.3".
                validateActorScene(
                        temporary,
                        "shop.default." + match.group(3) + "." + match.group(1),
                        variantWeights);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            return relative;
        } finally {
            // After a successful move the temp path no longer exists and this is a no-op; it only
            // cleans up after a failure.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * The file name is the SHA-256 of the bytes, so uploading the same PNG twice produces the same
     * name and simply replaces it. Callable from this package as well as from saveActorAsset.
     */
    static String saveActorSkin(String actorNumber, byte[] body) throws Exception {
        validateActorSkin(body);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
        String fileName = "skin-" + hash + ".png";
        String relative = "actor-" + actorNumber + "/" + fileName;
        Path target = WardrobeDevStateRuntime.resolveAsset(relative);
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), ".upload-", ".png");
        try {
            Files.write(temporary, body);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            // Older skins are removed only after the new file has been moved into place, leaving
            // exactly one matching skin file for this actor.
            removeActorSkins(actorNumber, fileName);
            return relative;
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * At least 24 bytes are needed to reach the end of the height field: 8 signature bytes, then
     * the first chunk's 4-byte length, 4-byte type, and the 4-byte width and height. The 1 MiB cap
     * is checked in the same test.
     */
    private static void validateActorSkin(byte[] body) throws IOException {
        byte[] signature = new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (body.length < 24 || body.length > MAXIMUM_SKIN_BYTES) {
            throw new IOException("Actor skins must be PNG images up to 1 MiB");
        }
        for (int index = 0; index < signature.length; index++) {
            if (body[index] != signature[index]) {
                throw new IOException("Actor skins must be PNG images");
            }
        }
        // The first chunk must declare length 13 and type IHDR, as the PNG standard requires,
        // before width and height are trusted.
        int length = readInt(body, 8);
        if (length != 13 || body[12] != 'I' || body[13] != 'H'
                || body[14] != 'D' || body[15] != 'R') {
            throw new IOException("Actor skins must be PNG images");
        }
        // Width and height are big-endian, and both must be exactly 64; a 64x32 image is rejected.
        // They are printed as unsigned so that very large values do not show up as negative
        // numbers.
        int width = readInt(body, 16);
        int height = readInt(body, 20);
        if (width != 64 || height != 64) {
            throw new IOException("Actor skins must be modern 64x64 PNGs, not "
                    + Integer.toUnsignedString(width) + "x"
                    + Integer.toUnsignedString(height));
        }
    }

    /**
     * Big-endian 32-bit read; each byte is masked to stop sign extension. For example bytes 00 00
     * 00 40 give 64.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Deletes every skin-<hash>.png in the actor folder except keepName; passing "" removes all of
     * them. A missing folder is a no-op. Links are not followed and only regular files are
     * deleted.
     */
    private static void removeActorSkins(String actorNumber, String keepName) throws IOException {
        Path directory = WardrobeDevStateRuntime.resolveAsset("actor-" + actorNumber);
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (var files = Files.list(directory)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (!name.equals(keepName) && ACTOR_SKIN_FILE.matcher(name).matches()
                        && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    /**
     * Tries variants baseName.1 to baseName.4 and tolerates only the exact "not found" error, so
     * any other import failure aborts the upload. At least one present variant must have a weight
     * above zero. For example, with weights [0,100,0,0] and only variant .1 present, the upload is
     * rejected.
     */
    private static void validateActorScene(
            Path source, String baseName, List<Integer> variantWeights)
            throws EditorImportException {
        BbModelEmoteImporter importer = new BbModelEmoteImporter();
        boolean selectableVariant = false;
        for (int variant = 1; variant <= 4; variant++) {
            String variantName = baseName + "." + variant;
            try {
                importer.importAnimation(source, variantName);
                // Weights are indexed from zero, so variant 1 reads index 0; the list must have
                // four entries.
                selectableVariant |= variantWeights.get(variant - 1) > 0;
            } catch (EditorImportException failure) {
                if (!("Animation " + variantName + " was not found").equals(failure.getMessage())) {
                    throw failure;
                }
            }
        }
        if (!selectableVariant) {
            throw new EditorImportException(
                    baseName + " needs at least one present variant with rarity above 0%");
        }
    }

    /**
     * A blank header falls back to the weights stored for that actor. Otherwise four whole
     * percentages from 0 to 100 that sum to 100 are required. "10,20,30,40" passes; "50,50" fails
     * the count check and "60,60,-20,0" fails the range check.
     */
    private static List<Integer> parseVariantWeights(String encoded, int actorIndex)
            throws IOException {
        if (encoded == null || encoded.isBlank()) {
            return WardrobeDevStateRuntime.state().actor(actorIndex).variantWeights();
        }
        // The -1 limit keeps empty trailing fields, so "25,25,50," yields an empty value that
        // Integer.valueOf rejects instead of silently passing as three values. Spaces are not
        // trimmed either, so " 10" also fails.
        String[] values = encoded.split(",", -1);
        List<Integer> weights = new ArrayList<>(values.length);
        try {
            for (String value : values) {
                weights.add(Integer.valueOf(value));
            }
        } catch (NumberFormatException failure) {
            throw new IOException("Actor variant rarity must use whole percentages", failure);
        }
        if (weights.size() != 4
                || weights.stream().anyMatch(weight -> weight < 0 || weight > 100)
                || weights.stream().mapToInt(Integer::intValue).sum() != 100) {
            throw new IOException("Actor variant rarity must contain four percentages totaling 100");
        }
        return List.copyOf(weights);
    }

    /**
     * Deleting the skin slot removes every hashed skin file for the actor. Other slots delete
     * "<slot>.bbmodel", and an absent file is not an error.
     */
    static void deleteActorAsset(String route) throws IOException {
        Matcher match = actorAssetMatch(route);
        if ("skin".equals(match.group(2))) {
            removeActorSkins(match.group(1), "");
            return;
        }
        String relative = "actor-" + match.group(1) + "/" + match.group(2) + ".bbmodel";
        Files.deleteIfExists(WardrobeDevStateRuntime.resolveAsset(relative));
    }

    static boolean supportsActorAssetRoute(String route) {
        return ACTOR_ASSET_ROUTE.matcher(route).matches();
    }

    /**
     * The regex is checked again here even though the dispatcher already checked it, because
     * groups are only readable after matches() has succeeded.
     */
    private static Matcher actorAssetMatch(String route) throws IOException {
        Matcher match = ACTOR_ASSET_ROUTE.matcher(route);
        if (!match.matches()) {
            throw new IOException("Actor asset route is invalid");
        }
        return match;
    }

    /**
     * Returns the runtime's config file as raw text, without parsing it again.
     */
    private static String currentLayoutJson() throws Exception {
        Path file = WardrobeUiLayoutRuntime.configFile();
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Defaults come from the classpath; a missing resource throws, and handle turns that into a
     * 400 error reply.
     */
    private static String defaultLayoutJson() throws IOException {
        try (InputStream input = WardrobeLayoutDevServer.class.getResourceAsStream(DEFAULT_LAYOUT_RESOURCE)) {
            if (input == null) {
                throw new IOException("Missing bundled wardrobe-ui-layout3 defaults");
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String currentSettingsLayoutJson() throws Exception {
        Path file = SettingsUiLayoutRuntime.configFile();
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    private static String defaultSettingsLayoutJson() throws IOException {
        try (InputStream input = WardrobeLayoutDevServer.class.getResourceAsStream(DEFAULT_SETTINGS_LAYOUT_RESOURCE)) {
            if (input == null) {
                throw new IOException("Missing bundled settings_ui.json defaults");
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void serveStatic(OutputStream output, String path) throws IOException {
        // The page routes all map to index.html; any other path has its leading slash removed. For
        // example "/app.js" becomes "app.js", and "//x" becomes "/x", which the next check
        // refuses.
        String relative = "/".equals(path)
                || "/wardrobe".equals(path)
                || "/settings".equals(path)
                || "/tags".equals(path)
                || "/studio".equals(path)
                || "/menus".equals(path) ? "index.html" : path.substring(1);
        // Blank names, absolute names, backslashes and any ".." are refused, so lookups stay under
        // EDITOR_RESOURCE_ROOT. For example "/a/../b" gets 404.
        if (relative.isBlank() || relative.startsWith("/")
                || relative.contains("\\") || relative.contains("..")) {
            respondText(output, 404, "Not found", "text/plain; charset=utf-8");
            return;
        }

        try (InputStream input = WardrobeLayoutDevServer.class.getResourceAsStream(EDITOR_RESOURCE_ROOT + relative)) {
            if (input == null) {
                respondText(output, 404, "Not found", "text/plain; charset=utf-8");
                return;
            }
            respondText(output, 200, input.readAllBytes(), mime(relative));
        }
    }

    private static void respondJson(OutputStream output, int status, String body) throws IOException {
        respondText(output, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void respondText(OutputStream output, int status, String body, String mime) throws IOException {
        respondText(output, status, body.getBytes(StandardCharsets.UTF_8), mime);
    }

    /**
     * Content-Length counts encoded bytes, not characters, so multi-byte UTF-8 text is sized
     * correctly. "Connection: close" matches handle closing the socket after every reply. Statuses
     * not listed, such as 409, get the reason phrase "Error".
     */
    private static void respondText(OutputStream output, int status, byte[] body, String mime) throws IOException {
        String statusText = status == 200 ? "OK"
                : status == 400 ? "Bad Request"
                : status == 403 ? "Forbidden"
                : status == 404 ? "Not Found"
                : status == 405 ? "Method Not Allowed"
                : status == 415 ? "Unsupported Media Type" : "Error";
        String head = "HTTP/1.1 " + status + " " + statusText + "\r\n"
                + "Content-Type: " + mime + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.US_ASCII));
        output.write(body);
    }

    /**
     * Chooses the type by file extension; unknown extensions are sent as application/octet-stream.
     */
    private static String mime(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (name.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (name.endsWith(".js")) {
            return "text/javascript; charset=utf-8";
        }
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    /**
     * Falls back to the exception's simple class name when there is no message. Backslashes are
     * escaped before quotes so the added escapes are not doubled: a"b becomes {"error":"a\"b"}.
     */
    private static String errorJson(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            message = exception.getClass().getSimpleName();
        }
        return "{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /**
     * Header fields hold "" when the header was absent; path is already stripped of its query
     * string and percent-decoded.
     */
    private record Request(String method, String path, byte[] body, String variantWeights,
            String host, String origin, String contentType) {
    }

    /**
     * Carries the HTTP status for a validation failure, so handle can reply with 403 or 415
     * instead of the generic 400.
     */
    private static final class RequestRejectedException extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;

        private RequestRejectedException(int status, String message) {
            super(message);
            this.status = status;
        }

        private int status() {
            return status;
        }
    }
}
