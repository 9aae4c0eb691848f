/*
 * Drives the game as a user would, mostly by starting a development build in its own process
 * against a local CoreServer and then checking what reached that server or the game's config
 * files. play builds the JVM arguments: the Core and profile-service URLs, a temporary user.home,
 * then SybevexLaunch's main with the game folder, a frame count, a join address and the input
 * lines. It fails unless the process exits 0 within 90 seconds, and it returns the log for failure
 * messages. Each Core test first accepts the agreement through DevelopmentGame, whose returned
 * token lets skins list stored skins. The slider and wheel test instead runs inside the test JVM,
 * in the launcher's class loader.
 */
package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.editor.core.EditorTestFiles;
import dev.sybevex.stubs.core.CoreServer;
import dev.sybevex.stubs.launch.SybevexLaunch;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a user types, clicks and presses, through the start and the launcher's input lines. */
class SybevexInputTest {
    @Test
    void bugReportTypedIntoTheFormReachesCoreOnlyOnceItHasASubject(@TempDir Path directory) throws Exception {
        // The server is started on port 0 and its actual port is read back through core.port().
        // try-with-resources closes the server even when an assertion fails.
        try (CoreServer core = CoreServer.start(0, Files.createDirectories(directory.resolve("packages")), null)) {
            String url = "http://127.0.0.1:" + core.port();
            // The agreement is accepted before the game starts, so the development build's sign-in
            // to this Core finds it already accepted.
            DevelopmentGame.acceptAgreement(url);
            // A development build (the only kind that signs in to a chosen Core) in its own process.
            Path log = play(directory, url, "160", "-",
                    "@click Settings", "@click Report Bug!", "@click Bug report detail", "@type Dragging does nothing.",
                    // With an empty subject the form keeps Send disabled: nothing is sent.
                    "@click Send Report", "@click Bug report subject", "@type Sliders stop", "@click Send Report");
            List<Map<String, Object>> reports = core.bugReports();
            // Exactly one report is expected. Had the first Send Report gone through with its
            // empty subject, there would be two.
            assertEquals(1, reports.size(), () -> read(log));
            assertEquals("Sliders stop", reports.get(0).get("subject"));
            assertEquals("Dragging does nothing.", reports.get(0).get("detail"));
        }
    }

    @Test
    void droppedSkinsAreSavedOneMinecraftRefusesIsClearedAgainAndTheDeleteUnderThePointerRemovesOne(@TempDir Path directory)
            throws Exception {
        try (CoreServer core = CoreServer.start(0, Files.createDirectories(directory.resolve("packages")), null)) {
            String url = "http://127.0.0.1:" + core.port();
            String token = DevelopmentGame.acceptAgreement(url);
            Path first = Files.write(directory.resolve("first.png"), EditorTestFiles.png(64, 64));
            Path second = directory.resolve("second.png");
            // TYPE_INT_ARGB pixels start at zero, so the second file is a fully transparent 64×64
            // PNG, unlike the first from EditorTestFiles.png.
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", second.toFile());
            // In a world: the pause screen's Wardrobe, its Body section and Skins; each dropped file is saved
            // with the import's Save. A click selects the first card, which the offline session cannot publish
            // to Minecraft. A right click puts the pointer on the second card without choosing it, so the next
            // frames show that card's Delete under the pointer.
            Path log = play(directory, url, "600", "play.example.net",
                    "@key 256", "@click Wardrobe", "@wait 40", "@click 493,19", "@click 791,89", "@wait 10",
                    "@drop " + first, "@wait 10", "@click 427,375", "@wait 20", "@drop " + second, "@wait 10", "@click 427,375",
                    "@wait 20", "@click 582,108", "@wait 40", "@click 697,108 right", "@click 697,108", "@wait 20");
            // The listing is fetched after the game has exited, so it shows the final state after
            // every drop, select and delete.
            String skins = skins(url, token);
            // Each keeps its file's name; the second was deleted.
            assertTrue(skins.contains("\"name\":\"first\"") && !skins.contains("\"name\":\"second\""), skins + read(log));
            // The select (revision 1) was rolled back to no skin (revision 2).
            assertTrue(skins.contains("\"activeSkinId\":null,\"equipmentRevision\":2,"), skins + read(log));
        }
    }

