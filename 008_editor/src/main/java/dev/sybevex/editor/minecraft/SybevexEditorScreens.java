/*
 * Builds the Sybevex buttons for class_442 screens, class_433 screens and other screens, and
 * computes each position from screen width and height through the static bounds helpers below.
 * Side-rail buttons stack in numbered rows at a right edge from sideRight and a top from sideY.
 * Top-row buttons count slots leftward from the right edge, and class_442 buttons use the title
 * bounds. Presses routed through connectThen run the shared connectionRequest first.
 * applyTitleButtonReflow records a button's bounds in TITLE_BUTTON_REFLOW before changing them,
 * and restoreTitleButtonReflow puts them back, so the two calls pair up.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Creates and positions Sybevex buttons on vanilla screens.
 */
public final class SybevexEditorScreens {
    private static final int SIDE_BUTTON_SIZE = 20;
    private static final int SIDE_BUTTON_MARGIN = 6;
    private static final int TITLE_BUTTON_GAP = 4;
    private static final int PAUSE_MENU_WIDTH = 204;
    private static final int PAUSE_MENU_TOP_OFFSET = 8;
    /**
     * Starts as a no-op, so connecting buttons just run their action until
     * configureConnectionRequest replaces it; reads and writes go through the class monitor.
     */
    private static Runnable connectionRequest = () -> {
    };
    /**
     * Weak keys let a discarded button drop its entry; each value is the button's bounds from
     * before the reflow changed them, and only buttons that were actually changed get an entry.
     */
    private static final Map<class_339, UiRect> TITLE_BUTTON_REFLOW = new WeakHashMap<>();

    private SybevexEditorScreens() {
    }

    /** Sets the request that runs before the action of every connecting button. */
    public static synchronized void configureConnectionRequest(Runnable request) {
        // Null is rejected here, so connectThen can run the stored request without a check.
        connectionRequest = Objects.requireNonNull(request, "request");
    }

    /** Whether the side rail is available on this screen. */
    public static boolean supportsSideButton(class_437 screen) {
        // True only for class_442 and class_433; sideRight and sideY also give these two types
        // their own placements.
        return screen instanceof class_442 || screen instanceof class_433;
    }

    /** Whether the Local/Dev UI Editor button is available on this screen. */
    public static boolean supportsUiEditorButton(class_437 screen) {
        return uiEditorButtonAvailable(screen instanceof class_442, SybevexDevMode.available());
    }

    /** Whether an explicitly experimental signup control is available on this screen. */
    public static boolean supportsSignupButton(class_437 screen) {
        return signupButtonAvailable(screen instanceof class_442, SybevexDevMode.available());
    }

    /** Whether an explicitly experimental update-flow control is available on this screen. */
    public static boolean supportsUpdatePreviewButton(class_437 screen) {
        return updatePreviewButtonAvailable(screen instanceof class_442, SybevexDevMode.available());
    }

    /**
     * The three availability rules take the screen test and the dev-mode flag as plain booleans,
     * so each can be evaluated without a live screen; each requires both to be true.
     */
    static boolean uiEditorButtonAvailable(boolean titleScreen, boolean developmentBuild) {
        return titleScreen && developmentBuild;
    }

    static boolean signupButtonAvailable(boolean titleScreen, boolean developmentBuild) {
        return titleScreen && developmentBuild;
    }

    static boolean updatePreviewButtonAvailable(boolean titleScreen, boolean developmentBuild) {
        return titleScreen && developmentBuild;
    }

    /**
     * Bottom-left corner: x is the 6 px margin, and y sits 38 px above the bottom but never above
     * 6. Width steps with screen width, so 800×600 gives (6, 562) and 96 wide, width 400 gives 20,
     * and below 360 gives 16.
     */
    static UiRect uiEditorButtonBounds(int width, int height) {
        return new UiRect(
                SybevexEditorScreens.SIDE_BUTTON_MARGIN,
                Math.max(SybevexEditorScreens.SIDE_BUTTON_MARGIN, height - 32 - 6),
                width >= 720 ? 96 : (width >= 360 ? 20 : 16),
                SybevexEditorScreens.SIDE_BUTTON_SIZE
        );
    }

