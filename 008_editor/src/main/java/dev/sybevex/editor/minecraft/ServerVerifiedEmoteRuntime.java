/*
 * Holds the emotes the server confirmed as owned, tagged with an increasing revision, and the
 * mapping of seven wheel slots to asset ids. replaceVerified swaps in a whole validated snapshot.
 * The find overloads match candidates and assignments against that snapshot, and merge overlays
 * preferences for owned assets onto a local wheel snapshot. Preferences survive disconnect; only
 * clear drops them, and restorePreferences replaces them. Every method that reads or writes this
 * state is synchronized on the class.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalEmoteWheelStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Replaceable local emote inventory authenticated by the server. */
public final class ServerVerifiedEmoteRuntime {
    /**
     * Upper bound on snapshot size, checked by replaceVerified.
     */
    public static final int MAXIMUM_OWNED_EMOTES = 512;

    /**
     * Zero means no snapshot; each accepted snapshot must carry a larger value.
     */
    private static long revision;
    /**
     * An immutable list that is replaced as a whole, never edited in place.
     */
    private static List<OwnedEmote> owned = List.of();
    /** Wheel slot to server asset ID preferences. */
    private static final Map<Integer, String> PREFERENCES = new LinkedHashMap<>();

    private ServerVerifiedEmoteRuntime() { }

    /** Applies a newer, already authenticated server snapshot. */
    public static synchronized void replaceVerified(long verifiedRevision, List<OwnedEmote> replacement) {
        Objects.requireNonNull(replacement, "replacement");
        // Because disconnect resets the revision to zero, any positive revision is accepted after
        // it; a repeated or older one throws.
        if (verifiedRevision <= revision) throw new IllegalArgumentException("Server emote revision must increase");
        if (replacement.size() > MAXIMUM_OWNED_EMOTES) {
            throw new IllegalArgumentException("Server emote inventory exceeds its limit");
        }
        // Every item is validated and checked for a repeated asset id before any field changes, so
        // a rejected snapshot leaves the previous inventory in place.
        Set<String> assetIds = new HashSet<>();
        for (OwnedEmote item : replacement) {
            validate(item);
            if (!assetIds.add(item.assetId())) {
                throw new IllegalArgumentException("Server emote inventory contains duplicates");
            }
        }
        revision = verifiedRevision;
        owned = List.copyOf(replacement);
    }

    /** Returns the latest authenticated inventory revision. */
    public static synchronized long revision() {
        return revision;
    }

    /** Returns the current server-owned emotes as wheel candidates. */
    public static synchronized List<LocalEmoteWheelStore.Candidate> candidates() {
        // Each item is mapped through candidate, which validates it again.
        return owned.stream().map(ServerVerifiedEmoteRuntime::candidate).toList();
    }

    /** Returns owned emotes ordered from newest to oldest with authenticated publication time. */
    public static synchronized List<InventoryEmote> inventory() {
        // Newest first; equal publication times fall back to ascending asset id, which keeps the
        // order stable.
        return owned.stream()
                .sorted(Comparator.comparingLong(OwnedEmote::publishedAtEpochMillis).reversed()
                        .thenComparing(OwnedEmote::assetId))
                .map(item -> new InventoryEmote(item.assetId(), item.publishedAtEpochMillis(),
                        assignment(item)))
                .toList();
    }

    /** Returns the owned emote with the given server-assigned asset identifier. */
    public static synchronized Optional<OwnedEmote> find(String assetId) {
        // Returns the first match; replaceVerified rejects duplicate ids, so at most one can
        // match.
        return owned.stream().filter(item -> item.assetId().equals(assetId)).findFirst();
    }

    /** Returns the lowercase package SHA-256 established by the server-owned emote record. */
    public static synchronized Optional<String> contentSha256(ImportedEmote emote) {
        Objects.requireNonNull(emote, "emote");
        // Matches by instance identity, so only the exact ImportedEmote object held in the
        // inventory yields a hash.
        return owned.stream()
                .filter(item -> item.emote() == emote)
                .map(OwnedEmote::contentSha256)
                .findFirst();
    }

    /** Converts a stable server asset identifier into the wardrobe assignment it owns. */
    public static synchronized Optional<LocalEmoteWheelStore.Assignment> assignment(String assetId) {
        // A malformed id throws instead of returning empty; an unknown but well-formed id returns
        // empty.
        if (assetId == null || !assetId.matches("[0-9A-Za-z]{12}")) {
            throw new IllegalArgumentException("Server-owned emote asset ID is invalid");
        }
        return find(assetId).map(ServerVerifiedEmoteRuntime::assignment);
    }

