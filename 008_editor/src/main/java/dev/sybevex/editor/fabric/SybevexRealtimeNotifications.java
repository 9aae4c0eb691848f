/*
 * Shows the client's own notifications as toasts in the game's toast manager and keeps static
 * state for the toasts that can later be updated, hidden or clicked. Plain messages go through
 * show, which records them in SybevexNotificationHistory, skips repeats and then adds or refreshes
 * a DeferredSybevexToast on the game thread. The reconnect toast, the server-activity prompt and
 * the private-join toasts are subclasses of PositionedSybevexToast. Their visibility follows
 * connection state or whether their history entry is still actionable. Click handling uses the
 * bounds each toast stored during its last render, so a toast must have rendered before it can
 * react to a click.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexConnectionControl;
import dev.sybevex.editor.minecraft.SybevexEditorScreens;
import dev.sybevex.editor.minecraft.SybevexNotificationHistory;
import dev.sybevex.editor.minecraft.SybevexNotificationScreen;
import dev.sybevex.editor.minecraft.SybevexServerNotificationCard;
import dev.sybevex.editor.minecraft.SybevexToastLayout;
import dev.sybevex.editor.minecraft.SybevexToastSkin;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.WardrobeSounds;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_368;
import net.minecraft.class_370;
import net.minecraft.class_374;
import net.minecraft.class_437;

/**
 * Routes Sybevex toasts through the game's toast manager. The active prompt, retry toast and
 * private-join list are only changed inside minecraft.execute tasks, except for
 * showPrivateJoinChoice, which edits the list directly.
 */
final class SybevexRealtimeNotifications {
    /**
     * Returned through method_45072 by both the deferred and the server-activity prompt toasts, so
     * each reports the same slot count of 5.
     */
    private static final int ALL_NATIVE_TOAST_SLOTS = 5;
    private static final int TOAST_HEIGHT = 34;
    private static final int TOAST_MARGIN = 8;
    private static final int TOAST_MAX_WIDTH = 186;
    private static final int TOAST_MIN_WIDTH = 104;
    private static final int TOAST_TEXT_LEFT = 6;
    private static final int TOAST_TEXT_RIGHT_PADDING = 5;
    /**
     * With a 34-pixel toast this puts the 3-pixel bar at rows 30 to 32, leaving one row free above
     * the bottom edge.
     */
    private static final int TOAST_PROGRESS_TOP = TOAST_HEIGHT - 4;
    private static final int TOAST_PROGRESS_HEIGHT = 3;
    /**
     * A prompt is clickable only while it has been fully visible for less than this many
     * milliseconds, and update hides it once this is reached.
     */
    private static final long PROMPT_VISIBLE_MILLIS = 3_000L;
    static final int TOAST_BACKGROUND = 0xff181818;
    static final int TOAST_BORDER = 0xff303030;
    static final int TOAST_TITLE = 0xffe5e5e5;
    static final int TOAST_DETAIL = 0xffb8b8b8;
    static final int TOAST_TRACK = TOAST_BORDER;
    static final int TOAST_PROGRESS = 0xff474747;
    static final int PROMPT_STATUS = 0xffffe15a;
    static final int AUTH_STATUS = 0xff9b6add;
    /**
     * The constant returned by AuthenticationRetryToast.method_1987, so every reconnect toast
     * reports the same token.
     */
    private static final Object AUTH_TOAST_TOKEN = new Object();
    /**
     * Passing the same id to each show call lets addOrUpdateAfterGameToasts find a toast already
     * on screen and reset its text instead of adding a second one.
     */
    private static final class_370.class_9037 SERVER_ACTIVITY_TOAST = new class_370.class_9037();
    private static final class_370.class_9037 WELCOME_TOAST = new class_370.class_9037(10_000L);
    /**
     * Replaced and hidden inside minecraft.execute tasks, but read directly by the click and
     * pointer handlers, hence volatile. onFinishedRendering clears it only when it still points at
     * the finishing toast.
     */
    private static volatile ServerActivityPromptToast activeServerActivityPrompt;
    private static volatile AuthenticationRetryToast activeAuthenticationRetry;
    /**
     * Capped at 32 entries by showPrivateJoinChoice, pruned of non-actionable entries on each add,
     * and emptied by clearAll.
     */
    private static final List<PrivateJoinToast> PRIVATE_JOIN_TOASTS = new ArrayList<>();

    private SybevexRealtimeNotifications() {
    }

    /**
     * All three checks must pass. When key is "notifications.enabled" itself, as in the private
     * show, the last two checks read the same preference.
     */
    private static boolean notificationEnabled(String key) {
        return LocalClientSettingsRuntime.featuresEnabled()
                && LocalClientSettingsRuntime.preferenceEnabled("notifications.enabled")
                && LocalClientSettingsRuntime.preferenceEnabled(key);
    }

    static void show(
            String title,
            String detail
    ) {
        // All plain messages share the field_47588 id, so a new one rewrites a plain toast that is
        // still showing rather than stacking below it.
        show(class_370.class_9037.field_47588, title, detail);
    }

