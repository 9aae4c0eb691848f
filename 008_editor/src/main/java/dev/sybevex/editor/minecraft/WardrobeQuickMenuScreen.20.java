package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeToastLayout;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Wardrobe editing workspace with global card, element, and popup controls.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private static final class_2960 STAR_CURRENCY_SPRITE = SybevexResourceIds.id("wardrobe/currency_star");

    private final List<NumberHotspot> numberHotspots = new ArrayList<>();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private CardEditorTab cardEditorTab = CardEditorTab.COSMETICS;
    private String selectedElement = "catalogue";
    private PixelRect defaultYawSliderRect;
    private PixelRect defaultPitchSliderRect;
    private NumberEdit numberEdit;
    private float animationTicks;
    private String status = "";
    private boolean statusError;
    private String displayedStatus = "";
    private boolean displayedStatusError;
    private long statusStartedNanos;

    /**
     * Immutable clickable number chip at its scaled-canvas rectangle.
     *
     * @param rect clickable scaled-canvas rectangle
     * @param control stable non-path control identifier
     * @param value current numeric value shown by the chip
     * @param format decimal formatting pattern
     * @param suffix display suffix such as {@code %}
     */
    private record NumberHotspot(PixelRect rect, String control, double value, String format, String suffix) {
    }

    /** Top-level card editing categories. */
    private enum CardEditorTab {
        CATALOGUE,
        COSMETICS,
        EMOTES,
        CREATOR
    }

    /**
     * Scaled-canvas pixel rectangle.
     *
     * @param x left edge in scaled canvas pixels
     * @param y top edge in scaled canvas pixels
     * @param width horizontal extent in scaled canvas pixels
     * @param height vertical extent in scaled canvas pixels
     */
    record PixelRect(int x, int y, int width, int height) {

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * The rectangle is half-open: a point on the right or bottom edge is outside.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * With no overlap, width and height clamp to 0, but x and y can still lie outside both
         * rectangles. For (0,0,10,10) and (20,0,5,5) the result is (20,0,0,10).
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderCardLayoutTools(class_332 context, PixelRect toolbar, int mouseX, int mouseY) {
        int width = toolbar.width();
        int height = toolbar.height();
        int x = toolbar.x();
        int y = toolbar.y();
        PixelRect popup = new PixelRect(x, y, width, height);
        panel(context, popup, theme.editorSurface(), theme.blue(), theme.editorSurfaceSprite());

        WardrobeCardLayout card = layout.cardLayout();
        // Tabs are clamped to 38..55px and the catalogue button to 92..110px. tabsX right-aligns
        // the row: three 4px gaps plus an 8px right margin make the 20. At width 320, tabs are 55,
        // the button is 110 and tabsX is x+25.
        int tabWidth = Math.min(55, Math.max(38, (width - 142) / 3));
        int buttonsWidth = Math.min(110, Math.max(92, width - tabWidth * 3 - 28));
        int tabsX = x + width - buttonsWidth - tabWidth * 3 - 20;
        customButton(
            context,
            new PixelRect(tabsX, y + 3, buttonsWidth, 18),
            "Catalogue Buttons",
            Action.CARD_CATALOGUE,
            mouseX,
            mouseY,
            cardEditorTab == CardEditorTab.CATALOGUE
        );
        customButton(
            context,
            new PixelRect(tabsX + buttonsWidth + 4, y + 3, tabWidth, 18),
            "Cosmetic",
            Action.CARD_COSMETICS,
            mouseX,
            mouseY,
            cardEditorTab == CardEditorTab.COSMETICS
        );
        customButton(
            context,
            new PixelRect(tabsX + buttonsWidth + tabWidth + 8, y + 3, tabWidth, 18),
            "Emote",
            Action.CARD_EMOTES,
            mouseX,
            mouseY,
            cardEditorTab == CardEditorTab.EMOTES
        );
        customButton(
            context,
            new PixelRect(tabsX + buttonsWidth + tabWidth * 2 + 12, y + 3, tabWidth, 18),
            "Creator",
            Action.CARD_CREATOR,
            mouseX,
            mouseY,
            cardEditorTab == CardEditorTab.CREATOR
        );

        if (cardEditorTab == CardEditorTab.CATALOGUE) {
            renderCatalogueLayoutTools(context, popup, mouseX, mouseY);
            return;
        }
        if (cardEditorTab == CardEditorTab.CREATOR) {
            renderCreatorHeadTools(context, popup, mouseX, mouseY);
            return;
        }

        boolean emotes = cardEditorTab == CardEditorTab.EMOTES;
        // names and controls are paired by index and must stay the same length and order.
        String[] names = {
            "Width",
            "Height",
            "Gap",
            emotes ? "Camera zoom" : "Zoom",
            "Yaw orbit",
            "Pitch orbit",
            "Price font",
            "Discount font",
            "Variant size",
            "Hit pad",
            "Price pad"
        };
        String[] controls = {
            "width",
            "height",
            "gap",
            emotes ? "emoteZoom" : "zoom",
            "yaw",
            "pitch",
            "price",
            "discount",
            "variant",
            "padding",
            "pricePadding"
        };
        // Two columns with a 6px gutter. Eleven controls fill six rows of 18px from y+25, so the
        // last row starts at y+115, above the yaw slider at y+134.
        int cellWidth = (width - 22) / 2;
        for (int index = 0; index < controls.length; index++) {
            int cellX = x + 8 + (index % 2) * (cellWidth + 6);
            int rowY = y + 25 + (index / 2) * 18;
            context.method_51433(field_22793, names[index], cellX, rowY + 5, theme.text(), false);
            // The chip id carries a "card." prefix, but the -/+ buttons send the bare control plus
            // "-" or "+".
            renderNumberChip(context, cellX + Math.min(72, Math.max(50, field_22793.method_1727(names[index]) + 6)),
                rowY, "", "card." + controls[index], cardMainValue(card, controls[index]),
                cardMainFormat(controls[index]), cardMainSuffix(controls[index]));
            cardToolButton(context, cellX + cellWidth - 42, rowY, "-", controls[index] + "-", mouseX, mouseY);
            cardToolButton(context, cellX + cellWidth - 20, rowY, "+", controls[index] + "+", mouseX, mouseY);
        }

        // These rects are refreshed only when the cosmetic or emote tab renders. After the
        // Catalogue or Creator tab returns early they keep the last values drawn.
        defaultYawSliderRect = renderCardAngleSlider(
            context,
            x + 8,
            y + 134,
            width - 16,
            "Default yaw",
            card.defaultYawDegrees(),
            -180.0D,
            180.0D
        );
        defaultPitchSliderRect = renderCardAngleSlider(
            context,
            x + 8,
            y + 156,
            width - 16,
            "Default pitch",
            card.defaultPitchDegrees(),
            -45.0D,
            45.0D
        );
        // The two child boxes share the grid's column split and 6px gutter. Five 18px rows from
        // y+194 end before the footer at y+285.
        renderCardChildTools(context, x + 8, y + 180, (width - 22) / 2, "Price", "priceBox", card.priceElement(),
            mouseX, mouseY);
        renderCardChildTools(
            context,
            x + 14 + (width - 22) / 2,
            y + 180,
            (width - 22) / 2,
            cardEditorTab == CardEditorTab.EMOTES ? "Exclusive flag" : "Variants",
            cardEditorTab == CardEditorTab.EMOTES ? "flagBox" : "variantBox",
            cardEditorTab == CardEditorTab.EMOTES ? card.emoteFlagElement() : card.variantElement(),
            mouseX,
            mouseY
        );
        int footerWidth = (width - 20) / 2;
        // The two footer buttons split the width with a 4px gap between them.
        customButton(
            context,
            new PixelRect(x + 8, y + 285, footerWidth, 18),
            "Price style: " + layout.priceDisplayMode().label(),
            Action.CYCLE_PRICE_DISPLAY,
            mouseX,
            mouseY,
            false
        );
        customButton(
            context,
            new PixelRect(x + 12 + footerWidth, y + 285, footerWidth, 18),
            "Sale: " + layout.saleDisplayMode().label(),
            Action.CYCLE_SALE_DISPLAY,
            mouseX,
            mouseY,
            false
        );
    }

    private void renderCardChildTools(
        class_332 context,
        int x,
        int y,
        int width,
        String label,
        String prefix,
        WardrobeCardLayout.WardrobeCardElement element,
        int mouseX,
        int mouseY
    ) {
        context.method_51433(field_22793, label + " box", x, y, theme.text(), false);
        String[] names = {"X", "Y", "W", "H", "Z"};
        String[] controls = {"x", "y", "w", "h", "z"};
        for (int index = 0; index < controls.length; index++) {
            int rowY = y + 14 + index * 18;
            context.method_51433(field_22793, names[index], x, rowY + 3, theme.text(), false);
            String control = prefix + "." + controls[index];
            renderNumberChip(
                context,
                x + 18,
                rowY,
                "",
                control,
                cardChildValue(element, controls[index]),
                cardChildFormat(controls[index]),
                "z".equals(controls[index]) ? "" : "%"
            );
            cardToolButton(context, x + width - 42, rowY, "-", prefix + "." + controls[index] + "-", mouseX, mouseY);
            cardToolButton(context, x + width - 20, rowY, "+", prefix + "." + controls[index] + "+", mouseX, mouseY);
        }
    }

    private int renderNumberChip(
        class_332 context,
        int x,
        int y,
        String label,
        String control,
        double value,
        String format,
        String suffix
    ) {
        // Edit state is matched by control id, so every chip drawn in a frame needs a unique id.
        boolean editing = numberEdit != null && numberEdit.control().equals(control);
        String valueText = editing
            ? numberEdit.text() + (animationTicks % 20.0F < 10.0F ? "|" : "")
            : String.format(Locale.ROOT, format, value) + suffix;
        String text = label.isBlank() ? valueText : label + " " + valueText;
        int chipWidth = Math.max(31, field_22793.method_1727(text) + 8);
        PixelRect rect = new PixelRect(x, y, chipWidth, 18);
        backgroundFill(context, rect, editing ? theme.accent() : theme.card(), theme.cardSprite());
        context.method_25300(field_22793, fit(text, chipWidth - 4), x + chipWidth / 2, y + 5, theme.text());
        // A hotspot is appended on every call, so the list holds every chip drawn since it was
        // last cleared.
        numberHotspots.add(new NumberHotspot(rect, control, value, format, suffix));
        // Returns the x for the next chip, leaving a 4px gap.
        return x + chipWidth + 4;
    }

    private static double cardMainValue(WardrobeCardLayout card, String control) {
        return switch (control) {
            // Fractions are shown as percentages: a widthFraction of 0.25 shows as 25. Unknown
            // controls read as 0.
            case "width" -> card.widthFraction() * 100.0D;
            case "height" -> card.heightFraction() * 100.0D;
            case "gap" -> card.gapPixels();
            case "zoom" -> card.previewZoom() * 100.0D;
            case "emoteZoom" -> card.emotePreviewZoom() * 100.0D;
            case "yaw" -> card.yawRangeDegrees();
            case "pitch" -> card.pitchRangeDegrees();
            case "price" -> card.priceScale() * 100.0D;
            case "discount" -> card.discountScale() * 100.0D;
            case "variant" -> card.variantSizePixels();
            case "padding" -> card.variantPaddingPixels();
            case "pricePadding" -> card.pricePaddingPixels();
            default -> 0.0D;
        };
    }

    private static String cardMainFormat(String control) {
        return switch (control) {
            // Every control formats with no decimals. Formatter rounds half up, so 25.5 shows as
            // "26".
            case "width", "height", "zoom", "price", "discount" -> "%.0f";
            default -> "%.0f";
        };
    }

    private static String cardMainSuffix(String control) {
        return switch (control) {
            // emoteZoom shares the percent suffix with zoom, although only zoom is listed in
            // cardMainFormat.
            case "width", "height", "zoom", "emoteZoom" -> "%";
            case "price", "discount" -> "%";
            case "gap", "variant", "padding", "pricePadding" -> "px";
            case "yaw", "pitch" -> "deg";
            default -> "";
        };
    }

    private static double cardChildValue(WardrobeCardLayout.WardrobeCardElement element, String control) {
        return switch (control) {
            // Position and size fractions show as percentages with one decimal. z is shown raw
            // and, in renderCardChildTools, without a suffix.
            case "x" -> element.x() * 100.0D;
            case "y" -> element.y() * 100.0D;
            case "w" -> element.width() * 100.0D;
            case "h" -> element.height() * 100.0D;
            case "z" -> element.z();
            default -> 0.0D;
        };
    }

    private static String cardChildFormat(String control) {
        return "z".equals(control) ? "%.0f" : "%.1f";
    }

    private void cardToolButton(
        class_332 context,
        int x,
        int y,
        String label,
        String value,
        int mouseX,
        int mouseY
    ) {
        customButton(context, new PixelRect(x, y, 18, 18), label, Action.CARD_SETTING, mouseX, mouseY, false, false, value);
    }

    private static String percent(double value) {
        // Shows a fraction as a whole percentage: 0.125 becomes "13%".
        return String.format(Locale.ROOT, "%.0f%%", value * 100.0D);
    }

    static int scaledPixels(int pixels, double scale) {
        // The result never drops below 1px, so tiny scales cannot hide an icon. For example, 8px
        // at scale 0.05 rounds to 0 and becomes 1.
        return Math.max(1, (int) Math.round(pixels * scale));
    }

    private void renderCreatorHeadTools(class_332 context, PixelRect panel, int mouseX, int mouseY) {
        WardrobeCardLayout.CreatorHeadLayout head = layout.cardLayout().creatorHead();
        int x = panel.x() + 8;
        int y = panel.y() + 32;
        context.method_51433(
            field_22793,
            "CREATOR PLAYER HEAD",
            x,
            y,
            theme.text(),
            false
        );
        context.method_51433(field_22793, "Default 9px height matches the creator font.", x, y + 13,
            theme.muted(), false);

        PixelRect sideButton = new PixelRect(x, y + 30, Math.min(150, panel.width() - 16), 18);
        customButton(
            context,
            sideButton,
            "Name side: " + head.side().token(),
            Action.CARD_CREATOR_SIDE,
            mouseX,
            mouseY,
            false
        );

        String[] labels = {"X offset", "Y offset", "Width", "Height"};
        String[] controls = {"x", "y", "w", "h"};
        for (int index = 0; index < controls.length; index++) {
            // Pixel rows are 22px apart from y+58, so the last starts at y+124, before the percent
            // header at y+151.
            int rowY = y + 58 + index * 22;
            context.method_51433(field_22793, labels[index], x, rowY + 5, theme.text(), false);
            String control = "creatorHead." + controls[index];
            renderNumberChip(
                context,
                x + 72,
                rowY,
                "",
                control,
                creatorHeadValue(head, controls[index]),
                "%.0f",
                "px"
            );
            // The -/+ buttons are right-aligned to the panel edge, not placed after the chip.
            cardToolButton(
                context,
                panel.right() - 50,
                rowY,
                "-",
                "creatorHead." + controls[index] + "-",
                mouseX,
                mouseY
            );
            cardToolButton(
                context,
                panel.right() - 28,
                rowY,
                "+",
                "creatorHead." + controls[index] + "+",
                mouseX,
                mouseY
            );
        }

        context.method_51433(field_22793, "PRECISE PERCENT ADJUSTMENTS", x, y + 151,
            theme.muted(), false);
        String[] percentLabels = {"X precise", "Y precise", "Width precise", "Height precise"};
        String[] percentControls = {"xPercent", "yPercent", "widthPercent", "heightPercent"};
        for (int index = 0; index < percentControls.length; index++) {
            // Percent rows use two decimals and continue the 22px spacing from y+164.
            int rowY = y + 164 + index * 22;
            context.method_51433(field_22793, percentLabels[index], x, rowY + 5,
                theme.text(), false);
            String control = "creatorHead." + percentControls[index];
            renderNumberChip(
                context,
                x + 88,
                rowY,
                "",
                control,
                creatorHeadValue(head, percentControls[index]),
                "%.2f",
                "%"
            );
            cardToolButton(context, panel.right() - 50, rowY, "-", control + "-", mouseX, mouseY);
            cardToolButton(context, panel.right() - 28, rowY, "+", control + "+", mouseX, mouseY);
        }
    }

    private static double creatorHeadValue(
        WardrobeCardLayout.CreatorHeadLayout head,
        String control
    ) {
        return switch (control) {
            case "x" -> head.offsetX();
            case "y" -> head.offsetY();
            case "w" -> head.width();
            case "h" -> head.height();
            case "xPercent" -> head.offsetXPercent();
            case "yPercent" -> head.offsetYPercent();
            case "widthPercent" -> head.widthPercent();
            case "heightPercent" -> head.heightPercent();
            default -> 0.0D;
        };
    }

    static double fittedTextScale(int textWidth, double requestedScale, int availableWidth) {
        // A zero-width text would divide by zero, so the requested scale is kept as is.
        if (textWidth <= 0) {
            return requestedScale;
        }
        // The scale only ever shrinks, never grows, and never goes below 0.01. Text 200px wide in
        // 100px at a requested 1.0 gives 0.5.
        return Math.min(requestedScale, Math.max(0.01D, (double) availableWidth / (double) textWidth));
    }

    static int centeredContentOffset(int containerSize, int contentSize) {
        // Integer division truncates toward zero, and the result is negative when the content is
        // larger than the container.
        return (containerSize - contentSize) / 2;
    }

    static class_2561 headerText(String text) {
        return class_2561.method_43470(text)
            .method_27694(style -> style.method_10982(true));
    }

    private void scaledText(class_332 context, String text, int x, int y, int color, double scale) {
        scaledText(context, text, x, y, color, scale, false);
    }

    private void scaledText(
        class_332 context,
        String text,
        int x,
        int y,
        int color,
        double scale,
        boolean shadow
    ) {
        // Translate comes before scale, so x and y stay in unscaled canvas pixels while the glyphs
        // are scaled around that origin.
        context.method_51448().method_22903();
        NativeGui.translate(context, x, y);
        NativeGui.scale(context, (float) scale);
        try {
            context.method_51433(field_22793, text, 0, 0, color, shadow);
        } finally {
            context.method_51448().method_22909();
        }
    }

    private void scaledText(
        class_332 context,
        class_2561 text,
        int x,
        int y,
        int color,
        double scale,
        boolean shadow
    ) {
        context.method_51448().method_22903();
        NativeGui.translate(context, x, y);
        NativeGui.scale(context, (float) scale);
        try {
            context.method_51439(field_22793, text, 0, 0, color, shadow);
        } finally {
            context.method_51448().method_22909();
        }
    }

    private int priceContentWidth(MarketplaceListing.Price price, double scale) {
        int width = scaledPixels(field_22793.method_1727(priceAmountLabel(price)), scale);
        if (!usesCoinIcon(price)) {
            return width;
        }
        // The icon and the gap are scaled separately, exactly as renderPriceValue draws them, so
        // the measured width matches the drawn width.
        return scaledPixels(8, scale) + scaledPixels(2, scale) + width;
    }

    private double fittedPriceScale(MarketplaceListing.Price price, double requestedScale, int availableWidth) {
        // The unscaled 10 is the 8px icon plus the 2px gap used when drawing.
        int baseWidth = field_22793.method_1727(priceAmountLabel(price)) + (usesCoinIcon(price) ? 10 : 0);
        return fittedTextScale(baseWidth, requestedScale, availableWidth);
    }

    private int renderPriceValue(
        class_332 context,
        MarketplaceListing.Price price,
        int x,
        int y,
        int color,
        double scale
    ) {
        int textX = x;
        int textY = priceTextY(price, y, scale);
        if (usesCoinIcon(price)) {
            int coinSize = scaledPixels(8, scale);
            renderCoinIcon(context, x, y, coinSize);
            textX += coinSize + scaledPixels(2, scale);
        }
        scaledText(context, priceAmountLabel(price), textX, textY, color, scale);
        // Returns where the amount text starts, after any icon, not where it ends.
        return textX;
    }

    private int priceTextY(MarketplaceListing.Price price, int y, double scale) {
        if (!usesCoinIcon(price)) {
            return y;
        }
        return currencyTextY(
            y,
            scaledPixels(8, scale),
            scaledPixels(field_22793.field_2000, scale)
        );
    }

    private void renderCoinIcon(class_332 context, int x, int y, int size) {
        NativeBlit.blitSprite(
            context,
            NativePipeline.GUI_TEXTURED,
            STAR_CURRENCY_SPRITE,
            x,
            y,
            size,
            size,
            -1
        );
    }

    static int currencyTextY(int iconY, int iconSize, int textHeight) {
        // The text is centred on the icon, then nudged down 1px. At scale 1 with an 8px icon and
        // 9px text, (8-9)/2 truncates to 0, so the text sits at iconY+1.
        return iconY + centeredContentOffset(iconSize, textHeight) + 1;
    }

    private void renderSelectionOutline(class_332 context) {
        PixelRect selected = pixels(selectedElement);
        roundedFill(context, selected, theme.accent(), theme.borderSprite());
        // Order matters: the inset blue fill covers the accent fill and leaves a 1px accent
        // border.
        roundedFill(context, inset(selected, 1), theme.blue(), theme.borderSprite());
        roundedFill(context, resizeHandle(selected), theme.accent(), theme.accentSprite());
        // The label sits 11px above the outline, but never higher than y=2.
        context.method_51433(field_22793, selectedElement, selected.x() + 3, Math.max(2, selected.y() - 11), theme.text(), false);
    }

    private int toolButton(
        class_332 context,
        int x,
        int y,
        int buttonWidth,
        String label,
        Action action,
        int mouseX,
        int mouseY
    ) {
        customButton(context, new PixelRect(x, y, buttonWidth, 18), label, action, mouseX, mouseY, false);
        // Returns the x for the next button, leaving a 4px gap.
        return x + buttonWidth + 4;
    }

    /**
     * Only error statuses are drawn, as a fading toast. Any other status, or a blank one, resets
     * displayedStatus, so raising the same error again restarts its timer.
     */
    private void renderStatus(class_332 context) {
        if (statusError && !status.isBlank()) {
            // The fade clock restarts only when the text or the error flag changes, so redrawing
            // the same error every frame does not keep it alive forever.
            if (!status.equals(displayedStatus) || statusError != displayedStatusError) {
                displayedStatus = status;
                displayedStatusError = statusError;
                statusStartedNanos = System.nanoTime();
            }
            WardrobeToastLayout toastLayout = layout.toast();
            long elapsedMillis = Math.max(0L, (System.nanoTime() - statusStartedNanos) / 1_000_000L);
            double opacity = toastOpacity(
                elapsedMillis,
                Math.max(3_000, toastLayout.visibleMillis()),
                toastLayout.fadeMillis()
            );
            // Once the fade reaches zero the status itself is cleared, so the toast does not
            // reappear on the next frame.
            if (opacity <= 0.0D) {
                status = "";
                statusError = false;
                displayedStatus = "";
                return;
            }
            int canvasWidth = uiWidth();
            int canvasHeight = uiHeight();
            int statusWidth = Math.min(canvasWidth - 12, field_22793.method_1727(status) + 16);
            int centerX = (int) Math.round(toastLayout.centerX() * canvasWidth);
            // topY is a fraction of the height left after the 19px toast, so 1.0 puts the toast
            // flush with the bottom edge instead of below it.
            int y = (int) Math.round(toastLayout.topY() * Math.max(0, canvasHeight - 19));
            PixelRect toast = new PixelRect(
                Math.max(4, Math.min(canvasWidth - statusWidth - 4, centerX - statusWidth / 2)),
                Math.max(4, y),
                statusWidth,
                19
            );
            SybevexToastSkin.surface(
                context,
                toast.x(),
                toast.y(),
                toast.width(),
                toast.height(),
                opacity
            );
            context.method_25300(
                field_22793,
                fit(status, statusWidth - 10),
                toast.x() + toast.width() / 2,
                toast.y() + 5,
                backgroundColor(statusError ? theme.error() : -1710619, opacity)
            );
        } else {
            displayedStatus = "";
        }
    }

}
