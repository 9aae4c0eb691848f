package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.LocalBackgroundSceneStore;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.SettingsMenuCatalog;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_128;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_6599;
import net.minecraft.class_7919;

/**
 * Settings screen that builds one widget per settings catalog key. Each control edits a pending
 * field or preference on this screen.
 */
public final class SybevexSettingsScreen extends FabricRetainedUiScreen {

    /**
     * A separate ordered copy of the initial preferences, so edits made here do not write into
     * that map. The friend permission entry is replaced when a load or save succeeds.
     */
    private final Map<String, String> pendingPreferences = new LinkedHashMap<>(initialPreferences);
    private String expandedPreference;
    private SybevexSettingsChoice expandedChoice;
    /**
     * Static, so it is shared by every instance of this screen. While it is null the redesigned
     * scene controls are not built.
     */
    private static SceneSettingsActions sceneSettingsActions;
    private LocalBackgroundSceneStore.Page backgroundPage = LocalBackgroundSceneStore.Page.WARDROBE;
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
    private SybevexSocialRuntime.FriendRequestPermission friendRequestPermission;
    private boolean friendPermissionPending;
    private boolean friendPermissionLoaded;
    private int pendingMenuBackgroundBlur;
    private double pendingEmoteActionbarDurationSeconds;
    private SettingSlider minimumPitchSlider;
    private SettingSlider maximumPitchSlider;
    private String status = "";
    private boolean statusError;
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    /**
     * Starting tokens for a 960x540 frame with the default layout.
     */
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens = SettingsUiResponsiveTokens.resolve(
        960,
        540,
        uiLayout
    );
    private Identifier widgetSlotUnderConstruction;

