/*
 * Keeps a separate crash-reporter JVM alive and feeds it state through its stdin pipe. tick runs
 * on the calling thread: it builds a Snapshot of profile, game directory, token and consent flags,
 * publishes it in latest, and queues update on a single daemon worker. The worker owns pipe, sent,
 * ticket and ticketOwner. It extracts the reporter classes, launches the helper, writes a start
 * header, then sends tagged frames: "context" after each accepted snapshot, "crash" from crash,
 * "clean" from stop, and "cancel" when the helper is torn down. Because there is only one worker,
 * these frames reach the helper in queue order.
 */
package dev.sybevex.editor.fabric;

import com.google.gson.JsonParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/** Main-client bridge to the out-of-process crash reporter. */
final class SybevexCrashClient {
    /**
     * Taken when the class loads and sent to the helper as the start time in the header.
     */
    private static final long STARTED = System.currentTimeMillis();
    /**
     * A single thread is what serializes every pipe write. The daemon flag lets the JVM exit
     * without waiting for it.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, "sybevex-crash-companion");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The newest snapshot from tick. Queued updates compare against it so they can drop themselves
     * when they are stale.
     */
    private static volatile Snapshot latest;
    private static Snapshot sent;
    private static volatile Process helper;
    private static DataOutputStream pipe;
    private static String ticket = "";
    private static String ticketOwner = "";
    /**
     * Repeats of an unchanged snapshot are queued again at most every 60 seconds, which also
     * restarts a helper that has died.
     */
    private static long retryAt;
    private static volatile boolean stopped;
    private static volatile boolean crashed;
    private static List<String> mods = List.of();

    private SybevexCrashClient() {}

    /**
     * Record equality covers all five components, so a token change alone counts as a new
     * snapshot.
     */
    private record Snapshot(String profile, Path game, String token, boolean automatic, boolean consentKnown) {}

    /** Records launch state; pipe writes happen on the worker thread. */
    static void tick(class_310 client, boolean automatic, boolean consentKnown) {
        if (stopped) return;
        // A null token is stored as an empty string so that record equality and isBlank both work.
        var token = SybevexClientAuthentication.accessToken();
        var next = new Snapshot(client.method_1548().method_44717().toString(), client.field_1697.toPath(),
                token == null ? "" : token, automatic, consentKnown);
        var previous = latest;
        // A profile or game-directory change kills the running helper right away from the caller
        // thread, without waiting for the worker.
        if (previous != null && (!previous.profile.equals(next.profile) || !previous.game.equals(next.game))) {
            var old = helper;
            if (old != null) old.destroy();
        }
        // Example: the same snapshot at t and at t+10s is skipped, while at t+61s it is queued
        // again and the window resets.
        if (next.equals(latest) && System.currentTimeMillis() < retryAt) return;
        latest = next;
        retryAt = System.currentTimeMillis() + 60_000L;
        WORKER.execute(() -> update(next));
    }

