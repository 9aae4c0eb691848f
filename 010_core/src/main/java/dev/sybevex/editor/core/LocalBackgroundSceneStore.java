/*
 * Keeps one chosen background scene path per menu page in a properties file. Every public call
 * rereads the whole file through read(), and save and clear write the full set back through
 * write(), so each change is a read-modify-write cycle. The methods are synchronized on the store,
 * so two such cycles in one process never interleave.
 */
package dev.sybevex.editor.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

/**
 * The background scene chosen for each menu page, kept as page key = source path in a properties
 * file (config/sybevex/sybevex_background_scenes.properties). A damaged file reads as no choices.
 */
public final class LocalBackgroundSceneStore {
    /**
     * Made absolute and normalized once, so every read and write targets the same file whatever
     * the working directory becomes later.
     */
    private final Path file;

    public LocalBackgroundSceneStore(Path file) {
        this.file = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
    }

    public synchronized Optional<Path> load(Page page) throws IOException {
        String value = read().getProperty(Objects.requireNonNull(page, "page").key());
        // A missing key and a blank value both mean the page has no choice.
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Path.of(value));
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    public synchronized void save(Page page, Path source) throws IOException {
        Properties properties = read();
        properties.setProperty(Objects.requireNonNull(page, "page").key(),
                Objects.requireNonNull(source, "source").toAbsolutePath().normalize().toString());
        write(properties);
    }

    public synchronized void clear(Page page) throws IOException {
        Properties properties = read();
        // The file is rewritten only when the key was actually present, so clearing a page with no
        // choice leaves the file untouched.
        if (properties.remove(Objects.requireNonNull(page, "page").key()) != null) {
            write(properties);
        }
    }

    private Properties read() throws IOException {
        Properties properties = new Properties();
        byte[] bytes = LocalStoreFiles.readIfPresent(file);
        if (bytes == null) {
            return properties;
        }
        try {
            properties.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException damaged) {
            return new Properties();
        }
        return properties;
    }

    private void write(Properties properties) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        properties.store(output, "Sybevex background scenes");
        // Properties.store writes ISO-8859-1 with escapes, which the UTF-8 read above accepts.
        JsonText.writeAtomically(file, output.toByteArray());
    }

    /** The menu pages that can show a background scene; next() cycles through them. */
    public enum Page {
        WARDROBE("wardrobe"),
        SETTINGS("settings");

        private final String key;

        Page(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        public Page next() {
            Page[] pages = values();
            // Wraps at the end: WARDROBE gives SETTINGS, and SETTINGS gives WARDROBE again.
            return pages[(ordinal() + 1) % pages.length];
        }
    }
}
