/*
 * Shows an update dialog over a parent screen, drawn on a fixed 400 by 240 design grid, and runs
 * one update attempt through the Mode values. The constructor picks the starting mode: CHECKING
 * when no offer is given, otherwise PROMPT. The widget setup override then creates only the
 * buttons that mode allows. afterRetainedLayout maps every named design rectangle onto the
 * laid-out panel and stores it in regions, and beforeNativeWidgetExtraction draws the panel
 * artwork from those stored rectangles. beginUpdate switches to DOWNLOADING, waits on
 * SybevexUpdateManager.prepare, and then moves to INSTALLING or, through showFailure, to FAILED.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.SybevexMenuTextures;
import dev.sybevex.editor.minecraft.SybevexSettingsButtonSkin;
import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

final class SybevexUpdateScreen extends FabricRetainedUiScreen {
    private static final String HEADING = "Update available";
    private static final String UPDATE_ONCE = "Update";
    private static final String ENABLE_AUTOMATIC = "Enable Auto Update";
    private static final String NOTE =
            "Minecraft will reopen automatically and continue your pending join.";
    private static final String PREVIEW_NOTE = "Preview only. No update will be downloaded.";
    private static final int PANEL = 0xFF09090B;
    private static final int SURFACE = 0xFF18181B;
    private static final int HOVER_SURFACE = 0xFF27272A;
    private static final int ACTION_SURFACE = 0xFF8054B7;
    private static final int ACTION_HOVER = 0xFF9465C9;
    private static final int PANEL_OUTLINE = 0xFF303030;
    private static final int CONTROL_OUTLINE = 0xFF85858F;
    private static final int TEXT = 0xFFF4F4F5;
    private static final int MUTED = 0xFFA1A1AA;
    private static final int TERTIARY = 0xFF71717A;
    private static final int ACCENT = 0xFF9B6ADD;
    private static final int FOCUS_OUTLINE = 0xFFCAA3FF;
    /**
     * Screen shown again by closeToParent; it is also passed to the superclass.
     */
    private final class_437 parent;
    /**
     * Null only for waiting screens. The drawing code reads offer.version() only after returning
     * early for CHECKING, so a null offer is never read there.
     */
    private final SybevexUpdateProtocol.Offer offer;
    private final String installedVersion;
    private final boolean preview;
    /**
     * Fixed at construction. When true, canDismiss is always false and the failure button quits
     * the game instead of returning to the parent.
     */
    private final boolean automatic;
    /**
     * Rectangles from the most recent layout pass, keyed by design name; a repeated name
     * overwrites its earlier entry. Drawing reads them back by name, so a name missing for the
     * current mode yields null.
     */
    private final Map<String, UiRect> regions = new LinkedHashMap<>();
    private Mode mode = Mode.PROMPT;
    private String status = "";
    private UpdateButton leftAction;
    private UpdateButton rightAction;
    private UpdateButton closeAction;
    private UpdateButton laterAction;
    private UpdateButton changelogAction;
    /**
     * One-shot flag: set for automatic screens and cleared on the first tick, just before that
     * tick starts the update.
     */
    private boolean automaticStartPending;
    private UiRect panel;
    /**
     * Ratio of the laid-out panel to the 400 by 240 design, using the tighter axis; it multiplies
     * text sizes and icon sizes.
     */
    private double scale = 1.0;

    SybevexUpdateScreen(class_437 parent, SybevexUpdateProtocol.Offer offer) {
        this(parent, offer, false, false);
    }

    private SybevexUpdateScreen(
            class_437 parent,
            SybevexUpdateProtocol.Offer offer,
            boolean automaticStart,
            boolean preview) {
        super(class_2561.method_43470("Sybevex Update"), parent);
        this.parent = parent;
        this.offer = offer;
        // orElseThrow makes construction fail with NoSuchElementException when the mod container
        // is not loaded.
        this.installedVersion = FabricLoader.getInstance()
                .getModContainer("sybevex")
                .orElseThrow()
                .getMetadata()
                .getVersion()
                .getFriendlyString();
        this.automaticStartPending = automaticStart;
        this.automatic = automaticStart;
        this.preview = preview;
        // With no offer there is nothing to install, so the screen only shows the checking message
        // until it is replaced.
        if (offer == null) {
            mode = Mode.CHECKING;
        }
    }

    static SybevexUpdateScreen automatic(class_437 parent, SybevexUpdateProtocol.Offer offer) {
        return new SybevexUpdateScreen(parent, offer, true, false);
    }

    static SybevexUpdateScreen waiting(class_437 parent) {
        return new SybevexUpdateScreen(parent, null, false, false);
    }

    boolean waiting() {
        return mode == Mode.CHECKING;
    }

    /**
     * Builds a fake offer whose version is one revision above the installed one. Because the
     * preview flag is true, beginUpdate and enableAutoUpdate stop before any download.
     */
    static SybevexUpdateScreen preview(class_437 parent) {
        String version = FabricLoader.getInstance()
                .getModContainer("sybevex")
                .orElseThrow()
                .getMetadata()
                .getVersion()
                .getFriendlyString();
        return new SybevexUpdateScreen(
                parent,
                new SybevexUpdateProtocol.Offer(
                        previewVersion(version),
                        "sybevex-preview.jar",
                        1L,
                        "0".repeat(64),
                        URI.create("https://updates.example/downloads/sybevex-preview.jar")),
                false,
                true);
    }

    @Override
    protected void method_25426() {
        // Cleared on every pass so that modes without these buttons do not keep stale widgets,
        // which afterRetainedLayout would otherwise place.
        leftAction = null;
        rightAction = null;
        laterAction = null;
        // CHECKING gets no widgets at all, not even Back or the changelog link.
        if (mode == Mode.CHECKING) {
            return;
        }
        closeAction = method_37063(new UpdateButton("close", "Back", false, null, false, ignored -> method_25419()));
        closeAction.method_47400(class_7919.method_47407(class_2561.method_43470("Back")));
        // Back is created in every other mode but stays disabled whenever canDismiss is false, for
        // example during a download or on an automatic screen.
        closeAction.field_22763 = canDismiss();
        changelogAction = method_37063(new UpdateButton(
                "changelog",
                "View full changelog",
                false,
                SybevexMenuTextures.icon("external-link"),
                true,
                ignored -> class_156.method_668().method_673(changelogUri())));
        changelogAction.method_47400(class_7919.method_47407(
                class_2561.method_43470("View the Sybevex change logs")));
        // Prompt buttons are withheld while an automatic start is pending, so the user cannot
        // start a second update or leave before the tick starts the first one.
        if (mode == Mode.PROMPT && !automaticStartPending) {
            laterAction = method_37063(new UpdateButton("later", "Later", false, null, false, ignored -> method_25419()));
            leftAction = method_37063(new UpdateButton("left-action", "Update", false, null, false, ignored -> beginUpdate()));
            rightAction = method_37063(new UpdateButton(
                    "right-action", "Enable Auto Update", true, null, false, ignored -> enableAutoUpdate()));
        } else if (mode == Mode.FAILED) {
            leftAction = method_37063(new UpdateButton("left-action", "Try Again", false, null, false, ignored -> beginUpdate()));
            rightAction = method_37063(new UpdateButton(
                    "right-action", automatic ? "Quit Game" : "Continue", true, null, false,
                    ignored -> {
                        if (automatic) {
                            field_22787.method_1592();
                        } else {
                            closeToParent();
                        }
                    }));
        }
    }

    static URI changelogUri() {
        return SybevexCoreSettings.load().endpoint("downloads#changelog");
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Runs the pending automatic start exactly once. The flag is cleared before beginUpdate so
        // a later tick cannot start the update again.
        if (!automaticStartPending) return;
        automaticStartPending = false;
        beginUpdate();
    }

    private void enableAutoUpdate() {
        try {
            // The setting is stored before anything else. A RuntimeException from storing it, or
            // from starting the update, is shown as a failure message rather than propagated.
            SybevexUpdateManager.setAutoUpdateEnabled(true);
            if (preview) {
                // Preview screens reuse FAILED mode only to show a message and the retry buttons;
                // nothing is downloaded.
                showFailure("Auto Update is on. Preview only; no update was downloaded.");
            } else beginUpdate();
        } catch (RuntimeException failure) {
            showFailure("Could not enable auto update. Please try again.");
        }
    }

    private void beginUpdate() {
        // Re-entry guard: a second click while a download or install is in progress does nothing.
        if (mode == Mode.DOWNLOADING || mode == Mode.INSTALLING) return;
        if (preview) {
            showFailure("Preview only. No update was downloaded.");
            return;
        }
        // The mode is set before method_41843, so the widget setup it triggers sees DOWNLOADING
        // and adds neither the prompt buttons nor the failure buttons.
        mode = Mode.DOWNLOADING;
        status = "Downloading Sybevex...";
        method_41843();
        // The completion callback is handed to field_22787.execute, so mode and status change
        // through that executor and not on whatever thread finished prepare.
        SybevexUpdateManager.prepare(offer).whenComplete((ignored, failure) -> field_22787.execute(() -> {
            if (failure == null) {
                mode = Mode.INSTALLING;
                status = "Installing the verified update...";
                // On success this calls the same method_1592 that the automatic "Quit Game" button
                // uses.
                field_22787.method_1592();
            } else showFailure("Update failed. Please try again.");
        }));
    }

    /**
     * FAILED is used for real errors and also for preview and auto-update notices. The message is
     * drawn in the "note" region and the buttons are rebuilt for that mode.
     */
    private void showFailure(String message) {
        mode = Mode.FAILED;
        status = message;
        method_41843();
    }

    @Override
    protected UiNode retainedRoot() {
        // The root panel is given its natural size for the current screen; afterRetainedLayout
        // later reads back the bounds it was actually laid out at.
        UiRect natural = panelBounds(field_22789, field_22790);
        return UiComponents.panel(
                id("panel"),
                LayoutSpec.fixed(natural.width(), natural.height())
                        .withAlignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER),
                UiStyle.none().withCornerRadius(0.0));
    }

    @Override
    protected int retainedScrimArgb() {
        return 0x3009090B;
    }

    /**
     * Fits the 400 by 240 design into the screen. The target width is 55% of the screen but at
     * least 320, the scale is capped at 1.25, and a 10-pixel margin is kept on every side.
     * Example: on 854x480 the target is 469.7, so the scale is min(1.174, 2.085, 1.917) = 1.174,
     * giving a 469.7x281.8 panel at (192.2, 99.1). On 300x200 the margin limit of 0.7 wins, giving
     * 280x168.
     */
    static UiRect panelBounds(int width, int height) {
        double target = Math.max(320.0, width * 0.55);
        double scale = Math.max(0.0, Math.min(
                Math.min(500.0, target) / 400.0,
                Math.min(Math.max(0, width - 20) / 400.0, Math.max(0, height - 20) / 240.0)));
        return new UiRect((width - 400.0 * scale) / 2.0, (height - 240.0 * scale) / 2.0,
                400.0 * scale, 240.0 * scale);
    }

    @Override
    protected void afterRetainedLayout(UiFrame frame) {
        panel = retainedHost().bounds(id("panel"));
        // Nothing is laid out until the panel node has bounds. Drawing checks the same field and
        // skips while it is null.
        if (panel == null) return;
        scale = Math.min(panel.width() / 400.0, panel.height() / 240.0);
        regions.clear();
        region("brand", 30, 5, 340, 14);
        region("header-divider", 1, 22, 398, 1);
        region("heading", 26, 36, 348, 18);
        region("subtitle", 26, 57, 348, 14);
        region("version", 26, 78, 348, 38);
        region("installed-label", 34, 84, 144, 12);
        region("installed-version", 34, 98, 144, 12);
        region("version-arrow", 192, 89, 16, 14);
        region("available-label", 222, 84, 144, 12);
        region("available-version", 222, 98, 144, 12);
        region("notes-divider", 26, 126, 348, 1);
        region("notes-heading", 26, 133, 348, 14);
        region("notes-copy", 26, 152, 348, 14);
        region("footer-divider", 26, 190, 348, 1);
        // Status and progress rectangles exist only while downloading or installing; every other
        // mode gets the single "note" line in that area instead.
        if (mode == Mode.DOWNLOADING || mode == Mode.INSTALLING) {
            region("status", 26, 195, 348, 14);
            region("progress-track", 26, 216, 300, 6);
            region("progress-label", 334, 211, 40, 14);
        } else region("note", 26, 195, 348, 12);
        // Widgets are placed at the same mapped rectangles that the regions map records, so any
        // runtime override moves the button and its artwork together.
        place(closeAction, region("close", 6, 5, 13, 13));
        place(changelogAction, region("changelog", 26, 169, 124, 14));
        if (laterAction != null) place(laterAction, region("later", 8, 212, 56, 20));
        if (leftAction != null) place(leftAction, region("left-action", 186, 212, 80, 20));
        if (rightAction != null) place(rightAction, region("right-action", 272, 212, 120, 20));
    }

    /**
     * Converts design coordinates to a rectangle on the natural panel using the natural scale.
     * MenuUiRuntime.region then receives both the natural panel and the laid-out panel to produce
     * the final rectangle, which is stored under its name. Example: design (186, 212, 80, 20) at
     * scale 1.174 becomes an 93.9x23.5 rectangle offset 218.4, 248.9 from the panel corner.
     */
    private UiRect region(String name, double x, double y, double w, double h) {
        UiRect naturalPanel = panelBounds(field_22789, field_22790);
        double naturalScale = naturalPanel.width() / 400.0;
        UiRect natural = new UiRect(naturalPanel.x() + x * naturalScale, naturalPanel.y() + y * naturalScale,
                w * naturalScale, h * naturalScale);
        UiRect result = MenuUiRuntime.region("update", name, "panel", natural, naturalPanel, panel);
        regions.put(name, result);
        return result;
    }

    @Override
    protected void beforeNativeWidgetExtraction(UiFrame frame, class_332 graphics) {
        // A zero scale comes from a collapsed panel, where every text factor would be zero, so
        // nothing is drawn.
        if (panel == null || scale <= 0) return;
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id("panel"))) {
            chrome(graphics, panel, PANEL, PANEL_OUTLINE, radius("panel", panel, 0));
        }
        label(graphics, "brand", method_25440(), TEXT, 1.1);
        // The checking view draws only the brand, heading and subtitle and returns. The remaining
        // regions are still laid out but unused.
        if (mode == Mode.CHECKING) {
            label(graphics, "heading", class_2561.method_43470("Checking for Sybevex updates"), TEXT, 1.35);
            label(graphics, "subtitle", class_2561.method_43470("Your world or server will open when the check finishes."), MUTED, 1.0);
            return;
        }

        for (String name : new String[]{"header-divider", "notes-divider", "footer-divider"}) {
            try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id(name))) {
                UiRect area = regions.get(name);
                // Dividers are one pixel tall whatever the scale; only their width follows the
                // mapped region.
                graphics.method_25294((int) area.x(), (int) area.y(),
                        (int) (area.x() + area.width()), (int) area.y() + 1, PANEL_OUTLINE);
            }
        }
        label(graphics, "heading", class_2561.method_43470(mode == Mode.FAILED
                ? "Update failed" : mode == Mode.DOWNLOADING || mode == Mode.INSTALLING
                ? "Sybevex Update Processing" : HEADING), TEXT, 1.35);
        label(graphics, "subtitle",
                class_2561.method_43470("A new version of Sybevex is ready to install."), MUTED, 1.0);
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id("version"))) {
            UiRect area = regions.get("version");
            chrome(graphics, area, SURFACE, PANEL_OUTLINE, radius("version", area, 0));
        }
        label(graphics, "installed-label", class_2561.method_43470("Installed"), TEXT, 1.0);
        label(graphics, "installed-version", class_2561.method_43470(installedVersion), MUTED, 1.0);
        label(graphics, "available-label", class_2561.method_43470("Available"), TEXT, 1.0);
        label(graphics, "available-version", class_2561.method_43470(offer.version()), ACCENT, 1.0);
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id("version-arrow"))) {
            UiRect area = regions.get("version-arrow");
            // The arrow is drawn on a 16 by 14 grid scaled into its region: a horizontal shaft and
            // three stepped bars that narrow to form the head. The pop in the finally block keeps
            // the matrix stack balanced even if drawing throws.
            graphics.method_51448().method_22903();
            try {
                NativeGui.translate(graphics, (float) area.x(), (float) area.y());
                NativeGui.scale(graphics, (float) (area.width() / 16.0), (float) (area.height() / 14.0));
                graphics.method_25294(2, 6, 12, 9, MUTED);
                graphics.method_25294(9, 3, 11, 12, MUTED);
                graphics.method_25294(11, 5, 13, 10, MUTED);
                graphics.method_25294(13, 6, 14, 9, MUTED);
            } finally { graphics.method_51448().method_22909(); }
        }
        label(graphics, "notes-heading", class_2561.method_43470("What's new"), TEXT, 1.0);
        label(graphics, "notes-copy", class_2561.method_43470(
                "See the changelog for this release's improvements."), MUTED, 1.0);
        if (mode == Mode.DOWNLOADING || mode == Mode.INSTALLING) {
            label(graphics, "status", class_2561.method_43470(status), MUTED, 1.0);
            SybevexUpdateManager.UpdateProgress progress = SybevexUpdateManager.progress();
            UiRect area = regions.get("progress-track");
            try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id("progress-track"))) {
                // Track first, then the filled part over it, whose width is the track width times
                // the reported fraction. Example: fraction 0.374 on a 300-pixel track fills 112
                // pixels and labels it 37%.
                graphics.method_25294((int) area.x(), (int) area.y(),
                        (int) (area.x() + area.width()), (int) (area.y() + area.height()), HOVER_SURFACE);
                graphics.method_25294((int) area.x(), (int) area.y(),
                        (int) (area.x() + area.width() * progress.fraction()),
                        (int) (area.y() + area.height()), ACCENT);
            }
            label(graphics, "progress-label", class_2561.method_43470(Math.round(progress.fraction() * 100) + "%"), MUTED, .85);
        } else label(graphics, "note", class_2561.method_43470(mode == Mode.FAILED ? status
                : preview ? PREVIEW_NOTE : NOTE), MUTED, .9);
    }

    /**
     * Adds one to the last dot-separated number before the first hyphen and keeps the hyphen
     * suffix. Examples: "1.4.2-beta" becomes "1.4.3-beta", and "7" becomes "8" because lastIndexOf
     * returns -1 and the prefix is empty. A non-numeric last segment throws NumberFormatException.
     */
    static String previewVersion(String installed) {
        int suffixAt = installed.indexOf('-');
        String suffix = suffixAt < 0 ? "" : installed.substring(suffixAt);
        String numeric = suffixAt < 0 ? installed : installed.substring(0, suffixAt);
        int separator = numeric.lastIndexOf('.');
        long revision = Long.parseLong(numeric.substring(separator + 1));
        return numeric.substring(0, separator + 1) + (revision + 1) + suffix;
    }

    /**
     * Builds a two-colour "installed -> available" text using the same RGB values as the MUTED and
     * ACCENT constants, minus their alpha byte.
     */
    static class_2561 versionLabel(String installed, String available) {
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470(installed + " -> ")
                        .method_27694(style -> style.method_36139(0xA1A1AA)))
                .method_10852(class_2561.method_43470(available)
                        .method_27694(style -> style.method_36139(0x9B6ADD)));
    }

    private void label(class_332 graphics, String name, class_2561 value, int color, double size) {
        // The notes heading, notes copy and note lines are left-aligned; every other label is
        // centred.
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id(name))) {
            text(graphics, regions.get(name), value, color, size,
                    name.startsWith("notes-") || name.equals("note"));
        }
    }

    private void text(class_332 graphics, UiRect bounds, class_2561 value, int color, double size) {
        text(graphics, bounds, value, color, size, false);
    }

    private void text(
            class_332 graphics, UiRect bounds, class_2561 value, int color, double size, boolean left) {
        // The factor is the smallest of three values: the requested size times the panel scale,
        // the factor that fits the text width, and the factor that fits one line height. Example:
        // text 200 wide at factor 1 in a 150-wide box is capped at 0.75 even if size times scale
        // is 1.5. The Math.max guards against dividing by a zero width for empty text.
        float factor = (float) Math.min(size * scale,
                Math.min(bounds.width() / Math.max(1, field_22793.method_27525(value)),
                        bounds.height() / field_22793.field_2000));
        if (factor <= 0) return;
        graphics.method_51448().method_22903();
        // Horizontal centring uses the scaled text width; vertical centring is always applied.
        double offsetX = left ? 0 : (bounds.width() - field_22793.method_27525(value) * factor) / 2;
        NativeGui.translate(graphics, (float) (bounds.x() + offsetX),
                (float) (bounds.y() + (bounds.height() - field_22793.field_2000 * factor) / 2));
        NativeGui.scale(graphics, factor, factor);
        graphics.method_51439(field_22793, value, 0, 0, color, false);
        graphics.method_51448().method_22909();
    }

    private int radius(String name, UiRect bounds, int fallback) {
        // With no runtime fraction the fallback radius is used. Otherwise the radius is the
        // fraction of half the shorter side. Example: a 348x38 area with fraction 0.5 gives
        // round(38 * 0.5 * 0.5) = 10.
        Double fraction = MenuUiRuntime.radius(id(name), null);
        return fraction == null ? fallback : (int) Math.round(
                Math.min(bounds.width(), bounds.height()) * 0.5 * fraction);
    }

    /**
     * Fills the whole rectangle in the border colour, then fills a 1-pixel inset in the fill
     * colour with a radius one smaller, leaving a 1-pixel outline. Sizes round to at least 1, and
     * an inset that ends up empty draws nothing.
     */
    private static void chrome(
            class_332 graphics, UiRect bounds, int fill, int border, int radius) {
        int x = (int) Math.round(bounds.x()), y = (int) Math.round(bounds.y());
        int width = Math.max(1, (int) Math.round(bounds.width()));
        int height = Math.max(1, (int) Math.round(bounds.height()));
        rounded(graphics, x, y, width, height, radius, border);
        rounded(graphics, x + 1, y + 1, width - 2, height - 2, Math.max(0, radius - 1), fill);
    }

    // Fills row by row, insetting the rows near the top and bottom to approximate circular corners.
    private static void rounded(
            class_332 graphics, int x, int y, int width, int height, int radius, int color) {
        if (width <= 0 || height <= 0) return;
        // The radius is limited to half the shorter side so the top and bottom corner rows cannot
        // overlap.
        int clamped = Math.clamp(radius, 0, Math.min(width, height) / 2);
        if (clamped == 0) {
            graphics.method_25294(x, y, x + width, y + height, color);
            return;
        }
        for (int row = 0; row < height; row++) {
            // edge is the distance to the nearer horizontal edge, so both corners are shaped from
            // a single formula. Example with radius 3: rows 0, 1, 2 and 3 are inset 2, 1, 1 and 0
            // pixels, measured at pixel centres (the 0.5 offset).
            int edge = Math.min(row, height - 1 - row);
            int inset = edge >= clamped ? 0 :
                    (int) Math.ceil(clamped - Math.sqrt(clamped * clamped -
                            Math.pow(clamped - edge - 0.5, 2)));
            graphics.method_25294(x + inset, y + row, x + width - inset, y + row + 1, color);
        }
    }

    private boolean canDismiss() {
        // Dismissal is only allowed on non-automatic screens, after any pending start, and only in
        // PROMPT or FAILED. It is therefore blocked while checking, downloading or installing.
        return !automatic && !automaticStartPending && (mode == Mode.PROMPT || mode == Mode.FAILED);
    }

    @Override public void method_25419() { if (canDismiss()) closeToParent(); }
    @Override public boolean method_25422() { return canDismiss(); }

    private void closeToParent() { field_22787.method_1507(parent); }

    @Override public boolean method_25421() { return true; }

    @Override
    public boolean preservesCompositionParent() { return true; }

    static String heading() { return HEADING; }
    static String updateOnceLabel() { return UPDATE_ONCE; }
    static String enableAutomaticLabel() { return ENABLE_AUTOMATIC; }

    /**
     * Recomputes the left and right action button rectangles from the same design numbers used in
     * afterRetainedLayout, but on the natural panel only, without any runtime mapping, and
     * truncated to ints.
     */
    static ActionLayout actions(int width, int height) {
        UiRect p = panelBounds(width, height);
        double s = p.width() / 400.0;
        return new ActionLayout((int) (p.x() + 186 * s), (int) (p.x() + 272 * s),
                (int) (p.y() + 212 * s), (int) (80 * s), (int) (120 * s), (int) (20 * s));
    }

    record ActionLayout(int left, int right, int y, int leftWidth, int rightWidth, int height) {
        boolean rightContains(double x, double mouseY) {
            // Half-open bounds: the right and bottom edges are outside.
            return x >= right && x < right + rightWidth && mouseY >= y && mouseY < y + height;
        }
    }

    private enum Mode { CHECKING, PROMPT, DOWNLOADING, INSTALLING, FAILED }

    private static void place(class_4185 widget, UiRect bounds) {
        // Null-safe because the later and action buttons exist only in some modes. Sizes are at
        // least 1 so a collapsed region still leaves a valid widget.
        if (widget == null) return;
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    private static Identifier id(String name) {
        return Identifier.of("sybevex", "update/" + name);
    }

    private final class UpdateButton extends class_4185 {
        private final String name;
        private final boolean primary;
        private final class_2960 icon;
        private final boolean link;

        UpdateButton(
                String name, String label, boolean primary, class_2960 icon, boolean link,
                class_4185.class_4241 action) {
            // Starts at a placeholder size; place sets the real position and size after layout.
            super(0, 0, 1, 20, class_2561.method_43470(label), action,
                    class_4185.field_40754);
            this.name = name;
            this.primary = primary;
            this.icon = icon;
            this.link = link;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
            UiRect area = new UiRect(method_46426(), method_46427(), method_25368(),
                    method_25364());
            // Disabled buttons never highlight. Their text uses TERTIARY and, when drawn, their
            // fill uses PANEL.
            boolean highlighted = field_22763 && method_25367();
            int color = !field_22763 ? TERTIARY : highlighted ? TEXT
                    : link ? ACCENT : TEXT;
            try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id(name))) {
                // Link buttons draw no background, only label, icon and underline. Other buttons
                // use the settings skin unless the runtime supplies a corner radius.
                if (!link) {
                    int fill = !field_22763 ? PANEL : primary
                            ? highlighted ? ACTION_HOVER : ACTION_SURFACE
                            : highlighted ? HOVER_SURFACE : SURFACE;
                    int border = !field_22763 ? PANEL_OUTLINE : highlighted ? FOCUS_OUTLINE : CONTROL_OUTLINE;
                    if (MenuUiRuntime.radius(id(name), null) == null) {
                        SybevexSettingsButtonSkin.button(graphics, method_46426(), method_46427(),
                                method_25368(), method_25364(), fill, border);
                    } else chrome(graphics, area, fill, border, radius(name, area, 1));
                }
                if (icon != null) {
                    // The icon is 9 (or 10 for links) times the scale, but never larger than the
                    // shorter side minus 2 and never smaller than 1.
                    int iconSize = Math.max(1, Math.min(Math.min(method_25368(), method_25364()) - 2,
                            (int) Math.round((link ? 10 : 9) * scale)));
                    // For links the label width is the scaled text width, capped so label, 4-pixel
                    // gap and icon fit in the widget. Non-link icon buttons show the icon alone,
                    // centred.
                    int labelWidth = link ? Math.min(Math.max(1, method_25368() - iconSize - 4),
                            (int) Math.round(field_22793.method_27525(method_25369()) * scale)) : 0;
                    int combined = labelWidth + (link ? (int) Math.round(4 * scale) : 0) + iconSize;
                    int start = link ? method_46426() : method_46426() + (method_25368() - combined) / 2;
                    if (link) text(graphics, new UiRect(
                            start, method_46427(), labelWidth, method_25364()), method_25369(), color, 1.0);
                    // The icon sits at the right end of the combined label-plus-icon span, so link
                    // text reads before the icon.
                    NativeBlit.blitSprite(
                            graphics, NativePipeline.GUI_TEXTURED, icon, start + combined - iconSize,
                            method_46427() + (method_25364() - iconSize) / 2, iconSize, iconSize,
                            field_22763 ? highlighted ? TEXT
                            : link ? ACCENT : MUTED : TERTIARY);
                    // The hover underline spans the label and the icon and sits just above the
                    // widget's bottom edge.
                    if (link && highlighted) graphics.method_25294(start, method_55443() - 2,
                            start + combined, method_55443() - 1, ACCENT);
                } else {
                    // The close button gets a 1-pixel inset and draws "<" instead of its "Back"
                    // message; other text buttons get a 4-pixel inset.
                    int inset = name.equals("close") ? 1 : 4;
                    text(graphics, new UiRect(method_46426() + inset, method_46427(),
                                    Math.max(1, method_25368() - inset * 2), method_25364()),
                            name.equals("close") ? class_2561.method_43470("<") : method_25369(),
                            color, 1.0);
                }
            }
        }
    }
}
