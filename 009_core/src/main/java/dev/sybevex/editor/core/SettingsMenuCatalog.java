/*
 * Holds the fixed catalog of settings controls and the tab layout that places them on screen.
 * createControls builds one read-only, insertion-ordered map from setting key to a Control record
 * carrying its label, widget kind, default, allowed choices or numeric bounds, and Control.accepts
 * is the test any proposed value must pass. The layout methods assemble SettingsUiLayoutStore tab
 * groups, sections, groups and rows whose content entries name keys from that map, and
 * appearanceSetting reads row titles from it, so a key must be in the map before such a row is
 * built. The pre-prefixed methods derive smaller key sets by subtracting named groups of keys from
 * the full set.
 */
package dev.sybevex.editor.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Settings menu layout and controls. */
public final class SettingsMenuCatalog {
    /**
     * Each key string is both a CONTROLS map key and the value a layout Content entry points to;
     * row ids are made by appending ".setting", so UI_SOUNDS yields the row id
     * "appearance.ui_sounds.setting".
     */
    public static final String UI_SOUNDS = "appearance.ui_sounds";
    /**
     * Listed in NEW_APPEARANCE_KEYS but not in APPEARANCE_VALUES, which is why appearanceKey tests
     * it with a separate equals.
     */
    public static final String PERSISTENT_APPEARANCE = "appearance.persistent";
    public static final String COMPACT_BUTTONS = "appearance.compact_buttons";
    public static final String MENU_PLAYER_DOLL = "appearance.menu_player_doll";
    public static final String PAUSE_MENU_PLAYER_DOLL = "appearance.pause_menu_player_doll";
    /**
     * Holds the menu button type and four new toggles. The button type appears as a literal
     * because MENU_BUTTON_TYPE is declared further down, and Java does not allow a static field to
     * be named by simple name in an initializer above its declaration. Set.of throws on duplicate
     * elements, so adding a key already listed fails class initialisation.
     */
    public static final Set<String> APPEARANCE_VALUES = Set.of(
            "appearance.menu_button_type", COMPACT_BUTTONS, MENU_PLAYER_DOLL, PAUSE_MENU_PLAYER_DOLL, UI_SOUNDS);
    /**
     * The five toggles that createControls builds in its loop and preAppearanceKeys removes. It
     * leaves out MENU_BUTTON_TYPE, so that key survives preAppearanceKeys and is dropped by
     * preMenuButtonKeys. Static fields initialise top to bottom, and CONTROLS reads this set while
     * being built, so it has to stay declared above CONTROLS.
     */
    public static final Set<String> NEW_APPEARANCE_KEYS = Set.of(
            PERSISTENT_APPEARANCE, COMPACT_BUTTONS, MENU_PLAYER_DOLL, PAUSE_MENU_PLAYER_DOLL, UI_SOUNDS);
    /**
     * Must equal the literal used in APPEARANCE_VALUES and in the dropdown put in createControls;
     * appearanceKey, preMenuButtonKeys and appearanceSection all rely on the three matching.
     */
    public static final String MENU_BUTTON_TYPE = "appearance.menu_button_type";
    /**
     * Blur and opacity are both 0 to 100 percent ranges in steps of 1 with default 50;
     * wheelBackgroundGroup lays them out and WHEEL_BACKGROUND_KEYS lets the pre-key methods
     * subtract them.
     */
    public static final String WHEEL_BACKGROUND_BLUR = "emotes.background_blur";
    public static final String WHEEL_BACKGROUND_OPACITY = "emotes.background_opacity";

    /**
     * True for six keys: the five in APPEARANCE_VALUES plus PERSISTENT_APPEARANCE, which are
     * exactly the keys shown in the Menu group of appearanceSection. For example
     * "appearance.compact_buttons" matches the set, while "emotes.shift_lock" fails both tests.
     */
    public static boolean appearanceKey(String key) {
        // Pass a non-null key: Set.of collections do not permit null, and their contains may throw
        // NullPointerException when given it.
        return APPEARANCE_VALUES.contains(key) || PERSISTENT_APPEARANCE.equals(key);
    }

    public static final Set<String> WHEEL_BACKGROUND_KEYS =
            Set.of(WHEEL_BACKGROUND_BLUR, WHEEL_BACKGROUND_OPACITY);

    /**
     * Both stationary-turn toggles default to On and sit in the map right after the
     * PhysicsModsSettings controls; stationaryTurnSettings gives them rows titled from their
     * labels.
     */
    public static final String EMOTE_RIGHT_CLICK_TURN = "emotes.right_click_turn";
    public static final String EMOTE_SHIFT_LOCK = "emotes.shift_lock";
    /**
     * Both pitch controls share the range -90 to 90 in whole-degree steps and differ only in label
     * and default, -60 for the minimum and 90 for the maximum. accepts checks each value against
     * that shared range on its own.
     */
    public static final String MINIMUM_PITCH = "emotes.minimum_pitch";
    public static final String MAXIMUM_PITCH = "emotes.maximum_pitch";
    public static final Set<String> CAMERA_PITCH_KEYS =
            Set.of(MINIMUM_PITCH, MAXIMUM_PITCH);

    /**
     * Of the three rich presence toggles only RICH_PRESENCE_ENABLED defaults to On; the server and
     * player count toggles start Off. They are the first three entries put into CONTROLS.
     */
    public static final String RICH_PRESENCE_ENABLED = "rich_presence.enabled";
    public static final String RICH_PRESENCE_SHOW_SERVER = "rich_presence.show_server";
    public static final String RICH_PRESENCE_SHOW_PLAYER_COUNT =
            "rich_presence.show_player_count";
    /**
     * These grouping sets are immutable and unordered, so they suit membership tests but not row
     * order; rows appear in the order of the List.of calls in the layout methods.
     */
    public static final Set<String> RICH_PRESENCE_KEYS = Set.of(
            RICH_PRESENCE_ENABLED,
            RICH_PRESENCE_SHOW_SERVER,
            RICH_PRESENCE_SHOW_PLAYER_COUNT);

    public static final Set<String> STATIONARY_TURN_KEYS =
            Set.of(EMOTE_RIGHT_CLICK_TURN, EMOTE_SHIFT_LOCK);

    /**
     * Not instantiable; every member is static.
     */
    private SettingsMenuCatalog() {
    }

