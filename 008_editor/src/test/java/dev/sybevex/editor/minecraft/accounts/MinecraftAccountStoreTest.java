/*
 * Exercises MinecraftAccountStore against a JSON file in a temporary folder. Entries saved by one
 * store are read back by a fresh instance, and adding an entry whose uuid is already present
 * replaces it in its original position. Removal persists too. transaction hands a lambda the
 * mutable entry list, and its flag and whether the lambda finishes decide if the change is
 * written.
 */
package dev.sybevex.editor.minecraft.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftAccountStoreTest {
    private static final UUID FIRST = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
    private static final UUID SECOND = UUID.fromString("11111111-2222-3333-4444-555555555555");

    @Test
    void savedAccountsLoadInAnotherStoreAndAddingAgainReplacesInPlace(@TempDir Path directory) throws Exception {
        // The config subfolder is not created by the test, so the store has to write into a folder
        // that does not exist yet.
        Path file = directory.resolve("config").resolve("accounts.json");
        MinecraftAccountStore store = new MinecraftAccountStore(file);
        store.add(new MinecraftAccountStore.Entry(FIRST, "Alex", "refresh-1", "client"));
        store.add(new MinecraftAccountStore.Entry(SECOND, "Steve", "refresh-2", "client"));
        // Same uuid as the first entry: it stays first in the list and takes the newer token
        // refresh-3.
        store.add(new MinecraftAccountStore.Entry(FIRST, "Alex", "refresh-3", "client"));

        List<MinecraftAccountStore.Entry> loaded = new MinecraftAccountStore(file).list();
        assertEquals(List.of(FIRST, SECOND), loaded.stream().map(entry -> entry.uuid).toList());
        assertEquals("refresh-3", loaded.getFirst().refreshToken);

        store.remove(FIRST);
        assertEquals(List.of("Steve"), new MinecraftAccountStore(file).list().stream().map(entry -> entry.name).toList());
    }

    @Test
    void onlyWritingTransactionsThatFinishAreSaved(@TempDir Path directory) throws Exception {
        Path file = directory.resolve("accounts.json");
        MinecraftAccountStore store = new MinecraftAccountStore(file);
        store.add(new MinecraftAccountStore.Entry(FIRST, "Alex", "refresh-1", "client"));

        // A non-writing transaction: the added Steve entry is never saved, as the single remaining
        // entry later shows.
        store.transaction(false, entries -> entries.add(new MinecraftAccountStore.Entry(SECOND, "Steve", "r", "c")));
        // The lambda clears the list and then throws; the exception reaches the caller and the
        // cleared list is not saved.
        assertThrows(IllegalStateException.class, () -> store.transaction(true, entries -> {
            entries.clear();
            throw new IllegalStateException("This account was removed. Add it again.");
        }));
        store.transaction(true, entries -> entries.set(0, new MinecraftAccountStore.Entry(FIRST, "Alex", "rotated", "client")));

        // Only the rotated token survives: the first transaction did not write and the second one
        // failed.
        assertEquals(List.of("rotated"), store.list().stream().map(entry -> entry.refreshToken).toList());
        // A uuid that does not parse makes list fail with IOException instead of skipping the
        // entry.
        Files.writeString(file, "{\"accounts\":[{\"uuid\":\"not a uuid\"}]}");
        assertThrows(java.io.IOException.class, store::list);
    }
}
