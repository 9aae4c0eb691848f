/*
 * Keeps one imported emote looping on the local player as a development preview. apply loads a new
 * emote only when the request's package hash changes. onEndClientTick restarts playback once it
 * ends, after RESTART_DELAY_TICKS idle ticks. clear drops the emote and stops the playback this
 * class started. All three entry points are synchronized on the class, so the shared static emote,
 * hash, playback id and countdown change under one lock.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.DevelopmentPreviewRequest;
import dev.sybevex.editor.core.ImportedEmote;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_310;

final class DevelopmentEmotePreviewRuntime
{
    /**
     * Ticks to wait after a start or a failed start before the next attempt, counted down once per
     * tick only while nothing of ours is playing.
     */
    private static final int RESTART_DELAY_TICKS = 10;
    private static ImportedEmote emote;
    private static String packageSha256 = "";
    /**
     * Id of the last successful start. It is null when no playback this class started is being
     * tracked, which lets cancelOwnedPlayback leave other playback alone.
     */
    private static UUID playbackId;
    private static int restartTicks;

    private DevelopmentEmotePreviewRuntime()
    {
    }

    static synchronized void apply(final DevelopmentPreviewRequest request, final ImportedEmote imported)
    {
        final var checkedRequest = Objects.requireNonNull(request, "request");
        final var checkedEmote = Objects.requireNonNull(imported, "emote");
        if(!"emote".equals(checkedRequest.assetKind()))
        {
            throw new IllegalArgumentException("Development emote preview requires an emote request");
        }
        // A repeat of the loaded package keeps the running loop. The emote check keeps a request
        // whose hash equals the cleared value from being skipped.
        if(checkedRequest.packageSha256().equals(packageSha256) && emote != null)
        {
            return;
        }
        cancelOwnedPlayback();
        emote = checkedEmote;
        packageSha256 = checkedRequest.packageSha256();
        // Zeroing the countdown lets the new emote start at once instead of waiting out the old
        // delay.
        restartTicks = 0;
        startWhenAvailable(class_310.method_1551());
    }

    static synchronized void onEndClientTick(final class_310 minecraft)
    {
        Objects.requireNonNull(minecraft, "minecraft");
        if(emote == null || (playbackId != null && LocalPlayerEmoteRuntime.isPlaying(playbackId)))
        {
            return;
        }
        // Playback has ended or never started, so the id is dropped before the countdown runs.
        playbackId = null;
        if(restartTicks > 0)
        {
            restartTicks--;
            return;
        }
        startWhenAvailable(minecraft);
    }

    static synchronized void clear()
    {
        cancelOwnedPlayback();
        emote = null;
        packageSha256 = "";
        restartTicks = 0;
    }

    private static void startWhenAvailable(final class_310 minecraft)
    {
        // Nothing starts while either client field is null or any emote is playing, and the
        // countdown is left at zero, so the next tick tries again.
        if(emote == null || minecraft.field_1724 == null || minecraft.field_1687 == null || LocalPlayerEmoteRuntime.isPlaying())
        {
            return;
        }
        try
        {
            playbackId = LocalPlayerEmoteRuntime.play(emote);
            restartTicks = RESTART_DELAY_TICKS;
        }
        catch(final IllegalArgumentException | IllegalStateException unavailable)
        {
            // A rejected start is treated like a finished one, so a failing emote is retried every
            // RESTART_DELAY_TICKS ticks instead of every tick.
            playbackId = null;
            restartTicks = RESTART_DELAY_TICKS;
        }
    }

    private static void cancelOwnedPlayback()
    {
        // cancel takes no id, so it is called only while the tracked playback is still the one
        // running.
        final var owned = playbackId;
        playbackId = null;
        if(owned != null && LocalPlayerEmoteRuntime.isPlaying(owned))
        {
            LocalPlayerEmoteRuntime.cancel();
        }
    }
}
