/*
 * Holds the client's settings in static state as two views kept in step: a typed snapshot
 * persisted through LocalClientSettingsStore to configFile, and a string map of menu choices
 * persisted through SettingsPreferencesStore to settings-preferences.json beside it. initialize
 * must run first; it binds both files, migrates a legacy settings file and derives menu values
 * from it, and records menuPreferencesSnapshot, the snapshot that matches the current menu. Menu
 * edits go through saveMenuPreferences, which converts the strings into snapshot values and then
 * reconciles the effect, emote and wheel runtimes on the client thread. The saveSettings overloads
 * and importClientSettings write the snapshot directly. Writers are synchronized and the shared
 * fields are volatile, so getters and audience checks read without taking the lock.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.AppearancePreferencesStore;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.SettingsMenuCatalog;
import dev.sybevex.editor.core.SettingsPreferencesStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.class_310;

/**
 * Not instantiable; every value lives in static fields shared by all callers in the client.
 */
public final class LocalClientSettingsRuntime {
    /**
     * Defaults and limits for the typed settings; the Flashback cache defaults of 318 MiB for the
     * warning and 512 MiB for the maximum lie inside the 1 to 1024 MiB range.
     */
    public static final double DEFAULT_FEMALE_GENDER_EMOTE_PHYSICS_INTENSITY = 1.00D;
    public static final double MAXIMUM_FEMALE_GENDER_EMOTE_PHYSICS_INTENSITY = 3.00D;
    public static final long DEFAULT_ANIMATION_FADE_MILLIS = 100L;
    public static final long MAXIMUM_ANIMATION_FADE_MILLIS = 5_000L;
    public static final long DEFAULT_ANIMATION_STATE_DELAY_MILLIS = 100L;
    public static final long MAXIMUM_ANIMATION_STATE_DELAY_MILLIS = 1_000L;
    public static final long DEFAULT_FALL_DELAY_MILLIS = 500L;
    public static final long MAXIMUM_FALL_DELAY_MILLIS = 10_000L;
    public static final int DEFAULT_EMOTE_ACTIONBAR_DURATION_SECONDS = 1;
    public static final int MINIMUM_EMOTE_ACTIONBAR_DURATION_SECONDS = 0;
    public static final int MAXIMUM_EMOTE_ACTIONBAR_DURATION_SECONDS = 61;
    /**
     * Shares the value 61 with the actionbar maximum, one above the 60 that migrateMenuPreferences
     * caps the menu's actionbar value at.
     */
    public static final int ALWAYS_EMOTE_ACTIONBAR_DURATION_SECONDS = 61;
    public static final int DEFAULT_FLASHBACK_CACHE_WARNING_MIB = 318;
    public static final int DEFAULT_FLASHBACK_CACHE_MAXIMUM_MIB = 512;
    public static final int MINIMUM_FLASHBACK_CACHE_MIB = 1;
    public static final int MAXIMUM_FLASHBACK_CACHE_MIB = 1024;
    public static final int DEFAULT_EMOTE_PLAYER_WARPING_MULTIPLIER = 4;
    public static final int DEFAULT_EMOTE_ACCESSORY_WARPING_MULTIPLIER = 4;
    public static final int DEFAULT_EMOTE_MORPH_WARPING_MULTIPLIER = 4;
    public static final int DEFAULT_EMOTE_ROTATE_SPEED_MULTIPLIER = 2;
    public static final double MINIMUM_CAMERA_DISTANCE_BLOCKS = 1.00D;
    public static final double MAXIMUM_CAMERA_DISTANCE_BLOCKS = 16.00D;
    public static final double MINIMUM_CAMERA_PITCH_DEGREES = -90.00D;
    public static final double MAXIMUM_CAMERA_PITCH_DEGREES = 90.00D;
    public static final double MINIMUM_CAMERA_TARGET_OFFSET_BLOCKS = -8.00D;
    public static final double MAXIMUM_CAMERA_TARGET_OFFSET_BLOCKS = 8.00D;

    private static final System.Logger LOGGER = System.getLogger("Sybevex/ClientSettings");
    /**
     * Starts at the store defaults so getters work before initialize; writers replace it by
     * assignment, so a reader sees one whole snapshot.
     */
    private static volatile LocalClientSettingsStore.Snapshot snapshot =
            LocalClientSettingsStore.Snapshot.defaults();
    /**
     * Set from the authenticated flag of importClientSettings and from the
     * compatibility.emf_override menu choice after importMenuPreferences; initialize and
     * disconnectAccount reset it to false.
     */
    private static volatile boolean emfOverrideEnabled;
    /**
     * Immutable sets published by assignment; allowsAudience reads them without the lock.
     */
    private static volatile Set<UUID> remoteFriendships = Set.of();
    private static volatile Set<UUID> remoteFriendsOfFriends = Set.of();
    /**
     * Canonical UUID string of the account whose settings were last imported; null means none, in
     * which case importClientSettings does not report an EMF override change.
     */
    private static volatile String remoteMinecraftUuid;
    /**
     * Revision last accepted from remoteMinecraftUuid; 0 means none, and imports only accept
     * revisions of at least 1.
     */
    private static volatile long settingsRevision;

    /**
     * Replaces both relation sets at once. The change is detected before copying, so cached
     * cosmetic effects are cleared on the client thread only when either set actually differs;
     * Set.copyOf rejects null sets and null elements.
     */
    public static synchronized void replaceAudienceRelations(
            final Set<UUID> friends, final Set<UUID> friendsOfFriends
    ) {
        final boolean changed = !remoteFriendships.equals(friends)
                || !remoteFriendsOfFriends.equals(friendsOfFriends);
        remoteFriendships = Set.copyOf(friends);
        remoteFriendsOfFriends = Set.copyOf(friendsOfFriends);
        // When no client is returned the new sets are still stored, but no clearing is scheduled.
        final class_310 client = class_310.method_1551();
        if (changed && client != null) {
            client.execute(CosmeticEffectRuntime::clear);
        }
    }

