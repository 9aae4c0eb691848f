/*
 * Reads and writes Tag image bytes through a SybevexProfileTagAssetCache rooted at the game
 * directory and its config folder. Each PlayerTagRuntime.Image is mapped to a ProfileTagImage key,
 * and a fresh cache object is built on every call.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;
import dev.sybevex.editor.minecraft.PlayerTagRuntime;

import java.nio.file.Path;

final class SybevexTagAssetCache {
	private SybevexTagAssetCache() {
	}

	static byte[] read(Path gameDirectory, PlayerTagRuntime.Image metadata) {
		var asset = cache(gameDirectory).read(profileImage(metadata));
		if (asset == null) {
			return null;
		}
		byte[] bytes = asset.bytes();
		// A cached entry whose length differs from the expected byteCount counts as a miss and
		// returns null.
		return bytes.length == metadata.byteCount() ? bytes : null;
	}

	static void store(Path gameDirectory, PlayerTagRuntime.Image metadata, byte[] bytes) {
		// Stores only bytes whose length and SHA-256 hex both match the metadata, so the hash key
		// always describes the stored content.
		if (bytes.length != metadata.byteCount() || !metadata.sha256().equals(ContentHash.sha256(bytes).hex())) {
			throw new IllegalArgumentException("Tag cache identity does not match the bytes");
		}
		cache(gameDirectory).store(profileImage(metadata), bytes);
	}

	private static SybevexProfileTagAssetCache cache(Path gameDirectory) {
		return new SybevexProfileTagAssetCache(gameDirectory.resolve("config"), gameDirectory);
	}

	private static SybevexSocialRuntime.ProfileTagImage profileImage(PlayerTagRuntime.Image metadata) {
		return new SybevexSocialRuntime.ProfileTagImage(metadata.sha256(), metadata.downloadPath(), metadata.frameCount(), metadata.ticksPerFrame());
	}
}
