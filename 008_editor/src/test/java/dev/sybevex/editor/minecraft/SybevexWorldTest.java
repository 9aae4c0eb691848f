/*
 * Launches a development game as a separate process against a CoreServer that serves a temporary
 * package folder, then checks the run from inside that process. The JUnit test writes two cosmetic
 * packages and one converted emote into subfolders, starts the server, and waits for the child
 * JVM. The child's main re-enters this class through SybevexLaunch.inDuckLoader and runs play.
 * play joins a server, opens the wardrobe overlay, checks the listed packages, then assigns the
 * served emote to the wheel and plays it. The outer test accepts only a timely exit code of 0 and
 * shows the game log otherwise.
 */
package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.editor.core.BbModelEmoteConverter;
import dev.sybevex.editor.core.EditorTestFiles;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.stubs.core.CoreServer;
import dev.sybevex.stubs.launch.SybevexLaunch;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;
import net.minecraft.class_433;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A development game in its own process joins a server against the local web service: the pause
 * screen's Wardrobe opens the quick menu over the world, and the emote wheel plays an assigned emote
 * on the local player.
 */
class SybevexWorldTest {
    /**
     * Package ids used as file names; the wardrobe listing is later compared against these names
     * with the .sybevex suffix.
     */
    private static final String HAT = "tophat000001";
    private static final String WINGS = "wings0000001";

    @Test
    void joinedPlayerOpensTheWardrobeOverlayAndPlaysAnEmoteFromTheWheel(@TempDir Path directory) throws Exception {
        Path packages = directory.resolve("packages");
        // Each package goes into its own named subfolder under packages, the folder handed to
        // CoreServer.start.
        Files.write(Files.createDirectories(packages.resolve("head")).resolve(HAT + ".sybevex"), EditorTestFiles.cosmeticPackage());
        Files.write(Files.createDirectories(packages.resolve("back")).resolve(WINGS + ".sybevex"), EditorTestFiles.cosmeticPackage());
        Path draft = EditorTestFiles.write(directory.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft());
        // The emote is built by converting a .bbmodel draft, and only the package file the
        // converter produces is copied under the emote folder.
        Path emote = new BbModelEmoteConverter().convertToDirectory(draft, Files.createDirectories(directory.resolve("converted"))).packageFile();
        Files.copy(emote, Files.createDirectories(packages.resolve("emote")).resolve("wave00000001.sybevex"));
        try (CoreServer core = CoreServer.start(0, packages, null)) {
            String url = "http://127.0.0.1:" + core.port();
            DevelopmentGame.acceptAgreement(url);
            // The game reaches this server through the sybevex.coreUrl property, and user.home is
            // pointed into the temporary folder so files the game keeps under the home folder stay
            // inside the test folder.
            Process run = DevelopmentGame.process(directory, "-Dsybevex.coreUrl=" + url, "-Duser.home=" + directory.resolve("home"),
                    SybevexWorldTest.class.getName(), directory.resolve("game").toString())
                    .redirectErrorStream(true).redirectOutput(directory.resolve("game.log").toFile()).start();
            // Waits at most 120 seconds; a timeout fails here, and the log is attached only to the
            // exit-code check that follows.
            assertTrue(run.waitFor(120, TimeUnit.SECONDS));
            assertEquals(0, run.exitValue(), () -> read(directory.resolve("game.log")));
        }
    }

    /** The game, in the launcher's class loader. */
    public static void main(String[] args) throws Exception {
        // Runs play inside the launcher's loader; System.exit(0) is reached only when that call
        // returns normally, so a failure in play keeps the outer test from seeing a clean 0.
        SybevexLaunch.inDuckLoader(SybevexWorldTest.class.getName(), "play", Path.of(args[0]));
        System.exit(0);
    }

    /**
     * Reached by name through inDuckLoader, which is why nothing here calls it directly.
     */
    private static void play(Path game) throws Exception {
        class_310 client = SybevexLaunch.start(game);
        SybevexLaunch.join(client, "play.example.net");
        assertSame(client.field_1724, client.field_1687.method_8469(client.field_1724.method_5628()));
        assertEquals(client.method_1548().method_1676(), client.field_1724.method_7334().getName());
        // The wardrobe refresh of the join makes the served emote the player's own.
        SybevexStartTest.frames(client, () -> !ServerVerifiedEmoteRuntime.candidates().isEmpty());

        // This key input must leave a class_433 screen open, and that screen's Wardrobe button is
        // clicked next.
        SybevexLaunch.input(client, "@key 256");
        assertInstanceOf(class_433.class, client.field_1755);
        SybevexLaunch.input(client, "@click Wardrobe");
        WardrobeQuickMenuScreen wardrobe = assertInstanceOf(WardrobeQuickMenuScreen.class, client.field_1755);
        // field reads private WardrobeQuickMenuScreen state by reflection; the overlay flag must
        // be set because the menu was opened from inside a world.
        assertTrue((Boolean) field(wardrobe, "inGameOverlay"));
        // Entries arrive asynchronously, so frames are stepped until the list fills before it is
        // read.
        SybevexStartTest.frames(client, () -> !((List<?>) field(wardrobe, "marketplaceEntries")).isEmpty());
        List<?> listed = (List<?>) field(wardrobe, "marketplaceEntries");
        // Sorted so the check does not depend on listing order; both served cosmetic packages must
        // appear.
        assertEquals(List.of(HAT + ".sybevex", WINGS + ".sybevex"), listed.stream()
                .map(entry -> ((LocalCosmeticCatalogue.Entry) entry).fileName()).sorted().toList());
        client.method_1507(null);

        // The wave package copied in above, now a candidate because the join refresh made it the
        // player's own.
        LocalEmoteWheelStore.Candidate wave = ServerVerifiedEmoteRuntime.candidates().getFirst();
        CompletableFuture<LocalEmoteWheelStore.Snapshot> assigned = LocalEmoteWheelRuntime.instance().assign(0, wave);
        // Frames are stepped until the assignment to slot 0 completes, so the wheel opens with the
        // emote already in place.
        SybevexStartTest.frames(client, assigned::isDone);
        SybevexLaunch.input(client, "@key key.sybevex.emote_wheel");
        SybevexStartTest.frames(client, () -> client.field_1755 instanceof EmoteWheelScreen);
        // Key 1 chooses the first slot.
        SybevexLaunch.input(client, "@key 49");
        assertTrue(LocalPlayerEmoteRuntime.isPlaying());
        SybevexLaunch.stop(client);
        assertNull(client.field_1687);
    }

    /**
     * Always looks the field up on WardrobeQuickMenuScreen, whatever the owner is; a missing field
     * becomes an AssertionError, so the test fails instead of throwing a checked exception.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = WardrobeQuickMenuScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Falls back to the exception text, so an unreadable log still gives the failure a message.
     */
    private static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (java.io.IOException unreadable) {
            return unreadable.toString();
        }
    }
}