    /** Emote Broadcast row of the Emotes tab. */
    public static SettingsUiLayoutStore.Setting broadcastSetting() {
        // Uses the key-plus-".setting" id like the other rows, but its title is a literal rather
        // than the control label, so it will not follow a change to the emotes.broadcast label.
        // tabGroups places it second in the Emotes group, after emotes.enabled.
        return new SettingsUiLayoutStore.Setting("emotes.broadcast.setting", "Broadcast My Emotes",
                "Let other Sybevex players see your emotes.",
                List.of(new SettingsUiLayoutStore.Content("control", "emotes.broadcast")));
    }

    /**
     * Built once when the class initialises and shared by all callers. createControls reads
     * NEW_APPEARANCE_KEYS, which is why this field comes after that set; swapping the two would
     * hand the loop a null set and fail initialisation.
     */
    private static final Map<String, Control> CONTROLS = createControls();

    /**
     * Returns the shared read-only map itself; put and remove through it throw
     * UnsupportedOperationException. Iteration follows createControls insertion order, and get on
     * an unknown key returns null.
     */
    public static Map<String, Control> controls() {
        return CONTROLS;
    }

    /**
     * The key view of the read-only map keeps the same order and also rejects removal, so the
     * pre-key methods copy it into a HashSet before subtracting.
     */
    public static Set<String> keys() {
        return CONTROLS.keySet();
    }

