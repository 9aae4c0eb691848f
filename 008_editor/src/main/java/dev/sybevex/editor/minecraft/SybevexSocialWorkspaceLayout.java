/*
 * Pure geometry for the social workspace, with no drawing. sidebar fixes the rail's edges and
 * inner boundaries for a viewport. The row, button, icon and card methods all take that Sidebar,
 * or a row built from it, and place their rectangles relative to it, so changing one constant
 * moves every dependent rectangle together. Rectangles are half-open, and zero-area ones stand for
 * hidden. The second half clamps the movable panel to the viewport and saves or loads it as a
 * small properties file tagged with a schema name.
 */
package dev.sybevex.editor.minecraft;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Geometry of the social rail docked at the right edge (title row, own profile, friends header,
 * scrolling list, footer), of the rows and buttons inside it and of the preview card beside it,
 * plus the saved position and size of the movable social workspace. All values are GUI pixels.
 */
final class SybevexSocialWorkspaceLayout {
    /**
     * The expanded rail width, in GUI pixels, when the viewport is wide enough.
     */
    static final int EXPANDED_RAIL_WIDTH = 168;
    /**
     * Also the smallest rail width constrain allows inside a panel that is at least this wide.
     */
    static final int COLLAPSED_RAIL_WIDTH = 52;
    /** Title row height; the own profile starts below it. */
    private static final int TITLE_HEIGHT = 26;
    private static final int PROFILE_HEIGHT = 40;
    /** Search field and two tabs when expanded, the stacked manage button when collapsed. */
    private static final int EXPANDED_FRIENDS_HEADER = 54;
    /**
     * Gives a collapsed list top of 114, leaving room for the 40-pixel manage button with 4 pixels
     * on each side.
     */
    private static final int COLLAPSED_FRIENDS_HEADER = 48;
    private static final int FOOTER_HEIGHT = 30;
    private static final int ROW_HEIGHT = 30;
    /**
     * Two more than ROW_HEIGHT, so consecutive rows have a 2-pixel gap.
     */
    private static final int ROW_PITCH = 32;
    /** The request panel's divider and label above its first row. */
    private static final int REQUEST_HEADER = 22;
    /**
     * The widest a preview card gets; narrower space down to MINIMUM_CARD_WIDTH shrinks it.
     */
    private static final int CARD_WIDTH = 220;
    private static final int MINIMUM_CARD_WIDTH = 120;
    /**
     * Written into every saved file. A file carrying any other value, or none, loads as migrated.
     */
    private static final String SCHEMA = "sybevex.social-workspace.v2";

    private SybevexSocialWorkspaceLayout() {
    }

    static Sidebar sidebar(int viewportWidth, int viewportHeight, boolean expanded) {
        // The viewport can narrow the rail. For example, a 100-pixel-wide viewport gives an
        // expanded rail 100 wide, not 168.
        int width = Math.min(Math.max(0, viewportWidth), expanded ? EXPANDED_RAIL_WIDTH : COLLAPSED_RAIL_WIDTH);
        return sidebar(viewportWidth, viewportHeight, expanded, width);
    }

    /** The rail at the given width, full height, against the right edge of the viewport. */
    static Sidebar sidebar(int viewportWidth, int viewportHeight, boolean expanded, int width) {
        int right = Math.max(0, viewportWidth);
        int bottom = Math.max(0, viewportHeight);
        // The width is clamped to 0 through the viewport width, so left never goes past either
        // viewport edge.
        int left = right - Math.max(0, Math.min(width, right));
        // A viewport shorter than the header ends the header at the bottom, which leaves the list
        // empty.
        int headerBottom = Math.min(bottom, TITLE_HEIGHT + PROFILE_HEIGHT
                + (expanded ? EXPANDED_FRIENDS_HEADER : COLLAPSED_FRIENDS_HEADER));
        // Only the expanded rail has a footer. For a 400x300 viewport expanded, left is 232, the
        // list runs from 120 to 270, and the footer from 270 to 300.
        int footerTop = expanded ? Math.max(headerBottom, bottom - FOOTER_HEIGHT) : bottom;
        // listTop equals headerBottom and listBottom equals footerTop; the rail always starts at
        // the viewport top.
        return new Sidebar(left, 0, right, bottom, headerBottom, headerBottom, footerTop, footerTop, expanded);
    }

