// Stand-in for the Flashback mod (its recorder), written from the Sybevex mod's callers only: a
// recording keeps the custom payload packets and the markers written to it, in order, in the file
// recording.bin of its folder under the game folder. Each entry is a kind byte ('P' packet, 'M'
// marker), the milliseconds since the recording started and then the payload id and its bytes as
// the registered codec writes them, or the marker's colour and description.
package com.moulberry.flashback.record;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2539;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2658;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class Recorder {
    private final Path folder;
    private final DataOutputStream out;
    private final long started = System.nanoTime();
    private boolean finished;

    public Recorder(Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
        out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(folder.resolve("recording.bin"))));
        writeCustomSnapshot(packet -> writePacketAsync(packet, null));
    }

    /** The state a replay starts from; the stand-in has no world of its own to write. */
    public void writeCustomSnapshot(Consumer<class_2596<? super class_2602>> packetConsumer) {
    }

    public synchronized boolean readyToWrite() {
        return !finished;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void writePacketAsync(class_2596<?> packet, class_2539 phase) {
        if (!(packet instanceof class_2658 custom)) {
            throw new IllegalArgumentException("The Flashback stand-in records custom payload packets only");
        }
        class_8710 payload = custom.comp_1646();
        class_8710.class_9154<?> type = (class_8710.class_9154<?>) payload.method_56479();
        class_9139 codec = PayloadTypeRegistry.playS2C().standInCodec(type);
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered payload type " + type.comp_2242());
        }
        class_9129 buffer = new class_9129(Unpooled.buffer());
        codec.encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        write(out -> {
            out.writeUTF(type.comp_2242().toString());
            out.writeInt(bytes.length);
            out.write(bytes);
        }, 'P');
    }

    public synchronized void addMarker(ReplayMarker marker) {
        write(out -> {
            out.writeInt(marker.colour());
            out.writeUTF(marker.description());
        }, 'M');
    }

    /** Closes the recording and returns its folder. */
    public synchronized Path finish() {
        if (!finished) {
            finished = true;
            try {
                out.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return folder;
    }

    private void write(Entry entry, char kind) {
        if (finished) {
            throw new IllegalStateException("The recording is finished");
        }
        try {
            out.writeByte(kind);
            out.writeLong((System.nanoTime() - started) / 1_000_000L);
            entry.write(out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private interface Entry {
        void write(DataOutputStream out) throws IOException;
    }
}
