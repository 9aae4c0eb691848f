/*
 * Defines a server-to-client payload that carries per-player cosmetic placements for a replay,
 * keyed by asset hash. Each selection holds a Placement made of translation, rotation in degrees
 * and scale vectors plus a mirrored flag. placement looks one up by player and hash and falls back
 * to IDENTITY, so a player or hash absent from the payload reads as unmoved. The constructors
 * reject duplicate players, duplicate hashes within a player and oversized lists, and read
 * rebuilds every value through them. registerType registers TYPE and CODEC once, with a 64 KiB
 * wire limit.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.CosmeticSettings;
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

public record ReplayCosmeticSettingsPayload(List<ReplayCosmeticSettingsPayload.PlayerSettings> players)
        implements class_8710 {
    public static final int MAXIMUM_WIRE_BYTES = 64 * 1024;

    public static final class_8710.class_9154<ReplayCosmeticSettingsPayload> TYPE = new class_8710.class_9154<>(SybevexResourceIds.id("flashback_cosmetic_settings_v1"));
    public static final class_9139<class_9129, ReplayCosmeticSettingsPayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> payload.write(buffer),
            ReplayCosmeticSettingsPayload::read
    );

    private static boolean registered;

    public ReplayCosmeticSettingsPayload {
        players = List.copyOf(Objects.requireNonNull(players, "players"));
        // Comparing the distinct count of player IDs with the list size catches any repeat; for
        // example, three entries with only two unique IDs fail.
        if (players.size() > ReplayCosmeticPayload.MAXIMUM_PLAYERS
                || players.stream().map(PlayerSettings::playerId).distinct().count() != players.size()) {
            throw new IllegalArgumentException("Replay cosmetic settings players are invalid");
        }
    }

    @Override
    public class_8710.class_9154<ReplayCosmeticSettingsPayload> method_56479() {
        return TYPE;
    }

    public static synchronized void registerType() {
        if (registered) {
            return;
        }
        NativePayloadRegistry.register(PayloadTypeRegistry.playS2C(), TYPE, CODEC, MAXIMUM_WIRE_BYTES);
        registered = true;
    }

    /**
     * Player IDs are unique and hashes are unique within a player, so at most one selection
     * matches and findFirst just returns it; a miss yields IDENTITY.
     */
    public CosmeticSettings.Placement placement(UUID playerId, ContentHash hash) {
        return players.stream()
                .filter(player -> player.playerId().equals(playerId))
                .flatMap(player -> player.selections().stream())
                .filter(selection -> selection.hash().equals(hash))
                .map(Selection::placement)
                .findFirst()
                .orElse(CosmeticSettings.Placement.IDENTITY);
    }

    /**
     * For each selection the layout is the hash hex, then translation, rotation and scale as three
     * doubles each, then the mirrored flag; read must consume them in exactly this order.
     */
    private void write(class_9129 buffer) {
        buffer.method_10804(players.size());
        for (PlayerSettings player : players) {
            buffer.method_10797(player.playerId());
            buffer.method_10804(player.selections().size());
            for (Selection selection : player.selections()) {
                buffer.method_10788(selection.hash().hex(), 64);
                writeVector(buffer, selection.placement().translation());
                writeVector(buffer, selection.placement().rotationDegrees());
                writeVector(buffer, selection.placement().scale());
                buffer.method_52964(selection.placement().mirrored());
            }
        }
    }

    private static ReplayCosmeticSettingsPayload read(class_9129 buffer) {
        try {
            int playerCount = count(buffer, ReplayCosmeticPayload.MAXIMUM_PLAYERS);
            List<PlayerSettings> players = new ArrayList<>(playerCount);
            for (int player = 0; player < playerCount; player++) {
                UUID playerId = buffer.method_10790();
                int selectionCount = count(buffer, ReplayCosmeticPayload.MAXIMUM_SELECTIONS);
                List<Selection> selections = new ArrayList<>(selectionCount);
                for (int selection = 0; selection < selectionCount; selection++) {
                    // Arguments are evaluated left to right, so the three readVector calls fill
                    // translation, rotation and scale in the order write produced them, and the
                    // boolean is read last.
                    selections.add(new Selection(
                            ContentHash.parse("sha256:" + buffer.method_10800(64)),
                            new CosmeticSettings.Placement(
                                    readVector(buffer), readVector(buffer), readVector(buffer), buffer.readBoolean()
                            )
                    ));
                }
                players.add(new PlayerSettings(playerId, selections));
            }
            return new ReplayCosmeticSettingsPayload(players);
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Replay cosmetic settings are invalid", exception);
        }
    }

    /**
     * Shared bound for player and selection counts, checked before each list is sized; negative
     * counts fail as well.
     */
    private static int count(class_9129 buffer, int maximum) {
        int count = buffer.method_10816();
        if (count < 0 || count > maximum) {
            throw new DecoderException("Invalid settings count");
        }
        return count;
    }

    private static void writeVector(class_9129 buffer, Vector3 value) {
        buffer.method_52940(value.x());
        buffer.method_52940(value.y());
        buffer.method_52940(value.z());
    }

    /**
     * Reads x, y and z in the order writeVector wrote them, relying on left-to-right argument
     * evaluation.
     */
    private static Vector3 readVector(class_9129 buffer) {
        return new Vector3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public record PlayerSettings(UUID playerId, List<ReplayCosmeticSettingsPayload.Selection> selections) {
        public PlayerSettings {
            Objects.requireNonNull(playerId, "playerId");
            selections = List.copyOf(Objects.requireNonNull(selections, "selections"));
            // Each player carries 1 to 12 selections, and no hash may appear twice.
            if (selections.isEmpty() || selections.size() > ReplayCosmeticPayload.MAXIMUM_SELECTIONS
                    || selections.stream().map(Selection::hash).distinct().count() != selections.size()) {
                throw new IllegalArgumentException("Replay cosmetic settings are duplicated");
            }
        }
    }

    // Identity placements are implied, so only non-identity ones are carried.
    public record Selection(ContentHash hash, CosmeticSettings.Placement placement) {
        public Selection {
            Objects.requireNonNull(hash, "hash");
            Objects.requireNonNull(placement, "placement");
            if (placement.isIdentity()) {
                throw new IllegalArgumentException("Replay cosmetic placement is identity");
            }
        }
    }
}