    /**
     * Placed at the editor button's right() plus developmentButtonGap, sharing its y and height;
     * widths step 72/20/16 at the same 720 and 360 thresholds.
     */
    static UiRect signupButtonBounds(int width, int height) {
        UiRect editor = uiEditorButtonBounds(width, height);
        return new UiRect(
                editor.right() + developmentButtonGap(width),
                editor.y(),
                width >= 720 ? 72 : (width >= 360 ? 20 : 16),
                editor.height()
        );
    }

    /**
     * Chains off signupButtonBounds the same way, so the three development buttons form one row
     * and moving the editor moves all of them.
     */
    static UiRect updatePreviewButtonBounds(int width, int height) {
        UiRect signup = signupButtonBounds(width, height);
        return new UiRect(
                signup.right() + developmentButtonGap(width),
                signup.y(),
                width >= 720 ? 72 : (width >= 360 ? 20 : 16),
                signup.height()
        );
    }

    private static int developmentButtonGap(int width) {
        return width >= 360 ? 4 : 2;
    }

    /** Creates the explicit Local/Dev UI Editor launcher. */
    public static class_4185 createUiEditorButton(class_310 minecraft, class_437 parent) {
        // Throws instead of placing the button, so callers should check supportsUiEditorButton
        // first.
        if (!supportsUiEditorButton(parent)) {
            throw new IllegalArgumentException("UI Editor requires a Dev/Local title screen");
        }
        UiRect bounds = uiEditorButtonBounds(parent.field_22789, parent.field_22790);
        // Pressing sets the button's hover text to the result of SybevexDevMode.openUiEditor; this
        // handler is not wrapped in connectThen, so it skips the connection request.
        return new SybevexMenuButton(
                (int) bounds.x(),
                (int) bounds.y(),
                (int) bounds.width(),
                (int) bounds.height(),
                class_2561.method_43470("UI Editor"),
                SybevexMenuTextures.icon("editor"),
                "UI",
                b -> ((SybevexMenuButton) b).hoverText(SybevexDevMode.openUiEditor(minecraft)),
                "Enable edit mode and open Sybevex UI Studio in your browser"
        ).textureSkin().editable(parent, "ui-editor");
    }

    /** Creates the explicit Local/Dev signup-flow preview. */
    public static class_4185 createSignupButton(class_437 parent, class_4185.class_4241 onPress) {
        if (!supportsSignupButton(parent)) {
            throw new IllegalArgumentException("Sign up requires a Dev/Local title screen");
        }
        UiRect bounds = signupButtonBounds(parent.field_22789, parent.field_22790);
        // The caller's onPress is used as given, without connectThen, and no icon texture is set,
        // only the "+" glyph.
        return new SybevexMenuButton(
                (int) bounds.x(),
                (int) bounds.y(),
                (int) bounds.width(),
                (int) bounds.height(),
                class_2561.method_43470("Sign up"),
                null,
                "+",
                onPress,
                "Preview the new Sybevex account agreement"
        ).textureSkin().editable(parent, "signup");
    }

    /** Creates the explicit Local/Dev update-flow preview. */
    public static class_4185 createUpdatePreviewButton(class_437 parent, class_4185.class_4241 onPress) {
        if (!supportsUpdatePreviewButton(parent)) {
            throw new IllegalArgumentException("Update preview requires a Dev/Local title screen");
        }
        UiRect bounds = updatePreviewButtonBounds(parent.field_22789, parent.field_22790);
        // Same shape as the signup button, using the "↑" glyph and a raw onPress.
        return new SybevexMenuButton(
                (int) bounds.x(),
                (int) bounds.y(),
                (int) bounds.width(),
                (int) bounds.height(),
                class_2561.method_43470("Update"),
                null,
                "↑",
                onPress,
                "Preview the Sybevex update screen"
        ).textureSkin().editable(parent, "update-preview");
    }