    /**
     * Each Control repeats its map key as its key field. Non-range kinds pass placeholder bounds 0
     * and 0 with step 1, which accepts never reads for them. With a LinkedHashMap, a second put
     * under a key already present replaces the Control but keeps that key's first position.
     */
    private static Map<String, Control> createControls() {
        // Insertion order here becomes the order any caller sees when iterating controls() or
        // keys().
        var result = new LinkedHashMap<String, Control>();
        // Toggles use exactly the choices "Off" and "On"; accepts compares with equals, so "on" or
        // "true" is rejected.
        result.put(RICH_PRESENCE_ENABLED, new Control(RICH_PRESENCE_ENABLED, "Discord Rich Presence", "toggle",
                "On", List.of("Off", "On"),
                0, 0, 1, ""));
        result.put(RICH_PRESENCE_SHOW_SERVER, new Control(RICH_PRESENCE_SHOW_SERVER, "Show Public Server",
                "toggle", "Off", List.of("Off", "On"), 0, 0, 1, ""));
        result.put(RICH_PRESENCE_SHOW_PLAYER_COUNT, new Control(RICH_PRESENCE_SHOW_PLAYER_COUNT,
                "Optional Player Stats", "toggle", "Off", List.of("Off", "On"), 0, 0, 1, ""));
        // Range defaults are text that accepts must also pass: "-60" gives (-60 - -90) / 1 = 30, a
        // whole step inside -90..90.
        result.put(MINIMUM_PITCH, new Control(MINIMUM_PITCH, "Minimum Camera Pitch", "range", "-60",
                List.of(), -90, 90, 1, "°"));
        result.put(MAXIMUM_PITCH, new Control(MAXIMUM_PITCH, "Maximum Camera Pitch", "range", "90",
                List.of(), -90, 90, 1, "°"));
        // Whatever controls PhysicsModsSettings.controls() yields are inserted here, between the
        // pitch ranges and the turn toggles, each under its own key(). Should one of those keys
        // equal a key put later in this method, the later put replaces it but the entry keeps this
        // position.
        PhysicsModsSettings.controls().forEach(control -> result.put(control.key(), control));
        result.put(EMOTE_RIGHT_CLICK_TURN, new Control(EMOTE_RIGHT_CLICK_TURN, "Right-click Turning", "toggle",
                "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put(EMOTE_SHIFT_LOCK, new Control(EMOTE_SHIFT_LOCK, "Shift Lock", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        result.put(WHEEL_BACKGROUND_BLUR, new Control(WHEEL_BACKGROUND_BLUR, "Background Blur", "range", "50",
                List.of(), 0, 100, 1, "%"));
        result.put(WHEEL_BACKGROUND_OPACITY, new Control(WHEEL_BACKGROUND_OPACITY, "Background Opacity",
                "range", "50", List.of(), 0, 100, 1, "%"));
        // Builds the five NEW_APPEARANCE_KEYS toggles in one loop. Their relative order in the map
        // follows Set.of iteration, which the library leaves unspecified and which may differ
        // between runs, unlike the fixed order of the explicit puts around them. The two player
        // doll keys and UI_SOUNDS default On; PERSISTENT_APPEARANCE and COMPACT_BUTTONS default
        // Off.
        for (var key : NEW_APPEARANCE_KEYS)
            result.put(key, new Control(key,
                    switch (key) {
                        // A key added to NEW_APPEARANCE_KEYS without its own case falls to the
                        // default label, "Sybevex UI Sounds".
                        case PERSISTENT_APPEARANCE -> "Persistent Appearance";
                        case COMPACT_BUTTONS -> "Compact Buttons";
                        case MENU_PLAYER_DOLL -> "Menu Player Doll";
                        case PAUSE_MENU_PLAYER_DOLL -> "Pause Menu Player Doll";
                        default -> "Sybevex UI Sounds";
                    },
                    "toggle",
                    key.equals(MENU_PLAYER_DOLL) || key.equals(PAUSE_MENU_PLAYER_DOLL)
                            || key.equals(UI_SOUNDS) ? "On" : "Off",
                    List.of("Off", "On"), 0, 0, 1, ""));
        // Key literal equals MENU_BUTTON_TYPE; "Sybevex" and "Minecraft" are the only accepted
        // values.
        result.put("appearance.menu_button_type", new Control("appearance.menu_button_type", "Menu Button Type",
                "dropdown", "Sybevex", List.of("Sybevex", "Minecraft"), 0, 0, 1, ""));
        // From here on keys are written as literals, and tabGroups repeats the same literals in
        // its Content entries, so renaming one of these keys means changing both places.
        result.put("general.enabled", new Control("general.enabled", "Sybevex", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        result.put("preferences.auto_update", new Control("preferences.auto_update", "Auto Update", "toggle",
                "Off", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("general.websocket", new Control("general.websocket", "Live website sync", "toggle",
                "On", List.of("Off", "On"), 0, 0, 1, ""));
        // Segmented controls validate like toggles and dropdowns, by exact membership in choices:
        // "12 hours" passes, "12h" does not.
        result.put("general.time_format", new Control("general.time_format", "Time Format", "segmented",
                "12 hours", List.of("12 hours",
                        "24 hours"), 0, 0, 1, ""));
        // Invert X and Y are separate controls validated on their own, but they share one layout
        // row titled "Camera Turning" in tabGroups.
        result.put("preferences.invert_x", new Control("preferences.invert_x", "Invert Camera X", "toggle",
                "Off", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("preferences.invert_y", new Control("preferences.invert_y", "Invert Camera Y", "toggle",
                "Off", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("preferences.show_own_name_tag", new Control("preferences.show_own_name_tag",
                "Own Nametag", "toggle", "On", List.of("Off", "On"),
                0, 0, 1, ""));
        result.put("preferences.nameplate_tags", new Control("preferences.nameplate_tags",
                "Sybevex Tags in Nameplate", "toggle", "On", List.of("Off", "On"),
                0, 0, 1, ""));
        result.put("preferences.tablist_tags", new Control("preferences.tablist_tags",
                "Sybevex Tags in Tab-list", "toggle", "On", List.of("Off", "On"),
                0, 0, 1, ""));
        // A button's choices list is empty and accepts ignores it; the only accepted value is the
        // default text "Open Keybinds…", written with the single ellipsis character.
        result.put("preferences.keybinds", new Control("preferences.keybinds", "Sybevex Keybinds", "button",
                "Open Keybinds…", List.of(), 0, 0, 1, ""));
        result.put("social.activity_status", new Control("social.activity_status", "Activity Status",
                "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        // Friend requests take three choices and server join invites two, and the lists differ:
        // "Friends of Friends" is rejected by server_join_invites, and "Friends" by
        // friend_request_permission.
        result.put("social.friend_request_permission", new Control("social.friend_request_permission",
                "Incoming Friend Request", "segmented", "Everyone",
                List.of("Everyone", "Friends of Friends", "None"), 0, 0, 1, ""));
        result.put("social.server_join_invites", new Control("social.server_join_invites",
                "Server Join Invites", "segmented", "Friends", List.of("Friends", "None"), 0, 0, 1, ""));
        // Emotes, cosmetics, morphs and capes each start with an enabled toggle defaulting On,
        // followed by their audience, interaction and playerdoll controls where they have them.
        result.put("emotes.enabled", new Control("emotes.enabled", "Emotes", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        result.put("emotes.broadcast", new Control("emotes.broadcast", "Broadcast My Emotes", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        // The five audience dropdowns, for emotes, emote sounds, cosmetics, morphs and capes,
        // share the same five choices including "Only Me"; the two interactions segments offer
        // four and lack "Only Me".
        result.put("emotes.emote_audience", new Control("emotes.emote_audience", "Emote View", "dropdown",
                "Everyone", List.of("Everyone", "Friends", "Friends of Friends", "Only Me", "None"), 0, 0, 1, ""));
        result.put("emotes.sound_audience", new Control("emotes.sound_audience", "Emote Sounds", "dropdown",
                "Everyone", List.of("Everyone", "Friends", "Friends of Friends", "Only Me", "None"), 0, 0, 1, ""));
        result.put("emotes.interactions", new Control("emotes.interactions", "Emote Interactions",
                "segmented", "Everyone", List.of("Everyone", "Friends", "Friends of Friends", "None"), 0, 0, 1, ""));
        // Playerdoll placement defaults to "Top Left"; turning it off is the choice "None", not a
        // separate toggle.
        result.put("emotes.playerdoll", new Control("emotes.playerdoll", "Playerdoll Preview", "dropdown",
                "Top Left", List.of("Top Left", "Bottom Left", "Top Right", "Bottom Right", "None"), 0, 0, 1, ""));
        result.put("cosmetics.enabled", new Control("cosmetics.enabled", "Cosmetics", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        // Keeps its emotes prefix but is inserted among the cosmetics controls and laid out in the
        // Cosmetics section as "Cosmetics View".
        result.put("emotes.accessory_audience", new Control("emotes.accessory_audience", "Cosmetics View",
                "dropdown", "Everyone", List.of("Everyone", "Friends", "Friends of Friends", "Only Me", "None"), 0, 0, 1, ""));
        result.put("cosmetics.interactions", new Control("cosmetics.interactions",
                "Cosmetic Interactions", "segmented", "Everyone",
                List.of("Everyone", "Friends", "Friends of Friends", "None"), 0, 0, 1, ""));
        result.put("cosmetics.playerdoll", new Control("cosmetics.playerdoll", "Playerdoll Cosmetics",
                "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("morphs.enabled", new Control("morphs.enabled", "Morphs", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        result.put("morphs.audience", new Control("morphs.audience", "Morph View", "dropdown", "Everyone",
                List.of("Everyone", "Friends", "Friends of Friends", "Only Me", "None"), 0, 0, 1, ""));
        result.put("morphs.playerdoll", new Control("morphs.playerdoll", "Playerdoll Morph", "toggle",
                "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("cloaks.enabled", new Control("cloaks.enabled", "Capes", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        result.put("cloaks.audience", new Control("cloaks.audience", "Cape View", "dropdown", "Everyone",
                List.of("Everyone", "Friends", "Friends of Friends", "Only Me", "None"), 0, 0, 1, ""));
        result.put("misc.cosmetic_states", new Control("misc.cosmetic_states", "Cosmetic States", "toggle",
                "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("misc.particles", new Control("misc.particles", "Render Particles", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        // Unlike the other ranges written out in this method, this one has a fractional step: 0.1
        // to 10 seconds in steps of 0.1. For "0.5", (0.5 - 0.1) / 0.1 comes out at or within
        // rounding of 4, so accepts passes it; "0.55" lands near 4.5, half a step off, and fails.
        // The 0.000001 tolerance in accepts is what lets such inexact binary quotients count as
        // whole steps.
        result.put("animation.fall_delay", new Control("animation.fall_delay", "Falling Activation", "range",
                "0.5", List.of(), 0.1, 10, 0.1, "s"));
        // Warping values use the multiplication sign "×", so "4x" with a letter x is not accepted;
        // "Disabled" is a fifth choice beside the four multipliers.
        result.put("emotes.bend_smoothness", new Control("emotes.bend_smoothness", "Player",
                "dropdown", "4×", List.of("1×", "2×", "4×", "8×", "Disabled"), 0, 0, 1, ""));
        result.put("emotes.accessory_warping", new Control("emotes.accessory_warping", "Accessories",
                "dropdown", "4×", List.of("1×", "2×", "4×", "8×", "Disabled"), 0, 0, 1, ""));
        result.put("emotes.morph_warping", new Control("emotes.morph_warping", "Morphs", "dropdown", "4×",
                List.of("1×", "2×", "4×", "8×", "Disabled"), 0, 0, 1, ""));
        // Rotate speed is segmented and, unlike the warping dropdowns, has no "Disabled" choice;
        // its default is "2×".
        result.put("emotes.rotate_speed", new Control("emotes.rotate_speed", "Rotate Sensitivity",
                "segmented", "2×", List.of("1×", "2×", "4×", "8×"), 0, 0, 1, ""));
        // Whole seconds from 0 to 60: "0" passes, while "1.5" gives 1.5 steps, which rint rounds
        // to 2, leaving it 0.5 off-step, so it is rejected.
        result.put("emotes.actionbar", new Control("emotes.actionbar", "Emote Actionbar", "range", "1",
                List.of(), 0, 60, 1, "s"));
        result.put("compatibility.flashback_sybevex_rendering", new Control(
                "compatibility.flashback_sybevex_rendering", "Sybevex Rendering", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        // Warning and maximum are separate ranges over 1 to 1024 MiB, with defaults 318 and 512;
        // each value is checked only against its own bounds.
        result.put("compatibility.flashback_cache_warning", new Control("compatibility.flashback_cache_warning",
                "Warning", "range", "318", List.of(), 1, 1024, 1, "MiB"));
        result.put("compatibility.flashback_cache_maximum", new Control("compatibility.flashback_cache_maximum",
                "Maximum", "range", "512", List.of(), 1, 1024, 1, "MiB"));
        result.put("compatibility.emf_override", new Control("compatibility.emf_override",
                "EMF/ETF [Experimental]", "toggle", "Off", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("compatibility.fgm_enabled", new Control("compatibility.fgm_enabled", "FGM", "toggle",
                "On", List.of("Off", "On"), 0, 0, 1, ""));
        // Runs to 300 percent in whole steps with default 100, wider than the 0 to 100 of the
        // wheel background ranges.
        result.put("compatibility.female_gender_physics", new Control(
                "compatibility.female_gender_physics", "Emote Physics", "range", "100",
                List.of(), 0, 300, 1, "%"));
        result.put("compatibility.fgm_cosmetics", new Control("compatibility.fgm_cosmetics",
                "Cosmetic Render", "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("compatibility.fgm_morphs", new Control("compatibility.fgm_morphs", "Morph Render",
                "toggle", "Off", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("privacy.optional_telemetry", new Control("privacy.optional_telemetry",
                "Collect Optional Telemetry Data", "toggle", "Off",
                List.of("Off", "On"), 0, 0, 1, ""));
        // First of nine notification toggles, put in the same order the Notifications group lists
        // them; all nine default to On.
        result.put("notifications.enabled", new Control("notifications.enabled", "Notifications", "toggle",
                "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("notifications.friend_online", new Control("notifications.friend_online",
                "Friend Online Notification", "toggle", "On",
                List.of("Off", "On"), 0, 0, 1, ""));
        result.put("notifications.message_ping", new Control("notifications.message_ping",
                "Message Ping", "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("notifications.group_message_ping", new Control("notifications.group_message_ping",
                "Group Message Ping", "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("notifications.message_sounds", new Control("notifications.message_sounds",
                "Message Sounds", "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("notifications.update", new Control("notifications.update",
                "Update Notification", "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("notifications.reconnect", new Control("notifications.reconnect",
                "Reconnect Notifications", "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("notifications.link_warning", new Control("notifications.link_warning",
                "Link Opening Warning", "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        result.put("notifications.ip_warning", new Control("notifications.ip_warning",
                "IP Visibility Warning", "toggle", "On", List.of("Off", "On"), 0, 0, 1, ""));
        // Development buttons accept only their own text. "Activity Widgets..." uses three full
        // stops while the theme buttons use the single "…" character, and since accepts compares
        // exact characters, a caller must send the same form.
        result.put("development.crash", new Control("development.crash", "Crash Button", "button",
                "Crash Button", List.of(), 0, 0, 1, ""));
        result.put("development.activity_preview", new Control("development.activity_preview",
                "Activity Widgets...", "button", "Activity Widgets...", List.of(), 0, 0, 1, ""));
        result.put("development.menu_theme_export", new Control("development.menu_theme_export",
                "Export Template…", "button", "Export Template…", List.of(), 0, 0, 1, ""));
        result.put("development.menu_theme_import", new Control("development.menu_theme_import",
                "Import & Enable…", "button", "Import & Enable…", List.of(), 0, 0, 1, ""));
        // The page dropdown has "Default" as its only choice, so that is the one value it accepts.
        result.put("scenes.page", new Control("scenes.page", "Default", "dropdown",
                "Default", List.of("Default"), 0, 0, 1, ""));
        result.put("scenes.change", new Control("scenes.change", "Change Scene…", "button",
                "Change Scene…", List.of("Default"), 0, 0, 1, ""));
        result.put("scenes.default", new Control("scenes.default", "Restore Default", "button",
                "Restore Default", List.of("Default"), 0, 0, 1, ""));
        // The unmodifiable wrapper is what makes controls() and keys() read-only.
        return Collections.unmodifiableMap(result);
    }

    /** Appearance section with its Menu and Time groups. */
    public static SettingsUiLayoutStore.TabSection appearanceSection() {
        // Row titles come from control labels via appearanceSetting, so each key here must already
        // be in CONTROLS, or label() is called on null and throws. The Menu group lists exactly
        // the six keys appearanceKey accepts, and the Time group's single row takes the title
        // "Time Format" from the general.time_format label. tabGroups uses this as the second
        // section of its first tab group.
        return new SettingsUiLayoutStore.TabSection("appearance", "Appearance", List.of(
                new SettingsUiLayoutStore.SettingGroup("appearance.buttons", "Menu", List.of(
                        appearanceSetting(PERSISTENT_APPEARANCE,
                                "Sync appearance to all profiles with it enabled."),
                        appearanceSetting(MENU_BUTTON_TYPE,
                                "Style of buttons using either Sybevex or Minecraft texture."),
                        appearanceSetting(COMPACT_BUTTONS,
                                "Square Sybevex buttons, nice and compact :)"),
                        appearanceSetting(MENU_PLAYER_DOLL,
                                "Preview your player on the home screen."),
                        appearanceSetting(PAUSE_MENU_PLAYER_DOLL,
                                "Always see how your character looks in game!"),
                        appearanceSetting(UI_SOUNDS,
                                "Play Sybevex interface sounds at Minecraft's UI volume."))),
                new SettingsUiLayoutStore.SettingGroup("appearance.time", "Time", List.of(
                        appearanceSetting("general.time_format",
                                "Choose whether times use a 12-hour clock with AM/PM or a 24-hour clock.")))));
    }

    /** Single-control row titled with the control's label. */
    private static SettingsUiLayoutStore.Setting appearanceSetting(String key, String description) {
        // The row id is the key plus ".setting", and the row's one Content entry, of type
        // "control", names the key; MINIMUM_PITCH gives id "emotes.minimum_pitch.setting" titled
        // "Minimum Camera Pitch". It serves rich presence, turning and pitch rows as well as
        // appearance ones.
        return new SettingsUiLayoutStore.Setting(key + ".setting", controls().get(key).label(),
                description, List.of(new SettingsUiLayoutStore.Content("control", key)));
    }

    /** All keys except the newer appearance keys. */
    public static Set<String> preAppearanceKeys() {
        // Copies the read-only key view into a HashSet so it can be trimmed, then drops the five
        // NEW_APPEARANCE_KEYS. MENU_BUTTON_TYPE, the PhysicsModsSettings keys and every other key
        // remain.
        var keys = new HashSet<>(keys());
        keys.removeAll(NEW_APPEARANCE_KEYS);
        // Set.copyOf returns an immutable set with no defined order, so the result does not keep
        // the catalog's insertion order.
        return Set.copyOf(keys);
    }

    /** Pre-appearance keys without the menu button type. */
    public static Set<String> preMenuButtonKeys() {
        // Recomputes preAppearanceKeys on each call and copies it again, since that result is
        // immutable; the remove then drops the single MENU_BUTTON_TYPE entry.
        var keys = new HashSet<>(preAppearanceKeys());
        keys.remove(MENU_BUTTON_TYPE);
        return Set.copyOf(keys);
    }

    /** Older key set, with or without the menu button type, minus the wheel background keys. */
    public static Set<String> preWheelBackgroundKeys(boolean hasMenuButtonType) {
        // The flag picks the base: true starts from preAppearanceKeys, which still holds
        // MENU_BUTTON_TYPE, and false starts from preMenuButtonKeys, which does not. The five new
        // appearance keys are gone in both cases before blur and opacity are removed, so the true
        // result holds exactly one key more than the false one.
        var keys = new HashSet<>(hasMenuButtonType ? preAppearanceKeys() : preMenuButtonKeys());
        keys.removeAll(WHEEL_BACKGROUND_KEYS);
        return Set.copyOf(keys);
    }

    /** All keys except the wheel background keys. */
    public static Set<String> preWheelAppearanceKeys() {
        // Starts from the full key set rather than preAppearanceKeys, so every appearance key
        // stays, the five new toggles and MENU_BUTTON_TYPE included; only blur and opacity are
        // removed.
        var keys = new HashSet<>(keys());
        keys.removeAll(WHEEL_BACKGROUND_KEYS);
        return Set.copyOf(keys);
    }

    /**
     * Builds fresh rows on every call through appearanceSetting, titled "Right-click Turning" and
     * "Shift Lock" from the control labels. tabGroups calls it twice, taking element 0 and then
     * element 1, to place the two rows after Playerdoll Preview in the Emotes group.
     */
    public static List<SettingsUiLayoutStore.Setting> stationaryTurnSettings() {
        return List.of(
                appearanceSetting(EMOTE_RIGHT_CLICK_TURN,
                        "Hold right-click to turn your character with the camera during a "
                                + "stationary emote."),
                appearanceSetting(EMOTE_SHIFT_LOCK,
                        "Tap Shift to toggle camera-facing during a stationary emote. "
                                + "Shift will not sneak."));
    }

    /**
     * Rows here are built directly with literal titles that match the current control labels, so
     * unlike appearanceSetting rows they will not follow a change to those labels. tabGroups adds
     * this as the second group of the Emotes section, after the main Emotes group.
     */
    public static SettingsUiLayoutStore.SettingGroup wheelBackgroundGroup() {
        return new SettingsUiLayoutStore.SettingGroup("emotes.background", "Background", List.of(
                new SettingsUiLayoutStore.Setting("emotes.background_blur.setting", "Background Blur",
                        "Blur the game behind the emote wheel. 0% keeps it sharp.",
                        List.of(new SettingsUiLayoutStore.Content("control", WHEEL_BACKGROUND_BLUR))),
                new SettingsUiLayoutStore.Setting("emotes.background_opacity.setting",
                        "Background Opacity",
                        "Dim the game behind the emote wheel. 0% is transparent; 100% is opaque.",
                        List.of(new SettingsUiLayoutStore.Content(
                                "control", WHEEL_BACKGROUND_OPACITY)))));
    }

    /**
     * Titles come from the control labels, "Minimum Camera Pitch" then "Maximum Camera Pitch".
     * tabGroups takes the two elements one at a time and places them last in the main Emotes
     * group.
     */
    public static List<SettingsUiLayoutStore.Setting> cameraPitchSettings() {
        return List.of(
                appearanceSetting(MINIMUM_PITCH,
                        "Lowest pitch for your emote camera on this Minecraft profile."),
                appearanceSetting(MAXIMUM_PITCH,
                        "Highest pitch for your emote camera on this Minecraft profile."));
    }

    /**
     * One section holding one group whose three rows keep the enabled, server, player count order,
     * with titles from the control labels. tabGroups places this as the second section of the
     * Preferences tab group.
     */
    public static SettingsUiLayoutStore.TabSection richPresenceSection() {
        return new SettingsUiLayoutStore.TabSection("rich_presence", "Rich Presence", List.of(
                new SettingsUiLayoutStore.SettingGroup("rich_presence.options", "Discord", List.of(
                        appearanceSetting(RICH_PRESENCE_ENABLED, "Basic 'Using Sybevex' on desktop Discord is On by default without Core or login. Save applies changes; Cancel discards edits."),
                        appearanceSetting(RICH_PRESENCE_SHOW_SERVER, "Server details and artwork need fresh Core authorization and website privacy permission. Basic presence works without them."),
                        appearanceSetting(RICH_PRESENCE_SHOW_PLAYER_COUNT, "Optional exact Sybevex count needs Show Public Server and fresh Core authorization. Off never disables basic 'Using Sybevex'."))))
        );
    }

    /**
     * minimum, maximum and step are read only when kind is "range"; unit is a display suffix such
     * as "%", "°", "s" or "MiB", and it is empty for the other kinds built in createControls. The
     * accessor hands back the choices list it was given, which the literal puts in createControls
     * build with List.of, so that list cannot be changed.
     */
    public record Control(String key, String label, String kind, String defaultValue,
                          List<String> choices, double minimum, double maximum,
                          double step, String unit) {
        /**
         * Tests run in a fixed order. Null or more than 64 characters fails for every kind, and a
         * button accepts only its defaultValue. Toggle, dropdown, segmented and any other
         * non-range kind accept exact, case-sensitive members of choices. Only "range" reaches the
         * pattern, parse and bound checks.
         */
        public boolean accepts(String value) {
            // Because the length cap comes first, a numeric string longer than 64 characters is
            // rejected before the pattern or parse ever sees it.
            if (value == null || value.length() > 64) return false;
            // Buttons ignore choices: scenes.change lists "Default" but accepts only "Change
            // Scene…".
            if (kind.equals("button")) return defaultValue.equals(value);
            // A non-range control with an empty choices list therefore rejects every value.
            if (!kind.equals("range")) return choices.contains(value);
            // Ranges take plain decimals within bounds that land on a step from the minimum.
            if (!value.matches("-?[0-9]+(?:\\.[0-9]+)?")) return false;
            try {
                // The pattern has already ruled out exponents, a leading "+", a bare ".5" and
                // words such as NaN or Infinity, so only plain decimals are parsed.
                var number = Double.parseDouble(value);
                // The step test divides the distance from minimum by step and compares it with the
                // nearest whole number from Math.rint, allowing 0.000001 of a step. For the pitch
                // controls (minimum -90, step 1): "45" gives 135, exactly whole, so it is
                // accepted; "45.5" gives 135.5, half a step off, so it is rejected; "-91" fails
                // the minimum bound, and the step test is never evaluated.
                return Double.isFinite(number) && number >= minimum && number <= maximum
                        && Math.abs((number - minimum) / step - Math.rint((number - minimum) / step)) < 0.000001;
            } catch (NumberFormatException invalid) {
                return false;
            }
        }
    }

    /**
     * Builds a new nested layout on every call: six tab groups, each holding sections, groups and
     * rows whose Content entries name CONTROLS keys by literal string. Most rows hold one control,
     * but some hold several side by side: Camera Turning (invert X and Y), Warping (three
     * dropdowns), the recording cache row (warning and maximum), Resource Pack Template (export
     * and import) and the scenes page row (page, change, default). Row titles are separate
     * literals and may differ from the control labels; for example, "Warping" sits over controls
     * labelled "Player", "Accessories" and "Morphs".
     */
    public static List<SettingsUiLayoutStore.TabGroup> tabGroups() {
        // The List.of of tab groups is immutable and is passed to PhysicsModsSettings.addTab,
        // whose return value is what callers receive. Groups appear in this order:
        // tabs.sybevex_settings, tabs.preferences, tabs.social, tabs.compatibility,
        // tabs.privacy___data, tabs.dev. Parts built by helpers (appearanceSection,
        // richPresenceSection, broadcastSetting, stationaryTurnSettings, cameraPitchSettings,
        // wheelBackgroundGroup) are edited in those methods, not here.
        return PhysicsModsSettings.addTab(List.of(
                new SettingsUiLayoutStore.TabGroup("tabs.sybevex_settings", "Sybevex Settings", List.of(
                        new SettingsUiLayoutStore.TabSection("general", "General", List.of(
                                new SettingsUiLayoutStore.SettingGroup("general.options", "General", List.of(
                                        new SettingsUiLayoutStore.Setting("general.enabled.setting", "Sybevex",
                                                "Enable Sybevex features and rendering on this client.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "general.enabled"))),
                                        new SettingsUiLayoutStore.Setting("preferences.auto_update.setting",
                                                "Auto Update",
                                                "Install compatible updates before Minecraft starts.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "preferences.auto_update"))),
                                        new SettingsUiLayoutStore.Setting("general.websocket.setting",
                                                "Live website sync",
                                                "Sync website equipment and settings live with the mod.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "general.websocket"))))))),
                        appearanceSection())),
                new SettingsUiLayoutStore.TabGroup("tabs.preferences", "Preferences", List.of(
                        new SettingsUiLayoutStore.TabSection("preferences", "Preferences", List.of(
                                new SettingsUiLayoutStore.SettingGroup("preferences.options", "Preferences", List.of(
                                        new SettingsUiLayoutStore.Setting("preferences.invert_x.setting",
                                                "Camera Turning",
                                                "Reverse camera movement in the wardrobe and emote preview.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "preferences.invert_x"),
                                                        new SettingsUiLayoutStore.Content("control", "preferences.invert_y"))),
                                        new SettingsUiLayoutStore.Setting("preferences.show_own_name_tag.setting",
                                                "Own Nametag",
                                                "Show your server-styled nametag above your player.",
                                                List.of(new SettingsUiLayoutStore.Content("control",
                                                        "preferences.show_own_name_tag"))),
                                        new SettingsUiLayoutStore.Setting("preferences.nameplate_tags.setting",
                                                "Sybevex Tags in Nameplate",
                                                "Show equipped Sybevex Tags beside player names above their heads.",
                                                List.of(new SettingsUiLayoutStore.Content("control",
                                                        "preferences.nameplate_tags"))),
                                        new SettingsUiLayoutStore.Setting("preferences.tablist_tags.setting",
                                                "Sybevex Tags in Tab-list",
                                                "Show equipped Sybevex Tags in Minecraft's player list.",
                                                List.of(new SettingsUiLayoutStore.Content("control",
                                                        "preferences.tablist_tags"))),
                                        new SettingsUiLayoutStore.Setting("preferences.keybinds.setting",
                                                "Sybevex Keybinds",
                                                "Change Emote Wheel and other shortcuts in Minecraft Key Binds.",
                                                List.of(new SettingsUiLayoutStore.Content("control",
                                                        "preferences.keybinds"))))))),
                        richPresenceSection())),
                new SettingsUiLayoutStore.TabGroup("tabs.social", "Social", List.of(
                        new SettingsUiLayoutStore.TabSection("friends", "Friends", List.of(
                                new SettingsUiLayoutStore.SettingGroup("friends.options", "Friends", List.of(
                                        new SettingsUiLayoutStore.Setting("social.activity_status.setting",
                                                "Activity Status",
                                                "Share your activity and see other players' activity.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "social.activity_status"))),
                                        new SettingsUiLayoutStore.Setting("social.friend_request_permission.setting",
                                                "Incoming Friend Request",
                                                "Choose who can send you friend requests.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "social.friend_request_permission"))),
                                        new SettingsUiLayoutStore.Setting("social.server_join_invites.setting",
                                                "Server Join Invites",
                                                "Choose who can send you invitations to join their server.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "social.server_join_invites"))))))),
                        new SettingsUiLayoutStore.TabSection("emotes", "Emotes", List.of(
                                new SettingsUiLayoutStore.SettingGroup("emotes.options", "Emotes", List.of(
                                        new SettingsUiLayoutStore.Setting("emotes.enabled.setting", "Emotes",
                                                "Express yourself with a dance, or just take a seat.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.enabled"))),
                                        broadcastSetting(),
                                        new SettingsUiLayoutStore.Setting("emotes.emote_audience.setting",
                                                "Emote View", "Choose whose emotes you see playing.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.emote_audience"))),
                                        new SettingsUiLayoutStore.Setting("emotes.sound_audience.setting",
                                                "Emote Sounds", "Choose whose emote sounds you can hear.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.sound_audience"))),
                                        new SettingsUiLayoutStore.Setting("emotes.interactions.setting",
                                                "Emote Interactions", "Choose who can join or synchronize with your emotes.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.interactions"))),
                                        new SettingsUiLayoutStore.Setting("emotes.playerdoll.setting",
                                                "Playerdoll Preview",
                                                "Show your character in a screen corner while an emote plays.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.playerdoll"))),
                                        stationaryTurnSettings().get(0),
                                        stationaryTurnSettings().get(1),
                                        cameraPitchSettings().get(0),
                                        cameraPitchSettings().get(1))),
                                wheelBackgroundGroup())),
                        new SettingsUiLayoutStore.TabSection("cosmetics", "Cosmetics", List.of(
                                new SettingsUiLayoutStore.SettingGroup("cosmetics.options", "Cosmetics", List.of(
                                        new SettingsUiLayoutStore.Setting("cosmetics.enabled.setting", "Cosmetics",
                                                "Express yourself with accessories, or a silly little hat.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "cosmetics.enabled"))),
                                        new SettingsUiLayoutStore.Setting("emotes.accessory_audience.setting",
                                                "Cosmetics View", "Choose whose accessories are rendered.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.accessory_audience"))),
                                        new SettingsUiLayoutStore.Setting("cosmetics.interactions.setting",
                                                "Cosmetic Interactions", "Choose who can interact with your cosmetics.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "cosmetics.interactions"))),
                                        new SettingsUiLayoutStore.Setting("cosmetics.playerdoll.setting",
                                                "Playerdoll Cosmetics",
                                                "Show your accessories on the playerdoll while emoting.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "cosmetics.playerdoll"))))))),
                        new SettingsUiLayoutStore.TabSection("morphs", "Morphs", List.of(
                                new SettingsUiLayoutStore.SettingGroup("morphs.options", "Morphs", List.of(
                                        new SettingsUiLayoutStore.Setting("morphs.enabled.setting", "Morphs",
                                                "Change your body type or skin.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "morphs.enabled"))),
                                        new SettingsUiLayoutStore.Setting("morphs.audience.setting", "Morph View",
                                                "Choose whose body morphs and real-time skin changes you see.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "morphs.audience"))),
                                        new SettingsUiLayoutStore.Setting("morphs.playerdoll.setting",
                                                "Playerdoll Morph", "Show your morph on the playerdoll while emoting.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "morphs.playerdoll"))))))),
                        new SettingsUiLayoutStore.TabSection("cloaks", "Capes", List.of(
                                new SettingsUiLayoutStore.SettingGroup("cloaks.options", "Capes", List.of(
                                        new SettingsUiLayoutStore.Setting("cloaks.enabled.setting", "Capes",
                                                "Display your cape with pride.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "cloaks.enabled"))),
                                        new SettingsUiLayoutStore.Setting("cloaks.audience.setting", "Cape View",
                                                "Choose whose capes are rendered.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "cloaks.audience")))
                                )))),
                        new SettingsUiLayoutStore.TabSection("misc", "Misc", List.of(
                                new SettingsUiLayoutStore.SettingGroup("misc.options", "Misc", List.of(
                                        new SettingsUiLayoutStore.Setting("misc.cosmetic_states.setting",
                                                "Cosmetic States",
                                                "Play cosmetic animations that match the player's current state.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "misc.cosmetic_states"))),
                                        new SettingsUiLayoutStore.Setting("misc.particles.setting", "Render Particles",
                                                "Allow Sybevex particle effects to appear.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "misc.particles"))),
                                        new SettingsUiLayoutStore.Setting("animation.fall_delay.setting",
                                                "Falling Activation",
                                                "Set how long a player must fall before the Falling animation state starts.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "animation.fall_delay"))),
                                        new SettingsUiLayoutStore.Setting("emotes.bend_smoothness.setting", "Warping",
                                                "Adjust bending quality for the player, accessories, and morphs.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.bend_smoothness"),
                                                        new SettingsUiLayoutStore.Content("control", "emotes.accessory_warping"),
                                                        new SettingsUiLayoutStore.Content("control", "emotes.morph_warping"))),
                                        new SettingsUiLayoutStore.Setting("emotes.rotate_speed.setting",
                                                "Rotate Sensitivity",
                                                "Set how quickly emotes turn toward the camera or travel direction.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.rotate_speed"))),
                                        new SettingsUiLayoutStore.Setting("emotes.actionbar.setting",
                                                "Emote Actionbar",
                                                "Set how long the active emote's message stays visible.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "emotes.actionbar"))))))))),
                new SettingsUiLayoutStore.TabGroup("tabs.compatibility", "Compatibility", List.of(
                        new SettingsUiLayoutStore.TabSection("flashback", "Flashback", List.of(
                                new SettingsUiLayoutStore.SettingGroup("flashback.options", "Flashback", List.of(
                                        new SettingsUiLayoutStore.Setting(
                                                "compatibility.flashback_sybevex_rendering.setting",
                                                "Sybevex Rendering",
                                                "Store Sybevex emotes, cosmetics, and morphs in Flashback replays.",
                                                List.of(new SettingsUiLayoutStore.Content(
                                                        "control", "compatibility.flashback_sybevex_rendering"))),
                                        new SettingsUiLayoutStore.Setting(
                                                "compatibility.flashback_cache_warning.setting",
                                                "Flashback Recording Cache",
                                                "Warn before recorded Sybevex assets reach the maximum cache size.",
                                                List.of(new SettingsUiLayoutStore.Content(
                                                        "control", "compatibility.flashback_cache_warning"),
                                                        new SettingsUiLayoutStore.Content(
                                                                "control", "compatibility.flashback_cache_maximum"))))))),
                        new SettingsUiLayoutStore.TabSection("emf_etf", "EMF/ETF", List.of(
                                new SettingsUiLayoutStore.SettingGroup("emf_etf.options", "EMF/ETF", List.of(
                                        new SettingsUiLayoutStore.Setting("compatibility.emf_override.setting",
                                                "EMF/ETF [Experimental]",
                                                "Allow compatible animated resource packs to render during emotes.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "compatibility.emf_override"))))))),
                        new SettingsUiLayoutStore.TabSection("fgm", "FGM", List.of(
                                new SettingsUiLayoutStore.SettingGroup("fgm.options", "FGM", List.of(
                                        new SettingsUiLayoutStore.Setting("compatibility.fgm_enabled.setting",
                                                "FGM", "Render Female Gender Mod features during emotes.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "compatibility.fgm_enabled"))),
                                        new SettingsUiLayoutStore.Setting("compatibility.female_gender_physics.setting",
                                                "Emote Physics", "Adjust Female Gender Mod physics strength during emotes.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "compatibility.female_gender_physics"))),
                                        new SettingsUiLayoutStore.Setting("compatibility.fgm_cosmetics.setting",
                                                "Cosmetic Render",
                                                "Render Female Gender Mod features while torso accessories are equipped.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "compatibility.fgm_cosmetics"))),
                                        new SettingsUiLayoutStore.Setting("compatibility.fgm_morphs.setting",
                                                "Morph Render",
                                                "Render Female Gender Mod features while a torso morph is equipped.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "compatibility.fgm_morphs"))))))))),
                new SettingsUiLayoutStore.TabGroup("tabs.privacy___data", "Privacy & Data", List.of(
                        new SettingsUiLayoutStore.TabSection("privacy_data", "Privacy & Data", List.of(
                                new SettingsUiLayoutStore.SettingGroup("privacy_data.options", "Privacy & Data", List.of(
                                        new SettingsUiLayoutStore.Setting("privacy.optional_telemetry.setting",
                                                "Collect Optional Telemetry Data",
                                                "Allow optional usage and diagnostic data to help improve Sybevex.",
                                                List.of(new SettingsUiLayoutStore.Content("control",
                                                        "privacy.optional_telemetry"))))))),
                        new SettingsUiLayoutStore.TabSection("notifications", "Notifications", List.of(
                                new SettingsUiLayoutStore.SettingGroup("notifications.options", "Notifications", List.of(
                                        new SettingsUiLayoutStore.Setting("notifications.enabled.setting", "Notifications",
                                                "Show Sybevex notifications.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.enabled"))),
                                        new SettingsUiLayoutStore.Setting("notifications.friend_online.setting",
                                                "Friend Online Notification",
                                                "Notify you when an accepted friend comes online.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.friend_online"))),
                                        new SettingsUiLayoutStore.Setting("notifications.message_ping.setting",
                                                "Message Ping",
                                                "Show a notification for a new direct message.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.message_ping"))),
                                        new SettingsUiLayoutStore.Setting("notifications.group_message_ping.setting",
                                                "Group Message Ping",
                                                "Show a notification for a new group message.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.group_message_ping"))),
                                        new SettingsUiLayoutStore.Setting("notifications.message_sounds.setting",
                                                "Message Sounds", "Play a sound for incoming messages.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.message_sounds"))),
                                        new SettingsUiLayoutStore.Setting("notifications.update.setting",
                                                "Update Notification",
                                                "Notify you when a compatible Sybevex update is available.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.update"))),
                                        new SettingsUiLayoutStore.Setting("notifications.reconnect.setting",
                                                "Reconnect Notifications", "Show connection and reconnection notices.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.reconnect"))),
                                        new SettingsUiLayoutStore.Setting("notifications.link_warning.setting",
                                                "Link Opening Warning", "Ask before opening an external link.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.link_warning"))),
                                        new SettingsUiLayoutStore.Setting("notifications.ip_warning.setting",
                                                "IP Visibility Warning",
                                                "Warn before an action shares your server address.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "notifications.ip_warning"))))))))),
                new SettingsUiLayoutStore.TabGroup("tabs.dev", "Dev", List.of(
                        new SettingsUiLayoutStore.TabSection("asset_testing", "Asset Testing", List.of(
                                new SettingsUiLayoutStore.SettingGroup("asset_testing.options", "Asset Testing", List.of(
                                        new SettingsUiLayoutStore.Setting("development.menu_theme_export.setting",
                                                "Resource Pack Template",
                                                "Export an editable Sybevex UI pack, or import and enable a customized pack.",
                                                List.of(new SettingsUiLayoutStore.Content("control",
                                                        "development.menu_theme_export"),
                                                        new SettingsUiLayoutStore.Content("control",
                                                                "development.menu_theme_import"))))))),
                        new SettingsUiLayoutStore.TabSection("scenes", "Scenes", List.of(
                                new SettingsUiLayoutStore.SettingGroup("scenes.options", "Scenes", List.of(
                                        new SettingsUiLayoutStore.Setting("scenes.page.setting", "Page: Wardrobe",
                                                "Choose the wardrobe environment used by this installation.",
                                                List.of(new SettingsUiLayoutStore.Content("control", "scenes.page"),
                                                        new SettingsUiLayoutStore.Content("control", "scenes.change"),
                                                        new SettingsUiLayoutStore.Content("control", "scenes.default")))))))))));
    }
}
