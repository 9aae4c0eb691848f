/*
 * Keeps an eight-slot emote wheel in memory as an immutable Snapshot and mirrors it to a JSON file
 * under the game directory. load() rebuilds the snapshot from that file, re-reading each named
 * package and keeping a slot only when the package's current content hash matches the saved one.
 * scan() and importBbmodel() turn packages in the emotes folder into Candidates. assign() and
 * clear() derive a new slot list from the current snapshot and persist it through save(). Public
 * methods synchronize on the store, so the snapshot field is only ever replaced as a whole.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The local emote wheel: eight slots, of which the first seven (0 to 6) each take one converted
 * {@code .sybevex} emote package from &lt;game&gt;/sybevex/dev/emotes. Slot choices are kept by
 * package file name and hash in config/sybevex/emote_wheel.json; a slot whose package is gone or
 * changed is emptied on load and reported in {@link Snapshot#recoveredSlots()}.
 */
public final class LocalEmoteWheelStore {
    /**
     * Snapshots always hold this many slots, but requireSlot accepts only indexes below SLOT_COUNT
     * - 1, so the last one (7) can never be assigned or cleared here.
     */
    static final int SLOT_COUNT = 8;
    /**
     * Caps how many directory entries scan() looks at, and every entry counts, not just packages.
     */
    private static final int MAXIMUM_PACKAGES = 256;

    private final Path gameDirectory;
    private final Path stateFile;
    private final EmotePackageReader reader = new EmotePackageReader();
    /**
     * Starts as eight empty slots, so snapshot() before load() returns an empty wheel rather than
     * null.
     */
    private Snapshot snapshot = Snapshot.empty(StateRecovery.NONE);

    public LocalEmoteWheelStore(Path gameDirectory) {
        // Normalizing once means stateFile and the emotes folder are always resolved from the same
        // absolute root.
        this.gameDirectory = Objects.requireNonNull(gameDirectory, "gameDirectory").toAbsolutePath().normalize();
        this.stateFile = this.gameDirectory.resolve("config").resolve("sybevex").resolve("emote_wheel.json");
    }

    /** The last loaded or saved wheel, without touching the disk. */
    public synchronized Snapshot snapshot() {
        return snapshot;
    }

    public synchronized Snapshot load() throws IOException {
        // null means no file yet, which decodes to no saved slots and gives an empty wheel with
        // nothing recovered.
        byte[] bytes = LocalStoreFiles.readIfPresent(stateFile);
        Map<Integer, SavedSlot> saved;
        try {
            saved = bytes == null ? Map.of() : decode(bytes);
        } catch (EditorImportException | RuntimeException invalid) {
            // Any decode failure, such as a non-numeric key, a slot key of 7 or more, or a bad
            // hash string, discards the whole file instead of keeping part of it; the file on disk
            // stays as it is until the next save.
            snapshot = Snapshot.empty(StateRecovery.INVALID_STATE);
            return snapshot;
        }
        List<Slot> slots = new ArrayList<>();
        List<Integer> recovered = new ArrayList<>();
        for (int index = 0; index < SLOT_COUNT; index++) {
            SavedSlot slot = saved.get(index);
            Optional<Assignment> assignment = Optional.empty();
            if (slot != null) {
                try {
                    // Each saved slot is re-read from disk so the wheel never shows a package
                    // whose bytes differ from the ones that were chosen.
                    Candidate candidate = candidate(emotesDirectory().resolve(slot.fileName()));
                    if (candidate.packageHash().equals(slot.packageHash())) {
                        assignment = Optional.of(candidate.assignment());
                    }
                } catch (EditorImportException | RuntimeException unavailable) {
                    // The package is gone or no longer reads; the slot is emptied below.
                }
                // Only slots that had a saved entry can be recovered; for example, slot 3 saved
                // with hash H whose package now hashes to H' ends up empty and is listed as 3.
                if (assignment.isEmpty()) {
                    recovered.add(index);
                }
            }
            slots.add(new Slot(index, assignment));
        }
        // load() never writes, so emptied slots stay in the file until assign() or clear() saves.
        snapshot = new Snapshot(slots, StateRecovery.NONE, recovered);
        return snapshot;
    }

