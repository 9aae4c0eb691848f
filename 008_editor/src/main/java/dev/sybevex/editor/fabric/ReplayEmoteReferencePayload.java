/*
 * Announces replay emotes by content hash, package size and asset id instead of embedding the
 * package bytes, which keeps the wire cap at 8 KiB. The constructor copies the list and requires
 * at most 16 references, unique player and playback pairs, and exactly one item unless the flag is
 * reset. read decodes the fields in write's order and turns any runtime failure into a
 * DecoderException, including hash parsing, Reference validation and the constructor checks.
 * Registration happens at most once per class, guarded the same way as the embedding payload.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.SybevexResourceIds;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Flashback emote payload that refers to packages by hash instead of embedding them. */
public record ReplayEmoteReferencePayload(boolean reset, List<Reference> references) implements class_8710 {
	/**
	 * Sixteen references, each with two UUIDs, a 64-character hex string, a size and a
	 * 12-character id, fit well within 8 KiB.
	 */
	public static final int MAXIMUM_WIRE_BYTES = 8 * 1024;

	public static final class_8710.class_9154<ReplayEmoteReferencePayload> TYPE = new class_8710.class_9154<>(
			SybevexResourceIds.id("flashback_emote_refs_v1")
	);
	public static final class_9139<class_9129, ReplayEmoteReferencePayload> CODEC = class_9139.method_56438(
			ReplayEmoteReferencePayload::write,
			ReplayEmoteReferencePayload::read
	);

	private static boolean registered;

	public ReplayEmoteReferencePayload {
		references = List.copyOf(Objects.requireNonNull(references, "references"));
		if (references.size() > ReplayEmotePayload.MAXIMUM_STATES) {
			throw new IllegalArgumentException("Replay emote reference count is invalid");
		}
		// add returns false on a repeated key, so anyMatch stops at the first duplicate pair. One
		// player may still hold several references as long as their playback ids differ.
		Set<PlaybackKey> keys = new LinkedHashSet<>();
		if (references.stream().anyMatch(reference -> !keys.add(reference.key()))) {
			throw new IllegalArgumentException("Replay emote references must be unique");
		}
		if (!reset && references.size() != 1) {
			throw new IllegalArgumentException("A replay emote reference event must contain one item");
		}
	}

	@Override
	public class_8710.class_9154<ReplayEmoteReferencePayload> method_56479() {
		return TYPE;
	}

	public static synchronized void registerType() {
		// Guarded by the synchronized method, so the codec is registered at most once.
		if (registered) {
			return;
		}
		NativePayloadRegistry.register(
				PayloadTypeRegistry.playS2C(),
				TYPE,
				CODEC,
				MAXIMUM_WIRE_BYTES
		);
		registered = true;
	}

	private void write(class_9129 buffer) {
		buffer.method_52964(reset);
		buffer.method_10804(references.size());
		for (Reference reference : references) {
			buffer.method_10797(reference.playerId());
			buffer.method_10797(reference.playbackId());
			// Only the hex digest goes on the wire, and read prepends "sha256:" before parsing it.
			buffer.method_10788(reference.hash().hex(), 64);
			buffer.method_10804(reference.packageBytes());
			// The cap of 12 matches the twelve-character pattern that Reference enforces.
			buffer.method_10788(reference.assetId(), 12);
		}
	}

	private static ReplayEmoteReferencePayload read(class_9129 buffer) {
		try {
			boolean reset = buffer.readBoolean();
			int count = buffer.method_10816();
			// The same count rules as the constructor, checked before any reference is read so
			// that allocation stays small.
			if (count < 0 || count > ReplayEmotePayload.MAXIMUM_STATES || (!reset && count != 1)) {
				throw new DecoderException("Replay emote reference count is invalid");
			}
			List<Reference> references = new ArrayList<>(count);
			for (int index = 0; index < count; index++) {
				// Constructor arguments are evaluated left to right, so the buffer is read in
				// exactly write's field order.
				references.add(new Reference(
						buffer.method_10790(),
						buffer.method_10790(),
						ContentHash.parse("sha256:" + buffer.method_10800(64)),
						buffer.method_10816(),
						buffer.method_10800(12)
				));
			}
			return new ReplayEmoteReferencePayload(reset, references);
		} catch (DecoderException exception) {
			// Rethrown as-is so that the count error is not wrapped a second time.
			throw exception;
		} catch (RuntimeException exception) {
			// Covers hash parse errors, Reference validation and the payload constructor's
			// duplicate and count checks.
			throw new DecoderException("Replay emote references are invalid", exception);
		}
	}

	public record Reference(
			UUID playerId,
			UUID playbackId,
			ContentHash hash,
			int packageBytes,
			String assetId
	) {
		public Reference {
			Objects.requireNonNull(playerId, "playerId");
			Objects.requireNonNull(playbackId, "playbackId");
			Objects.requireNonNull(hash, "hash");
			// Sizes must lie between 18 and 524288000 bytes (500 MiB). The asset id is tested for
			// null before matches is called, and it must be exactly twelve ASCII letters or
			// digits.
			if (packageBytes < 18
					|| packageBytes > 524288000
					|| assetId == null
					|| !assetId.matches("[0-9A-Za-z]{12}")) {
				throw new IllegalArgumentException("Replay emote reference is invalid");
			}
		}

		/**
		 * Only the two UUIDs form the key, so two references to one playback conflict even if
		 * their hashes or sizes differ.
		 */
		PlaybackKey key() {
			return new PlaybackKey(playerId, playbackId);
		}
	}

	/**
	 * Record equality over both UUIDs gives the set in the constructor its duplicate test.
	 */
	record PlaybackKey(UUID playerId, UUID playbackId) {
		PlaybackKey {
			Objects.requireNonNull(playerId, "playerId");
			Objects.requireNonNull(playbackId, "playbackId");
		}
	}
}
