/*
 * Runs as a separate helper process that watches the game process and offers a crash report after
 * the game exits. watch reads a fixed handshake from stdin. A daemon thread then keeps reading
 * tagged messages that update the token, consent mode, crash details and exit flags, while the
 * main thread polls the parent process every 250 ms. Once the parent is gone, it uses the details
 * sent over the pipe, or else turns a fresh crash file on disk into details, and opens a
 * SybevexCrashWindow on the Swing thread. Pending reports from earlier runs are offered again when
 * the first context message arrives.
 */
package dev.sybevex.editor.fabric;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

public final class SybevexCrashReporter {
    /**
     * These fields are written by the pipe thread and read by the main thread after the watch
     * loop, hence volatile.
     */
    private volatile String token = "";
    private volatile String details = "";
    private volatile boolean automatic;
    private volatile boolean cancelled;
    private volatile boolean clean;
    /**
     * These two flags are touched only from the pipe thread, so each kind of resume runs at most
     * once per process.
     */
    private boolean resumedManual;
    private boolean resumedAutomatic;

    private SybevexCrashReporter() {}

    public static void main(String[] args) {
        // The hook removes the helper's own install directory when the process exits.
        Runtime.getRuntime().addShutdownHook(new Thread(SybevexCrashReporter::cleanupHelper, "sybevex-crash-cleanup"));
        // Any failure, including a bad handshake, ends the helper silently.
        try { new SybevexCrashReporter().watch(); } catch (Exception ignored) {}
    }

    private void watch() throws Exception {
        try (DataInputStream in = new DataInputStream(System.in)) {
            // The handshake must arrive in exactly this order; parent is the game's process id,
            // and started is the time that crash files must not be older than.
            long parent = in.readLong(), started = in.readLong();
            Path game = Path.of(in.readUTF()).toAbsolutePath().normalize();
            // Round-tripping through UUID rejects a malformed profile and gives a canonical form
            // for the directory name.
            String profile = UUID.fromString(in.readUTF()).toString();
            String origin = in.readUTF();
            // Called only so that an origin it rejects throws before anything is written.
            SybevexCrashReport.endpoint(origin);
            String modVersion = in.readUTF(), minecraftVersion = in.readUTF(), os = in.readUTF();
            List<String> mods = List.of(in.readUTF().split("\n"));
            String authority = URI.create(origin).getAuthority().replaceAll("[^A-Za-z0-9.-]", "_");
            Path directory = game.resolve("config/sybevex/crash-reporter").resolve(profile).resolve(authority);
            Files.createDirectories(directory);

            // Daemon, so an open pipe doesn't keep the helper alive. End of stream just stops
            // reading and keeps the current state; any other read error cancels.
            Thread reader = Thread.ofPlatform().daemon().name("sybevex-crash-pipe").start(() -> {
                try {
                    while (true) switch (in.readUTF()) {
                        case "context" -> {
                            token = in.readUTF(); automatic = in.readBoolean(); boolean known = in.readBoolean();
                            // Pending manual reports are offered once; automatic ones only with a known token.
                            if (!resumedManual) { resumedManual = true; resume(directory, origin, false); }
                            if (!token.isBlank() && known && !resumedAutomatic) { resumedAutomatic = true; resume(directory, origin, true); }
                        }
                        case "crash" -> details = in.readUTF();
                        case "clean" -> clean = true;
                        case "cancel" -> { cancelled = true; return; }
                        // An unknown tag cancels like an explicit cancel, since the rest of the
                        // stream can't be parsed.
                        default -> { cancelled = true; return; }
                    }
                } catch (EOFException ignored) {
                } catch (Exception invalid) { cancelled = true; }
            });

            while (!cancelled && ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false)) Thread.sleep(250);
            // The polling loop also ends when the parent id is unknown. Waiting up to 1.5 s lets a
            // final crash or clean message written just before exit still be read.
            reader.join(1_500);
            if (cancelled) return;
            // Without piped details, the JVM's hs_err file for the parent is always checked;
            // vanilla crash-reports files are checked only when no clean message arrived.
            if (details.isBlank()) { Path evidence = findEvidence(game, parent, started, !clean); if (evidence != null) details = SybevexCrashDetails.fromSavedReport(Files.readString(evidence), mods, evidence.getFileName().toString().startsWith("hs_err_")); }
            if (details.isBlank()) return;

            // The report gets a new id and the current time; automatic follows the last context
            // message and stays false if none arrived.
            SybevexCrashReport report = new SybevexCrashReport(UUID.randomUUID().toString(), System.currentTimeMillis(), modVersion, minecraftVersion, os, details, automatic);
            show(report, directory, origin, token);
        }
    }

    private void resume(Path directory, String origin, boolean automaticReports) {
        try (Stream<Path> pending = Files.list(directory)) {
            // At most 12 matching files are examined per call, counted before the filter on report
            // kind.
            for (Path path : pending.filter(p -> p.getFileName().toString().matches("pending-[0-9a-f-]{36}\\.report")).limit(12).toList()) {
                try {
                    SybevexCrashReport report = SybevexCrashReport.read(path);
                    if (report.automatic() != automaticReports) continue;
                    // Automatic reports left over while automatic sending is now off are discarded
                    // instead of shown.
                    if (report.automatic() && !automatic) { Files.deleteIfExists(path); continue; }
                    // The token is copied now, so the window uses the value current at resume
                    // time.
                    String credential = token;
                    SwingUtilities.invokeLater(() -> new SybevexCrashWindow(report, directory, origin, credential).resume());
                } catch (Exception invalid) { Files.deleteIfExists(path); }
            }
        } catch (Exception ignored) {}
    }

    private static void show(SybevexCrashReport report, Path directory, String origin, String token) {
        SwingUtilities.invokeLater(() -> new SybevexCrashWindow(report, directory, origin, token).open());
    }


    public static Path findEvidence(Path game, long pid, long started) throws IOException { return findEvidence(game, pid, started, true); }
    private static Path findEvidence(Path game, long pid, long started, boolean includeVanilla) throws IOException {
        // The JVM names its fatal error log after the process id, e.g. hs_err_pid4242.log.
        Path nativeReport = game.resolve("hs_err_pid" + pid + ".log");
        if (fresh(nativeReport, started)) return nativeReport;
        if (!includeVanilla) return null;
        Path crashes = game.resolve("crash-reports");
        if (!Files.isDirectory(crashes, LinkOption.NOFOLLOW_LINKS)) return null;
        try (Stream<Path> paths = Files.list(crashes)) {
            // Among fresh client crash files, the one with the greatest file name is chosen.
            return paths.filter(p -> p.getFileName().toString().matches("crash-[0-9_-]+.*-client\\.txt")).filter(p -> fresh(p, started)).max(Comparator.comparing(p -> p.getFileName().toString())).orElse(null);
        }
    }

    private static boolean fresh(Path path, long started) {
        // Only regular, non-link files of at most 512 KiB modified at or after the start time
        // count; an I/O error counts as not fresh.
        try { return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= 512*1024 && Files.getLastModifiedTime(path).toMillis() >= started; }
        catch (IOException ignored) { return false; }
    }

    private static void cleanupHelper() {
        try {
            Path root = Path.of(SybevexCrashReporter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Deletes only when running from a reporter-* entry directly inside a helpers
            // directory, and not through a symlink.
            if (!root.getFileName().toString().startsWith("reporter-") || !root.getParent().getFileName().toString().equals("helpers") || Files.isSymbolicLink(root)) return;
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            try (Stream<Path> paths = Files.walk(root)) { for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path); }
        } catch (Exception ignored) {}
    }
}
