/*
 * Loads and saves the client settings as versioned JSON. load() reads the bytes and decode() pulls
 * each section.field through a Reader, which substitutes defaults for absent values and records
 * that it did so. The nested records and the Snapshot constructor then range-check everything, and
 * any parse or check failure turns into the defaults marked INVALID_STATE. save() builds a
 * Snapshot first, so invalid arguments throw before encode() turns it into the nested map that
 * LocalStoreFiles writes. encode and decode must agree on every section and field name.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The client settings file (config/sybevex/sybevex.json): camera, animation timing, emote
 * presentation, audience and compatibility values. Reads never throw for a damaged file; they
 * return the defaults flagged {@link Recovery#INVALID_STATE} and leave the file untouched until
 * the next save. Saves replace the file atomically.
 */
public final class LocalClientSettingsStore {
    /**
     * Written as the top-level version. decode treats an absent version as 0, an older one as an
     * upgrade and a larger one as unreadable.
     */
    static final int FORMAT_VERSION = 1;

    private final Path file;

    public LocalClientSettingsStore(Path file) {
        this.file = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
    }

    /**
     * A missing file gives the defaults. A file of an older version, or one missing some values,
     * is read with defaults for the missing values and reports {@link Migration#UPGRADED}.
     */
    public Snapshot load() throws IOException {
        // A failure to read the bytes propagates as IOException; only failures in parsing or
        // validating the content fall back to the defaults below.
        byte[] bytes = LocalStoreFiles.readIfPresent(file);
        if (bytes == null) {
            return Snapshot.defaults();
        }
        try {
            Map<String, Object> root = ClosedJson.object(LocalStoreFiles.readJson(bytes), "Client settings");
            return decode(root);
        } catch (EditorImportException | RuntimeException invalid) {
            // A wrong type, an out-of-range number, an unknown audience or perspective key, or a
            // newer version all end here. Record checks throw IllegalArgumentException and Reader
            // throws EditorImportException, and this catch takes both.
            Snapshot defaults = Snapshot.defaults();
            return defaults.with(Migration.NONE, Recovery.INVALID_STATE);
        }
    }

    /**
     * Takes every setting as a separate argument, in the Snapshot's order without the two status
     * flags, and returns exactly what was written.
     */
    public Snapshot save(
            double femaleGenderEmotePhysicsIntensity,
            CameraSettings cameraSettings,
            long animationFadeMillis,
            long animationStateDelayMillis,
            long fallDelayMillis,
            PlayerPreviewTurnSettings playerPreviewTurnSettings,
            EmoteActionbarSettings emoteActionbarSettings,
            SybevexVisibilitySettings sybevexVisibilitySettings,
            EmotePerspective emotePerspective,
            boolean accessoryWarpedEmotesEnabled,
            int emotePlayerWarpingMultiplier,
            int emoteAccessoryWarpingMultiplier,
            int emoteMorphWarpingMultiplier,
            boolean flashbackSybevexRenderingEnabled,
            boolean showOwnNameTagEnabled,
            int flashbackCacheWarningMiB,
            int flashbackCacheMaximumMiB
    ) throws IOException {
        // The record validates every value before anything is written.
        Snapshot snapshot = new Snapshot(femaleGenderEmotePhysicsIntensity, cameraSettings,
                animationFadeMillis, animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings,
                emoteActionbarSettings, sybevexVisibilitySettings, emotePerspective,
                accessoryWarpedEmotesEnabled, emotePlayerWarpingMultiplier, emoteAccessoryWarpingMultiplier,
                emoteMorphWarpingMultiplier, flashbackSybevexRenderingEnabled, showOwnNameTagEnabled,
                flashbackCacheWarningMiB, flashbackCacheMaximumMiB, Migration.NONE, Recovery.NONE);
        // Because the snapshot is built first, nothing is written when a value is invalid. The
        // returned snapshot always carries Migration.NONE and Recovery.NONE.
        LocalStoreFiles.writeJson(file, encode(snapshot));
        return snapshot;
    }

