/*
 * Modal popup that edits which wearer conditions hide a back cosmetic, starting from the effective
 * settings. Each click changes a draft HideWith and previews it right away. Apply either resets to
 * the creator defaults or saves the draft as an owner override, and stays busy until that
 * operation finishes. render rebuilds the layout that mouseClicked later tests against, so no
 * click is handled before the first render.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class BackAccessoryVisibilityPopup implements WardrobeSettingsPopup {
    /**
     * The declaration order fixes the grid: ordinals 0 to 3 fill the left column and ordinals 4 to
     * 7 the right.
     */
    private enum Condition {
        HELMET("Helmet"),
        CHESTPLATE("Chestplate"),
        LEGGINGS("Leggings"),
        BOOTS("Boots"),
        CLOAK("Cape"),
        ELYTRA("Elytra"),
        PARROT("Parrot"),
        BACK_SLOT("Back-slot item");

        private final String label;

        Condition(String label) {
            this.label = label;
        }

        private boolean get(CosmeticSettings.HideWith value) {
            return switch (this) {
                case HELMET -> value.helmet();
                case CHESTPLATE -> value.chestplate();
                case LEGGINGS -> value.leggings();
                case BOOTS -> value.boots();
                case CLOAK -> value.cloak();
                case ELYTRA -> value.elytra();
                case PARROT -> value.parrot();
                case BACK_SLOT -> value.backSlot();
            };
        }

        /**
         * Builds a new HideWith that copies all eight flags and replaces only the one belonging to
         * this constant.
         */
        private CosmeticSettings.HideWith set(CosmeticSettings.HideWith value, boolean selected) {
            return new CosmeticSettings.HideWith(
                    this == HELMET ? selected : value.helmet(),
                    this == CHESTPLATE ? selected : value.chestplate(),
                    this == LEGGINGS ? selected : value.leggings(),
                    this == BOOTS ? selected : value.boots(),
                    this == CLOAK ? selected : value.cloak(),
                    this == ELYTRA ? selected : value.elytra(),
                    this == PARROT ? selected : value.parrot(),
                    this == BACK_SLOT ? selected : value.backSlot());
        }
    }

    private final String cosmeticId;
    private final CosmeticSettings.HideWith creatorDefault;
    /**
     * The settings currently previewed; each edit swaps in a new value.
     */
    private CosmeticSettings.HideWith draft;
    private Layout layout;
    private boolean resetToCreatorDefaults;
    private boolean busy;
    private boolean dismissed;
    private String status;
    private boolean statusError;
    private String completionStatus = "";

    BackAccessoryVisibilityPopup(
            String cosmeticId, CosmeticSettings.HideWith creatorDefault,
            CosmeticSettings.HideWith effective, boolean overridden) {
        this.cosmeticId = Objects.requireNonNull(cosmeticId, "cosmeticId");
        this.creatorDefault = Objects.requireNonNull(creatorDefault, "creatorDefault");
        this.draft = Objects.requireNonNull(effective, "effective");
        // With no owner override the popup starts in reset mode, so applying without edits removes
        // any override rather than saving one.
        this.resetToCreatorDefaults = !overridden;
        this.status = overridden ? "Owner override preview." : "Using creator defaults.";
    }

    @Override
    public void render(class_332 graphics, class_327 font, WardrobeUiThemeRuntime.Theme theme,
            int canvasWidth, int canvasHeight, int mouseX, int mouseY) {
        // Rebuilt on every frame from the canvas size, so hit tests use the geometry that was last
        // drawn.
        layout = Layout.create(canvasWidth, canvasHeight);
        graphics.method_25294(0, 0, canvasWidth, canvasHeight, 0xa8000000);
        WardrobeSettingsPopup.panel(graphics, layout.panel(), theme);
        graphics.method_51433(font, "Back visibility", layout.panel().x() + 11,
                layout.panel().y() + 10, theme.text(), false);
        graphics.method_51433(font,
                "Hide this cosmetic when a selected wearer condition is present.",
                layout.panel().x() + 11, layout.panel().y() + 25, theme.muted(), false);
        WardrobeSettingsPopup.button(graphics, font, theme, layout.close(), "X",
                layout.close().contains(mouseX, mouseY), false);
        for (ConditionRow row : layout.conditions()) {
            renderCondition(graphics, font, theme, row, mouseX, mouseY);
        }
        WardrobeSettingsPopup.button(graphics, font, theme, layout.reset(), "Use creator defaults",
                layout.reset().contains(mouseX, mouseY), resetToCreatorDefaults);
        // The status line is fitted to the panel width minus 22 pixels, that is, the 11-pixel
        // margin on each side.
        graphics.method_51433(font, WardrobeSettingsPopup.fit(font, status, layout.panel().width() - 22),
                layout.panel().x() + 11, layout.panel().bottom() - 58,
                statusError ? theme.error() : theme.muted(), false);
        WardrobeSettingsPopup.button(graphics, font, theme, layout.cancel(), "Cancel",
                layout.cancel().contains(mouseX, mouseY), false);
        WardrobeSettingsPopup.button(graphics, font, theme, layout.apply(), busy ? "Saving..." : "Apply",
                layout.apply().contains(mouseX, mouseY), true);
    }

    private void renderCondition(class_332 graphics, class_327 font, WardrobeUiThemeRuntime.Theme theme,
            ConditionRow row, int mouseX, int mouseY) {
        if (row.rect().contains(mouseX, mouseY)) {
            graphics.method_25294(row.rect().x(), row.rect().y(),
                    row.rect().right(), row.rect().bottom(), theme.cardHover());
        }
        Rect box = row.box();
        graphics.method_25294(box.x(), box.y(), box.right(), box.bottom(), theme.border());
        // Border and background are drawn as nested rectangles one pixel apart; a set flag adds an
        // accent square inset by three pixels.
        graphics.method_25294(box.x() + 1, box.y() + 1, box.right() - 1, box.bottom() - 1, theme.card());
        if (row.condition().get(draft)) {
            graphics.method_25294(box.x() + 3, box.y() + 3, box.right() - 3, box.bottom() - 3, theme.accent());
        }
        graphics.method_51433(font, row.condition().label, box.right() + 6,
                row.rect().y() + 5, theme.text(), false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY) {
        // Returns true in every path, so the popup consumes all clicks while it is shown, even
        // when nothing is hit.
        if (layout == null || dismissed) {
            return true;
        }
        if (busy) {
            return true;
        }
        // Clicks outside the panel, on X or on Cancel all dismiss the popup; these are tested
        // before Apply and the rows.
        if (!layout.panel().contains(mouseX, mouseY) || layout.close().contains(mouseX, mouseY)
                || layout.cancel().contains(mouseX, mouseY)) {
            cancel();
            return true;
        }
        if (layout.apply().contains(mouseX, mouseY)) {
            apply();
            return true;
        }
        if (layout.reset().contains(mouseX, mouseY)) {
            // Resetting restores the creator defaults as the draft, so the checkboxes show what
            // Apply would restore.
            this.draft = creatorDefault;
            this.resetToCreatorDefaults = true;
            this.status = "Creator defaults preview. Apply to remove the override.";
            this.statusError = false;
            preview();
            return true;
        }
        for (ConditionRow row : layout.conditions()) {
            if (row.rect().contains(mouseX, mouseY)) {
                // Flips just the clicked flag; any edit leaves reset mode, so Apply will save an
                // override.
                draft = row.condition().set(draft, !row.condition().get(draft));
                resetToCreatorDefaults = false;
                status = "Owner override preview. Apply to save it.";
                statusError = false;
                preview();
                return true;
            }
        }
        return true;
    }

    private void preview() {
        try {
            SybevexWardrobeRuntime.previewHideWith(cosmeticId, draft);
        } catch (RuntimeException failure) {
            status = "Could not preview the Back visibility settings.";
            statusError = true;
        }
    }

    private void apply() {
        if (busy) {
            return;
        }
        busy = true;
        status = resetToCreatorDefaults ? "Resetting to creator defaults..." : "Saving owner override...";
        statusError = false;
        // The preview is cleared before the save or reset starts, whatever its outcome.
        SybevexWardrobeRuntime.clearHideWithPreview();
        var operation = resetToCreatorDefaults
                ? SybevexWardrobeRuntime.resetHideWith(cosmeticId)
                : SybevexWardrobeRuntime.configureHideWith(cosmeticId, draft);
        // The completion handler is passed to class_310.method_1551().execute, so the popup's
        // fields change there rather than on the thread that completes the operation.
        operation.whenComplete((snapshot, failure) -> class_310.method_1551().execute(() -> {
            busy = false;
            if (failure == null) {
                dismissed = true;
                completionStatus = resetToCreatorDefaults
                        ? "Back visibility restored to creator defaults."
                        : "Back visibility override saved.";
            } else {
                // On failure the popup stays open with an error status, and a refresh is
                // requested.
                status = "Equipment changed. Authoritative settings were restored.";
                statusError = true;
                SybevexWardrobeRuntime.refresh();
            }
        }));
    }

    @Override
    public boolean keyPressed(int key) {
        // Only key code 256 is handled; every other key returns false, leaving it to the caller.
        if (key != 256) {
            return false;
        }
        cancel();
        return true;
    }

    @Override
    public boolean busy() {
        return busy;
    }

    @Override
    public boolean dismissed() {
        return dismissed;
    }

    @Override
    public String completionStatus() {
        return completionStatus;
    }

    @Override
    public boolean completionError() {
        return false;
    }

    @Override
    public void cancel() {
        // Ignored while a save is in flight or after dismissal, so a late cancel cannot clear the
        // preview twice.
        if (!busy && !dismissed) {
            SybevexWardrobeRuntime.clearHideWithPreview();
            dismissed = true;
        }
    }

    private record Layout(Rect panel, Rect close, Rect reset, Rect cancel, Rect apply,
            List<ConditionRow> conditions) {
        private static Layout create(int canvasWidth, int canvasHeight) {
            Rect panel = WardrobeSettingsPopup.centered(canvasWidth, canvasHeight, 360, 286);
            Rect close = new Rect(panel.right() - 29, panel.y() + 8, 20, 18);
            List<ConditionRow> rows = new ArrayList<>();
            // For the 360-pixel panel, (360 - 30) / 2 = 165 pixels per column.
            int columnWidth = (panel.width() - 30) / 2;
            for (Condition condition : Condition.values()) {
                // Elytra (ordinal 5) lands in column 1, row 1, at panel x + 10 + 175 and panel y +
                // 50 + 26.
                int column = condition.ordinal() / 4;
                int row = condition.ordinal() % 4;
                int x = panel.x() + 10 + column * (columnWidth + 10);
                int y = panel.y() + 50 + row * 26;
                Rect rect = new Rect(x, y, columnWidth, 22);
                rows.add(new ConditionRow(condition, rect, new Rect(x + 3, y + 4, 13, 13)));
            }
            // Rows end at y + 50 + 3 * 26 + 22 = y + 150, so the reset button at y + 162 sits 12
            // pixels lower.
            Rect reset = new Rect(panel.x() + 10, panel.y() + 162, panel.width() - 20, 21);
            int footerY = panel.bottom() - 31;
            Rect cancel = new Rect(panel.right() - 150, footerY, 66, 21);
            // Cancel runs from right - 150 to right - 84, and Apply from right - 78 to right - 10,
            // leaving a 6-pixel gap between them.
            Rect apply = new Rect(panel.right() - 78, footerY, 68, 21);
            return new Layout(panel, close, reset, cancel, apply, List.copyOf(rows));
        }
    }

    private record ConditionRow(Condition condition, Rect rect, Rect box) {
    }
}
