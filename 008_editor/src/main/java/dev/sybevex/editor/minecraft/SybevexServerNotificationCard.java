/*
 * Draws a server-sharing notification in a compact and an expanded form and turns clicks into
 * choices. Both forms draw a background, the server icon and text, then an action row from
 * actions, and return a Layout whose share and keepPrivate rectangles chooseAt later hit-tests.
 * Entries that manage a server get one merged action slot and no keep-private target. Icons are
 * decoded once per prompt into a lazily created SybevexServerIconTextureCache, and the installed
 * map remembers which prompts were tried; close releases both. Every element rectangle passes
 * through region, keyed by path and an element name, before it is drawn.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.FabricUiBackend;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1041;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Retained management card and content-sized proposal card for one host-assigned server prompt. */
public final class SybevexServerNotificationCard implements AutoCloseable {
    public static final int COMPACT_HEIGHT = 60;

    /**
     * share and keepPrivate are the click targets; maximumScroll is zero for compact cards.
     */
    public record Layout(UiRect bounds, UiRect share, UiRect keepPrivate, double maximumScroll) {}

    private SybevexServerIconTextureCache icons;
    /**
     * Access-ordered, so removing the first key drops the prompt least recently looked up; icon
     * caps it at 100 entries.
     */
    private final Map<SybevexNotificationHistory.ServerPrompt, Boolean> installed =
            new LinkedHashMap<>(128, 0.75F, true);

    public static int compactHeight(SybevexNotificationHistory.Entry entry) {
        // Entries that manage a server use a 42-pixel card; all others, and null, use 60.
        return entry == null || !entry.managesServer() ? COMPACT_HEIGHT : 42;
    }

    public static Layout compactLayout(UiRect bounds) {
        // With bounds 248 wide: width is 200, shareWidth is floor(196 * 0.36) = 70, and keep
        // starts 74 pixels after left and is 126 wide, leaving a 4-pixel gap.
        double left = bounds.x() + 41.0, width = Math.max(1.0, bounds.width() - 48.0),
                shareWidth = Math.floor((width - 4.0) * 0.36);
        return new Layout(bounds, new UiRect(left, bounds.y() + 37.0, shareWidth, 16.0),
                new UiRect(left + shareWidth + 4.0, bounds.y() + 37.0, width - shareWidth - 4.0, 16.0), 0.0);
    }