    public static boolean isValidEmoteRotateSpeedMultiplier(int multiplier) {
        // Only 1, 2, 4 and 8 pass; for example, 3 and 16 are both rejected here.
        return multiplier == 1 || multiplier == 2 || multiplier == 4 || multiplier == 8;
    }

    public static boolean isValidEmoteWarpingMultiplier(int multiplier) {
        // Adds 16 to the rotate-speed set, so warping accepts 1, 2, 4, 8 and 16.
        return isValidEmoteRotateSpeedMultiplier(multiplier) || multiplier == 16;
    }

    public static boolean isValidPreciseEmoteVertexMultiplier(int multiplier) {
        // Shares the warping set exactly, so changing one changes both.
        return isValidEmoteWarpingMultiplier(multiplier);
    }

    /** 1, 2, 4, 8, 16, then back to 1. */
    public static int nextEmoteWarpingMultiplier(int multiplier) {
        // Guards the doubling below; without it, 3 would step to 6, a value no record accepts.
        if (!isValidEmoteWarpingMultiplier(multiplier)) {
            throw new IllegalArgumentException("Emote warping multiplier must be 1, 2, 4, 8, or 16");
        }
        // Doubling walks the set: 4 gives 8, 8 gives 16, and 16 wraps to 1.
        return multiplier == 16 ? 1 : multiplier * 2;
    }

    /**
     * Groups the values into fixed sections whose names decode reads back. Renaming a key here
     * makes existing files lose that value to its default on the next load.
     */
    private static Map<String, Object> encode(Snapshot snapshot) {
        CameraSettings camera = snapshot.cameraSettings();
        SybevexVisibilitySettings visibility = snapshot.sybevexVisibilitySettings();
        // Enum values are written as their key strings and numeric values as numbers, which decode
        // reads back with text, number and integer.
        return ClosedJson.map(
                "version", FORMAT_VERSION,
                "animation", ClosedJson.map(
                        "fadeMillis", snapshot.animationFadeMillis(),
                        "stateDelayMillis", snapshot.animationStateDelayMillis(),
                        "fallDelayMillis", snapshot.fallDelayMillis()),
                "camera", ClosedJson.map(
                        "defaultDistanceBlocks", camera.defaultDistanceBlocks(),
                        "minimumPitchDegrees", camera.minimumPitchDegrees(),
                        "maximumPitchDegrees", camera.maximumPitchDegrees(),
                        "targetOffsetXBlocks", camera.targetOffsetXBlocks(),
                        "targetOffsetYBlocks", camera.targetOffsetYBlocks(),
                        "targetOffsetZBlocks", camera.targetOffsetZBlocks()),
                "compatibility", ClosedJson.map(
                        "femaleGenderEmotePhysicsIntensity", snapshot.femaleGenderEmotePhysicsIntensity(),
                        "flashbackSybevexRenderingEnabled", snapshot.flashbackSybevexRenderingEnabled(),
                        "flashbackCacheWarningMiB", snapshot.flashbackCacheWarningMiB(),
                        "flashbackCacheMaximumMiB", snapshot.flashbackCacheMaximumMiB()),
                "emotes", ClosedJson.map(
                        "perspective", snapshot.emotePerspective().key(),
                        "coreVisibility", visibility.core().key(),
                        "emoteVisibility", visibility.emotes().key(),
                        "accessoryVisibility", visibility.accessories().key(),
                        "broadcastMyEmotes", visibility.broadcastMyEmotes(),
                        "accessoryWarpingEnabled", snapshot.accessoryWarpedEmotesEnabled(),
                        "playerWarpingMultiplier", snapshot.emotePlayerWarpingMultiplier(),
                        "accessoryWarpingMultiplier", snapshot.emoteAccessoryWarpingMultiplier(),
                        "morphWarpingMultiplier", snapshot.emoteMorphWarpingMultiplier(),
                        "actionbarDurationSeconds", snapshot.emoteActionbarSettings().durationSeconds()),
                "preview", ClosedJson.map(
                        "invertX", snapshot.playerPreviewTurnSettings().invertX(),
                        "invertY", snapshot.playerPreviewTurnSettings().invertY(),
                        "rotateSpeedMultiplier", snapshot.playerPreviewTurnSettings().emoteRotateSpeedMultiplier()),
                "preferences", ClosedJson.map(
                        "showOwnNameTag", snapshot.showOwnNameTagEnabled()));
    }

