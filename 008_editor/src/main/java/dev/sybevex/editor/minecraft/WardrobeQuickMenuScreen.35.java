package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeCatalogueLayout;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeUi");
    private static final WardrobeSessionErrorLog SESSION_ERROR_LOG = WardrobeSessionErrorLog.session();
    private static final int PROFILE_MINIMUM_PIXEL_HEIGHT = 76;
    private static final double OUTFITS_WARDROBE_LANE_FRACTION = 3.0 / 4.0;
    private static final double OUTFITS_OBJECT_LEFT_MARGIN = 0.02;
    private static final double OUTFITS_OBJECT_GAP = 0.025;
    private static final double OUTFITS_SMALLEST_WARDROBE_LANE = 0.12;
    private static final double OUTFITS_OBJECT_WIDTH_FRACTION = 0.6;
    private static final double OUTFITS_OBJECT_MINIMUM_WIDTH = 0.16;
    private static final double OUTFITS_OBJECT_MAXIMUM_WIDTH = 0.2;
    private static final double EMOTE_WHEEL_WIDTH = 0.36;
    private static final double EMOTE_WHEEL_Y = 0.105;
    private static final double EMOTE_WHEEL_HEIGHT = 0.105;
    private static final double EMOTE_WHEEL_HALF_WIDTH = 0.18;
    private static final double EMOTE_WHEEL_MAXIMUM_X = 0.64;

    private final boolean inGameOverlay;
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiScale.Viewport viewport;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeDevState devState;
    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private CreationOrder creationOrder = CreationOrder.NEWEST;
    private PriceOrder priceOrder = PriceOrder.ANY;
    private int cataloguePage;
    private boolean pageSizeMenu;
    private boolean editingLayout;
    private CatalogueEditorElement catalogueEditorElement = CatalogueEditorElement.MARKETPLACE;
    private String expandedVariantCard = "";
    private String selectedElement = "catalogue";
    private PixelRect defaultYawSliderRect;
    private PixelRect defaultPitchSliderRect;
    private double activeBackgroundOpacity = 1.0;
    private boolean promoCodeOpen;
    private String status = "";
    private boolean statusError;
    private boolean renderingEntryScene;

    private enum WardrobeTab { MARKETPLACE, INVENTORY }

    private enum CatalogueEditorElement {
        MARKETPLACE("Marketplace tab"),
        INVENTORY("Inventory tab"),
        BALANCE("Star balance"),
        PAGE_BUTTON("Count / Page button"),
        PAGE_MENU("Count / Page menu");

        private final String label;

        CatalogueEditorElement(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            // Half-open bounds: the right and bottom edges are outside the rect.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            // Rects that do not overlap give a zero width or height, never a negative one.
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void updateDefaultAngle(double uiX, boolean yaw) {
        PixelRect slider = yaw ? defaultYawSliderRect : defaultPitchSliderRect;
        if (slider == null) {
            return;
        }
        // Maps the pointer to 0..1 across the slider, dividing by width minus one so the last
        // pixel reaches 1.0. For example, x 10, width 101 and uiX 60 give 50 / 100 = 0.5, which is
        // 0 degrees of yaw. A width of 0 or 1 falls back to a divisor of 1.
        double normalized = clamp((uiX - slider.x()) / Math.max(1.0, slider.width() - 1.0), 0.0, 1.0);
        double minimum = yaw ? -180.0 : -45.0;
        double maximum = yaw ? 180.0 : 45.0;
        // Yaw spans -180..180 and pitch -45..45, rounded to whole degrees before being stored in
        // the card layout.
        double degrees = Math.round(minimum + normalized * (maximum - minimum));
        WardrobeCardLayout card = layout.cardLayout();
        layout = layout.withCardLayout(yaw ? card.changeDefaultYaw(degrees) : card.changeDefaultPitch(degrees));
    }

    private void importLayout() {
        try {
            String selected;
            // The filter string and pointer buffer live on the stack frame only until this block
            // closes, so the dialog must run inside it. flip() leaves exactly one pattern in the
            // buffer.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.json")).flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog(
                        "Import Sybevex wardrobe UI layout",
                        layoutDirectory() + File.separator,
                        filters,
                        "Sybevex UI layout (*.json)",
                        false
                );
            }
            // Null means the dialog was cancelled; the layout and status stay unchanged.
            if (selected == null) {
                return;
            }
            layout = WardrobeUiLayoutRuntime.importFrom(Path.of(selected));
            status = "Imported " + Path.of(selected).getFileName();
            statusError = false;
        } catch (Exception exception) {
            setError("Could not import layout", exception);
        }
    }

    private void exportLayout() {
        try {
            // The directory is created before the dialog so its suggested default path already
            // exists.
            Files.createDirectories(layoutDirectory());
            String selected;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.json")).flip();
                selected = TinyFileDialogs.tinyfd_saveFileDialog(
                        "Export Sybevex wardrobe UI layout",
                        layoutDirectory().resolve("wardrobe-ui-layout.json").toString(),
                        filters,
                        "Sybevex UI layout (*.json)"
                );
            }
            if (selected == null) {
                return;
            }
            // Appends ".json" unless the chosen name already ends with it in any letter case.
            Path destination = jsonPath(Path.of(selected));
            WardrobeUiLayoutRuntime.exportTo(destination);
            status = "Exported " + destination.getFileName();
            statusError = false;
        } catch (Exception exception) {
            setError("Could not export layout", exception);
        }
    }

    private void resetLayout() {
        try {
            layout = WardrobeUiLayoutRuntime.reset();
            // After a reset, the selection falls on an element that is visible in the current
            // mode.
            selectedElement = inGameOverlay ? "player_doll" : "actors";
            status = "Restored wardrobe-ui-layout3 defaults";
            statusError = false;
        } catch (Exception exception) {
            setError("Could not reset layout", exception);
        }
    }

    private void persistLayout(String success) {
        try {
            // The saved result replaces the in-memory layout. On failure the unsaved layout stays
            // and an error status is shown.
            layout = WardrobeUiLayoutRuntime.save(layout);
            status = success;
            statusError = false;
        } catch (Exception exception) {
            setError("Could not save layout", exception);
        }
    }

    private void setError(String prefix, Exception exception) {
        // Every error is logged to the session log, shown as a toast status and written to the
        // logger at WARNING.
        WardrobeSessionErrorLog.Entry entry = SESSION_ERROR_LOG.record(prefix, exception);
        status = entry.toastText();
        statusError = true;
        LOGGER.log(System.Logger.Level.WARNING, prefix, exception);
    }

    private void setCosmeticError(String prefix, String cosmeticId, Exception exception) {
        // The accessory edit is failed before the error is recorded.
        failAccessoryEdit();
        WardrobeSessionErrorLog.Entry entry = SESSION_ERROR_LOG.recordCosmetic(prefix, cosmeticId, exception);
        status = entry.toastText();
        statusError = true;
        LOGGER.log(System.Logger.Level.WARNING, prefix, exception);
    }

    private Path layoutDirectory() {
        Path parent = WardrobeUiLayoutRuntime.configFile().getParent();
        // Falls back to field_1697 of field_22787 when the config file path has no parent.
        return parent == null ? field_22787.field_1697.toPath() : parent;
    }

    private static Path jsonPath(Path selected) {
        String name = selected.getFileName().toString();
        // Locale.ROOT keeps the lower-casing independent of the user's locale, so "LAYOUT.JSON" is
        // kept as it is.
        return name.toLowerCase(Locale.ROOT).endsWith(".json") ? selected : selected.resolveSibling(name + ".json");
    }

    private List<String> visibleElementsByZ() {
        List<String> visible = new ArrayList<>();
        for (String id : WardrobeUiLayoutStore.ELEMENT_IDS) {
            // The entry scene shows only the header. "actors" is never drawn here, and the promo
            // panel stays hidden while the basket has a prompt.
            if (renderingEntryScene && !"header".equals(id)
                    || "layout_editor".equals(id) && !editingLayout
                    || "promo_code".equals(id) && (purchaseBasket.prompt() != null || !editingLayout && !promoCodeOpen)
                    || "actors".equals(id)
                    || "equipped_cosmetics".equals(id) && section == WardrobeSection.EMOTES
                    || "emote_wheel".equals(id) && section != WardrobeSection.EMOTES
                    || "player_doll".equals(id) && !inGameOverlay
                    || "free_roam".equals(id) && !freeRoamAvailable()
                    || "player_tip".equals(id) && (section == WardrobeSection.OUTFITS || !hasRotatableCharacter())) {
                continue;
            }
            visible.add(id);
        }
        // Sorted by ascending z.
        visible.sort((left, right) -> {
            int zOrder = Integer.compare(effectiveLayoutRect(left).z(), effectiveLayoutRect(right).z());
            if (zOrder != 0) {
                return zOrder;
            }
            // Keep declaration order stable when two containers share a z value.
            return Integer.compare(
                    WardrobeUiLayoutStore.ELEMENT_IDS.indexOf(left),
                    WardrobeUiLayoutStore.ELEMENT_IDS.indexOf(right)
            );
        });
        return visible;
    }

    private static boolean freeRoamAvailable() {
        return freeRoamAvailable(SybevexDevMode.available(), WardrobeTemporaryWorld.isActive(), SybevexDevMode.enabled());
    }

    static boolean freeRoamAvailable(boolean developmentBuild, boolean temporaryWorldActive, boolean developerModeActive) {
        // Free roam needs all three conditions at once.
        return developmentBuild && temporaryWorldActive && developerModeActive;
    }

    private int uiWidth() {
        return viewport().canvasWidth();
    }

    private int uiHeight() {
        return viewport().canvasHeight();
    }

    private float uiRenderScale() {
        return viewport().renderScale();
    }

    private double uiXCoordinate(double minecraftGuiCoordinate) {
        return viewport().canvasXCoordinate(minecraftGuiCoordinate);
    }

    private double uiYCoordinate(double minecraftGuiCoordinate) {
        return viewport().canvasYCoordinate(minecraftGuiCoordinate);
    }

    private void refreshViewport() {
        viewport = WardrobeUiScale.guiViewport(
                field_22789,
                field_22790,
                Math.max(1, (int) field_22787.method_22683().method_4495())
        );
    }

    private WardrobeUiScale.Viewport viewport() {
        // The viewport is built lazily on first use.
        if (viewport == null) {
            refreshViewport();
        }
        return viewport;
    }

    private PixelRect pixels(String id) {
        WardrobeUiLayoutStore.Rect rect = effectiveLayoutRect(id);
        WardrobeUiScale.Viewport currentViewport = viewport();
        int x = currentViewport.canvasEdgeX(rect.x());
        int y = currentViewport.canvasEdgeY(rect.y());
        // Right and bottom come from converting the far edges, not from scaling the size, so
        // neighbouring rects share pixel edges. Each size is at least 1 px.
        int right = currentViewport.canvasEdgeX(rect.x() + rect.width());
        int bottom = currentViewport.canvasEdgeY(rect.y() + rect.height());
        PixelRect pixels = new PixelRect(x, y, Math.max(1, right - x), Math.max(1, bottom - y));
        // Outside the layout editor, a short profile panel grows upward to a minimum pixel height.
        if ("profile".equals(id) && !editingLayout && pixels.height() < PROFILE_MINIMUM_PIXEL_HEIGHT) {
            // A panel ending at y 100 with height 40 becomes y 24, height 76. If the bottom is
            // above 76 px, y stops at 0 and the height equals the bottom.
            int expandedY = Math.max(0, pixels.bottom() - PROFILE_MINIMUM_PIXEL_HEIGHT);
            return new PixelRect(pixels.x(), expandedY, pixels.width(), Math.max(1, pixels.bottom() - expandedY));
        }
        return pixels;
    }

    private WardrobeUiLayoutStore.Rect effectiveLayoutRect(String id) {
        // Emote adjustments run first and outfit adjustments second. The two section checks
        // exclude each other, so at most one of them changes a rect. The outfit step reads the raw
        // catalogue rect, not a mirrored one.
        WardrobeUiLayoutStore.Rect configured = effectiveEmoteLayoutRect(
                id,
                layout.rect(id),
                layout.rect("player_doll"),
                section == WardrobeSection.EMOTES,
                editingLayout,
                inGameOverlay
        );
        return effectiveOutfitLayoutRect(
                id,
                configured,
                layout.rect("catalogue"),
                section == WardrobeSection.OUTFITS,
                editingLayout
        );
    }

    static WardrobeUiLayoutStore.Rect effectiveOutfitLayoutRect(
            String id,
            WardrobeUiLayoutStore.Rect configured,
            WardrobeUiLayoutStore.Rect catalogue,
            boolean outfits,
            boolean editing
    ) {
        if (!outfits || editing) {
            return configured;
        }
        // In the outfits section the catalogue keeps its right edge but shrinks to three quarters
        // of its width. For example, x 0.2 and width 0.8 give width 0.6 at x 0.4.
        double catalogueWidth = catalogue.width() * OUTFITS_WARDROBE_LANE_FRACTION;
        double catalogueX = catalogue.x() + catalogue.width() - catalogueWidth;
        if ("catalogue".equals(id)) {
            return new WardrobeUiLayoutStore.Rect(
                    catalogueX,
                    configured.y(),
                    catalogueWidth,
                    configured.height(),
                    configured.z(),
                    configured.opacity()
            );
        }
        if ("player_doll".equals(id)) {
            // Centre the doll between x 0.22 and the narrowed catalogue's left edge.
            double laneCenter = (0.22 + catalogueX) * 0.5;
            double maximumX = Math.max(0.0, catalogueX - configured.width() - OUTFITS_OBJECT_GAP);
            return new WardrobeUiLayoutStore.Rect(
                    clamp(laneCenter - configured.width() * 0.5, 0.0, maximumX),
                    configured.y(),
                    configured.width(),
                    configured.height(),
                    configured.z(),
                    configured.opacity()
            );
        }
        if (!"equipped_cosmetics".equals(id)) {
            return configured;
        }
        // The equipped list becomes a narrow column at the left margin, as tall as the catalogue.
        double maximumWidth = Math.max(
                OUTFITS_SMALLEST_WARDROBE_LANE,
                Math.min(1.0 - OUTFITS_OBJECT_LEFT_MARGIN, catalogueX - OUTFITS_OBJECT_LEFT_MARGIN - OUTFITS_OBJECT_GAP)
        );
        // A configured width of 0.3 becomes 0.18, which lies inside the 0.16..0.2 band and below
        // the lane limit.
        double width = Math.min(
                clamp(
                        configured.width() * OUTFITS_OBJECT_WIDTH_FRACTION,
                        OUTFITS_OBJECT_MINIMUM_WIDTH,
                        OUTFITS_OBJECT_MAXIMUM_WIDTH
                ),
                maximumWidth
        );
        return new WardrobeUiLayoutStore.Rect(
                OUTFITS_OBJECT_LEFT_MARGIN,
                catalogue.y(),
                width,
                catalogue.height(),
                configured.z(),
                configured.opacity()
        );
    }

    static WardrobeUiLayoutStore.Rect effectiveEmoteLayoutRect(
            String id,
            WardrobeUiLayoutStore.Rect configured,
            WardrobeUiLayoutStore.Rect playerDoll,
            boolean emotes,
            boolean editing,
            boolean inGameOverlay
    ) {
        if (!emotes || editing) {
            return configured;
        }
        // In the emotes section these panels swap sides. The doll swaps only in the in-game
        // overlay.
        if ("catalogue".equals(id) || "profile".equals(id)
                || "player_tip".equals(id)
                || "player_doll".equals(id) && inGameOverlay) {
            return mirrorHorizontal(configured);
        }
        if ("emote_wheel".equals(id)) {
            // The wheel centres on the doll's centre mirrored across the canvas. A doll at x 0.1
            // with width 0.2 has centre 0.2, which mirrors to 0.8, giving wheel x 0.62. The 0.64
            // cap is 1 - 0.36, so the wheel never passes the right edge.
            double centerX = 1.0 - playerDoll.x() - playerDoll.width() * 0.5;
            return new WardrobeUiLayoutStore.Rect(
                    clamp(
                            centerX - EMOTE_WHEEL_HALF_WIDTH,
                            0.0,
                            EMOTE_WHEEL_MAXIMUM_X
                    ),
                    EMOTE_WHEEL_Y,
                    EMOTE_WHEEL_WIDTH,
                    EMOTE_WHEEL_HEIGHT,
                    configured.z(),
                    configured.opacity()
            );
        }
        return configured;
    }

    private static WardrobeUiLayoutStore.Rect mirrorHorizontal(WardrobeUiLayoutStore.Rect rect) {
        // Reflects the rect about the canvas centre, so x 0.1 with width 0.3 becomes 0.6. The
        // clamp keeps the whole rect inside 0..1.
        double x = clamp(1.0 - rect.x() - rect.width(), 0.0, 1.0 - rect.width());
        return new WardrobeUiLayoutStore.Rect(
                x,
                rect.y(),
                rect.width(),
                rect.height(),
                rect.z(),
                rect.opacity()
        );
    }

    private static PixelRect resizeHandle(PixelRect rect) {
        // A 9 x 9 handle inside the rect's bottom-right corner.
        return new PixelRect(rect.right() - 9, rect.bottom() - 9, 9, 9);
    }

    private void panel(class_332 graphics, PixelRect rect, int fill, int border, class_2960 sprite) {
        roundedFill(graphics, rect, surfaceColor(fill, activeBackgroundOpacity, true), sprite);
        roundedFill(graphics, rect, border, theme.borderSprite());
    }

    private void backgroundFill(class_332 graphics, PixelRect rect, int color, class_2960 sprite) {
        roundedFill(graphics, rect, surfaceColor(color, activeBackgroundOpacity, false), sprite);
    }

    private void elementBackgroundFill(class_332 graphics, PixelRect rect, int color, class_2960 sprite) {
        roundedFill(graphics, rect, surfaceColor(color, activeBackgroundOpacity, true), sprite);
    }

    static int surfaceColor(int color, double opacity, boolean elementSurface) {
        // Only element surfaces take the background opacity; plain background fills keep their
        // colour exactly as given.
        return elementSurface ? backgroundColor(color, opacity) : color;
    }

    static int backgroundColor(int color, double opacity) {
        // The unsigned shift keeps the alpha byte positive for colours whose top bit is set. Only
        // alpha is scaled, so 0x80FFFFFF at opacity 0.5 becomes 0x40FFFFFF with RGB untouched.
        int alpha = color >>> 24 & 0xff;
        int adjustedAlpha = (int) Math.round(alpha * opacity);
        return (color & 0x00ffffff) | (adjustedAlpha << 24);
    }

    private static PixelRect inset(PixelRect rect, int requested) {
        // Each inset is capped at half of (size - 1), so at least one pixel remains. For example,
        // width 5 with a request of 4 insets by 2, leaving width 1.
        int xInset = Math.min(requested, Math.max(0, (rect.width() - 1) / 2));
        int yInset = Math.min(requested, Math.max(0, (rect.height() - 1) / 2));
        return new PixelRect(
                rect.x() + xInset,
                rect.y() + yInset,
                Math.max(1, rect.width() - xInset * 2),
                Math.max(1, rect.height() - yInset * 2)
        );
    }

    private static void roundedFill(
            class_332 graphics,
            PixelRect rect,
            int color,
            class_2960 sprite
    ) {
        // Zero-sized rects draw nothing.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        NativeBlit.blitSprite(
                graphics,
                NativePipeline.GUI_TEXTURED,
                sprite,
                rect.x(),
                rect.y(),
                rect.width(),
                rect.height(),
                color
        );
    }

    private void renderCatalogueLayoutTools(class_332 graphics, PixelRect popup,
                                            int mouseX, int mouseY) {
        int x = popup.x();
        int y = popup.y();
        int width = popup.width();
        // Three buttons share the row with an 8 px left margin and 4 px gaps. Width 240 gives 72
        // px each, ending at x + 232, but no button is narrower than 54.
        int choiceWidth = Math.max(54, (width - 24) / 3);
        customButton(graphics, new PixelRect(x + 8, y + 28, choiceWidth, 18), "Marketplace",
                Action.CATALOGUE_MARKETPLACE, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.MARKETPLACE);
        customButton(graphics, new PixelRect(x + 12 + choiceWidth, y + 28, choiceWidth, 18), "Inventory",
                Action.CATALOGUE_INVENTORY, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.INVENTORY);
        customButton(graphics, new PixelRect(x + 16 + choiceWidth * 2, y + 28, choiceWidth, 18), "Star balance",
                Action.CATALOGUE_BALANCE, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.BALANCE);
        // Two buttons split the second row, so width 240 gives 110 px each.
        int secondWidth = (width - 20) / 2;
        customButton(graphics, new PixelRect(x + 8, y + 50, secondWidth, 18), "Count / Page",
                Action.CATALOGUE_PAGE_BUTTON, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.PAGE_BUTTON);
        customButton(graphics, new PixelRect(x + 12 + secondWidth, y + 50, secondWidth, 18), "Opened box",
                Action.CATALOGUE_PAGE_MENU, mouseX, mouseY,
                catalogueEditorElement == CatalogueEditorElement.PAGE_MENU);

        WardrobeCatalogueLayout header = layout.catalogueLayout();
        WardrobeCatalogueLayout.Element element = switch (catalogueEditorElement) {
            case MARKETPLACE -> header.marketplaceTab();
            case INVENTORY -> header.inventoryTab();
            case BALANCE -> header.coinBalance();
            case PAGE_BUTTON -> header.pageSizeButton();
            case PAGE_MENU -> header.pageSizeMenu();
        };
        String prefix = switch (catalogueEditorElement) {
            case MARKETPLACE -> "marketTab";
            case INVENTORY -> "inventoryTab";
            case BALANCE -> "balance";
            case PAGE_BUTTON -> "pageButton";
            case PAGE_MENU -> "pageMenu";
        };
        renderCatalogueChildTools(graphics, x + 8, y + 80, width - 16,
                catalogueEditorElement.label(), prefix, element, mouseX, mouseY);
        graphics.method_51433(field_22793,
                "Each catalogue control has independent X / Y / W / H / Z values.",
                x + 8, y + 198, theme.muted(), false);
    }

    private void renderCatalogueChildTools(class_332 graphics, int x, int y, int width,
                                           String label, String prefix,
                                           WardrobeCatalogueLayout.Element element,
                                           int mouseX, int mouseY) {
        graphics.method_51433(field_22793, label + " subgroup", x, y, theme.text(), false);
        // Labels and control keys are parallel arrays and must stay in the same order.
        String[] names = {"X", "Y", "W", "H", "Z"};
        String[] controls = {"x", "y", "w", "h", "z"};
        for (int index = 0; index < controls.length; index++) {
            int rowY = y + 14 + index * 18;
            graphics.method_51433(field_22793, names[index], x, rowY + 3, theme.text(), false);
            String control = prefix + "." + controls[index];
            renderNumberChip(graphics, x + 18, rowY, "", control,
                    catalogueChildValue(element, controls[index]), cardChildFormat(controls[index]),
                    "z".equals(controls[index]) ? "" : "%");
            cardToolButton(graphics, x + width - 42, rowY, "-", control + "-", mouseX, mouseY);
            cardToolButton(graphics, x + width - 20, rowY, "+", control + "+", mouseX, mouseY);
        }
    }

    private static double catalogueChildValue(WardrobeCatalogueLayout.Element element, String control) {
        return switch (control) {
            case "x" -> element.x() * 100.0;
            case "y" -> element.y() * 100.0;
            case "w" -> element.width() * 100.0;
            case "h" -> element.height() * 100.0;
            case "z" -> element.z();
            // An unknown control key reads as 0.
            default -> 0.0;
        };
    }

    private void setPageSize(int value) {
        try {
            // The page size is saved first, so a failed save leaves the page, scroll and menu
            // untouched.
            devState = WardrobeDevStateRuntime.save(devState.withCosmeticsPerPage(value));
            cataloguePage = 0;
            resetCatalogueScroll();
            pageSizeMenu = false;
            status = "Showing " + value + " cosmetics per page";
            statusError = false;
        } catch (Exception failure) {
            setError("Could not save catalogue page size", failure);
        }
    }

    private void filtersChanged() {
        cataloguePage = 0;
        expandedVariantCard = "";
        clearObjectSelection();
        resetCatalogueScroll();
        // The status names the accessory scope in the accessories section and the body-part filter
        // in any other section. Price order appears only on the marketplace tab.
        status = "Filters · " + (section == WardrobeSection.ACCESSORIES ? "Accessory: " + accessoryScope.label() : bodyPartFilter.label())
                + " · " + creationOrder.label()
                + (tab == WardrobeTab.MARKETPLACE ? " · " + priceOrder.label() : "");
        statusError = false;
    }

    private BodyPartFilter dollBodyPartNavigationAt(double mouseX, double mouseY) {
        // Body-part navigation on the doll works only in the in-game overlay, in the body section,
        // outside the layout editor. Otherwise the result is null.
        if (editingLayout || !inGameOverlay || section != WardrobeSection.BODY) {
            return null;
        }
        PixelRect doll = pixels("player_doll");
        // A doll smaller than 3 px in either direction gives no hit.
        if (doll.width() < 3 || doll.height() < 3) {
            return null;
        }
        // The mouse position is floored to the pixel it lies in.
        return dollBodyPartAt(doll, dollPlayerScale(doll), (int) Math.floor(mouseX), (int) Math.floor(mouseY));
    }

}
