/*
 * Shows a centered account card in a screen that reads the current authentication snapshot and
 * offers one context action. Each call to currentView turns SybevexClientAuthentication.snapshot()
 * into a ViewModel, and retainedRoot builds the UI tree from it. cardGeometry sizes the viewport
 * from the same model, and the vanilla AccountActionButton is moved onto the laid-out action slot
 * after every retained layout. The shared retainedImages map is passed to the base screen as its
 * image lookup, and is filled with player-head bindings just before each tree is built. Static
 * helpers hold the pure geometry, text-splitting, colour and pulse rules.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.SybevexSettingsScreen;
import dev.sybevex.editor.minecraft.NativePlayerSkinRenderCache;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.FabricUiImageBinding;
import dev.sybevex.editor.minecraft.ui.FabricUiPreviewDelegate;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.ColorRgba;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiEditorStyles;
import dev.sybevex.ui.api.UiImageFit;
import dev.sybevex.ui.api.UiImageMask;
import dev.sybevex.ui.api.UiImageRegion;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.api.UiThemes;
import dev.sybevex.ui.api.UiUvRect;
import dev.sybevex.ui.engine.UiFrame;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8685;

final class SybevexWebAccessScreen extends FabricRetainedUiScreen {
    /**
     * The same ARGB values feed both the retained theme, through rgba, and the directly painted
     * action button, so changing one constant recolours both. SCRIM_ARGB alone has an alpha byte
     * below opaque.
     */
    static final int PAGE_ARGB = 0xFF09090B;
    static final int SCRIM_ARGB = 0xE809090B;
    static final int CARD_ARGB = 0xFF18181B;
    static final int BORDER_ARGB = 0xFF27272A;
    static final int PRIMARY_ARGB = 0xFFF4F4F5;
    static final int SECONDARY_ARGB = 0xFFA1A1AA;
    static final int ACTION_ARGB = 0xFF8054B7;
    static final int ACTION_HOVER_ARGB = 0xFF9E73D2;
    static final int ACCENT_ARGB = 0xFF9B6ADD;
    /**
     * Length of one full brightness cycle of the connected status light; see statusPulseAlpha.
     */
    static final long CONNECTED_PULSE_MILLIS = 1_400L;

    /**
     * These sizes must match the node sizes used in retainedRoot, because cardContentGeometry
     * repeats the same arithmetic to compute the card height.
     */
    static final double CARD_PADDING = 16.0;
    static final double CARD_VERTICAL_GAP = 8.0;
    static final double STATUS_WIDTH = 104.0;
    static final double STATUS_HEIGHT = 16.0;
    static final double AVATAR_SIZE = 42.0;
    static final double IDENTITY_GAP = 10.0;
    static final double ACTION_HEIGHT = 24.0;
    /**
     * Names at or under this length stay on one line; longer ones are halved by usernameLines.
     */
    static final int USERNAME_CHARACTERS_PER_LINE = 10;
    /**
     * Both regions sample 8x8 pixels of a 64x64 skin texture: the face at (8,8) and its hat layer
     * at (40,8), following the standard Minecraft skin layout.
     */
    static final UiImageRegion BASE_FACE_REGION = new UiImageRegion(
            UiUvRect.fromPixels(8.0, 8.0, 8.0, 8.0, 64.0, 64.0),
            UiImageFit.STRETCH,
            UiImageMask.ROUNDED_RECTANGLE);
    static final UiImageRegion HAT_FACE_REGION = new UiImageRegion(
            UiUvRect.fromPixels(40.0, 8.0, 8.0, 8.0, 64.0, 64.0),
            UiImageFit.STRETCH,
            UiImageMask.ROUNDED_RECTANGLE);

    /**
     * Colour token keys used by the styles below; accountTheme binds every one of them to a
     * concrete colour.
     */
    static final String COLOR_CARD = "account.card";
    static final String COLOR_BORDER = "account.border";
    static final String COLOR_PRIMARY = "account.text.primary";
    static final String COLOR_SECONDARY = "account.text.secondary";
    static final String COLOR_ACTION = "account.action";
    static final String COLOR_ACTION_HOVER = "account.action.hover";
    static final String COLOR_ACCENT = "account.accent";
    static final String COLOR_OFFLINE = "account.offline";

    /**
     * Layout id of the empty panel that reserves space for the action button; afterRetainedLayout
     * looks its bounds up by this id.
     */
    private static final Identifier ACTION_SLOT_ID = id("web-access/action-slot");
    /**
     * Two image ids that refreshPlayerHeadBinding points at the same skin texture; they differ
     * only in the UV region drawn.
     */
    private static final Identifier HEAD_BASE_IMAGE_ID = id("web-access/head/base-image");
    private static final Identifier HEAD_HAT_IMAGE_ID = id("web-access/head/hat-image");
    private static final UiTheme ACCOUNT_THEME = accountTheme();
    /**
     * Card fill uses the card token and is outlined with the border token at the theme's hairline
     * stroke.
     */
    private static final UiStyle CARD_STYLE = new UiStyle(
            COLOR_CARD,
            COLOR_PRIMARY,
            "typography.body",
            "metric.radius.medium",
            null,
            true,
            1.0).withShape(null, COLOR_BORDER, "metric.stroke.hairline");
    private static final UiStyle PRIMARY_STYLE = textStyle(COLOR_PRIMARY);
    private static final UiStyle SECONDARY_STYLE = textStyle(COLOR_SECONDARY);
    /**
     * Slot styling for the button area; the real button paints over it in AccountActionButton.
     */
    private static final UiStyle ACTION_SLOT_STYLE = new UiStyle(
            COLOR_ACTION,
            COLOR_PRIMARY,
            "typography.label",
            "metric.radius.small",
            null,
            true,
            1.0).withShape(null, COLOR_ACCENT, "metric.stroke.hairline");
    private final class_437 parent;
    /**
     * Shared by reference with the base screen: its get method is the screen's image resolver, so
     * entries put here become visible to rendering without any further registration.
     */
    private final Map<Identifier, FabricUiImageBinding> retainedImages;
    /**
     * Null until the init override runs, which is why updateButton and place both tolerate null.
     */
    private AccountActionButton actionButton;

    private SybevexWebAccessScreen(class_437 parent) {
        this(parent, new LinkedHashMap<>());
    }

    /**
     * The map is created before super is called, so the resolver lambda and this field hold the
     * same instance.
     */
    private SybevexWebAccessScreen(class_437 parent, Map<Identifier, FabricUiImageBinding> retainedImages) {
        super(class_2561.method_43470("Sybevex Account"), parent, retainedImages::get, FabricUiPreviewDelegate.NO_OP);
        this.parent = parent;
        this.retainedImages = retainedImages;
    }

    /**
     * Wires the settings screen callbacks; both the website links and the account action open the
     * website.
     */
    static void installSettingsEntry() {
        SybevexSettingsScreen.configureWebsiteLinks(SybevexClientAuthentication::openWebsite);
        SybevexSettingsScreen.configureAccountAction(SybevexClientAuthentication::openWebsite);
        SybevexSettingsScreen.configureSecuritySetupAction(SybevexClientAuthentication::openSecuritySetup);
    }

    @Override
    protected void method_25426() {
        // Created at (0,0) with width 1 as a placeholder; afterRetainedLayout later moves and
        // sizes it onto the action slot. The press handler reads currentView when clicked, so it
        // acts on the state at that moment, not at creation.
        actionButton = method_37063(new AccountActionButton(0, 0, 1, 24, field_22793,
                class_2561.method_43473(), button -> perform(currentView().action())));
        updateButton();
    }

    @Override
    public void method_25393() {
        // Runs the base behaviour first, then re-syncs the button label and visibility with a
        // fresh snapshot, so the button follows authentication changes without rebuilding it.
        super.method_25393();
        updateButton();
    }

    @Override
    protected UiRect retainedViewport() {
        // The viewport is the card itself, centered in the GUI; for example a 1000x600 GUI with a
        // 164-high card gives x 310 and y 218.
        CardGeometry card = cardGeometry(field_22789, field_22790, currentView());
        return new UiRect(card.x(), card.y(), card.width(), card.height());
    }

    @Override
    protected UiTheme retainedTheme() {
        return ACCOUNT_THEME;
    }

    @Override
    protected int retainedScrimArgb() {
        return SCRIM_ARGB;
    }

    @Override
    protected UiNode retainedRoot() {
        // The child order (status, identity, optional detail, optional action slot) and their
        // heights must match cardContentGeometry, or the computed card height will no longer fit
        // the laid-out content.
        ViewModel model = currentView();
        // Updates the image map before any image node is created, so the head resolves to the
        // current skin.
        refreshPlayerHeadBinding();
        List<UiNode> children = new ArrayList<>();
        children.add(status(model.connected()));
        children.add(identityRow(model));
        if (!model.detail().isBlank()) {
            children.add(text("web-access/detail", model.detail(), 26.0, SECONDARY_STYLE));
        }
        // The slot is omitted when there is no action, which leaves no bounds for
        // afterRetainedLayout and makes place hide the button.
        if (model.action() != AccountAction.NONE) {
            children.add(UiComponents.panel(ACTION_SLOT_ID, LayoutSpec.builder(LayoutDirection.COLUMN)
                    .preferredSize(-1.0, ACTION_HEIGHT).build(), ACTION_SLOT_STYLE));
        }
        return UiComponents.panel(id("web-access/card"), LayoutSpec.builder(LayoutDirection.COLUMN)
                .percentSize(1.0, 1.0)
                .padding(Insets.all(CARD_PADDING))
                .gap(CARD_VERTICAL_GAP)
                .build(), CARD_STYLE, children.toArray(UiNode[]::new));
    }

    private UiNode identityRow(ViewModel model) {
        return UiComponents.panel(id("web-access/identity"), LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(-1.0, AVATAR_SIZE)
                .gap(IDENTITY_GAP)
                .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER)
                .build(), UiStyle.none(), playerHead(), username(model.identity()));
    }

    /**
     * A preferred width of 0 plus grow 1 lets the name take whatever width the row leaves after
     * the 42-pixel avatar and 10-pixel gap; each line is 18 high, so a split name uses 36.
     */
    private UiNode username(String identity) {
        UsernameLines lines = usernameLines(identity);
        if (lines.second().isBlank()) {
            return UiComponents.text(id("web-access/username"), lines.first(),
                    LayoutSpec.builder(LayoutDirection.COLUMN)
                            .preferredSize(0.0, 18.0)
                            .grow(1.0)
                            .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER)
                            .build(),
                    PRIMARY_STYLE);
        }
        return UiComponents.panel(id("web-access/username"), LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(0.0, 36.0)
                .grow(1.0)
                .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER)
                .build(), UiStyle.none(),
                text("web-access/username/line-one", lines.first(), 18.0, PRIMARY_STYLE),
                text("web-access/username/line-two", lines.second(), 18.0, PRIMARY_STYLE));
    }

    /**
     * The overlay draws the hat image after the base, so the hat layer sits on top; the base uses
     * the head renderer's base-layer layout while the hat fills the whole 42x42 box.
     */
    private UiNode playerHead() {
        LayoutSpec fill = LayoutSpec.percent(1.0, 1.0);
        return UiComponents.overlay(id("web-access/head"), LayoutSpec.builder(LayoutDirection.OVERLAY)
                .preferredSize(AVATAR_SIZE, AVATAR_SIZE)
                .alignment(LayoutAlignment.START, LayoutAlignment.CENTER)
                .build(), UiStyle.none(),
                UiComponents.image(id("web-access/head/base"), HEAD_BASE_IMAGE_ID, BASE_FACE_REGION,
                        FabricPlayerHeadRenderer.baseLayerLayout(), UiStyle.none())
                        .withTemplate(UiEditorStyles.PLAYER_HEAD),
                UiComponents.image(id("web-access/head/hat"), HEAD_HAT_IMAGE_ID, HAT_FACE_REGION, fill, UiStyle.none())
                        .withTemplate(UiEditorStyles.PLAYER_HEAD));
    }

    /**
     * The light is a 7x7 circle plus a 4-pixel gap, which is why statusTextWidth subtracts 11. Its
     * alpha is sampled from the monotonic clock when this node is built, so the pulse only
     * advances when the tree is rebuilt.
     */
    private UiNode status(boolean connected) {
        return UiComponents.panel(id("web-access/status"), LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(STATUS_WIDTH, STATUS_HEIGHT)
                .gap(4.0)
                .alignment(LayoutAlignment.END, LayoutAlignment.START)
                .build(), UiStyle.none(),
                UiComponents.circle(id("web-access/status-light"), LayoutSpec.fixed(7.0, 7.0),
                        statusLightStyle(connected, System.nanoTime() / 1_000_000L)),
                UiComponents.text(id("web-access/status-label"), statusLabel(connected), LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(0.0, 12.0)
                        .grow(1.0)
                        .alignment(LayoutAlignment.STRETCH, LayoutAlignment.CENTER)
                        .build(), SECONDARY_STYLE));
    }

    @Override
    protected void afterRetainedLayout(UiFrame frame) {
        // When the host returns no bounds for the slot, place hides the button instead of moving
        // it.
        place(actionButton, retainedHost().bounds(ACTION_SLOT_ID));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen this one was opened from instead of clearing the screen.
        field_22787.method_1507(parent);
    }

    private void updateButton() {
        if (actionButton == null) {
            return;
        }
        // Visibility and the active flag are set to the same value, so a NONE action is both
        // hidden and unclickable. This also undoes a hide done by place once an action appears
        // again.
        ViewModel model = currentView();
        actionButton.method_25355(class_2561.method_43470(model.action().label()));
        actionButton.field_22764 = model.action() != AccountAction.NONE;
        actionButton.field_22763 = actionButton.field_22764;
    }

    private void perform(AccountAction action) {
        // LINK_WEB_ACCESS and RETRY_WEB_ACCESS share the same call; they differ only in label and
        // in the detail text viewModel chooses.
        switch (Objects.requireNonNull(action, "action")) {
            case MANAGE_ON_WEB -> SybevexClientAuthentication.openWebsite();
            case LINK_WEB_ACCESS -> SybevexClientAuthentication.startWebAccess();
            case RETRY_WEB_ACCESS -> SybevexClientAuthentication.startWebAccess();
            case COPY_LINK -> SybevexClientAuthentication.copyWebAccessLink();
            case RETRY -> SybevexClientAuthentication.manualRetry();
            case NONE -> {
            }
        }
    }

    private ViewModel currentView() {
        // The local profile name is used only as a fallback identity; without a client instance
        // the literal default name is passed.
        return viewModel(SybevexClientAuthentication.snapshot(),
                field_22787 == null ? "Minecraft Player" : field_22787.method_1548().method_1676());
    }

    private void refreshPlayerHeadBinding() {
        // Looks up the cached skin for the local profile; base and hat bindings both point at its
        // texture and differ only in the UV regions declared above.
        class_8685 skin = NativePlayerSkinRenderCache.get()
                .getOrDefault(NativePlayerSkinRenderCache.unresolved(field_22787.method_1548().method_44717()))
                .playerSkin();
        FabricUiImageBinding binding = playerHeadBinding(skin.comp_1626());
        retainedImages.put(HEAD_BASE_IMAGE_ID, binding);
        retainedImages.put(HEAD_HAT_IMAGE_ID, binding);
    }

    /**
     * Counts as connected only in the AUTHENTICATED state with a non-blank verified Minecraft
     * name; authenticated without a name still shows as offline.
     */
    static boolean connected(SybevexClientAuthentication.Snapshot snapshot) {
        SybevexClientAuthentication.Snapshot checked = Objects.requireNonNull(snapshot, "snapshot");
        return checked.state() == SybevexAuthenticationStateMachine.State.AUTHENTICATED
                && checked.minecraftName() != null
                && !checked.minecraftName().isBlank();
    }

    static ViewModel viewModel(SybevexClientAuthentication.Snapshot snapshot, String localProfileName) {
        SybevexClientAuthentication.Snapshot checked = Objects.requireNonNull(snapshot, "snapshot");
        // The fallback is trimmed and replaced by the default name when blank, which guarantees
        // ViewModel's non-blank identity rule whatever name the profile has.
        String fallback = Objects.requireNonNull(localProfileName, "localProfileName").trim();
        if (fallback.isBlank()) {
            fallback = "Minecraft Player";
        }
        String verifiedName = checked.minecraftName() == null ? "" : checked.minecraftName().trim();
        boolean connected = connected(checked);
        String identity = verifiedName.isBlank() ? fallback : verifiedName;
        AccountAction action;
        // Checked in priority order: existing web access, then a ready link, then linkable access,
        // then a generic retry; only the last branch applies while offline.
        if (connected && checked.hasWebAccess()) {
            action = AccountAction.MANAGE_ON_WEB;
        } else if (connected && checked.webAccessLinkAvailable()) {
            action = AccountAction.COPY_LINK;
        } else if (connected && checked.webAccessAvailable()) {
            // A non-blank web-access message means an earlier attempt reported something, so the
            // button offers a retry instead of a first link.
            action = checked.webAccessMessage().isBlank() ? AccountAction.LINK_WEB_ACCESS : AccountAction.RETRY_WEB_ACCESS;
        } else if (checked.retryAvailable()) {
            action = AccountAction.RETRY;
        } else {
            action = AccountAction.NONE;
        }
        // A web-access message always wins as the detail. Otherwise a connected card shows text
        // only for LINK_WEB_ACCESS, and an offline card shows the trimmed connection message,
        // which may be empty and then drops the detail row.
        String detail = !checked.webAccessMessage().isBlank() ? checked.webAccessMessage().trim()
                : connected
                ? action == AccountAction.LINK_WEB_ACCESS ? "Web Access not linked" : ""
                : checked.connectionMessage().trim();
        return new ViewModel(identity, connected, checked.hasWebAccess(), action, detail);
    }

    /**
     * Offline is a steady 0.48. Connected follows a raised cosine between 0.58 and 0.92: at 0 ms
     * the wave is 0 giving 0.58, and at 700 ms cos(pi) is -1, so the wave is 1, giving 0.92.
     */
    static double statusPulseAlpha(boolean connected, long elapsedMillis) {
        if (!connected) {
            return 0.48;
        }
        // floorMod keeps the phase in [0, 1400) even for negative input; for example -350 maps to
        // 1050, a phase of 0.75, giving alpha 0.75.
        long phaseMillis = Math.floorMod(elapsedMillis, CONNECTED_PULSE_MILLIS);
        double phase = phaseMillis / (double) CONNECTED_PULSE_MILLIS;
        double wave = (1.0 - Math.cos(phase * Math.PI * 2.0)) * 0.5;
        return 0.58 + 0.34 * wave;
    }

    static String statusLabel(boolean connected) {
        return connected ? "Connected" : "Offline";
    }

    static UsernameLines usernameLines(String identity) {
        String checked = Objects.requireNonNull(identity, "identity");
        if (checked.isBlank()) {
            throw new IllegalArgumentException("Account identity cannot be blank");
        }
        if (checked.length() <= USERNAME_CHARACTERS_PER_LINE) {
            return new UsernameLines(checked, "");
        }
        // Rounds the split up so the first line gets the extra character: an 11-character name
        // splits 6 + 5, while a 10-character name stays whole.
        int split = (checked.length() + 1) / 2;
        return new UsernameLines(checked.substring(0, split), checked.substring(split));
    }

    static UiStyle statusLightStyle(boolean connected, long elapsedMillis) {
        return new UiStyle(connected ? COLOR_ACCENT : COLOR_OFFLINE, null, null, null, true,
                statusPulseAlpha(connected, elapsedMillis));
    }

    static CardGeometry cardGeometry(int guiWidth, int guiHeight, ViewModel model) {
        if (guiWidth <= 0 || guiHeight <= 0) {
            throw new IllegalArgumentException("Account GUI dimensions must be positive");
        }
        ViewModel checked = Objects.requireNonNull(model, "model");
        // Keeps a 12-pixel margin on each side. The width is 38% of the GUI clamped to [240, 420],
        // both capped by the available width: 1000 gives 380, 1200 gives 420, and 200 gives 176.
        double availableWidth = Math.max(1.0, guiWidth - 24.0);
        // At a GUI width of 56 or less the width falls to 32 or below, which cardContentGeometry
        // rejects.
        double minimumWidth = Math.min(240.0, availableWidth);
        double maximumWidth = Math.min(420.0, availableWidth);
        double cardWidth = Math.max(minimumWidth, Math.min(maximumWidth, guiWidth * 0.38));
        double targetHeight = cardContentGeometry(cardWidth, checked).requiredHeight();
        // The height is the content's required height, capped by the GUI height minus the same
        // 24-pixel margin.
        double cardHeight = Math.min(targetHeight, Math.max(1.0, guiHeight - 24.0));
        return new CardGeometry((guiWidth - cardWidth) * 0.5, (guiHeight - cardHeight) * 0.5, cardWidth, cardHeight);
    }

    static CardContentGeometry cardContentGeometry(double cardWidth, ViewModel model) {
        if (!Double.isFinite(cardWidth) || cardWidth <= CARD_PADDING * 2.0) {
            throw new IllegalArgumentException("Account card width must contain its padding");
        }
        ViewModel checked = Objects.requireNonNull(model, "model");
        // The status block is right-aligned inside the padding: on a 380-wide card it starts at x
        // 260, and the username gets 380 - 32 - 42 - 10 = 296.
        double innerWidth = cardWidth - CARD_PADDING * 2.0;
        double statusX = cardWidth - CARD_PADDING - STATUS_WIDTH;
        double statusY = CARD_PADDING;
        double identityY = statusY + STATUS_HEIGHT + CARD_VERTICAL_GAP;
        double usernameWidth = innerWidth - AVATAR_SIZE - IDENTITY_GAP;

        // Walks a vertical cursor down the optional rows, adding the gap only before rows that
        // exist. With both rows: identity at 40, detail at 90, action at 124, required height 164;
        // with neither, 98.
        double cursor = identityY + AVATAR_SIZE;
        // NaN marks an absent row; consumers such as actionBottom then also yield NaN.
        double detailY = Double.NaN;
        if (!checked.detail().isBlank()) {
            detailY = cursor + CARD_VERTICAL_GAP;
            cursor = detailY + 26.0;
        }
        double actionY = Double.NaN;
        if (checked.action() != AccountAction.NONE) {
            actionY = cursor + CARD_VERTICAL_GAP;
            cursor = actionY + ACTION_HEIGHT;
        }
        return new CardContentGeometry(statusX, statusY, STATUS_WIDTH, STATUS_HEIGHT, identityY, usernameWidth,
                detailY, actionY, ACTION_HEIGHT, cursor + CARD_PADDING);
    }

    static FabricUiImageBinding playerHeadBinding(class_2960 textureId) {
        // Samples the texture at its 64x64 pixel size, matching the texture size given to the face
        // UV regions.
        return FabricUiImageBinding.pixelPerfect(textureId, 64, 64);
    }

    /**
     * An inactive button falls back to the card fill, border outline and secondary text; hover
     * colouring applies only while active.
     */
    static ActionPaint actionPaint(boolean active, boolean highlighted) {
        return new ActionPaint(
                active ? highlighted ? ACTION_HOVER_ARGB : ACTION_ARGB : CARD_ARGB,
                active ? ACCENT_ARGB : BORDER_ARGB,
                active ? PRIMARY_ARGB : SECONDARY_ARGB);
    }

    static UiTheme accountTheme() {
        // Only the listed tokens exist in this theme; radius, stroke and typography are copied
        // from the development dark theme so they match the rest of the editor.
        UiTheme base = UiThemes.developmentDark();
        return UiTheme.builder()
                .color("color.background", rgba(PAGE_ARGB))
                .color("color.surface", rgba(CARD_ARGB))
                .color("color.surface.raised", rgba(CARD_ARGB))
                .color("color.accent", rgba(ACCENT_ARGB))
                .color("color.text", rgba(PRIMARY_ARGB))
                .color("color.text.muted", rgba(SECONDARY_ARGB))
                .color("color.outline", rgba(BORDER_ARGB))
                .color(COLOR_CARD, rgba(CARD_ARGB))
                .color(COLOR_BORDER, rgba(BORDER_ARGB))
                .color(COLOR_PRIMARY, rgba(PRIMARY_ARGB))
                .color(COLOR_SECONDARY, rgba(SECONDARY_ARGB))
                .color(COLOR_ACTION, rgba(ACTION_ARGB))
                .color(COLOR_ACTION_HOVER, rgba(ACTION_HOVER_ARGB))
                .color(COLOR_ACCENT, rgba(ACCENT_ARGB))
                .color(COLOR_OFFLINE, rgba(SECONDARY_ARGB))
                .metric("metric.radius.small", base.metric("metric.radius.small"))
                .metric("metric.radius.medium", base.metric("metric.radius.medium"))
                .metric("metric.stroke.hairline", base.metric("metric.stroke.hairline"))
                .typography("typography.body", base.typography("typography.body"))
                .typography("typography.label", base.typography("typography.label"))
                .build();
    }

    private static ColorRgba rgba(int argb) {
        // Unpacks ARGB into the red, green, blue, alpha order ColorRgba takes; shifts bind tighter
        // than the mask, so each term is one byte.
        return new ColorRgba(argb >>> 16 & 0xFF, argb >>> 8 & 0xFF, argb & 0xFF, argb >>> 24 & 0xFF);
    }

    private static UiNode text(String path, String value, double height, UiStyle style) {
        return UiComponents.text(id(path), value, LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(-1.0, height)
                .build(), style);
    }

    private static UiStyle textStyle(String color) {
        // A text style with no fill, so text draws directly over the card.
        return new UiStyle(null, color, "typography.body", null, null, false, 1.0);
    }

    private static void place(class_339 widget, UiRect bounds) {
        if (widget == null) {
            return;
        }
        if (bounds == null) {
            widget.field_22764 = false;
            return;
        }
        // Bounds are rounded to whole pixels and width and height kept at least 1, so for example
        // a 0.4-wide slot still yields a 1-pixel widget.
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        // The widget is also registered with the menu runtime against the same floating bounds.
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    private static Identifier id(String path) {
        return Identifier.of("sybevex", path);
    }

    /**
     * Labels are shown verbatim on the button; RETRY and RETRY_WEB_ACCESS share the text "Retry"
     * but trigger different calls in perform.
     */
    enum AccountAction {
        MANAGE_ON_WEB("Manage on Web ↗"),
        LINK_WEB_ACCESS("Link Web Access ↗"),
        RETRY_WEB_ACCESS("Retry"),
        COPY_LINK("Copy Link"),
        RETRY("Retry"),
        NONE("");

        private final String label;

        AccountAction(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    record ViewModel(String identity, boolean connected, boolean hasWebAccess,
                     AccountAction action, String detail) {
        /**
         * Nulls and a blank identity are rejected here, so username rendering and usernameLines
         * can rely on a non-blank name.
         */
        ViewModel {
            identity = Objects.requireNonNull(identity, "identity");
            action = Objects.requireNonNull(action, "action");
            detail = Objects.requireNonNull(detail, "detail");
            if (identity.isBlank()) {
                throw new IllegalArgumentException("Account identity cannot be blank");
            }
        }
    }

    record CardGeometry(double x, double y, double width, double height) {
        /**
         * Rejects NaN, infinities, negative origins and empty sizes, which catches a card wider or
         * taller than the GUI.
         */
        CardGeometry {
            if (!Double.isFinite(x) || !Double.isFinite(y)
                    || !Double.isFinite(width) || !Double.isFinite(height)
                    || x < 0.0 || y < 0.0 || width <= 0.0 || height <= 0.0) {
                throw new IllegalArgumentException("Account card geometry must be positive");
            }
        }
    }

    record CardContentGeometry(double statusX, double statusY, double statusWidth, double statusHeight,
                               double identityY, double usernameWidth, double detailY, double actionY,
                               double actionHeight, double requiredHeight) {
        double statusRight() {
            return statusX + statusWidth;
        }

        double statusTextWidth() {
            return statusWidth - 7.0 - 4.0;
        }

        double actionBottom() {
            return actionY + actionHeight;
        }
    }

    /**
     * The second line is empty for names that fit on one line; complete rejoins the two halves.
     */
    record UsernameLines(String first, String second) {
        UsernameLines {
            first = Objects.requireNonNull(first, "first");
            second = Objects.requireNonNull(second, "second");
            if (first.isBlank()) {
                throw new IllegalArgumentException("Username first line cannot be blank");
            }
        }

        String complete() {
            return first + second;
        }
    }

    record ActionPaint(int fillArgb, int outlineArgb, int textArgb) {
    }

    /**
     * A vanilla button that paints itself with the account colours instead of the default texture,
     * so it can sit over the retained action slot.
     */
    private static final class AccountActionButton extends class_4185 {
        private final class_327 font;

        private AccountActionButton(int x, int y, int width, int height, class_327 font,
                                    class_2561 message, class_4241 onPress) {
            super(x, y, width, height, Objects.requireNonNull(message, "message"),
                    Objects.requireNonNull(onPress, "onPress"), field_40754);
            this.font = Objects.requireNonNull(font, "font");
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
            // Hover counts only while the button is active, matching the rule in actionPaint.
            ActionPaint paint = actionPaint(field_22763, field_22763 && method_25367());
            int outline = applyOpacity(paint.outlineArgb(), field_22765);
            int fill = applyOpacity(paint.fillArgb(), field_22765);
            // The outline fills the whole rectangle, then the fill is drawn one pixel inside;
            // buttons 2 pixels or smaller in either direction show only the outline colour.
            graphics.method_25294(method_46426(), method_46427(), method_55442(),
                    method_46427() + method_25364(), outline);
            if (method_25368() > 2 && method_25364() > 2) {
                graphics.method_25294(method_46426() + 1, method_46427() + 1, method_55442() - 1,
                        method_46427() + method_25364() - 1, fill);
            }
            // Text is centered horizontally, and vertically by (height - font height) / 2, clamped
            // at 0 so a short button keeps its text at the top edge.
            graphics.method_27534(font, method_25369(), method_46426() + method_25368() / 2,
                    method_46427() + Math.max(0, (method_25364() - font.field_2000) / 2),
                    applyOpacity(paint.textArgb(), field_22765));
        }

        private static int applyOpacity(int argb, float opacity) {
            // Scales only the alpha byte and keeps the colour bits: an opaque colour at opacity
            // 0.5 gets alpha round(127.5) = 128.
            int alpha = Math.max(0, Math.min(255, Math.round((argb >>> 24 & 0xFF) * opacity)));
            return argb & 0xFFFFFF | alpha << 24;
        }
    }
}
