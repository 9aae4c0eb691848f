/*
 * Counts the bytes of emote and accessory packages saved into the current Flashback recording and
 * refuses new ones past a configured maximum. The static entry points read the recorder identity
 * and replace the Tracker whenever it changes, so each recording starts from zero. The Tracker
 * keys packages by playback id or content hash so each one is counted once. A warning notice fires
 * the first time the total passes the warning size, and a full notice the first time a package is
 * refused; each is kept in notification history and shown as a toast.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.SybevexNotificationHistory;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/** Shared one-warning Flashback cache accounting. */
final class FlashbackRecordingBudget {
    private static final long MIB = 1024L * 1024L;
    private static final class_370.class_9037 CACHE_TOAST = new class_370.class_9037();
    /**
     * Recorder identity the current tracker belongs to, compared by reference.
     */
    private static Object recorder;
    private static Tracker tracker = new Tracker();

    private FlashbackRecordingBudget() {
    }

    static synchronized boolean reserveEmote(UUID playbackId, int packageBytes) {
        return reserve(true, Objects.requireNonNull(playbackId), null, packageBytes);
    }

    static synchronized boolean reserveAccessory(ContentHash hash, int packageBytes) {
        return reserve(false, null, Objects.requireNonNull(hash), packageBytes);
    }

    static synchronized boolean containsEmote(UUID playbackId) {
        Object current = FlashbackAccess.recordingIdentity();
        // True only when a recording is running, it is the one the tracker belongs to, and the
        // playback id was reserved in it.
        return current != null && current == recorder && tracker.containsEmote(playbackId);
    }

    private static boolean reserve(boolean emote, UUID playbackId, ContentHash hash, int packageBytes) {
        Object current = FlashbackAccess.recordingIdentity();
        // With no recording running nothing is reserved and the call returns false.
        if (current == null) return false;
        if (current != recorder) {
            recorder = current;
            tracker = new Tracker();
        }
        Result result = emote
            ? tracker.reserveEmote(playbackId, packageBytes, warningBytes(), maximumBytes())
            : tracker.reserveAccessory(hash, packageBytes, warningBytes(), maximumBytes());
        if (result.notice() != Notice.NONE) show(result);
        return result.accepted();
    }

    /**
     * The settings are read on every reservation, so a changed limit applies to the next call.
     */
    private static long warningBytes() {
        return LocalClientSettingsRuntime.flashbackCacheWarningMiB() * MIB;
    }

    private static long maximumBytes() {
        return LocalClientSettingsRuntime.flashbackCacheMaximumMiB() * MIB;
    }

    /**
     * Builds the detail line from the snapshot and adds a not-saved sentence for the full notice.
     * It then records the notice in history and shows it through class_370 with the shared
     * CACHE_TOAST id.
     */
    private static void show(Result result) {
        Snapshot saved = result.snapshot();
        String detail = saved.accessories() + " accessories + " + saved.emotes() + " emotes saved ("
            + formatMiB(saved.bytes()) + " / " + LocalClientSettingsRuntime.flashbackCacheMaximumMiB() + " MiB).";
        if (result.notice() == Notice.MAXIMUM) detail += " New Sybevex data was not saved.";
        String title = result.notice() == Notice.MAXIMUM
            ? "Sybevex Flashback cache full" : "Sybevex Flashback cache warning";
        SybevexNotificationHistory.record(title, detail);
        var minecraft = class_310.method_1551();
        class_370.method_1990(minecraft.method_1566(), CACHE_TOAST, class_2561.method_43470(title),
            class_2561.method_43470(detail));
    }

    /**
     * Shows a notice with fixed numbers (384 MiB, 14 accessories, 6 emotes), marked accepted for
     * every notice except MAXIMUM.
     */
    static void showPreview(Notice notice) {
        show(new Result(notice != Notice.MAXIMUM, notice, new Snapshot(384L * MIB, 14, 6)));
    }

    private static String formatMiB(long bytes) {
        return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0D);
    }

    enum Notice {
        NONE,
        WARNING,
        MAXIMUM
    }

    record Snapshot(long bytes, int accessories, int emotes) {}

    record Result(boolean accepted, Notice notice, Snapshot snapshot) {}

    /**
     * Byte total and per-key sizes for one recording; warned and maximumWarned make each notice
     * fire at most once per tracker.
     */
    static final class Tracker {
        private final Map<UUID, Integer> emotes = new LinkedHashMap<>();
        private final Map<ContentHash, Integer> accessories = new LinkedHashMap<>();
        private long bytes;
        private boolean warned;
        private boolean maximumWarned;

        Result reserveEmote(UUID playbackId, int packageBytes, long warning, long maximum) {
            return reserve(emotes, playbackId, packageBytes, warning, maximum);
        }

        Result reserveAccessory(ContentHash hash, int packageBytes, long warning, long maximum) {
            return reserve(accessories, hash, packageBytes, warning, maximum);
        }

        boolean containsEmote(UUID playbackId) {
            return emotes.containsKey(playbackId);
        }

        /**
         * Reserving a key a second time costs nothing if the length matches and throws if it
         * differs, and a refusal leaves the totals unchanged. Example: with 90 MiB saved and a 100
         * MiB maximum, a 20 MiB package is refused. A 5 MiB package is accepted and brings the
         * total to 95 MiB, which raises the warning if the threshold is 80 MiB and it has not
         * fired yet.
         */
        private <T> Result reserve(Map<T, Integer> saved, T key, int packageBytes, long warning, long maximum) {
            Objects.requireNonNull(key, "key");
            if (packageBytes <= 0 || warning <= 0 || maximum <= 0)
                throw new IllegalArgumentException("Flashback cache accounting is invalid");
            Integer previous = saved.get(key);
            if (previous != null) {
                if (previous != packageBytes)
                    throw new IllegalArgumentException("Flashback package length changed");
                return result(true, warning);
            }
            // The first check keeps bytes plus packageBytes from overflowing before it is compared
            // with maximum.
            if (bytes > Long.MAX_VALUE - packageBytes || bytes + packageBytes > maximum) {
                Notice notice = maximumWarned ? Notice.NONE : Notice.MAXIMUM;
                maximumWarned = true;
                return new Result(false, notice, snapshot());
            }
            saved.put(key, packageBytes);
            bytes += packageBytes;
            return result(true, warning);
        }

        private Result result(boolean accepted, long warning) {
            // The warning fires once, on the first result whose total exceeds the threshold,
            // including repeats of keys already saved.
            Notice notice = !warned && bytes > warning ? Notice.WARNING : Notice.NONE;
            warned |= notice == Notice.WARNING;
            return new Result(accepted, notice, snapshot());
        }

        private Snapshot snapshot() {
            return new Snapshot(bytes, accessories.size(), emotes.size());
        }
    }
}
