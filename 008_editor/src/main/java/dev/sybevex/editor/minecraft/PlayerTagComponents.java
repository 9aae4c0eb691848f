package dev.sybevex.editor.minecraft;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/** Prepends tag atlas glyph components to player names. */
public final class PlayerTagComponents {
    private static final int INACTIVE_COLOR = 0x777982;
    private static final class_2583 ACTIVE_IMAGE_STYLE = imageStyle(0xFFFFFF);
    private static final class_2583 INACTIVE_IMAGE_STYLE = imageStyle(INACTIVE_COLOR);

    private static class_2583 imageStyle(int color) {
        // Plain formatting in the tag font, so only the color tints the glyph.
        return class_2583.field_24360.method_36139(color)
                .method_10982(false).method_10978(false).method_30938(false)
                .method_36140(false).method_36141(false)
                .method_27704(PlayerTagTextureManager.tagFont());
    }
    private PlayerTagComponents() {
    }

    static class_2583 imageStyle() {
        return ACTIVE_IMAGE_STYLE;
    }

    /** Returns the player's tag glyphs followed by the unchanged original player-name component. */
    public static class_2561 prepend(UUID playerId, class_2561 playerName) {
        return prepend(playerId, null, playerName);
    }

    /**
     * Blocked users get a placeholder name. Tags without an image or a registered marker are omitted,
     * and the original name is returned unchanged when no glyph remains.
     */
    public static class_2561 prepend(UUID playerId, String profileName, class_2561 playerName) {
        // Blocked users get the placeholder before any tag lookup, even when playerName is null.
        if (SybevexBlockedUsers.contains(playerId))
            return class_2561.method_43470("[blocked user]");
        var tags = PlayerTagRuntime.tags(playerId, profileName);
        // A null name is returned as null rather than as bare glyphs.
        if (tags.isEmpty() || playerName == null) {
            return playerName;
        }

        // One active flag tints every glyph of this player alike.
        boolean active = PlayerTagRuntime.isActive(playerId, profileName);
        class_5250 component = class_2561.method_43473();
        for (PlayerTagRuntime.Tag tag : tags) {
            if (tag.image() == null) {
                continue;
            }
            Integer marker = PlayerTagTextureManager.marker(tag.image().sha256());
            if (marker != null) {
                // Markers can lie above U+FFFF, so toChars can yield a surrogate pair.
                component.method_10852(class_2561.method_43470(new String(Character.toChars(marker)))
                        .method_27696(active ? ACTIVE_IMAGE_STYLE : INACTIVE_IMAGE_STYLE));
            }
        }
        // No siblings means no tag had a registered marker.
        return component.method_10855().isEmpty() ? playerName : component.method_10852(playerName);
    }
}