    /** Row index of the roster before section headers are added, moved up by the scroll. */
    static FriendRow friendRow(Sidebar sidebar, int index, double scroll) {
        // Scroll is rounded to whole pixels. For example, index 2 with scroll 10.4 on a 120 list
        // top gives 120 + 64 - 10 = 174, and the row spans 174 to 204.
        int top = sidebar.listTop() + index * ROW_PITCH - (int) Math.round(scroll);
        // Inset 5 pixels from both rail edges.
        return new FriendRow(sidebar.left() + 5, top, sidebar.right() - 5, top + ROW_HEIGHT, index);
    }

    /** Top of the request panel: below the roster rows unless friends are being added. */
    static int requestSectionTop(Sidebar sidebar, int rosterSize, boolean addingFriends, double scroll) {
        // While friends are being added, the roster rows are not counted, so requests start right
        // at the list top; a negative roster size counts as zero.
        int rows = addingFriends ? 0 : Math.max(0, rosterSize);
        return sidebar.listTop() + rows * ROW_PITCH - (int) Math.round(scroll);
    }

    static FriendRow requestRow(Sidebar sidebar, int rosterSize, boolean addingFriends, int index, double scroll) {
        // With 3 roster rows, no scroll and a list top of 120, the section starts at 216 and
        // request row 0 spans 238 to 268.
        int top = requestSectionTop(sidebar, rosterSize, addingFriends, scroll) + REQUEST_HEADER + index * ROW_PITCH;
        return new FriendRow(sidebar.left() + 5, top, sidebar.right() - 5, top + ROW_HEIGHT, index);
    }

    /** Decline sits at the right end of the request row and Accept to its left, both centred vertically. */
    static ActionButton requestAction(ActionButton row, boolean accept) {
        // Both buttons measure 42x16.
        int width = 42;
        int height = 16;
        // For a row 30 tall, (30 - 16) / 2 gives 7 pixels above and below.
        int top = row.top() + (row.height() - height) / 2;
        int declineLeft = row.right() - 4 - width;
        // For a row right edge of 395, Decline spans 349 to 391 and Accept spans 304 to 346, with
        // a 3-pixel gap between them.
        int left = accept ? declineLeft - 3 - width : declineLeft;
        return new ActionButton(left, top, left + width, top + height);
    }

    /** Square icon buttons at the right of a friend row, the last action outermost. */
    static ActionButton friendAction(FriendRow row, int index, int count) {
        int size = 16;
        int gap = 2;
        // The last index gets fromRight 1 and sits 4 pixels from the row edge. With count 3, index
        // 0 starts 56 pixels left of the row's right edge and index 2 starts 20 pixels left of it.
        int fromRight = count - index;
        int left = row.right() - 4 - fromRight * size - (fromRight - 1) * gap;
        int top = row.top() + (row.height() - size) / 2;
        return new ActionButton(left, top, left + size, top + size);
    }

    /** Close is the outer title-row button, the expand/collapse toggle the one beside it. */
    static ActionButton headerAction(Sidebar sidebar, boolean close) {
        int size = 20;
        // Close spans right-24 to right-4, and the toggle spans right-48 to right-28, leaving 4
        // pixels between them.
        int right = close ? sidebar.right() - 4 : sidebar.right() - 8 - size;
        return new ActionButton(right - size, sidebar.top() + 3, right, sidebar.top() + 3 + size);
    }

    /** The collapsed rail's stacked Manage button with the request count under its label. */
    static ActionButton compactManageAction(Sidebar sidebar) {
        // friendsHeaderTop is top + 66, so the button spans 70 to 110, inside the 48-pixel
        // collapsed header that ends at 114.
        int top = sidebar.friendsHeaderTop() + 4;
        return new ActionButton(sidebar.left() + 4, top, sidebar.right() - 4, top + 40);
    }

