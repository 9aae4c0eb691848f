/*
 * Keeps decoded 64 by 64 icons as textures keyed by address or any other object, and fetches them
 * for one active address from the saved server list or a live request. request picks the address
 * and tries the saved icon, otherwise startPing hands the pinger callbacks that hop through
 * minecraft.execute, while tick drives the pinger and enforces a six-second deadline. A generation
 * counter shared by startPing, cancelPending and close turns stale callbacks into no-ops.
 * Residents live in an access-ordered map trimmed to maximumResidents, and replaced, evicted and
 * remaining textures are closed, the last only by close.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGuiTextureBlit;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_641;
import net.minecraft.class_642;
import net.minecraft.class_644;

/** Bounded client residency for Sybevex's 64-pixel server-assigned identity icons. */
final class SybevexServerIconTextureCache implements AutoCloseable {
    static final int SOURCE_SIZE = 64;
    static final int SOURCE_RADIUS = 16;
    /**
     * Byte ceiling on an encoded icon, checked in both install and decode before any decoding.
     */
    static final int MAXIMUM_ICON_BYTES = 24 * 1024;
    private static final int MAXIMUM_RESIDENTS = 8;
    /**
     * Six seconds in nanoseconds; tick forces finishPing once this much time has passed since
     * startPing.
     */
    private static final long PING_TIMEOUT_NANOS = 6_000_000_000L;

    private final class_310 minecraft;
    private final int maximumResidents;
    private final class_644 pinger = new class_644();
    /**
     * The true access-order flag makes iteration start at the least recently put or got entry,
     * which evictToBounds removes first; containsKey does not change the order.
     */
    private final Map<Object, class_1043> residents = new LinkedHashMap<>(16, 0.75F, true);
    private String activeAddress;
    private String pendingAddress;
    private class_642 pendingServer;
    private long pendingDeadlineNanos;
    /**
     * Bumped by cancelPending and by startPing; a callback acts only while its captured value
     * still equals this.
     */
    private long generation;
    private boolean closed;

    SybevexServerIconTextureCache(class_310 minecraft) {
        this(minecraft, MAXIMUM_RESIDENTS);
    }

