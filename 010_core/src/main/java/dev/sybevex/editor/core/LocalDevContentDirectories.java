/*
 * Builds the fixed dev, cosmetics, emotes and capes folder layout under a game directory and makes
 * sure each path is a real directory. The Layout returned carries the four resolved paths.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;

/** The local development content folders under {@code <game>/sybevex/dev}. */
public final class LocalDevContentDirectories {
    private LocalDevContentDirectories() {
    }

    /** Creates any missing folder; a link or a file in place of one is refused. */
    public static Layout ensure(Path gameDirectory) throws IOException {
        // Made absolute and normalized first, so the Layout paths are stable and compare equal to
        // other resolved paths.
        Path dev = Objects.requireNonNull(gameDirectory, "gameDirectory").toAbsolutePath().normalize()
                .resolve("sybevex").resolve("dev");
        Layout layout = new Layout(dev, dev.resolve("cosmetics"), dev.resolve("emotes"), dev.resolve("capes"));
        for (Path directory : new Path[] {dev, layout.cosmetics(), layout.emotes(), layout.capes()}) {
            // Each folder is checked after creation, whether it was just made or already there.
            // dev comes first, so a link there fails before its subfolders are touched.
            Files.createDirectories(directory);
            if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Development content folder is not a plain directory: " + directory);
            }
        }
        return layout;
    }

    public record Layout(Path dev, Path cosmetics, Path emotes, Path capes) {
    }
}
