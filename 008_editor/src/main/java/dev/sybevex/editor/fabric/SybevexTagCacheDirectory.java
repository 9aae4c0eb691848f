/*
 * Resolves the Tag image cache folder under a root and leaves the creation and checking of each
 * segment to SybevexRealtimeCache.directDirectory.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The Tag image cache folder, root/sybevex/cache/tags. Each segment is created on its own and must
 * be a real directory, so a symbolic link anywhere below root is refused.
 */
final class SybevexTagCacheDirectory {
	private SybevexTagCacheDirectory() {
	}

	static Path open(Path root) throws IOException {
		// toRealPath resolves links within root itself first, and it throws if root does not
		// exist.
		return SybevexRealtimeCache.directDirectory("Tag", root.toRealPath(), "sybevex", "cache", "tags");
	}
}
