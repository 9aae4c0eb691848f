/*
 * Builds and installs the theme pack zip. exportBundled writes pack.mcmeta, then every file under
 * the mod's sprite folder, which withModRoot reaches either in a folder or inside the opened jar.
 * importInto checks a chosen zip and copies it over the fixed installed name. Both methods write
 * to a temporary file next to the destination and then move it into place atomically, so a failed
 * write leaves any earlier file untouched.
 */
package dev.sybevex.editor.minecraft;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The development menu theme as a resource pack: a template holding the bundled menu sprites, and
 * the installed copy that the settings screen enables as "file/SybevexUITheme-Dev.zip".
 */
final class SybevexMenuResourcePack {
    /**
     * Every import overwrites this one name, so there is only ever a single imported theme.
     */
    static final String INSTALLED_FILE = "SybevexUITheme-Dev.zip";
    /**
     * Entries keep this path relative to the mod root, so inside the pack the sprites sit at the
     * same resource path.
     */
    private static final String SPRITES = "assets/sybevex/textures/gui/sprites/menu";
    private static final String PACK_META = "{\"pack\":{\"pack_format\":34,\"description\":\"Sybevex UI theme\"}}";

    private SybevexMenuResourcePack() {
    }

    /** Writes pack.mcmeta and every bundled menu sprite into a new zip at {@code target}. */
    static Path exportBundled(Path target) throws IOException {
        // Created in the target's own folder so that the later ATOMIC_MOVE stays within one file
        // system.
        Path temporary = Files.createTempFile(target.toAbsolutePath().getParent(), ".sybevex-theme-", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write(PACK_META.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            withModRoot(root -> {
                Path sprites = root.resolve(SPRITES);
                // A root with no sprite folder yields a pack that holds only pack.mcmeta.
                if (!Files.isDirectory(sprites)) return;
                try (Stream<Path> files = Files.walk(sprites)) {
                    // Sorting keeps the entry order the same from run to run. Folders are skipped
                    // because only regular files pass the filter.
                    for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                        // Windows-style backslash separators become forward slashes, which zip
                        // entry names use.
                        zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                        Files.copy(file, zip);
                        zip.closeEntry();
                    }
                }
            });
        } catch (IOException | RuntimeException failure) {
            // The stream has already been closed when this runs, so the half-written temporary zip
            // can be deleted before the failure is rethrown.
            Files.deleteIfExists(temporary);
            throw failure;
        }
        return Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Copies a resource pack zip with a pack.mcmeta into the resource pack folder. */
    static Path importInto(Path source, Path resourcePacks) throws IOException {
        // Opening fails with an IOException when the file is not a zip, so such files never reach
        // the copy.
        try (ZipFile zip = new ZipFile(source.toFile())) {
            if (zip.getEntry("pack.mcmeta") == null) {
                throw new IOException("The zip has no pack.mcmeta");
            }
        }
        // The folder must exist before the temporary file can be created inside it.
        Files.createDirectories(resourcePacks);
        Path target = resourcePacks.resolve(INSTALLED_FILE);
        Path temporary = Files.createTempFile(resourcePacks, ".sybevex-theme-", ".zip");
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            return Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            Files.deleteIfExists(temporary);
            throw failure;
        }
    }

    /**
     * Works like a Consumer of Path, but may throw IOException, which withModRoot passes on.
     */
    private interface RootAction {
        void accept(Path root) throws IOException;
    }

    /** Runs the action on the mod's own classes root: a folder, or the mod jar opened as a file system. */
    private static void withModRoot(RootAction action) throws IOException {
        URI location;
        try {
            location = SybevexMenuResourcePack.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        } catch (URISyntaxException | NullPointerException failure) {
            throw new IOException("The mod's bundled resources cannot be located", failure);
        }
        Path path = Path.of(location);
        // In a development run the classes root is a plain folder and is used directly.
        if (Files.isDirectory(path)) {
            action.accept(path);
            return;
        }
        // The jar file system closes when the action returns, so the action must finish with any
        // paths it got before then.
        try (FileSystem jar = FileSystems.newFileSystem(path, Map.of())) {
            action.accept(jar.getRootDirectories().iterator().next());
        }
    }
}