    /** The footer's square notification button; hidden on a collapsed rail, which has no footer. */
    static ActionButton notificationAction(Sidebar sidebar) {
        if (!sidebar.expanded()) return ActionButton.HIDDEN;
        // The 22-pixel button in the 30-pixel footer leaves 4 pixels above and below it.
        int top = sidebar.footerTop() + 4;
        return new ActionButton(sidebar.right() - 5 - 22, top, sidebar.right() - 5, top + 22);
    }

    /** The footer's wide Add Friend / Back to Friends button left of the notifications. */
    static ActionButton managerAction(Sidebar sidebar) {
        if (!sidebar.expanded()) return ActionButton.HIDDEN;
        int top = sidebar.footerTop() + 4;
        // Ends 4 pixels before the notification button, which starts 27 pixels from the rail's
        // right edge.
        return new ActionButton(sidebar.left() + 5, top, sidebar.right() - 5 - 22 - 4, top + 22);
    }

    /** A centred square icon up to 12 pixels, 3 pixels inside the button. */
    static ActionButton headerIconBounds(ActionButton button) {
        // A 20x20 header button gets a 12-pixel icon 4 pixels in, a 16x16 row button gets 10
        // pixels 3 in, and HIDDEN gives -6, so it stays hidden.
        int size = Math.min(12, Math.min(button.width(), button.height()) - 6);
        if (size <= 0) return ActionButton.HIDDEN;
        int left = button.left() + (button.width() - size) / 2;
        int top = button.top() + (button.height() - size) / 2;
        return new ActionButton(left, top, left + size, top + size);
    }

    /**
     * The card left of the rail, level with the row and kept 6 pixels inside the viewport. It is
     * hidden when less than 120 pixels are free beside the rail.
     */
    static PreviewCard previewCard(int viewportWidth, int viewportHeight, Sidebar sidebar, FriendRow row, int contentHeight) {
        int right = sidebar.left() - 6;
        // The card's right edge is 6 pixels from the rail, and the width cap keeps its left edge
        // at least 6 pixels from the viewport's left edge.
        int width = Math.min(CARD_WIDTH, right - 6);
        int height = Math.min(Math.max(0, contentHeight), Math.max(0, viewportHeight - 12));
        if (width < MINIMUM_CARD_WIDTH || height <= 0) return PreviewCard.HIDDEN;
        // The row top wins unless the card would pass the bottom margin. For example, viewport
        // height 300, height 200 and row top 174 give top = max(6, min(174, 94)) = 94.
        int top = Math.max(6, Math.min(row.top(), viewportHeight - 6 - height));
        return new PreviewCard(right - width, top, right, top + height);
    }

    /** A centred panel of at most 640x360 with the expanded rail width. */
    static Layout defaults(int viewportWidth, int viewportHeight) {
        // 12 pixels of margin are kept on each side. A 1000x500 viewport gives 640x360 at (180,
        // 70); a 300x200 viewport gives 276x176 at (12, 12).
        int width = Math.min(640, Math.max(0, viewportWidth - 24));
        int height = Math.min(360, Math.max(0, viewportHeight - 24));
        return new Layout((viewportWidth - width) / 2, (viewportHeight - height) / 2, width, height,
                EXPANDED_RAIL_WIDTH);
    }

    /** Shrinks the panel to the viewport, keeps it inside and keeps the rail inside the panel. */
    static Layout constrain(Layout layout, int viewportWidth, int viewportHeight) {
        int width = Math.max(0, Math.min(layout.width(), viewportWidth));
        int height = Math.max(0, Math.min(layout.height(), viewportHeight));
        // Applied after the width is clamped, so viewportWidth - width is never negative and x
        // lands between 0 and that value.
        int x = Math.max(0, Math.min(layout.x(), viewportWidth - width));
        int y = Math.max(0, Math.min(layout.y(), viewportHeight - height));
        // The rail is at least 52, or the panel width when the panel is narrower, and at most the
        // panel width. For example, rail 20 in a 400-wide panel becomes 52, and rail 500 in a
        // 300-wide panel becomes 300.
        int railWidth = Math.max(Math.min(COLLAPSED_RAIL_WIDTH, width), Math.min(layout.railWidth(), width));
        return new Layout(x, y, width, height, railWidth);
    }

