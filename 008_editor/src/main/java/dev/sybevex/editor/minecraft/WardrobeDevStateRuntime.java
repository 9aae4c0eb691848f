/*
 * Keeps one dev state in static fields, loaded from and saved to a single JSON file whose path
 * initialize sets; save, saveJson and the asset lookups throw until then. On first run, or when
 * the stored file equals the built-in or packaged defaults, initialize swaps in the packaged
 * defaults, copies their actor assets beneath a sibling wardrobe-actors folder and writes the
 * file. Saves write a temporary file, move it over the target and record the file's modification
 * time. onEndClientTick compares that time at most every 250 ms and reparses the file when it
 * differs, so outside edits appear live. Every non-private method is synchronized on the class.
 */
package dev.sybevex.editor.minecraft;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_310;

/**
 * Client-local source of truth for the Dev Room. It stores one JSON file and
 * polls that file for live editor changes without requiring a game restart.
 */
public final class WardrobeDevStateRuntime {
    /**
     * Caps the state JSON at 16 KiB for files on disk, bytes passed to saveJson and the packaged
     * resource alike.
     */
    private static final int MAX_BYTES = 16 * 1024;
    /**
     * Per-asset cap of 8 MiB on each packaged actor file copied out of the classpath.
     */
    private static final int MAX_ASSET_BYTES = 8 * 1024 * 1024;
    private static final String DEFAULT_STATE_RESOURCE = "/assets/sybevex/ui/wardrobe-actor-defaults.json";
    private static final String DEFAULT_ASSET_ROOT = "/assets/sybevex/ui/wardrobe-actors/";

    /**
     * Starts at the built-in defaults so state() and json() return something usable before
     * initialize runs or after it fails.
     */
    private static WardrobeDevState state = WardrobeDevState.defaults();
    private static Path file;
    private static Path assetRoot;
    /**
     * -1 is also what modifiedMillis reports for a missing file, and the poll ignores that value.
     */
    private static long modified = -1L;
    /**
     * Zero means the first tick after initialize polls at once.
     */
    private static long nextPoll;

    private WardrobeDevStateRuntime() {
    }

