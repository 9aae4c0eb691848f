/*
 * Keeps up to three gift notices in a static list, draws them as a stack of toasts, and turns left
 * clicks on them into actions. show adds a notice, render expires old ones, lays out and draws the
 * rest, and click hit-tests the bounds that render stored. Bounds are reset to null at the start
 * of every render and set only for notices actually drawn, so a toast that was skipped or hidden
 * cannot be clicked. All state is static and shared by these calls.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class SybevexGiftToast {
    /**
     * Ordered oldest first: index 0 is drawn lowest and is evicted first when the cap is hit.
     */
    private static final ArrayList<Notice> notices = new ArrayList<Notice>();
    /**
     * Eight seconds in nanoseconds, compared against differences of System.nanoTime.
     */
    private static final long DURATION = 8_000_000_000L;

    private SybevexGiftToast() {
    }

    public static void show(SybevexGiftRuntime.Gift gift, long id) {
        // Caps the list at three: with A, B and C shown, show(D) leaves B, C and D.
        if (notices.size() >= 3) {
            notices.removeFirst();
        }
        notices.add(new Notice(gift, id));
    }

    public static void hide(long id) {
        // Every notice with this id is removed, duplicates included; an unknown id changes
        // nothing.
        notices.removeIf((Notice notice) -> notice.id == id);
    }

    public static void clear() {
        notices.clear();
    }

    public static void render(class_332 graphics) {
        class_310 minecraft = class_310.method_1551();
        // Expiry only happens while render runs, so click also checks each notice's age on its
        // own.
        notices.removeIf(notice -> System.nanoTime() - notice.started >= DURATION);
        // Cleared before the early return so bounds from an earlier frame stay unclickable while
        // toasts are hidden.
        notices.forEach(notice -> notice.bounds = null);
        if (minecraft.field_1755 instanceof SybevexGiftScreen
                || !LocalClientSettingsRuntime.featuresEnabled()
                || !LocalClientSettingsRuntime.preferenceEnabled("notifications.enabled")) {
            return;
        }
        // Toast width is 224, or the graphics width less 16 when that is smaller; a width of 200
        // gives 184.
        int width = Math.min(224, graphics.method_51421() - 16);
        // The stack starts 20 px above the bottom edge and above the height already taken by
        // friend toasts.
        int bottom = graphics.method_51443() - 20 - SybevexFriendToastOverlay.occupiedStackHeight();
        int right = Math.min(graphics.method_51421() - 8,
                SybevexToastLayout.forScreen(minecraft.field_1755, graphics.method_51421()).right());
        // Stops once under 65 px remain, which a 57 px toast plus margin needs; later notices stay
        // undrawn and keep null bounds.
        for (int index = 0; index < notices.size() && bottom >= 65; index++) {
            Notice notice = notices.get(index);
            // region may replace the default rectangle, so all drawing below uses the returned
            // bounds.
            UiRect bounds = MenuUiRuntime.region("notifications", "gift-toast-" + index,
                    new UiRect(right - width, bottom - 57.0, width, 57.0), graphics.method_51421(), graphics.method_51443());
            notice.bounds = bounds;
            int x = (int) bounds.x();
            int y = (int) bounds.y();
            SybevexToastSkin.surface(graphics, x, y, (int) bounds.width(), (int) bounds.height(), 1.0);
            SybevexGiftArtwork.head(graphics, notice.gift.senderUuid(), new UiRect(x + 7, y + 8, 25.0, 25.0),
                    "notifications/gift-toast-head");
            String title = notice.gift.sent() ? "Gift received" : "You received a gift!";
            String detail = notice.gift.senderName() + (notice.gift.sent() ? " opened your gift." : " sent you a gift.");
            // Text is trimmed to width - 45 because it starts at x + 39, clear of the 25 px head
            // drawn at x + 7.
            graphics.method_51433(minecraft.field_1772,
                    minecraft.field_1772.method_27523(title, width - 45),
                    x + 39, y + 9, 0xFFE5E5E5, false);
            graphics.method_51433(minecraft.field_1772,
                    minecraft.field_1772.method_27523(detail, width - 45),
                    x + 39, y + 23, 0xFFB8B8B8, false);
            if (!notice.gift.sent()) {
                SybevexGiftArtwork.gift(graphics, new UiRect(x + 25, y + 28, 12.0, 12.0), 4, 0.0F);
                graphics.method_51433(minecraft.field_1772, "Open gift",
                        x + width - minecraft.field_1772.method_1727("Open gift") - 8, y + 42, 0xFF9B6ADD, false);
            }
            // The next toast stacks above this one.
            bottom = y - 5;
        }
    }

    public static boolean click(class_437 current, NativeInput.MouseButtonEvent click) {
        // Only button 0 is handled, and never while the gift screen is open, where render draws
        // nothing.
        if (current instanceof SybevexGiftScreen || click.button() != 0) {
            return false;
        }
        // Iterates a copy because hide removes from notices inside the loop.
        for (Notice notice : List.copyOf(notices)) {
            if (System.nanoTime() - notice.started < DURATION && notice.bounds != null && notice.bounds.contains(click.x(), click.y())) {
                // An unopened incoming gift triggers the primary choice in the notification
                // history; a notice about a sent gift just closes.
                if (!notice.gift.sent()) {
                    SybevexNotificationHistory.choose(notice.id, SybevexNotificationHistory.Choice.PRIMARY);
                } else {
                    hide(notice.id);
                }
                // The first matching notice consumes the click.
                return true;
            }
        }
        return false;
    }

    private static final class Notice {
        final SybevexGiftRuntime.Gift gift;
        final long id;
        /**
         * The eight-second timer starts when show creates the notice.
         */
        final long started = System.nanoTime();
        UiRect bounds;

        Notice(SybevexGiftRuntime.Gift gift, long id) {
            this.gift = gift;
            this.id = id;
        }
    }
}