    /** Creates Wardrobe and Friends on the title screen, or Developer/Wardrobe/Social on other screens. */
    public static List<class_339> createSideWidgets(class_310 minecraft, class_437 parent) {
        // On class_442, Wardrobe avoids native buttons via titleWardrobeBounds(parent), Friends
        // takes title action row 0, and the top-row Social button takes slot 0.
        if (parent instanceof class_442) {
            UiRect bounds = titleWardrobeBounds(parent);
            List<class_339> widgets = new ArrayList<>(List.of(
                    titleButton(parent, bounds, "shirt", "Wardrobe", "Wardrobe",
                            connectThen(button -> WardrobeQuickMenuScreen.open(minecraft, parent)),
                            "Enter the Sybevex Wardrobe World"),
                    titleButton(parent, titleActionBounds(parent.field_22789, parent.field_22790, 0),
                            "friends", "Friends", "friends",
                            connectThen(button -> SybevexSocialScreen.open(minecraft, parent)),
                            "Open Sybevex Friends"),
                    topActionButton(parent, 0, "group_2", "Social", "S",
                            button -> SybevexSocialScreen.open(minecraft, parent), "Open Sybevex Friends")
            ));
            // The account header goes first; List.copyOf then returns an unmodifiable list, so
            // callers cannot add to it.
            widgets.addFirst(MinecraftAccountButton.header(minecraft, parent));
            return List.copyOf(widgets);
        }
        // Developer takes rail row 0 when dev mode is on and pushes Wardrobe to row 1;
        // createWebsiteButton, createSettingsButton and createBugReportButton use the rows after
        // these.
        boolean developerMode = SybevexDevMode.enabled();
        List<class_339> widgets = new ArrayList<>(developerMode ? 3 : 2);
        if (developerMode) {
            widgets.add(iconButton(parent, 0, "editor", "Developer", "X",
                    button -> minecraft.method_1507(new CosmeticEditorScreen(parent)),
                    "Open Developer Cosmetic Editor"));
        }
        // The tooltip depends on whether minecraft.field_1687 is null; the action is the same
        // either way.
        widgets.add(iconButton(parent, developerMode ? 1 : 0, "shirt", "Wardrobe", "W",
                button -> WardrobeQuickMenuScreen.open(minecraft, parent),
                minecraft.field_1687 == null
                        ? "Enter the Sybevex Wardrobe World"
                        : "Open Wardrobe Quick Menu"));
        // Top-row slot 0 is the far-right square; createNotificationButton takes slot 1 next to
        // it.
        widgets.add(topActionButton(parent, 0, "friends", "Social", "S",
                button -> SybevexSocialScreen.open(minecraft, parent), "Toggle Sybevex Social"));
        return List.copyOf(widgets);
    }

    /** Creates the Settings button on the title screen or in its side-rail slot elsewhere. */
    public static class_4185 createSettingsButton(class_310 minecraft, class_437 parent,
                                                  boolean developerMode) {
        // On class_442, Settings takes title action row 1, below Friends at row 0; elsewhere it
        // takes rail row 3 in dev mode, else row 2.
        if (parent instanceof class_442) {
            return titleButton(parent, titleActionBounds(parent.field_22789, parent.field_22790, 1),
                    "sliders", "Settings", "Settings",
                    connectThen(button -> minecraft.method_1507(new SybevexSettingsScreen(parent))),
                    "Open Sybevex Settings");
        }
        return iconButton(parent, developerMode ? 3 : 2, "sliders", "Settings", "S",
                button -> minecraft.method_1507(new SybevexSettingsScreen(parent)), "Open Sybevex Settings");
    }

