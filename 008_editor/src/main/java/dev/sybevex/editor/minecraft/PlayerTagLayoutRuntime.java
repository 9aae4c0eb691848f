/*
 * Keeps the tag layout, a vertical offset and a gap, in a volatile field and mirrors it to one
 * JSON file. initialize loads the file or writes the default, saveJson and reset write a new
 * layout through a temporary file that is then moved over the target, and onEndClientTick reloads
 * the file when its modification time changes. Every write and read goes through parse and the
 * Layout constructor, so a file with extra or missing keys, a wrong schema or out-of-range values
 * is never accepted. Failed reads during initialize or polling keep a usable layout instead of
 * throwing.
 */
package dev.sybevex.editor.minecraft;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_3518;

/**
 * Persists the fixed-size image tag's two user adjustments: vertical placement and spacing.
 *
 * <p>Changes to the file are picked up by a quarter-second poll.</p>
 */
public final class PlayerTagLayoutRuntime {
    /**
     * parse requires schemaVersion to equal this string exactly.
     */
    public static final String SCHEMA = "sybevex.player-tag-layout.v1";
    public static final float TAG_SIZE_PIXELS = 8F;

    /**
     * The limit is applied both to bytes passed to saveJson and to the file size checked in read.
     */
    private static final int MAXIMUM_BYTES = 1024;
    /**
     * parse compares the whole key set, so a missing or extra key is rejected.
     */
    private static final Set<String> FIELDS = Set.of(
        "schemaVersion", "verticalOffsetPixels", "gapPixels");
    private static final Layout DEFAULT = new Layout(0F, 1F);
    /**
     * layout() reads this without a lock; every write happens inside a synchronized method.
     */
    private static volatile Layout layout = DEFAULT;
    private static Path file;
    /**
     * -1 means no known file time; any valid time then differs, so the next poll rereads the file.
     */
    private static long modified = -1L;
    /**
     * Starts at 0, so the first tick after initialize polls at once.
     */
    private static long nextPoll;

    private PlayerTagLayoutRuntime() {
    }

    public static synchronized void initialize(Path path) {
        file = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        try {
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                layout = read(file);
            } else {
                save(DEFAULT);
            }
            modified = modifiedMillis();
        } catch (IOException | RuntimeException ignored) {
            // On any failure the default stays in use and modified becomes -1, so a later poll
            // retries reading the file if it exists.
            layout = DEFAULT; modified = -1L;
        }
    }

    public static Layout layout() { return layout; }

    public static String json() { return encode(layout); }

    public static String defaultJson() { return encode(DEFAULT); }

    public static synchronized Layout saveJson(byte[] bytes) throws IOException {
        // Size is checked before decoding; a parse or range failure throws before anything is
        // written.
        if (bytes.length > MAXIMUM_BYTES) throw new IOException("Tag layout is too large");
        return save(parse(new String(bytes, StandardCharsets.UTF_8)));
    }

    public static synchronized Layout reset() throws IOException {
        return save(DEFAULT);
    }

    /** Polls once per quarter-second so normal rendering does not perform file I/O each frame. */
    public static synchronized void onEndClientTick(class_310 minecraft) {
        // Example: a poll at 1000 ms sets nextPoll to 1250, and ticks before 1250 return
        // immediately.
        if (file == null || System.currentTimeMillis() < nextPoll) return;
        nextPoll = System.currentTimeMillis() + 250L;
        try {
            long current = modifiedMillis();
            // A missing file gives -1 and keeps the current layout; a failed read leaves modified
            // unchanged, so the next poll tries again.
            if (current >= 0 && current != modified) {
                layout = read(file);
                modified = current;
            }
        } catch (IOException | RuntimeException ignored) {}
    }

    private static Layout save(Layout next) throws IOException {
        requireInitialized();
        Files.createDirectories(file.getParent());
        // The temporary file sits in the same directory, and the move replaces the target with the
        // complete new content.
        Path temporary = Files.createTempFile(file.getParent(), "sybevex-tags-", ".json");
        try {
            Files.writeString(temporary, encode(next) + '\n', StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file no longer exists, so this only deletes
            // leftovers from a failed write or move.
            Files.deleteIfExists(temporary);
        }
        layout = next;
        // Recording the file time of this write keeps the poll from rereading the layout it just
        // saved.
        modified = modifiedMillis();
        return next;
    }

    private static Layout read(Path path) throws IOException {
        if (Files.size(path) > MAXIMUM_BYTES) throw new IOException("Tag layout is too large");
        return parse(Files.readString(path, StandardCharsets.UTF_8));
    }

    private static Layout parse(String source) {
        JsonObject value = class_3518.method_15285(source);
        // Because the key set must match exactly, all three get calls below find a value; a value
        // of the wrong JSON type throws a runtime exception.
        if (!value.keySet().equals(FIELDS)
                || !SCHEMA.equals(value.get("schemaVersion").getAsString()))
            throw new IllegalArgumentException("Expected " + SCHEMA);
        return new Layout(value.get("verticalOffsetPixels").getAsFloat(),
            value.get("gapPixels").getAsFloat());
    }

    private static String encode(Layout value) {
        JsonObject json = new JsonObject();
        json.addProperty("schemaVersion", SCHEMA);
        json.addProperty("verticalOffsetPixels", value.verticalOffsetPixels());
        json.addProperty("gapPixels", value.gapPixels());
        return json.toString();
    }

    private static long modifiedMillis() throws IOException {
        return Files.exists(file, LinkOption.NOFOLLOW_LINKS)
            ? Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis() : -1L;
    }

    private static void requireInitialized() {
        if (file == null) throw new IllegalStateException("Tag layout is not initialized");
    }

    public record Layout(float verticalOffsetPixels, float gapPixels) {
        public Layout {
            // Example: an offset of 4.5 or a NaN gap is rejected; offsets run from -4 to 4 (half
            // of TAG_SIZE_PIXELS) and gaps from 0 to 8.
            if (!Float.isFinite(verticalOffsetPixels) || verticalOffsetPixels < -TAG_SIZE_PIXELS / 2
                    || verticalOffsetPixels > TAG_SIZE_PIXELS / 2)
                throw new IllegalArgumentException("Tag vertical offset must be from -4 through 4");
            if (!Float.isFinite(gapPixels) || gapPixels < 0 || gapPixels > TAG_SIZE_PIXELS)
                throw new IllegalArgumentException("Tag gap must be from 0 through 8");
        }
    }
}
