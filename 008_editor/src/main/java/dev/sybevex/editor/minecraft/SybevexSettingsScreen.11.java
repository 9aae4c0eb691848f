package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalBackgroundSceneStore;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.SettingsMenuCatalog;
import dev.sybevex.editor.core.SettingsPreferencesStore;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import net.minecraft.class_3283;
import net.minecraft.class_437;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    /**
     * Volatile because it is read on save without locking; it may still be null, in which case
     * saving skips the auto-update flag.
     */
    private static volatile Consumer<Boolean> autoUpdateWriter;

    private final class_437 parent;
    private Category category = Category.CAMERA;
    private String selectedSectionId = "general";

    /**
     * Half-open rectangle: a point on the right or bottom edge is outside, so adjacent rects never
     * both claim a point.
     */
    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    /**
     * Snapshot taken once when the screen is built; saving compares against it to find which
     * preferences the user actually changed.
     */
    private final Map<String, String> initialPreferences =
            new LinkedHashMap<>(LocalClientSettingsRuntime.menuPreferences());
    /**
     * Working copy edited by the controls; initialPreferences stays untouched until the screen
     * closes.
     */
    private final Map<String, String> pendingPreferences = new LinkedHashMap<>(initialPreferences);
    private String expandedPreference;
    private LocalBackgroundSceneStore.Page backgroundPage =
            LocalBackgroundSceneStore.Page.WARDROBE;
    private double pendingIntensity;
    private double pendingAnimationFadeMillis;
    private double pendingAnimationStateDelayMillis;
    private double pendingFallDelayMillis;
    private double pendingDistance;
    private double pendingMinimumPitch;
    private double pendingMaximumPitch;
    private double pendingOffsetX;
    private double pendingOffsetY;
    private double pendingOffsetZ;
    private boolean pendingInvertPreviewX;
    private boolean pendingInvertPreviewY;
    private LocalClientSettingsStore.EmotePerspective pendingEmotePerspective;
    private LocalClientSettingsStore.AudienceMode pendingEmoteAudience;
    private LocalClientSettingsStore.AudienceMode pendingAccessoryAudience;
    private boolean pendingBroadcastMyEmotes;
    private boolean pendingAccessoryWarpedEmotesEnabled;
    private int pendingEmotePlayerWarpingMultiplier;
    private int pendingEmoteAccessoryWarpingMultiplier;
    private int pendingEmoteMorphWarpingMultiplier;
    private int pendingEmoteRotateSpeedMultiplier;
    private boolean pendingEmfOverrideEnabled;
    private boolean pendingWfgPhysicsFixEnabled;
    private boolean pendingFlashbackSybevexRenderingEnabled;
    private double pendingFlashbackCacheWarningMiB;
    private double pendingFlashbackCacheMaximumMiB;
    private boolean pendingShowOwnNameTagEnabled;
    private boolean pendingAutoUpdateEnabled;
    private int savedMenuBackgroundBlur;
    private int pendingMenuBackgroundBlur;
    private double pendingEmoteActionbarDurationSeconds;
    private SettingSlider minimumPitchSlider;
    private SettingSlider maximumPitchSlider;

    /**
     * Keeps minimum <= maximum by pushing the maximum up. The slider may not exist yet while the
     * screen is being built, so only the field changes then.
     */
    private void setMinimumPitch(double value) {
        pendingMinimumPitch = value;
        if (pendingMinimumPitch > pendingMaximumPitch) {
            pendingMaximumPitch = pendingMinimumPitch;
            if (maximumPitchSlider != null) maximumPitchSlider.setCurrent(pendingMaximumPitch);
        }
    }

    /**
     * Mirror of setMinimumPitch: lowering the maximum below the minimum drags the minimum down
     * with it.
     */
    private void setMaximumPitch(double value) {
        pendingMaximumPitch = value;
        if (pendingMaximumPitch < pendingMinimumPitch) {
            pendingMinimumPitch = pendingMaximumPitch;
            if (minimumPitchSlider != null) minimumPitchSlider.setCurrent(pendingMinimumPitch);
        }
    }

    private String status = "";
    private boolean statusError;
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    private double calculatedContentHeight;
    private double scrollOffset;
    private boolean savingAccountSettings;
    private boolean securityPending;

    /**
     * Resets only pending values; nothing is persisted until Save & Done, except for backgrounds.
     */
    private void resetCategory() {
        if (uiLayout.redesigned() || selectedSectionId.equals("rich_presence")) {
            for (SettingsUiLayoutStore.SettingGroup group : uiLayout.section(selectedSectionId).settingGroups()) {
                for (SettingsUiLayoutStore.Setting setting : group.settings()) {
                    for (SettingsUiLayoutStore.Content item : setting.content()) {
                        // The broadcast toggle is not stored in the preference map, so its default
                        // comes from the visibility defaults instead.
                        if (item.value().equals("emotes.broadcast")) {
                            pendingBroadcastMyEmotes = LocalClientSettingsStore.SybevexVisibilitySettings.defaults()
                                    .broadcastMyEmotes();
                        }
                        // Keys without a default are left as they are rather than removed.
                        if (SettingsPreferencesStore.defaults().containsKey(item.value())) {
                            pendingPreferences.put(item.value(),
                                    (String) SettingsPreferencesStore.defaults().get(item.value()));
                        }
                    }
                }
            }
            expandedPreference = null;
            status = "Reset selected; choose Save & Done to apply it.";
            statusError = false;
            method_41843();
            return;
        }
        // A custom tab with no bound category has nothing to reset.
        if (category == null) {
            status = "This custom tab has no bound settings to reset.";
            statusError = false;
            return;
        }
        if (category == Category.CAMERA) {
            loadCamera(LocalClientSettingsStore.CameraSettings.defaults());
        } else if (category == Category.APPEARANCE) {
            // Preview applies the blur immediately, but it is only persisted when saving.
            previewMenuBackgroundBlur(5.0);
        } else if (category == Category.COMPATIBILITY) {
            pendingIntensity = 1.0;
            pendingEmfOverrideEnabled = false;
            pendingWfgPhysicsFixEnabled = defaultWfgPhysicsFix();
            pendingFlashbackSybevexRenderingEnabled = true;
            pendingFlashbackCacheWarningMiB = 318.0;
            pendingFlashbackCacheMaximumMiB = 512.0;
        } else if (category == Category.PREFERENCES) {
            pendingInvertPreviewX = false;
            pendingInvertPreviewY = false;
            pendingShowOwnNameTagEnabled = true;
            pendingAutoUpdateEnabled = false;
        } else if (category == Category.EMOTES) {
            applyPendingVisibility(LocalClientSettingsStore.SybevexVisibilitySettings.defaults());
            pendingEmotePerspective = defaultEmotePerspective();
            pendingAccessoryWarpedEmotesEnabled = true;
            pendingEmotePlayerWarpingMultiplier = 4;
            pendingEmoteAccessoryWarpingMultiplier = 4;
            pendingEmoteMorphWarpingMultiplier = 4;
            pendingEmoteRotateSpeedMultiplier = 2;
            pendingEmoteActionbarDurationSeconds = 1.0;
        } else if (category == Category.BACKGROUNDS) {
            // Backgrounds are cleared on disk right away. The early return keeps the message from
            // clearBackgroundScene instead of the generic reset text.
            clearBackgroundScene();
            method_41843();
            return;
        } else if (category == Category.ANIMATION) {
            pendingAnimationFadeMillis = 100.0;
            pendingAnimationStateDelayMillis = 100.0;
            pendingFallDelayMillis = 500.0;
        }
        status = "Reset selected; choose Save & Done to apply it.";
        statusError = false;
        method_41843();
    }

    private void saveAndClose() {
        // Blocks a second save while the account sync from the first is still running.
        if (savingAccountSettings) return;
        try {
            Map<String, String> changedPreferences = new LinkedHashMap<>();
            // Only keys that differ from the values shown at open are sent, and outside the
            // redesigned layout only rich presence keys count.
            pendingPreferences.forEach((key, value) -> {
                if ((uiLayout.redesigned()
                        || SettingsMenuCatalog.RICH_PRESENCE_KEYS.contains(key))
                        && !Objects.equals(value, initialPreferences.get(key))) {
                    changedPreferences.put(key, value);
                }
            });
            if (uiLayout.redesigned() || !changedPreferences.isEmpty()) {
                // Reloads the current stored preferences first, then layers the user's changes on
                // top. Stored values the user did not touch therefore win over the stale copies in
                // pendingPreferences.
                pendingPreferences.putAll(LocalClientSettingsRuntime.menuPreferences());
                pendingPreferences.putAll(changedPreferences);
                if (uiLayout.redesigned()) applyRedesignedLegacyValues();
                LocalClientSettingsRuntime.saveMenuPreferences(pendingPreferences);
            }
            // Local settings are saved before any network call, so a failed sync still leaves them
            // saved on this client.
            LocalClientSettingsRuntime.saveSettings(
                    pendingIntensity,
                    new LocalClientSettingsStore.CameraSettings(
                            pendingDistance, pendingMinimumPitch, pendingMaximumPitch,
                            pendingOffsetX, pendingOffsetY, pendingOffsetZ),
                    Math.round(pendingAnimationFadeMillis),
                    Math.round(pendingAnimationStateDelayMillis),
                    Math.round(pendingFallDelayMillis),
                    new LocalClientSettingsStore.PlayerPreviewTurnSettings(
                            pendingInvertPreviewX, pendingInvertPreviewY,
                            pendingEmoteRotateSpeedMultiplier),
                    new LocalClientSettingsStore.EmoteActionbarSettings(
                            (int) Math.round(pendingEmoteActionbarDurationSeconds)),
                    pendingVisibilitySnapshot(),
                    pendingEmotePerspective,
                    pendingAccessoryWarpedEmotesEnabled,
                    pendingEmotePlayerWarpingMultiplier,
                    pendingEmoteAccessoryWarpingMultiplier,
                    pendingEmoteMorphWarpingMultiplier,
                    pendingFlashbackSybevexRenderingEnabled,
                    pendingShowOwnNameTagEnabled,
                    (int) Math.round(pendingFlashbackCacheWarningMiB),
                    (int) Math.round(pendingFlashbackCacheMaximumMiB));
            commitMenuBackgroundBlur();
            // Read the volatile field once so the null check and the call see the same writer.
            Consumer<Boolean> updateWriter = autoUpdateWriter;
            if (updateWriter != null) updateWriter.accept(pendingAutoUpdateEnabled);
            // Offline: nothing to sync, so close right away.
            if (!SybevexWardrobeRuntime.available()) {
                finishSaveAndClose();
                return;
            }
            savingAccountSettings = true;
            status = "Syncing settings with your account...";
            statusError = false;
            method_41843();
            // Menu preferences are uploaded only after the client settings succeed, and only in
            // the redesigned layout.
            SybevexWardrobeRuntime.updateClientSettings(
                            LocalClientSettingsRuntime.snapshot(), pendingEmfOverrideEnabled,
                            pendingWfgPhysicsFixEnabled)
                    .thenCompose(savedRevision -> uiLayout.redesigned()
                            ? SybevexWardrobeRuntime.updateMenuPreferences(changedPreferences)
                            : CompletableFuture.completedFuture(null))
                    .whenComplete((savedRevision, failure) -> field_22787.execute(() -> {
                        // Cleared before either branch, so a failed sync lets the user try saving
                        // again.
                        savingAccountSettings = false;
                        if (failure == null) {
                            finishSaveAndClose();
                            return;
                        }
                        Throwable cause = rootCause(failure);
                        String message = cause.getMessage();
                        status = "Could not sync settings: " + (message == null || message.isBlank()
                                ? cause.getClass().getSimpleName() : message);
                        statusError = true;
                        method_41843();
                    }));
        } catch (Exception exception) {
            String message = exception.getMessage();
            status = "Could not save settings: " + (message == null || message.isBlank()
                    ? exception.getClass().getSimpleName() : message);
            statusError = true;
        }
    }

    /**
     * Viewer runtimes pick up the newly saved settings before returning to the parent screen.
     */
    private void finishSaveAndClose() {
        RecordedPlayerEmoteRuntime.reconcileViewerSettings();
        RemotePlayerCosmeticRuntime.reconcileViewerSettings();
        EmoteWheelController.reconcileViewerSettings(field_22787);
        field_22787.method_1507(parent);
    }

    private void previewMenuBackgroundBlur(double value) {
        pendingMenuBackgroundBlur = menuBackgroundBlurStrength(value);
        field_22787.field_1690.method_57702().method_41748(pendingMenuBackgroundBlur);
    }

    /**
     * The value is set again before method_1640, so what is committed matches the pending value
     * even if the option changed since the preview.
     */
    private void commitMenuBackgroundBlur() {
        field_22787.field_1690.method_57702().method_41748(pendingMenuBackgroundBlur);
        field_22787.field_1690.method_1640();
        savedMenuBackgroundBlur = pendingMenuBackgroundBlur;
    }

    /**
     * Rounds and clamps to 0..10, for example 3.6 -> 4, 12.0 -> 10, -1.0 -> 0.
     */
    static int menuBackgroundBlurStrength(double value) {
        return Math.max(0, Math.min(10, (int) Math.round(value)));
    }

    static String menuBackgroundBlurLabel(double value) {
        int strength = menuBackgroundBlurStrength(value);
        // Strength 0 reads "Off"; otherwise for example 7 reads "7 / 10".
        return strength == 0 ? "Off" : strength + " / 10";
    }

    private void toggleSecurityLock() {
        // securityPending keeps a second click from starting another request while one is in
        // flight.
        if (securityPending || !SybevexOnlineControls.online()) return;
        securityPending = true;
        SybevexWardrobeRuntime.refreshSecurity()
                .whenComplete((state, failure) -> field_22787.execute(() -> {
                    securityPending = false;
                    // If the user left this screen while the request ran, the result is dropped
                    // instead of writing status to a hidden screen.
                    if (field_22787.field_1755 != this) return;
                    if (failure != null) {
                        status = "Could not check security. Try again.";
                        statusError = true;
                        return;
                    }
                    // Re-checked because the connection may have dropped during the request.
                    if (!SybevexOnlineControls.online()) return;
                    switch (securityAction(state)) {
                        case SETUP -> {
                            if (securitySetupAvailable()) openSecuritySetup(this);
                            else {
                                status = "Open your Sybevex account's Security tab to set up MFA.";
                                statusError = true;
                            }
                        }
                        case UNLOCK -> field_22787.method_1507(new SybevexSecurityUnlockScreen(
                                this, "Unlock protected actions",
                                "Enter MFA to allow protected actions for 10 minutes.", () -> {
                                    status = "Protected actions unlocked for 10 minutes.";
                                    statusError = false;
                                }));
                        case LOCK -> lockProtectedActions();
                    }
                }));
    }

    enum SecurityAction { SETUP, UNLOCK, LOCK }

    /**
     * Locked means UNLOCK. Unlocked with an active unlock window means LOCK. Neither means there
     * is no protection to toggle, so SETUP. A null state throws.
     */
    static SecurityAction securityAction(SybevexWardrobeRuntime.SecurityState state) {
        Objects.requireNonNull(state, "state");
        if (state.currentlyLocked()) return SecurityAction.UNLOCK;
        return state.hasActiveUnlock() ? SecurityAction.LOCK : SecurityAction.SETUP;
    }

    private void lockProtectedActions() {
        if (!SybevexOnlineControls.online()) return;
        securityPending = true;
        SybevexWardrobeRuntime.lockSecurity().whenComplete((state, failure) -> field_22787.execute(() -> {
            securityPending = false;
            if (field_22787.field_1755 != this) return;
            if (failure != null) {
                status = "Could not lock protected actions. Try again.";
                statusError = true;
            } else {
                // The server may answer with an unlocked state, which is reported as protection
                // being off rather than as an error.
                status = state.currentlyLocked() ? "Protected actions locked."
                        : "Protection is off. Manage MFA in your account's Security tab.";
                statusError = false;
            }
        }));
    }

    // Unwraps the future wrappers so the real failure reason can be shown.
    private static Throwable rootCause(Throwable failure) {
        Throwable cause = failure;
        // Stops at a wrapper with no cause so a bare wrapper is still returned rather than null.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) cause = cause.getCause();
        return cause;
    }

    private void loadCamera(LocalClientSettingsStore.CameraSettings camera) {
        pendingDistance = camera.defaultDistanceBlocks();
        pendingMinimumPitch = camera.minimumPitchDegrees();
        pendingMaximumPitch = camera.maximumPitchDegrees();
        pendingOffsetX = camera.targetOffsetXBlocks();
        pendingOffsetY = camera.targetOffsetYBlocks();
        pendingOffsetZ = camera.targetOffsetZBlocks();
    }

    private LocalClientSettingsStore.SybevexVisibilitySettings pendingVisibilitySnapshot() {
        LocalClientSettingsStore.SybevexVisibilitySettings snapshot =
                new LocalClientSettingsStore.SybevexVisibilitySettings(
                        pendingEmoteAudience, pendingEmoteAudience,
                        pendingAccessoryAudience, pendingBroadcastMyEmotes);
        return snapshot.withEmoteAudience(pendingEmoteAudience).withAccessoryAudience(pendingAccessoryAudience);
    }

    private void applyPendingVisibility(LocalClientSettingsStore.SybevexVisibilitySettings visibility) {
        LocalClientSettingsStore.SybevexVisibilitySettings checkedVisibility =
                Objects.requireNonNull(visibility, "visibility");
        pendingEmoteAudience = checkedVisibility.emotes();
        pendingAccessoryAudience = checkedVisibility.accessories();
        pendingBroadcastMyEmotes = checkedVisibility.broadcastMyEmotes();
    }

    private void clearStatus() {
        status = "";
        statusError = false;
    }

    /**
     * The filter strings live on the MemoryStack, so the dialog must return before the try block
     * releases them.
     */
    private void chooseBackgroundScene() {
        try {
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                // flip() sets the buffer limit to the one pattern written, so the dialog sees
                // exactly one filter.
                filters.put(stack.UTF8("*.bbmodel")).flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog("Choose Sybevex background scene",
                        field_22787.field_1697.toPath().resolve("sybevex").resolve("dev") + File.separator,
                        filters, "Blockbench scene (*.bbmodel)", false);
            }
            // A null result means the dialog was cancelled; this is not an error.
            if (selected == null) return;
            Path selectedPath = Path.of(selected);
            ImportedEmote imported = LocalBackgroundSceneRuntime.save(backgroundPage, selectedPath);
            status = "Saved " + imported.displayName() + " for " + backgroundPage.key() + ".";
            statusError = false;
        } catch (Exception exception) {
            String message = exception.getMessage();
            status = "Could not change background: " + (message == null
                    ? exception.getClass().getSimpleName() : message);
            statusError = true;
        }
    }

    /**
     * The pack is written wherever the user chose; the name is forced to end in .zip.
     */
    private void exportMenuResourcePack() {
        try {
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.zip")).flip();
                selected = TinyFileDialogs.tinyfd_saveFileDialog(
                        "Export Sybevex menu resource pack",
                        field_22787.method_1479().resolve("SybevexUITheme.zip").toString(),
                        filters, "Sybevex UI resource pack (*.zip)");
            }
            if (selected == null) return;
            Path exported = SybevexMenuResourcePack.exportBundled(
                    menuResourcePackZipPath(Path.of(selected)));
            status = "Exported " + exported.getFileName() + ".";
            statusError = false;
        } catch (Exception exception) {
            setMenuResourcePackError("Could not export menu resource pack", exception);
        }
    }

    private void importMenuResourcePack() {
        try {
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.zip")).flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog(
                        "Import Sybevex menu resource pack",
                        field_22787.method_1479() + File.separator,
                        filters, "Sybevex UI resource pack (*.zip)", false);
            }
            if (selected == null) return;
            Path installed = SybevexMenuResourcePack.importInto(Path.of(selected),
                    field_22787.method_1479());
            // Importing alone is not enough: the pack must also be enabled, and a failure there is
            // reported the same way as an import error.
            enableImportedMenuResourcePack();
            status = "Imported and enabled " + installed.getFileName() + ".";
            statusError = false;
        } catch (Exception exception) {
            setMenuResourcePackError("Could not import menu resource pack", exception);
        }
    }

    private void enableImportedMenuResourcePack() throws IOException {
        // The rescan must come first so the newly copied file is known before it is looked up by
        // id.
        class_3283 repository = field_22787.method_1520();
        repository.method_14445();
        // A missing id after the rescan means the game did not accept the pack, so this fails
        // instead of silently doing nothing.
        if (!repository.method_29207("file/SybevexUITheme-Dev.zip")) {
            throw new IOException("Minecraft rejected the imported resource pack metadata");
        }
        boolean selected = repository.method_29210().contains("file/SybevexUITheme-Dev.zip");
        // If the pack was not selected yet, it is selected here. Failing to select it is an error.
        if (!selected && !repository.method_49427("file/SybevexUITheme-Dev.zip")) {
            throw new IOException("Minecraft could not enable the imported resource pack");
        }
        field_22787.field_1690.method_49598(repository);
        // An already selected pack keeps its place, but its contents changed, so method_1521 is
        // called only in that case.
        if (selected) field_22787.method_1521();
    }

    /**
     * Appends .zip when missing, comparing case-insensitively: "theme" becomes "theme.zip", while
     * "Theme.ZIP" is kept as is.
     */
    static Path menuResourcePackZipPath(Path selected) {
        String fileName = selected.getFileName().toString();
        return fileName.toLowerCase(Locale.ROOT).endsWith(".zip") ? selected
                : selected.resolveSibling(fileName + ".zip");
    }

    private void setMenuResourcePackError(String prefix, Exception exception) {
        String message = exception.getMessage();
        status = prefix + ": " + (message == null || message.isBlank()
                ? exception.getClass().getSimpleName() : message);
        statusError = true;
    }

    private void clearBackgroundScene() {
        try {
            LocalBackgroundSceneRuntime.clear(backgroundPage);
            status = "Default background restored for " + backgroundPage.key() + ".";
            statusError = false;
        } catch (Exception exception) {
            // Unlike the other handlers, this one shows getMessage() even when it is null or
            // blank.
            status = "Could not reset background: " + exception.getMessage();
            statusError = true;
        }
    }

    private int panelWidth() { return layoutRect("panel").width(); }
    private int panelLeft() { return layoutRect("panel").x(); }
    private int panelTop() { return layoutRect("panel").y(); }
    private int panelHeight() { return layoutRect("panel").height(); }
    private int sidebarLeft() { return layoutRect("sidebar").x(); }
    private int sidebarWidth() { return layoutRect("sidebar").width(); }
    private int sidebarTop() { return layoutRect("sidebar").y(); }
    private int sidebarBottom() { return layoutRect("sidebar").bottom(); }
    private PixelRect reportBugBounds() {
        // Sits above a 24 px bottom margin and one button gap, measured from the sidebar's bottom
        // edge.
        int y = sidebarBottom() - 24 - buttonGap() - buttonHeight();
        return new PixelRect(navigationLeft(), y, navigationWidth(), buttonHeight());
    }
    private int contentPaneLeft() { return layoutRect("content").x(); }
    private int contentPaneRight() { return layoutRect("content").right(); }
    private int contentPaneTop() { return layoutRect("content").y(); }
    private int contentPaneBottom() { return layoutRect("content").bottom(); }
    /**
     * The viewport starts below the header row: one button height plus 15 px.
     */
    private int contentViewportTop() { return contentPaneTop() + buttonHeight() + 15; }
    /**
     * Forced to be at least 1 px tall so scroll maths never divides by or clamps to a zero-height
     * viewport.
     */
    private int contentViewportBottom() { return Math.max(contentViewportTop() + 1, contentPaneBottom() - 6); }
    private int contentWidgetLeft() { return contentPaneLeft() + 10; }
    /**
     * Both the space and the result have a 20 px floor. For example, a 400 px pane gives 376
     * available, and with controlWidth 0.5 the width is 188.
     */
    private int contentWidgetWidth() {
        int available = Math.max(20, contentPaneRight() - contentPaneLeft() - 24);
        return Math.max(20, (int) Math.round(available * uiLayout.metrics().controlWidth()));
    }
    /**
     * Scrolling moves the widgets up; the offset is rounded to whole pixels.
     */
    private int contentWidgetY() { return contentViewportTop() + 6 - (int) Math.round(scrollOffset); }
    private int contentHeight() {
        // Rounded up so a fractional last row is never clipped by the scroll range.
        return (int) Math.ceil(calculatedContentHeight);
    }
}
