package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.stubs.core.CoreServer;
import dev.sybevex.stubs.launch.SybevexLaunch;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a user types, clicks and presses, through the start and the launcher's input lines. */
class SybevexInputTest {
    @Test
    void bugReportTypedIntoTheFormReachesCoreOnlyOnceItHasASubject(@TempDir Path directory) throws Exception {
        try (CoreServer core = CoreServer.start(0, Files.createDirectories(directory.resolve("packages")), null)) {
            String url = "http://127.0.0.1:" + core.port();
            acceptAgreement(url);
            // A development build (the only kind that signs in to a chosen Core) in its own process.
            Path log = directory.resolve("game.log");
            Process launch = DevelopmentGame.process(directory, "-Dsybevex.coreUrl=" + url, "-Duser.home=" + directory.resolve("home"),
                    SybevexLaunch.class.getName(), directory.resolve("game").toString(), "160", "-",
                    "@click Settings", "@click Report Bug!", "@click Bug report detail", "@type Dragging does nothing.",
                    // With an empty subject the form keeps Send disabled: nothing is sent.
                    "@click Send Report", "@click Bug report subject", "@type Sliders stop", "@click Send Report")
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            assertTrue(launch.waitFor(90, TimeUnit.SECONDS));
            assertEquals(0, launch.exitValue(), () -> read(log));
            List<Map<String, Object>> reports = core.bugReports();
            assertEquals(1, reports.size(), () -> read(log));
            assertEquals("Sliders stop", reports.get(0).get("subject"));
            assertEquals("Dragging does nothing.", reports.get(0).get("detail"));
        }
    }

    /** The start's profile (Player) accepts the service's agreement, as its agreement screen would. */
    private static void acceptAgreement(String url) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String player = "{\"profile\":{\"uuid\":\"" + UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8))
                + "\",\"name\":\"Player\"},\"client\":{}}";
        String challenge = field(post(http, url + "/api/client/auth/challenge", player, null), "challenge");
        String registration = field(post(http, url + "/api/client/auth/session", "{\"challenge\":\"" + challenge + "\"}", null),
                "registrationToken");
        post(http, url + "/api/client/auth/agreement", "{\"accepted\":true,\"adultAttested\":true,"
                + "\"termsVersion\":\"2026-01\",\"communityGuidelinesVersion\":\"2026-01\"}", registration);
    }

    private static String post(HttpClient http, String url, String body, String bearer) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(value.find(), json);
        return value.group(1);
    }

    @Test
    void settingsSliderMovesAndIsSavedAndTheWheelKeyOpensTheEmoteWheel(@TempDir Path game) throws Exception {
        SybevexLaunch.inDuckLoader(SybevexInputTest.class.getName(), "run", game);
    }

    private static void run(Path game) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("fabric.development", "true");
        System.setProperty("user.home", game.resolve("home").toString());
        try {
            class_310 client = SybevexLaunch.start(game);
            for (String line : List.of("@click Settings", "@click Search", "@type Actionbar", "@click Emote Actionbar",
                    "@key 262", "@click Save & Done")) {
                SybevexLaunch.input(client, line);
                SybevexLaunch.tick(client);
            }
            // A click in the middle of the 0-61 s range, then one step right.
            String saved = Files.readString(game.resolve("config/sybevex/settings-preferences.json"));
            assertTrue(saved.contains("\"emotes.actionbar\":\"31\""), saved);

            // In a world, with no screen open, R opens the wheel.
            client.field_1687 = new class_638();
            client.field_1724 = new class_746();
            client.method_1507(null);
            SybevexLaunch.tick(client);
            assertNull(client.field_1755);
            SybevexLaunch.input(client, "@key key.sybevex.emote_wheel");
            SybevexLaunch.tick(client);
            assertInstanceOf(EmoteWheelScreen.class, client.field_1755);
            SybevexLaunch.stop(client);
        } finally {
            System.clearProperty("fabric.development");
            System.setProperty("user.home", home);
        }
    }

    private static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (java.io.IOException unreadable) {
            return unreadable.toString();
        }
    }
}
