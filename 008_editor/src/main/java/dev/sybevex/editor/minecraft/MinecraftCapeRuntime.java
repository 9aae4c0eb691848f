/*
 * Holds the cape state of the current session behind static methods, each of which calls session()
 * first. When session() sees a new session it passes the old textures to method_4615 and resets
 * the selection, busy, loaded and error fields. Loading, saving and texture fetches go through
 * MinecraftCapeService in CompletableFuture tasks, whose results are handed to
 * class_310.method_1551().execute and dropped if the owning session is no longer current.
 * MinecraftCapeSelection holds the owned capes and the draft choice; resolve reads its active cape
 * to put a loaded texture into a class_8685 for the session's own player.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_8685;

final class MinecraftCapeRuntime {
    private static final MinecraftCapeService SERVICE = new MinecraftCapeService();
    /**
     * TEXTURES maps a cape id to its registered key, and REQUESTED holds ids whose fetch has
     * started, so each cape is fetched only once per session.
     */
    private static final Map<String, class_2960> TEXTURES = new HashMap<>();
    private static final Set<String> REQUESTED = new HashSet<>();
    private static class_320 session;
    private static MinecraftCapeSelection selection = new MinecraftCapeSelection();
    private static boolean busy, loaded;
    private static String error = "";

    private MinecraftCapeRuntime() {}

    private static class_320 session() {
        var minecraft = class_310.method_1551();
        var current = minecraft.method_1548();
        if (current != session) {
            TEXTURES.values().forEach(minecraft.method_1531()::method_4615);
            TEXTURES.clear();
            REQUESTED.clear();
            session = current;
            selection = new MinecraftCapeSelection();
            busy = false;
            loaded = false;
            error = "";
        }
        return current;
    }

    static List<MinecraftCapeService.Cape> capes() {
        session();
        return selection.capes();
    }

    static boolean busy() {
        session();
        return busy;
    }

    static String error() {
        session();
        return error;
    }

    static void ensureLoaded() {
        session();
        // Loads automatically only once; after an error, only an explicit refresh retries.
        if (!loaded && !busy && error.isEmpty()) refresh();
    }

    static void refresh() {
        var owner = session();
        if (busy) return;
        busy = true;
        error = "";
        // Ids that never produced a texture are forgotten here, so a refresh retries failed or
        // rejected fetches.
        REQUESTED.removeIf(id -> !TEXTURES.containsKey(id));
        CompletableFuture.supplyAsync(() -> {
            try {
                return SERVICE.load(owner.method_44717(), owner.method_1674());
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }).whenComplete((result, failure) -> class_310.method_1551().execute(() -> {
            // Stale results are ignored; session() has already reset busy for the new session.
            if (session() != owner) return;
            busy = false;
            if (failure == null) {
                selection.load(result);
                loaded = true;
            } else {
                error = "Minecraft capes unavailable. Use Refresh to retry.";
            }
        }));
    }

    static void select(String id) {
        session();
        // Selection needs a finished load, so an id is never checked against an empty owned list.
        if (busy || !loaded) throw new IllegalStateException("Refresh Minecraft capes first.");
        selection.select(id);
    }

    static CompletableFuture<Void> save() {
        var owner = session();
        // Without a changed draft, nothing is sent to the service.
        if (!selection.dirty()) return CompletableFuture.completedFuture(null);
        if (busy) return CompletableFuture.failedFuture(new IllegalStateException("Minecraft capes are busy."));
        // If a save is already pending, selection.save returns that future and does not call
        // submit again.
        return selection.save(id -> submit(owner, id));
    }

    private static CompletableFuture<Void> submit(class_320 owner, String id) {
        busy = true;
        error = "";
        var result = new CompletableFuture<Void>();
        CompletableFuture.runAsync(() -> {
            try {
                SERVICE.select(id, owner.method_1674());
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }).whenComplete((ignored, failure) -> class_310.method_1551().execute(() -> {
            if (session() != owner) {
                // The caller's future fails; busy has already been reset by session().
                result.completeExceptionally(new IllegalStateException("Minecraft account changed."));
                return;
            }
            busy = false;
            if (failure != null) {
                error = "Could not save Minecraft cape. Close the wardrobe to retry.";
                result.completeExceptionally(new IllegalStateException(error));
            } else {
                result.complete(null);
            }
        }));
        return result;
    }

    static class_2960 texture(MinecraftCapeService.Cape cape) {
        var owner = session();
        var existing = TEXTURES.get(cape.id());
        // Returns null while a texture is loading; REQUESTED.add fails for an id already
        // requested, so only the first call starts a fetch.
        if (existing != null || !REQUESTED.add(cape.id())) return existing;
        CompletableFuture.supplyAsync(() -> {
            try {
                return SERVICE.texture(cape);
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }).whenComplete((bytes, failure) -> class_310.method_1551().execute(() -> {
            if (session() != owner || failure != null) return;
            try {
                var image = class_1011.method_49277(bytes);
                // Only 64x32 images are accepted; any other image is closed and its id stays in
                // REQUESTED until the next refresh.
                if (image.method_4307() != 64 || image.method_4323() != 32) {
                    image.close();
                    return;
                }
                var key = SybevexResourceIds.id("dynamic/minecraft_cape/" + cape.id());
                class_1043 texture;
                // Each step closes what it created if the next step throws, so neither the image
                // nor the texture is left open.
                try {
                    texture = new NativeDynamicTexture(() -> "Minecraft cape", image);
                } catch (RuntimeException problem) {
                    image.close();
                    throw problem;
                }
                try {
                    class_310.method_1551().method_1531().method_4616(key, texture);
                } catch (RuntimeException problem) {
                    texture.close();
                    throw problem;
                }
                TEXTURES.put(cape.id(), key);
            } catch (Exception ignored) {
                // A cape that fails to load is left without a texture.
            }
        }));
        return null;
    }

    static class_8685 resolve(UUID player, class_8685 skin) {
        // Other players, and the session's own player before a load, keep the given skin.
        if (!session().method_44717().equals(player) || !loaded) return skin;
        var active = selection.capes().stream().filter(MinecraftCapeService.Cape::active)
                .findFirst().orElse(null);
        var texture = active == null ? null : texture(active);
        // An active cape whose texture is not ready yet leaves the skin as it was; with no active
        // cape, both cape slots become null.
        if (active != null && texture == null) return skin;
        var resource = texture == null ? null : texture;
        return new class_8685(skin.comp_1626(), skin.comp_1911(), resource, resource, skin.comp_1629(),
                skin.comp_1630());
    }
}
