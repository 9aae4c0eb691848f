/*
 * Runs a development game in a child process that turns on optional telemetry, signs in, accepts
 * the agreement, ticks telemetry and reports a crash before exiting with code 3. The test then
 * waits for the Core stub to receive exactly one crash report and checks its fields. The test and
 * main share only the game folder argument, the stub's port in a system property and the exit
 * code.
 */
package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.editor.minecraft.DevelopmentGame;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.stubs.core.CoreServer;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A development game in its own process, signed in with telemetry consent, crashes; telemetry hands
 * the crash to the reporter helper it started, which sends the report to Core once the game is gone.
 */
class SybevexTelemetryCrashTest {
    @Test
    void crashReachesCoreThroughTheReporterHelper(@TempDir Path directory) throws Exception {
        try (CoreServer core = CoreServer.start(0, Files.createDirectories(directory.resolve("packages")), null)) {
            Path game = directory.resolve("game");
            // The game folder and the home folder are set by property, so the child's settings and
            // home data stay inside the temporary folder.
            ProcessBuilder builder = DevelopmentGame.process(directory,
                    "-Dsybevex.coreUrl=http://127.0.0.1:" + core.port(), "-Dfabric.gameDir=" + game,
                    "-Duser.home=" + directory.resolve("home"), SybevexTelemetryCrashTest.class.getName(), game.toString())
                    .redirectErrorStream(true).redirectOutput(directory.resolve("game.log").toFile());
            // Without a display the reporter sends automatic reports without a window.
            builder.environment().remove("DISPLAY");
            Process crashed = builder.start();
            // Waits at most 60 seconds; exit code 3 shows that main reached its last line rather
            // than failing earlier, and the log is read only when the check fails.
            assertTrue(crashed.waitFor(60, TimeUnit.SECONDS));
            assertEquals(3, crashed.exitValue(), () -> read(directory.resolve("game.log")));

            // The report is sent after the game has gone, so Core is polled every 100 ms for up to
            // 30 seconds.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (core.crashReports().isEmpty() && System.nanoTime() < deadline) {
                Thread.sleep(100);
            }
            List<Map<String, Object>> reports = core.crashReports();
            // Exactly one report must arrive, with consent "telemetry", a user id, and the crash's
            // exception type in crashDetails.
            assertEquals(1, reports.size());
            assertEquals("telemetry", reports.get(0).get("consent"));
            assertTrue(reports.get(0).get("userId") != null);
            String details = (String) ((Map<?, ?>) reports.get(0).get("report")).get("crashDetails");
            assertTrue(details.contains("java.lang.IllegalStateException"), details);
        }
    }

    /** The game: consents to telemetry, signs in, ticks telemetry once, then crashes and exits. */
    public static void main(String[] args) throws Exception {
        Path game = Path.of(args[0]);
        LocalClientSettingsRuntime.initialize(game.resolve("config/sybevex/settings.json"));
        // Copied into a HashMap so one entry can be changed and then saved back.
        Map<String, String> preferences = new HashMap<>(LocalClientSettingsRuntime.menuPreferences());
        preferences.put("privacy.optional_telemetry", "On");
        LocalClientSettingsRuntime.saveMenuPreferences(preferences);
        SybevexCoreSettings settings = SybevexCoreSettings.load();
        SybevexClientAuthentication.initialize(new SybevexClientAuthApi(HttpClient.newHttpClient(), settings,
                "1.0.0", "1.21.1"), settings);
        class_310 client = class_310.method_1551();
        SybevexClientAuthentication.tick(client.method_1548().method_44717(), "Player", System.currentTimeMillis(), true,
                challenge -> CompletableFuture.completedFuture(null));
        // A new account accepts the agreement first.
        while (SybevexClientAuthentication.snapshot().state() != SybevexAuthenticationStateMachine.State.AGREEMENT_REQUIRED) {
            Thread.sleep(10);
        }
        // Blocks up to 10 seconds until acceptance completes, so telemetry ticks only after the
        // account has accepted.
        SybevexClientAuthentication.acceptAgreement(true).get(10, TimeUnit.SECONDS);
        SybevexTelemetryClient.tick(client);
        // The crash goes to the helper after the launch state that the tick queued before it.
        SybevexTelemetryClient.crash(new IllegalStateException("The game crashed"));
        System.exit(3);
    }

    /**
     * Returns the exception's text when the log can't be read, so building the assertion message
     * never throws.
     */
    private static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (java.io.IOException unreadable) {
            return unreadable.toString();
        }
    }
}