    /** Resolves only a server-owned inventory entry; a guessed source package is not sufficient. */
    public static synchronized Optional<OwnedEmote> find(LocalEmoteWheelStore.Candidate requested) {
        Objects.requireNonNull(requested, "requested");
        // Both paths are made absolute and normalized, so relative or dotted forms of the same
        // file compare equal.
        Path source = normalize(requested.source());
        // All four must hold: the source path, a file name of asset id plus .bbmodel, the package
        // hash and the project id.
        return owned.stream()
                .filter(item -> normalize(item.emote().source()).equals(source)
                        && (item.assetId() + ".bbmodel").equals(requested.sourceFileName())
                        && item.packageHash().equals(requested.packageHash())
                        && item.emote().projectId().equals(requested.projectId()))
                .findFirst();
    }

    /** Resolves an owned wardrobe assignment without treating its serialized actor name as authority. */
    public static synchronized Optional<OwnedEmote> find(LocalEmoteWheelStore.Assignment requested) {
        Objects.requireNonNull(requested, "requested");
        // Unlike the candidate lookup, this does not compare the source path.
        return owned.stream().filter(item -> item.packageHash().equals(requested.packageHash())
                && (item.assetId() + ".bbmodel").equals(requested.sourceFileName())
                && item.emote().projectId().equals(requested.projectId())).findFirst();
    }

    public static synchronized boolean owns(LocalEmoteWheelStore.Candidate requested) {
        return find(requested).isPresent();
    }

    /** Assigns an owned emote to a slot, moving it away from any other slot. */
    public static synchronized LocalEmoteWheelStore.Snapshot assign(int slot, LocalEmoteWheelStore.Candidate requested,
                                                                LocalEmoteWheelStore.Snapshot local) {
        requireEmoteSlot(slot);
        // Only an emote matched by find(Candidate) may be assigned; anything else throws before
        // the preferences change.
        OwnedEmote item = find(requested).orElseThrow(() ->
                new IllegalArgumentException("The emote is not owned in this server session"));
        // Sybevex keeps one active wardrobe mapping per verified asset.
        PREFERENCES.entrySet().removeIf(entry -> entry.getValue().equals(item.assetId()));
        // Replaces whatever the slot held; an asset in slot 2 assigned to slot 5 leaves slot 2
        // without a preference and puts the asset in slot 5.
        PREFERENCES.put(slot, item.assetId());
        return merge(local);
    }

    public static synchronized LocalEmoteWheelStore.Snapshot clear(int slot, LocalEmoteWheelStore.Snapshot local) {
        requireEmoteSlot(slot);
        // The slot then shows whatever the local snapshot holds for it.
        PREFERENCES.remove(slot);
        return merge(local);
    }
    public static synchronized boolean assigned(int slot) {
        requireEmoteSlot(slot);
        String assetId = PREFERENCES.get(slot);
        // A preference for an asset missing from the current inventory counts as unassigned.
        return assetId != null && find(assetId).isPresent();
    }

    /** Returns the asset selected for {@code slot} in this trusted server inventory. */
    public static synchronized Optional<String> assignedAssetId(int slot) {
        requireEmoteSlot(slot);
        String assetId = PREFERENCES.get(slot);
        // Same rule as assigned: the stored id is returned only while the asset is owned.
        return assetId == null || find(assetId).isEmpty()
                ? Optional.empty() : Optional.of(assetId);
    }

    /** Overlays the server slot preferences onto a local wheel snapshot. */
    public static synchronized LocalEmoteWheelStore.Snapshot merge(LocalEmoteWheelStore.Snapshot local) {
        Objects.requireNonNull(local, "local");
        // Copied so the local snapshot's list is not changed; set relies on the list being indexed
        // by slot number, with an entry for every preferred slot.
        List<LocalEmoteWheelStore.Slot> slots = new ArrayList<>(local.slots());
        for (Map.Entry<Integer, String> assignment : PREFERENCES.entrySet()) {
            OwnedEmote item = find(assignment.getValue()).orElse(null);
            // Preferences for emotes not currently owned are kept but not shown.
            if (item != null) {
                slots.set(assignment.getKey(), new LocalEmoteWheelStore.Slot(assignment.getKey(),
                        Optional.of(assignment(item))));
            }
        }
        // Recovery state from the local snapshot passes through unchanged.
        return new LocalEmoteWheelStore.Snapshot(slots, local.stateRecovery(), local.recoveredSlots());
    }

    /** Replaces the slot preferences after validating every slot and asset identifier. */
    public static synchronized void restorePreferences(Map<Integer, String> replacement) {
        Objects.requireNonNull(replacement, "replacement");
        // Built separately, so an invalid entry throws before the current preferences are touched.
        Map<Integer, String> checked = new LinkedHashMap<>();
        Set<String> assetIds = new HashSet<>();
        for (Map.Entry<Integer, String> entry : replacement.entrySet()) {
            requireEmoteSlot(entry.getKey());
            String assetId = Objects.requireNonNull(entry.getValue(), "assetId");
            // Repeated asset ids are rejected, matching the one-slot-per-asset rule that assign
            // keeps; the ids need not be owned yet.
            if (!assetId.matches("[0-9A-Za-z]{12}") || !assetIds.add(assetId)) {
                throw new IllegalArgumentException("Server emote preferences are invalid");
            }
            checked.put(entry.getKey(), assetId);
        }
        PREFERENCES.clear();
        PREFERENCES.putAll(checked);
    }

