/*
 * Reaches Flashback's recorder through reflection: initialize resolves a static RECORDER field and
 * several methods once and caches them in static fields. Every other method checks that this
 * lookup succeeded before invoking them. Most invocation failures call disable, which latches
 * failed, so each later call returns its fallback (false, null or -1) without touching Flashback
 * again. Marker support is optional: its handles may stay null while packets, state queries and
 * visual millis keep working. All entry points are synchronized on the class, so the cached
 * handles and last-marker state change under one lock.
 */
package dev.sybevex.editor.fabric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2539;
import net.minecraft.class_2596;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Binds to Flashback's recorder API through reflection, without taking a compile-time mod dependency.
 */
public final class FlashbackAccess {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/FlashbackCompat");
    /**
     * Caps only merged marker descriptions: a merge longer than this is cut to 4095 characters
     * plus an ellipsis, giving exactly 4096.
     */
    private static final int MAXIMUM_MARKER_DESCRIPTION = 4096;

    private static Field recorderField;
    private static Method readyToWrite;
    private static Method writePacketAsync;
    private static Method isInReplay;
    private static Method visualMillisMethod;
    private static Constructor<?> markerConstructor;
    private static Method addMarkerMethod;
    /**
     * available becomes true only after the core handles resolve; failed latches when Flashback is
     * absent or a core call fails, and nothing here resets it, so initialize never retries.
     */
    private static boolean available;
    private static boolean failed;
    /**
     * Key of the last marker written (recorder identity, level, tick) plus its text, which
     * addMarker uses to fold same-tick markers together.
     */
    private static Object lastMarkerRecorder;
    private static class_638 lastMarkerLevel;
    private static long lastMarkerGameTick = Long.MIN_VALUE;
    private static String lastMarkerDescription;

    private FlashbackAccess() {
    }