    /**
     * Reads a saved layout and fits it to this viewport. Files without the current schema come
     * back marked as migrated, so they are written again in the current form. A missing or
     * unreadable file gives null.
     */
    static LoadedLayout loadForViewportOrNull(Path file, int viewportWidth, int viewportHeight) {
        if (!Files.isRegularFile(file)) return null;
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // A missing key or a non-number, which parseInt reports as NumberFormatException, a
            // subclass of IllegalArgumentException, makes the whole file unreadable, with no
            // per-field default.
            Layout stored = new Layout(integer(properties, "x"), integer(properties, "y"),
                    integer(properties, "width"), integer(properties, "height"), integer(properties, "railWidth"));
            // The stored values are clamped to this viewport, not trusted.
            return new LoadedLayout(constrain(stored, viewportWidth, viewportHeight),
                    !SCHEMA.equals(properties.getProperty("schema")));
        } catch (IOException | IllegalArgumentException unreadable) {
            return null;
        }
    }

    static void write(Path file, Layout layout) throws IOException {
        Properties properties = new Properties();
        // The current schema is written every time, so the file reads back as not migrated.
        properties.setProperty("schema", SCHEMA);
        properties.setProperty("x", Integer.toString(layout.x()));
        properties.setProperty("y", Integer.toString(layout.y()));
        properties.setProperty("width", Integer.toString(layout.width()));
        properties.setProperty("height", Integer.toString(layout.height()));
        properties.setProperty("railWidth", Integer.toString(layout.railWidth()));
        // A bare file name has no parent, and nothing is created for it.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }

    private static int integer(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null) throw new IllegalArgumentException("Missing " + key);
        // Surrounding whitespace is removed before parsing; a value outside the int range throws
        // NumberFormatException.
        return Integer.parseInt(value.strip());
    }

    /**
     * The rail's edges and inner boundaries; the own profile spans from 26 below the top to
     * profileBottom, the friends header from there to headerBottom.
     */
    record Sidebar(int left, int top, int right, int bottom, int headerBottom, int listTop, int listBottom,
                   int footerTop, boolean expanded) {
        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }

        /**
         * Always 66 below the rail top, whatever the rail's height; headerBottom may be above this
         * on a very short viewport.
         */
        int profileBottom() {
            return top + TITLE_HEIGHT + PROFILE_HEIGHT;
        }

        int friendsHeaderTop() {
            return profileBottom();
        }

        /**
         * Half-open: the left and top edges belong to the rail, the right and bottom edges do not.
         */
        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    /** A roster or request row; index -1 marks a row that is no list entry. */
    record FriendRow(int left, int top, int right, int bottom, int index) {
        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }

        /**
         * Rows are half-open, and the 2-pixel gap between them belongs to no row.
         */
        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    record ActionButton(int left, int top, int right, int bottom) {
        /**
         * Zero width and height, so visible and contains are always false for it.
         */
        static final ActionButton HIDDEN = new ActionButton(0, 0, 0, 0);

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }

        /**
         * Any rectangle with no area counts as hidden, not only HIDDEN itself.
         */
        boolean visible() {
            return right > left && bottom > top;
        }

        boolean contains(double x, double y) {
            return visible() && x >= left && x < right && y >= top && y < bottom;
        }
    }

    record PreviewCard(int left, int top, int right, int bottom) {
        /**
         * Returned when the space beside the rail or the content height is too small.
         */
        static final PreviewCard HIDDEN = new PreviewCard(0, 0, 0, 0);

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }

        boolean visible() {
            return right > left && bottom > top;
        }

        boolean contains(double x, double y) {
            return visible() && x >= left && x < right && y >= top && y < bottom;
        }
    }

    /** The movable social workspace: its panel and the width of the rail inside it. */
    record Layout(int x, int y, int width, int height, int railWidth) {
    }

    /**
     * migrated is true when the file lacks the current schema, so the caller can write it again.
     */
    record LoadedLayout(Layout layout, boolean migrated) {
    }
}
