/*
 * Holds one crash report as a validated record, saves it as a binary pending file and uploads it
 * as JSON over HTTP. The compact constructor rejects bad fields, so every instance has a UUID id,
 * bounded details and restricted version and OS strings, including instances built by read. save
 * writes the fields with DataOutputStream in exactly the order read consumes them, so changing one
 * means changing both. send checks the origin through endpoint, posts json() and returns the raw
 * status code for the caller to interpret.
 */
package dev.sybevex.editor.fabric;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

public record SybevexCrashReport(String id, long occurredAt, String modVersion, String minecraftVersion, String os, String details, boolean automatic) {
    public SybevexCrashReport {
        // Called only for its check: a malformed id throws IllegalArgumentException before any
        // other field is examined.
        UUID.fromString(id);
        if (details.isBlank() || details.length() > 10_000 || !modVersion.matches("[A-Za-z0-9._+\\-]{1,64}") || !minecraftVersion.matches("[A-Za-z0-9._+\\-]{1,64}") || !os.matches("windows|mac|linux|other")) throw new IllegalArgumentException("Invalid crash report");
    }
    public SybevexCrashReport consent(boolean next) { return new SybevexCrashReport(id, occurredAt, modVersion, minecraftVersion, os, details, next); }
    /**
     * Accepts reports from the last seven days (7*24*60*60_000 = 604,800,000 ms) and rejects
     * timestamps more than one minute ahead of now.
     */
    public boolean expired(long now) { return occurredAt < now - 7*24*60*60_000L || occurredAt > now + 60_000L; }

    public void save(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (Stream<Path> paths = Files.list(file.getParent())) {
            // Other pending reports, oldest modification first; the file being written is excluded
            // so that overwriting it doesn't count toward the cap.
            List<Path> pending = paths.filter(path -> path.getFileName().toString().matches("pending-[0-9a-f-]{36}\\.report")).filter(path -> !path.equals(file)).sorted(Comparator.comparingLong(SybevexCrashReport::modified)).toList();
            // Keeps at most 11 others, so the new file makes 12: with 15 others the loop deletes
            // indexes 0 to 3, and with 11 or fewer the bound is zero or negative and nothing is
            // deleted.
            for (int i=0;i<pending.size()-11;++i) Files.deleteIfExists(pending.get(i));
        }
        // The report is written to a sibling temp file and then moved atomically, so the final
        // name holds either the old content or the complete new content.
        Path temp = file.resolveSibling(file.getFileName()+".tmp");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(temp))) { out.writeUTF(id); out.writeLong(occurredAt); out.writeUTF(modVersion); out.writeUTF(minecraftVersion); out.writeUTF(os); out.writeUTF(details); out.writeBoolean(automatic); }
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    public static SybevexCrashReport read(Path file) throws IOException {
        // Symlinks and files over 40,000 bytes are refused before opening; the constructor then
        // revalidates every field, so a corrupted file throws instead of yielding a bad record.
        if (Files.isSymbolicLink(file) || Files.size(file) > 40_000L) throw new IOException("Invalid report size");
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) { SybevexCrashReport value=new SybevexCrashReport(in.readUTF(), in.readLong(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean()); if (value.expired(System.currentTimeMillis())) throw new IOException("Expired report"); return value; }
    }

    public static URI endpoint(String origin) {
        URI base = URI.create(origin);
        boolean sybevex = "https".equals(base.getScheme()) && ("service.example".equals(base.getHost()) || "staging.service.example".equals(base.getHost())) && base.getPort() == -1;
        boolean local = "http".equals(base.getScheme()) && ("127.0.0.1".equals(base.getHost()) || "localhost".equals(base.getHost()));
        if ((!sybevex && !local) || base.getUserInfo() != null || base.getQuery() != null || base.getFragment() != null) throw new IllegalArgumentException("Invalid Core origin");
        // The leading slash makes the path absolute, replacing any path already on the origin.
        return base.resolve("/api/client/crash-reports");
    }

    public int send(String origin, String token) throws IOException, InterruptedException {
        boolean anonymous = token == null || token.isBlank();
        // Automatic uploads need a token; only manual ones may go anonymous.
        if (anonymous && automatic) throw new IOException("Automatic reports require current telemetry authority");
        if (!anonymous && !token.matches("cmq_crash_v1_[A-Za-z0-9_-]{1,1500}\\.[A-Za-z0-9_-]{43}")) throw new IOException("Invalid crash authority");
        URI target = endpoint(origin);
        // Anonymous uploads go to a sub-path, .../crash-reports/anonymous.
        if (anonymous) target = URI.create(target + "/anonymous");
        // Redirects are not followed, so the request only reaches the host that endpoint accepted.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build()) {
            HttpRequest.Builder request = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(12)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json()));
            if (!anonymous) request.header("Authorization", "Bearer " + token);
            // The body is discarded and only the status code is used. The empty-token retry below
            // runs at most once, because that call is anonymous and can't reach the branch again.
            int status = client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
            // A rejected token falls back to an anonymous upload for manual reports only.
            if (status == 401 && !anonymous && !automatic) return send(origin, "");
            return status;
        }
    }

    public String json() {
        // Built by hand: the id doubles as runId and the metric fields are fixed zeros. consent is
        // "telemetry" for automatic reports and "once" for manual ones.
        return "{\"consent\":" + quote(automatic ? "telemetry" : "once") + ",\"report\":{\"id\":" + quote(id) + ",\"runId\":" + quote(id) + ",\"kind\":\"crash_report\",\"screen\":\"other\",\"occurredAt\":" + occurredAt + ",\"uptimeMillis\":0,\"screenMillis\":0,\"fps\":0,\"usedMemoryMiB\":0,\"maxTickGapMillis\":0,\"exceptionType\":\"\",\"frames\":[],\"modVersion\":" + quote(modVersion) + ",\"minecraftVersion\":" + quote(minecraftVersion) + ",\"os\":" + quote(os) + ",\"crashDetails\":" + quote(details) + "}}";
    }

    /**
     * Backslash is escaped first so the backslashes added for quotes and whitespace aren't
     * doubled.
     */
    private static String quote(String text) { return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""; }
    /**
     * An unreadable timestamp counts as 0, so such files sort first and save prunes them first.
     */
    private static long modified(Path file) { try { return Files.getLastModifiedTime(file).toMillis(); } catch(IOException ignored) { return 0L; } }
}