    public static synchronized boolean initialize() {
        // Idempotent: once either flag is set, the cached outcome is returned.
        if (available || failed) {
            return available;
        }
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer("flashback");
        if (container.isEmpty()) {
            // A missing mod latches failed without logging anything.
            failed = true;
            return false;
        }
        String version = container.orElseThrow().getMetadata().getVersion().getFriendlyString();
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Class<?> recorder = Class.forName("com.moulberry.flashback.record.Recorder");
            recorderField = flashback.getField("RECORDER");
            readyToWrite = recorder.getMethod("readyToWrite");
            writePacketAsync = recorder.getMethod("writePacketAsync", class_2596.class, class_2539.class);
            isInReplay = flashback.getMethod("isInReplay");
            visualMillisMethod = flashback.getMethod("getVisualMillis");
            // Marker lookup has its own try and also catches LinkageError, so a missing marker API
            // only logs a warning and available still becomes true with null marker handles.
            try {
                Class<?> marker = Class.forName("com.moulberry.flashback.record.ReplayMarker");
                Class<?> position = Class.forName("com.moulberry.flashback.record.ReplayMarker$MarkerPosition");
                // The position parameter exists in the signature, but addMarker always passes null
                // for it.
                markerConstructor = marker.getConstructor(int.class, position, String.class);
                addMarkerMethod = recorder.getMethod("addMarker", marker);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError markerFailure) {
                LOGGER.log(System.Logger.Level.WARNING,
                    "Flashback timeline markers are unavailable; Sybevex replay playback remains enabled", markerFailure);
            }
            available = true;
            LOGGER.log(System.Logger.Level.INFO,
                "Enabled recorded cosmetic and emote compatibility for Flashback {0}", version);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Reached only when a core lookup fails; disable makes every later call skip
            // reflection.
            disable("The installed Flashback version does not expose a compatible recording API", exception);
            return false;
        }
    }

    public static synchronized boolean record(class_2596<?> packet) {
        if (!available || failed) {
            return false;
        }
        try {
            Object recorder = recorderField.get(null);
            // A null recorder or any answer other than Boolean.TRUE means not recording; this
            // returns false without disabling the integration.
            if (recorder == null || !Boolean.TRUE.equals(readyToWrite.invoke(recorder))) {
                return false;
            }
            writePacketAsync.invoke(recorder, packet, class_2539.field_20591);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // One failed write disables the whole integration, not just this packet.
            disable("Flashback rejected a Sybevex replay packet", exception);
            return false;
        }
    }

    public static synchronized boolean isRecording() {
        if (!available || failed) {
            return false;
        }
        try {
            Object recorder = recorderField.get(null);
            return recorder != null && Boolean.TRUE.equals(readyToWrite.invoke(recorder));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disable("Could not read Flashback recording state", exception);
            return false;
        }
    }

    /**
     * Returns the raw recorder object, which FlashbackArchiveEvents uses as an identity key for
     * per-recording sessions; null when unavailable or when no recorder is set.
     */
    static synchronized Object recordingIdentity() {
        if (!available || failed) {
            return null;
        }
        try {
            return recorderField.get(null);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disable("Could not identify the active Flashback recorder", exception);
            return null;
        }
    }

    public static synchronized boolean isInReplay() {
        if (!available || failed) {
            return false;
        }
        try {
            // Invoked with a null receiver because it is looked up as a static method.
            return Boolean.TRUE.equals(isInReplay.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disable("Could not read Flashback replay state", exception);
            return false;
        }
    }

    /**
     * Markers on the same recorder, level and tick merge: after "A" at tick 100, a second "A"
     * returns true with nothing written, while "B" adds another marker reading "A\nB".
     */
    public static synchronized boolean addMarker(int colour, String description) {
        if (!available || failed || markerConstructor == null || addMarkerMethod == null) {
            return false;
        }
        try {
            Object recorder = recorderField.get(null);
            if (recorder == null || !Boolean.TRUE.equals(readyToWrite.invoke(recorder))) {
                return false;
            }
            class_638 level = class_310.method_1551().field_1687;
            // With no level, the tick is Long.MIN_VALUE, so two level-less calls on the same
            // recorder still count as the same tick.
            long gameTick = level == null ? Long.MIN_VALUE : level.method_8510();
            String combined = description;
            if (lastMarkerRecorder == recorder && lastMarkerLevel == level
                && lastMarkerGameTick == gameTick) {
                if (description.equals(lastMarkerDescription)) {
                    return true;
                }
                combined = lastMarkerDescription + "\n" + description;
                // If the merged text reached 5000 characters, it becomes the first 4095 plus "…".
                if (combined.length() > MAXIMUM_MARKER_DESCRIPTION) {
                    combined = combined.substring(0, MAXIMUM_MARKER_DESCRIPTION - 1) + "\u2026";
                }
            }
            addMarkerMethod.invoke(recorder, markerConstructor.newInstance(colour, null, combined));
            // The key is remembered only after Flashback accepts the marker.
            lastMarkerRecorder = recorder;
            lastMarkerLevel = level;
            lastMarkerGameTick = gameTick;
            lastMarkerDescription = combined;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Clearing only the marker handles makes later addMarker calls return false at the
            // guard, while packets and queries stay enabled.
            markerConstructor = null;
            addMarkerMethod = null;
            LOGGER.log(System.Logger.Level.WARNING,
                "Flashback rejected a Sybevex timeline marker; replay playback remains enabled", exception);
            return false;
        }
    }

    public static synchronized long visualMillis() {
        if (!available || failed) {
            return -1L;
        }
        try {
            Object value = visualMillisMethod.invoke(null);
            // -1 is the sentinel for unavailable, failed or non-numeric results.
            return value instanceof Number number ? number.longValue() : -1L;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disable("Could not read Flashback's visual timeline", exception);
            return -1L;
        }
    }

    private static void disable(String message, Throwable failure) {
        available = false;
        failed = true;
        LOGGER.log(System.Logger.Level.WARNING, message, failure);
    }
}