    static void showWelcome() {
        show(
                WELCOME_TOAST,
                "Weclome to Sybevex!",
                "Welcome to Sybevex! We're happy you're here. Check out portal.example and explore "
                        + "the site! Sybevex is still in beta, so expect lots of updates!\n\n-StarlightCrew"
        );
    }

    static void showServerActivityPrivacy(boolean automatic) {
        // The automatic flag only chooses the detail text; the title and the toast id stay the
        // same.
        if (!notificationEnabled("notifications.ip_warning")) {
            return;
        }
        show(
                SERVER_ACTIVITY_TOAST,
                "Sybevex Server Activity",
                serverActivityPrivacyDetail(automatic)
        );
    }

    static void showAuthenticationRetry(
            long retryAtMillis,
            long delayMillis
    ) {
        // The preference is checked on the calling thread, while the offline check runs inside the
        // task, so it sees the connection state at the moment the task executes.
        if (!notificationEnabled("notifications.reconnect")) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            if (SybevexConnectionControl.offline()) {
                return;
            }
            // authenticationToast reuses a toast that has not been hidden, and waitFor then
            // overwrites its deadline and delay and clears its connecting flag.
            AuthenticationRetryToast toast = authenticationToast(minecraft);
            toast.waitFor(retryAtMillis, delayMillis);
        });
    }

    static void showAuthenticationConnecting() {
        if (!notificationEnabled("notifications.reconnect")) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            if (!SybevexConnectionControl.offline()) {
                authenticationToast(minecraft).connecting();
            }
        });
    }

    /**
     * There is no preference check here, so an expired session always removes the retry toast
     * unless the client is offline.
     */
    static void showAuthenticationExpired() {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            if (SybevexConnectionControl.offline()) {
                return;
            }
            // Runs before setConnectionStatus because hideAuthenticationRetryNow clears the
            // connection status; in the reverse order the expired message would be wiped at once.
            hideAuthenticationRetryNow();
            SybevexNotificationScreen.setConnectionStatus(
                    "Sybevex session expired",
                    "Click Refresh to reconnect to Sybevex.",
                    0.0D
            );
        });
    }

    static void hideAuthenticationRetry() {
        class_310.method_1551().execute(SybevexRealtimeNotifications::hideAuthenticationRetryNow);
    }

    /**
     * Must run on the game thread. Besides hiding the toast it clears the notification screen's
     * status and calls SybevexConnectionControl.connected().
     */
    private static void hideAuthenticationRetryNow() {
        AuthenticationRetryToast toast = activeAuthenticationRetry;
        if (toast != null) {
            toast.hide();
        }
        SybevexNotificationScreen.clearConnectionStatus();
        SybevexConnectionControl.connected();
    }

    static void clearAll() {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            // The tracked toasts are hidden first so their own visibility reads as hidden, then
            // method_2000 is called on the manager, and only after that are the static references
            // dropped.
            ServerActivityPromptToast prompt = activeServerActivityPrompt;
            if (prompt != null) {
                prompt.hide();
            }
            AuthenticationRetryToast authentication = activeAuthenticationRetry;
            if (authentication != null) {
                authentication.hide();
            }
            minecraft.method_1566().method_2000();
            activeServerActivityPrompt = null;
            activeAuthenticationRetry = null;
            PRIVATE_JOIN_TOASTS.clear();
            SybevexNotificationScreen.clearConnectionStatus();
        });
    }

    /**
     * beginNotice is called on every request, including when an existing toast is reused. A toast
     * is reused only while its visibility is still field_2210; a hidden one is replaced.
     */
    private static AuthenticationRetryToast authenticationToast(class_310 minecraft) {
        SybevexConnectionControl.beginNotice(System.currentTimeMillis());
        AuthenticationRetryToast toast = activeAuthenticationRetry;
        if (toast != null && toast.visibility == class_368.class_369.field_2210) {
            return toast;
        }
        toast = new AuthenticationRetryToast();
        activeAuthenticationRetry = toast;
        // When the corner is not visible the new toast is tracked but never added to the manager.
        // Its waitFor or connecting calls still publish the connection source for the notification
        // screen.
        if (SybevexConnectionControl.cornerVisible(System.currentTimeMillis())) {
            minecraft.method_1566().method_1999(toast);
        }
        return toast;
    }

    /**
     * Only one prompt is tracked at a time. The previous one is hidden and leaves through the
     * manager, and its onFinishedRendering does not clear the replacement because it compares
     * identity.
     */
    static void showServerActivityPrompt(long notificationId) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            ServerActivityPromptToast previous = activeServerActivityPrompt;
            if (previous != null) {
                previous.hide();
            }
            ServerActivityPromptToast replacement = new ServerActivityPromptToast(notificationId);
            activeServerActivityPrompt = replacement;
            minecraft.method_1566().method_1999(replacement);
        });
    }

    static void hideServerActivityPrompt(long notificationId) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            ServerActivityPromptToast toast = activeServerActivityPrompt;
            // Matching on the id means a late hide request for an older notification leaves a
            // newer prompt alone.
            if (toast != null && toast.notificationId == notificationId) {
                toast.hide();
            }
        });
    }

    static boolean handleServerActivityPromptClick(
            class_310 minecraft,
            class_437 screen,
            NativeInput.MouseButtonEvent event
    ) {
        // Only the left button (0) is handled. Private-join toasts get the first chance, and the
        // first one that accepts the click ends the search.
        if (event.button() == 0) {
            for (PrivateJoinToast privateJoin : PRIVATE_JOIN_TOASTS) {
                if (privateJoin.click(minecraft, screen, event.x(), event.y())) {
                    return true;
                }
            }
        }
        ServerActivityPromptToast toast = activeServerActivityPrompt;
        // clickable is set only in update during the prompt's visible window, so clicks during the
        // slide-in and after the timeout fall through and return false.
        if (event.button() != 0 || toast == null || !toast.clickable
                || !SybevexNotificationHistory.actionable(toast.notificationId)) {
            return false;
        }
        SybevexNotificationHistory.Entry entry = SybevexNotificationHistory.entry(toast.notificationId);
        // compact is the card layout from the prompt's last render and is null before the first
        // one, so early clicks return false.
        if (toast.compact != null
                && SybevexServerNotificationCard.contains(toast.compact.bounds(), event.x(), event.y())) {
            // The interaction is recorded before chooseAt, so it is logged even when no choice is
            // made.
            SybevexNotificationHistory.interactWithServerPrompt(toast.notificationId);
            if (SybevexServerNotificationCard.chooseAt(entry, toast.compact, event.x(), event.y())) {
                return true;
            }
            // A click on the share or keep-private area that chooseAt did not act on is still
            // consumed, so it never opens the notifications screen.
            if (SybevexServerNotificationCard.contains(toast.compact.share(), event.x(), event.y())
                    || SybevexServerNotificationCard.contains(toast.compact.keepPrivate(), event.x(), event.y())) {
                return true;
            }
            // Any other point on the card hides the prompt and opens the notifications screen for
            // this notification id.
            toast.hide();
            SybevexEditorScreens.openNotifications(minecraft, screen, toast.notificationId);
            return true;
        }
        return false;
    }

    /**
     * The host is form-encoded as UTF-8. For example, "a b" becomes
     * "account?tab=server-list&server=a+b", because URLEncoder turns a space into a plus sign.
     */
    static String sharedServerSettingsPath(String host) {
        return "account?tab=server-list&server=" + URLEncoder.encode(host, StandardCharsets.UTF_8);
    }

    /**
     * Records a server choice with no extra values and two predicates that always return false,
     * then completes it at once with true, attaching openSettings as the follow-up.
     */
    static long recordSharedServer(String host, Runnable openSettings) {
        long id = SybevexNotificationHistory.recordServerChoice(
                host, null, null, key -> false, key -> false);
        SybevexNotificationHistory.completeServerChoice(id, true, openSettings);
        return id;
    }

    static void showSharedServer(String host) {
        // The history entry is written before the preference check, so it exists even when the
        // prompt toast is turned off.
        long id = recordSharedServer(
                host,
                () -> SybevexClientAuthentication.openWebsite(sharedServerSettingsPath(host)));
        if (!notificationEnabled("notifications.ip_warning")) {
            return;
        }
        showServerActivityPrompt(id);
    }

    static void trackServerActivityPointer(
            int mouseX,
            int mouseY
    ) {
        // The pointer is stored only while the prompt is clickable. Otherwise the card keeps the
        // last stored position, which starts at -1, -1.
        ServerActivityPromptToast toast = activeServerActivityPrompt;
        if (toast != null && toast.clickable) {
            toast.mouseX = mouseX;
            toast.mouseY = mouseY;
        }
    }

    static String serverActivityPrivacyDetail(boolean automatic) {
        return automatic
                ? "Saved privately. Manage it in Settings > Game Servers."
                : "Manually set to private!";
    }

    static String serverActivityPromptDetail() {
        return "Open Notifications";
    }

    private static void show(
            class_370.class_9037 toastId,
            String title,
            String detail
    ) {
        // Because the key is the master switch, this comes down to the features flag and that one
        // preference.
        if (!notificationEnabled("notifications.enabled")) {
            return;
        }
        // A toast is shown only when history reports a count of at most 1 for the recorded id, so
        // later recordings of the same message add no toast.
        long notificationId = SybevexNotificationHistory.record(title, detail);
        if (SybevexNotificationHistory.count(notificationId) > 1) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(
                () -> addOrUpdateAfterGameToasts(minecraft.method_1566(), toastId, title, detail)
        );
    }

    /**
     * Runs on the game thread. A null detail is shown as an empty line, and a toast already
     * present with the same class and toastId is reset in place.
     */
    private static void addOrUpdateAfterGameToasts(
            class_374 toastManager,
            class_370.class_9037 toastId,
            String title,
            String detail
    ) {
        class_2561 titleComponent = class_2561.method_43470(title);
        class_2561 detailComponent = class_2561.method_43470(detail == null ? "" : detail);
        DeferredSybevexToast existing = toastManager.method_1997(DeferredSybevexToast.class, toastId);
        if (existing != null) {
            existing.reset(titleComponent, detailComponent);
            return;
        }
        toastManager.method_1999(new DeferredSybevexToast(toastId, titleComponent, detailComponent));
    }

    static int deferredToastSlotCount() {
        return ALL_NATIVE_TOAST_SLOTS;
    }

    static int serverActivityPromptSlotCount() {
        return ALL_NATIVE_TOAST_SLOTS;
    }

    /**
     * Takes 20% of the GUI width, clamped to 104..186 and then to the width minus both margins.
     * For example, 427 gives round(85.4)=85, raised to 104; 1000 gives 200, cut to 186; 100 gives
     * 84, since only 84 pixels are available.
     */
    static int compactToastWidth(int guiWidth) {
        int available = Math.max(1, guiWidth - TOAST_MARGIN * 2);
        int proportional = (int) Math.round(guiWidth * 0.20D);
        return Math.min(available, Math.min(
                TOAST_MAX_WIDTH,
                Math.max(TOAST_MIN_WIDTH, proportional)
        ));
    }

    static int compactToastContentWidth(int guiWidth) {
        return toastContentWidth(compactToastWidth(guiWidth));
    }

    /**
     * Subtracts the 6-pixel left inset and 5-pixel right padding but never returns less than 1; a
     * 104-wide toast gives 93.
     */
    static int toastContentWidth(int width) {
        return Math.max(1, width - TOAST_TEXT_LEFT - TOAST_TEXT_RIGHT_PADDING);
    }

    /**
     * The bar is drawn from x 3, so a span of width minus 6 ends it at width minus 3, where the
     * track ends.
     */
    static int toastProgressSpan(int width) {
        return Math.max(0, width - TOAST_TEXT_LEFT);
    }

    static int toastProgressTop() { return TOAST_PROGRESS_TOP; }
    static int toastProgressHeight() { return TOAST_PROGRESS_HEIGHT; }

    private static int currentGuiWidth() {
        return class_310.method_1551().method_22683().method_4486();
    }

    static int serverActivityPromptWidth() {
        return serverActivityPromptWidth(currentGuiWidth());
    }

    /**
     * A fixed 220 pixels unless the screen is narrower; a GUI width of 200 gives 184, and anything
     * up to 16 gives 1.
     */
    static int serverActivityPromptWidth(int guiWidth) {
        return Math.max(1, Math.min(220, guiWidth - TOAST_MARGIN * 2));
    }

    static int authenticationRetryWidth() {
        return compactToastWidth(currentGuiWidth());
    }

    static int authenticationRetryWidth(int guiWidth) {
        return compactToastWidth(guiWidth);
    }

    static int authenticationRetryHeight() {
        return TOAST_HEIGHT;
    }

    static int serverActivityPromptHeight() {
        // The fixed 60 is used only for hit-testing in promptContains; the prompt toast itself
        // takes its height from SybevexServerNotificationCard.compactHeight.
        return 60;
    }

    static long serverActivityPromptVisibleMillis() {
        return PROMPT_VISIBLE_MILLIS;
    }

    /**
     * Rounds the remaining time up to whole seconds and never goes below zero: 1001 ms gives 2,
     * 1000 ms gives 1, and -2000 ms gives -1, raised to 0.
     */
    static long authenticationRetrySeconds(
            long retryAtMillis,
            long nowMillis
    ) {
        return Math.max(0L, (retryAtMillis - nowMillis + 999L) / 1_000L);
    }

    static String authenticationRetryDetail(
            boolean attempting,
            long retryAtMillis,
            long nowMillis
    ) {
        return attempting
                ? "Reconnecting..."
                : "Retrying in " + authenticationRetrySeconds(retryAtMillis, nowMillis) + "s";
    }

    /**
     * The share of the delay still to run, clamped to 0..1. With a 10000 ms delay and 2500 ms left
     * this gives 0.25. A delay of zero or less gives 0 rather than dividing.
     */
    static double authenticationRetryRemaining(
            long retryAtMillis,
            long delayMillis,
            long nowMillis
    ) {
        if (delayMillis <= 0L) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D,
                (double) (retryAtMillis - nowMillis) / delayMillis));
    }

    static SybevexNotificationScreen.ConnectionStatus authenticationRetryStatus(
            boolean connecting,
            long retryAtMillis,
            long delayMillis,
            long nowMillis
    ) {
        // Once the deadline has passed the status counts as attempting even without the connecting
        // flag. The bar then steps through 0.25, 0.5, 0.75 and 1.0, changing every 250 ms.
        boolean attempting = connecting || nowMillis >= retryAtMillis;
        return new SybevexNotificationScreen.ConnectionStatus(
                "Connection",
                authenticationRetryDetail(attempting, retryAtMillis, nowMillis),
                attempting
                        ? ((nowMillis / 250L) % 4L + 1L) / 4.0D
                        : authenticationRetryRemaining(retryAtMillis, delayMillis, nowMillis)
        );
    }

    static boolean promptContains(
            int screenWidth,
            SybevexToastLayout layout,
            double x,
            double y
    ) {
        // The point must lie in the layout, within the rightmost prompt width and above top plus
        // 60. With a right edge of 400 and a 220-wide prompt, x must be at least 180.
        int width = serverActivityPromptWidth(screenWidth);
        return layout.containsPoint(x, y) && x >= layout.right() - width
                && y < layout.top() + serverActivityPromptHeight();
    }

    static class_2561 freeCosmeticMessage() {
        return class_2561.method_43470("Free cosmetic received");
    }

    static void showSettingsSyncedFromWeb() {
        show("Sybevex Settings", "Syncing Changes from Web");
    }

    /**
     * Records the event in history without any preference check, then posts the chat line on the
     * game thread; no toast is shown.
     */
    static void showFreeCosmeticChat() {
        SybevexNotificationHistory.record("Sybevex Wardrobe", "Free cosmetic received");
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() ->
                minecraft.method_44714().method_44736(freeCosmeticMessage(), false));
    }

    private static String fit(
            class_327 font,
            String value,
            int width
    ) {
        // Text that already fits is returned as is. Otherwise it is cut to the width minus the
        // width of "...", clamped at zero, and "..." is appended.
        if (font.method_1727(value) <= width) {
            return value;
        }

        String suffix = "...";
        return font.method_27523(value, Math.max(0, width - font.method_1727(suffix))) + suffix;
    }

    /**
     * Places Sybevex toasts against SybevexToastLayout instead of the raw screen edge, and gives
     * them the shared sound.
     */
    private abstract static class PositionedSybevexToast implements NativePlatformToast {
        @Override
        public class_3414 getSoundEvent() {
            return WardrobeSounds.systemEvent();
        }

        @Override
        public float xPos(int guiWidth, float visiblePortion) {
            // Passes the layout's right edge in place of the GUI width, so the slide-in ends
            // against the layout instead of the screen edge.
            return NativePlatformToast.super.xPos(
                    SybevexToastLayout.current(guiWidth).right(),
                    visiblePortion
            );
        }

        @Override
        public float yPos(int firstSlotIndex) {
            // Adds the layout's top offset to the default slot position.
            return NativePlatformToast.super.yPos(firstSlotIndex)
                    + SybevexToastLayout.current(currentGuiWidth()).top();
        }

        @Override
        public final void render(class_332 graphics, class_327 font, long timeSinceVisible) {
            SybevexToastLayout base = SybevexToastLayout.current(graphics.method_51421());
            // m31 is the current vertical translation of the pose matrix, which is where the
            // manager has placed this toast.
            double toastTop = graphics.method_51448().method_23760().method_23761().m31();
            SybevexToastLayout layout = base.avoidingPreview(
                    class_310.method_1551().field_1755,
                    method_29049(),
                    toastTop,
                    toastTop + method_29050()
            );
            // The nested finally blocks end the scissor before popping the pose, and they pop the
            // pose even if renderContents throws, so a failing toast leaves no transform or clip
            // behind.
            graphics.method_51448().method_22903();
            try {
                // Shifts the toast left by the amount the preview-aware layout moved its right
                // edge relative to the base layout.
                NativeGui.translate(graphics, layout.right() - base.right(), 0.0F);
                layout.enableScissor(graphics);
                try {
                    renderContents(graphics, font, timeSinceVisible);
                } finally {
                    graphics.method_44380();
                }
            } finally {
                graphics.method_51448().method_22909();
            }
        }

        protected abstract void renderContents(
                class_332 graphics,
                class_327 font,
                long timeSinceVisible
        );
    }

    /**
     * Keeps a class_370 for its id, text and timing but draws with the shared skin. Visibility
     * comes from the delegate through NativePlatformToast.Timing, so update throws
     * ClassCastException if the delegate does not implement that type.
     */
    private static final class DeferredSybevexToast extends PositionedSybevexToast {
        private final class_370 delegate;
        private class_368.class_369 sybevex$visibility = class_368.class_369.field_2210;
        private class_2561 title;
        private class_2561 detail;

        private DeferredSybevexToast(
                class_370.class_9037 toastId,
                class_2561 title,
                class_2561 detail
        ) {
            this.delegate = new class_370(toastId, title, detail);
            this.title = title;
            this.detail = detail;
        }

        /**
         * Updates the copy drawn here and the delegate's text together, so the delegate's timing
         * and the rendered text refer to the same message.
         */
        private void reset(class_2561 title, class_2561 detail) {
            this.title = title;
            this.detail = detail;
            this.delegate.method_1991(title, detail);
        }

        @Override
        public class_368.class_369 getWantedVisibility() {
            return this.sybevex$visibility;
        }

        @Override
        public void update(
                class_374 toastManager,
                long timeSinceVisible
        ) {
            // The result is cached so getWantedVisibility returns what the delegate decided on the
            // last update.
            this.sybevex$visibility =
                    ((NativePlatformToast.Timing) this.delegate)
                            .sybevex$update(toastManager, timeSinceVisible);
        }

        @Override
        protected void renderContents(
                class_332 graphics,
                class_327 font,
                long timeSinceVisible
        ) {
            // Nothing is drawn while the notifications screen is open, but update keeps running,
            // so the toast can still time out behind it.
            if (SybevexNotificationScreen.isOpen(class_310.method_1551().field_1755)) {
                return;
            }
            float offsetX = graphics.method_51448().method_23760().method_23761().m30();
            float offsetY = graphics.method_51448().method_23760().method_23761().m31();
            // MenuUiRuntime may move or resize the rectangle, so drawing uses the returned bounds,
            // converted back to coordinates relative to the current translation.
            UiRect bounds = MenuUiRuntime.region(
                    "notifications",
                    "system-toast",
                    new UiRect(offsetX, offsetY, method_29049(), method_29050()),
                    graphics.method_51421(),
                    graphics.method_51443()
            );
            int x = (int) (bounds.x() - offsetX);
            int y = (int) (bounds.y() - offsetY);
            int width = (int) bounds.width(), height = (int) bounds.height();
            try (MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
                SybevexToastSkin.surface(graphics, x, y, width, height, 1.0D);
                NativeScissor.enable(graphics, x + 1, y + 1, x + width - 1, y + height - 1);
                try {
                    // The title gets 17 pixels less than the full width, which keeps it clear of
                    // the status square drawn from width minus 10.
                    graphics.method_51433(
                            font,
                            fit(font, title.getString(), Math.max(1, width - 17)),
                            x + TOAST_TEXT_LEFT,
                            y + 8,
                            TOAST_TITLE,
                            true
                    );
                    graphics.method_51433(
                            font,
                            fit(font, detail.getString(), toastContentWidth(width)),
                            x + TOAST_TEXT_LEFT,
                            y + 18,
                            TOAST_DETAIL,
                            true
                    );
                    // A 4 by 4 square in AUTH_STATUS colour near the top right corner.
                    graphics.method_25294(x + width - 10, y + 8, x + width - 6, y + 12, AUTH_STATUS);
                } finally { graphics.method_44380(); }
            }
        }

        /**
         * getToken casts this token to class_9037, which is what lets addOrUpdateAfterGameToasts
         * find this toast by its toastId.
         */
        public Object method_1987() {
            return this.delegate.method_1989();
        }

        @Override
        public int method_29049() {
            // Computed from the current GUI width each time it is asked, so the toast follows
            // window resizes.
            return compactToastWidth(currentGuiWidth());
        }

        @Override
        public int method_29050() {
            return TOAST_HEIGHT;
        }

        public int method_45072() {
            return deferredToastSlotCount();
        }

        public class_370.class_9037 getToken() {
            return (class_370.class_9037) this.method_1987();
        }
    }

    /**
     * Edits the list on the calling thread. After pruning non-actionable entries, a request that
     * finds 32 toasts already listed is dropped.
     */
    static void showPrivateJoinChoice(long id) {
        if (!notificationEnabled("notifications.enabled")) return;
        PRIVATE_JOIN_TOASTS.removeIf(toast -> !SybevexNotificationHistory.actionable(toast.id));
        if (PRIVATE_JOIN_TOASTS.size() >= 32) return;
        PrivateJoinToast toast = new PrivateJoinToast(id);
        PRIVATE_JOIN_TOASTS.add(toast);
        class_310.method_1551().method_1566().method_1999(toast);
    }

    private static final class PrivateJoinToast extends PositionedSybevexToast {
        private final long id;
        private UiRect bounds, primary, secondary;
        private boolean visible;

        PrivateJoinToast(long id) { this.id = id; }

        /**
         * Visibility depends only on whether the history entry is still actionable; there is no
         * timeout.
         */
        @Override
        public class_368.class_369 getWantedVisibility() {
            return SybevexNotificationHistory.actionable(id)
                    ? class_368.class_369.field_2210
                    : class_368.class_369.field_2209;
        }

        @Override
        public void update(class_374 manager, long elapsed) {
            // Stays false until the toast has been on screen for some time, and click refuses
            // input while it is false.
            visible = elapsed > 0L && SybevexNotificationHistory.actionable(id);
        }

        @Override public int method_29049() { return serverActivityPromptWidth(); }
        @Override public int method_29050() { return 68; }
        public int method_45072() { return deferredToastSlotCount(); }

        @Override
        protected void renderContents(class_332 graphics, class_327 font, long elapsed) {
            SybevexNotificationHistory.Entry entry = SybevexNotificationHistory.entry(id);
            // Marking the toast invisible here also stops click from acting on bounds left from an
            // earlier frame.
            if (entry == null || !entry.actionable()) { visible = false; return; }
            float offsetX = graphics.method_51448().method_23760().method_23761().m30();
            float offsetY = graphics.method_51448().method_23760().method_23761().m31();
            bounds = MenuUiRuntime.region("notifications", "private-join-toast/card", new UiRect(offsetX, offsetY, method_29049(), method_29050()), graphics.method_51421(), graphics.method_51443());
            // Both buttons sit 46 pixels down, 16 tall and half of width minus 16 wide. For a
            // 220-wide card each is 102 wide, so the primary spans 6..108 and the secondary
            // 112..214, leaving a 6-pixel right margin.
            primary = MenuUiRuntime.region("notifications", "private-join-toast/primary", new UiRect(bounds.x() + 6, bounds.y() + 46, (bounds.width() - 16) / 2.0D, 16), graphics.method_51421(), graphics.method_51443());
            secondary = MenuUiRuntime.region("notifications", "private-join-toast/secondary", new UiRect(bounds.x() + bounds.width() / 2.0D + 2, bounds.y() + 46, (bounds.width() - 16) / 2.0D, 16), graphics.method_51421(), graphics.method_51443());
            int x = (int) (bounds.x() - offsetX), y = (int) (bounds.y() - offsetY);
            try (MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
                SybevexToastSkin.surface(graphics, x, y, (int) bounds.width(), (int) bounds.height(), 1.0D);
                graphics.method_51433(font, fit(font, entry.title(), (int) bounds.width() - 12), x + 6, y + 6, TOAST_TITLE, true);
                // A primary label of "Accept" selects the join-request wording; any other label
                // selects the accepted wording.
                boolean request = "Accept".equals(entry.primaryLabel());
                graphics.method_51433(font, request ? "requested to join your" : "accepted your request", x + 6, y + 19, TOAST_DETAIL, false);
                graphics.method_51433(font, request ? "private server" : "Join their private server", x + 6, y + 30, TOAST_DETAIL, false);
                drawAction(graphics, font, primary, entry.primaryLabel(), offsetX, offsetY);
                drawAction(graphics, font, secondary, entry.secondaryLabel(), offsetX, offsetY);
            }
        }

        /**
         * The rectangle is in absolute screen coordinates; subtracting the current translation
         * converts it to the local frame used for drawing.
         */
        private static void drawAction(class_332 graphics, class_327 font, UiRect rect, String label, float x, float y) {
            int left = (int) (rect.x() - x), top = (int) (rect.y() - y);
            graphics.method_25294(left, top, left + (int) rect.width(), top + (int) rect.height(), 0xff554568);
            graphics.method_51433(font, fit(font, label, (int) rect.width() - 6), left + 3, top + 4, TOAST_TITLE, false);
        }

        private static boolean contains(UiRect rect, double x, double y) {
            // Half-open on the right and bottom edges, and false for a null rectangle, which is
            // the case before the first render.
            return rect != null && x >= rect.x() && x < rect.right() && y >= rect.y() && y < rect.bottom();
        }

        boolean click(class_310 minecraft, class_437 screen, double x, double y) {
            // Compares the mouse position with the absolute bounds stored by the last render. Any
            // click inside the card is consumed, and points outside both buttons open the
            // notifications screen.
            if (!visible || !SybevexNotificationHistory.actionable(id) || !contains(bounds, x, y)) return false;
            if (contains(primary, x, y)) SybevexNotificationHistory.choose(id, SybevexNotificationHistory.Choice.PRIMARY);
            else if (contains(secondary, x, y)) SybevexNotificationHistory.choose(id, SybevexNotificationHistory.Choice.SECONDARY);
            else SybevexEditorScreens.openNotifications(minecraft, screen, id);
            return true;
        }
    }

    private static final class ServerActivityPromptToast extends PositionedSybevexToast
            implements NativePlatformToast.Finished {
        private final SybevexServerNotificationCard card = new SybevexServerNotificationCard();
        private SybevexServerNotificationCard.Layout compact;
        private int mouseX = -1, mouseY = -1;
        private final long notificationId;
        private class_368.class_369 visibility = class_368.class_369.field_2210;
        private boolean clickable;

        private ServerActivityPromptToast(long notificationId) {
            this.notificationId = notificationId;
        }

        /**
         * Clears clickable together with the visibility so a click in the same frame cannot act on
         * a prompt that is leaving.
         */
        private void hide() {
            clickable = false;
            visibility = class_368.class_369.field_2209;
        }

        @Override
        public class_368.class_369 getWantedVisibility() {
            return visibility;
        }

        @Override
        public void update(class_374 toastManager, long fullyVisibleFor) {
            // A hidden prompt only drops its clickable flag and makes no more history calls.
            if (visibility == class_368.class_369.field_2209) {
                clickable = false;
                return;
            }
            if (!SybevexNotificationHistory.actionable(notificationId)) {
                hide();
                return;
            }
            // Called on each update while the prompt is shown and actionable, with the current
            // wall-clock time.
            SybevexNotificationHistory.startServerCountdown(
                    notificationId,
                    System.currentTimeMillis()
            );
            SybevexNotificationHistory.Entry entry = SybevexNotificationHistory.entry(notificationId);
            // Clickable only strictly between 0 and PROMPT_VISIBLE_MILLIS of full visibility, and
            // never for an entry that manages the server.
            clickable = entry != null && !entry.managesServer()
                    && fullyVisibleFor > 0L && fullyVisibleFor < PROMPT_VISIBLE_MILLIS;
            if (fullyVisibleFor >= PROMPT_VISIBLE_MILLIS) hide();
        }

        @Override
        protected void renderContents(
                class_332 graphics,
                class_327 font,
                long fullyVisibleFor
        ) {
            SybevexNotificationHistory.Entry entry = SybevexNotificationHistory.entry(notificationId);
            if (entry == null || entry.serverPrompt() == null) return;
            // The card is laid out in absolute coordinates, so the translation is undone before
            // drawing, and the resulting layout is kept in compact for click handling.
            float x = graphics.method_51448().method_23760().method_23761().m30();
            float y = graphics.method_51448().method_23760().method_23761().m31();
            graphics.method_51448().method_22903();
            try {
                NativeGui.translate(graphics, -x, -y);
                compact = card.compact(
                        graphics, entry, new UiRect(x, y, method_29049(), method_29050()),
                        mouseX, mouseY, "server-toast/compact");
            } finally { graphics.method_51448().method_22909(); }
        }

        public Long getToken() {
            return notificationId;
        }

        @Override
        public int method_29049() {
            return serverActivityPromptWidth();
        }

        @Override
        public int method_29050() {
            // The height follows the current history entry, so the prompt can change size when its
            // entry changes.
            return SybevexServerNotificationCard.compactHeight(
                    SybevexNotificationHistory.entry(notificationId)
            );
        }

        public int method_45072() {
            return serverActivityPromptSlotCount();
        }

        @Override
        public void onFinishedRendering() {
            // Releases the card, then clears the static reference only if no newer prompt has
            // replaced this one.
            card.close();
            if (activeServerActivityPrompt == this) activeServerActivityPrompt = null;
        }

        public Object method_1987() {
            return getToken();
        }
    }

    private static final class AuthenticationRetryToast extends PositionedSybevexToast
            implements NativePlatformToast.Finished {
        private class_368.class_369 visibility = class_368.class_369.field_2210;
        private long retryAtMillis, delayMillis;
        private boolean connecting;

        /**
         * Clears the connecting flag, sets visibility from the corner check, and publishes a fresh
         * status source for the notification screen.
         */
        private void waitFor(long retryAtMillis, long delayMillis) {
            this.retryAtMillis = retryAtMillis;
            this.delayMillis = delayMillis;
            this.connecting = false;
            visibility = SybevexConnectionControl.cornerVisible(System.currentTimeMillis())
                    ? class_368.class_369.field_2210
                    : class_368.class_369.field_2209;
            publishConnectionSource();
        }

        private void connecting() {
            connecting = true;
            visibility = SybevexConnectionControl.cornerVisible(System.currentTimeMillis())
                    ? class_368.class_369.field_2210
                    : class_368.class_369.field_2209;
            publishConnectionSource();
        }

        private void hide() { visibility = class_368.class_369.field_2209; }

        @Override
        public class_368.class_369 getWantedVisibility() {
            return visibility;
        }

        @Override
        public void update(
                class_374 toastManager,
                long fullyVisibleFor
        ) {
            // Hides the toast as soon as the corner stops being visible; waitFor or connecting can
            // make it wanted again only while it is still the tracked toast.
            if (!SybevexConnectionControl.cornerVisible(System.currentTimeMillis())) hide();
        }

        private void publishConnectionSource() {
            // The fields are copied into locals so the published supplier keeps this snapshot
            // until the next publish; only the current time is read live.
            boolean attempting = connecting;
            long deadline = retryAtMillis;
            long delay = delayMillis;
            SybevexNotificationScreen.setConnectionSource(() -> authenticationRetryStatus(
                    attempting, deadline, delay, System.currentTimeMillis()));
        }

        @Override
        protected void renderContents(
                class_332 graphics,
                class_327 font,
                long fullyVisibleFor
        ) {
            // The time is read once, so the text and the bar in one frame agree.
            long nowMillis = System.currentTimeMillis();
            if (SybevexNotificationScreen.isOpen(class_310.method_1551().field_1755)) return;
            int width = authenticationRetryWidth();
            SybevexNotificationScreen.ConnectionStatus status = authenticationRetryStatus(
                    connecting, retryAtMillis, delayMillis, nowMillis);
            SybevexToastSkin.surface(graphics, 0, 0, width, TOAST_HEIGHT, 1.0D);
            graphics.method_51433(
                    font,
                    status.title(),
                    TOAST_TEXT_LEFT,
                    8,
                    TOAST_TITLE,
                    true
            );
            graphics.method_51433(
                    font,
                    fit(font, status.detail(), toastContentWidth(width)),
                    TOAST_TEXT_LEFT,
                    18,
                    TOAST_DETAIL,
                    true
            );
            graphics.method_25294(width - 10, 8, width - 6, 12, AUTH_STATUS);
            // The track spans x 3 to width minus 3, and the bar over it fills the same span in
            // proportion to status.progress().
            graphics.method_25294(3, TOAST_PROGRESS_TOP, width - 3, TOAST_PROGRESS_TOP + 3, TOAST_TRACK);
            int progressWidth = (int) Math.round(toastProgressSpan(width) * status.progress());
            graphics.method_25294(3, TOAST_PROGRESS_TOP, 3 + progressWidth, TOAST_PROGRESS_TOP + 3, TOAST_PROGRESS);
        }

        public Object method_1987() {
            return AUTH_TOAST_TOKEN;
        }

        @Override
        public int method_29049() {
            return authenticationRetryWidth();
        }

        @Override
        public int method_29050() {
            return TOAST_HEIGHT;
        }

        @Override
        public void onFinishedRendering() {
            // Compares identity so a finishing toast that has already been replaced does not clear
            // its successor.
            if (activeAuthenticationRetry == this) {
                activeAuthenticationRetry = null;
            }
        }
    }
}
