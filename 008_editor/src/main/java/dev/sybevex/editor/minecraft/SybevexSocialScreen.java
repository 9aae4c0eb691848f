package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageBinding;
import dev.sybevex.editor.minecraft.ui.FabricUiPreviewDelegate;
import dev.sybevex.editor.minecraft.ui.FabricUiTheme;
import dev.sybevex.ui.api.UiImageFit;
import dev.sybevex.ui.api.UiImageMask;
import dev.sybevex.ui.api.UiImageRegion;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.api.UiUvRect;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * A social drawer drawn over a host screen. At most one drawer is attached per host, tracked by
 * identity in ATTACHED. The static allow hooks return true when the host should still handle the
 * input.
 */
public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Tracks the hovered value and restarts its marquee only when that value changes.
     */
    static final class ActivityScroll {
        private String key;
        private long startedNanos;

        void hover(String nextKey, long nowNanos) {
            // Hovering the same value again, including null, keeps the marquee's start time
            // unchanged.
            if (!Objects.equals(key, nextKey)) {
                key = nextKey;
                startedNanos = nowNanos;
            }
        }

        /**
         * Elapsed time is clamped at zero and converted to milliseconds. For example,
         * 2,500,000,000 ns gives 2,500 ms. With no hovered value the offset is always 0.
         */
        double offset(int textWidth, int availableWidth, long nowNanos) {
            return key == null
                    ? 0.0
                    : SybevexSettingsScreen.marqueeOffset(
                            textWidth,
                            availableWidth,
                            Math.max(0L, nowNanos - startedNanos) / 1_000_000L);
        }
    }

    private enum LayoutInteraction {
        NONE,
        MOVE,
        RESIZE,
        DIVIDER
    }

    private record PreviewPlacement(
            SybevexSocialRuntime.Friend friend,
            SybevexSocialWorkspaceLayout.FriendRow row,
            SybevexSocialWorkspaceLayout.PreviewCard card,
            boolean viewer
    ) {}

    private record ProfileDescriptionAction(String userId, int left, int top, int right, int bottom) {
        boolean contains(String activeUserId, double x, double y) {
            // Hit tests are half-open, with left and top inclusive and right and bottom exclusive.
            // An action recorded for another user never matches.
            return Objects.equals(userId, activeUserId)
                    && x >= left && x < right && y >= top && y < bottom;
        }
    }

    private record ActivityJoinAction(String userId, int left, int top, int right, int bottom) {
        boolean contains(String activeUserId, double x, double y) {
            return Objects.equals(userId, activeUserId)
                    && x >= left && x < right && y >= top && y < bottom;
        }
    }

    private record HostButtonPlacement(SybevexMenuButton button, int originalX) {}

    private static final int BORDER = 0xFF8E62C7;
    private static final int DIVIDER = 0x80404750;
    private static final int TEXT = 0xFFF4F4F5;
    private static final int MUTED = 0xFFA1A1AA;
    private static final int SUBTLE = 0xFF71717A;
    private static final int ACTIVE = 0xFF34D399;
    private static final int IDLE = 0xFFFBBF24;
    private static final int OFFLINE = 0xFF71717A;
    private static final int WHITE = 0xFFFFFFFF;
    private static final class_2960 SOCIAL_ICON = SybevexResourceIds.id("main_menu/group_2");
    private static final UiTheme SOCIAL_THEME = FabricUiTheme.defaultTheme();
    /**
     * These are the face (8,8) and hat overlay (40,8) regions of a 64x64 skin texture. Each is 8x8
     * pixels.
     */
    private static final UiImageRegion BASE_FACE_REGION =
            new UiImageRegion(UiUvRect.fromPixels(8, 8, 8, 8, 64, 64), UiImageFit.STRETCH, UiImageMask.ROUNDED_RECTANGLE);
    private static final UiImageRegion HAT_FACE_REGION =
            new UiImageRegion(UiUvRect.fromPixels(40, 8, 8, 8, 64, 64), UiImageFit.STRETCH, UiImageMask.ROUNDED_RECTANGLE);
    private static final int STATUS_DOT_SCREEN_SIZE = 7;
    private static final int MINI_PROFILE_STATUS_DOT_SIZE = 9;
    private static final int SKIN_TEXTURE_SIZE = 64;
    private static final int SKIN_FACE_SIZE = 8;
    private static final int HEADER_HEIGHT = 62;
    private static final int FOOTER_HEIGHT = 36;
    private static final int RAIL_HEADING_HEIGHT = 58;
    private static final int ROW_HEIGHT = 56;
    private static final int ROW_GAP = 4;
    private static final int ROW_RADIUS = 8;
    private static final int STATUS_ROW_HEIGHT = 24;
    private static final int STATUS_MENU_WIDTH = 118;
    private static final int PROFILE_BADGE_SIZE = 9;
    private static final int PROFILE_BADGE_GAP = 2;
    private static final int PROFILE_BADGE_LIMIT = 12;
    private static final int MINI_PROFILE_BADGE_SIZE = 11;
    private static final int MINI_PROFILE_BADGE_GAP = 3;
    private static final float MINI_PROFILE_NAME_SCALE = 1.2f;
    private static final int RESIZE_HITBOX = 6;
    private static final int DIVIDER_HITBOX = 5;
    /**
     * Refreshes every 15 s. A cached snapshot is reused for up to 30 s.
     */
    private static final long REFRESH_INTERVAL_NANOS = 15_000_000_000L;
    private static final long CACHE_MAXIMUM_AGE_NANOS = 30_000_000_000L;
    /**
     * Hover is held for 140 ms after the pointer leaves.
     */
    private static final long HOVER_GRACE_NANOS = 140_000_000L;
    private static final int RAIL_BACKGROUND = 0xFF101012;
    private static final int RAIL_RAISED = 0xF51A1D24;
    private static final int RAIL_OUTLINE = 0xFF232325;
    private static final int COMPACT_HEADER_DIVIDER = 0xFF252526;
    /**
     * This is a 24-bit RGB value without the alpha byte that the other colors carry.
     */
    private static final int DEFAULT_ACTIVITY_SERVER_RGB = 0x71717A;
    private static final class_2960 MISSING_SERVER_ICON =
            class_2960.method_60656("textures/misc/unknown_server.png");
    private static final int ACTIVITY_LIGHT_BORDER = 0xFFE4E4E7;
    private static final int ACTIVITY_LIGHT_SURFACE = 0xFFFAFAFA;
    private static final int ACTIVITY_LIGHT_TEXT = 0xFF18181B;
    private static final int ACTIVITY_LIGHT_MUTED = 0xFF52525B;
    private static final int ACTIVITY_LIGHT_DETAIL = 0xFF3F3F46;
    private static final boolean INITIAL_SIDEBAR_EXPANDED = true;
    private static final double INITIAL_SIDEBAR_REVEAL_PROGRESS = 0.0;
    private static final double INITIAL_SIDEBAR_EXPANSION_PROGRESS = 1.0;
    /** Social drawers attached to their host screens, keyed by host identity. */
    private static final Map<class_437, SybevexSocialScreen> ATTACHED = new IdentityHashMap<>();
    private final class_437 parent;
    private final Map<Identifier, FabricUiImageBinding> retainedImages =
            new LinkedHashMap<>();
    private final FabricUiHost retainedUi;
    private List<SybevexSocialRuntime.Friend> friends = List.of();
    private SybevexSocialRuntime.Profile viewer;
    private List<SybevexSocialRuntime.IncomingRequest> incomingRequests = List.of();
    private boolean addingFriends;
    private class_342 friendSearch;
    private List<SybevexSocialRuntime.Friend> rosterSource = List.of();
    private List<SybevexSocialRuntime.Friend> rosterFriends = List.of();
    private String rosterQuery = "";
    private String rosterServerAddress;
    private boolean sendingFriendRequest;
    private String pendingFriendRequestId;
    private class_342 friendUsername;
    private SybevexMenuButton sendFriendButton;
    private String selectedUserId;
    private String hoveredUserId;
    private final ActivityScroll activityScroll = new ActivityScroll();
    private String failure;
    private double scrollOffset;
    private final SybevexDrawerScroll listScroll = new SybevexDrawerScroll();
    private long refreshGeneration;
    private long nextRefreshNanos;
    private long snapshotCacheRevision = -1;
    private boolean loading;
    private String notice;
    private String pendingInviteUserId;
    private ActivityJoinAction activityJoinAction;
    private ProfileDescriptionAction profileDescriptionAction;
    private final SybevexStatusDot statusDots = new SybevexStatusDot(ACTIVE, IDLE, OFFLINE);
    private final SybevexRoundedGradientTextureCache roundedGradientTextures =
            new SybevexRoundedGradientTextureCache();
    private final SybevexCompactProfileSurfaceTextureCache compactProfileSurfaceTextures =
            new SybevexCompactProfileSurfaceTextureCache();
    private final SybevexCompactPresenceTextureAtlas compactPresenceTextureAtlas =
            new SybevexCompactPresenceTextureAtlas();
    private final SybevexCompactSkinPixelsSource compactSkinPixelsSource =
            new SybevexCompactSkinPixelsSource();
    private final SybevexCompactAvatarTextureCache compactAvatarTextureCache =
            new SybevexCompactAvatarTextureCache();
    private final SybevexServerIconTextureCache serverIconTextures =
            new SybevexServerIconTextureCache(class_310.method_1551());
    private SybevexSocialWorkspaceLayout.Layout workspaceLayout;
    private SybevexSocialWorkspaceLayout.Layout interactionStartLayout;
    private LayoutInteraction layoutInteraction = LayoutInteraction.NONE;
    private int activeResizeEdges;
    private double interactionStartMouseX;
    private double interactionStartMouseY;
    private boolean workspaceLayoutLoaded;
    private boolean workspaceLayoutDirty;
    private boolean sidebarExpanded = INITIAL_SIDEBAR_EXPANDED;
    private boolean statusMenuOpen;
    private String friendMenuUserId;
    private long friendMenuGeneration;
    private UiRect friendMenuBounds;
    private UiRect friendMenuAnchor;
    private boolean friendMenuKeyboard;
    private int friendMenuFocus;
    private String pendingRelationshipUserId;
    private long hoverLeaveDeadlineNanos;
    /**
     * Uses -1, the same off-screen position the drawer reports while closing.
     */
    private double lastMouseX = -1;
    private double lastMouseY = -1;
    private boolean attached;
    private boolean resourcesOpen;
    private boolean removed;
    private boolean pointerCaptured;
    private List<HostButtonPlacement> pinnedHostButtons = List.of();
    private double sidebarRevealProgress = INITIAL_SIDEBAR_REVEAL_PROGRESS;
    private double sidebarExpansionProgress = INITIAL_SIDEBAR_EXPANSION_PROGRESS;
    private long lastSidebarAnimationFrameNanos;
    private final long sidebarOpenedNanos = System.nanoTime();
    private final SybevexDrawerTransition drawerTransition = new SybevexDrawerTransition();
    private boolean activityPreview;

    /** Builds a screen for activity previews that is never attached to a host. */
    static SybevexSocialScreen activityPreview(class_437 parent, int width, int height) {
        SybevexSocialScreen screen = new SybevexSocialScreen(parent);
        // The preview screen is never put in ATTACHED, so none of the static host hooks reach it.
        screen.activityPreview = true;
        screen.method_25423(class_310.method_1551(), width, height);
        return screen;
    }

    private SybevexSocialScreen(class_437 parent) {
        super(class_2561.method_43470("Sybevex Social"));
        this.parent = parent;
        // Images are looked up in retainedImages at draw time, so bindings added to the map later
        // are still found.
        retainedUi = FabricUiHost.create(class_310.method_1551(), retainedImages::get, FabricUiPreviewDelegate.NO_OP);
    }

    public static void open(class_310 minecraft, class_437 parent) {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(parent, "parent");
        // Only attach to the screen that is currently shown.
        if (minecraft.field_1755 != parent) {
            return;
        }
        // If a notification drawer is attached, it closes first and calls open again once it is
        // done. This call then returns without attaching anything.
        if (SybevexNotificationScreen.closeForSwitch(parent, () -> open(minecraft, parent))) {
            return;
        }
        SybevexSocialScreen existing = attachmentFor(parent);
        // Opening while a drawer is already attached acts as a toggle and detaches it.
        if (existing != null) {
            existing.detach();
            return;
        }
        SybevexSocialScreen social = new SybevexSocialScreen(parent);
        // The drawer is registered and marked attached before initialization runs, because
        // attachmentFor ignores entries that are not attached. Hooks called during initialization
        // can therefore already find it.
        synchronized (ATTACHED) {
            ATTACHED.put(parent, social);
            social.attached = true;
        }
        try {
            social.method_49589();
            social.method_25423(class_310.method_1551(), parent.field_22789, parent.field_22790);
            social.relocateHostButtons();
        } catch (RuntimeException | Error failure) {
            social.detach();
            throw failure;
        }
    }

    public static boolean openRequests(class_310 minecraft, class_437 parent) {
        if (minecraft.field_1755 != parent) {
            return false;
        }
        if (SybevexNotificationScreen.closeForSwitch(parent, () -> openRequests(minecraft, parent))) {
            // True means the request is deferred until the notification drawer finishes closing.
            return true;
        }
        if (attachmentFor(parent) == null) {
            open(minecraft, parent);
        }
        SybevexSocialScreen social = attachmentFor(parent);
        if (social == null) {
            return false;
        }
        social.setAddingFriends(true);
        // Returns the resulting flag rather than true, so the caller learns whether the
        // add-friends view actually opened.
        return social.addingFriends;
    }

    /** Resizes the attachment to its host and repositions the host's buttons. */
    public static void hostInitialized(class_437 host) {
        SybevexSocialScreen social = attachmentFor(host);
        if (social == null) {
            return;
        }
        // Resizes only when the host's size differs from the drawer's, but host buttons are
        // repositioned every time.
        if (social.field_22789 != host.field_22789 || social.field_22790 != host.field_22790) {
            social.method_25410(class_310.method_1551(), host.field_22789, host.field_22790);
        }
        social.relocateHostButtons();
    }

    /** Renders the attached drawer on a new stratum above the host. */
    public static void extractAttached(
            class_437 host,
            class_332 graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social == null) {
            return;
        }
        // While closing, the mouse is reported as -1,-1, so nothing in the drawer highlights or
        // becomes hovered during the transition.
        if (social.drawerTransition.closing()) {
            mouseX = -1;
            mouseY = -1;
        }
        social.lastMouseX = mouseX;
        social.lastMouseY = mouseY;
        social.updateHoveredFriend(mouseX, mouseY);
        // A new stratum is started before rendering so that the drawer draws above everything the
        // host has drawn.
        NativeGui.nextStratum(graphics);
        social.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /** Prepares attached notifications and advances the rail animation for this frame. */
    public static void prepareAttached(class_437 host) {
        SybevexNotificationScreen.prepareAttached(host);
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social != null) {
            social.updateSocialRailAnimation(System.nanoTime());
        }
    }

    /** Starts the drawer's closing transition, handing it the action to run next. */
    static boolean closeForSwitch(class_437 host, Runnable next) {
        SybevexSocialScreen social = attachmentFor(host);
        if (social == null) {
            return false;
        }
        // Menus, hover and selection are cleared as the close starts, so none of them stay
        // interactive while the drawer animates out.
        social.drawerTransition.close(System.nanoTime(), social.sidebarOpenedNanos, next);
        social.closeFriendMenu();
        social.statusMenuOpen = false;
        social.hoveredUserId = null;
        social.selectedUserId = null;
        return true;
    }

    static int attachedRailWidth(class_437 host) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social == null) {
            return 0;
        }
        SybevexSocialWorkspaceLayout.Sidebar sidebar = social.sidebarLayout();
        // The visible rail width runs from the sidebar's left edge to the screen's right edge,
        // less the current slide offset. It is clamped at zero once the rail slides fully off. For
        // example, a width of 480, a left of 300 and an offset of 50 give 130.
        return Math.max(0, social.field_22789 - sidebar.left() - social.sidebarSlideOffset(sidebar));
    }

    static SybevexSocialWorkspaceLayout.PreviewCard attachedPreviewCard(class_437 host) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        PreviewPlacement preview = social == null ? null : social.previewPlacement();
        return preview == null ? null : preview.card();
    }

    /** Ticks the attached drawer along with its host. */
    public static void tickAttached(class_437 host) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social != null) {
            social.method_25393();
        }
    }

    /** Detaches the drawer from a host that is being removed. */
    public static void removeAttached(class_437 host) {
        SybevexSocialScreen social = attachmentFor(host);
        if (social != null) {
            social.detach();
        }
    }

    public static boolean allowMouseClick(class_437 host, NativeInput.MouseButtonEvent event) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social == null) {
            return true;
        }
        // Clicks on pinned host buttons go to the host unless one of the drawer's menus is open.
        if (!social.statusMenuOpen
                && social.friendMenuUserId == null
                && social.insidePinnedHostButton(event.x(), event.y())) {
            return true;
        }
        boolean consumed = NativeInput.mouseClicked(social, event, false);
        // Capture is set only if the drawer is still attached, because the click itself may have
        // detached it. Once captured, drags and the release go only to the drawer.
        if (consumed && social.attached) {
            social.pointerCaptured = true;
        }
        return passesMouseToHost(true, consumed);
    }

    public static boolean allowMouseDrag(
            class_437 host,
            NativeInput.MouseButtonEvent event,
            double deltaX,
            double deltaY
    ) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social != null && social.pointerCaptured) {
            NativeInput.mouseDragged(social, event, deltaX, deltaY);
            return false;
        }
        return true;
    }

    public static boolean allowMouseRelease(class_437 host, NativeInput.MouseButtonEvent event) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social != null && social.pointerCaptured) {
            // The finally block clears the capture even if the release handler throws. Otherwise
            // later drags would keep going to the drawer.
            try {
                NativeInput.mouseReleased(social, event);
            } finally {
                social.pointerCaptured = false;
            }
            return false;
        }
        return true;
    }

    public static boolean allowMouseScroll(
            class_437 host,
            double mouseX,
            double mouseY,
            double scrollDeltaX,
            double scrollDeltaY
    ) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social == null) {
            return true;
        }
        // Scrolling checks only the status menu, not the friend menu, before passing through to
        // pinned host buttons.
        if (!social.statusMenuOpen && social.insidePinnedHostButton(mouseX, mouseY)) {
            return true;
        }
        return passesMouseToHost(true, social.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY));
    }

    /**
     * Returns true when the host should also receive the event. It is false only when the drawer
     * is attached and consumed the event.
     */
    static boolean passesMouseToHost(boolean socialAttached, boolean socialConsumed) {
        return !socialAttached || !socialConsumed;
    }

    static boolean hasAttachedTextInput(class_437 host) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        return social != null
                && !social.drawerTransition.closing()
                && SybevexTextInput.hasFocusedTextInput(social);
    }

    public static boolean allowKeyPress(class_437 host, NativeInput.KeyEvent event) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social == null) {
            return true;
        }
        // While a friend menu is open the drawer takes every key, Escape included, so the menu
        // handles its own keyboard navigation.
        if (social.friendMenuUserId != null) {
            NativeInput.keyPressed(social, event);
            return false;
        }
        if (!event.isEscape()) {
            // Other keys pass to the host unless the drawer is adding friends or the search field
            // has focus.
            if (!social.addingFriends && !social.searchFocused()) {
                return true;
            }
            NativeInput.keyPressed(social, event);
            return false;
        }
        // Escape closes one layer per press: first the add-friends view, then the status menu, and
        // only then the drawer itself.
        if (social.addingFriends) {
            social.setAddingFriends(false);
        } else if (social.statusMenuOpen) {
            social.statusMenuOpen = false;
        } else {
            social.method_25419();
        }
        return false;
    }

    public static boolean allowCharType(class_437 host, NativeInput.CharacterEvent event) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        // Typed characters go to the drawer only while adding friends or searching.
        if (social != null && (social.addingFriends || social.searchFocused())) {
            NativeInput.charTyped(social, event);
            return false;
        }
        return true;
    }

    private static SybevexSocialScreen attachmentFor(class_437 host) {
        if (host == null) {
            return null;
        }
        synchronized (ATTACHED) {
            SybevexSocialScreen social = ATTACHED.get(host);
            // Entries that are detached or removed count as absent, so callers never act on a
            // stale drawer. A null host always yields null.
            return social != null && social.attached && !social.removed ? social : null;
        }
    }

    /** Returns the attachment only while its host is shown or rendered as a settings parent. */
    private static SybevexSocialScreen activeAttachmentFor(class_437 host) {
        SybevexSocialScreen social = attachmentFor(host);
        return social != null
                && (social.field_22787.field_1755 == host
                        || SettingsOverlayLifecycle.isRenderingParent(host))
                ? social
                : null;
    }

    @Override
    public void method_49589() {
        // Calls after the first are ignored, so the UI host is opened at most once. The flag is
        // set only after both opens succeed.
        if (resourcesOpen) {
            return;
        }
        super.method_49589();
        retainedUi.open();
        resourcesOpen = true;
    }

    @Override
    protected void method_25426() {
        if (activityPreview) {
            // The activity preview builds no widgets and loads no data.
            return;
        }
        // Initialization can run again, for example on resize. The typed text is read from the old
        // field before it is replaced, so drafts survive.
        String searchDraft = friendSearch == null ? "" : friendSearch.method_1882();
        friendSearch = method_37063(new class_342(
                field_22793,
                0,
                0,
                100,
                18,
                class_2561.method_43470("Search friends")));
        // Search is limited to 128 characters, and the username field to 16, the maximum length of
        // a Minecraft username.
        friendSearch.method_1880(128);
        friendSearch.method_47404(class_2561.method_43470("Search friends"));
        friendSearch.method_1852(searchDraft);
        friendSearch.method_1863(value -> {
            // Changing the search text resets the list scroll and clears any open preview, since
            // the filtered rows shift.
            resetListScroll();
            clearPreview();
        });
        String draft = friendUsername == null ? "" : friendUsername.method_1882();
        friendUsername = method_37063(new class_342(
                field_22793,
                0,
                0,
                100,
                18,
                class_2561.method_43470("Enter username")));
        friendUsername.method_1880(16);
        friendUsername.method_47404(class_2561.method_43470("Enter username"));
        friendUsername.method_1852(draft);
        sendFriendButton = method_37063(new SybevexMenuButton(
                0,
                0,
                18,
                18,
                class_2561.method_43470("+"),
                SybevexMenuTextures.icon("plus"),
                "+",
                ignored -> sendFriendRequest(),
                "Send friend request").textureSkin().animatedUnderline());
        layoutFriendRequestInput(sidebarLayout());
        // A cached snapshot is applied when one is usable; otherwise a network refresh starts.
        if (!applyLatestCachedSnapshot(System.nanoTime())) {
            refresh();
        }
    }
}