    /**
     * Builds the single widget for one catalog key at the given position. Rich presence keys
     * always use the redesigned control. In the redesigned layout every non-button key except
     * "scenes.page" does too. Everything else falls through to the classic per-key switch. An
     * unknown key throws.
     */
    private void addControlWidget(String key, int x, int y, int width, int optionColumnWidth) {
        // The slot id stays set for everything added while this control is built. The finally
        // block clears it on every exit: early returns, normal completion and the unknown-key
        // throw.
        widgetSlotUnderConstruction = controlSlotId(key);
        try {
            // Checked before the layout flag, so these keys get the redesigned control in the
            // classic layout too.
            if (SettingsMenuCatalog.RICH_PRESENCE_KEYS.contains(key)) {
                addRedesignedControl(key, x, y, width);
                return;
 }
            // The redesigned layout renders every non-button control itself, except the scene page picker.
            if (
                uiLayout.redesigned()
                    && !SettingsMenuCatalog.controls().get(key).kind().equals("button")
                    && !key.equals("scenes.page")
            ) {
                addRedesignedControl(key, x, y, width);
                return;
 }
            // Only "scenes.page" and button-kind scene keys reach here, and only in the redesigned
            // layout.
            if (uiLayout.redesigned() && key.startsWith("scenes.")) {
                // Without registered scene actions no scene widget is added at all, not even a
                // disabled one.
                if (sceneSettingsActions == null) {
                    return;
 }
                if (key.equals("scenes.page")) {
                    SybevexSettingsChoice choice = new SybevexSettingsChoice(
                        x,
                        y,
                        width,
                        (int) Math.round(responsiveTokens.card().controlHeightY()),
                        "Wardrobe",
                        sceneSettingsActions.names(),
                        sceneSettingsActions.selected(),
                        true,
                        key.equals(expandedPreference),
                        () -> {
                            // A second click on the open choice collapses it. Because a single
                            // field holds the open key, opening one choice closes any other. The
                            // rebuild recreates the choice with the new expanded flag.
                            expandedPreference = key.equals(expandedPreference) ? null : key;
                            method_41843();
                        },
                        name -> {
                            // Picking an entry also collapses the list before the rebuild.
                            sceneSettingsActions.select(name);
                            expandedPreference = null;
                            method_41843();
                        }
                    );
                    // Only an open choice is recorded in expandedChoice; a collapsed one leaves
                    // the field as it was.
                    if (choice.expanded()) {
                        expandedChoice = choice;
 }
                    addContentWidget(choice);
                    return;
 }
                // "scenes.change" opens the scene chooser. Any other button-kind scene key
                // restores the scene named "Default".
                addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            key,
                            key.equals("scenes.change") ? "Change Scene..." : "Restore Default",
                            "Scene",
                            "Scene"
                        ),
                        () -> {
                            if (key.equals("scenes.change")) {
                                // The chooser reports progress through the status line. The
                                // supplier tells it whether this screen is still the client's
                                // current screen.
                                sceneSettingsActions.choose(
                                    message -> {
                                        status = message;
                                        statusError = false;
                                    },
                                    () -> field_22787.field_1755 == this
                                );
                            } else {
                                sceneSettingsActions.select("Default");
 }
                        }
                    )
                );
                return;
 }
            // Classic layout path, which also handles "scenes.page" in the redesigned layout. Each
            // case adds exactly one widget for its key.
            switch (key) {
                case "appearance.background_blur" -> addContentWidget(
                    responsiveSlider(
                        "appearance.background_blur",
                        "Background Blur",
                        x,
                        y,
                        width,
                        pendingMenuBackgroundBlur,
                        this::previewMenuBackgroundBlur,
                        SybevexSettingsScreen::menuBackgroundBlurLabel
                    )
                );
                case "camera.default_zoom" -> addContentWidget(
                    responsiveSlider(
                        "camera.default_zoom",
                        "Zoom",
                        x,
                        y,
                        width,
                        pendingDistance,
                        value -> pendingDistance = value,
                        value -> formatNumber(value) + " blocks"
                    )
                );
                // The two pitch sliders are the only widgets whose references are kept in fields.
                // Each rebuild replaces them.
                case "camera.minimum_pitch" -> minimumPitchSlider = addContentWidget(
                    responsiveSlider(
                        "camera.minimum_pitch",
                        "Lowest",
                        x,
                        y,
                        width,
                        pendingMinimumPitch,
                        this::setMinimumPitch,
                        value -> formatNumber(value) + " deg"
                    )
                );
                case "camera.maximum_pitch" -> maximumPitchSlider = addContentWidget(
                    responsiveSlider(
                        "camera.maximum_pitch",
                        "Highest",
                        x,
                        y,
                        width,
                        pendingMaximumPitch,
                        this::setMaximumPitch,
                        value -> formatNumber(value) + " deg"
                    )
                );
                case "camera.offset_x" -> addContentWidget(
                    responsiveOffsetSlider("camera.offset_x", "Offset X", x, y, width, pendingOffsetX, value -> {
                        pendingOffsetX = value;
                    })
                );
                case "camera.offset_y" -> addContentWidget(
                    responsiveOffsetSlider("camera.offset_y", "Offset Y", x, y, width, pendingOffsetY, value -> {
                        pendingOffsetY = value;
                    })
                );
                case "camera.offset_z" -> addContentWidget(
                    responsiveOffsetSlider("camera.offset_z", "Offset Z", x, y, width, pendingOffsetZ, value -> {
                        pendingOffsetZ = value;
                    })
                );
                // Stored in milliseconds but labelled in seconds. For example, 1500 is labelled
                // from 1.5.
                case "animation.fade_duration" -> addContentWidget(
                    responsiveSlider(
                        "animation.fade_duration",
                        "Fade",
                        x,
                        y,
                        width,
                        pendingAnimationFadeMillis,
                        value -> pendingAnimationFadeMillis = value,
                        value -> formatNumber(value / 1000.0) + " seconds"
                    )
                );
                case "animation.state_buffer" -> addContentWidget(
                    responsiveSlider(
                        "animation.state_buffer",
                        "Buffer",
                        x,
                        y,
                        width,
                        pendingAnimationStateDelayMillis,
                        value -> pendingAnimationStateDelayMillis = value,
                        value -> formatNumber(value) + " ms"
                    )
                );
                case "animation.fall_delay" -> addContentWidget(
                    responsiveSlider(
                        "animation.fall_delay",
                        "Delay",
                        x,
                        y,
                        width,
                        pendingFallDelayMillis,
                        value -> pendingFallDelayMillis = value,
                        value -> formatNumber(value / 1000.0) + " seconds"
                    )
                );
                // Shows the combined Sybevex audience. Choosing a mode rewrites the whole
                // visibility snapshot, then rebuilds so the emote and accessory selectors show the
                // result.
                case "emotes.sybevex_audience" -> addContentWidget(
                    new SybevexAudienceSelector(
                        x,
                        y,
                        width,
                        cardControlHeight(),
                        optionColumnWidth,
                        "Sybevex",
                        pendingVisibilitySnapshot().coreAudienceKey(),
                        mode -> {
                            applyPendingVisibility(pendingVisibilitySnapshot().withAggregateAudience(mode));
                            clearStatus();
                            method_41843();
                        }
                    )
                );
                case "emotes.perspective" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "emotes.perspective",
                            "Perspective: " + emotePerspectiveLabel(pendingEmotePerspective),
                            "Perspective \u00b7 " + emotePerspectiveLabel(pendingEmotePerspective),
                            emotePerspectiveLabel(pendingEmotePerspective)
                        ),
                        () -> pendingEmotePerspective = cycleEmotePerspective(pendingEmotePerspective)
                    )
                );
                case "emotes.emote_audience" -> addContentWidget(
                    new SybevexAudienceSelector(
                        x,
                        y,
                        width,
                        cardControlHeight(),
                        optionColumnWidth,
                        "Emotes",
                        pendingEmoteAudience,
                        mode -> {
                            // Goes through the same snapshot as the combined selector, so the
                            // combined key stays consistent with this change.
                            applyPendingVisibility(pendingVisibilitySnapshot().withEmoteAudience(mode));
                            clearStatus();
                            method_41843();
                        }
                    )
                );
                case "emotes.accessory_audience" -> addContentWidget(
                    new SybevexAudienceSelector(
                        x,
                        y,
                        width,
                        cardControlHeight(),
                        optionColumnWidth,
                        "Accessories",
                        pendingAccessoryAudience,
                        mode -> {
                            applyPendingVisibility(pendingVisibilitySnapshot().withAccessoryAudience(mode));
                            clearStatus();
                            method_41843();
                        }
                    )
                );
                case "emotes.broadcast" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy("emotes.broadcast", "Broadcast", "Broadcast", pendingBroadcastMyEmotes),
                        () -> pendingBroadcastMyEmotes = !pendingBroadcastMyEmotes
                    )
                );
                case "emotes.bend_smoothness" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        bendSmoothnessControlCopy(pendingEmotePlayerWarpingMultiplier),
                        () -> pendingEmotePlayerWarpingMultiplier = LocalClientSettingsStore.nextEmoteWarpingMultiplier(
                            pendingEmotePlayerWarpingMultiplier
                        )
                    )
                );
                case "emotes.accessory_warping" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        warpingControlCopy(
                            "emotes.accessory_warping",
                            "Accessory Warping",
                            "Accessory",
                            "A",
                            pendingAccessoryWarpedEmotesEnabled,
                            pendingEmoteAccessoryWarpingMultiplier
                        ),
                        this::cycleAccessoryWarping
                    )
                );
                case "emotes.morph_warping" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        warpingControlCopy(
                            "emotes.morph_warping",
                            "Morph Warping",
                            "Morph",
                            "M",
                            pendingAccessoryWarpedEmotesEnabled,
                            pendingEmoteMorphWarpingMultiplier
                        ),
                        this::cycleMorphWarping
                    )
                );
                // The slider holds an index rather than the multiplier. The stored value and the
                // label are both converted from that index.
                case "emotes.rotate_speed" -> addContentWidget(
                    responsiveSlider(
                        "emotes.rotate_speed",
                        "Rotate Speed",
                        x,
                        y,
                        width,
                        emoteRotateSpeedSliderIndex(pendingEmoteRotateSpeedMultiplier),
                        value -> pendingEmoteRotateSpeedMultiplier = emoteRotateSpeedMultiplier(value),
                        value -> emoteRotateSpeedMultiplier(value) + "x"
                    )
                );
                case "emotes.actionbar" -> addContentWidget(
                    responsiveSlider(
                        "emotes.actionbar",
                        "Actionbar",
                        x,
                        y,
                        width,
                        pendingEmoteActionbarDurationSeconds,
                        value -> pendingEmoteActionbarDurationSeconds = value,
                        SybevexSettingsScreen::formatActionbarTime
                    )
                );

                case "scenes.page" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "scenes.page",
                            "Page: " + backgroundPage.key(),
                            "Page \u00b7 " + backgroundPage.key(),
                            backgroundPage.key()
                        ),
                        () -> backgroundPage = backgroundPage.next()
                    )
                );
                case "scenes.change" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy("scenes.change", "Change Background Scene", "Change Scene", "Change"),
                        this::chooseBackgroundScene
                    )
                );
                case "scenes.default" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy("scenes.default", "Use Default", "Use Default", "Default"),
                        this::clearBackgroundScene
                    )
                );
                // Intensity is a fraction shown as a percentage. For example, 0.25 is labelled
                // from 25.
                case "compatibility.female_gender_physics" -> addContentWidget(
                    responsiveSlider(
                        "compatibility.female_gender_physics",
                        "Physics",
                        x,
                        y,
                        width,
                        pendingIntensity,
                        value -> pendingIntensity = value,
                        value -> formatNumber(value * 100.0) + "%"
                    )
                );
                case "compatibility.emf_override" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "compatibility.emf_override",
                            "EMF/EMT Head",
                            "EMF/EMT",
                            pendingEmfOverrideEnabled
                        ),
                        () -> pendingEmfOverrideEnabled = !pendingEmfOverrideEnabled
                    )
                );
                // Uses toggleWfgPhysicsFix instead of a plain negation like the other toggles.
                case "compatibility.wfg_physics_fix" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "compatibility.wfg_physics_fix",
                            "WFG Physics Fix",
                            "Physics Fix",
                            pendingWfgPhysicsFixEnabled
                        ),
                        () -> pendingWfgPhysicsFixEnabled = toggleWfgPhysicsFix(pendingWfgPhysicsFixEnabled)
                    )
                );
                case "compatibility.flashback_sybevex_rendering" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        enabledControlCopy(
                            "compatibility.flashback_sybevex_rendering",
                            "Flashback Sybevex Rendering",
                            "Flashback",
                            pendingFlashbackSybevexRenderingEnabled
                        ),
                        () -> pendingFlashbackSybevexRenderingEnabled = !pendingFlashbackSybevexRenderingEnabled
                    )
                );
                case "compatibility.flashback_cache_warning" -> addContentWidget(
                    responsiveSlider(
                        "compatibility.flashback_cache_warning",
                        "Warning",
                        x,
                        y,
                        width,
                        pendingFlashbackCacheWarningMiB,
                        value -> pendingFlashbackCacheWarningMiB = value,
                        SybevexSettingsScreen::formatCacheSize
                    )
                );
                case "compatibility.flashback_cache_maximum" -> addContentWidget(
                    responsiveSlider(
                        "compatibility.flashback_cache_maximum",
                        "Maximum",
                        x,
                        y,
                        width,
                        pendingFlashbackCacheMaximumMiB,
                        value -> pendingFlashbackCacheMaximumMiB = value,
                        SybevexSettingsScreen::formatCacheSize
                    )
                );
                case "preferences.invert_x" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "preferences.invert_x",
                            "Invert Camera X",
                            "Invert X",
                            pendingInvertPreviewX
                        ),
                        () -> pendingInvertPreviewX = !pendingInvertPreviewX
                    )
                );
                case "preferences.invert_y" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "preferences.invert_y",
                            "Invert Camera Y",
                            "Invert Y",
                            pendingInvertPreviewY
                        ),
                        () -> pendingInvertPreviewY = !pendingInvertPreviewY
                    )
                );
                case "preferences.show_own_name_tag" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "preferences.show_own_name_tag",
                            "Show Own Name Tag",
                            "Own Name",
                            pendingShowOwnNameTagEnabled
                        ),
                        () -> pendingShowOwnNameTagEnabled = !pendingShowOwnNameTagEnabled
                    )
                );
                case "preferences.auto_update" -> addContentWidget(
                    cyclingButton(
                        x,
                        y,
                        width,
                        toggleControlCopy(
                            "preferences.auto_update",
                            "Auto Update",
                            "Updates",
                            pendingAutoUpdateEnabled
                        ),
                        () -> pendingAutoUpdateEnabled = !pendingAutoUpdateEnabled
                    )
                );
                // Pending takes precedence over the loaded value. A null permission means nothing
                // has loaded yet, so the button offers a retry.
                case "social.friend_request_permission" -> {
                    String label = friendPermissionPending
                        ? "Saving / loading..."
                        : friendRequestPermission == null ? "Retry loading" : friendRequestPermission.label();
                    class_4185 control = actionButton(
                        x,
                        y,
                        width,
                        friendPermissionControlCopy(label),
                        () -> updateFriendPermission(
                            friendRequestPermission == null ? null : friendRequestPermission.next()
                        )
                    );
                    // Disabled while a request is in flight or while offline. The tooltip explains
                    // only the offline case.
                    control.field_22763 = !friendPermissionPending && friendPermissionOnline();
                    if (!friendPermissionOnline()) {
                        control.method_47400(class_7919.method_47407(class_2561.method_43470("Currently Offline")));
 }
                    addContentWidget(control);
 }
                case "preferences.keybinds" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy("preferences.keybinds", "Open Keybinds...", "Keybinds", "Keys"),
                        () -> field_22787.method_1507(new class_6599(this, field_22787.field_1690))
                    )
                );
                // The button is shown in every build, but requestDevelopmentCrash does nothing
                // outside a development build.
                case "development.crash" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy("development.crash", "Crash Button", "Crash Button", "Crash Button"),
                        () -> requestDevelopmentCrash(SybevexDevMode.available(), field_22787::method_1494)
                    )
                );
                case "development.activity_preview" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "development.activity_preview",
                            "Activity Widgets...",
                            "Activity Widgets",
                            "Preview"
                        ),
                        () -> {
                            // Development availability is checked again at click time, not only
                            // when the button is built.
                            if (SybevexDevMode.available()) {
                                field_22787.method_1507(new SybevexActivityPreviewScreen(this));
 }
                        }
                    )
                );
                case "development.menu_theme_export" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "development.menu_theme_export",
                            "Export Template...",
                            "Export Template",
                            "Export"
                        ),
                        this::exportMenuResourcePack
                    )
                );
                case "development.menu_theme_import" -> addContentWidget(
                    actionButton(
                        x,
                        y,
                        width,
                        controlCopy(
                            "development.menu_theme_import",
                            "Import & Enable...",
                            "Import & Enable",
                            "Import"
                        ),
                        this::importMenuResourcePack
                    )
                );

                // The finally block below still clears the slot id when this throws.
                default -> throw new IllegalArgumentException("Unknown settings control: " + key);
 }
        } finally {
            widgetSlotUnderConstruction = null;
 }
 }

    /**
     * Builds a crash report and hands it to crashHandler, which decides how it is raised. Returns
     * without building anything unless developmentBuild is true.
     */
    static void requestDevelopmentCrash(boolean developmentBuild, Consumer<class_128> crashHandler) {
        if (!developmentBuild) {
            return;
 }
        crashHandler.accept(class_128.method_560(
            new IllegalStateException("Sybevex development Crash Button"),
            "Intentional Sybevex crash reporter preview"
        ));
 }

    /**
     * Maps long labels to short ones for narrow widths. The match is exact, so any label not
     * listed, including other capitalisations, is used unchanged for both the compact and the
     * minimal text.
     */
    static ControlCopy friendPermissionControlCopy(String label) {
        String compact = switch (label) {
            case "Friends of friends" -> "Mutual";
            case "Saving / loading..." -> "Wait...";
            case "Retry loading" -> "Retry";
            default -> label;
        };
        return controlCopy("social.friend_request_permission", label, compact, compact);
 }

    private static boolean friendPermissionOnline() {
        return SybevexOnlineControls.online();
 }

    private void updateFriendPermission(SybevexSocialRuntime.FriendRequestPermission replacement) {
        // Only one request may run at a time, and none is sent while offline. Clicks during a
        // request are dropped rather than queued.
        if (friendPermissionPending || !friendPermissionOnline()) {
            return;
 }
        // Pending is set and the screen rebuilt before the request starts, so the button already
        // reads "Saving / loading..." and is disabled.
        friendPermissionPending = true;
        method_41843();
        // The completion may arrive off the client thread, so every field change is posted to the
        // client executor. Pending clears and loaded is set on both success and failure; on
        // failure the previous friendRequestPermission stays.
        SybevexSocialRuntime.friendRequestPermission(replacement).whenComplete((permission, failure) -> field_22787.execute(() -> {
            friendPermissionPending = false;
            friendPermissionLoaded = true;
            if (failure == null) {
                friendRequestPermission = permission;
                // The stored preference strings are "Everyone", "Friends of Friends" and "None".
                // This switch expression has no default, so adding a permission constant will not
                // compile until it gets a string here.
                pendingPreferences.put(
                    "social.friend_request_permission",
                    switch (permission) {
                        case EVERYONE -> "Everyone";
                        case FRIENDS_OF_FRIENDS -> "Friends of Friends";
                        case NOBODY -> "None";
 }
                );
 }
            // If the screen was closed while the request ran, the permission and preference map
            // are still updated, but no status is set and nothing is rebuilt.
            if (field_22787.field_1755 != this) {
                return;
 }
            // A successful call with a null replacement is a plain load, so it shows no message.
            // Only an actual change reports "saved".
            if (failure != null) {
                status = "Could not save/load Friend Request permission. Try again.";
                statusError = true;
            } else if (replacement != null) {
                status = "Friend Request permission saved.";
                statusError = false;
 }
            method_41843();
        }));
 }

    /**
     * For controls that change a pending value. After the change the status line is cleared and
     * the screen rebuilt, so the label shows the new value.
     */
    private class_4185 cyclingButton(int x, int y, int width, ControlCopy copy, Runnable change) {
        return new ResponsiveControlButton(x, y, width, cardControlHeight(), copy, button -> {
            change.run();
            clearStatus();
            method_41843();
        });
 }

    /**
     * Runs the action only. No status clear and no rebuild; the action must refresh the screen
     * itself if it needs to.
     */
    private class_4185 actionButton(int x, int y, int width, ControlCopy copy, Runnable action) {
        return new ResponsiveControlButton(x, y, width, cardControlHeight(), copy, button -> action.run());
 }

    private SettingSlider responsiveOffsetSlider(
        String key,
        String label,
        int x,
        int y,
        int width,
        double initial,
        DoubleConsumer consumer
    ) {
        return responsiveSlider(key, label, x, y, width, initial, consumer, value -> formatNumber(value) + " blocks");
 }

    /**
     * Range and step come from the catalog slider spec for this key, and the spec supplies the
     * width-dependent text. Only the initial value, setter and value formatter are given here.
     */
    private SettingSlider responsiveSlider(
        String key,
        String label,
        int x,
        int y,
        int width,
        double initial,
        DoubleConsumer consumer,
        DoubleFunction<String> formatter
    ) {
        SliderCopySpec spec = responsiveSliderCopySpec(key);
        return new SettingSlider(
            x,
            y,
            width,
            key,
            label,
            initial,
            spec.minimum(),
            spec.maximum(),
            spec.step(),
            consumer,
            formatter,
            spec::copy
        );
 }

    /**
     * Fixed range of -8 to 8 blocks in steps of 0.1, independent of the catalog spec and with no
     * catalog key.
     */
    private SettingSlider offsetSlider(int x, int y, int width, String label, double initial, DoubleConsumer consumer) {
        return new SettingSlider(
            x,
            y,
            width,
            label,
            initial,
            -8.0,
            8.0,
            0.1,
            consumer,
            value -> formatNumber(value) + " blocks"
        );
 }
}