    /**
     * Builds the sub-records first, each one validated as it is made, and then the Snapshot. The
     * version check comes after every value has been read, so a file with both a bad value and a
     * newer version fails on the value, with the same fallback in load either way.
     */
    private static Snapshot decode(Map<String, Object> root) throws EditorImportException {
        Snapshot defaults = Snapshot.defaults();
        Reader reader = new Reader(root);
        CameraSettings defaultCamera = defaults.cameraSettings();
        SybevexVisibilitySettings defaultVisibility = defaults.sybevexVisibilitySettings();
        // CameraSettings checks its own ranges here, so a bad camera value fails before the rest
        // of the file is read.
        CameraSettings camera = new CameraSettings(
                reader.number("camera", "defaultDistanceBlocks", defaultCamera.defaultDistanceBlocks()),
                reader.number("camera", "minimumPitchDegrees", defaultCamera.minimumPitchDegrees()),
                reader.number("camera", "maximumPitchDegrees", defaultCamera.maximumPitchDegrees()),
                reader.number("camera", "targetOffsetXBlocks", defaultCamera.targetOffsetXBlocks()),
                reader.number("camera", "targetOffsetYBlocks", defaultCamera.targetOffsetYBlocks()),
                reader.number("camera", "targetOffsetZBlocks", defaultCamera.targetOffsetZBlocks()));
        // The invert flags fall back to false, the same as in
        // PlayerPreviewTurnSettings.defaults().
        PlayerPreviewTurnSettings turns = new PlayerPreviewTurnSettings(
                reader.bool("preview", "invertX", false),
                reader.bool("preview", "invertY", false),
                (int) reader.integer("preview", "rotateSpeedMultiplier",
                        defaults.playerPreviewTurnSettings().emoteRotateSpeedMultiplier()));
        // A key the enum does not know makes fromKey throw IllegalArgumentException, which load
        // turns into the defaults marked INVALID_STATE.
        SybevexVisibilitySettings visibility = new SybevexVisibilitySettings(
                AudienceMode.fromKey(reader.text("emotes", "coreVisibility", defaultVisibility.core().key())),
                AudienceMode.fromKey(reader.text("emotes", "emoteVisibility", defaultVisibility.emotes().key())),
                AudienceMode.fromKey(reader.text("emotes", "accessoryVisibility",
                        defaultVisibility.accessories().key())),
                reader.bool("emotes", "broadcastMyEmotes", defaultVisibility.broadcastMyEmotes()));
        Snapshot loaded = new Snapshot(
                reader.number("compatibility", "femaleGenderEmotePhysicsIntensity",
                        defaults.femaleGenderEmotePhysicsIntensity()),
                camera,
                reader.integer("animation", "fadeMillis", defaults.animationFadeMillis()),
                reader.integer("animation", "stateDelayMillis", defaults.animationStateDelayMillis()),
                reader.integer("animation", "fallDelayMillis", defaults.fallDelayMillis()),
                turns,
                new EmoteActionbarSettings((int) reader.integer("emotes", "actionbarDurationSeconds",
                        defaults.emoteActionbarSettings().durationSeconds())),
                visibility,
                EmotePerspective.fromKey(reader.text("emotes", "perspective", defaults.emotePerspective().key())),
                reader.bool("emotes", "accessoryWarpingEnabled", defaults.accessoryWarpedEmotesEnabled()),
                (int) reader.integer("emotes", "playerWarpingMultiplier", defaults.emotePlayerWarpingMultiplier()),
                (int) reader.integer("emotes", "accessoryWarpingMultiplier",
                        defaults.emoteAccessoryWarpingMultiplier()),
                (int) reader.integer("emotes", "morphWarpingMultiplier", defaults.emoteMorphWarpingMultiplier()),
                reader.bool("compatibility", "flashbackSybevexRenderingEnabled",
                        defaults.flashbackSybevexRenderingEnabled()),
                reader.bool("preferences", "showOwnNameTag", defaults.showOwnNameTagEnabled()),
                (int) reader.integer("compatibility", "flashbackCacheWarningMiB", defaults.flashbackCacheWarningMiB()),
                (int) reader.integer("compatibility", "flashbackCacheMaximumMiB", defaults.flashbackCacheMaximumMiB()),
                Migration.NONE, Recovery.NONE);
        // A file without a version counts as version 0, so it is always reported as upgraded. A
        // file with version 2, against FORMAT_VERSION 1, throws here.
        long version = root.containsKey("version") ? ClosedJson.integer(root, "version", "Client settings") : 0L;
        if (version > FORMAT_VERSION) {
            throw new EditorImportException("Client settings were written by a newer version");
        }
        // Older files and files missing any value are rewritten by the caller in this format.
        return version < FORMAT_VERSION || reader.filledDefaults
                ? loaded.with(Migration.UPGRADED, Recovery.NONE) : loaded;
    }