    public Layout compact(class_332 graphics, SybevexNotificationHistory.Entry entry, UiRect bounds,
            int mouseX, int mouseY, String path) {
        Layout layout = compactLayout(bounds);
        // MenuUiArtwork.pause opens a scope that try-with-resources closes after all drawing.
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
            background(graphics, bounds);
            icon(graphics, entry, region(path, "favicon", new UiRect(
                    bounds.x() + 7.0, bounds.y() + (entry.managesServer() ? 7 : 10), 28.0, 28.0)));
            class_327 font = class_310.method_1551().field_1772;
            // Called with the entry id and the current time on every compact draw; countdownLabel
            // and expandedBodyDetail read the seconds back through serverShareSeconds.
            SybevexNotificationHistory.startServerCountdown(entry.id(), System.currentTimeMillis());
            String title = entry.title();
            text(graphics, fit(font, title, (int) bounds.width() - 61), region(path, "title", new UiRect(
                    bounds.x() + 41.0, bounds.y() + (entry.managesServer() ? 16 : 8),
                    bounds.width() - 61.0, 11.0)), 0xFFE5E5E5);
            if (entry.managesServer()) {
                // Managing entries get zero-size action rectangles at the bottom-right corner and
                // no buttons; their icon and title sit lower in the shorter card.
                UiRect noAction = new UiRect(bounds.right(), bounds.bottom(), 0, 0);
                return new Layout(bounds, noAction, noAction, 0.0);
            }
            text(graphics, "Choose sharing", region(path, "status", new UiRect(
                    bounds.x() + 41.0, bounds.y() + 22.0, bounds.width() - 48.0, 11.0)), 0xFFB8B8B8);
            layout = actions(graphics, entry, layout, mouseX, mouseY, path);
        }
        return layout;
    }

    public Layout expanded(class_332 graphics, SybevexNotificationHistory.Entry entry, UiRect anchor,
            int screenWidth, int screenHeight, double scroll, int mouseX, int mouseY, String path) {
        SybevexNotificationHistory.ServerPrompt server = entry.serverPrompt();
        // This first sizing call passes a content height of 1 only to learn the available width;
        // bounds are sized again once the wrapped text is known.
        UiRect natural = SybevexNotificationScreen.expandedCardBounds(anchor, screenWidth, screenHeight, 1);
        int textWidth = Math.max(1, (int) natural.width() - 20);
        List<String> names = lines(server.displayName(), textWidth - 40);
        List<String> subtitles = lines(countdownLabel(entry, System.currentTimeMillis()), textWidth - 40);
        List<String> body = lines(expandedBodyDetail(entry), textWidth);
        // At least 34 pixels so the 32-pixel icon fits: one name line and one subtitle line give
        // 25, raised to 34.
        int headerHeight = Math.max(34, (names.size() + subtitles.size()) * 11 + 3);
        int contentHeight = headerHeight + 10 + body.size() * 11;
        UiRect bounds = region(path, "card", SybevexNotificationScreen.expandedCardBounds(
                anchor, screenWidth, screenHeight, contentHeight + 46));
        // The extra 46 covers padding and the button strip; content 200 high in a 180-high card
        // allows 66 pixels of scroll.
        double maximumScroll = Math.max(0.0, contentHeight - bounds.height() + 46.0);
        // Scroll is clamped to 0..maximumScroll before it shifts the content up.
        int y = (int) bounds.y() + 9 - (int) Math.max(0.0, Math.min(maximumScroll, scroll));
        int left = (int) bounds.x() + 9, right = (int) bounds.right() - 9;
        double buttonWidth = Math.max(1.0, (bounds.width() - 22.0) / 2.0);
        Layout layout = new Layout(bounds, new UiRect(left, bounds.bottom() - 27.0, buttonWidth, 18.0),
                new UiRect(left + buttonWidth + 4.0, bounds.bottom() - 27.0, buttonWidth, 18.0), maximumScroll);
        NativeGui.nextStratum(graphics);
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
            background(graphics, bounds);
            // The clip runs from 8 below the top to 34 above the bottom, so scrolled text never
            // covers the buttons, which are drawn after the clipped block.
            NativeScissor.enable(graphics, left, (int) bounds.y() + 8, right, (int) bounds.bottom() - 34);
            try {
                icon(graphics, entry, region(path, "favicon", new UiRect(left, y, 32.0, 32.0)));
                int headingY = y;
                for (String line : names) {
                    text(graphics, line, new UiRect(left + 40, headingY, textWidth - 40, 11.0), 0xFFE5E5E5);
                    headingY += 11;
                }
                for (String line : subtitles) {
                    text(graphics, line, new UiRect(left + 40, headingY + 3, textWidth - 40, 11.0), 0xFFB8B8B8);
                    headingY += 11;
                }
                y += headerHeight + 10;
                for (String line : body) {
                    text(graphics, line, new UiRect(left, y, textWidth, 11.0), 0xFFB8B8B8);
                    y += 11;
                }
            } finally {
                // Placed in finally so it runs after the enable even if drawing the content
                // throws.
                graphics.method_44380();
            }
            layout = actions(graphics, entry, layout, mouseX, mouseY, path);
            if (maximumScroll > 0.0) {
                // Thumb length is track squared over contentHeight, at least 8 and at most track:
                // a track of 134 and content of 200 give 89.
                int track = Math.max(1, (int) bounds.height() - 46), thumb = Math.min(track,
                        Math.max(8, track * track / contentHeight));
                // The thumb travels over track minus thumb pixels in proportion to the clamped
                // scroll.
                int thumbY = (int) bounds.y() + 8 + (int) ((track - thumb)
                        * Math.max(0.0, Math.min(maximumScroll, scroll)) / maximumScroll);
                graphics.method_25294((int) bounds.right() - 4, thumbY, (int) bounds.right() - 2,
                        thumbY + thumb, 0xFFB8B8B8);
            }
        }
        return layout;
    }

    private Layout actions(class_332 graphics, SybevexNotificationHistory.Entry entry, Layout layout,
            int mouseX, int mouseY, String path) {
        // For managing entries the primary button spans from share's left edge to keepPrivate's
        // right edge, and keep becomes a zero-width rectangle at its right end.
        UiRect primary = entry.managesServer()
                ? new UiRect(layout.share().x(), layout.share().y(),
                        layout.keepPrivate().right() - layout.share().x(), layout.share().height())
                : layout.share();
        UiRect share = region(path, entry.managesServer() ? "manage-server" : "share", primary);
        UiRect keep = entry.managesServer() ? new UiRect(share.right(), share.y(), 0, 0)
                : region(path, "keep-private", layout.keepPrivate());
        // Once no choice is pending, detail text replaces the buttons, fitted to one line across
        // both slots.
        if (entry.pendingChoice()) {
            button(graphics, share, entry.primaryLabel(), true, entry.actionable(), mouseX, mouseY);
            if (!entry.managesServer()) {
                button(graphics, keep, entry.secondaryLabel(), false, entry.actionable(), mouseX, mouseY);
            }
        } else {
            text(graphics, fit(class_310.method_1551().field_1772, entry.detail(),
                    (int) (keep.right() - share.x())), new UiRect(share.x(), share.y() + 4.0,
                    keep.right() - share.x(), 11.0), 0xFFB8B8B8);
        }
        // The returned layout carries the region-adjusted rectangles, so chooseAt tests the same
        // areas that were drawn.
        return new Layout(layout.bounds(), share, keep, layout.maximumScroll());
    }

    static String countdownLabel(SybevexNotificationHistory.Entry entry, long nowMillis) {
        long seconds = SybevexNotificationHistory.serverShareSeconds(entry.id(), nowMillis);
        // A negative count means no countdown is running; the fallback label then depends on
        // whether the entry manages a server.
        return seconds >= 0 ? "Public in " + seconds + "s"
                : entry.managesServer() ? "Saved in Server List" : "Choose sharing";
    }

    static String expandedBodyDetail(SybevexNotificationHistory.Entry entry) {
        if (entry.managesServer()) {
            return entry.detail();
        }
        String detail = entry.serverPrompt().explanation();
        // The automatic-sharing note is added only while serverShareSeconds is not negative.
        if (SybevexNotificationHistory.serverShareSeconds(entry.id(), System.currentTimeMillis()) >= 0) {
            detail += " It will be shared automatically after 60 seconds unless you interact with "
                    + "this notification.";
        }
        // The entry detail is added after a blank line only while a choice is pending and it
        // differs from the text built so far.
        if (entry.pendingChoice() && !entry.detail().equals(detail)) {
            detail += "\n\n" + entry.detail();
        }
        return detail;
    }

    public static boolean chooseAt(SybevexNotificationHistory.Entry entry, Layout layout,
            double x, double y) {
        // Clicks do nothing unless the entry is actionable and SybevexOnlineControls reports
        // online; share maps to PRIMARY and keepPrivate to SECONDARY.
        if (entry == null || layout == null || !entry.actionable() || !SybevexOnlineControls.online()) {
            return false;
        }
        if (contains(layout.share(), x, y)) {
            return SybevexNotificationHistory.choose(entry.id(), SybevexNotificationHistory.Choice.PRIMARY);
        }
        if (contains(layout.keepPrivate(), x, y)) {
            return SybevexNotificationHistory.choose(entry.id(), SybevexNotificationHistory.Choice.SECONDARY);
        }
        return false;
    }

    public static boolean contains(UiRect bounds, double x, double y) {
        return SybevexNotificationScreen.containsDrawer(bounds, x, y);
    }

    private void icon(class_332 graphics, SybevexNotificationHistory.Entry entry, UiRect bounds) {
        SybevexNotificationHistory.ServerPrompt server = entry.serverPrompt();
        // Created on first use with room for 100 textures, matching the 100-entry cap on
        // installed.
        if (icons == null) {
            icons = new SybevexServerIconTextureCache(class_310.method_1551(), 100);
        }
        // A prompt is marked as tried even when install fails, so bad icon bytes are not decoded
        // again on every frame while the prompt stays in installed.
        if (installed.get(server) == null) {
            if (!icons.hasIcon(server)) {
                icons.install(server, server.icon());
            }
            installed.put(server, Boolean.TRUE);
            if (installed.size() > 100) {
                // Because installed is access-ordered, the first key is the least recently
                // looked-up prompt; its texture stays in icons until that cache evicts it.
                installed.remove(installed.keySet().iterator().next());
            }
        }
        int left = (int) bounds.x(), top = (int) bounds.y(), right = (int) bounds.right(),
                bottom = (int) bounds.bottom();
        // Falls back to the 64 by 64 unknown_server texture when no icon is resident for this
        // prompt.
        if (!icons.render(graphics, server, left, top, right, bottom)) {
            NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED,
                    class_2960.method_60656("textures/misc/unknown_server.png"),
                    left, top, 0f, 0f, right - left, bottom - top, 64, 64, 64, 64, 0xFFFFFFFF);
        }
    }

    private static void button(class_332 graphics, UiRect bounds, String label, boolean primary,
            boolean actionable, int mouseX, int mouseY) {
        // The button paints as active only when the entry is actionable and online, the same
        // conditions chooseAt checks.
        boolean active = actionable && SybevexOnlineControls.online();
        SybevexNotificationScreen.ControlPaint paint = SybevexNotificationScreen.choicePaint(
                primary, active, contains(bounds, mouseX, mouseY));
        SybevexSettingsButtonSkin.button(graphics, (int) bounds.x(), (int) bounds.y(), (int) bounds.width(),
                (int) bounds.height(), paint.fillArgb(), paint.outlineArgb());
        class_327 font = class_310.method_1551().field_1772;
        // The label shrinks to fit the width minus 6 but never grows: a 100-pixel label in a
        // 66-wide button gets scale 0.6.
        float scale = Math.min(1.0f, (float) Math.max(1.0, bounds.width() - 6.0)
                / Math.max(1, font.method_1727(label)));
        // method_22903 and method_22909 bracket the translate and scale so they apply only to this
        // label.
        graphics.method_51448().method_22903();
        NativeGui.translate(graphics,
                (float) (bounds.x() + (bounds.width() - font.method_1727(label) * scale) / 2.0),
                (float) (bounds.y() + (bounds.height() - font.field_2000 * scale) / 2.0));
        NativeGui.scale(graphics, scale, scale);
        graphics.method_51433(font, label, 0, 0, paint.textArgb(), false);
        graphics.method_51448().method_22909();
    }

    private static UiRect region(String path, String name, UiRect bounds) {
        class_1041 window = class_310.method_1551().method_22683();
        // The element is registered under "notifications" as path/name with the window's
        // method_4486 and method_4502 sizes, and the rectangle returned is the one drawn.
        return MenuUiRuntime.region("notifications", path + "/" + name, bounds,
                window.method_4486(), window.method_4502());
    }

    private static void background(class_332 graphics, UiRect bounds) {
        SybevexToastSkin.surface(graphics, (int) bounds.x(), (int) bounds.y(),
                (int) bounds.width(), (int) bounds.height(), 1.0);
    }

    private static void text(class_332 graphics, String value, UiRect bounds, int color) {
        graphics.method_51433(class_310.method_1551().field_1772, value, (int) bounds.x(),
                (int) bounds.y(), color, false);
    }

    private static List<String> lines(String value, int width) {
        // Allows up to value.length() + 1 lines at the given width, which is at least 1.
        return FabricUiBackend.wrapText(class_310.method_1551().field_1772, value, Math.max(1, width),
                value.length() + 1);
    }

    private static String fit(class_327 font, String value, int width) {
        // Keeps only the first wrapped line, so any text past the width is dropped.
        return FabricUiBackend.wrapText(font, value, Math.max(1, width), 1).getFirst();
    }

    @Override
    public void close() {
        // Closes every icon texture and forgets which prompts were tried.
        if (icons != null) {
            icons.close();
        }
        installed.clear();
    }
}