    /** Reads every package of the emotes folder; unreadable ones become warnings. */
    public synchronized ScanResult scan() throws IOException, EditorImportException {
        List<Candidate> candidates = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int seen = 0;
        // The directory stream gives no order, so the cap may keep any 256 entries; the later sort
        // only orders what was read.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(emotesDirectory())) {
            for (Path path : stream) {
                if (++seen > MAXIMUM_PACKAGES) {
                    warnings.add("Only the first " + MAXIMUM_PACKAGES + " files of the emotes folder were read");
                    break;
                }
                String name = path.getFileName().toString();
                // The extension match ignores case, so "Wave.SYBEVEX" counts; links and
                // directories are skipped even when they end in .sybevex.
                if (!name.toLowerCase(Locale.ROOT).endsWith(".sybevex")
                        || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                try {
                    candidates.add(candidate(path));
                } catch (EditorImportException | RuntimeException invalid) {
                    // One bad package becomes a "name: message" warning and the rest of the folder
                    // is still read.
                    warnings.add(name + ": " + invalid.getMessage());
                }
            }
        }
        // Sorting by file name while ignoring case gives a stable listing, e.g. "alpha", "Beta",
        // "gamma".
        candidates.sort(Comparator.comparing(Candidate::fileName, String.CASE_INSENSITIVE_ORDER));
        return new ScanResult(candidates, warnings);
    }

    /** Converts a Blockbench emote into a package in the emotes folder and returns it. */
    public synchronized Candidate importBbmodel(Path source) throws IOException, EditorImportException {
        BbModelEmoteConverter.ConversionResult result =
                new BbModelEmoteConverter().convertToDirectory(source, emotesDirectory());
        // The new package is read back through candidate() so the result carries the hash read
        // from the file on disk.
        return candidate(result.packageFile());
    }

    /** Puts the candidate's package in the slot; it leaves any other slot it held. */
    public synchronized Snapshot assign(int slot, Candidate candidate) throws IOException, EditorImportException {
        requireSlot(slot);
        // The package is read again by file name rather than trusting the caller's Candidate,
        // which may come from an older scan.
        Candidate current = candidate(emotesDirectory().resolve(Objects.requireNonNull(candidate, "candidate").fileName()));
        if (!current.packageHash().equals(candidate.packageHash())) {
            throw new EditorImportException("The emote package changed since it was listed; scan again");
        }
        List<Slot> slots = new ArrayList<>(snapshot.slots());
        // A package can sit in only one slot: assigning "wave.sybevex" to slot 2 while it is in
        // slot 5 empties slot 5.
        for (int index = 0; index < slots.size(); index++) {
            Optional<Assignment> held = slots.get(index).assignment();
            if (held.isPresent() && held.get().fileName().equals(current.fileName())) {
                slots.set(index, new Slot(index, Optional.empty()));
            }
        }
        slots.set(slot, new Slot(slot, Optional.of(current.assignment())));
        // save() writes the file first and only then replaces the snapshot, so a failed write
        // leaves the in-memory wheel unchanged.
        return save(slots);
    }

    public synchronized Snapshot clear(int slot) throws IOException {
        requireSlot(slot);
        List<Slot> slots = new ArrayList<>(snapshot.slots());
        slots.set(slot, new Slot(slot, Optional.empty()));
        return save(slots);
    }

    private Snapshot save(List<Slot> slots) throws IOException {
        Map<String, Object> encoded = new LinkedHashMap<>();
        for (Slot slot : slots) {
            // Only filled slots are written, keyed by their index as a string, e.g.
            // {"slots":{"2":{"fileName":...,"packageHash":...}}}.
            slot.assignment().ifPresent(assignment -> encoded.put(Integer.toString(slot.index()),
                    ClosedJson.map("fileName", assignment.fileName(), "packageHash", assignment.packageHash().toString())));
        }
        LocalStoreFiles.writeJson(stateFile, ClosedJson.map("slots", encoded));
        // A save clears recoveredSlots, since the file now matches the wheel.
        snapshot = new Snapshot(slots, StateRecovery.NONE, List.of());
        return snapshot;
    }