    /** Reads section.field values, giving the default (and noting it) when one is absent. */
    private static final class Reader {
        /**
         * The parsed top-level object; sections are looked up in it by name on every read.
         */
        private final Map<String, Object> root;
        /**
         * Set once any section or field is absent and never reset. decode uses it to report
         * UPGRADED, so the caller rewrites the file with every value present.
         */
        private boolean filledDefaults;

        Reader(Map<String, Object> root) {
            this.root = root;
        }

        private Object value(String section, String field) throws EditorImportException {
            Object raw = root.get(section);
            // An absent section yields null for every field in it, so all of that section's values
            // take their defaults. A present section goes through ClosedJson.object, labelled with
            // its name, before the field is taken from it.
            Object value = raw == null ? null : ClosedJson.object(raw, "Client settings " + section).get(field);
            if (value == null) {
                filledDefaults = true;
            }
            return value;
        }

        double number(String section, String field, double fallback) throws EditorImportException {
            Object value = value(section, field);
            if (value == null) return fallback;
            // Any Number is accepted, so an integer in the file serves as a double. Non-finite
            // values are rejected, and a quoted "4" fails as not a number.
            if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                throw new EditorImportException("Client settings " + field + " must be a number");
            }
            return number.doubleValue();
        }

        long integer(String section, String field, long fallback) throws EditorImportException {
            Object value = value(section, field);
            // Wraps the single value in a one-entry map keyed by the field name, so the checks and
            // message of ClosedJson.integer apply to it.
            return value == null ? fallback
                    : ClosedJson.integer(Map.of(field, value), field, "Client settings");
        }

        boolean bool(String section, String field, boolean fallback) throws EditorImportException {
            Object value = value(section, field);
            if (value == null) return fallback;
            // Only a real boolean passes; a string such as "true" is rejected.
            if (!(value instanceof Boolean bool)) {
                throw new EditorImportException("Client settings " + field + " must be a boolean");
            }
            return bool;
        }