    public static synchronized void initialize(Path path) {
        // The absolute, normalized form is what resolveAsset's startsWith check compares against,
        // so both sides must be built the same way.
        file = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        assetRoot = file.getParent().resolve("wardrobe-actors").normalize();
        try {
            // Loaded up front because both branches may need it; a read or parse failure here
            // falls through to the catch.
            WardrobeDevState packaged = packagedDefaults();
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                state = read(file);
                // A stored state equal to the built-in or packaged defaults is
                // replaced with the packaged showcase and its assets.
                if (state.equals(WardrobeDevState.defaults()) || state.equals(packaged)) {
                    state = packaged;
                    installPackagedAssets(packaged);
                    // save rewrites the file with the packaged JSON and refreshes modified.
                    save(state);
                }
            } else {
                state = packaged;
                installPackagedAssets(packaged);
                save(state);
            }
            // Taking the time after any save keeps the first poll from reparsing the file just
            // written.
            modified = modifiedMillis();
        } catch (IOException | RuntimeException failure) {
            // Any failure, such as a corrupt file or a missing packaged asset, leaves the built-in
            // defaults. file and assetRoot remain set, so later saves and polls still run.
            state = WardrobeDevState.defaults();
        }
    }

    public static synchronized WardrobeDevState state() {
        return state;
    }

    static synchronized Path assetRoot() {
        requireInitialized();
        return assetRoot;
    }

    static synchronized Path resolveAsset(String relative) throws IOException {
        requireInitialized();
        // The root is created first so the symbolic-link checks below test a real directory.
        Files.createDirectories(assetRoot);
        // Slashes become the platform separator and normalize collapses ".." segments before the
        // containment test, so "../x.png" lands beside wardrobe-actors and is rejected.
        Path resolved = assetRoot.resolve(relative.replace('/', java.io.File.separatorChar)).toAbsolutePath().normalize();
        Path parent = resolved.getParent();
        // Rejects targets outside the root and any root, immediate parent or target that is a
        // symbolic link.
        if (!resolved.startsWith(assetRoot)
            || Files.isSymbolicLink(assetRoot)
            || parent == null
            || Files.isSymbolicLink(parent)
            || Files.isSymbolicLink(resolved)) {
            throw new IOException("Actor asset path escapes the Dev Room directory");
        }
        return resolved;
    }

    public static synchronized String json() {
        return WardrobeDevStateCodec.toJson(state);
    }

    public static synchronized WardrobeDevState saveJson(byte[] bytes) throws IOException {
        // Checked on the raw bytes before decoding: 16384 bytes pass, 16385 are refused. A parse
        // failure propagates and leaves state unchanged.
        if (bytes.length > MAX_BYTES) {
            throw new IOException("Dev state is too large");
        }
        return save(WardrobeDevStateCodec.parse(new String(bytes, StandardCharsets.UTF_8)));
    }

    public static synchronized WardrobeDevState save(WardrobeDevState next) throws IOException {
        requireInitialized();
        Files.createDirectories(file.getParent());
        // Created in the destination directory so the move below replaces the file within one
        // directory.
        Path temporary = Files.createTempFile(file.getParent(), "sybevex-dev-", ".json");
        try {
            Files.writeString(temporary, WardrobeDevStateCodec.toJson(next) + "\n", StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failed write it removes the leftover.
            Files.deleteIfExists(temporary);
        }
        // Updated only after the move succeeded, so a failed save keeps the previous state
        // visible.
        state = next;
        modified = modifiedMillis();
        return state;
    }

    /** Hot-reload external file edits. */
    public static synchronized void onEndClientTick(net.minecraft.class_310 minecraft) {
        // Does nothing before initialize, or within 250 ms of the previous poll.
        if (file == null || System.currentTimeMillis() < nextPoll) return;
        // Scheduled before reading, so a failing read still waits 250 ms before the next try.
        nextPoll = System.currentTimeMillis() + 250L;
        try {
            long current = modifiedMillis();
            // Any differing time, earlier or later, triggers a reload. modified is not advanced
            // when read throws, so the next poll retries.
            if (current >= 0L && current != modified) {
                state = read(file);
                modified = current;
            }
        } catch (IOException | RuntimeException ignored) {
            // Keep the last known visible state while the external editor is mid-write.
        }
    }

    private static WardrobeDevState read(Path path) throws IOException {
        // The size is checked first so an oversized file is never read into memory.
        if (Files.size(path) > MAX_BYTES) {
            throw new IOException("Dev state is too large");
        }
        return WardrobeDevStateCodec.parse(Files.readString(path, StandardCharsets.UTF_8));
    }

    private static WardrobeDevState packagedDefaults() throws IOException {
        try (InputStream input = WardrobeDevStateRuntime.class.getResourceAsStream(DEFAULT_STATE_RESOURCE)) {
            // Without the resource, the built-in defaults stand in.
            if (input == null) return WardrobeDevState.defaults();
            // Reading one byte past the limit reveals an oversized resource without loading the
            // whole of it.
            byte[] bytes = input.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) {
                throw new IOException("Packaged Dev state is too large");
            }
            return WardrobeDevStateCodec.parse(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static void installPackagedAssets(WardrobeDevState defaults) throws IOException {
        // Drops names repeated across actors while keeping first-seen order.
        Set<String> assets = new LinkedHashSet<>();
        for (WardrobeDevState.Actor actor : defaults.actors()) {
            addAsset(assets, actor.skinAsset());
            // Cosmetic entries are added directly rather than through addAsset.
            assets.addAll(actor.cosmetics());
            addAsset(assets, actor.sceneStart());
            addAsset(assets, actor.sceneIdle());
            addAsset(assets, actor.scenePurchase());
        }
        for (String relative : assets) {
            installPackagedAsset(relative);
        }
    }

    private static void addAsset(Set<String> assets, String relative) {
        if (!relative.isEmpty()) assets.add(relative);
    }

    private static void installPackagedAsset(String relative) throws IOException {
        // Goes through resolveAsset, so the containment and symbolic-link checks run before
        // anything is written.
        Path target = resolveAsset(relative);
        // Preserve the selected skin/model files if the user already chose or
        // edited them; the packaged showcase should never overwrite their edits.
        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) return;
        // The same relative name is looked up under DEFAULT_ASSET_ROOT; a missing resource throws,
        // which sends initialize to its fallback.
        try (InputStream input = WardrobeDevStateRuntime.class.getResourceAsStream(DEFAULT_ASSET_ROOT + relative)) {
            if (input == null) {
                throw new IOException("Packaged actor asset is missing: " + relative);
            }
            byte[] bytes = input.readNBytes(MAX_ASSET_BYTES + 1);
            if (bytes.length > MAX_ASSET_BYTES) {
                throw new IOException("Packaged actor asset is too large: " + relative);
            }
            Files.createDirectories(target.getParent());
            Path temporary = Files.createTempFile(target.getParent(), "sybevex-actor-", ".tmp");
            try {
                Files.write(temporary, bytes);
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
    }

    private static long modifiedMillis() throws IOException {
        // -1 for a missing file; with NOFOLLOW_LINKS a symbolic link's own time is read.
        return Files.exists(file, LinkOption.NOFOLLOW_LINKS)
            ? Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis() : -1L;
    }

    private static void requireInitialized() {
        if (file == null) throw new IllegalStateException("Dev state is not initialized");
    }
}
