/*
 * Writes relay payloads into a buffer and reads them back, checking that revision, byte size,
 * bytes and texture variant ids survive. It also checks that a count above MAXIMUM_ASSETS is
 * refused on read and that an upload with no assets is refused on construction.
 */
package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;

import org.junit.jupiter.api.Test;

/** The relay's upload and snapshot payloads survive the wire, and a forged count is refused. */
class SybevexTestRelayPayloadsTest {
    @Test
    void uploadAndSnapshotRoundTrip() {
        SybevexTestRelayPayloads.Asset hat = new SybevexTestRelayPayloads.Asset(new byte[] {1, 2, 3}, "red");
        SybevexTestRelayPayloads.Asset cape = new SybevexTestRelayPayloads.Asset(new byte[] {9}, "default");
        // One buffer serves both round trips: reading the upload consumes what was written, so the
        // snapshot is read back from where it was written.
        class_2540 buffer = new class_2540(Unpooled.buffer());
        new SybevexTestRelayPayloads.Upload(7L, List.of(hat, cape)).write(buffer);
        SybevexTestRelayPayloads.Upload upload = SybevexTestRelayPayloads.Upload.read(buffer);
        assertEquals(7L, upload.revision());
        // byteSize sums the assets' bytes: 3 from the hat and 1 from the cape make 4.
        assertEquals(4, upload.byteSize());
        assertArrayEquals(new byte[] {1, 2, 3}, upload.assets().getFirst().bytesUnsafe());
        assertEquals("red", upload.assets().getFirst().textureVariantId());

        UUID player = UUID.randomUUID();
        // The snapshot reuses the decoded assets, so it also checks that assets read from the wire
        // write back unchanged.
        new SybevexTestRelayPayloads.Snapshot(player, 8L, upload.assets()).write(buffer);
        SybevexTestRelayPayloads.Snapshot snapshot = SybevexTestRelayPayloads.Snapshot.read(buffer);
        assertEquals(player, snapshot.playerId());
        assertEquals(8L, snapshot.revision());
        assertEquals(List.of("red", "default"), snapshot.assets().stream()
                .map(SybevexTestRelayPayloads.Asset::textureVariantId).toList());
    }

    @Test
    void malformedPayloadsAreRefused() {
        class_2540 buffer = new class_2540(Unpooled.buffer());
        // A revision followed by a count of MAXIMUM_ASSETS + 1, with no asset data behind it; read
        // must refuse on the count.
        buffer.method_10791(3L);
        buffer.method_10804(SybevexTestRelayPayloads.MAXIMUM_ASSETS + 1);
        assertThrows(DecoderException.class, () -> SybevexTestRelayPayloads.Upload.read(buffer));
        // An upload with no assets is refused when it is built, not only when it is read.
        assertThrows(IllegalArgumentException.class, () -> new SybevexTestRelayPayloads.Upload(0L, List.of()));
    }
}