    /** Creates the title-screen Website button without colliding with the in-world external-link slot. */
    public static class_4185 createWebsiteButton(class_437 parent, class_4185.class_4241 onPress) {
        // Title action row 2. The onPress is not wrapped in connectThen on either branch, so it
        // skips the connection request.
        if (parent instanceof class_442) {
            return titleButton(parent, titleActionBounds(parent.field_22789, parent.field_22790, 2),
                    "external-link", "Website", "Sybevex website", onPress, "Open the Sybevex website");
        }
        // Rail row 2 or 1 follows SybevexDevMode.enabled() directly, not a parameter.
        return sideButton(parent, SybevexDevMode.enabled() ? 2 : 1,
                SybevexMenuTextures.icon("external-link"), "Sybevex website", "C", onPress,
                "Open the Sybevex website");
    }

    /** Creates Bug Report in the first free rail slot after optional Developer/Settings buttons. */
    public static class_4185 createBugReportButton(class_437 parent, boolean developerMode,
            class_4185.class_4241 onPress) {
        // Rail row 4 or 3; on class_442, compact buttons force row 4 whatever developerMode is. As
        // with Website, the press skips connectThen.
        return sideButton(parent, (parent instanceof class_442) ? (compactButtons() ? 4 : (developerMode ? 4 : 3)) : (developerMode ? 4 : 3),
                SybevexMenuTextures.icon("bug"), "Bug Report", "!", onPress, "Open Sybevex Bug Report");
    }

    /** Creates the notification launcher in the top-row slot left of Social. */
    public static class_4185 createNotificationButton(class_310 minecraft, class_437 parent) {
        return topActionButton(parent, 1, "bell", "Notifications", "!",
                ignored -> openNotifications(minecraft, parent), "Open Sybevex Notifications");
    }

    /** Opens the notification screen without focusing an entry. */
    public static void openNotifications(class_310 minecraft, class_437 parent) {
        // The entry id -1 means no entry is focused.
        openNotifications(minecraft, parent, -1);
    }

    public static void openNotifications(class_310 minecraft, class_437 parent, long focusEntryId) {
        SybevexNotificationScreen.open(minecraft, parent, focusEntryId);
    }

    private static class_4185 iconButton(class_437 parent, int row, String icon, String label, String compactGlyph,
            class_4185.class_4241 onPress, String tooltip) {
        // The only path that wraps a rail button's action in connectThen; sideButton itself does
        // not.
        return sideButton(parent, row, icon(icon), label, compactGlyph, connectThen(onPress), tooltip);
    }

    private static class_4185 sideButton(class_437 parent, int row, net.minecraft.class_2960 icon,
            String label, String compactGlyph, class_4185.class_4241 onPress, String tooltip) {
        // The button's right edge lines up with sideRight. At width 854 on class_433 that is (854
        // − 204)/2 − 4 = 321, so the 20 px square starts at 301 and can expand left on hover up to
        // right − 6.
        int right = sideRight(parent);
        return new SybevexMenuButton(right - SIDE_BUTTON_SIZE, sideY(parent, row), SIDE_BUTTON_SIZE,
                SIDE_BUTTON_SIZE, class_2561.method_43470(label), icon, compactGlyph, onPress, tooltip)
                .expandLeftOnHover(class_310.method_1551().field_1772,
                        right - SIDE_BUTTON_MARGIN).editable(parent, label);
    }

    private static SybevexMenuButton topActionButton(class_437 parent, int slotFromRight,
            String iconName, String label, String compactGlyph, class_4185.class_4241 onPress,
            String tooltip) {
        // On class_442 the icon is fixed to "friends" for slot 0 and "bell" for any other slot,
        // ignoring iconName; elsewhere iconName is used and may be null for no icon.
        SybevexMenuButton button = new SybevexMenuButton(
                topActionX(parent.field_22789, slotFromRight), SIDE_BUTTON_MARGIN,
                topActionSize(), topActionSize(), class_2561.method_43470(label),
                parent instanceof class_442
                        ? SybevexMenuTextures.icon(slotFromRight == 0 ? "friends" : "bell")
                        : iconName == null ? null : SybevexMenuTextures.icon(iconName),
                compactGlyph, connectThen(onPress), tooltip);
        // Pinning sends the button down the pinned branch of applyTitleButtonReflow; only
        // class_442 buttons get the texture skin.
        button = button.pinAboveSocialRail().editable(parent, label);
        button.hoverText(label);
        return parent instanceof class_442 ? button.textureSkin() : button;
    }

