/*
 * Drives the mod through full game launches to check its Flashback compatibility. Each test hands
 * SybevexLaunch.inDuckLoader this class's name, the name of one private step method and a
 * temporary game directory. Every step then goes through run, which starts the game, runs a setup
 * step, presses the Flashback start buttons, ticks, runs the checks and presses the end buttons.
 * The recording test first adds the Flashback classes to the context class loader; the silent test
 * runs without them.
 */
package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.editor.core.BbModelImporter;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;
import dev.sybevex.stubs.launch.SybevexLaunch;

import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2658;
import net.minecraft.class_310;
import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Flashback compat through the mod and the launcher: with the Flashback stand-in a recording holds the
 * loadout and its marker and replaying it gives the player that loadout; without Flashback the mod
 * stays silent.
 */
class FlashbackReplayTest {
    /**
     * A fixed id shared by the recorded loadout, the replay checks and the expected marker text.
     */
    private static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-00000000a11e");

    @Test
    void recordingHoldsTheLoadoutAndReplayingItGivesThePlayerThatLoadout(@TempDir Path game) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        URL flashback = Path.of(System.getProperty("sybevex.flashbackStandIn")).toUri().toURL();
        try (URLClassLoader withFlashback = new URLClassLoader(new URL[] {flashback}, context)) {
            // The launched game sees Flashback only through the context class loader. The finally
            // block restores the previous loader, so later tests run without it.
            thread.setContextClassLoader(withFlashback);
            SybevexLaunch.inDuckLoader(FlashbackReplayTest.class.getName(), "record", game);
            // Record and replay share the game directory, so replay finds the hat.zip that record
            // saved.
            SybevexLaunch.inDuckLoader(FlashbackReplayTest.class.getName(), "replay", game);
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    @Test
    void withoutFlashbackTheModStaysSilent(@TempDir Path game) throws Exception {
        SybevexLaunch.inDuckLoader(FlashbackReplayTest.class.getName(), "silent", game);
    }

    /** A run that records one equipped cosmetic and saves the replay "hat". */
    private static void record(Path game) throws Exception {
        // One 4×4×4 cube anchored to sybevex:player/head; the name "Test Hat" comes back in the
        // expected marker.
        Path model = Files.writeString(game.resolve("hat.bbmodel"), """
                {"meta":{"format_version":"4.10","model_format":"free"},"name":"Test Hat",
                 "resolution":{"width":16,"height":16},
                 "elements":[{"uuid":"cube-1","type":"cube","name":"hat","from":[-2,24,-2],"to":[2,28,2],
                   "origin":[0,0,0],"faces":{},"sybevex_anchor":"sybevex:player/head"}],
                 "outliner":["cube-1"]}""");
        // Setting flashback.record to "hat" makes this run save its recording as
        // flashback/replays/hat.zip, which is read below.
        run(game, "flashback.record", () -> {
            // The loadout a server shares for the player, once a render has drawn it.
            RemotePlayerCosmeticRuntime.replace(PLAYER, 1, List.of(
                    new RemotePlayerCosmeticRuntime.Selection(new BbModelImporter().importFile(model), "default")));
            // Marks PLAYER's loadout as drawn, which the recording waits for before it captures
            // the loadout.
            RemotePlayerCosmeticRuntime.recordSubmitted(PLAYER);
        }, () -> { });

        List<String> payloads = new ArrayList<>();
        List<String> markers = new ArrayList<>();
        ReplayCosmeticPayload loadout = null;
        try (ZipFile zip = new ZipFile(game.resolve("flashback/replays/hat.zip").toFile());
             DataInputStream in = new DataInputStream(zip.getInputStream(zip.getEntry("recording.bin")))) {
            // Each record starts with a kind byte and a long. A 'P' record then holds a UTF id and
            // an int-length byte array; any other record holds an int and a UTF marker text.
            // read() returns -1 at the end of the stream, which ends the loop.
            for (int kind = in.read(); kind >= 0; kind = in.read()) {
                in.readLong();
                if (kind == 'P') {
                    String id = in.readUTF();
                    byte[] bytes = in.readNBytes(in.readInt());
                    payloads.add(id);
                    // Only the loadout payload, matched by its type's id string, is decoded.
                    if (id.equals(ReplayCosmeticPayload.TYPE.comp_2242().toString())) {
                        loadout = ReplayCosmeticPayload.CODEC.decode(new class_9129(Unpooled.wrappedBuffer(bytes)));
                    }
                } else {
                    in.readInt();
                    markers.add(in.readUTF());
                }
            }
        }
        // The capture of the start: references, the embedded package, settings, then the loadout.
        assertEquals(List.of("sybevex:flashback_cosmetic_refs_v1", "sybevex:flashback_cosmetic_asset_v1",
                "sybevex:flashback_cosmetic_settings_v1", "sybevex:flashback_cosmetics_v1"), payloads);
        // The payload order was asserted first, so loadout is known to be set here.
        assertEquals(PLAYER, loadout.loadouts().get(0).playerId());
        assertEquals(1, loadout.loadouts().get(0).selections().size());
        assertEquals(List.of("Sybevex: Test Hat loaded on " + PLAYER), markers);
    }

    /** A second run that replays "hat": the recorded loadout reaches the mod through its receivers. */
    private static void replay(Path game) throws Exception {
        // Nothing runs before the start buttons. The checks run after the ten ticks, by which time
        // the recorded payloads must have reached the mod's receivers.
        run(game, "flashback.replay", () -> { }, () -> {
            assertTrue(FlashbackAccess.isInReplay());
            assertTrue(RemotePlayerCosmeticRuntime.hasReplayLoadout(PLAYER));
            assertEquals(1, RemotePlayerCosmeticRuntime.replayCosmetics(PLAYER).size());
            assertEquals(500, FlashbackAccess.visualMillis());
        });
    }

    /** Without Flashback nothing is registered, recorded or replayed. */
    private static void silent(Path game) throws Exception {
        // A null option sets no Flashback property, and this launch has no Flashback classes on
        // the context loader.
        run(game, null, () -> { }, () -> {
            assertFalse(PayloadTypeRegistry.playS2C().isRegistered(ReplayCosmeticPayload.TYPE));
            assertFalse(FlashbackAccess.record(new class_2658(new ReplayCosmeticPayload(List.of(), List.of()))));
            assertFalse(FlashbackAccess.isInReplay());
        });
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Starts the game with the Flashback option (if any) set to "hat", runs the step, presses the Flashback
     * buttons of the start, runs ten ticks and the end, presses the Flashback buttons of the end and stops.
     */
    private static void run(Path game, String option, Step step, Step end) throws Exception {
        // user.home is moved into the game directory so the launch reads and writes nothing in the
        // real home; it is put back in finally.
        String home = System.getProperty("user.home");
        System.setProperty("fabric.development", "true");
        System.setProperty("user.home", game.resolve("home").toString());
        if (option != null) {
            System.setProperty(option, "hat");
        }
        try {
            class_310 client = SybevexLaunch.start(game);
            step.run();
            // The step runs before the start buttons, so record's loadout already exists when the
            // start is captured.
            SybevexLaunch.flashback(client, true);
            for (int tick = 0; tick < 10; tick++) {
                SybevexLaunch.tick(client);
            }
            end.run();
            SybevexLaunch.flashback(client, false);
            SybevexLaunch.stop(client);
        } finally {
            // Properties are cleared even when a step fails, so one run's settings never reach the
            // next.
            if (option != null) {
                System.clearProperty(option);
            }
            System.clearProperty("fabric.development");
            System.setProperty("user.home", home);
        }
    }
}
