/*
 * Defines a server-to-client payload for replay emote mirroring, where each entry names a player,
 * a playback and a mirrored flag. With reset true it carries 0 to 16 entries; without it, exactly
 * one. Entries must have distinct player-and-playback pairs. read checks the reset flag and the
 * count before decoding entries, and registerType registers TYPE and CODEC once, with a 2048-byte
 * wire limit.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexResourceIds;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ReplayEmoteMirrorPayload(boolean reset, List<ReplayEmoteMirrorPayload.Entry> entries)
        implements class_8710 {
    public static final int MAXIMUM_WIRE_BYTES = 2048;

    public static final class_8710.class_9154<ReplayEmoteMirrorPayload> TYPE = new class_8710.class_9154<>(SybevexResourceIds.id("flashback_emote_mirrors_v1"));
    public static final class_9139<class_9129, ReplayEmoteMirrorPayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> payload.write(buffer),
            ReplayEmoteMirrorPayload::read
    );

    private static boolean registered;

    /**
     * Distinctness is checked by PlaybackKey, so one player may appear with several playbacks but
     * never with the same pair twice: with reset true, (P, X) and (P, Y) pass, while two (P, X)
     * entries fail.
     */
    public ReplayEmoteMirrorPayload {
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        // Without a reset the payload updates exactly one entry.
        if (entries.size() > ReplayCosmeticPayload.MAXIMUM_PLAYERS || (!reset && entries.size() != 1)
                || entries.stream().map(Entry::key).distinct().count() != entries.size()) {
            throw new IllegalArgumentException("Replay emote mirror entries are invalid");
        }
    }

    @Override
    public class_8710.class_9154<ReplayEmoteMirrorPayload> method_56479() {
        return TYPE;
    }

    public static synchronized void registerType() {
        if (registered) {
            return;
        }
        NativePayloadRegistry.register(PayloadTypeRegistry.playS2C(), TYPE, CODEC, MAXIMUM_WIRE_BYTES);
        registered = true;
    }

    private void write(class_9129 buffer) {
        // Layout: the reset flag, the entry count, then for each entry the player UUID, the
        // playback UUID and the mirrored flag.
        buffer.method_52964(reset);
        buffer.method_10804(entries.size());
        for (Entry entry : entries) {
            buffer.method_10797(entry.playerId());
            buffer.method_10797(entry.playbackId());
            buffer.method_52964(entry.mirrored());
        }
    }

    private static ReplayEmoteMirrorPayload read(class_9129 buffer) {
        boolean reset = buffer.readBoolean();
        int count = buffer.method_10816();
        // This check sits before the try block, so its DecoderException propagates unchanged,
        // while failures in the loop or in the constructor are wrapped below.
        if (count < 0 || count > ReplayCosmeticPayload.MAXIMUM_PLAYERS || (!reset && count != 1)) {
            throw new DecoderException("Replay emote mirror count is invalid");
        }
        List<Entry> entries = new ArrayList<>(count);
        try {
            for (int index = 0; index < count; index++) {
                entries.add(new Entry(buffer.method_10790(), buffer.method_10790(), buffer.readBoolean()));
            }
            return new ReplayEmoteMirrorPayload(reset, entries);
        } catch (RuntimeException exception) {
            throw new DecoderException("Replay emote mirrors are invalid", exception);
        }
    }

    public record Entry(UUID playerId, UUID playbackId, boolean mirrored) {
        public Entry {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(playbackId, "playbackId");
        }

        public PlaybackKey key() {
            return new PlaybackKey(playerId, playbackId);
        }
    }

    /**
     * Record equality compares both UUIDs, which lets distinct() in the payload constructor detect
     * repeated pairs.
     */
    public record PlaybackKey(UUID playerId, UUID playbackId) {
        public PlaybackKey {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(playbackId, "playbackId");
        }
    }
}
