// Stand-in for the Flashback mod (saving a replay), written from the Sybevex mod's callers only:
// packs a finished recording's folder into a replay file, a zip archive with the replay's name as
// its comment.
package com.moulberry.flashback.record;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReplayExporter {
    private ReplayExporter() {
    }

    public static void export(Path recordingFolder, Path replayFile, String replayName) {
        try {
            Files.createDirectories(replayFile.toAbsolutePath().getParent());
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(replayFile));
                 Stream<Path> files = Files.list(recordingFolder)) {
                zip.setComment(replayName);
                for (Path file : files.sorted().toList()) {
                    zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