    @Test
    void skinChosenWithTheFileButtonIsPreviewedAndSaved(@TempDir Path directory) throws Exception {
        try (CoreServer core = CoreServer.start(0, Files.createDirectories(directory.resolve("packages")), null)) {
            String url = "http://127.0.0.1:" + core.port();
            String token = DevelopmentGame.acceptAgreement(url);
            Path skin = Files.write(directory.resolve("skin.png"), EditorTestFiles.png(64, 64));
            // Skins' + Add Skin card (the third, with no skin stored), its From file, whose dialog answers the file;
            // Save Skin takes only a previewed skin.
            Path log = play(skin, directory, url, "300", "play.example.net",
                    "@key 256", "@click Wardrobe", "@wait 40", "@click 493,19", "@click 791,89", "@wait 10",
                    "@click 582,108", "@click 427,232", "@wait 10", "@click 427,375", "@wait 20");
            // HexFormat.of() gives lowercase hex. The service must therefore have stored exactly
            // the file's bytes for its listed sha256 to match.
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(skin)));
            String skins = skins(url, token);
            assertTrue(skins.contains("\"sha256\":\"" + sha256 + "\"") && skins.contains("\"name\":\"skin\""), () -> read(log));
        }
    }

    @Test
    void incomingFriendRequestSetToNoneInSettingsReachesCore(@TempDir Path directory) throws Exception {
        try (CoreServer core = CoreServer.start(0, Files.createDirectories(directory.resolve("packages")), null)) {
            String url = "http://127.0.0.1:" + core.port();
            DevelopmentGame.acceptAgreement(url);
            // The dropdown opens below its control; 646,251 is its third row, None.
            Path log = play(directory, url, "160", "-",
                    "@click Settings", "@click Search", "@type Incoming", "@click Incoming Friend Request", "@click 646,251",
                    "@click Save & Done");
            // The screen keeps the choice only once the service has taken it.
            assertTrue(Files.readString(directory.resolve("game/config/sybevex/settings-preferences.json"))
                    .contains("\"social.friend_request_permission\":\"None\""), () -> read(log));
        }
    }

    @Test
    void menuResourcePackExportedThroughTheFileDialogIsImportedAgain(@TempDir Path directory) throws Exception {
        try (CoreServer core = CoreServer.start(0, Files.createDirectories(directory.resolve("packages")), null)) {
            String url = "http://127.0.0.1:" + core.port();
            DevelopmentGame.acceptAgreement(url);
            // Both dialogs answer the same path: the export writes it, the import reads it back.
            Path theme = directory.resolve("theme.zip");
            Path log = play(theme, directory, url, "120", "-",
                    "@click Settings", "@click Search", "@type Template", "@click Export Template", "@click Import & Enable");
            Path installed = directory.resolve("game/resourcepacks/SybevexUITheme-Dev.zip");
            assertTrue(Files.isRegularFile(installed), () -> read(log));
            // Files.mismatch returns -1 only when the two files have identical bytes, so the
            // installed pack is a byte-for-byte copy of the export.
            assertEquals(-1L, Files.mismatch(theme, installed));
        }
    }

    @Test
    void backgroundSceneChosenThroughTheFileDialogIsSaved(@TempDir Path directory) throws Exception {
        try (CoreServer core = CoreServer.start(0, Files.createDirectories(directory.resolve("packages")), null)) {
            String url = "http://127.0.0.1:" + core.port();
            DevelopmentGame.acceptAgreement(url);
            // A scene's one animation is main; the settings layout file of a first start, turned to the classic
            // layout, whose Scenes offer Change Scene.
            Path scene = EditorTestFiles.write(directory.resolve("scene.bbmodel"), EditorTestFiles.emoteDraft());
            // The draft's animation value "wave" is renamed "main", so the scene has the main
            // animation its import looks for.
            Files.writeString(scene, Files.readString(scene).replace(":\"wave\"", ":\"main\""));
            // One frame and no input lines: this first start only writes settings_ui.json, which
            // the next line edits before the second start.
            play(null, directory, url, "1", "-");
            Path layout = directory.resolve("game/config/sybevex/settings_ui.json");
            Files.writeString(layout, Files.readString(layout).replace("\"redesigned\":true", "\"redesigned\":false"));
            // This second play writes the same game.log, and redirecting output to a file
            // truncates it, so the log shows only this run.
            Path log = play(scene, directory, url, "80", "-", "@click Settings", "@click Search", "@type Scene", "@click Change Scene");
            assertTrue(Files.readString(directory.resolve("game/config/sybevex/sybevex_background_scenes.properties"))
                    .contains("wardrobe=" + scene), () -> read(log));
        }
    }

    @Test
    void settingsSliderMovesAndIsSavedAndTheWheelKeyOpensTheEmoteWheel(@TempDir Path game) throws Exception {
        // Unlike the other tests, this one runs in the test JVM, in the launcher's class loader,
        // through the static run method below.
        SybevexLaunch.inDuckLoader(SybevexInputTest.class.getName(), "run", game);
    }

    private static void run(Path game) throws Exception {
        // user.home and fabric.development are changed for the whole JVM, so the finally block
        // restores them for the tests that follow.
        String home = System.getProperty("user.home");
        System.setProperty("fabric.development", "true");
        System.setProperty("user.home", game.resolve("home").toString());
        try {
            class_310 client = SybevexLaunch.start(game);
            // Each line gets one tick and no frame. @type finds its Emote Actionbar control
            // through the search typed before it.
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
            // Setting a null screen and ticking leaves no screen open, which the next assertion
            // confirms before the key is sent.
            client.method_1507(null);
            SybevexLaunch.tick(client);
            assertNull(client.field_1755);
            // Here @key takes the key binding's name, not a numeric code.
            SybevexLaunch.input(client, "@key key.sybevex.emote_wheel");
            SybevexLaunch.tick(client);
            assertInstanceOf(EmoteWheelScreen.class, client.field_1755);
            // The client is stopped inside try, so the finally block restores the properties only
            // after the game has stopped.
            SybevexLaunch.stop(client);
        } finally {
            System.clearProperty("fabric.development");
            System.setProperty("user.home", home);
        }
    }

    /** A development build against that Core in its own process, with these frames, join address and input lines; its log. */
    private static Path play(Path directory, String url, String frames, String address, String... lines) throws Exception {
        return play(null, directory, url, frames, address, lines);
    }

    /** The same, with the desktop's file dialogs answering that file (null: cancelled) through stubs/host's zenity. */
    private static Path play(Path dialogFile, Path directory, String url, String frames, String address, String... lines)
            throws Exception {
        // Every play in one test writes the same log file, and each run truncates it, so it shows
        // the latest run.
        Path log = directory.resolve("game.log");
        // Minecraft's profile services on this machine too: the service there takes no offline session's skin.
        List<String> arguments = new java.util.ArrayList<>(List.of("-Dsybevex.coreUrl=" + url, "-Dsybevex.minecraftServicesUrl=" + url,
                "-Duser.home=" + directory.resolve("home"),
                SybevexLaunch.class.getName(), directory.resolve("game").toString(), frames, address));
        arguments.addAll(List.of(lines));
        ProcessBuilder process = DevelopmentGame.process(directory, arguments.toArray(String[]::new));
        // Map.of rejects nulls, so a cancelled dialog becomes an empty ZENITY_FILE. The host
        // stub's bin folder goes ahead of PATH so that its zenity is found first.
        process.environment().putAll(Map.of("DISPLAY", ":0", "ZENITY_FILE", dialogFile == null ? "" : dialogFile.toString(),
                "PATH", Path.of("../stubs/host/bin").toAbsolutePath().normalize() + ":" + System.getenv("PATH")));
        Process launch = process.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        assertTrue(launch.waitFor(90, TimeUnit.SECONDS));
        // The message is a Supplier, so the log is read only when the exit code is not 0.
        assertEquals(0, launch.exitValue(), () -> read(log));
        return log;
    }

    /** The account's stored skins as the service lists them. */
    private static String skins(String url, String token) throws Exception {
        // The token from acceptAgreement is sent as a Bearer Authorization header, and the raw
        // JSON body is returned for substring checks.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/api/client/skins"))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (java.io.IOException unreadable) {
            // The exception text is returned instead of thrown, because read only builds failure
            // messages and must not hide the original assertion.
            return unreadable.toString();
        }
    }
}