    private static SybevexMenuButton titleButton(class_437 parent, UiRect bounds, String icon,
                                                String label, String id, class_4185.class_4241 action,
                                                String tooltip) {
        // The label doubles as the compact glyph; callers wrap action in connectThen themselves
        // where needed.
        return new SybevexMenuButton((int) bounds.x(), (int) bounds.y(), (int) bounds.width(),
                (int) bounds.height(), class_2561.method_43470(label),
                SybevexMenuTextures.icon(icon), label, action, tooltip).textureSkin()
                .editable(parent, id);
    }

    public static boolean compactButtons() {
        return LocalClientSettingsRuntime.preferenceEnabled("appearance.compact_buttons");
    }

    public static UiRect compactTitleBounds(int width, int height, int row) {
        // Compact slots sit 124 px left of centre and stack 24 px apart from height/4 + 48; for
        // example, 854×480 gives x 303 and row 0 at y 168.
        return new UiRect(Math.max(SIDE_BUTTON_MARGIN, width / 2 - 124),
                boundedSideY(height, height / 4 + 48, row), SIDE_BUTTON_SIZE, SIDE_BUTTON_SIZE);
    }

    public static UiRect titleActionBounds(int width, int height, int row) {
        // Passing row + 1 leaves compact slot 0 for the Wardrobe button from titleWardrobeBounds.
        if (compactButtons()) return compactTitleBounds(width, height, row + 1);
        // Column to the right of the vanilla title buttons, with an 8 px gutter.
        int x = width / 2 + 100 + SIDE_BUTTON_SIZE + 8;
        // Width is at most 132 and at least 20, and x is clamped to width − 28. For example,
        // 854×480 gives x = 427 + 100 + 20 + 8 = 555 and available = 291, so row 0 is 132 wide at
        // y 192 and each further row is 24 px lower.
        int available = Math.max(20, width - x - 8);
        return new UiRect(Math.min(x, width - 28), height / 4 + 72 + row * 24,
                Math.min(132, available), SIDE_BUTTON_SIZE);
    }

    /** Uses the compact slot when compact buttons are enabled, otherwise the player anchor. */
    public static UiRect titleWardrobeBounds(int width, int height) {
        return compactButtons()
                ? compactTitleBounds(width, height, 0)
                : titlePlayerAnchorBounds(width, height);
    }

    /** Wardrobe bounds that avoid the screen's visible non-Sybevex buttons. */
    public static UiRect titleWardrobeBounds(class_437 screen) {
        // Only widgets whose field_22764 is true and that are not SybevexMenuButtons count as
        // obstacles, so Sybevex buttons never push the Wardrobe button.
        List<UiRect> nativeBounds = Screens.getButtons(screen).stream()
                .filter(widget -> widget.field_22764 && !(widget instanceof SybevexMenuButton))
                .map(widget -> new UiRect(widget.method_46426(), widget.method_46427(),
                        widget.method_25368(), widget.method_25364()))
                .toList();
        return titleWardrobeBounds(screen.field_22789, screen.field_22790, nativeBounds);
    }

