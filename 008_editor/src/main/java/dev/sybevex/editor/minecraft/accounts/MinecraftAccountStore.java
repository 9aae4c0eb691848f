/*
 * Stores saved Microsoft sign-ins as a JSON file of accounts, each with a UUID, name, refresh
 * token and client id. Every public operation goes through transaction. It takes an exclusive lock
 * on a sibling lock file, reads the whole file into a fresh list, and lets a callback read or
 * change that list. For writes, it saves the list back through a temporary file before the lock is
 * released. No entries are cached between calls.
 */
package dev.sybevex.editor.minecraft.accounts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Saved Microsoft sign-ins: one refresh token per Minecraft account, kept in a JSON file. Every
 * read and write runs as a transaction under a lock file, so two game instances sharing the file
 * cannot lose a rotated token.
 */
public final class MinecraftAccountStore {
    private final Path file;

    /**
     * Package-private, so only code in this package can point a store at another file; local() is
     * the public way to get one.
     */
    MinecraftAccountStore(Path file) {
        this.file = Objects.requireNonNull(file, "file");
    }

    /** The store of this game directory, beside the other Sybevex settings. */
    public static MinecraftAccountStore local() {
        return new MinecraftAccountStore(FabricLoader.getInstance().getConfigDir()
                .resolve("sybevex").resolve("minecraft_accounts.json"));
    }

    public List<Entry> list() throws IOException {
        // List.copyOf gives an unmodifiable snapshot, and with write false nothing is saved.
        return transaction(false, List::copyOf);
    }

    /** Replaces the saved entry of the same account in place, else appends. */
    public void add(Entry entry) throws IOException {
        Objects.requireNonNull(entry, "entry");
        transaction(true, entries -> {
            int index = -1;
            // The loop runs to the end, so when the file holds duplicate UUIDs only the last match
            // is replaced.
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).uuid.equals(entry.uuid)) index = i;
            }
            if (index < 0) entries.add(entry);
            else entries.set(index, entry);
            return null;
        });
    }

    public void remove(UUID uuid) throws IOException {
        // The removeIf result is discarded, and the file is rewritten even when no entry matched.
        transaction(true, entries -> entries.removeIf(entry -> entry.uuid.equals(uuid)));
    }

    /**
     * Hands the saved entries to edit as a mutable list; with write, the list as edit left it is
     * saved once edit returns. An exception from edit leaves the file unchanged.
     */
    public synchronized <T> T transaction(boolean write, Function<List<Entry>, T> edit) throws IOException {
        // toAbsolutePath keeps getParent from returning null for a bare file name.
        Path directory = file.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        // The lock sits on a separate file, so save can replace the data file by a move while the
        // lock is still held.
        Path lockFile = directory.resolve(file.getFileName() + ".lock");
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            List<Entry> entries = read();
            T result = edit.apply(entries);
            if (write) save(entries);
            return result;
        }
    }

    private List<Entry> read() throws IOException {
        List<Entry> entries = new ArrayList<>();
        // A missing file reads as no accounts; the first write creates it.
        if (!Files.exists(file)) return entries;
        // Malformed JSON, a missing accounts array or field, a non-object element or a bad UUID
        // all raise a RuntimeException here. Each becomes one IOException, so a partial list is
        // never returned.
        try {
            JsonArray array = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("accounts");
            for (JsonElement element : array) {
                JsonObject account = element.getAsJsonObject();
                entries.add(new Entry(UUID.fromString(account.get("uuid").getAsString()),
                        account.get("name").getAsString(), account.get("refreshToken").getAsString(),
                        account.get("clientId").getAsString()));
            }
        } catch (RuntimeException invalid) {
            throw new IOException("Saved Minecraft accounts are unreadable", invalid);
        }
        return entries;
    }

    /** Written to a temporary file first and moved into place, so a crash never leaves half a file. */
    private void save(List<Entry> entries) throws IOException {
        JsonArray array = new JsonArray();
        for (Entry entry : entries) {
            JsonObject account = new JsonObject();
            account.addProperty("uuid", entry.uuid.toString());
            account.addProperty("name", entry.name);
            account.addProperty("refreshToken", entry.refreshToken);
            account.addProperty("clientId", entry.clientId);
            array.add(account);
        }
        JsonObject root = new JsonObject();
        root.add("accounts", array);
        // The temporary file sits beside the target, so the move stays within one directory.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, root.toString(), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** One saved sign-in; the refresh token replaces a password and is rotated on every use. */
    public static final class Entry {
        public final UUID uuid;
        public final String name;
        public final String refreshToken;
        public final String clientId;

        public Entry(UUID uuid, String name, String refreshToken, String clientId) {
            // All four fields are required; a null in any of them fails at construction, whether
            // the entry comes from read or from a caller.
            this.uuid = Objects.requireNonNull(uuid, "uuid");
            this.name = Objects.requireNonNull(name, "name");
            this.refreshToken = Objects.requireNonNull(refreshToken, "refreshToken");
            this.clientId = Objects.requireNonNull(clientId, "clientId");
        }
    }
}