    /**
     * Menu choices keyed by dotted names with string values such as On and Off; before initialize,
     * or after a failed load, it holds the fallback from unavailableMenuPreferences.
     */
    private static volatile Map<String, String> menuPreferences = unavailableMenuPreferences();
    /**
     * Null until initialize; saveMenuPreferences refuses to run while it is null.
     */
    private static Path preferencesFile;
    private static AppearancePreferencesStore appearanceStore;
    /**
     * Deadline in System.nanoTime units; refreshAppearance returns at once until it has passed.
     */
    private static long nextAppearanceRefresh;
    /**
     * Snapshot recorded when the menu map and the snapshot were last brought in line;
     * importMenuPreferences compares against it to notice snapshot changes made since then by
     * saveSettings or importClientSettings.
     */
    private static LocalClientSettingsStore.Snapshot menuPreferencesSnapshot;

    /**
     * Builds the fallback map from the catalog defaults with rich_presence.enabled forced to Off,
     * returned as an immutable copy.
     */
    private static Map<String, String> unavailableMenuPreferences() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>(SettingsPreferencesStore.defaults());
        values.put("rich_presence.enabled", "Off");
        return Map.copyOf(values);
    }

    /**
     * Merges shared appearance values into the menu map at most once per second. The preferences
     * file is written before the in-memory map is swapped, so a failed write leaves the old map in
     * place and moves the next attempt 30 seconds out instead of 1.
     */
    public static synchronized void refreshAppearance() {
        // Does nothing before initialize has created appearanceStore.
        if (appearanceStore == null || System.nanoTime() < nextAppearanceRefresh) return;
        // Scheduled before the refresh so that the catch below can overwrite it with the longer
        // delay.
        nextAppearanceRefresh = System.nanoTime() + 1_000_000_000L;
        try {
            Map<String, String> refreshed = appearanceStore.refresh(menuPreferences);
            // An unchanged result skips the file write entirely.
            if (!refreshed.equals(menuPreferences)) {
                SettingsPreferencesStore.save(preferencesFile, refreshed);
                menuPreferences = refreshed;
            }
        } catch (Exception failure) {
            // Back off for longer after a failed refresh.
            nextAppearanceRefresh = System.nanoTime() + 30_000_000_000L;
            LOGGER.log(System.Logger.Level.WARNING, "Could not refresh shared appearance", failure);
        }
    }
    /**
     * Returns the current map reference; writers here replace it rather than edit it.
     */
    public static Map<String, String> menuPreferences() { return menuPreferences; }
    public static String preference(String key) { return menuPreferences.get(key); }
    /**
     * Opacity is stored as a percentage: a value of 75 gives 0.75.
     */
    public static double emoteWheelBackgroundOpacity() { return preferenceInteger("emotes.background_opacity") / 100.0; }
    /**
     * Blur is stored in tenths and rounded: 25 gives round(2.5) = 3.
     */
    public static int emoteWheelBackgroundBlur() { return (int) Math.round(preferenceInteger("emotes.background_blur") / 10.0); }
    /**
     * Only the exact string On counts; a missing key or any other value gives false.
     */
    public static boolean preferenceEnabled(String key) { return "On".equals(preference(key)); }

    /**
     * Validates and persists a complete menu map, derives the typed snapshot from it and saves
     * that too, then re-applies settings on the client thread. Validation runs before the
     * initialization check, so invalid input is reported even before initialize. Values with no
     * menu key, such as fade, state delay, visibility, perspective and camera distance and
     * offsets, are carried over from the current snapshot.
     */
    public static synchronized void saveMenuPreferences(Map<String, String> values) throws IOException, EditorImportException {
        Map<String, String> checked = SettingsPreferencesStore.validate(values);
        // initialize sets preferencesFile and appearanceStore together, so this one check also
        // guards the appearanceStore call below.
        if (preferencesFile == null) throw new IOException("Settings are not initialized");
        // The appearance store returns the map that is actually written, which replaces the
        // validated one.
        checked = appearanceStore.save(menuPreferences, checked);
        SettingsPreferencesStore.save(preferencesFile, checked);
        // Compared against the previous menu map, so this must stay before the assignment that
        // follows; a changed key that contains audience, ends in .enabled or equals misc.particles
        // counts as a visibility change.
        boolean visibilityChanged = checked.entrySet().stream().anyMatch(entry -> (entry.getKey().contains("audience")
                || entry.getKey().endsWith(".enabled") || entry.getKey().equals("misc.particles"))
                && !Objects.equals(entry.getValue(), menuPreferences.get(entry.getKey())));
        // Assigned before the snapshot is built because preferenceEnabled, preferenceWarp,
        // preferenceInteger and localCameraPitch all read menuPreferences; building first would
        // save the previous choices.
        menuPreferences = checked;
        // Unit conversions: female_gender_physics is a percentage, so 150 gives 1.5, and
        // fall_delay is in seconds, so 0.5 gives 500 ms. The accessory warping choice doubles as
        // the on and off switch: Disabled turns warped emotes off and, through preferenceWarp,
        // stores a multiplier of 1. bend_smoothness supplies the player warping multiplier.
        snapshot = store.save(
                Double.parseDouble(checked.get("compatibility.female_gender_physics")) / 100.0,
                localCameraPitch(snapshot.cameraSettings()), snapshot.animationFadeMillis(),
                snapshot.animationStateDelayMillis(),
                Math.round(Double.parseDouble(checked.get("animation.fall_delay")) * 1_000.0),
                new LocalClientSettingsStore.PlayerPreviewTurnSettings(preferenceEnabled("preferences.invert_x"),
                        preferenceEnabled("preferences.invert_y"),
                        preferenceWarp("emotes.rotate_speed")),
                new LocalClientSettingsStore.EmoteActionbarSettings(preferenceInteger("emotes.actionbar")),
                snapshot.sybevexVisibilitySettings(), snapshot.emotePerspective(),
                !"Disabled".equals(checked.get("emotes.accessory_warping")),
                preferenceWarp("emotes.bend_smoothness"),
                preferenceWarp("emotes.accessory_warping"),
                preferenceWarp("emotes.morph_warping"),
                preferenceEnabled("compatibility.flashback_sybevex_rendering"),
                preferenceEnabled("preferences.show_own_name_tag"), preferenceInteger("compatibility.flashback_cache_warning"),
                preferenceInteger("compatibility.flashback_cache_maximum"));
        // Marks the menu and the snapshot as in step for importMenuPreferences.
        menuPreferencesSnapshot = snapshot;
        class_310 client = class_310.method_1551();
        // The lambda runs later on the client thread and uses the visibilityChanged and client
        // values from this call.
        if (client != null) client.execute(() -> {
            // A visibility change drops cached effects before the new settings are applied.
            if (visibilityChanged) CosmeticEffectRuntime.clear();
            CosmeticEffectRuntime.applySettings();
            RecordedPlayerEmoteRuntime.reconcileViewerSettings();
            RemotePlayerCosmeticRuntime.reconcileViewerSettings();
            EmoteWheelController.reconcileViewerSettings(client);
        }); }

    /**
     * Applies menu values received from elsewhere but keeps the local camera pitch, rich presence
     * and appearance keys, then saves only when the result differs from the current map or the
     * snapshot has moved since the menu was last applied. The EMF override flag is read from the
     * menu afterwards whether or not a save happened.
     */
    public static synchronized void importMenuPreferences(Map<String, String> values) throws IOException, EditorImportException {
        LinkedHashMap<String, String> localValues = new LinkedHashMap<>(values);
        // Each camera pitch and rich presence key takes the current local value, whatever the
        // incoming map held for it.
        SettingsMenuCatalog.CAMERA_PITCH_KEYS.forEach(key -> localValues.put(key, menuPreferences.get(key)));
        SettingsMenuCatalog.RICH_PRESENCE_KEYS.forEach(key -> localValues.put(key, menuPreferences.get(key)));
        // Appearance values are kept from the local preferences.
        SettingsMenuCatalog.keys().stream().filter(SettingsMenuCatalog::appearanceKey)
                .forEach(key -> localValues.put(key, menuPreferences.get(key)));
        values = Map.copyOf(localValues);
        // Example: an identical map still saves when saveSettings changed the snapshot after the
        // last menu save, because menuPreferencesSnapshot then differs from snapshot.
        if (!menuPreferences.equals(values) || !snapshot.equals(menuPreferencesSnapshot)) saveMenuPreferences(values);
        emfOverrideEnabled = preferenceEnabled("compatibility.emf_override");
    }

    /**
     * Reads the multiplier from the first character of a label such as 4× (giving 4); Disabled
     * maps to 1.
     */
    private static int preferenceWarp(String key) {
        String value = preference(key);
        return "Disabled".equals(value) ? 1 : Integer.parseInt(value.substring(0, 1));
    }
    /**
     * Parses a decimal string and rounds to the nearest int, so 12.6 gives 13.
     */
    private static int preferenceInteger(String key) { return (int) Math.round(Double.parseDouble(preference(key))); }

    /**
     * Relative default path used until initialize replaces it with an absolute, normalized one.
     */
    private static Path configFile = Path.of("config", "sybevex", "sybevex.json");
    /**
     * Declared after configFile, so static initialization in textual order sees the path already
     * set; initialize replaces this store.
     */
    private static LocalClientSettingsStore store =
            new LocalClientSettingsStore(configFile);

    private LocalClientSettingsRuntime() {
    }

    /**
     * Binds the runtime to a settings file and reloads everything, so it should run before any
     * save. It resets the account, revision, friendship sets and EMF flag, loads menu preferences
     * with a fallback to defaults, then loads the snapshot from the file or a legacy source and
     * rewrites it in the current format when needed. A null file throws NullPointerException,
     * while load failures are logged and leave defaults active.
     */
    public static synchronized void initialize(final Path file) {
        // Absolute and normalized so the comparison with sourceFile and the sibling lookups use
        // the same form.
        final Path checkedFile = Objects.requireNonNull(file, "file")
                .toAbsolutePath()
                .normalize();
        final LocalClientSettingsStore candidate =
                new LocalClientSettingsStore(checkedFile);
        // Either checkedFile itself or a legacy sybevex_editor.json beside it; when they are equal
        // the candidate store doubles as the source.
        final Path sourceFile = migrationSource(checkedFile);
        final LocalClientSettingsStore source = sourceFile.equals(checkedFile)
                ? candidate
                : new LocalClientSettingsStore(sourceFile);
        // Fields move to the new file before loading, so the preferences and appearance paths
        // apply even if the snapshot load fails.
        configFile = checkedFile;
        preferencesFile = checkedFile.resolveSibling("settings-preferences.json");
        appearanceStore = new AppearancePreferencesStore(AppearancePreferencesStore.defaultFile());
        nextAppearanceRefresh = 0L;
        try {
            menuPreferences = SettingsPreferencesStore.load(preferencesFile);
        } catch (Exception invalid) {
            menuPreferences = unavailableMenuPreferences();
            LOGGER.log(System.Logger.Level.WARNING, "Could not load settings preferences", invalid);
        }
        // Runs after the preferences load so appearance values are merged into the map just
        // loaded.
        refreshAppearance();
        // Later saves target the new file even when the snapshot was read from the legacy source.
        store = candidate;
        emfOverrideEnabled = false;
        remoteFriendships = Set.of();
        remoteFriendsOfFriends = Set.of();
        remoteMinecraftUuid = null;
        settingsRevision = 0L;
        // Checked before loading, since the rewrite below is what creates the file.
        final boolean missing = Files.notExists(checkedFile);
        try {
            final LocalClientSettingsStore.Snapshot loaded = source.load();
            snapshot = loaded;
            // The migrated map is held in memory only; it reaches disk with the next write of the
            // preferences file.
            if (!Files.exists(preferencesFile) && Files.exists(sourceFile)) migrateMenuPreferences(loaded);
            // A snapshot reported as INVALID_STATE stays active but is not rewritten, so the file
            // on disk remains as it is until a later save.
            if (loaded.recovery() == LocalClientSettingsStore.Recovery.INVALID_STATE) {
                LOGGER.log(
                        System.Logger.Level.WARNING,
                        "Invalid Sybevex client settings were ignored; defaults remain active until saved"
                );
            } else if (!sourceFile.equals(checkedFile)
                    || missing
                    || !loaded.cameraSettings().equals(localCameraPitch(loaded.cameraSettings()))
                    || loaded.migration() != LocalClientSettingsStore.Migration.NONE) {
                // Reached when reading from the legacy file, when the target file was missing,
                // when the stored pitch differs from the menu's pitch, or when the store reports a
                // migration; the rewritten snapshot takes the menu's pitch limits.
                try {
                    snapshot = candidate.save(loaded.femaleGenderEmotePhysicsIntensity(),
                            localCameraPitch(loaded.cameraSettings()),
                            loaded.animationFadeMillis(),
                            loaded.animationStateDelayMillis(),
                            loaded.fallDelayMillis(),
                            loaded.playerPreviewTurnSettings(),
                            loaded.emoteActionbarSettings(), loaded.sybevexVisibilitySettings(), loaded.emotePerspective(),
                            loaded.accessoryWarpedEmotesEnabled(), loaded.emotePlayerWarpingMultiplier(),
                            loaded.emoteAccessoryWarpingMultiplier(), loaded.emoteMorphWarpingMultiplier(),
                            loaded.flashbackSybevexRenderingEnabled(), loaded.showOwnNameTagEnabled(), loaded.flashbackCacheWarningMiB(),
                            loaded.flashbackCacheMaximumMiB());
                } catch (Exception rewriteFailure) {
                    // The loaded settings stay active even if they cannot be rewritten.
                    LOGGER.log(
                            System.Logger.Level.WARNING,
                            "Sybevex client settings are active but could not be written in the current format",
                            rewriteFailure
                    );
                }
            }
        } catch (Exception exception) {
            // Any failure while loading or migrating ends here: the snapshot falls back to
            // defaults, while the menu map keeps whatever was loaded above.
            snapshot = LocalClientSettingsStore.Snapshot.defaults();
            LOGGER.log(
                    System.Logger.Level.WARNING,
                    "Could not load Sybevex client settings; safe defaults remain active",
                    exception
            );
        }
        // Records the starting snapshot so that the first importMenuPreferences saves only when
        // something differs.
        menuPreferencesSnapshot = snapshot;
    }

    /**
     * Converts the values of the client settings file into menu choices. Used only while no
     * preferences file exists yet.
     */
    private static void migrateMenuPreferences(LocalClientSettingsStore.Snapshot loaded) throws EditorImportException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>(menuPreferences);
        BiConsumer<String, Boolean> toggle =
                (key, on) -> values.put(key, on ? "On" : "Off");
        toggle.accept("preferences.invert_x", loaded.playerPreviewTurnSettings().invertX());
        toggle.accept("preferences.invert_y", loaded.playerPreviewTurnSettings().invertY());
        toggle.accept("preferences.show_own_name_tag", loaded.showOwnNameTagEnabled());
        toggle.accept("compatibility.flashback_sybevex_rendering", loaded.flashbackSybevexRenderingEnabled());
        // Milliseconds become seconds rounded to one decimal, at least 0.1: 1250 ms gives
        // round(12.5) / 10 = 1.3, and 40 ms gives 0.0, which is raised to 0.1.
        values.put("animation.fall_delay", Double.toString(Math.max(0.1D, Math.round(loaded.fallDelayMillis() / 100.0D) / 10.0D)));
        // Capped at 60, so a stored 61 becomes 60.
        values.put("emotes.actionbar", Integer.toString(Math.min(60, loaded.emoteActionbarSettings().durationSeconds())));
        // Multipliers become labels such as 4×, capped at 8, which keeps one leading digit for
        // preferenceWarp to read back.
        values.put("emotes.bend_smoothness", Math.min(8, loaded.emotePlayerWarpingMultiplier()) + "×");
        // When warped emotes are off the accessory multiplier is dropped and Disabled is stored,
        // which saveMenuPreferences reads back as off with multiplier 1.
        values.put("emotes.accessory_warping", loaded.accessoryWarpedEmotesEnabled()
                ? Math.min(8, loaded.emoteAccessoryWarpingMultiplier()) + "×" : "Disabled");
        values.put("emotes.morph_warping", Math.min(8, loaded.emoteMorphWarpingMultiplier()) + "×");
        values.put("emotes.rotate_speed", Math.min(8, loaded.playerPreviewTurnSettings().emoteRotateSpeedMultiplier()) + "×");
        // An intensity of 1.25 becomes 125.
        values.put("compatibility.female_gender_physics", Long.toString(Math.round(loaded.femaleGenderEmotePhysicsIntensity() * 100.0D)));
        values.put("compatibility.flashback_cache_warning", Integer.toString(loaded.flashbackCacheWarningMiB()));
        values.put("compatibility.flashback_cache_maximum", Integer.toString(loaded.flashbackCacheMaximumMiB()));
        values.put("emotes.emote_audience", menuAudience(loaded.sybevexVisibilitySettings().emotes()));
        values.put("emotes.accessory_audience", menuAudience(loaded.sybevexVisibilitySettings().accessories()));
        // Other menu keys keep their current values.
        menuPreferences = SettingsPreferencesStore.validate(values);
    }

    /**
     * Maps a stored audience mode to a menu label; any key other than friends_only or disabled
     * maps to Everyone. The None label matches no case in allowsAudienceSelection, so it allows
     * nobody.
     */
    private static String menuAudience(LocalClientSettingsStore.AudienceMode mode) {
        return switch (mode.key()) {
            case "friends_only" -> "Friends";
            case "disabled" -> "None";
            default -> "Everyone";
        };
    }

    /**
     * The legacy sybevex_editor.json is used only when the destination is named sybevex.json and
     * does not exist yet, and the legacy file is a regular file.
     */
    private static Path migrationSource(final Path destination) {
        // A destination that exists, has no file name, or has any other name is used as it is.
        if (Files.exists(destination)
                || destination.getFileName() == null
                || !"sybevex.json".equals(destination.getFileName().toString())) {
            return destination;
        }
        final Path legacy = destination.resolveSibling("sybevex_editor.json");
        return Files.isRegularFile(legacy) ? legacy : destination;
    }

    /**
     * Zero whenever compatibility.fgm_enabled is not On, whatever intensity is stored.
     */
    public static double femaleGenderEmotePhysicsIntensity() {
        return preferenceEnabled("compatibility.fgm_enabled") ? snapshot.femaleGenderEmotePhysicsIntensity() : 0.0D;
    }

    public static LocalClientSettingsStore.Snapshot snapshot() { return snapshot; }

    /**
     * Stays 0 until an account's settings have been imported.
     */
    public static long settingsRevision() { return settingsRevision; }

    /**
     * Passes false for the authenticated EMF override, so an import through this overload switches
     * the override off.
     */
    public static synchronized boolean importClientSettings(
            String minecraftUuid, long revision, LocalClientSettingsStore.Snapshot remote
    ) throws Exception {
        return importClientSettings(minecraftUuid, revision, remote, false);
    }

    public static synchronized boolean importClientSettings(
            String minecraftUuid, long revision, LocalClientSettingsStore.Snapshot remote,
            boolean authenticatedEmfOverrideEnabled
    ) throws Exception {
        return importClientSettings(minecraftUuid, revision, remote, authenticatedEmfOverrideEnabled, false);
    }

    /**
     * Applies settings pushed for an account at a given revision and reports whether anything
     * visible changed. The UUID is parsed and re-rendered, so it must be a valid UUID, and upper
     * and lower case forms compare equal. Revisions from the same account must strictly increase:
     * a stale or repeated one returns false with no change, while a different account is accepted
     * at any positive revision.
     */
    public static synchronized boolean importClientSettings(
            String minecraftUuid, long revision, LocalClientSettingsStore.Snapshot remote,
            boolean authenticatedEmfOverrideEnabled, boolean authenticatedWfgPhysicsFixEnabled
    ) throws Exception {
        String checkedUuid = UUID.fromString(Objects.requireNonNull(minecraftUuid, "minecraftUuid")).toString();
        Objects.requireNonNull(remote, "remote");
        if (revision < 1L) throw new IllegalArgumentException("Client settings revision must be positive");
        if (checkedUuid.equals(remoteMinecraftUuid) && revision <= settingsRevision) return false;
        // Rotate speed, Flashback rendering and the own name tag are left out of the comparison,
        // and the remote pitch is replaced by the menu's, so a remote change to those alone does
        // not count.
        boolean settingsChanged = !matchesClientSettings(remote);
        // The EMF override is not part of the shared settings; a change of it counts separately.
        boolean compatibilityChanged = remoteMinecraftUuid != null
                && emfOverrideEnabled != authenticatedEmfOverrideEnabled;
        if (settingsChanged) {
            // Keeps the local rotate speed, Flashback rendering, own name tag and the menu's pitch
            // limits, taking everything else from the remote snapshot. If this save throws, the
            // account and revision below are not recorded, so the same revision can be tried
            // again.
            snapshot = store.save(
                    remote.femaleGenderEmotePhysicsIntensity(),
                    localCameraPitch(remote.cameraSettings()),
                    remote.animationFadeMillis(), remote.animationStateDelayMillis(), remote.fallDelayMillis(),
                    new LocalClientSettingsStore.PlayerPreviewTurnSettings(remote.playerPreviewTurnSettings().invertX(),
                            remote.playerPreviewTurnSettings().invertY(), emoteRotateSpeedMultiplier()),
                    remote.emoteActionbarSettings(),
                    remote.sybevexVisibilitySettings(),
                    remote.emotePerspective(),
                    remote.accessoryWarpedEmotesEnabled(),
                    remote.emotePlayerWarpingMultiplier(), remote.emoteAccessoryWarpingMultiplier(),
                    remote.emoteMorphWarpingMultiplier(), snapshot.flashbackSybevexRenderingEnabled(),
                    snapshot.showOwnNameTagEnabled(), remote.flashbackCacheWarningMiB(), remote.flashbackCacheMaximumMiB()
            );
        }
        remoteMinecraftUuid = checkedUuid;
        settingsRevision = revision;
        emfOverrideEnabled = authenticatedEmfOverrideEnabled;
        // Example: the same settings arriving at a new revision with only the EMF flag flipped
        // return true through compatibilityChanged.
        return settingsChanged || compatibilityChanged;
    }

    /**
     * Field-by-field equality with the remote pitch replaced by the menu's, so it compares only
     * what an import would change; the intensity uses exact double equality.
     */
    private static boolean matchesClientSettings(LocalClientSettingsStore.Snapshot remote) {
        return snapshot.femaleGenderEmotePhysicsIntensity() == remote.femaleGenderEmotePhysicsIntensity()
                && snapshot.cameraSettings().equals(localCameraPitch(remote.cameraSettings()))
                && snapshot.animationFadeMillis() == remote.animationFadeMillis()
                && snapshot.animationStateDelayMillis() == remote.animationStateDelayMillis()
                && snapshot.fallDelayMillis() == remote.fallDelayMillis()
                && snapshot.playerPreviewTurnSettings().invertX() == remote.playerPreviewTurnSettings().invertX()
                && snapshot.playerPreviewTurnSettings().invertY() == remote.playerPreviewTurnSettings().invertY()
                && snapshot.emoteActionbarSettings().equals(remote.emoteActionbarSettings())
                && snapshot.sybevexVisibilitySettings().equals(remote.sybevexVisibilitySettings())
                && snapshot.emotePerspective() == remote.emotePerspective()
                && snapshot.accessoryWarpedEmotesEnabled() == remote.accessoryWarpedEmotesEnabled()
                && snapshot.emotePlayerWarpingMultiplier() == remote.emotePlayerWarpingMultiplier()
                && snapshot.emoteAccessoryWarpingMultiplier() == remote.emoteAccessoryWarpingMultiplier()
                && snapshot.emoteMorphWarpingMultiplier() == remote.emoteMorphWarpingMultiplier()
                && snapshot.flashbackCacheWarningMiB() == remote.flashbackCacheWarningMiB()
                && snapshot.flashbackCacheMaximumMiB() == remote.flashbackCacheMaximumMiB();
    }

    /**
     * Forgets the account, so the next import is accepted at any positive revision and does not
     * report an EMF change; the friendship sets are kept.
     */
    public static synchronized void disconnectAccount() {
        remoteMinecraftUuid = null;
        settingsRevision = 0L;
        emfOverrideEnabled = false;
    }

    public static boolean emfOverrideEnabled() { return emfOverrideEnabled; }

    /**
     * Reads the same fgm_enabled choice that gates the physics intensity above.
     */
    public static boolean wfgPhysicsFixEnabled() {
        return preferenceEnabled("compatibility.fgm_enabled");
    }

    // Replaces the pitch limits with the ones chosen in the menu.
    private static LocalClientSettingsStore.CameraSettings localCameraPitch(
            LocalClientSettingsStore.CameraSettings camera
    ) {
        // Distance and the three target offsets come from the argument; only the two pitch limits
        // are parsed from the menu strings, so -30 and 60 give -30.0 and 60.0.
        return new LocalClientSettingsStore.CameraSettings(
                camera.defaultDistanceBlocks(),
                Double.parseDouble(preference("emotes.minimum_pitch")),
                Double.parseDouble(preference("emotes.maximum_pitch")),
                camera.targetOffsetXBlocks(),
                camera.targetOffsetYBlocks(),
                camera.targetOffsetZBlocks()
        );
    }

    public static LocalClientSettingsStore.CameraSettings cameraSettings() {
        return snapshot.cameraSettings();
    }

    public static long animationFadeMillis() { return snapshot.animationFadeMillis(); }

    public static long animationStateDelayMillis() { return snapshot.animationStateDelayMillis(); }

    public static long fallDelayMillis() { return snapshot.fallDelayMillis(); }

    public static LocalClientSettingsStore.PlayerPreviewTurnSettings
            playerPreviewTurnSettings() { return snapshot.playerPreviewTurnSettings(); }
    public static int emoteRotateSpeedMultiplier() { return playerPreviewTurnSettings().emoteRotateSpeedMultiplier(); }

    public static LocalClientSettingsStore.EmoteActionbarSettings
            emoteActionbarSettings() { return snapshot.emoteActionbarSettings(); }

    public static LocalClientSettingsStore.SybevexVisibilitySettings
            sybevexVisibilitySettings() { return snapshot.sybevexVisibilitySettings(); }

    public static LocalClientSettingsStore.EmotePerspective
            emotePerspective() { return snapshot.emotePerspective(); }

    public static boolean accessoryWarpedEmotesEnabled() {
        return snapshot.accessoryWarpedEmotesEnabled();
    }

    public static int emotePlayerWarpingMultiplier() {
        return snapshot.emotePlayerWarpingMultiplier();
    }

    public static int emoteAccessoryWarpingMultiplier() {
        return snapshot.emoteAccessoryWarpingMultiplier();
    }

    public static int emoteMorphWarpingMultiplier() {
        return snapshot.emoteMorphWarpingMultiplier();
    }

    public static boolean flashbackSybevexRenderingEnabled() {
        return snapshot.flashbackSybevexRenderingEnabled();
    }

    public static boolean showOwnNameTagEnabled() {
        // Off while Sybevex features are disabled; the saved preference is kept.
        return featuresEnabled() && snapshot.showOwnNameTagEnabled();
    }

    public static int flashbackCacheWarningMiB() {
        return snapshot.flashbackCacheWarningMiB();
    }

    public static int flashbackCacheMaximumMiB() {
        return snapshot.flashbackCacheMaximumMiB();
    }

    public static int preciseEmoteVertexMultiplier() {
        // Alias for the accessory warping multiplier.
        return emoteAccessoryWarpingMultiplier();
    }

    public static boolean liveSyncEnabled() {
        return preferenceEnabled("general.websocket");
    }

    public static boolean featuresEnabled() {
        return preferenceEnabled("general.enabled");
    }

    /**
     * Emotes need both the general.enabled switch and emotes.enabled.
     */
    public static boolean emotesEnabled() {
        return featuresEnabled() && preferenceEnabled("emotes.enabled");
    }

    /**
     * Resolves how the viewer relates to playerId and applies the audience choice stored under
     * key. A null playerId gives false; self holds only when a client exists and the id read from
     * it equals playerId.
     */
    public static boolean allowsAudience(String key, UUID playerId) {
        class_310 client = class_310.method_1551();
        boolean self = client != null && client.method_1548().method_44717().equals(playerId);
        return playerId != null && allowsAudienceSelection(preference(key), self,
                remoteFriendships.contains(playerId), remoteFriendsOfFriends.contains(playerId));
    }

    /**
     * Decides from an audience label alone; unknown labels allow nobody. Example: Friends of
     * Friends with self and friend false but mutualFriend true gives true, while Friends with the
     * same inputs gives false.
     */
    public static boolean allowsAudienceSelection(
            String audience, boolean self, boolean friend, boolean mutualFriend
    ) {
        return switch (audience) {
            case "Everyone" -> true;
            case "Only Me" -> self;
            case "Friends" -> self || friend;
            case "Friends of Friends" -> self || friend || mutualFriend;
            default -> false;
        };
    }
    public static boolean showsRemoteEmotes(UUID playerId) {
        return emotesEnabled() && allowsAudience("emotes.emote_audience", playerId);
    }
    public static boolean showsRemoteAccessories(UUID playerId) {
        return featuresEnabled() && preferenceEnabled("cosmetics.enabled")
                && allowsAudience("emotes.accessory_audience", playerId);
    }

    /**
     * Nothing shows while general.enabled is off; capes use the cloak switch and audience, morph
     * and skin share the morph ones, and every other type falls back to the accessory rules.
     */
    public static boolean showsCosmetic(UUID playerId, String type) {
        if (!featuresEnabled()) return false;
        if ("cape".equals(type)) return preferenceEnabled("cloaks.enabled") && allowsAudience("cloaks.audience", playerId);
        if ("morph".equals(type) || "skin".equals(type)) {
            return preferenceEnabled("morphs.enabled") && allowsAudience("morphs.audience", playerId);
        }
        return showsRemoteAccessories(playerId);
    }

    /**
     * Unlike replaceAudienceRelations, this keeps friends of friends and schedules no effect
     * clearing.
     */
    public static synchronized void replaceRemoteFriendships(final Set<UUID> playerIds) {
        remoteFriendships = Set.copyOf(Objects.requireNonNull(playerIds, "playerIds"));
    }

    /**
     * Copy-on-write: a new set is built and published as an immutable copy, so unlocked readers
     * see either the old set or the new one. Adding a present id or removing an absent one leaves
     * the contents unchanged.
     */
    public static synchronized void setRemoteFriendship(final UUID playerId, final boolean friend) {
        final UUID checkedPlayerId = Objects.requireNonNull(playerId, "playerId");
        final Set<UUID> updated = new HashSet<>(remoteFriendships);
        if (friend) updated.add(checkedPlayerId);
        else updated.remove(checkedPlayerId);
        remoteFriendships = Set.copyOf(updated);
    }

    public static synchronized void clearRemoteFriendships() {
        remoteFriendships = Set.of();
        remoteFriendsOfFriends = Set.of();
    }

    /**
     * Needs emotes enabled in the menu as well as broadcastMyEmotes in the snapshot.
     */
    public static boolean broadcastsMyEmotes() {
        return emotesEnabled() && sybevexVisibilitySettings().broadcastMyEmotes();
    }

    /**
     * Each shorter overload forwards to a longer one, filling the parameters it lacks from the
     * current getters, until the seventeen-argument overload writes the store.
     */
    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity,
            final LocalClientSettingsStore.CameraSettings cameraSettings
    ) throws Exception {
        // Values not passed keep their current settings.
        saveSettings(
                femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis(),
                animationStateDelayMillis(), fallDelayMillis(), playerPreviewTurnSettings(),
                emoteActionbarSettings(), sybevexVisibilitySettings(), emotePerspective()
        );
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity,
            final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis
    ) throws Exception {
        saveSettings(
                femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                animationStateDelayMillis(), fallDelayMillis(), playerPreviewTurnSettings(),
                emoteActionbarSettings(), sybevexVisibilitySettings(), emotePerspective()
        );
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity,
            final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis,
            final long animationStateDelayMillis,
            final long fallDelayMillis
    ) throws Exception {
        saveSettings(
                femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings(),
                emoteActionbarSettings(), sybevexVisibilitySettings(), emotePerspective()
        );
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity,
            final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis,
            final long animationStateDelayMillis,
            final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings
    ) throws Exception {
        saveSettings(
                femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings,
                emoteActionbarSettings(), sybevexVisibilitySettings(), emotePerspective()
        );
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity,
            final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis,
            final long animationStateDelayMillis,
            final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings
    ) throws Exception {
        saveSettings(
                femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings,
                emoteActionbarSettings, sybevexVisibilitySettings(), emotePerspective()
        );
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity,
            final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis,
            final long animationStateDelayMillis,
            final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings,
            final LocalClientSettingsStore.SybevexVisibilitySettings sybevexVisibilitySettings,
            final LocalClientSettingsStore.EmotePerspective emotePerspective
    ) throws Exception {
        // Fills accessoryWarpedEmotesEnabled from the current snapshot.
        saveSettings(
                femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings,
                emoteActionbarSettings, sybevexVisibilitySettings, emotePerspective,
                accessoryWarpedEmotesEnabled()
        );
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity,
            final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis,
            final long animationStateDelayMillis,
            final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings,
            final LocalClientSettingsStore.SybevexVisibilitySettings sybevexVisibilitySettings,
            final LocalClientSettingsStore.EmotePerspective emotePerspective,
            final boolean accessoryWarpedEmotesEnabled
    ) throws Exception {
        // Goes to the twelve-argument overload, which then adds the current morph multiplier.
        saveSettings(
                femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings,
                emoteActionbarSettings, sybevexVisibilitySettings, emotePerspective,
                accessoryWarpedEmotesEnabled, emotePlayerWarpingMultiplier(),
                emoteAccessoryWarpingMultiplier()
        );
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity,
            final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis,
            final long animationStateDelayMillis,
            final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings,
            final LocalClientSettingsStore.SybevexVisibilitySettings sybevexVisibilitySettings,
            final LocalClientSettingsStore.EmotePerspective emotePerspective,
            final boolean accessoryWarpedEmotesEnabled,
            final int preciseEmoteVertexMultiplier
    ) throws Exception {
        // The single multiplier sets both the accessory and the morph multiplier while the player
        // multiplier keeps its current value, so passing 3 stores accessory 3 and morph 3.
        saveSettings(
                femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings,
                emoteActionbarSettings, sybevexVisibilitySettings, emotePerspective,
                accessoryWarpedEmotesEnabled, emotePlayerWarpingMultiplier(), preciseEmoteVertexMultiplier,
                preciseEmoteVertexMultiplier
        );
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity, final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis, final long animationStateDelayMillis, final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings,
            final LocalClientSettingsStore.SybevexVisibilitySettings sybevexVisibilitySettings,
            final LocalClientSettingsStore.EmotePerspective emotePerspective,
            final boolean accessoryWarpedEmotesEnabled, final int emotePlayerWarpingMultiplier,
            final int emoteAccessoryWarpingMultiplier
    ) throws Exception {
        saveSettings(femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis,
                animationStateDelayMillis, fallDelayMillis, playerPreviewTurnSettings,
                emoteActionbarSettings, sybevexVisibilitySettings, emotePerspective,
                accessoryWarpedEmotesEnabled, emotePlayerWarpingMultiplier,
                emoteAccessoryWarpingMultiplier, emoteMorphWarpingMultiplier());
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity, final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis, final long animationStateDelayMillis, final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings,
            final LocalClientSettingsStore.SybevexVisibilitySettings sybevexVisibilitySettings,
            final LocalClientSettingsStore.EmotePerspective emotePerspective,
            final boolean accessoryWarpedEmotesEnabled, final int emotePlayerWarpingMultiplier,
            final int emoteAccessoryWarpingMultiplier, final int emoteMorphWarpingMultiplier
    ) throws Exception {
        // showOwnNameTagEnabled() is the gated getter, so it supplies false whenever
        // general.enabled is not On; the same holds for the overload below.
        saveSettings(femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis, animationStateDelayMillis,
                fallDelayMillis, playerPreviewTurnSettings, emoteActionbarSettings, sybevexVisibilitySettings,
                emotePerspective, accessoryWarpedEmotesEnabled, emotePlayerWarpingMultiplier,
                emoteAccessoryWarpingMultiplier, emoteMorphWarpingMultiplier,
                flashbackSybevexRenderingEnabled(), showOwnNameTagEnabled(),
                flashbackCacheWarningMiB(), flashbackCacheMaximumMiB());
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity, final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis, final long animationStateDelayMillis, final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings,
            final LocalClientSettingsStore.SybevexVisibilitySettings sybevexVisibilitySettings,
            final LocalClientSettingsStore.EmotePerspective emotePerspective,
            final boolean accessoryWarpedEmotesEnabled, final int emotePlayerWarpingMultiplier,
            final int emoteAccessoryWarpingMultiplier, final boolean flashbackSybevexRenderingEnabled
    ) throws Exception {
        saveSettings(femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis, animationStateDelayMillis,
                fallDelayMillis, playerPreviewTurnSettings, emoteActionbarSettings, sybevexVisibilitySettings,
                emotePerspective, accessoryWarpedEmotesEnabled, emotePlayerWarpingMultiplier,
                emoteAccessoryWarpingMultiplier, flashbackSybevexRenderingEnabled, showOwnNameTagEnabled());
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity, final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis, final long animationStateDelayMillis, final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings,
            final LocalClientSettingsStore.SybevexVisibilitySettings sybevexVisibilitySettings,
            final LocalClientSettingsStore.EmotePerspective emotePerspective,
            final boolean accessoryWarpedEmotesEnabled, final int emotePlayerWarpingMultiplier,
            final int emoteAccessoryWarpingMultiplier, final boolean flashbackSybevexRenderingEnabled,
            final boolean showOwnNameTagEnabled
    ) throws Exception {
        saveSettings(femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis, animationStateDelayMillis,
                fallDelayMillis, playerPreviewTurnSettings, emoteActionbarSettings, sybevexVisibilitySettings,
                emotePerspective, accessoryWarpedEmotesEnabled, emotePlayerWarpingMultiplier,
                emoteAccessoryWarpingMultiplier, flashbackSybevexRenderingEnabled, showOwnNameTagEnabled,
                flashbackCacheWarningMiB(), flashbackCacheMaximumMiB());
    }

    public static synchronized void saveSettings(
            final double femaleGenderEmotePhysicsIntensity, final LocalClientSettingsStore.CameraSettings cameraSettings,
            final long animationFadeMillis, final long animationStateDelayMillis, final long fallDelayMillis,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings playerPreviewTurnSettings,
            final LocalClientSettingsStore.EmoteActionbarSettings emoteActionbarSettings,
            final LocalClientSettingsStore.SybevexVisibilitySettings sybevexVisibilitySettings,
            final LocalClientSettingsStore.EmotePerspective emotePerspective,
            final boolean accessoryWarpedEmotesEnabled, final int emotePlayerWarpingMultiplier,
            final int emoteAccessoryWarpingMultiplier, final boolean flashbackSybevexRenderingEnabled,
            final boolean showOwnNameTagEnabled, final int flashbackCacheWarningMiB, final int flashbackCacheMaximumMiB
    ) throws Exception {
        // Adds the current morph multiplier, which this parameter list lacks.
        saveSettings(femaleGenderEmotePhysicsIntensity, cameraSettings, animationFadeMillis, animationStateDelayMillis,
                fallDelayMillis, playerPreviewTurnSettings, emoteActionbarSettings, sybevexVisibilitySettings,
                emotePerspective, accessoryWarpedEmotesEnabled, emotePlayerWarpingMultiplier,
                emoteAccessoryWarpingMultiplier, emoteMorphWarpingMultiplier(), flashbackSybevexRenderingEnabled,
                showOwnNameTagEnabled, flashbackCacheWarningMiB, flashbackCacheMaximumMiB);
    }

    /**
     * Writes every value through the store, then mirrors the pitch limits into the menu map and
     * the preferences file. The store is written first, so if it throws neither snapshot nor menu
     * changes. menuPreferencesSnapshot is not updated here, so the next importMenuPreferences
     * saves again, and no client-thread reconciliation is scheduled.
     */
    public static synchronized void saveSettings(
            final double intensity, final LocalClientSettingsStore.CameraSettings camera,
            final long fade, final long stateDelay, final long fallDelay,
            final LocalClientSettingsStore.PlayerPreviewTurnSettings turns,
            final LocalClientSettingsStore.EmoteActionbarSettings actionbar,
            final LocalClientSettingsStore.SybevexVisibilitySettings visibility,
            final LocalClientSettingsStore.EmotePerspective perspective,
            final boolean warpedEmotes, final int player, final int accessory, final int morph,
            final boolean flashback, final boolean ownNameTag, final int cacheWarning, final int cacheMaximum
    ) throws Exception {
        LocalClientSettingsStore.Snapshot saved = store.save(intensity, camera, fade, stateDelay, fallDelay,
                turns, actionbar, visibility, perspective, warpedEmotes, player, accessory, morph,
                flashback, ownNameTag, cacheWarning, cacheMaximum);
        snapshot = saved;
        LinkedHashMap<String, String> preferences = new LinkedHashMap<>(menuPreferences);
        // The menu stores the pitch limits as whole degrees.
        preferences.put("emotes.minimum_pitch", Long.toString(Math.round(camera.minimumPitchDegrees())));
        // Rounding example: -45.6 becomes -46 and 89.5 becomes 90.
        preferences.put("emotes.maximum_pitch", Long.toString(Math.round(camera.maximumPitchDegrees())));
        // If this write throws, snapshot already holds the new values while menuPreferences keeps
        // the old pitch.
        SettingsPreferencesStore.save(preferencesFile, preferences);
        menuPreferences = Map.copyOf(preferences);
    }

    /**
     * Read under the lock because configFile is not volatile and initialize reassigns it.
     */
    public static synchronized Path configFile() { return configFile; }
}