    /** Clamps the preferred bounds to the screen and moves them up until they clear every native button. */
    static UiRect titleWardrobeBounds(int width, int height, List<UiRect> nativeBounds) {
        UiRect preferred = titleWardrobeBounds(width, height);
        // Size is capped at the screen minus 12 px but kept at least 1; x and y are then clamped
        // so the box stays on screen.
        double w = Math.min(preferred.width(), Math.max(1, width - 12));
        double h = Math.min(preferred.height(), Math.max(1, height - 12));
        double x = Math.max(0, Math.min(preferred.x(), width - w));
        double y = Math.max(0, Math.min(preferred.y(), height - h));
        // Each pass lifts y to 4 px above the highest overlapping obstacle, with 4 px padding on
        // all sides, and never below 0. A lift can create a new overlap, so up to size + 1 passes
        // run, ending early when y stops changing. For example, a 20 px box at y 288 over an
        // obstacle with top 280 moves to 256, where y + h + 4 = 280 no longer exceeds that top.
        for (int pass = 0; pass <= nativeBounds.size(); pass++) {
            double next = y;
            for (UiRect obstacle : nativeBounds) {
                if (x < obstacle.right() + 4.0 && x + w + 4.0 > obstacle.x()
                        && y < obstacle.bottom() + 4.0 && y + h + 4.0 > obstacle.y()) {
                    next = Math.min(next, Math.max(0.0, obstacle.y() - h - 4.0));
                }
            }
            if (next == y) break;
            y = next;
        }
        return new UiRect(x, y, w, h);
    }

    /**
     * Places the anchor near the left side on normal sizes, but keeps it left of the
     * vanilla title buttons on narrow windows.
     */
    public static UiRect titlePlayerAnchorBounds(int width, int height) {
        // For 854×480: available = 311, width 132, center = round(854 × 0.155) = 132, x = min(66,
        // 427 − 108 − 132) = 66, y = min(410, 288) = 288. The second bound keeps the right edge at
        // least 108 px left of centre.
        int available = Math.max(20, width / 2 - 116);
        int buttonWidth = Math.min(132, available);
        int center = Math.max(buttonWidth / 2 + SIDE_BUTTON_MARGIN,
                Math.round(width * .155f));
        return new UiRect(Math.max(SIDE_BUTTON_MARGIN,
                Math.min(center - buttonWidth / 2, width / 2 - 108 - buttonWidth)),
                Math.min(height - 32 - 38, height / 4 + 168), buttonWidth,
                SIDE_BUTTON_SIZE);
    }

    /** The title content spans the full screen width. */
    public static int titleContentWidth(class_437 screen) {
        return screen.field_22789;
    }

    /**
     * Restores the position and width a button had before applyTitleButtonReflow changed it.
     */
    public static void restoreTitleButtonReflow(class_339 button) {
        // Removing the entry makes a second restore do nothing; only x and width are written back,
        // because apply changes no more than those.
        UiRect original = TITLE_BUTTON_REFLOW.remove(button);
        if (original == null) return;
        button.method_46421((int) original.x());
        button.method_25358((int) original.width());
    }

    public static void applyTitleButtonReflow(class_437 screen, SybevexMenuButton button, String id) {
        // Unpinned buttons keep their x and only narrow via socialActionBounds, and the original
        // is recorded only if something changed.
        if (!button.isPinnedAboveSocialRail()) {
            UiRect original = new UiRect(button.method_46426(), button.method_46427(),
                    button.method_25368(), button.method_25364());
            UiRect bounds = socialActionBounds(original, screen.field_22789,
                    SybevexSocialScreen.attachedRailWidth(screen));
            if (!bounds.equals(original)) {
                TITLE_BUTTON_REFLOW.put(button, original);
                button.method_25358((int) bounds.width());
            }
            return;
        }
        if (!button.isPinnedAboveSocialRail()
                || (!"social".equals(id) && !"notifications".equals(id))) return;
        // Pinned Social and Notifications buttons shift left by the width
        // SybevexNotificationScreen reserves, and zero means no shift and no record. Each call
        // records the current bounds, so restoreTitleButtonReflow must run before the next apply,
        // or the shifted bounds become the stored original.
        int reserved = SybevexNotificationScreen.reservedWidth(screen);
        if (reserved == 0) return;
        UiRect original = new UiRect(button.method_46426(), button.method_46427(),
                button.method_25368(), button.method_25364());
        UiRect bounds = notificationAnchorBounds(original, reserved);
        TITLE_BUTTON_REFLOW.put(button, original);
        button.method_46421((int) bounds.x());
        button.method_25358((int) bounds.width());
    }

