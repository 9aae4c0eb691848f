/*
 * Keeps one registered GPU texture per tag image hash, built from a PNG sprite sheet, within a 64
 * MiB budget of decoded bytes. register checks the render thread and the remaining budget, then
 * checks that the sheet is 64 wide and 64 tall per frame. It registers a dynamic texture under a
 * "tag/<hash>" id and records the entry in BY_HASH, PlayerTagGlyphs and residentBytes. retain and
 * clear undo those same three records, so the map, the glyph set and the byte count move together.
 * The methods that read or change that state are synchronized on the class.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_377;
import net.minecraft.class_8538;

public final class PlayerTagTextureManager {
	/**
	 * Budget on the sum of decoded sheet sizes: 64 × 1024 × 1024 = 67108864 bytes.
	 */
	private static final long MAXIMUM_GPU_BYTES = 64L * 1024L * 1024L;
	private static final class_2960 TAG_FONT = SybevexResourceIds.id("tags");
	private static final Map<String, PlayerTagTexture> BY_HASH = new HashMap<>();
	/**
	 * Sum of decodedBytes over the entries in BY_HASH: register adds to it, retain subtracts
	 * dropped entries and clear resets it to zero.
	 */
	private static long residentBytes;
	private PlayerTagTextureManager() {
	}

	public static synchronized boolean ready(String sha256) {
		return BY_HASH.containsKey(sha256);
	}

	public static synchronized Integer marker(String sha256) {
		PlayerTagTexture texture = BY_HASH.get(sha256);
		return texture == null ? null : texture.marker();
	}

	public static class_2960 tagFont() {
		return TAG_FONT;
	}

	public static boolean ownsFont(class_2960 font) {
		return TAG_FONT.equals(font);
	}

	public static synchronized class_377 wrap(class_377 delegate) {
		return PlayerTagGlyphs.wrap(delegate);
	}

	public static synchronized void register(PlayerTagRuntime.Image metadata, byte[] png) throws IOException {
		// A hash that is already present returns early, so it never reserves a second marker or
		// counts its bytes twice.
		if (BY_HASH.containsKey(metadata.sha256())) {
			return;
		}
		class_310 minecraft = class_310.method_1551();
		if (!minecraft.method_18854()) {
			throw new IllegalStateException("Wrong Tag render thread");
		}
		// 16 KiB per frame matches a 64×64 frame at four bytes per pixel; for example, 8 frames
		// cost 131072 bytes. multiplyExact throws ArithmeticException instead of wrapping on
		// overflow.
		long decodedBytes = Math.multiplyExact(16L * 1024L, metadata.frameCount());
		// Comparing against the remaining headroom keeps the sum itself from overflowing, and the
		// check runs before the PNG is decoded; with 60 MiB resident, a 300-frame sheet of 4915200
		// bytes exceeds the 4194304 bytes left and is refused.
		if (decodedBytes > MAXIMUM_GPU_BYTES - residentBytes) {
			throw new IOException("Tag texture budget is full");
		}

		class_1011 image = class_1011.method_49277(png);
		// Frames are stacked vertically, so 3 frames need a 64×192 image; on mismatch the decoded
		// image is closed, since nothing else holds it yet.
		if (image.method_4307() != 64 || image.method_4323() != 64 * metadata.frameCount()) {
			image.close();
			throw new IOException("Tag sprite sheet dimensions do not match metadata");
		}

		class_2960 id = SybevexResourceIds.id("tag/" + metadata.sha256());
		class_1043 dynamic;
		try {
			dynamic = new NativeDynamicTexture(() -> "Sybevex Tag " + metadata.sha256(), image);
			minecraft.method_1531().method_4616(id, dynamic);
		} catch (RuntimeException | LinkageError failure) {
			image.close();
			throw failure;
		}

		PlayerTagTexture texture = new PlayerTagTexture(
				metadata.sha256(),
				metadata.frameCount(),
				metadata.ticksPerFrame(),
				PlayerTagGlyphs.reserveMarker(),
				decodedBytes,
				id,
				dynamic,
				class_8538.method_51643(id));
		BY_HASH.put(metadata.sha256(), texture);
		PlayerTagGlyphs.add(texture);
		residentBytes += decodedBytes;
	}

	public static synchronized void retain(Set<String> hashes) {
		class_310 minecraft = class_310.method_1551();
		if (!minecraft.method_18854()) {
			throw new IllegalStateException("Wrong Tag render thread");
		}
		// Copying into a HashSet gives fast lookups and keeps later changes to the caller's set
		// out of this pass; an empty set drops every entry.
		Set<String> required = new HashSet<>(hashes);
		Iterator<PlayerTagTexture> iterator = BY_HASH.values().iterator();
		while (iterator.hasNext()) {
			PlayerTagTexture texture = iterator.next();
			if (required.contains(texture.sha256())) {
				continue;
			}
			// Each dropped entry is released by id, removed from the glyphs and subtracted from
			// the byte count; it is then removed through the iterator so the pass over the map
			// stays valid.
			minecraft.method_1531().method_4615(texture.textureId());
			PlayerTagGlyphs.remove(texture);
			residentBytes -= texture.decodedBytes();
			iterator.remove();
		}
	}

	public static synchronized void clear() {
		class_310 minecraft = class_310.method_1551();
		// Releases every registered id before the map is emptied, since afterwards the ids are no
		// longer known here.
		BY_HASH.values().forEach(texture -> minecraft.method_1531().method_4615(texture.textureId()));
		BY_HASH.clear();
		PlayerTagGlyphs.clear();
		residentBytes = 0;
	}
}