        String text(String section, String field, String fallback) throws EditorImportException {
            Object value = value(section, field);
            if (value == null) return fallback;
            if (!(value instanceof String text)) {
                throw new EditorImportException("Client settings " + field + " must be a string");
            }
            return text;
        }
    }

    /**
     * Record checks use IllegalArgumentException rather than EditorImportException, so save()
     * callers get an unchecked exception, while load() catches both kinds.
     */
    private static void require(boolean valid, String message) {
        if (!valid) {
            throw new IllegalArgumentException(message);
        }
    }

    private static void requireRange(double value, double minimum, double maximum, String name) {
        // Finiteness is checked first so that NaN, which fails every comparison, gets the same
        // message. Long and int arguments widen to double here.
        require(Double.isFinite(value) && value >= minimum && value <= maximum,
                name + " must be between " + minimum + " and " + maximum);
    }

    /**
     * The full settings value plus how it was obtained: migration says whether the caller should
     * rewrite the file, and recovery says whether the defaults replaced unreadable content.
     */
    public record Snapshot(
            double femaleGenderEmotePhysicsIntensity,
            CameraSettings cameraSettings,
            long animationFadeMillis,
            long animationStateDelayMillis,
            long fallDelayMillis,
            PlayerPreviewTurnSettings playerPreviewTurnSettings,
            EmoteActionbarSettings emoteActionbarSettings,
            SybevexVisibilitySettings sybevexVisibilitySettings,
            EmotePerspective emotePerspective,
            boolean accessoryWarpedEmotesEnabled,
            int emotePlayerWarpingMultiplier,
            int emoteAccessoryWarpingMultiplier,
            int emoteMorphWarpingMultiplier,
            boolean flashbackSybevexRenderingEnabled,
            boolean showOwnNameTagEnabled,
            int flashbackCacheWarningMiB,
            int flashbackCacheMaximumMiB,
            Migration migration,
            Recovery recovery) {
        public Snapshot {
            // Every range here is inclusive at both ends, so 0.0 and 3.0 are both allowed.
            requireRange(femaleGenderEmotePhysicsIntensity, 0.0D, 3.0D, "Female gender emote physics intensity");
            Objects.requireNonNull(cameraSettings, "cameraSettings");
            requireRange(animationFadeMillis, 0L, 5_000L, "Animation fade");
            requireRange(animationStateDelayMillis, 0L, 1_000L, "Animation state delay");
            requireRange(fallDelayMillis, 0L, 10_000L, "Fall delay");
            Objects.requireNonNull(playerPreviewTurnSettings, "playerPreviewTurnSettings");
            Objects.requireNonNull(emoteActionbarSettings, "emoteActionbarSettings");
            Objects.requireNonNull(sybevexVisibilitySettings, "sybevexVisibilitySettings");
            Objects.requireNonNull(emotePerspective, "emotePerspective");
            require(isValidEmoteWarpingMultiplier(emotePlayerWarpingMultiplier)
                    && isValidEmoteWarpingMultiplier(emoteAccessoryWarpingMultiplier)
                    && isValidEmoteWarpingMultiplier(emoteMorphWarpingMultiplier),
                    "Emote warping multipliers must be 1, 2, 4, 8, or 16");
            // Each cache size is checked on its own against 1 to 1024 MiB; the defaults 318 and
            // 512 lie inside that range.
            requireRange(flashbackCacheWarningMiB, 1, 1024, "Flashback cache warning");
            requireRange(flashbackCacheMaximumMiB, 1, 1024, "Flashback cache maximum");
            Objects.requireNonNull(migration, "migration");
            Objects.requireNonNull(recovery, "recovery");
        }

        /**
         * The emote defaults are THIRD perspective, accessory warping on, all three warping
         * multipliers at 4, and a one-second actionbar through EmoteActionbarSettings.defaults().
         */
        public static Snapshot defaults() {
            return new Snapshot(1.0D, CameraSettings.defaults(), 100L, 100L, 500L,
                    PlayerPreviewTurnSettings.defaults(), EmoteActionbarSettings.defaults(),
                    SybevexVisibilitySettings.defaults(), EmotePerspective.THIRD, true, 4, 4, 4, true, true,
                    318, 512, Migration.NONE, Recovery.NONE);
        }

        /**
         * Copies every value and swaps only the two status flags. The copy goes through the
         * constructor, so the values are checked again.
         */
        Snapshot with(Migration nextMigration, Recovery nextRecovery) {
            return new Snapshot(femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                    animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings, emoteActionbarSettings,
                    sybevexVisibilitySettings, emotePerspective, accessoryWarpedEmotesEnabled,
                    emotePlayerWarpingMultiplier, emoteAccessoryWarpingMultiplier, emoteMorphWarpingMultiplier,
                    flashbackSybevexRenderingEnabled, showOwnNameTagEnabled, flashbackCacheWarningMiB,
                    flashbackCacheMaximumMiB, nextMigration, nextRecovery);
        }
    }

    /** The emote orbit camera: zoom, pitch limits and the target offset from the player. */
    public record CameraSettings(
            double defaultDistanceBlocks,
            double minimumPitchDegrees,
            double maximumPitchDegrees,
            double targetOffsetXBlocks,
            double targetOffsetYBlocks,
            double targetOffsetZBlocks) {
        public CameraSettings {
            // Inclusive ranges in blocks and degrees. Pitch limits span -90 to 90, and the default
            // pair is -60 and 90.
            requireRange(defaultDistanceBlocks, 1.0D, 16.0D, "Camera distance");
            requireRange(minimumPitchDegrees, -90.0D, 90.0D, "Minimum camera pitch");
            requireRange(maximumPitchDegrees, -90.0D, 90.0D, "Maximum camera pitch");
            // A reversed pair such as minimum 30 and maximum 10 is refused, even though each value
            // lies in range.
            require(minimumPitchDegrees <= maximumPitchDegrees, "Minimum camera pitch must not exceed the maximum");
            requireRange(targetOffsetXBlocks, -8.0D, 8.0D, "Camera target offset X");
            requireRange(targetOffsetYBlocks, -8.0D, 8.0D, "Camera target offset Y");
            requireRange(targetOffsetZBlocks, -8.0D, 8.0D, "Camera target offset Z");
        }

        public static CameraSettings defaults() {
            return new CameraSettings(4.0D, -60.0D, 90.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /** Drag direction for player previews and the emote rotate speed (1x, 2x, 4x or 8x). */
    public record PlayerPreviewTurnSettings(boolean invertX, boolean invertY, int emoteRotateSpeedMultiplier) {
        public PlayerPreviewTurnSettings {
            // Rotate speed uses the narrower set without 16, so a stored value of 16 here makes
            // the whole load fall back.
            require(isValidEmoteRotateSpeedMultiplier(emoteRotateSpeedMultiplier),
                    "Rotate speed must be 1x, 2x, 4x, or 8x");
        }

        public static PlayerPreviewTurnSettings defaults() {
            return new PlayerPreviewTurnSettings(false, false, 2);
        }

        /**
         * Returns the drag delta unchanged, or negated when invertX is set: 5.0 becomes -5.0.
         */
        public double horizontalDrag(double delta) {
            return invertX ? -delta : delta;
        }

        public double verticalDrag(double delta) {
            return invertY ? -delta : delta;
        }
    }

    /** 0 turns the emote actionbar off; 61 keeps it up until the emote ends. */
    public record EmoteActionbarSettings(int durationSeconds) {
        public EmoteActionbarSettings {
            // Allows 0 to 61 inclusive, so values from 1 to 60 are plain durations between the two
            // special ends.
            requireRange(durationSeconds, 0, 61, "Emote actionbar duration");
        }

        public static EmoteActionbarSettings defaults() {
            return new EmoteActionbarSettings(1);
        }

        public boolean enabled() {
            // True for every value from 1 upward, including 61.
            return durationSeconds > 0;
        }

        public boolean alwaysVisible() {
            // Given the constructor's range, this holds only at exactly 61.
            return durationSeconds >= 61;
        }
    }

    /** Who sees the player's Sybevex content, and whether their emotes are broadcast. */
    public record SybevexVisibilitySettings(
            AudienceMode core, AudienceMode emotes, AudienceMode accessories, boolean broadcastMyEmotes) {
        public SybevexVisibilitySettings {
            // Each of the three audiences must be set; broadcastMyEmotes is a primitive and always
            // has a value.
            Objects.requireNonNull(core, "core");
            Objects.requireNonNull(emotes, "emotes");
            Objects.requireNonNull(accessories, "accessories");
        }

        public static SybevexVisibilitySettings defaults() {
            return new SybevexVisibilitySettings(AudienceMode.ENABLED, AudienceMode.ENABLED,
                    AudienceMode.ENABLED, true);
        }

        public String coreAudienceKey() {
            return core.key();
        }

        /** The one selector for all Sybevex content: emotes and accessories take the same audience. */
        public SybevexVisibilitySettings withAggregateAudience(AudienceMode mode) {
            // Sets all three audiences, core included, to the same mode and keeps
            // broadcastMyEmotes as it was.
            return new SybevexVisibilitySettings(mode, mode, mode, broadcastMyEmotes);
        }

        public SybevexVisibilitySettings withEmoteAudience(AudienceMode mode) {
            // Changes only the emote audience; core and accessories stay as they were.
            return new SybevexVisibilitySettings(core, mode, accessories, broadcastMyEmotes);
        }

        public SybevexVisibilitySettings withAccessoryAudience(AudienceMode mode) {
            return new SybevexVisibilitySettings(core, emotes, mode, broadcastMyEmotes);
        }
    }

    /** Declaration order is the left-to-right order of the audience selector. */
    public enum AudienceMode {
        /**
         * Keys are what the file stores and what fromKey matches; labels are display text only.
         */
        DISABLED("disabled", "Off"),
        FRIENDS_ONLY("friends_only", "Friends"),
        ENABLED("enabled", "Everyone");

        private final String key;
        private final String label;

        AudienceMode(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String key() {
            return key;
        }

        public String label() {
            return label;
        }

        public AudienceMode next() {
            AudienceMode[] modes = values();
            // Steps along the selector order and wraps: DISABLED gives FRIENDS_ONLY, then ENABLED,
            // then DISABLED again.
            return modes[(ordinal() + 1) % modes.length];
        }

        public static AudienceMode fromKey(String key) {
            for (AudienceMode mode : values()) {
                // The match is exact and case-sensitive, so "Enabled" is an unknown key.
                if (mode.key.equals(key)) return mode;
            }
            throw new IllegalArgumentException("Unknown audience mode: " + key);
        }
    }

    /** The camera used while an emote plays. */
    public enum EmotePerspective {
        /**
         * Declaration order is FIRST, THIRD, SECOND, which is also the order next() cycles
         * through.
         */
        FIRST("first", "First Person"),
        THIRD("third", "Third Person"),
        SECOND("second", "Second Person");

        private final String key;
        private final String label;

        EmotePerspective(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String key() {
            return key;
        }

        public String label() {
            return label;
        }

        public EmotePerspective next() {
            EmotePerspective[] perspectives = values();
            return perspectives[(ordinal() + 1) % perspectives.length];
        }

        public static EmotePerspective fromKey(String key) {
            for (EmotePerspective perspective : values()) {
                // The given key is lowercased with Locale.ROOT before matching, so "THIRD" reads
                // as THIRD whatever the system locale is.
                if (perspective.key.equals(key.toLowerCase(Locale.ROOT))) return perspective;
            }
            throw new IllegalArgumentException("Unknown emote perspective: " + key);
        }
    }

    /** UPGRADED: the file was of an older format and should be written again. */
    public enum Migration {
        /**
         * load returns UPGRADED for an older or incomplete file; save always returns NONE.
         */
        NONE,
        UPGRADED
    }

    /** INVALID_STATE: the file could not be read, so the defaults stand in for it. */
    public enum Recovery {
        /**
         * Only load's fallback sets INVALID_STATE; decode and save always produce NONE.
         */
        NONE,
        INVALID_STATE
    }
}