    SybevexServerIconTextureCache(class_310 minecraft, int maximumResidents) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.maximumResidents = maximumResidents;
    }

    void request(String serverAddress) {
        // Repeating the active address is a no-op; a new address, including null, cancels any
        // pending request first.
        if (closed || Objects.equals(activeAddress, serverAddress)) {
            return;
        }
        activeAddress = serverAddress;
        cancelPending();
        // A null address just stops; an address already resident needs no fetch.
        if (serverAddress == null || residents.containsKey(serverAddress)) {
            return;
        }
        byte[] savedIcon = savedServerIcon(serverAddress);
        // A saved icon that installs ends the request; a missing or rejected one falls through to
        // a live request.
        if (install(serverAddress, savedIcon)) {
            return;
        }
        startPing(serverAddress);
    }

    void tick() {
        if (closed) {
            return;
        }
        pinger.method_3000();
        // Checked after method_3000 runs; once the deadline passes, finishPing uses the current
        // generation and installs whatever icon the pending server holds.
        if (pendingAddress != null && System.nanoTime() >= pendingDeadlineNanos) {
            finishPing(generation, pendingAddress);
        }
    }

    boolean hasIcon(Object key) {
        return !closed && key != null && residents.containsKey(key);
    }

    boolean render(class_332 graphics, Object key, int left, int top, int right, int bottom) {
        if (closed || key == null) {
            return false;
        }
        // get marks the entry as recently used; the UV range 0.0078125 to 0.9921875 is 0.5/64 to
        // 63.5/64, so edge sampling starts and ends at edge texel centres.
        class_1043 texture = residents.get(key);
        if (texture == null) {
            return false;
        }
        // The transparent frame supplies antialiased corner coverage. Sampling can and must stay filtered.
        NativeGuiTextureBlit.blit(graphics, texture.method_4624(), NativeTextureFilter.LINEAR, left, top,
                right, bottom, 0.0078125F, 0.9921875F, 0.0078125F, 0.9921875F);
        return true;
    }

    private byte[] savedServerIcon(String serverAddress) {
        try {
            // Reads the stored server list fresh on each call; any RuntimeException becomes null,
            // which install rejects.
            class_641 servers = new class_641(minecraft);
            servers.method_2981();
            class_642 saved = servers.method_44295(serverAddress);
            return saved == null ? null : saved.method_49306();
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private void startPing(String serverAddress) {
        pendingAddress = serverAddress;
        pendingServer = new class_642("Sybevex Friend server", serverAddress,
                class_642.class_8678.field_45611);
        pendingDeadlineNanos = System.nanoTime() + PING_TIMEOUT_NANOS;
        // The pre-increment captures the new generation for both callbacks; the first schedules
        // capturePingIcon and the second finishPing, each through minecraft.execute.
        long requestGeneration = ++generation;
        try {
            pinger.method_3003(pendingServer, () -> minecraft.execute(() ->
                            capturePingIcon(requestGeneration, serverAddress)),
                    () -> minecraft.execute(() -> finishPing(requestGeneration, serverAddress)));
        } catch (IOException unavailable) {
            // If method_3003 throws, finishPing runs at once and clears the pending state.
            finishPing(requestGeneration, serverAddress);
        }
    }

    private void capturePingIcon(long requestGeneration, String serverAddress) {
        if (!currentPing(requestGeneration, serverAddress)) {
            return;
        }
        // Installs without clearing the pending state, so finishPing can later install the icon
        // again from the same server.
        install(serverAddress, pendingServer.method_49306());
    }

    private void finishPing(long requestGeneration, String serverAddress) {
        if (!currentPing(requestGeneration, serverAddress)) {
            return;
        }
        install(serverAddress, pendingServer.method_49306());
        // Clearing pendingAddress stops tick from calling finishPing again.
        pendingAddress = null;
        pendingServer = null;
        pendingDeadlineNanos = 0L;
        pinger.method_3004();
    }

    private boolean currentPing(long requestGeneration, String serverAddress) {
        // A close, a later request or a different address each make at least one of these checks
        // fail.
        return !closed && requestGeneration == generation && Objects.equals(pendingAddress, serverAddress)
                && pendingServer != null;
    }

    boolean install(Object key, byte[] png) {
        // Null, empty or over-budget data returns false without decoding, which lets request fall
        // back to a live request.
        if (png == null || png.length == 0 || png.length > MAXIMUM_ICON_BYTES) {
            return false;
        }
        class_1011 image = null;
        try {
            image = decode(png);
            class_1043 texture = new NativeDynamicTexture(() -> "Sybevex local server icon", image);
            // The texture now owns the image, so clearing the local keeps finally from closing it;
            // if decode succeeds but the texture constructor throws, finally closes the image
            // instead.
            image = null;
            // Putting an existing key replaces and closes its old texture before eviction runs.
            class_1043 replaced = residents.put(key, texture);
            if (replaced != null) {
                replaced.close();
            }
            evictToBounds();
            return true;
        } catch (IOException | RuntimeException invalid) {
            return false;
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    static class_1011 decode(byte[] png) throws IOException {
        if (png == null || png.length == 0 || png.length > MAXIMUM_ICON_BYTES) {
            throw new IOException("Server icon exceeds its byte budget");
        }
        class_1011 image = class_1011.method_49277(png);
        // Only exactly 64 by 64 is accepted; the image is closed before throwing so it is not left
        // open.
        if (image.method_4307() != SOURCE_SIZE || image.method_4323() != SOURCE_SIZE) {
            image.close();
            throw new IOException("Server icon must be exactly 64 by 64 pixels");
        }
        for (int y = 0; y < SOURCE_SIZE; y++) {
            for (int x = 0; x < SOURCE_SIZE; x++) {
                int coverage = roundedCoverage(x, y);
                if (coverage != 255) {
                    int color = NativePixels.get(image, x, y);
                    // Alpha is scaled by coverage with rounding: alpha 255 at coverage 128 gives
                    // (32640 + 127) / 255 = 128.
                    int alpha = ((color >>> 24) * coverage + 127) / 255;
                    NativePixels.set(image, x, y, (alpha << 24) | (color & 0x00FF_FFFF));
                }
            }
        }
        return image;
    }

    /** Returns 4x4 supersampled circular coverage inside the corner squares and full coverage elsewhere. */
    static int roundedCoverage(int x, int y) {
        // Pixels in the middle band of either axis, 16 through 47, are fully covered, so only the
        // four 16 by 16 corner squares are sampled.
        if ((x >= SOURCE_RADIUS && x < SOURCE_SIZE - SOURCE_RADIUS)
                || (y >= SOURCE_RADIUS && y < SOURCE_SIZE - SOURCE_RADIUS)) {
            return 255;
        }
        int inside = 0;
        int samples = 4;
        for (int sampleY = 0; sampleY < samples; sampleY++) {
            for (int sampleX = 0; sampleX < samples; sampleX++) {
                double pointX = x + (sampleX + 0.5) / samples;
                double pointY = y + (sampleY + 0.5) / samples;
                // Each sample is measured against its corner's circle centre, at 16 or 48 on each
                // axis, with radius 16.
                double centerX = pointX < SOURCE_RADIUS
                        ? SOURCE_RADIUS : SOURCE_SIZE - SOURCE_RADIUS;
                double centerY = pointY < SOURCE_RADIUS
                        ? SOURCE_RADIUS : SOURCE_SIZE - SOURCE_RADIUS;
                double dx = pointX - centerX;
                double dy = pointY - centerY;
                if (dx * dx + dy * dy <= SOURCE_RADIUS * SOURCE_RADIUS) {
                    inside++;
                }
            }
        }
        // Rounds inside/16 onto 0..255: pixel (0,0) has no sample inside and gets 0, pixel (15,15)
        // has all 16 and gets 255, and 8 samples give (2040 + 8) / 16 = 128.
        return (inside * 255 + (samples * samples / 2)) / (samples * samples);
    }

    private void evictToBounds() {
        Iterator<Map.Entry<Object, class_1043>> entries = residents.entrySet().iterator();
        // Removes least recently used entries until the size fits, closing each texture; with a
        // zero or negative bound every entry is removed.
        while (residents.size() > maximumResidents && entries.hasNext()) {
            Map.Entry<Object, class_1043> eldest = entries.next();
            entries.remove();
            eldest.getValue().close();
        }
    }

    private void cancelPending() {
        // Bumping the generation turns any callback still queued for the old request into a no-op.
        generation++;
        pinger.method_3004();
        pendingAddress = null;
        pendingServer = null;
        pendingDeadlineNanos = 0L;
    }

    @Override
    public void close() {
        // Repeated close is a no-op; afterwards request, tick, hasIcon and render return early or
        // false.
        if (closed) {
            return;
        }
        closed = true;
        activeAddress = null;
        cancelPending();
        residents.values().forEach(class_1043::close);
        residents.clear();
    }
}
