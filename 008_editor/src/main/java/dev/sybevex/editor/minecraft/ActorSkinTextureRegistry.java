/*
 * Imports PNG skin files chosen for emote actors and turns them into textures that are shared,
 * reference-counted and looked up per actor slot. The assign method reads, bounds and checks a
 * file, hashes its bytes and reuses or registers one texture per distinct hash. useAccount and
 * close give textures back to textureManager once nothing refers to them. The skin method answers
 * with either that texture or the wearer's own skin, always carrying the caller's model type. The
 * mutating calls assert the render thread, and all public methods synchronize on the registry.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

/** Render-thread owner for locally selected actor skin dynamic textures. */
public final class ActorSkinTextureRegistry implements AutoCloseable {
    /**
     * Shared by every registry, so each instance gets its own prefix for the texture ids it
     * creates.
     */
    private static final AtomicInteger NEXT_REGISTRY_ID = new AtomicInteger();

    /**
     * Import ceiling of 1 MiB (1,048,576 bytes), enforced both on the reported file size and on
     * the bytes actually read.
     */
    private static final long MAXIMUM_SKIN_BYTES = 1_048_576L;
    /**
     * The eight-byte PNG file signature that every accepted file must start with.
     */
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
    };

    private final class_1060 textureManager;
    /**
     * Evaluated on each call, so the account skin follows whatever the live source reports at that
     * moment.
     */
    private final Supplier<class_8685> wearerSkin;
    private final int registryId;
    /**
     * One entry per distinct SHA-256 hex of the file bytes; actors that pick identical PNGs share
     * one entry and raise its reference count.
     */
    private final Map<String, TextureEntry> textures = new HashMap<>();
    /**
     * Keyed by actor index 1 through 16; an absent key means the actor uses the account skin.
     */
    private final Map<Integer, Assignment> assignments = new HashMap<>();
    private boolean closed;

    public ActorSkinTextureRegistry(class_310 minecraft) {
        class_310 client = Objects.requireNonNull(minecraft, "minecraft");
        this.textureManager = client.method_1531();
        // The live source yields null when client.field_1724 is null; the account lookup is the
        // fallback passed alongside it.
        this.wearerSkin = resolvedWearerSkin(() -> client.field_1724 == null
                ? null : client.field_1724.method_52814(),
                NativePlayerSkinRenderCache.createLookup(
                        client.method_53462(), true));
        this.registryId = NEXT_REGISTRY_ID.getAndIncrement();
    }

    /**
     * Wraps both suppliers so that every get reads the live skin afresh and hands it, with the
     * fallback, to PreviewMannequinSkin.wearerSource.
     */
    static Supplier<class_8685> resolvedWearerSkin(
            Supplier<class_8685> liveSkin, Supplier<class_8685> accountFallback) {
        Supplier<class_8685> checkedLiveSkin = Objects.requireNonNull(liveSkin, "liveSkin");
        Supplier<class_8685> checkedFallback =
                Objects.requireNonNull(accountFallback, "accountFallback");
        return () -> PreviewMannequinSkin.wearerSource(
                checkedLiveSkin.get(), checkedFallback);
    }

    /**
     * Every check runs before any state changes, so a rejected file leaves the actor's previous
     * assignment and all reference counts untouched.
     */
    public synchronized void assign(int actorIndex, Path selectedFile)
            throws IOException {
        RenderSystem.assertOnRenderThread();
        ensureOpen();
        validateActorIndex(actorIndex);
        Path file = validateFile(selectedFile);
        byte[] bytes = readBounded(file);
        validatePngSignature(bytes);
        validatePngDimensions(bytes);
        String hash = ContentHash.sha256(bytes).hex();
        Assignment current = assignments.get(actorIndex);
        // Same bytes as the current assignment: only the displayed file name is refreshed and the
        // reference count stays unchanged.
        if (current != null && current.hash().equals(hash)) {
            assignments.put(actorIndex, new Assignment(hash, file.getFileName().toString()));
            return;
        }
        TextureEntry entry = textures.get(hash);
        if (entry == null) {
            entry = register(hash, bytes);
            textures.put(hash, entry);
        }
        // A freshly registered entry starts at zero references, so this retain is what counts the
        // new actor; the old assignment is released only after that.
        entry.retain();
        releaseAssignment(current);
        assignments.put(actorIndex, new Assignment(hash, file.getFileName().toString()));
    }

    public synchronized void useAccount(int actorIndex) {
        RenderSystem.assertOnRenderThread();
        ensureOpen();
        validateActorIndex(actorIndex);
        releaseAssignment(assignments.remove(actorIndex));
    }

    /**
     * The returned skin always uses the given model type, whichever texture it carries.
     */
    public synchronized class_8685 skin(
            int actorIndex, class_8685.class_7920 modelType) {
        ensureOpen();
        validateActorIndex(actorIndex);
        class_8685.class_7920 checkedModel = Objects.requireNonNull(modelType, "modelType");
        Assignment assignment = assignments.get(actorIndex);
        // Without a local file, the wearer skin's fields are copied and only the model type is
        // replaced.
        if (assignment == null) {
            class_8685 source = Objects.requireNonNull(
                    wearerSkin.get(), "wearerSkin returned null");
            return new class_8685(
                    source.comp_1626(),
                    source.comp_1911(),
                    source.comp_1627(),
                    source.comp_1628(),
                    checkedModel,
                    source.comp_1630());
        }
        // A missing entry means the assignment and the texture map have fallen out of step, which
        // is reported instead of drawing a wrong texture.
        TextureEntry entry = textures.get(assignment.hash());
        if (entry == null) {
            throw new IllegalStateException("Assigned emote skin texture was released");
        }
        return new class_8685(
                entry.body(), null, null, null, checkedModel, false);
    }

    public synchronized String label(int actorIndex) {
        validateActorIndex(actorIndex);
        Assignment assignment = assignments.get(actorIndex);
        return assignment == null ? "Account" : assignment.fileName();
    }

    public synchronized boolean usesLocalSkin(int actorIndex) {
        validateActorIndex(actorIndex);
        return assignments.containsKey(actorIndex);
    }

    public synchronized class_8685 accountSkin() {
        ensureOpen();
        return Objects.requireNonNull(wearerSkin.get(), "wearerSkin returned null");
    }

    public synchronized class_8685.class_7920 accountModelType() {
        ensureOpen();
        return Objects.requireNonNull(wearerSkin.get(), "wearerSkin returned null").comp_1629();
    }

    /**
     * Decodes the bytes again and checks the real image size, because the header check alone does
     * not prove that the decoded pixels are 64 by 64.
     */
    private TextureEntry register(String hash, byte[] bytes) throws IOException {
        final class_1011 image;
        image = class_1011.method_49277(bytes);
        if (image.method_4307() != 64 || image.method_4323() != 64) {
            int width = image.method_4307();
            int height = image.method_4323();
            image.close();
            throw new IOException("Player skins must be modern 64x64 PNGs, not "
                    + width + "x" + height);
        }
        // With registryId 0 and hash h, the path is "dynamic/emote_skin_0/h", which keeps ids from
        // two registries apart.
        class_2960 textureId = SybevexResourceIds.id(
                "dynamic/emote_skin_" + registryId + "/" + hash);
        class_1043 texture;
        boolean registered = false;
        // If the texture cannot be built, the image is closed here; once the texture exists, a
        // failed registration closes the texture instead.
        try {
            texture = new NativeDynamicTexture(
                    () -> "Sybevex emote actor skin " + hash, image);
        } catch (RuntimeException | Error failure) {
            image.close();
            throw failure;
        }
        try {
            textureManager.method_4616(textureId, texture);
            registered = true;
        } finally {
            if (!registered) {
                texture.close();
            }
        }
        SybevexResourceIds.id("emote_actor_skin/" + hash);
        return new TextureEntry(textureId, textureId);
    }

    /**
     * Null is accepted so callers can pass whatever Map.remove or get returned; the texture is
     * released and unmapped only when its last reference goes.
     */
    private void releaseAssignment(Assignment assignment) {
        if (assignment == null) {
            return;
        }
        TextureEntry entry = textures.get(assignment.hash());
        if (entry != null && entry.release()) {
            textureManager.method_4615(entry.textureId());
            textures.remove(assignment.hash());
        }
    }

    /**
     * The path is made absolute and normalized first, so the link, extension and size checks all
     * apply to the same resolved path.
     */
    private static Path validateFile(Path selectedFile) throws IOException {
        Path file = Objects.requireNonNull(selectedFile, "selectedFile")
                .toAbsolutePath().normalize();
        // Symbolic links are rejected outright, and the regular-file test does not follow links
        // either.
        if (Files.isSymbolicLink(file)
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The selected skin must be a regular local file");
        }
        String name = file.getFileName() == null
                ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".png")) {
            throw new IOException("Actor skins must use the .png extension");
        }
        // Empty files are rejected along with oversized ones, although the message speaks only of
        // the limit.
        long size = Files.size(file);
        if (size <= 0 || size > MAXIMUM_SKIN_BYTES) {
            throw new IOException("Actor skin PNG exceeds the 1 MiB import limit");
        }
        return file;
    }

    /**
     * Reads at most limit plus one bytes, so a file that grew after the size check shows up as too
     * long rather than being cut off silently.
     */
    private static byte[] readBounded(Path file) throws IOException {
        final byte[] bytes;
        try (InputStream input = Files.newInputStream(
                file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            bytes = input.readNBytes(Math.toIntExact(MAXIMUM_SKIN_BYTES + 1L));
        }
        if (bytes.length == 0 || bytes.length > MAXIMUM_SKIN_BYTES) {
            throw new IOException("Actor skin PNG exceeds the 1 MiB import limit");
        }
        return bytes;
    }

    private static void validatePngSignature(byte[] bytes) throws IOException {
        if (bytes.length < PNG_SIGNATURE.length) {
            throw new IOException("Actor skin is not a PNG file");
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                throw new IOException("Actor skin is not a PNG file");
            }
        }
    }

    /**
     * A PNG's first chunk must be IHDR with a length of 13; its width sits at offset 16 and its
     * height at offset 20, and both must equal 64.
     */
    private static void validatePngDimensions(byte[] bytes) throws IOException {
        if (bytes.length < 24
                || readBigEndianInt(bytes, 8) != 13
                || bytes[12] != 'I'
                || bytes[13] != 'H'
                || bytes[14] != 'D'
                || bytes[15] != 'R'
                || readBigEndianInt(bytes, 16) != 64
                || readBigEndianInt(bytes, 20) != 64) {
            throw new IOException("Player skins must declare a 64x64 PNG IHDR");
        }
    }

    /**
     * Bytes 00 00 00 40 give (0<<24)|(0<<16)|(0<<8)|0x40 = 64; the masking stops negative Java
     * bytes from spreading their sign bits.
     */
    private static int readBigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24)
                | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    /**
     * Accepted range is 1 through 16 inclusive, so 0 and 17 both throw.
     */
    private static void validateActorIndex(int actorIndex) {
        if (actorIndex < 1 || actorIndex > 16) {
            throw new IllegalArgumentException("Actor index must be from one through sixteen");
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Actor skin registry is closed");
        }
    }

    /**
     * Idempotent; afterwards assign, useAccount, skin and the account methods throw, while label
     * and usesLocalSkin report "Account" and false because the maps are cleared.
     */
    @Override
    public synchronized void close() {
        RenderSystem.assertOnRenderThread();
        if (closed) {
            return;
        }
        for (TextureEntry entry : textures.values()) {
            textureManager.method_4615(entry.textureId());
        }
        textures.clear();
        assignments.clear();
        closed = true;
    }

    /**
     * Remembers the content hash that keys the texture map, together with the selected file's name
     * for display.
     */
    private record Assignment(String hash, String fileName) {}

    /**
     * The reference count starts at zero and is changed only by retain and release, under the
     * registry's lock.
     */
    private static final class TextureEntry {
        private final class_2960 textureId;
        private final class_2960 body;
        private int references;

        private TextureEntry(class_2960 textureId, class_2960 body) {
            this.textureId = textureId;
            this.body = body;
        }

        private class_2960 textureId() {
            return textureId;
        }

        private class_2960 body() {
            return body;
        }

        private void retain() {
            this.references++;
        }

        /**
         * Returns true only when the count reaches exactly zero; going below zero throws.
         */
        private boolean release() {
            this.references--;
            if (references < 0) {
                throw new IllegalStateException("Emote skin reference count underflow");
            }
            return references == 0;
        }
    }
}
