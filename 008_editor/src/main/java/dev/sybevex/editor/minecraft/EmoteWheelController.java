/*
 * Drives emote playback from client-tick hooks and the emote wheel screen, all through static
 * state. initialize records seven key mappings once. Each end of client tick drains zoom and
 * action clicks, ticks the local emote runtime, reconciles playback with the camera and
 * perspective presentation, and opens EmoteWheelScreen when the wheel key fired. Playback from the
 * wheel, from a server-verified asset id or by syncing to a nearby player reaches finishPlayback,
 * which reports to EmoteRecordingBridge, begins the presentation and shows an actionbar; stop and
 * clearLocal undo both.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EmoteLogicProgram;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.minecraft.mixin.HudAccessor;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class EmoteWheelController {
	/**
	 * Stay null until initialize runs; every drain path returns early on a null mapping.
	 */
	private static class_304 wheelKey;
	private static class_304 zoomInKey;
	private static class_304 zoomOutKey;
	private static class_304 action1Key;
	private static class_304 action2Key;
	private static class_304 action3Key;
	private static class_304 action4Key;
	private static final EmoteOrbitCameraController CAMERA = EmoteOrbitCameraController.instance();
	private static final EmotePerspectiveController PERSPECTIVE = new EmotePerspectiveController();
	/**
	 * Shares CAMERA and PERSPECTIVE, which reconcilePlaybackAndCamera also checks directly to tear
	 * down a leftover presentation.
	 */
	private static final EmotePlaybackPresentationCoordinator PRESENTATION =
		new EmotePlaybackPresentationCoordinator(CAMERA, PERSPECTIVE);
	/**
	 * Holds the same object as activeEmoteActionbar only while the alwaysVisible setting is on;
	 * both are cleared together by clearPersistentActionbar.
	 */
	private static class_2561 persistentActionbar;
	private static class_2561 activeEmoteActionbar;

	private EmoteWheelController() {
	}

	/**
	 * registerKey lets a repeat call pass the very same mapping objects but throws if a different
	 * mapping arrives for a slot already set.
	 */
	public static void initialize(
		class_304 wheelKeyMapping,
		class_304 zoomInKeyMapping,
		class_304 zoomOutKeyMapping,
		class_304 action1KeyMapping,
		class_304 action2KeyMapping,
		class_304 action3KeyMapping,
		class_304 action4KeyMapping
	) {
		wheelKey = registerKey(wheelKey, wheelKeyMapping, "emote-wheel");
		zoomInKey = registerKey(zoomInKey, zoomInKeyMapping, "emote zoom-in");
		zoomOutKey = registerKey(zoomOutKey, zoomOutKeyMapping, "emote zoom-out");
		action1Key = registerKey(action1Key, action1KeyMapping, "emote action-1");
		action2Key = registerKey(action2Key, action2KeyMapping, "emote action-2");
		action3Key = registerKey(action3Key, action3KeyMapping, "emote action-3");
		action4Key = registerKey(action4Key, action4KeyMapping, "emote action-4");
		LocalEmoteWheelRuntime.instance().ensureLoaded();
	}

	public static void onEndClientTick(class_310 minecraft) {
		Objects.requireNonNull(minecraft, "minecraft");
		LocalEmoteWheelRuntime.instance().ensureLoaded();
		// Clicks are drained every tick, so none build up to take effect on a later tick.
		drainZoomClicks();
		drainLogicalInputs(minecraft);
		if (minecraft.field_1687 != null) {
			LocalPlayerEmoteRuntime.onClientTick(minecraft.field_1687);
		}
		StationaryEmoteControls.reconcile();
		reconcilePlaybackAndCamera(minecraft);
		// The field is read once into a local so the checks and the screen use the same mapping.
		class_304 key = wheelKey;
		if (key != null && minecraft.field_1724 != null && minecraft.field_1687 != null
			&& minecraft.field_1755 == null && key.method_1436()) {
			// Calls method_1436 until it returns false, so one screen opens however many times it
			// returned true.
			while (key.method_1436()) {
			}
			LocalEmoteWheelStore.Snapshot snapshot = LocalEmoteWheelRuntime.instance()
				.snapshot()
				.orElse(null);
			minecraft.method_1507(new EmoteWheelScreen(
				key,
				!minecraft.method_1569(),
				snapshot,
				() -> ServerEmoteSyncRuntime.findTarget(minecraft).orElse(null),
				ServerVerifiedEmoteRuntime.inventory(),
				LocalWardrobeFavoritesRuntime.instance().favorites(),
				EmoteWheelController::play,
				EmoteWheelController::stop,
				EmoteWheelController::syncNearby
			));
		}
	}

	public static void onEndWorldTick(class_638 level) {
		RecordedPlayerEmoteRuntime.onWorldTick(
			Objects.requireNonNull(level, "level")
		);
	}

	public static void clear(class_310 minecraft) {
		clearLocal(minecraft);
		RecordedPlayerEmoteRuntime.clear();
	}

	public static void clearLocal(class_310 minecraft) {
		Objects.requireNonNull(minecraft, "minecraft");
		LocalPlayerEmoteRuntime.clear();
		finishPresentation(minecraft);
		clearPersistentActionbar(minecraft);
	}

	/**
	 * Unlike play, a failure here is undone with stop and then rethrown to the caller instead of
	 * being shown on the actionbar.
	 */
	public static UUID playServerVerified(String assetId) {
		LocalEmoteWheelStore.Assignment assignment = ServerVerifiedEmoteRuntime.assignment(assetId)
			.orElseThrow(() -> new IllegalArgumentException("The emote is not owned in this server session"));
		try {
			return startPlayback(assignment);
		} catch (RuntimeException failure) {
			stop();
			throw failure;
		}
	}

	private static void play(LocalEmoteWheelStore.Assignment assignment) {
		try {
			startPlayback(assignment);
		} catch (RuntimeException failure) {
			stop();
			// failureMessage supplies the text, falling back to the exception's simple class name.
			class_310 minecraft = class_310.method_1551();
			if (minecraft.field_1724 != null) {
				minecraft.field_1724.method_7353(class_2561.method_43470(
					"Could not play emote: " + failureMessage(failure)
				), true);
			}
		}
	}

	private static UUID startPlayback(LocalEmoteWheelStore.Assignment assignment) {
		class_310 minecraft = class_310.method_1551();
		// Checked before anything starts, which lets finishPlayback use field_1724 without a null
		// check.
		if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
			throw new IllegalStateException("A joined client world is required for emote playback");
		}
		ServerVerifiedEmoteRuntime.OwnedEmote owned = ServerVerifiedEmoteRuntime.find(assignment)
			.orElse(null);
		// Mirroring and the broadcast apply only to emotes found as owned; other assignments play
		// unmirrored and are not broadcast.
		boolean mirrored = owned != null && SybevexWardrobeRuntime.emoteMirrored(owned.assetId());
		UUID playbackId = LocalPlayerEmoteRuntime.play(
			assignment.emote(),
			mirrored
		);
		Optional.ofNullable(owned).ifPresent(item ->
			ServerEmoteBroadcastBridge.started(item.assetId(), playbackId));
		finishPlayback(
			assignment,
			playbackId,
			playbackMessage(assignment.emote().displayName(), assignment.creatorName()),
			0L,
			0L,
			mirrored
		);
		return playbackId;
	}

	/**
	 * Example: displayName "Wave" and creatorName "Maker" give "Playing Wave - Maker"; a null part
	 * throws.
	 */
	static String playbackMessage(String displayName, String creatorName) {
		return "Playing " + Objects.requireNonNull(displayName, "displayName")
			+ " - " + Objects.requireNonNull(creatorName, "creatorName");
	}

	/**
	 * Callers must have confirmed field_1724 is non-null; the recorded asset id is null when the
	 * assignment is not owned.
	 */
	private static void finishPlayback(
		LocalEmoteWheelStore.Assignment assignment,
		UUID playbackId,
		String message,
		long timelineMillis,
		long playbackAgeMillis,
		boolean mirrored
	) {
		class_310 minecraft = class_310.method_1551();
		EmoteRecordingBridge.started(new EmoteRecordingBridge.Start(
			minecraft.field_1724.method_5667(),
			playbackId,
			assignment.fileName(),
			assignment.packageHash(),
			assignment.emote(),
			timelineMillis,
			playbackAgeMillis,
			ServerVerifiedEmoteRuntime.find(assignment)
				.map(ServerVerifiedEmoteRuntime.OwnedEmote::assetId)
				.orElse(null),
			mirrored
		));
		beginPlaybackPresentation(minecraft);
		showEmoteActionbar(minecraft, message);
	}

	/**
	 * Order matters: the runtime is cancelled first, then the presentation finishes, then any
	 * emote actionbar is cleared.
	 */
	private static void stop() {
		class_310 minecraft = class_310.method_1551();
		LocalPlayerEmoteRuntime.cancel();
		finishPresentation(minecraft);
		clearPersistentActionbar(minecraft);
	}

	private static void beginPlaybackPresentation(class_310 minecraft) {
		PRESENTATION.begin(
			minecraft.field_1690,
			minecraft.field_1724.method_36454(),
			minecraft.field_1724.method_36455(),
			LocalClientSettingsRuntime.emotePerspective(),
			LocalClientSettingsRuntime.cameraSettings(),
			LocalClientSettingsRuntime.playerPreviewTurnSettings()
		);
	}

	private static void finishPresentation(class_310 minecraft) {
		PRESENTATION.finish(minecraft.field_1690);
	}

	private static void showEmoteActionbar(class_310 minecraft, String message) {
		LocalClientSettingsStore.EmoteActionbarSettings settings =
			LocalClientSettingsRuntime.emoteActionbarSettings();
		// A disabled actionbar leaves the tracking fields untouched.
		if (!settings.enabled() || minecraft.field_1724 == null) {
			return;
		}
		// Clears the previous emote message first so its timer is reset only if the HUD still
		// shows it.
		clearPersistentActionbar(minecraft);
		class_2561 actionbar = class_2561.method_43470(message);
		minecraft.field_1724.method_7353(actionbar, true);
		HudAccessor hud = (HudAccessor) minecraft.field_1705;
		// Example: durationSeconds 3 gives 60 ticks.
		hud.sybevex$setOverlayMessageTime(actionbarDurationTicks(settings.durationSeconds()));
		activeEmoteActionbar = actionbar;
		persistentActionbar = settings.alwaysVisible() ? actionbar : null;
	}

	static void showShiftLockFeedback(class_310 minecraft, boolean locked) {
		if (minecraft.field_1724 == null) {
			return;
		}
		// Clears any emote actionbar first so the 20-tick shift lock message is not replaced by a
		// persistent one.
		clearPersistentActionbar(minecraft);
		minecraft.field_1724.method_7353(class_2561.method_43470(
			"Shift Lock: " + (locked ? "On" : "Off")
		), true);
		((HudAccessor) minecraft.field_1705).sybevex$setOverlayMessageTime(20);
		WardrobeSounds.click(minecraft);
	}

	static int actionbarDurationTicks(int seconds) {
		// Example: 60 seconds gives 1200 ticks, while 61 or more gives Integer.MAX_VALUE so the
		// message stays up.
		return seconds >= 61 ? Integer.MAX_VALUE : Math.multiplyExact(seconds, 20);
	}

	/**
	 * Applies changed actionbar settings to a message already on screen: disabling clears it, and
	 * turning alwaysVisible off restarts its timer with the configured duration.
	 */
	static void reconcileViewerSettings(class_310 minecraft) {
		Objects.requireNonNull(minecraft, "minecraft");
		if (activeEmoteActionbar == null) {
			return;
		}
		LocalClientSettingsStore.EmoteActionbarSettings settings =
			LocalClientSettingsRuntime.emoteActionbarSettings();
		if (!settings.enabled()) {
			clearPersistentActionbar(minecraft);
		} else if (persistentActionbar != null && !settings.alwaysVisible()) {
			((HudAccessor) minecraft.field_1705)
				.sybevex$setOverlayMessageTime(actionbarDurationTicks(settings.durationSeconds()));
			persistentActionbar = null;
		}
	}

	private static void clearPersistentActionbar(class_310 minecraft) {
		if (activeEmoteActionbar == null) {
			return;
		}
		HudAccessor hud = (HudAccessor) minecraft.field_1705;
		// Zeroes the timer only if the HUD still shows this emote's message, so a newer unrelated
		// message is left alone.
		if (Objects.equals(hud.sybevex$getOverlayMessage(), activeEmoteActionbar)) {
			hud.sybevex$setOverlayMessageTime(0);
		}
		persistentActionbar = null;
		activeEmoteActionbar = null;
	}

	/**
	 * Returns true only when playback was running and has been stopped, and false when nothing was
	 * playing.
	 */
	public static boolean stopFromEscape() {
		if (!LocalPlayerEmoteRuntime.isPlaying()) {
			return false;
		}
		stop();
		return true;
	}

	public static void syncNearby() {
		syncNearby(ServerEmoteSyncRuntime.findTarget(class_310.method_1551()).orElse(null));
	}

	private static void syncNearby(ServerEmoteSyncRuntime.Target target) {
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1724 == null) {
			return;
		}
		ServerEmoteSyncRuntime.Join join = target == null
			? null
			: ServerEmoteSyncRuntime.resolve(target).orElse(null);
		// Covers both a missing target and a target that resolve could not turn into a join.
		if (join == null) {
			minecraft.field_1724.method_7353(class_2561.method_43470(
				"Face a nearby player using an emote you own to sync"
			), true);
			return;
		}
		try {
			ServerVerifiedEmoteRuntime.OwnedEmote owned =
				ServerVerifiedEmoteRuntime.find(join.assignment()).orElse(null);
			boolean mirrored = owned != null && SybevexWardrobeRuntime.emoteMirrored(owned.assetId());
			// Passes the joined player's timeline position and playback age so this player starts
			// in step with them.
			UUID playbackId = LocalPlayerEmoteRuntime.playSynchronized(
				join.assignment().emote(),
				join.timelineMillis(),
				join.playbackAgeMillis(),
				mirrored
			);
			ServerEmoteBroadcastBridge.joined(
				join.playerId(),
				join.playbackId(),
				playbackId
			);
			finishPlayback(
				join.assignment(),
				playbackId,
				"Synced " + join.assignment().emote().displayName()
					+ " with " + join.playerName(),
				join.timelineMillis(),
				join.playbackAgeMillis(),
				mirrored
			);
		} catch (RuntimeException failure) {
			stop();
			minecraft.field_1724.method_7353(class_2561.method_43470(
				"Could not sync emote: " + failureMessage(failure)
			), true);
		}
	}

	/**
	 * Runs each tick: drops the actionbar once playback ends, cancels on interruption, and keeps
	 * the presentation in line with current settings and the method_36454 and method_36455 values
	 * while playing.
	 */
	private static void reconcilePlaybackAndCamera(class_310 minecraft) {
		boolean playing = LocalPlayerEmoteRuntime.isPlaying();
		if (!playing) {
			clearPersistentActionbar(minecraft);
		}
		if (playing && shouldCancelFromClientState(minecraft)) {
			LocalPlayerEmoteRuntime.cancel();
			playing = false;
		}
		if (playing && minecraft.field_1724 != null) {
			PRESENTATION.reconcile(
				minecraft.field_1690,
				minecraft.field_1724.method_36454(),
				minecraft.field_1724.method_36455(),
				LocalClientSettingsRuntime.emotePerspective(),
				LocalClientSettingsRuntime.cameraSettings(),
				LocalClientSettingsRuntime.playerPreviewTurnSettings()
			);
		} else if (CAMERA.isActive() || PERSPECTIVE.isActive()) {
			finishPresentation(minecraft);
			clearPersistentActionbar(minecraft);
		}
	}

	private static boolean shouldCancelFromClientState(class_310 minecraft) {
		boolean movementPressed = minecraft.field_1690.field_1894.method_1434()
			|| minecraft.field_1690.field_1881.method_1434()
			|| minecraft.field_1690.field_1913.method_1434()
			|| minecraft.field_1690.field_1849.method_1434();
		return new PlaybackInterruption(
			minecraft.field_1724 != null && minecraft.field_1687 != null,
			minecraft.field_1755 != null,
			minecraft.method_1569(),
			movementPressed,
			minecraft.field_1690.field_1903.method_1434(),
			minecraft.field_1690.field_1832.method_1434(),
			minecraft.field_1690.field_1886.method_1434(),
			minecraft.field_1690.field_1904.method_1434(),
			LocalPlayerEmoteRuntime.isTraversablePlaying(),
			minecraft.field_1724 != null && minecraft.field_1724.field_6235 > 0
		).cancels();
	}

	record PlaybackInterruption(
		boolean worldAvailable,
		boolean screenOpen,
		boolean windowActive,
		boolean movementPressed,
		boolean jumpPressed,
		boolean sneakPressed,
		boolean attackPressed,
		boolean usePressed,
		boolean traversable,
		boolean damaged
	) {
		/**
		 * Example: jump cancels a non-traversable emote but not a traversable one, while damage
		 * cancels only a traversable one; sneak, attack, use or a missing world always cancel.
		 */
		boolean cancels() {
			return !worldAvailable
				|| (!traversable && jumpPressed)
				|| sneakPressed
				|| attackPressed
				|| usePressed
				|| (traversable && damaged);
		}
	}

	private static class_304 registerKey(
		class_304 current,
		class_304 keyMapping,
		String description
	) {
		class_304 checked = Objects.requireNonNull(keyMapping, "keyMapping");
		// Compares by identity, so only the same mapping object may be registered again.
		if (current != null && current != checked) {
			throw new IllegalStateException("The Sybevex " + description + " key was registered twice");
		}
		return checked;
	}

	private static void drainZoomClicks() {
		drainZoomClicks(zoomInKey, true);
		drainZoomClicks(zoomOutKey, false);
	}

	private static void drainZoomClicks(class_304 keyMapping, boolean zoomIn) {
		if (keyMapping == null) {
			return;
		}
		// Clicks are consumed even when the camera is inactive, so they cannot zoom later once it
		// activates.
		while (keyMapping.method_1436()) {
			if (CAMERA.isActive()) {
				if (zoomIn) {
					CAMERA.zoomIn();
				} else {
					CAMERA.zoomOut();
				}
			}
		}
	}

	private static void drainLogicalInputs(class_310 minecraft) {
		drainLogicalInput(minecraft, action1Key, EmoteLogicProgram.LogicalInput.ACTION_1);
		drainLogicalInput(minecraft, action2Key, EmoteLogicProgram.LogicalInput.ACTION_2);
		drainLogicalInput(minecraft, action3Key, EmoteLogicProgram.LogicalInput.ACTION_3);
		drainLogicalInput(minecraft, action4Key, EmoteLogicProgram.LogicalInput.ACTION_4);
	}

	private static void drainLogicalInput(
		class_310 minecraft,
		class_304 keyMapping,
		EmoteLogicProgram.LogicalInput input
	) {
		if (keyMapping == null) {
			return;
		}
		while (keyMapping.method_1436()) {
			// Clicks queued while no world is joined or a screen is open are drained without dispatch.
			if (minecraft.field_1724 != null && minecraft.field_1687 != null && minecraft.field_1755 == null) {
				LocalPlayerEmoteRuntime.dispatchLogicalInput(input);
			}
		}
	}

	/**
	 * Example: an exception with a null or blank message gives its simple class name, such as
	 * "IllegalStateException".
	 */
	private static String failureMessage(RuntimeException failure) {
		String message = failure.getMessage();
		return message == null || message.isBlank()
			? failure.getClass().getSimpleName()
			: message;
	}
}
