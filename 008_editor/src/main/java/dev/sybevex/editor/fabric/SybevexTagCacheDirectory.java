package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * The Tag image cache folder, root/sybevex/cache/tags. Each segment is created on its own and must
 * be a real directory, so a symbolic link anywhere below root is refused.
 */
final class SybevexTagCacheDirectory {
	private SybevexTagCacheDirectory() {
	}

	static Path open(Path root) throws IOException {
		Path parent = root.toRealPath();
		for (String name : new String[] {"sybevex", "cache", "tags"}) {
			Path child = parent.resolve(name);
			try {
				Files.createDirectory(child);
			} catch (FileAlreadyExistsException ignored) {
			}
			if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException("Unsafe Tag cache directory");
			}
			parent = child.toRealPath();
		}
		return parent;
	}
}