    /** Drops the owned inventory but keeps slot preferences for a later snapshot. */
    public static synchronized void disconnect() {
        // Resetting to zero lets the next session's first snapshot pass the increasing-revision
        // check.
        revision = 0L;
        owned = List.of();
    }

    /** Drops the owned inventory and all slot preferences. */
    public static synchronized void clear() {
        disconnect();
        PREFERENCES.clear();
    }

    public static LocalEmoteWheelStore.Candidate candidate(OwnedEmote item) {
        validate(item);
        // validate has already confirmed that the source has a file name.
        String fileName = item.emote().source().getFileName().toString();
        return new LocalEmoteWheelStore.Candidate(item.emote().source(), fileName,
                item.assetId() + ".bbmodel", item.creatorName(), item.packageHash(), item.emote(),
                item.emote().actors().size() == 1);
    }

    /**
     * Builds the same values as candidate, but carries the project id where candidate carries the
     * source path, and does not validate again.
     */
    private static LocalEmoteWheelStore.Assignment assignment(OwnedEmote item) {
        return new LocalEmoteWheelStore.Assignment(item.emote().source().getFileName().toString(),
                item.assetId() + ".bbmodel", item.creatorName(), item.emote().projectId(),
                item.packageHash(), item.emote(), item.emote().actors().size() == 1);
    }

    private static void validate(OwnedEmote item) {
        Objects.requireNonNull(item, "item");
        // Requires a 12-character alphanumeric id and a 64-digit lowercase hex SHA-256 equal to
        // the package hash's hex. It also requires exactly one actor and a source file name ending
        // in .sybevex, .cosmiq or .bbmodel in any letter case.
        if (!item.assetId().matches("[0-9A-Za-z]{12}")
                || !item.contentSha256().matches("[0-9a-f]{64}")
                || !item.packageHash().hex().equals(item.contentSha256())
                || item.emote().actors().size() != 1
                || item.emote().source().getFileName() == null
                || !item.emote().source().getFileName().toString().toLowerCase(Locale.ROOT)
                        .matches(".*\\.(?:sybevex|cosmiq|bbmodel)$")) {
            throw new IllegalArgumentException("Server-owned emote was not fully validated");
        }
    }

    private static void requireEmoteSlot(int slot) {
        // Seven slots, numbered 0 to 6.
        if (slot < 0 || slot >= 7) {
            throw new IllegalArgumentException("Server emote slot is invalid");
        }
    }

    private static Path normalize(Path source) {
        return source.toAbsolutePath().normalize();
    }

    /** Immutable server-verified package reference; the server owns this identity and package hash. */
    public record OwnedEmote(String assetId, String creatorName, String contentSha256,
                             ContentHash packageHash, ImportedEmote emote,
                             long publishedAtEpochMillis) {
        /**
         * Only the creator name and publication time are checked here; the id and hash formats are
         * left to validate.
         */
        public OwnedEmote {
            Objects.requireNonNull(assetId, "assetId");
            // After stripping, the name must be 1 to 64 characters with no control characters.
            creatorName = Objects.requireNonNull(creatorName, "creatorName").strip();
            if (creatorName.isEmpty() || creatorName.length() > 64
                    || creatorName.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Server emote creator name is invalid");
            }
            Objects.requireNonNull(contentSha256, "contentSha256");
            Objects.requireNonNull(packageHash, "packageHash");
            Objects.requireNonNull(emote, "emote");
            if (publishedAtEpochMillis < 0L) {
                throw new IllegalArgumentException("Server emote publication time is invalid");
            }
        }

        public OwnedEmote(String assetId, String creatorName, String contentSha256,
                          ContentHash packageHash, ImportedEmote emote) {
            // Publication time defaults to 0.
            this(assetId, creatorName, contentSha256, packageHash, emote, 0L);
        }

        public OwnedEmote(String assetId, String contentSha256, ContentHash packageHash, ImportedEmote emote) {
            // This constructor also sets the creator name to Core.
            this(assetId, "Core", contentSha256, packageHash, emote, 0L);
        }
    }

    /** An owned emote with its publication time and wheel assignment. */
    public record InventoryEmote(String assetId, long publishedAtEpochMillis,
                                 LocalEmoteWheelStore.Assignment assignment) {
        public InventoryEmote {
            // Applies the same 12-character id format as validate and rejects negative times.
            if (assetId == null || !assetId.matches("[0-9A-Za-z]{12}") || publishedAtEpochMillis < 0L) {
                throw new IllegalArgumentException("Server emote inventory entry is invalid");
            }
            Objects.requireNonNull(assignment, "assignment");
        }
    }

}
