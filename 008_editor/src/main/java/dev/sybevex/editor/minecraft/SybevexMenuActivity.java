/*
 * Lists the menu activities the client can report, each with a stable key, a display label, and a
 * title and detail split of that label. detect maps the open screen, and whether a world is
 * active, to an activity. fromKey turns a stored key back into its constant.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_446;
import net.minecraft.class_4667;
import net.minecraft.class_526;
import net.minecraft.class_5405;

public enum SybevexMenuActivity {
    MAIN_MENU("main_menu", "In Main Menu"),
    SETTINGS("settings", "In Settings"),
    VIDEO_SETTINGS("video_settings", "In Video Settings"),
    BROWSING_WORLDS("browsing_worlds", "Browsing World Saves"),
    SINGLEPLAYER("singleplayer", "In Single-player World"),
    OTHER_MENU("other_menu", "In Menus");

    private final String key;
    private final String label;

    SybevexMenuActivity(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String key() {
        return key;
    }

    public String label() {
        return label;
    }

    /**
     * Only BROWSING_WORLDS and SINGLEPLAYER override; every other label starts with "In ", so
     * VIDEO_SETTINGS gives Video Settings and MAIN_MENU gives Main Menu.
     */
    public String title() {
        return switch (this) {
            case BROWSING_WORLDS -> "Browsing";
            case SINGLEPLAYER -> "Single-player";
            // Drop the leading "In " from the label.
            default -> label.substring(3);
        };
    }

    /**
     * Non-null only for the two activities whose title leaves part of the label out, so callers
     * must handle null.
     */
    public String detail() {
        return switch (this) {
            case BROWSING_WORLDS -> "World Saves";
            case SINGLEPLAYER -> "In World";
            default -> null;
        };
    }

    /**
     * Keys must match exactly and are case-sensitive; an unknown key or null throws
     * IllegalArgumentException instead of returning a default.
     */
    public static SybevexMenuActivity fromKey(String value) {
        for (SybevexMenuActivity activity : values()) {
            if (activity.key.equals(value)) {
                return activity;
            }
        }
        throw new IllegalArgumentException("Unknown menu activity");
    }

    /**
     * The first matching check wins: an active world beats any screen, then come the screen types
     * for BROWSING_WORLDS, VIDEO_SETTINGS, SETTINGS and MAIN_MENU, and anything else is
     * OTHER_MENU.
     */
    public static SybevexMenuActivity detect(class_437 screen,
                                             boolean worldActive) {
        if (worldActive) {
            return SINGLEPLAYER;
        }
        if (screen instanceof class_526) {
            return BROWSING_WORLDS;
        }
        if (screen instanceof class_446) {
            return VIDEO_SETTINGS;
        }
        if (screen instanceof SybevexSettingsScreen
                || screen instanceof class_429
                || screen instanceof class_4667
                || screen instanceof class_5405) {
            return SETTINGS;
        }
        // With no world active, a null screen also counts as MAIN_MENU.
        if (screen instanceof class_442 || screen == null) {
            return MAIN_MENU;
        }
        return OTHER_MENU;
    }
}
