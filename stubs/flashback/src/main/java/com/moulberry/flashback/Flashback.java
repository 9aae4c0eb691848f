// Stand-in for the Flashback replay mod, written from the Sybevex mod's callers only (its client
// entrypoint). It records into a Recorder under <game folder>/flashback/recordings/ and plays a saved
// replay back: each client tick the visual time advances by 50 ms and the recorded custom payloads
// that are due go to the client's registered payload receivers, with isInReplay() true. The Flashback
// buttons are startRecordingReplay, finishRecordingReplay (then SaveReplayScreen) and openReplay.
package com.moulberry.flashback;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import com.moulberry.flashback.record.Recorder;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class Flashback implements ClientModInitializer {
    public static Recorder RECORDER;
    /** The payloads of the open replay with their recorded time; null outside a replay. */
    private static List<Played> replay;
    private static int next;
    private static long visualMillis;

    private record Played(long millis, class_2960 id, byte[] bytes) {
    }

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tickReplay());
    }

    public static boolean isInReplay() {
        return replay != null;
    }

    public static long getVisualMillis() {
        return visualMillis;
    }

    /** Starts a new recording, unless one is running. */
    public static void startRecordingReplay() throws IOException {
        if (RECORDER == null) {
            RECORDER = new Recorder(FabricLoader.getInstance().getGameDir()
                    .resolve("flashback/recordings").resolve(Long.toString(System.currentTimeMillis())));
        }
    }

    /** Finishes the running recording and returns its folder, or null when none runs. */
    public static Path finishRecordingReplay() {
        Recorder recorder = RECORDER;
        RECORDER = null;
        return recorder == null ? null : recorder.finish();
    }

    /** Opens a saved replay: its recorded payloads play from visual time 0. */
    public static void openReplay(Path replayFile) throws IOException {
        List<Played> played = new ArrayList<>();
        try (ZipFile zip = new ZipFile(replayFile.toFile());
             DataInputStream in = new DataInputStream(zip.getInputStream(zip.getEntry("recording.bin")))) {
            for (int kind = in.read(); kind >= 0; kind = in.read()) {
                long millis = in.readLong();
                if (kind == 'P') {
                    class_2960 id = class_2960.method_60654(in.readUTF());
                    played.add(new Played(millis, id, in.readNBytes(in.readInt())));
                } else {
                    in.readInt();
                    in.readUTF();
                }
            }
        }
        replay = played;
        next = 0;
        visualMillis = 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void tickReplay() {
        if (replay == null) {
            return;
        }
        for (; next < replay.size() && replay.get(next).millis() <= visualMillis; next++) {
            Played played = replay.get(next);
            class_9139 codec = PayloadTypeRegistry.playS2C().standInCodec(new class_8710.class_9154<>(played.id()));
            if (codec != null) {
                ClientPlayNetworking.standInReceive((class_8710) codec.decode(new class_9129(Unpooled.wrappedBuffer(played.bytes()))));
            }
        }
        visualMillis += 50;
    }
}
