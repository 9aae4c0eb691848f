package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.SettingsMenuCatalog;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.UiRect;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.class_2561;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    private String selectedSectionId = "general";
    private final Map<String, String> pendingPreferences = new LinkedHashMap<>(initialPreferences);
    private String expandedPreference;
    private SybevexSettingsChoice expandedChoice;
    private double pendingIntensity;
    private double pendingFallDelayMillis;
    private double pendingMinimumPitch;
    private double pendingMaximumPitch;
    private boolean pendingInvertPreviewX;
    private boolean pendingInvertPreviewY;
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
    private double pendingEmoteActionbarDurationSeconds;
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    /**
     * Initial tokens resolve for a 960 by 540 area with the default layout.
     */
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens = SettingsUiResponsiveTokens.resolve(960, 540,
            uiLayout);

    record CardColumnGeometry(double cardWidth, double paddingX, double interiorWidth, double copyWidth,
            double columnGap, double controlWidth, double copyX, double controlX) {
        CardColumnGeometry {
            requireGeometryExtents(cardWidth, paddingX, interiorWidth, copyWidth, columnGap, controlWidth, copyX, controlX);
        }

        double controlRight() {
            return controlX + controlWidth;
        }

        double copyRight() {
            return copyX + copyWidth;
        }
    }
    private record RenderedSetting(SettingsUiLayoutStore.Setting setting, double baseY, double height) {
    }

    private double wrappedCopyHeight(String text, double width, double size, double lineHeight) {
        Objects.requireNonNull(field_22793);
        // Converts the scaled width into native text units by assuming 9 units at the given size,
        // so width 180 at size 12 gives 135; the floor of 1 keeps a very narrow column from
        // passing zero.
        int nativeWidth = Math.max(1, (int) Math.floor(width * 9.0 / size));
        // Counts the lines returned for the text at nativeWidth; empty text still reserves one
        // line, and 1 unit of padding is added.
        return Math.max(1, field_22793.method_1728(class_2561.method_43470(text), nativeWidth).size()) * lineHeight + 1;
    }

    public interface SceneSettingsActions {
        List<String> names();

        String selected();

        void select(String name);

        void choose(Consumer<String> onChoice, BooleanSupplier available);
    }

    private record CompactSettingGeometry(double copyWidth, double controlWidth, double titleHeight, double descriptionHeight,
            double controlsHeight) {
        double copyHeight() {
            // The 3-unit gap is added only when a description exists: title 9 and description 18
            // give 30, title alone gives 9.
            return titleHeight + (descriptionHeight > 0 ? 3 + descriptionHeight : 0);
        }
    }

    private double settingCardHeight(SettingsUiLayoutStore.Setting setting) {
        if (uiLayout.redesigned()) {
            CompactSettingGeometry geometry = compactSettingGeometry(setting);
            // 10 units of vertical padding around the taller of copy and controls.
            return 10 + Math.max(geometry.copyHeight(), geometry.controlsHeight());
        }
        List<SettingsUiLayoutStore.Content> content = availableContent(setting);
        // toIntExact throws rather than wrapping if a count exceeds the int range.
        int controls = Math.toIntExact(content.stream().filter(item -> "control".equals(item.type())).count());
        int text = Math.toIntExact(content.stream().filter(item -> "text".equals(item.type())).count());
        return SettingsUiResponsiveTokens.totalCardHeight(responsiveTokens.card(), controls, text);
    }

    private static boolean isAudienceSetting(SettingsUiLayoutStore.Setting setting) {
        return "emotes.audiences".equals(setting.id());
    }

    static int audienceSettingCardHeight(List<SettingsUiLayoutStore.Content> content, int buttonHeight, int buttonGap) {
        List<SettingsUiLayoutStore.Content> checkedContent = Objects.requireNonNull(content, "content");
        // Rejects a non-positive button height or a negative gap before any counting.
        if (buttonHeight <= 0 || buttonGap < 0) {
            throw new IllegalArgumentException("Legacy audience geometry is invalid");
        }
        int controlCount = Math.toIntExact(checkedContent.stream()
                .filter(item -> "control".equals(item.type()))
                .count());
        // The gap appears only between buttons: 3 buttons of 20 with gap 4 give 16 + 60 + 8 = 84,
        // and no controls give 16.
        return 16 + controlCount * buttonHeight + Math.max(0, controlCount - 1) * buttonGap;
    }

    private void addSettingContentWidgets(RenderedSetting rendered) {
        UiRect track = currentContentTrack();
        CardColumnGeometry geometry = cardColumnGeometry(track.width(), responsiveTokens.card());
        // In the legacy layout the audience setting spans the full interior width from the left
        // padding.
        boolean audienceSetting = !uiLayout.redesigned() && isAudienceSetting(rendered.setting());
        int widgetX = (int) Math.round(track.x() + (audienceSetting ? geometry.paddingX() : geometry.controlX()));
        int widgetWidth = Math.max(1, (int) Math.round(audienceSetting ? geometry.interiorWidth() : geometry.controlWidth()));
        if (uiLayout.redesigned()) {
            CompactSettingGeometry compact = compactSettingGeometry(rendered.setting());
            widgetWidth = Math.max(1, (int) Math.round(compact.controlWidth()));
            // Redesigned controls are right-aligned 6 units inside the track, replacing the column
            // position.
            widgetX = (int) Math.round(track.right() - 6 - compact.controlWidth());
        }
        int controlIndex = 0;
        for (SettingsUiLayoutStore.Content content : availableContent(rendered.setting())) {
            if (!"control".equals(content.type())) {
                continue;
            }
            double y = rendered.baseY() + responsiveTokens.card().paddingY()
                    + controlIndex * (responsiveTokens.card().controlHeightY() + responsiveTokens.card().controlGapY());
            addControlWidget(content.value(), widgetX, (int) Math.round(y), widgetWidth, widgetWidth);
            controlIndex++;
        }
    }

    private void addRedesignedControl(String key, int x, int y, int width) {
        SettingsMenuCatalog.Control definition = SettingsMenuCatalog.controls().get(key);
        // Broadcast is held in its own boolean rather than the map, so it is shown as "On" or
        // "Off".
        String value = key.equals("emotes.broadcast")
                ? pendingBroadcastMyEmotes ? "On" : "Off"
                : pendingPreferences.get(key);
        // The key must exist in the catalog, and for a range its pending value must parse as a
        // number.
        if (definition.kind().equals("range")) {
            boolean wheelBackground = SettingsMenuCatalog.WHEEL_BACKGROUND_KEYS.contains(key);
            SettingSlider slider = new SettingSlider(x, y, width, definition.label(),
                    Double.parseDouble(value), definition.minimum(), definition.maximum(), definition.step(),
                    next -> changePreference(key, formatNumber(next)),
                    next -> SettingsMenuCatalog.CAMERA_PITCH_KEYS.contains(key)
                            ? formatNumber(next) + "\u00b0"
                            : wheelBackground
                            ? formatNumber(next) + "%"
                            : next == 0 ? "Disabled" : formatNumber(next) + " " + definition.unit());
            if (wheelBackground) {
                slider.showValueOnly();
            }
            redesignedSliders.put(key, slider);
            addContentWidget(slider);
            return;
        }
        int segmentWidth = definition.choices().stream()
                .mapToInt(field_22793::method_1727)
                .max()
                .orElse(0) + 6;
        // && binds tighter than ||, so "dropdown" kinds are always dropdowns, and "segmented" ones
        // fall back to a dropdown only when the segments overflow; widest choice 40 gives 46 per
        // segment, and 4 choices need 184, above a width of 160.
        boolean dropdown = definition.kind().equals("dropdown") || definition.kind().equals("segmented") && segmentWidth * definition.choices().size() > width;
        SybevexSettingsChoice widget = new SybevexSettingsChoice(x, y, width, (int) Math.round(responsiveTokens.card().controlHeightY()), definition.label(),
                definition.choices(), value, dropdown, key.equals(expandedPreference),
                () -> {
                    expandedPreference = key.equals(expandedPreference) ? null : key;
                    method_41843();
                },
                next -> {
                    if (key.equals("social.friend_request_permission")) {
                        // Any unrecognised label maps to NOBODY.
                        SybevexSocialRuntime.FriendRequestPermission permission = switch (next) {
                            case "Everyone" -> SybevexSocialRuntime.FriendRequestPermission.EVERYONE;
                            case "Friends of Friends" -> SybevexSocialRuntime.FriendRequestPermission.FRIENDS_OF_FRIENDS;
                            default -> SybevexSocialRuntime.FriendRequestPermission.NOBODY;
                        };
                        updateFriendPermission(permission);
                    } else if (key.equals("emotes.broadcast")) {
                        pendingBroadcastMyEmotes = next.equals("On");
                    } else {
                        changePreference(key, next);
                    }
                    // A dropdown collapses after a choice; segmented controls have nothing to
                    // collapse.
                    if (dropdown) {
                        expandedPreference = null;
                        method_41843();
                    }
                });
        if (key.startsWith("social.")) {
            // The flag is true for other social keys; for friend permission it holds only when no
            // change is pending and a permission is known.
            SybevexOnlineControls.update(widget, !key.equals("social.friend_request_permission") || !friendPermissionPending && friendRequestPermission != null);
        }
        if (key.equals("preferences.auto_update")) {
            widget.field_22763 = autoUpdateAvailable();
        }
        // The label is hidden when some setting in the section has this key as its only control.
        boolean singleControl = uiLayout.section(selectedSectionId).settingGroups().stream()
                .flatMap(group -> group.settings().stream())
                .anyMatch(setting -> availableContent(setting).stream()
                        .filter(item -> "control".equals(item.type()))
                        .map(SettingsUiLayoutStore.Content::value)
                        .toList()
                        .equals(List.of(key)));
        if (singleControl) {
            widget.hideLabel();
        }
        widget.highlightText(this::highlightedSearchText);
        if (widget.expanded()) {
            expandedChoice = widget;
        }
        addContentWidget(widget);
    }

    /**
     * Keyed by preference so changePreference can move a partner slider after clamping.
     */
    private final Map<String, SettingSlider> redesignedSliders = new HashMap<>();

    private void changePreference(String key, String value) {
        // Social changes are dropped while offline, before anything is stored.
        if (key.startsWith("social.") && !SybevexOnlineControls.online()) {
            return;
        }
        pendingPreferences.put(key, value);
        String low = "emotes.minimum_pitch";
        String high = "emotes.maximum_pitch";
        // Keeps minimum pitch no greater than maximum by moving the other end to the new value;
        // setting the minimum to 45 while the maximum is 30 makes both 45, and a live partner
        // slider is moved to match.
        if (pendingNumber(low) > pendingNumber(high)) {
            String adjustedKey = key.equals(high) ? low : high;
            pendingPreferences.put(adjustedKey, value);
            SettingSlider adjusted = redesignedSliders.get(adjustedKey);
            if (adjusted != null) {
                adjusted.setDisplayedValue(Double.parseDouble(value));
            }
        }
        String warning = "compatibility.flashback_cache_warning";
        String maximum = "compatibility.flashback_cache_maximum";
        // Same rule for the cache warning against the cache maximum; both keys must hold numbers
        // or parsing throws on every change.
        if (Double.parseDouble(pendingPreferences.get(warning)) > Double.parseDouble(pendingPreferences.get(maximum))) {
            String adjustedKey = key.equals(maximum) ? warning : maximum;
            pendingPreferences.put(adjustedKey, value);
            SettingSlider adjusted = redesignedSliders.get(adjustedKey);
            if (adjusted != null) {
                adjusted.setDisplayedValue(Double.parseDouble(value));
            }
        }
        if (key.equals("compatibility.flashback_sybevex_rendering")) {
            method_41843();
        }
    }

    private boolean pendingEnabled(String key) {
        return "On".equals(pendingPreferences.get(key));
    }

    private double pendingNumber(String key) {
        return Double.parseDouble(pendingPreferences.get(key));
    }

    private int pendingWarp(String key) {
        String value = pendingPreferences.get(key);
        // "Disabled" counts as 1, otherwise only the first character is read, so "4x" gives 4 and
        // values must start with a single digit.
        return value.equals("Disabled") ? 1 : Integer.parseInt(value.substring(0, 1));
    }

    private void applyRedesignedLegacyValues() {
        pendingMinimumPitch = pendingNumber("emotes.minimum_pitch");
        pendingMaximumPitch = pendingNumber("emotes.maximum_pitch");
        pendingWfgPhysicsFixEnabled = pendingEnabled("compatibility.fgm_enabled");
        pendingInvertPreviewX = pendingEnabled("preferences.invert_x");
        pendingInvertPreviewY = pendingEnabled("preferences.invert_y");
        pendingShowOwnNameTagEnabled = pendingEnabled("preferences.show_own_name_tag");
        pendingAutoUpdateEnabled = pendingEnabled("preferences.auto_update");
        // Seconds to milliseconds: 0.5 becomes 500.
        pendingFallDelayMillis = pendingNumber("animation.fall_delay") * 1000.0;
        pendingEmoteActionbarDurationSeconds = pendingNumber("emotes.actionbar");
        pendingEmoteRotateSpeedMultiplier = pendingWarp("emotes.rotate_speed");
        pendingEmotePlayerWarpingMultiplier = pendingWarp("emotes.bend_smoothness");
        pendingEmoteAccessoryWarpingMultiplier = pendingWarp("emotes.accessory_warping");
        pendingEmoteMorphWarpingMultiplier = pendingWarp("emotes.morph_warping");
        // Read from the same key as the accessory multiplier; any value but "Disabled" enables it.
        pendingAccessoryWarpedEmotesEnabled = !pendingPreferences.get("emotes.accessory_warping").equals("Disabled");
        pendingFlashbackSybevexRenderingEnabled = pendingEnabled("compatibility.flashback_sybevex_rendering");
        pendingFlashbackCacheWarningMiB = pendingNumber("compatibility.flashback_cache_warning");
        pendingFlashbackCacheMaximumMiB = pendingNumber("compatibility.flashback_cache_maximum");
        pendingEmfOverrideEnabled = pendingEnabled("compatibility.emf_override");
        // Percent to fraction: 75 becomes 0.75.
        pendingIntensity = pendingNumber("compatibility.female_gender_physics") / 100.0;
    }
}
