/*
 * Drives gift toasts. The first initialize hooks toast drawing and click handling into every
 * screen, adds a HUD layer that draws toasts when field_1755 is null, and each call schedules a
 * two-second poll of SybevexGiftRuntime.refresh. Polls and their completions are posted to the
 * game client's executor, so inFlight and refreshPending are only read and written there. inFlight
 * allows one refresh at a time. refreshPending makes finishPoll start another poll when refreshNow
 * asked for one during a running refresh.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexConnectionControl;
import dev.sybevex.editor.minecraft.SybevexGiftRuntime;
import dev.sybevex.editor.minecraft.SybevexGiftToast;
import dev.sybevex.editor.minecraft.SybevexResourceIds;
import dev.sybevex.editor.minecraft.NativeInput;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_310;

/// Polls gift state and renders gift toasts on screens and the HUD.
final class SybevexGiftClient {
    private static boolean registered;
    private static boolean inFlight;
    private static boolean refreshPending;

    private SybevexGiftClient() {}

    static void initialize(ScheduledExecutorService executor) {
        // The listener registration is guarded by this flag, but scheduling below is not, so each
        // call adds another repeating poll task.
        if (!registered) {
            registered = true;
            ScreenEvents.AFTER_INIT.register((mc, screen, width, height) -> {
                ScreenEvents.afterRender(screen).register((host, g, x, y, delta) -> SybevexGiftToast.render(g));
                // Returning false blocks the screen's own click handling whenever the toast
                // consumed the click.
                ScreenMouseEvents.allowMouseClick(screen).register((host, x, y, button) ->
                    !SybevexGiftToast.click(host, NativeInput.mouse(x, y, button)));
            });
            NativePlatformHud.addLast(SybevexResourceIds.id("gift_notifications"), (g, delta) -> {
                // Draws on the HUD only when field_1755 is null; when it is set, the screen hook
                // above does the drawing instead.
                if (class_310.method_1551().field_1755 == null) SybevexGiftToast.render(g);
            });
        }
        // The scheduler only posts poll to the client executor, so the static flags are never
        // touched from the scheduler thread.
        executor.scheduleWithFixedDelay(
            () -> class_310.method_1551().execute(SybevexGiftClient::poll),
            2,
            2,
            TimeUnit.SECONDS);
    }

    private static void poll() {
        // Skips polling while a refresh is running, without an access token, or while the
        // connection control reports offline.
        if (inFlight || SybevexClientAuthentication.accessToken() == null
            || SybevexConnectionControl.offline()) return;
        inFlight = true;
        // A pending request is satisfied by this poll, so the flag is cleared as the refresh
        // starts.
        refreshPending = false;
        try {
            SybevexGiftRuntime.refresh().whenComplete(
                (ignored, failure) -> class_310.method_1551().execute(SybevexGiftClient::finishPoll)
            );
        } catch (RuntimeException failure) {
            // If refresh throws before returning a future, inFlight is reset here so polling does
            // not stay blocked.
            finishPoll();
        }
    }

    /// Refreshes without waiting for the next poll interval.
    static void refreshNow() {
        class_310.method_1551().execute(() -> {
            // If a refresh is already in flight, poll returns early and finishPoll runs it once
            // that refresh completes.
            refreshPending = true;
            poll();
        });
    }

    private static void finishPoll() {
        inFlight = false;
        if (refreshPending) poll();
    }
}
