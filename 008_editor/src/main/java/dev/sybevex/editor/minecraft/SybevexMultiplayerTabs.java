/*
 * Computes the geometry of a centered two-tab row (servers and friends) and the list area below
 * it, and builds the friends tab label. All results depend only on the screen size passed in, and
 * layout returns them together in a Layout record.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_2561;

public final class SybevexMultiplayerTabs {
    public static final int TAB_TOP = 38;
    public static final int TAB_HEIGHT = 20;
    /**
     * This works out to 38 + 20 + 7 = 65.
     */
    public static final int LIST_TOP = TAB_TOP + TAB_HEIGHT + 7;
    public static final int LIST_BOTTOM_MARGIN = 60;
    private static final int MAXIMUM_TAB_ROW_WIDTH = 310;
    private static final int SCREEN_SIDE_MARGIN = 10;
    private static final int TAB_GAP = 5;

    private SybevexMultiplayerTabs() {
    }

    public static class_2561 friendsLabel(int joinableServerCount) {
        return class_2561.method_43469(
                "gui.sybevex.multiplayer.friends_count",
                Math.max(0, joinableServerCount)
        );
    }

    public static Layout layout(int screenWidth, int screenHeight) {
        // The row is the screen width minus 20, capped at 310 and never below 7. For example, a
        // 200-wide screen gives a row width of 180 and a left of 10.
        int rowWidth = Math.max(7, Math.min(MAXIMUM_TAB_ROW_WIDTH, screenWidth - SCREEN_SIDE_MARGIN * 2));
        int left = (screenWidth - rowWidth) / 2;
        int serversWidth = (rowWidth - TAB_GAP) / 2;
        // Any odd pixel goes to the friends tab. With a row of 180, servers gets (180 - 5) / 2 =
        // 87 and friends gets 88, starting at 10 + 87 + 5 = 102.
        int friendsWidth = rowWidth - TAB_GAP - serversWidth;
        return new Layout(
                left,
                serversWidth,
                left + serversWidth + TAB_GAP,
                friendsWidth,
                LIST_TOP,
                Math.max(1, screenHeight - LIST_TOP - LIST_BOTTOM_MARGIN)
        );
    }

    public record Layout(
            int serversLeft,
            int serversWidth,
            int friendsLeft,
            int friendsWidth,
            int listTop,
            int listHeight
    ) {
    }
}