    private static Map<Integer, SavedSlot> decode(byte[] bytes) throws IOException, EditorImportException {
        Map<String, Object> root = ClosedJson.object(LocalStoreFiles.readJson(bytes), "Emote wheel");
        Map<Integer, SavedSlot> saved = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ClosedJson.object(root.get("slots"), "Emote wheel slots").entrySet()) {
            // Keys must be decimal integers; "two" throws NumberFormatException, which load()
            // treats as a damaged file.
            int index = Integer.parseInt(entry.getKey());
            requireSlot(index);
            Map<String, Object> slot = ClosedJson.object(entry.getValue(), "Emote wheel slot");
            String fileName = ClosedJson.string(slot, "fileName", "Emote wheel slot");
            // The saved name is later resolved against the emotes folder, so a name with a
            // separator or a leading dot, such as "../x" or ".hidden", rejects the whole file.
            if (fileName.contains("/") || fileName.contains("\\") || fileName.startsWith(".")) {
                throw new EditorImportException("Emote wheel slot names a file outside the emotes folder");
            }
            saved.put(index, new SavedSlot(fileName,
                    ContentHash.parse(ClosedJson.string(slot, "packageHash", "Emote wheel slot"))));
        }
        return saved;
    }

    private Candidate candidate(Path file) throws EditorImportException {
        EmotePackageReader.PackageData data = reader.readPackage(file);
        ImportedEmote emote = data.emote();
        // creatorName is always empty here, and gameplayCompatible is true only when the emote has
        // exactly one actor.
        return new Candidate(file, file.getFileName().toString(), data.manifest().sourceFileName(), "",
                data.packageHash(), emote, emote.actors().size() == 1);
    }

    private Path emotesDirectory() throws IOException {
        return LocalDevContentDirectories.ensure(gameDirectory).emotes();
    }

    private static void requireSlot(int slot) {
        // Valid slots are 0 to SLOT_COUNT - 2, i.e. 0 to 6; both the check and the message derive
        // from SLOT_COUNT.
        if (slot < 0 || slot >= SLOT_COUNT - 1) {
            throw new IllegalArgumentException("Emote wheel slot must be 0 to " + (SLOT_COUNT - 2));
        }
    }

    private record SavedSlot(String fileName, ContentHash packageHash) {
    }

    /** A package that can go on the wheel. gameplayCompatible: one actor, so it can play in a world. */
    public record Candidate(Path source, String fileName, String sourceFileName, String creatorName,
            ContentHash packageHash, ImportedEmote emote, boolean gameplayCompatible) {
        public Candidate {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(fileName, "fileName");
            Objects.requireNonNull(sourceFileName, "sourceFileName");
            Objects.requireNonNull(creatorName, "creatorName");
            Objects.requireNonNull(packageHash, "packageHash");
            Objects.requireNonNull(emote, "emote");
        }

        public String projectId() {
            return emote.projectId();
        }

        /**
         * Copies every field except source, which an Assignment instead takes from its emote.
         */
        Assignment assignment() {
            return new Assignment(fileName, sourceFileName, creatorName, projectId(), packageHash, emote,
                    gameplayCompatible);
        }
    }

    /** The emote a slot holds. */
    public record Assignment(String fileName, String sourceFileName, String creatorName, String projectId,
            ContentHash packageHash, ImportedEmote emote, boolean gameplayCompatible) {
        public Assignment {
            Objects.requireNonNull(fileName, "fileName");
            Objects.requireNonNull(packageHash, "packageHash");
            Objects.requireNonNull(emote, "emote");
        }

        public Path source() {
            return emote.source();
        }
    }

    public record Slot(int index, Optional<Assignment> assignment) {
        public Slot {
            Objects.requireNonNull(assignment, "assignment");
        }

        public boolean assigned() {
            return assignment.isPresent();
        }
    }

    public record Snapshot(List<Slot> slots, StateRecovery stateRecovery, List<Integer> recoveredSlots) {
        public Snapshot {
            // List.copyOf makes the slot list immutable and rejects null elements, so callers
            // cannot change a snapshot they were given.
            slots = List.copyOf(slots);
            Objects.requireNonNull(stateRecovery, "stateRecovery");
            recoveredSlots = List.copyOf(recoveredSlots);
        }

        /**
         * Builds one empty Slot for each index 0 to 7, the shape every snapshot in this store has.
         */
        static Snapshot empty(StateRecovery recovery) {
            List<Slot> slots = new ArrayList<>();
            for (int index = 0; index < SLOT_COUNT; index++) {
                slots.add(new Slot(index, Optional.empty()));
            }
            return new Snapshot(slots, recovery, List.of());
        }

        public Slot slot(int index) {
            // Looks up by list position, which equals the slot index because this store always
            // builds its slot lists in index order.
            return slots.get(index);
        }
    }

    public record ScanResult(List<Candidate> candidates, List<String> warnings) {
        public ScanResult {
            candidates = List.copyOf(candidates);
            warnings = List.copyOf(warnings);
        }
    }

    /** INVALID_STATE: the wheel file could not be read, so every slot starts empty. */
    public enum StateRecovery {
        NONE,
        INVALID_STATE
    }
}
