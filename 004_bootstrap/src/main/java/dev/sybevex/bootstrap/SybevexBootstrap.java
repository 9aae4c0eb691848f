/*
 * Runs an update step before launch. main resolves an instance directory, then run checks the
 * preferences, takes a lock on the staging directory and asks the update server for an offer. When
 * an offer comes back, update downloads, verifies and installs it, and an optional window shows
 * each stage. Most failures are logged and swallowed so the current version still starts. Only the
 * busy and unrecoverable-install exceptions end the process, with exit code 2.
 */
package dev.sybevex.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

public final class SybevexBootstrap {
    private static final URI ORIGIN = URI.create("https://client-updates.example/");
    private static final String URL_PROPERTY = "sybevex.updateUrl";
    private static final Duration TIMEOUT = Duration.ofSeconds(15L);
    /**
     * Caps the update-check body at 1 MiB; check reads one extra byte so it can tell when a body
     * is larger than this.
     */
    private static final int MAXIMUM_METADATA_BYTES = 1024 * 1024;
    /**
     * Size of each read chunk; download also never asks for more than the bytes still expected.
     */
    private static final int COPY_BUFFER_BYTES = 64 * 1024;

    private SybevexBootstrap() {
    }

    public static void main(final String[] arguments) {
        int exitCode = 0;
        try {
            run(resolveInstance(arguments));
        } catch (BootstrapArtifact.UpdateBusyException | BootstrapArtifact.UnrecoverableInstallException fatal) {
            log("Launch blocked because the update could not remain atomic", fatal);
            exitCode = 2;
        } catch (Exception failure) {
            log("Pre-launch update skipped; starting the current version", failure);
        }
        // System.exit runs only for a nonzero code; on success or a swallowed failure main simply
        // returns so the launch can continue.
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    static void run(final Path candidateInstance) throws Exception {
        // Returns without any network access when preferences disable updates for this instance.
        if (!BootstrapPreferences.enabled(candidateInstance)) {
            return;
        }
        final Path instance = BootstrapArtifact.instanceDirectory(candidateInstance);
        final Path staging = BootstrapArtifact.stagingDirectory(instance);
        // The lock spans the version lookup, the check and the whole install, and requireValid
        // runs before any of that work.
        try (BootstrapArtifact.LockHandle lock = BootstrapArtifact.acquireLock(staging)) {
            lock.requireValid();
            final BootstrapArtifact.CurrentJar current = BootstrapArtifact.findCurrent(instance);
            final BootstrapProtocol.Offer offer;
            // A failed check only skips the update: it is logged here and never reaches main.
            try {
                offer = check(current.version());
            } catch (IOException | RuntimeException checkFailure) {
                log("Update check unavailable; starting the current version", checkFailure);
                return;
            }
            // A null offer means no update applies to the current version.
            if (offer == null) {
                return;
            }
            update(instance, staging, current, offer);
        }
    }

    private static void update(
            final Path instance,
            final Path staging,
            final BootstrapArtifact.CurrentJar current,
            final BootstrapProtocol.Offer offer
    ) throws Exception {
        // window may be null, so each call on it below is guarded.
        final BootstrapWindow window = BootstrapWindow.open(offer);
        Path downloaded = null;
        try {
            downloaded = download(staging, offer, window);
            if (window != null) {
                window.verifying();
            }
            BootstrapArtifact.verify(downloaded, offer);
            if (window != null) {
                window.installing();
            }
            BootstrapArtifact.install(instance, current, downloaded, offer);
            // Clearing the reference after install keeps the finally block from deleting the
            // installed file.
            downloaded = null;
            if (window != null) {
                window.succeeded();
                // Short pause so the success state stays visible before the window closes.
                Thread.sleep(900L);
            }
            log("Installed Sybevex " + offer.version() + " before launch", null);
        } catch (BootstrapArtifact.UnrecoverableInstallException fatal) {
            throw fatal;
        } catch (IOException | RuntimeException recoverable) {
            log("Update failed safely; starting the current version", recoverable);
            if (window != null) {
                window.failed();
                Thread.sleep(1_500L);
            }
        } finally {
            // Removes a download that failed verification or install; a cleanup error is only
            // logged, so the original outcome stands.
            if (downloaded != null) {
                try {
                    Files.deleteIfExists(downloaded);
                } catch (IOException cleanupFailure) {
                    log("Could not remove an incomplete update", cleanupFailure);
                }
            }
            if (window != null) {
                window.close();
            }
        }
    }

    /**
     * Sends the current version in the query, URL-encoded so that a '+' becomes %2B. It accepts
     * only HTTP 200 and passes the bounded body text, together with the origin, to
     * BootstrapProtocol.offer.
     */
    private static BootstrapProtocol.Offer check(final String currentVersion) throws IOException {
        final URI origin = origin();
        final String query = "api/client/update?channel=production&loader=fabric&minecraftVersion=26.2"
                + "&version=" + URLEncoder.encode(currentVersion, StandardCharsets.UTF_8);
        final HttpRequest request = HttpRequest.newBuilder(origin.resolve(query))
                .timeout(TIMEOUT)
                .header("User-Agent", "Sybevex-Bootstrap/1")
                .GET()
                .build();
        final HttpResponse<InputStream> response;
        try {
            response = client().send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Update check was interrupted", interrupted);
        }
        if (response.statusCode() != 200) {
            // Bodies of rejected responses are closed unread so the stream is released.
            response.body().close();
            throw new IOException("Core update check returned HTTP " + response.statusCode());
        }
        try (InputStream input = response.body()) {
            // Reading one byte past the cap lets a body of exactly 1,048,576 bytes pass, while
            // 1,048,577 or more is rejected without reading the rest.
            final byte[] body = input.readNBytes(MAXIMUM_METADATA_BYTES + 1);
            if (body.length > MAXIMUM_METADATA_BYTES) {
                throw new IOException("Core update response is too large");
            }
            return BootstrapProtocol.offer(
                    new String(body, StandardCharsets.UTF_8),
                    origin,
                    currentVersion
            );
        }
    }

    /**
     * Streams the offered file into a fresh temp file in the staging directory. It accepts exactly
     * offer.fileBytes() bytes and reports a smoothed transfer rate to the window.
     */
    private static Path download(final Path staging, final BootstrapProtocol.Offer offer, final BootstrapWindow window) throws IOException {
        final HttpRequest request = HttpRequest.newBuilder(offer.downloadUri())
                .timeout(TIMEOUT)
                .header("User-Agent", "Sybevex-Bootstrap/1")
                .GET()
                .build();
        final HttpResponse<InputStream> response;
        try {
            response = client().send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Update download was interrupted", interrupted);
        }
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("Update download returned HTTP " + response.statusCode());
        }
        // A Content-Length header, when present, must equal the offered size; a missing header
        // gives -1, which skips this check and leaves the size to the copy loop.
        final long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (declared >= 0L && declared != offer.fileBytes()) {
            response.body().close();
            throw new IOException("Update download has the wrong declared size");
        }
        final Path target = Files.createTempFile(staging, ".sybevex-", ".download");
        try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(target, StandardOpenOption.WRITE)) {
            final byte[] buffer = new byte[COPY_BUFFER_BYTES];
            long downloaded = 0L;
            long previousBytes = 0L;
            long previousNanos = System.nanoTime();
            double smoothedRate = 0.0d;
            while (downloaded < offer.fileBytes()) {
                // Never requests past the expected size: with 100,000 bytes left, the reads ask
                // for 65,536 and then 34,464.
                final int requested = (int) Math.min(buffer.length, offer.fileBytes() - downloaded);
                final int read = input.read(buffer, 0, requested);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                output.write(buffer, 0, read);
                downloaded += read;
                final long now = System.nanoTime();
                // Progress is reported at most about every 100 ms, except that the final chunk is
                // always reported.
                if (now - previousNanos < 100_000_000L && downloaded != offer.fileBytes()) {
                    continue;
                }
                final double seconds = (now - previousNanos) / 1_000_000_000.0d;
                // Bytes per second since the last report, for example 2,000,000 bytes over 0.5 s
                // gives 4,000,000.
                final double instant = seconds <= 0.0d ? 0.0d : (downloaded - previousBytes) / seconds;
                // The first sample seeds the rate; after that, a rate of 4,000,000 and a new
                // sample of 2,000,000 give 0.72·4,000,000 + 0.28·2,000,000 = 3,440,000.
                smoothedRate = smoothedRate == 0.0d ? instant : (smoothedRate * 0.72d) + (instant * 0.28d);
                if (window != null) {
                    window.progress(downloaded, offer.fileBytes(), smoothedRate);
                }
                previousBytes = downloaded;
                previousNanos = now;
            }
            // Rejects a stream that ended early, and also one that still has a byte after the
            // expected size, so both short and long bodies fail.
            if (downloaded != offer.fileBytes() || input.read() != -1) {
                throw new IOException("Update download has the wrong size");
            }
        } catch (IOException | RuntimeException failure) {
            Files.deleteIfExists(target);
            throw failure;
        }
        return target;
    }

    /**
     * The system property sybevex.updateUrl, when set, points the update origin at another server:
     * an https origin, or plain http only on a loopback host. Any other value throws
     * IllegalArgumentException, so the check fails and the current version starts.
     */
    static URI origin() {
        final String configured = System.getProperty(URL_PROPERTY);
        if (configured == null || configured.isBlank()) {
            return ORIGIN;
        }
        final URI candidate = URI.create(configured.strip());
        final String scheme = candidate.getScheme() == null ? "" : candidate.getScheme().toLowerCase(Locale.ROOT);
        final String host = candidate.getHost() == null ? "" : candidate.getHost().toLowerCase(Locale.ROOT);
        // Hosts are compared after lowercasing, and URI.getHost keeps the brackets on IPv6
        // literals, so the loopback address is matched as [::1].
        final boolean loopback = "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
        if ((!"https".equals(scheme) && !("http".equals(scheme) && loopback))
                || host.isEmpty()
                || candidate.getUserInfo() != null
                || candidate.getQuery() != null
                || candidate.getFragment() != null
                || (!candidate.getPath().isEmpty() && !"/".equals(candidate.getPath()))) {
            throw new IllegalArgumentException("Update URL must be an HTTPS origin");
        }
        // Rebuilt from the lowercased scheme and the raw authority, so any port is kept and the
        // path always ends as the single slash that resolve expects.
        return URI.create(scheme + "://" + candidate.getRawAuthority() + "/");
    }

    private static HttpClient client() {
        // A new client is built for each request; redirects are refused, so responses come only
        // from the addressed host.
        return HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Uses a single argument first, then INST_DIR, then the user.dir property; more than one
     * argument is rejected up front, and a blank argument falls back to user.dir rather than to
     * INST_DIR.
     */
    private static Path resolveInstance(final String[] arguments) {
        if (arguments.length > 1) {
            throw new IllegalArgumentException("Invalid bootstrap arguments");
        }
        String configured = arguments.length == 1 ? arguments[0] : System.getenv("INST_DIR");
        if (configured == null || configured.isBlank()) {
            configured = System.getProperty("user.dir");
        }
        if (configured == null || configured.isBlank()) {
            throw new IllegalStateException("Minecraft instance directory is unavailable");
        }
        return Path.of(configured).toAbsolutePath().normalize();
    }

    /**
     * Appends one timestamped line to bootstrap/bootstrap.log under the application directory. It
     * writes to standard error instead when the directory or file is a symbolic link or any step
     * throws.
     */
    private static void log(final String message, final Throwable failure) {
        final StringBuilder line = new StringBuilder()
                .append(Instant.now())
                .append("  ")
                .append(message);
        if (failure != null) {
            line.append("  [")
                    .append(failure.getClass().getSimpleName())
                    .append("] ")
                    .append(failure.getMessage());
        }
        line.append(System.lineSeparator());
        try {
            final Path directory = BootstrapPreferences.applicationDirectory().resolve("bootstrap");
            Files.createDirectories(directory);
            if (Files.isSymbolicLink(directory)) {
                throw new IOException("Log directory is unsafe");
            }
            final Path logFile = directory.resolve("bootstrap.log");
            if (Files.isSymbolicLink(logFile)) {
                throw new IOException("Log file is unsafe");
            }
            Files.writeString(
                    logFile,
                    line,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException | RuntimeException ignored) {
            System.err.print(line);
        }
    }
}