    public static UiRect notificationAnchorBounds(UiRect original, int overlayWidth) {
        // Shifts left by the overlay width but not past the 6 px margin: x 804 with overlay 300
        // gives 504, and x 200 gives 6. y, width and height are kept.
        return new UiRect(Math.max(SIDE_BUTTON_MARGIN, original.x() - overlayWidth),
                original.y(), original.width(), original.height());
    }

    /** Shrinks a button to a square when it would reach into the attached Social rail. */
    static UiRect socialActionBounds(UiRect original, int screenWidth, int railWidth) {
        // The button is unchanged when there is no rail or it ends left of the rail's edge.
        // Otherwise width becomes min(width, height), so a 132×20 button becomes 20×20 at the same
        // x.
        if (railWidth <= 0 || original.right() <= screenWidth - railWidth) return original;
        return new UiRect(original.x(), original.y(),
                Math.min(original.width(), original.height()), original.height());
    }

    /** Social owns the far-right slot; Notifications sits immediately to its left. */
    static int topActionX(int screenWidth, int slotFromRight) {
        // Slots step 24 px left (a 20 px square plus a 4 px gap); at width 854, slot 0 is at x 828
        // and slot 1 at x 804.
        return screenWidth - SIDE_BUTTON_MARGIN - topActionSize()
                - slotFromRight * (topActionSize() + 4);
    }

    /** Top-row controls are square. */
    static int topActionSize() {
        return 20;
    }

    private static class_4185.class_4241 connectThen(class_4185.class_4241 action) {
        // The request is read under the class monitor but run outside it, so a slow request holds
        // no lock; if it throws, the action does not run.
        return button -> {
            Runnable request;
            synchronized (SybevexEditorScreens.class) {
                request = connectionRequest;
            }
            request.run();
            action.onPress(button);
        };
    }

    private static int sideRight(class_437 parent) {
        // class_442 rails end 4 px left of the 200 px column centred at width/2 − 100, and other
        // screens use the right edge minus the margin. The floor of 26 keeps x = right − 20 at 6
        // or more.
        int desired = parent instanceof class_433
                ? pauseSideRight(parent.field_22789)
                : parent instanceof class_442
                ? (parent.field_22789 / 2) - 100 - 4
                : parent.field_22789 - SIDE_BUTTON_MARGIN;
        return Math.max(26, desired);
    }

    static int pauseSideRight(int screenWidth) {
        return ((screenWidth - PAUSE_MENU_WIDTH) / 2) - 4;
    }

    /**
     * Rows start 8 px below a quarter of the height, so height 480 gives y 128, then step 24 px
     * per row.
     */
    static int pauseSideY(int screenHeight, int row) {
        return boundedSideY(screenHeight,
                Math.max(SIDE_BUTTON_MARGIN, screenHeight / 4 + PAUSE_MENU_TOP_OFFSET), row);
    }

    private static int sideY(class_437 parent, int row) {
        if (parent instanceof class_433) return pauseSideY(parent.field_22790, row);
        // class_442 rails start at height/4 + 48, others at the 6 px margin.
        int first = parent instanceof class_442
                ? Math.max(SIDE_BUTTON_MARGIN, parent.field_22790 / 4 + 48)
                : SIDE_BUTTON_MARGIN;
        return boundedSideY(parent.field_22790, first, row);
    }

    private static int boundedSideY(int screenHeight, int first, int row) {
        // Rows step 24 px but are capped so a button's bottom stays 6 px above the screen bottom;
        // at height 480 no row starts below 454, so overflowing rows overlap there.
        return Math.min(Math.max(SIDE_BUTTON_MARGIN, screenHeight - SIDE_BUTTON_SIZE - SIDE_BUTTON_MARGIN),
                first + row * (SIDE_BUTTON_SIZE + TITLE_BUTTON_GAP));
    }

    private static net.minecraft.class_2960 icon(String name) {
        return SybevexMenuTextures.icon(name);
    }
}