    /** Runs on the worker and sends the given launch state to the helper. */
    private static void update(Snapshot next) {
        try {
            // A newer snapshot has been published since this task was queued, so this task does
            // nothing and leaves the work to the newer task.
            if (!next.equals(latest)) return;
            if (sent != null && (!sent.profile.equals(next.profile) || !sent.game.equals(next.game))) cancel();
            // Covers the first call, a helper destroyed by tick or cancel, and a helper process
            // that exited by itself.
            if (helper == null || !helper.isAlive()) start(next);
            if (!Objects.equals(ticketOwner, next.token)) {
                ticket = "";
                ticketOwner = next.token;
            }
            // Request a crash ticket once per signed-in token.
            if (!next.token.isBlank() && ticket.isBlank()) ticket = requestTicket(next.token);
            // The ticket request can block for seconds. If tick moved on meanwhile, the helper is
            // torn down and the newer queued update starts a fresh one.
            if (!next.equals(latest)) {
                cancel();
                return;
            }
            // Context frame: the tag, then the ticket (possibly empty), then the two consent
            // flags.
            pipe.writeUTF("context");
            pipe.writeUTF(ticket);
            pipe.writeBoolean(next.automatic);
            pipe.writeBoolean(next.consentKnown);
            pipe.flush();
            // Only a fully written frame updates sent. An exception leaves sent unchanged and is
            // swallowed.
            sent = next;
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the bearer token and returns the ticket, or an empty string for a non-200 status, a
     * body over 4,096 bytes, a missing field, a malformed value or any I/O failure.
     */
    private static String requestTicket(String token) {
        try {
            try (var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()) {
                var request = HttpRequest.newBuilder(SybevexCoreSettings.load().endpoint("api/client/crash-reports/ticket"))
                        .timeout(Duration.ofSeconds(4)).header("Authorization", "Bearer " + token)
                        .POST(HttpRequest.BodyPublishers.noBody()).build();
                var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (var input = response.body()) {
                    var body = input.readNBytes(4_097);
                    if (response.statusCode() != 200 || body.length > 4_096) return "";
                    var value = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                            .getAsJsonObject().get("ticket").getAsString();
                    return value.matches("cmq_crash_v1_[A-Za-z0-9_-]{1,1500}\\.[A-Za-z0-9_-]{43}") ? value : "";
                }
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void start(Snapshot snapshot) throws IOException {
        var root = snapshot.game.resolve("config/sybevex/crash-reporter/helpers");
        Files.createDirectories(root);
        // Each start extracts into a new reporter-* temp directory under the game directory.
        var extracted = Files.createTempDirectory(root, "reporter-");
        // The helper's classpath holds only these copied classes and their nested classes, so
        // every class it loads must be reachable from this list.
        for (var type : List.of(SybevexCrashReporter.class, SybevexCrashWindow.class, SybevexCrashReport.class, SybevexCrashDetails.class)) {
            copy(type, extracted);
        }
        // The logo is optional. If the resource is missing, the helper starts without it.
        try (var icon = SybevexCrashClient.class.getResourceAsStream("/assets/sybevex/icon.png")) {
            if (icon != null) Files.copy(icon, extracted.resolve("sybevex-crash-logo.png"));
        }
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // On Windows, javaw.exe runs the helper without a console window.
        var executable = os.contains("win") ? "javaw.exe" : "java";
        // The heap is capped at 64 MB, and output and errors are discarded, so the pipe to its
        // stdin is the only channel to the helper.
        helper = new ProcessBuilder(Path
                .of(System.getProperty("java.home"), "bin", executable).toString(), "-Xmx64m", "-cp", extracted.toString(),
                SybevexCrashReporter.class.getName()).directory(snapshot.game.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        pipe = new DataOutputStream(helper.getOutputStream());
        var loader = FabricLoader.getInstance();
        // Each entry is "id version", sorted and capped at 96. The list is kept for crash, which
        // reuses it.
        mods = loader.getAllMods().stream().map(mod -> mod.getMetadata().getId() + " "
                        + mod.getMetadata().getVersion().getFriendlyString()).sorted().limit(96).toList();
        // Start header layout: pid, start time, game path, profile, origin, sybevex version,
        // minecraft version, OS, newline-joined mods. The helper reads it in this order.
        pipe.writeLong(ProcessHandle.current().pid());
        pipe.writeLong(STARTED);
        pipe.writeUTF(snapshot.game.toAbsolutePath().toString());
        pipe.writeUTF(snapshot.profile);
        pipe.writeUTF(SybevexCoreSettings.load().origin().toString());
        pipe.writeUTF(loader.getModContainer("sybevex").orElseThrow().getMetadata().getVersion().getFriendlyString());
        pipe.writeUTF(loader.getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString());
        // The OS name is reduced to one of four fixed labels.
        pipe.writeUTF(os.contains("win") ? "windows" : os.contains("mac") ? "mac"
                : os.contains("linux") ? "linux" : "other");
        pipe.writeUTF(String.join("\n", mods));
        pipe.flush();
    }

    /** Sends a sanitized frame list of the first failure to the helper. */
    static void crash(Throwable failure) {
        // Only the first reported failure gets through. Later calls return at once.
        if (crashed) return;
        crashed = true;
        try {
            // The stack is filtered on the failing thread, before the work is handed to the
            // worker.
            var details = SybevexCrashDetails.capture(failure, mods);
            // The caller blocks for at most 2 seconds waiting for the frame. A timeout or error is
            // swallowed so crash handling can continue.
            WORKER.submit(() -> {
                try {
                    // If no helper was ever started but a snapshot exists, update runs first on
                    // this same worker so there is a pipe to write to.
                    if (pipe == null && latest != null) update(latest);
                    if (pipe != null) {
                        pipe.writeUTF("crash");
                        pipe.writeUTF(details);
                        pipe.flush();
                    }
                } catch (Exception ignored) {
                }
            }).get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops tick from queuing new work. The "clean" frame is written after any updates already in
     * the queue.
     */
    static void stop() {
        stopped = true;
        WORKER.execute(() -> {
            try {
                if (pipe != null) {
                    pipe.writeUTF("clean");
                    pipe.flush();
                }
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Runs on the worker. It resets every per-helper field, so the next update starts a new helper
     * and requests a new ticket.
     */
    private static void cancel() {
        try {
            if (pipe != null) {
                pipe.writeUTF("cancel");
                pipe.flush();
                pipe.close();
            }
        } catch (IOException ignored) {
        } finally {
            if (helper != null) helper.destroy();
            helper = null;
            pipe = null;
            ticket = "";
            ticketOwner = "";
            sent = null;
        }
    }

    /**
     * Copies a class file to its package path. For example, a.b.C goes to a/b/C.class, and then
     * each nested class such as a/b/C$D.class is copied. A missing resource throws and aborts
     * start.
     */
    private static void copy(Class<?> type, Path root) throws IOException {
        var resource = type.getName().replace('.', '/') + ".class";
        var file = root.resolve(resource);
        Files.createDirectories(file.getParent());
        try (var input = type.getResourceAsStream("/" + resource)) {
            if (input == null) throw new IOException("Missing crash companion");
            Files.copy(input, file);
        }
        for (var nested : type.getDeclaredClasses()) copy(nested, root);
    }
}
