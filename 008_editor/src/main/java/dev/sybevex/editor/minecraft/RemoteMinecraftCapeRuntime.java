/*
 * Keeps the newest cape update for each other player and a texture built from its downloaded
 * image, and puts that texture into the skin record passed to resolve. For a player with a cape
 * URL but no texture, resolve starts an asynchronous download and returns the skin unchanged. The
 * download result is applied through method_1551().execute. remove and clear pass registered
 * texture ids to method_4615.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

/**
 * Client-owned render texture cache for official Minecraft capes from other players.
 */
public final class RemoteMinecraftCapeRuntime {
    private static final MinecraftCapeService SERVICE = new MinecraftCapeService();
    /**
     * At most 256 players are kept; a new player beyond that is ignored, while players already
     * tracked still receive updates.
     */
    private static final Map<UUID, Entry> PLAYERS = new HashMap<>();
    private static int downloads;
    private RemoteMinecraftCapeRuntime() { }

    /** Applies an update only when its revision is newer than the current state. */
    public static void accept(MinecraftCapeUpdate update) {
        Entry previous = PLAYERS.get(update.playerId());
        // Equal or older revisions are dropped, so a repeated update never restarts a finished
        // download.
        if (previous != null && previous.update.revision() >= update.revision()) return;
        if (previous == null && PLAYERS.size() >= 256) return;
        remove(update.playerId());
        PLAYERS.put(update.playerId(), new Entry(update));
    }

    /** Removes a player and releases client-owned texture memory. */
    public static void remove(UUID player) {
        Entry old = PLAYERS.remove(player);
        if (old != null && old.texture != null) {
            class_310.method_1551().method_1531().method_4615(old.texture);
        }
    }

    /** Releases all registered remote-cape textures. */
    public static void clear() {
        // Iterates over a copy because remove changes the map during the loop.
        for (UUID player : List.copyOf(PLAYERS.keySet())) remove(player);
    }

    static class_8685 resolve(UUID player, class_8685 skin) {
        if (class_310.method_1551().method_1548().method_44717().equals(player)) return skin;
        Entry entry = PLAYERS.get(player);
        if (entry == null) return skin;
        if (entry.update.capeUrl() != null && entry.texture == null) {
            request(entry);
            return skin;
        }
        class_2960 texture = entry.texture == null ? null : entry.texture;
        // Without a cape URL the texture stays null, and null goes into both texture positions
        // while the other four values are copied from skin.
        return new class_8685(skin.comp_1626(), skin.comp_1911(), texture, texture, skin.comp_1629(), skin.comp_1630());
    }

    private static void request(Entry entry) {
        // At most four downloads run at once, and after any completion the entry waits ten seconds
        // before resolve may request it again.
        if (entry.pending || downloads >= 4 || System.nanoTime() < entry.retryAt) return;
        entry.pending = true;
        downloads++;
        MinecraftCapeUpdate update = entry.update;
        CompletableFuture.supplyAsync(() -> {
            try { return SERVICE.texture(new MinecraftCapeService.Cape(update.playerId().toString(), "Official cape", URI.create(update.capeUrl()), true)); }
            catch (Exception failure) { throw new CompletionException(failure); }
        }).whenComplete((bytes, failure) -> class_310.method_1551().execute(() -> {
            downloads--;
            entry.pending = false;
            entry.retryAt = System.nanoTime() + 10_000_000_000L;
            // Discards the result if the download failed, or if the entry was replaced or removed
            // while it ran.
            if (PLAYERS.get(update.playerId()) != entry || failure != null) return;
            try {
                class_1011 image = class_1011.method_49277(bytes);
                // Only 64 by 32 images are used; any other size is closed and the entry stays
                // without a texture.
                if (image.method_4307() != 64 || image.method_4323() != 32) { image.close(); return; }
                class_2960 id = SybevexResourceIds.id("dynamic/remote_minecraft_cape/"
                        + update.playerId() + "/" + update.revision());
                class_1043 texture;
                try {
                    texture = new NativeDynamicTexture(() -> "Official Minecraft cape", image);
                } catch (RuntimeException problem) { image.close(); throw problem; }
                try {
                    class_310.method_1551().method_1531().method_4616(id, texture);
                } catch (RuntimeException problem) { texture.close(); throw problem; }
                // Set only after registration succeeds; on any exception the entry keeps a null
                // texture and is requested again after the delay.
                entry.texture = id;
            } catch (Exception ignored) { }
        }));
    }

    private static final class Entry {
        final MinecraftCapeUpdate update;
        class_2960 texture;
        boolean pending;
        long retryAt;
        Entry(MinecraftCapeUpdate update) { this.update = update; }
    }
}
