package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.BlitRenderState;
import dev.sybevex.editor.minecraft.compat.GuiGraphicsAccessor;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;
import dev.sybevex.editor.minecraft.compat.NativeTextureSampling;
import dev.sybevex.editor.minecraft.compat.TextureSetup;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageBinding;
import dev.sybevex.editor.minecraft.ui.FabricUiPreviewDelegate;
import dev.sybevex.editor.minecraft.ui.FabricUiTheme;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.ColorRgba;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.PresencePresentation;
import dev.sybevex.ui.api.PresenceState;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiEditorStyles;
import dev.sybevex.ui.api.UiImageFit;
import dev.sybevex.ui.api.UiImageMask;
import dev.sybevex.ui.api.UiImageRegion;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.api.UiUvRect;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import net.minecraft.class_1044;
import net.minecraft.class_1068;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_8685;

/**
 * While attached, this screen is never made the current screen: open() only runs method_49589 and
 * method_25423 on it. Every later frame, tick and input event reaches it through the static host
 * hooks below. activeAttachmentFor then confirms that the host is still the current screen, or
 * that it is being drawn as a settings parent.
 */
public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Tracks the hovered value and restarts its marquee only when that value changes.
     */
    static final class ActivityScroll {
        /**
         * The value whose marquee is running. Null means nothing is hovered, and offset then
         * returns 0 whatever the widths are.
         */
        private String key;
        /**
         * The System.nanoTime reading taken when the current key was first seen; elapsed marquee
         * time is measured from here.
         */
        private long startedNanos;

        /**
         * Call this on every frame with the current hover key. Repeating the same key, including
         * null after null because Objects.equals is used, leaves the start time alone. For
         * example, hovering "a" at 1 s and again at 2 s keeps the start at 1 s, so the scroll
         * keeps running instead of jumping back to its start.
         */
        void hover(String nextKey, long nowNanos) {
            if (!Objects.equals(key, nextKey)) {
                key = nextKey;
                startedNanos = nowNanos;
            }
        }

        /**
         * The elapsed time is converted to whole milliseconds before it is passed on, and it is
         * clamped at zero in case the clock reading goes backwards. For example, a start of
         * 1_000_000_000 ns and a now of 1_250_000_000 ns hands 250 ms to
         * SybevexSettingsScreen.marqueeOffset.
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

    /**
     * Names the workspace gesture in progress. beginLayoutInteraction sets it, and
     * renderWorkspaceHandles reads MOVE, DIVIDER and RESIZE to keep the matching handle
     * highlighted while the pointer is held.
     */
    private enum LayoutInteraction {
        NONE,
        MOVE,
        RESIZE,
        DIVIDER
    }

    /**
     * Result of previewPlacement. It holds the friend shown, the row the card is anchored to (for
     * the viewer, a row spanning the whole profile header with index -1), the final card bounds
     * after editor adjustments, and whether the card shows the viewer's own profile.
     */
    private record PreviewPlacement(
            SybevexSocialRuntime.Friend friend,
            SybevexSocialWorkspaceLayout.FriendRow row,
            SybevexSocialWorkspaceLayout.PreviewCard card,
            boolean viewer
    ) {}

    /**
     * Hit area recorded while the viewer's own card is drawn. contains matches only when the
     * active preview user equals userId, so an area left over from a different preview cannot
     * fire. The bounds are half-open: right and bottom are excluded.
     */
    private record ProfileDescriptionAction(String userId, int left, int top, int right, int bottom) {
        boolean contains(String activeUserId, double x, double y) {
            return Objects.equals(userId, activeUserId)
                    && x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * Join-button hit area written by renderMiniActivity. Like the description action, it only
     * counts while the same user is previewed, and its right and bottom edges are exclusive.
     */
    private record ActivityJoinAction(String userId, int left, int top, int right, int bottom) {
        boolean contains(String activeUserId, double x, double y) {
            return Objects.equals(userId, activeUserId)
                    && x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * A host button moved left while the rail is open, together with the x it had before the move.
     * restoreHostButtons puts that x back.
     */
    private record HostButtonPlacement(SybevexMenuButton button, int originalX) {}

    /**
     * ARGB palette. BORDER, TEXT and SUBTLE are used by drawRequestAction. ACTIVE, IDLE and
     * OFFLINE are passed to statusDots in that order, which is the cell order statusDotUv relies
     * on.
     */
    private static final int BORDER = 0xFF8E62C7;
    private static final int DIVIDER = 0x80404750;
    private static final int TEXT = 0xFFF4F4F5;
    private static final int MUTED = 0xFFA1A1AA;
    private static final int SUBTLE = 0xFF71717A;
    private static final int ACTIVE = 0xFF34D399;
    private static final int IDLE = 0xFFFBBF24;
    /**
     * OFFLINE has the same value as SUBTLE. presenceColor returns OFFLINE for offline users, and
     * statusDotUv maps that value to atlas cell 2.
     */
    private static final int OFFLINE = 0xFF71717A;
    private static final int WHITE = 0xFFFFFFFF;
    private static final class_2960 SOCIAL_ICON = SybevexResourceIds.id("main_menu/group_2");
    /**
     * One shared theme for every retained UI render in this screen, except avatars, which build
     * their own theme per call.
     */
    private static final UiTheme SOCIAL_THEME = FabricUiTheme.defaultTheme();
    /**
     * Picks the 8x8 block at pixel (8,8) of a 64x64 skin texture, stretched into a rounded
     * rectangle; HAT_FACE_REGION below takes the block at (40,8). Both are drawn over each other
     * in renderRetainedAvatar.
     */
    private static final UiImageRegion BASE_FACE_REGION =
            new UiImageRegion(UiUvRect.fromPixels(8, 8, 8, 8, 64, 64), UiImageFit.STRETCH, UiImageMask.ROUNDED_RECTANGLE);
    private static final UiImageRegion HAT_FACE_REGION =
            new UiImageRegion(UiUvRect.fromPixels(40, 8, 8, 8, 64, 64), UiImageFit.STRETCH, UiImageMask.ROUNDED_RECTANGLE);
    /**
     * Default size passed by the four-argument statusDot. The mini profile card passes
     * MINI_PROFILE_STATUS_DOT_SIZE instead.
     */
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
     * Back-off after a failed refresh: tick will not try again until 15 s after the failure,
     * unless a fresh cached snapshot arrives first.
     */
    private static final long REFRESH_INTERVAL_NANOS = 15_000_000_000L;
    /**
     * A cached snapshot counts as fresh for 30 s after it was received. Applying it also schedules
     * the next refresh for receipt time plus this age.
     */
    private static final long CACHE_MAXIMUM_AGE_NANOS = 30_000_000_000L;
    private static final long HOVER_GRACE_NANOS = 140_000_000L;
    private static final int RAIL_BACKGROUND = 0xFF101012;
    private static final int RAIL_RAISED = 0xF51A1D24;
    private static final int RAIL_OUTLINE = 0xFF232325;
    private static final int COMPACT_HEADER_DIVIDER = 0xFF252526;
    private static final int DEFAULT_ACTIVITY_SERVER_RGB = 0x71717A;
    /**
     * Drawn in place of the server icon when a server activity has no icon available; the whole
     * 64x64 texture is scaled into the icon box.
     */
    private static final class_2960 MISSING_SERVER_ICON =
            class_2960.method_60656("textures/misc/unknown_server.png");
    /**
     * Palette for activity cards that have no server theme, or whose server theme has a LIGHT
     * tone.
     */
    private static final int ACTIVITY_LIGHT_BORDER = 0xFFE4E4E7;
    private static final int ACTIVITY_LIGHT_SURFACE = 0xFFFAFAFA;
    private static final int ACTIVITY_LIGHT_TEXT = 0xFF18181B;
    private static final int ACTIVITY_LIGHT_MUTED = 0xFF52525B;
    private static final int ACTIVITY_LIGHT_DETAIL = 0xFF3F3F46;
    /**
     * Starting rail state: expanded, reveal progress 0 so the rail slides in from nothing, and
     * expansion progress 1 so it opens at full width. initialRailMotionState returns the same
     * three values.
     */
    private static final boolean INITIAL_SIDEBAR_EXPANDED = true;
    private static final double INITIAL_SIDEBAR_REVEAL_PROGRESS = 0.0;
    private static final double INITIAL_SIDEBAR_EXPANSION_PROGRESS = 1.0;
    /** Social drawers attached to their host screens, keyed by host identity. */
    private static final Map<class_437, SybevexSocialScreen> ATTACHED = new IdentityHashMap<>();
    /**
     * The host this drawer overlays. It owns the pinned buttons, supplies the isPauseScreen
     * answer, and is where a join returns when no world is loaded.
     */
    private final class_437 parent;
    /**
     * Image bindings by id. The map is cleared at the start of each frame and refilled by
     * renderRetainedAvatar before each retained render, because retainedUi resolves images through
     * retainedImages::get.
     */
    private final Map<Identifier, FabricUiImageBinding> retainedImages =
            new LinkedHashMap<>();
    private final FabricUiHost retainedUi;
    /**
     * Replaced as a whole list and never changed in place. roster() compares it by identity to
     * know when its cached filter result is stale.
     */
    private List<SybevexSocialRuntime.Friend> friends = List.of();
    /**
     * Null until the first snapshot arrives, and again when the cache reports no snapshot. Many
     * actions refuse to run while it is null.
     */
    private SybevexSocialRuntime.Profile viewer;
    private List<SybevexSocialRuntime.IncomingRequest> incomingRequests = List.of();
    /**
     * Requests mode. It hides the roster and the search field, shows the username field and send
     * button, and forces the rail to expand.
     */
    private boolean addingFriends;
    /**
     * Rebuilt in method_25426, which copies the old text into the new widget so a search survives
     * re-initialisation.
     */
    private class_342 friendSearch;
    /**
     * Memo for roster(): the friends list, query and server address used last time, and the
     * filtered, server-adjusted result.
     */
    private List<SybevexSocialRuntime.Friend> rosterSource = List.of();
    private List<SybevexSocialRuntime.Friend> rosterFriends = List.of();
    private String rosterQuery = "";
    private String rosterServerAddress;
    /**
     * Single-flight guard for sendFriendRequest. While it is set, the username field and send
     * button are disabled.
     */
    private boolean sendingFriendRequest;
    /**
     * Friendship id of the request being accepted or declined. While it is set, every accept and
     * decline button is disabled and that row reads "Updating...".
     */
    private String pendingFriendRequestId;
    private class_342 friendUsername;
    private SybevexMenuButton sendFriendButton;
    /**
     * Pinned preview, set by clicks. hoveredUserId is the transient one, and whenever it is
     * non-null it takes precedence in previewUserId.
     */
    private String selectedUserId;
    private String hoveredUserId;
    private final ActivityScroll activityScroll = new ActivityScroll();
    /**
     * Error text for the footer. It outranks notice and is hidden while offline.
     */
    private String failure;
    /**
     * The animated offset last read from listScroll. Row positions and snap stops are computed
     * from it.
     */
    private double scrollOffset;
    private final SybevexDrawerScroll listScroll = new SybevexDrawerScroll();
    /**
     * Incremented by each refresh and on removal. A completion runs only if the number it captured
     * is still current.
     */
    private long refreshGeneration;
    /**
     * nanoTime after which tick may start a refresh. 0 means a refresh is due immediately.
     */
    private long nextRefreshNanos;
    /**
     * Starts at -1, so the first applyLatestCachedSnapshot applies whatever the cache holds unless
     * the cache also reports -1.
     */
    private long snapshotCacheRevision = -1;
    private boolean loading;
    private String notice;
    /**
     * Friend id of the server invite or private invite request in flight. Both share this slot, so
     * only one can run at a time.
     */
    private String pendingInviteUserId;
    /**
     * Hit areas rebuilt on every frame. They are reset to null at the start of the render and only
     * set again when the button or description is drawn.
     */
    private ActivityJoinAction activityJoinAction;
    private ProfileDescriptionAction profileDescriptionAction;
    /**
     * Built with the three state colours in the order statusDotUv assumes. It is closed during
     * removal.
     */
    private final SybevexStatusDot statusDots = new SybevexStatusDot(ACTIVE, IDLE, OFFLINE);
    /**
     * Texture caches bracketed by beginFrame and endFrame in the render (the server icon cache is
     * ticked instead). All of them are cleared or closed in method_25432.
     */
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
    /**
     * Persisted workspace layout. It is loaded at most once, through workspaceLayoutLoaded, and
     * written back on removal only while workspaceLayoutDirty is set.
     */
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
    /**
     * Non-null while the friend actions menu is open; most input then goes to the menu.
     * friendMenuGeneration records the session generation when the menu opened, so every entry
     * turns disabled once the session changes.
     */
    private String friendMenuUserId;
    private long friendMenuGeneration;
    private UiRect friendMenuBounds;
    /**
     * Where the menu was opened. The render passes it through the editor region and places the
     * menu again from it on every frame, which overwrites friendMenuBounds.
     */
    private UiRect friendMenuAnchor;
    /**
     * True after a key press. Hover highlighting is then ignored until the mouse moves, so only
     * the focused row is highlighted.
     */
    private boolean friendMenuKeyboard;
    private int friendMenuFocus;
    /**
     * User whose favourite, unfriend or block change is in flight. While it is set, every menu
     * action except the profile entry is disabled.
     */
    private String pendingRelationshipUserId;
    /**
     * When the hover preview should be dropped after the pointer left; 0 means no drop is pending.
     * tick acts on it once it has passed.
     */
    private long hoverLeaveDeadlineNanos;
    /**
     * Last pointer position, -1 when unknown. Render helpers use it for hover state and tooltips.
     */
    private double lastMouseX = -1;
    private double lastMouseY = -1;
    /**
     * attached and removed gate attachmentFor. resourcesOpen makes method_49589 and closing
     * retainedUi happen only once. pointerCaptured sends drags and releases here after this screen
     * consumed the press.
     */
    private boolean attached;
    private boolean resourcesOpen;
    private boolean removed;
    private boolean pointerCaptured;
    /**
     * Buttons shifted left so they stay visible beside the rail. Always replaced as a whole,
     * immutable list.
     */
    private List<HostButtonPlacement> pinnedHostButtons = List.of();
    /**
     * Reveal comes from drawerTransition. Expansion eases toward 0 or 1 in
     * updateSocialRailAnimation.
     */
    private double sidebarRevealProgress = INITIAL_SIDEBAR_REVEAL_PROGRESS;
    private double sidebarExpansionProgress = INITIAL_SIDEBAR_EXPANSION_PROGRESS;
    private long lastSidebarAnimationFrameNanos;
    /**
     * Construction time, used as the start of the reveal and closing transitions.
     */
    private final long sidebarOpenedNanos = System.nanoTime();
    private final SybevexDrawerTransition drawerTransition = new SybevexDrawerTransition();
    /**
     * Set only by activityPreview(). It skips widget setup, data loading and saving the layout,
     * and lets renderMiniActivity ignore the activity-status preference.
     */
    private boolean activityPreview;

    /** Builds a screen for activity previews that is never attached to a host. */
    static SybevexSocialScreen activityPreview(class_437 parent, int width, int height) {
        // Never put in ATTACHED, so no host hook reaches this instance.
        SybevexSocialScreen screen = new SybevexSocialScreen(parent);
        // Must be set before method_25423, so that the method_25426 it triggers returns early.
        screen.activityPreview = true;
        screen.method_25423(class_310.method_1551(), width, height);
        return screen;
    }

    /**
     * Created unattached. Resources are opened later by method_49589, and retainedUi's image
     * lookups are served from retainedImages.
     */
    private SybevexSocialScreen(class_437 parent) {
        super(class_2561.method_43470("Sybevex Social"));
        this.parent = parent;
        // FabricUiPreviewDelegate.NO_OP is passed as the preview delegate.
        retainedUi = FabricUiHost.create(class_310.method_1551(), retainedImages::get, FabricUiPreviewDelegate.NO_OP);
    }

    public static void open(class_310 minecraft, class_437 parent) {
        // Both arguments must be non-null.
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(parent, "parent");
        // Only attach to the screen that is currently shown.
        if (minecraft.field_1755 != parent) {
            return;
        }
        // If a notifications drawer is open on this host, it starts closing and will call open
        // again when it finishes. Returning here avoids attaching while it is still on screen.
        if (SybevexNotificationScreen.closeForSwitch(parent, () -> open(minecraft, parent))) {
            return;
        }
        // Opening again on the same host works as a toggle: the current drawer detaches and
        // nothing new is created.
        SybevexSocialScreen existing = attachmentFor(parent);
        if (existing != null) {
            existing.detach();
            return;
        }
        SybevexSocialScreen social = new SybevexSocialScreen(parent);
        // Registered before initialisation, so hooks that run during method_25423 can already find
        // it.
        synchronized (ATTACHED) {
            ATTACHED.put(parent, social);
            social.attached = true;
        }
        // If initialisation throws, the half-built drawer is detached and its resources released
        // before the error goes on to the caller.
        try {
            social.method_49589();
            // Sized to the host's field_22789 and field_22790, so both share one coordinate space.
            social.method_25423(class_310.method_1551(), parent.field_22789, parent.field_22790);
            // Runs after sizing because the rail's left edge depends on the width.
            social.relocateHostButtons();
        } catch (RuntimeException | Error failure) {
            social.detach();
            throw failure;
        }
    }

    /**
     * Returns true when the request is deferred behind the notifications drawer. Otherwise it
     * returns whether the drawer ended up in requests mode, or false when no drawer could be
     * attached.
     */
    public static boolean openRequests(class_310 minecraft, class_437 parent) {
        if (minecraft.field_1755 != parent) {
            return false;
        }
        if (SybevexNotificationScreen.closeForSwitch(parent, () -> openRequests(minecraft, parent))) {
            return true;
        }
        // Opens only when no drawer is attached, because open would detach one that already
        // exists.
        if (attachmentFor(parent) == null) {
            open(minecraft, parent);
        }
        SybevexSocialScreen social = attachmentFor(parent);
        if (social == null) {
            return false;
        }
        social.setAddingFriends(true);
        return social.addingFriends;
    }

    /** Resizes the attachment to its host and repositions the host's buttons. */
    public static void hostInitialized(class_437 host) {
        SybevexSocialScreen social = attachmentFor(host);
        if (social == null) {
            return;
        }
        // method_25410 is skipped when the size is unchanged, because it closes the friend menu
        // and clears the selection.
        if (social.field_22789 != host.field_22789 || social.field_22790 != host.field_22790) {
            social.method_25410(class_310.method_1551(), host.field_22789, host.field_22790);
        }
        // Buttons are moved again even when the size is unchanged, since the host's
        // re-initialisation may have rebuilt them.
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
        // Nothing is drawn while the host is not the current screen and is not being drawn as a
        // settings parent.
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social == null) {
            return;
        }
        // While closing, the pointer is reported as -1,-1, so rows, buttons and tooltips do not
        // react during the slide-out.
        if (social.drawerTransition.closing()) {
            mouseX = -1;
            mouseY = -1;
        }
        social.lastMouseX = mouseX;
        social.lastMouseY = mouseY;
        // Hover is updated before drawing, so the preview card matches this frame's pointer.
        social.updateHoveredFriend(mouseX, mouseY);
        // A new stratum keeps the drawer above everything the host has already drawn.
        NativeGui.nextStratum(graphics);
        social.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /** Prepares attached notifications and advances the rail animation for this frame. */
    public static void prepareAttached(class_437 host) {
        // Notifications are prepared first. The animation step may detach this drawer and run a
        // queued action.
        SybevexNotificationScreen.prepareAttached(host);
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social != null) {
            social.updateSocialRailAnimation(System.nanoTime());
        }
    }

    /** Starts the drawer's closing transition, handing it the action to run next. */
    static boolean closeForSwitch(class_437 host, Runnable next) {
        // Returns false when nothing is attached, so the caller goes ahead immediately. When true,
        // the caller's next action is queued and runs in updateSocialRailAnimation after the
        // closing transition ends.
        SybevexSocialScreen social = attachmentFor(host);
        if (social == null) {
            return false;
        }
        social.drawerTransition.close(System.nanoTime(), social.sidebarOpenedNanos, next);
        // Menus and selection are cleared at once, so nothing interactive remains during the
        // slide-out.
        social.closeFriendMenu();
        social.statusMenuOpen = false;
        social.hoveredUserId = null;
        social.selectedUserId = null;
        return true;
    }

    /**
     * The visible part of the rail, measured from its left edge to the screen's right edge and
     * reduced by the current slide offset, with 0 as the lower bound. For example, width 400, left
     * 232 and offset 0 give 168; a larger offset during the slide shrinks it toward 0.
     */
    static int attachedRailWidth(class_437 host) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social == null) {
            return 0;
        }
        SybevexSocialWorkspaceLayout.Sidebar sidebar = social.sidebarLayout();
        return Math.max(0, social.field_22789 - sidebar.left() - social.sidebarSlideOffset(sidebar));
    }

    /**
     * The mini profile card's bounds, or null when nothing is attached or no card is visible.
     */
    static SybevexSocialWorkspaceLayout.PreviewCard attachedPreviewCard(class_437 host) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        PreviewPlacement preview = social == null ? null : social.previewPlacement();
        return preview == null ? null : preview.card();
    }

    /** Ticks the attached drawer along with its host. */
    public static void tickAttached(class_437 host) {
        // The drawer only ticks while its host is active.
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social != null) {
            social.method_25393();
        }
    }

    /** Detaches the drawer from a host that is being removed. */
    public static void removeAttached(class_437 host) {
        // Uses attachmentFor, not activeAttachmentFor, so the drawer is released even when its
        // host is no longer current.
        SybevexSocialScreen social = attachmentFor(host);
        if (social != null) {
            social.detach();
        }
    }

    /**
     * True means the host should handle the click as well. With no active drawer the host always
     * gets it.
     */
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
        // The click goes through NativeInput.mouseClicked with false as its third argument.
        boolean consumed = NativeInput.mouseClicked(social, event, false);
        // Capture is only taken while still attached; a click that closed the drawer leaves
        // nothing to capture the drag.
        if (consumed && social.attached) {
            social.pointerCaptured = true;
        }
        // A consumed click is kept from the host.
        return passesMouseToHost(true, consumed);
    }

    public static boolean allowMouseDrag(
            class_437 host,
            NativeInput.MouseButtonEvent event,
            double deltaX,
            double deltaY
    ) {
        // Without capture, drags go to the host, even over the rail.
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
            // Capture is cleared in finally, so an exception in the release handler cannot leave
            // the pointer captured.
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
        // Scrolling over a pinned host button goes to the host unless the status menu is open.
        if (!social.statusMenuOpen && social.insidePinnedHostButton(mouseX, mouseY)) {
            return true;
        }
        // The drawer's scroll result decides whether the host also sees the wheel.
        return passesMouseToHost(true, social.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY));
    }

    /**
     * Truth table: the host gets the event unless the social drawer is attached and consumed it;
     * (true, true) is the only input that returns false.
     */
    static boolean passesMouseToHost(boolean socialAttached, boolean socialConsumed) {
        return !socialAttached || !socialConsumed;
    }

    /**
     * True only while the drawer is active, not closing, and one of its text fields has focus.
     */
    static boolean hasAttachedTextInput(class_437 host) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        return social != null
                && !social.drawerTransition.closing()
                && SybevexTextInput.hasFocusedTextInput(social);
    }

    /**
     * The order of checks matters. An open friend menu takes every key. Other keys reach the
     * drawer only in requests mode or while searching. Escape then closes the requests tab first,
     * then the status menu, and finally the drawer itself through method_25419.
     */
    public static boolean allowKeyPress(class_437 host, NativeInput.KeyEvent event) {
        SybevexSocialScreen social = activeAttachmentFor(host);
        if (social == null) {
            return true;
        }
        // method_25404 handles Escape, arrow and activation keys for the menu; this only keeps the
        // host from seeing them.
        if (social.friendMenuUserId != null) {
            NativeInput.keyPressed(social, event);
            return false;
        }
        if (!event.isEscape()) {
            if (!social.addingFriends && !social.searchFocused()) {
                return true;
            }
            NativeInput.keyPressed(social, event);
            return false;
        }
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

    /**
     * A null host, a missing entry, or an entry already detached or removed all give null.
     */
    private static SybevexSocialScreen attachmentFor(class_437 host) {
        if (host == null) {
            return null;
        }
        synchronized (ATTACHED) {
            SybevexSocialScreen social = ATTACHED.get(host);
            return social != null && social.attached && !social.removed ? social : null;
        }
    }

    /** Returns the attachment only while its host is shown or rendered as a settings parent. */
    private static SybevexSocialScreen activeAttachmentFor(class_437 host) {
        // Input and render hooks use this, so a drawer registered for a host stays dormant while a
        // different screen is current.
        SybevexSocialScreen social = attachmentFor(host);
        return social != null
                && (social.field_22787.field_1755 == host
                        || SettingsOverlayLifecycle.isRenderingParent(host))
                ? social
                : null;
    }

    @Override
    public void method_49589() {
        // Idempotent, because both open() and the framework may call it; retainedUi is opened only
        // once until removal resets the flag.
        if (resourcesOpen) {
            return;
        }
        super.method_49589();
        retainedUi.open();
        resourcesOpen = true;
    }

    @Override
    protected void method_25426() {
        // The preview instance stays without widgets, so friendSearch and friendUsername remain
        // null for it; layoutFriendRequestInput checks friendUsername for null before using either
        // field.
        if (activityPreview) {
            // The activity preview builds no widgets and loads no data.
            return;
        }
        // Widgets are rebuilt on every init, so the old text is copied over before replacement.
        String searchDraft = friendSearch == null ? "" : friendSearch.method_1882();
        friendSearch = method_37063(new class_342(
                field_22793,
                0,
                0,
                100,
                18,
                class_2561.method_43470("Search friends")));
        // Search queries are capped at 128 characters.
        friendSearch.method_1880(128);
        friendSearch.method_47404(class_2561.method_43470("Search friends"));
        friendSearch.method_1852(searchDraft);
        // Each change to the search text scrolls the list back to the top and clears the preview,
        // because row positions and the filtered set change.
        friendSearch.method_1863(value -> {
            resetListScroll();
            clearPreview();
        });
        // The username draft is preserved the same way as the search draft.
        String draft = friendUsername == null ? "" : friendUsername.method_1882();
        friendUsername = method_37063(new class_342(
                field_22793,
                0,
                0,
                100,
                18,
                class_2561.method_43470("Enter username")));
        // A 16-character limit matches the {3,16} pattern that layoutFriendRequestInput requires
        // before the send button is enabled.
        friendUsername.method_1880(16);
        friendUsername.method_47404(class_2561.method_43470("Enter username"));
        friendUsername.method_1852(draft);
        // Pressing the button runs the same sendFriendRequest as Enter in the username field.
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
        // Laid out right away, so visibility and positions are correct before the first frame
        // draws.
        layoutFriendRequestInput(sidebarLayout());
        // A fresh cached snapshot avoids a network refresh when the drawer opens.
        if (!applyLatestCachedSnapshot(System.nanoTime())) {
            refresh();
        }
    }

    /**
     * A preview selection: the pinned user and the transient hovered user. previewUserId prefers
     * the hovered one.
     */
    record PreviewSelection(String pinnedUserId, String hoveredUserId) {}

    @Override
    public void method_25393() {
        // Runs every tick while the host is active.
        super.method_25393();
        // Going offline closes the status menu, because a status change needs a connection.
        if (!SybevexOnlineControls.online()) {
            statusMenuOpen = false;
        }
        layoutFriendRequestInput(sidebarLayout());
        retainedUi.tick();
        serverIconTextures.tick();
        long now = System.nanoTime();
        // Once the hover grace period has passed, the hover preview is dropped and the pinned
        // preview's banner is requested again.
        if (hoveredUserId != null
                && hoverLeaveDeadlineNanos != 0L
                && now >= hoverLeaveDeadlineNanos) {
            hoveredUserId = null;
            hoverLeaveDeadlineNanos = 0L;
            requestSelectedBanner();
        }
        // Even with a fresh cache, tick still checks its revision; a stale cache triggers a
        // refresh once nextRefreshNanos is reached.
        boolean cacheFresh = applyLatestCachedSnapshot(now);
        if (!loading && !cacheFresh && now >= nextRefreshNanos) {
            refresh();
        }
    }

    private void refresh() {
        // Single flight: a second call while loading, or any call while offline, does nothing.
        if (loading || !SybevexOnlineControls.online()) {
            return;
        }
        loading = true;
        failure = null;
        // The generation captured here is compared when the result arrives.
        long generation = ++refreshGeneration;
        // The result itself is ignored: on success the data is read back through the snapshot
        // cache, which is expected to hold the new snapshot.
        SybevexSocialRuntime.refresh()
                .whenComplete((replacement, error) -> field_22787.execute(() -> {
                    // Ignore results from superseded refreshes or after the screen was detached.
                    if (generation == refreshGeneration && isAttachedToCurrentHost()) {
                        loading = false;
                        if (error != null) {
                            // A failed refresh still leaves the screen showing a fresh cache if
                            // one exists, with no error.
                            if (applyLatestCachedSnapshot(System.nanoTime())) {
                                return;
                            }
                            // Retried no sooner than 15 s after the failure.
                            nextRefreshNanos = System.nanoTime() + REFRESH_INTERVAL_NANOS;
                            failure = "Could not load Social data from Sybevex Core.";
                            return;
                        }
                        applyLatestCachedSnapshot(System.nanoTime());
                    }
                }));
    }

    /**
     * Applies new cache contents only when the revision changed, but always returns whether the
     * cache is fresh at nowNanos. For example, a snapshot received at 10 s schedules the next
     * refresh at 40 s.
     */
    private boolean applyLatestCachedSnapshot(long nowNanos) {
        SybevexSocialRuntime.SnapshotCache cache = SybevexSocialRuntime.cachedSnapshot();
        if (cache.revision() != snapshotCacheRevision) {
            snapshotCacheRevision = cache.revision();
            // A null snapshot clears every piece of social state and asks for an immediate
            // refresh.
            if (cache.snapshot() == null) {
                closeFriendMenu();
                pendingRelationshipUserId = null;
                viewer = null;
                friends = List.of();
                incomingRequests = List.of();
                selectedUserId = null;
                hoveredUserId = null;
                resetListScroll();
                nextRefreshNanos = 0L;
            } else {
                applySnapshot(cache.snapshot());
                nextRefreshNanos = cache.receivedAtNanos() + CACHE_MAXIMUM_AGE_NANOS;
            }
        }
        return cache.isFresh(nowNanos, CACHE_MAXIMUM_AGE_NANOS);
    }

    /**
     * Assets are preloaded before the lists are swapped in.
     */
    private void applySnapshot(SybevexSocialRuntime.Snapshot replacement) {
        failure = null;
        SybevexSocialAssetRuntime.preload(replacement);
        viewer = replacement.viewer();
        friends = replacement.friends();
        // The friend menu closes if the friend it was opened for is no longer in the new list.
        if (friendMenuUserId != null && menuFriend() == null) {
            closeFriendMenu();
        }
        incomingRequests = replacement.incomingRequests();
        // A pinned or hovered user survives only while they are still the viewer or in the new
        // friend list.
        selectedUserId = selectionAfterRefresh(selectedUserId, viewer, friends);
        hoveredUserId = selectionAfterRefresh(hoveredUserId, viewer, friends);
        // Scroll limits and snap stops are recomputed because the rows changed.
        configureListScroll();
        requestSelectedBanner();
    }

    @Override
    public void method_25410(net.minecraft.class_310 minecraft, int width, int height) {
        // Closed first, because the menu's bounds were computed for the old size.
        closeFriendMenu();
        super.method_25410(minecraft, width, height);
        // selectionAfterResize clears both pins, and the hover grace period is cancelled.
        PreviewSelection reset = selectionAfterResize(selectedUserId, hoveredUserId);
        selectedUserId = reset.pinnedUserId();
        hoveredUserId = reset.hoveredUserId();
        hoverLeaveDeadlineNanos = 0L;
        configureListScroll();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The texture caches open their frame here and close it in the outer finally, even if
        // drawing throws.
        roundedGradientTextures.beginFrame();
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        compactProfileSurfaceTextures.beginFrame();
        compactAvatarTextureCache.beginFrame();
        try {
        // Hit areas, the tooltip candidate and image bindings belong to a single frame and are
        // rebuilt by the drawing below.
        activityJoinAction = null;
        profileDescriptionAction = null;
        SybevexHoverText.clearCandidate();
        retainedImages.clear();
        SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
        configureListScroll();
        // An animated scroll can move rows under a pointer that did not move, so hover is
        // re-evaluated whenever the offset changed.
        double previousScroll = scrollOffset;
        scrollOffset = listScroll.advance(System.nanoTime());
        if (scrollOffset != previousScroll) {
            updateHoveredFriend(mouseX, mouseY);
        }
        layoutFriendRequestInput(sidebar);
        // The push is popped in finally, so the slide translation never leaks into the host's
        // later drawing.
        graphics.method_51448().method_22903();
        try {
            // The rail and the preview card are drawn shifted by the slide offset. Hit tests undo
            // this shift in sidebarContainsPointer.
            NativeGui.translate(graphics, sidebarSlideOffset(sidebar), 0.0F);
            // While the sidebar is sliding, the pointer is hidden from the rail.
            int pointerX = sidebarMotionSettled() ? mouseX : -1;
            int pointerY = sidebarMotionSettled() ? mouseY : -1;
            renderFriendsRail(graphics, sidebar, pointerX, pointerY);
            // The card is drawn inside the translated pose, after the rail, so it overlaps the
            // rail.
            PreviewPlacement preview = previewPlacement();
            if (preview != null) {
                renderMiniProfile(graphics, preview);
            }
            // Widgets receive the same hidden pointer while the rail moves.
            super.method_25394(graphics, pointerX, pointerY, partialTick);
        } finally {
            graphics.method_51448().method_22909();
        }
        // Pinned host buttons are drawn outside the slide translation and with the real pointer,
        // because they are already placed by positionPinnedHostButtons.
        renderPinnedHostButtons(graphics, mouseX, mouseY, partialTick);
        // While a menu is open, earlier tooltip candidates are dropped and the menu is drawn on
        // its own stratum above everything else.
        if (statusMenuOpen) {
            SybevexHoverText.clearCandidate();
            NativeGui.nextStratum(graphics);
            renderStatusMenu(graphics, sidebar, mouseX, mouseY);
        }
        if (friendMenuUserId != null) {
            SybevexHoverText.clearCandidate();
            NativeGui.nextStratum(graphics);
            renderFriendMenu(graphics, mouseX, mouseY);
        }
        } finally {
            compactAvatarTextureCache.endFrame();
            compactProfileSurfaceTextures.endFrame();
            roundedGradientTextures.endFrame();
        }
    }

    private void renderFriendsRail(
            class_332 graphics,
            SybevexSocialWorkspaceLayout.Sidebar sidebar,
            int mouseX,
            int mouseY) {
        // A rail with no width draws nothing.
        if (sidebar.width() <= 0) {
            return;
        }
        // The radius defaults to 0 unless the menu editor styles the expanded or collapsed rail.
        int radius = FabricUiCorners.radiusPixels(
                "social",
                sidebar.expanded() ? "expanded-rail" : "collapsed-rail",
                new UiRect(sidebar.left(), sidebar.top(), sidebar.width(), sidebar.height()),
                0
        );
        // Background first, then the 1 px left outline and the dividers under the profile header
        // and the friends header.
        fillRounded(graphics, sidebar.left(), sidebar.top(), sidebar.right(), sidebar.bottom(), radius, RAIL_BACKGROUND);
        graphics.method_25294(sidebar.left(), sidebar.top(), sidebar.left() + 1, sidebar.bottom(), RAIL_OUTLINE);
        graphics.method_25294(
                sidebar.left(),
                sidebar.profileBottom() - 1,
                sidebar.right(),
                sidebar.profileBottom(),
                COMPACT_HEADER_DIVIDER
        );
        graphics.method_25294(
                sidebar.left(),
                sidebar.headerBottom() - 1,
                sidebar.right(),
                sidebar.headerBottom(),
                COMPACT_HEADER_DIVIDER
        );
        // While the expansion animates, in either direction, only the empty rail chrome is drawn;
        // contents would otherwise be laid out for a width that is still changing.
        if (sidebarExpanded ? sidebarExpansionProgress < 1.0D : sidebarExpansionProgress > 0.0D) {
            return;
        }
        // Profile header, friends header, roster and, when expanded, footer are drawn in this
        // order; later parts paint over earlier ones.
        renderSelfProfileHeader(graphics, sidebar, mouseX, mouseY);
        renderFriendsHeader(graphics, sidebar, mouseX, mouseY);
        renderFriendsRoster(graphics, sidebar, mouseX, mouseY);
        if (sidebar.expanded()) {
            renderFriendsFooter(graphics, sidebar, mouseX, mouseY);
        }
    }

    private void renderSelfProfileHeader(
            class_332 graphics,
            SybevexSocialWorkspaceLayout.Sidebar sidebar,
            int mouseX,
            int mouseY) {
        int bottom = sidebar.profileBottom();
        // The profile block starts 26 px below the rail top, leaving room for the title and header
        // buttons.
        int profileTop = sidebar.top() + 26;
        if (sidebar.expanded()) {
            graphics.method_51433(
                    field_22793, "Social", sidebar.left() + 8, sidebar.top() + 9, 0xFFF4F4F5, false
            );
        }
        // The collapse control shows ">" when expanded and "<" when collapsed; drawRailControl
        // turns both into a chevron icon, mirrored for "<".
        drawRailControl(graphics, headerControl(sidebar, false), sidebar.expanded() ? ">" : "<", false, mouseX, mouseY);
        drawRailControl(graphics, headerControl(sidebar, true), "\u00D7", false, mouseX, mouseY);
        outline(graphics, sidebar.left() + 5, profileTop, sidebar.right() - 5, bottom - 4, 0xFF303034);
        // The banner appears only in the expanded rail and only once its texture is available,
        // with a dark overlay so the text stays readable.
        if (sidebar.expanded()
                && SybevexSocialAssetRuntime.profileBanner(viewer) != null) {
            SybevexSocialWorkspaceLayout.FriendRow banner = selfProfileBannerBounds(sidebar);
            renderExpandedNameplateBanner(graphics, viewer, banner, 0);
            graphics.method_25294(
                    banner.left(), banner.top(), banner.right(), banner.bottom(), 0x800C0C10
            );
        }
        // The highlight stays on while the status menu is open, even when the pointer leaves.
        boolean hovered = inside(mouseX, mouseY, sidebar.left(), profileTop, sidebar.right(), bottom);
        if (hovered || statusMenuOpen) {
            graphics.method_25294(
                    sidebar.left() + 6, profileTop + 1, sidebar.right() - 6, Math.max(profileTop, bottom - 5),
                    statusMenuOpen ? 0x507C3AED : 0x2AFFFFFF
            );
        }
        SybevexSocialRuntime.Profile profile = viewer;
        UiRect avatar = selfProfileAvatarBounds(sidebar);
        int avatarSize = (int) avatar.width();
        int avatarX = (int) avatar.x();
        int avatarY = (int) avatar.y();
        // Without a profile, the avatar falls back to the local account's skin.
        if (profile == null) {
            renderRetainedAvatar(graphics, null, avatarX, avatarY, avatarSize, false, true);
        } else {
            renderAvatar(graphics, profile, avatarX, avatarY, avatarSize, false, true);
        }
        // The dot sits 2 px inside the avatar's bottom-right corner. While offline it uses a fixed
        // colour instead of the chosen state's colour.
        statusDot(
                graphics,
                avatarX + avatarSize - 2,
                avatarY + avatarSize - 2,
                SybevexOnlineControls.online()
                        ? onlineStateColor(SybevexSocialRuntime.onlineState())
                        : 0xFFA1A1AA
        );
        if (!SybevexOnlineControls.online() && selfStatusControlContains(sidebar, mouseX, mouseY)) {
            scheduleHoverTooltip(
                    "self-status-offline", "Currently Offline", mouseX, mouseY
            );
        }
        // The collapsed rail stops here: avatar and dot only.
        if (!sidebar.expanded()) {
            return;
        }
        int textX = avatarX + avatarSize + 6;
        int nameX = textX;
        SybevexSocialRuntime.ProfileTag selected =
                profile == null ? null : selectedProfileTag(profile.profileTags());
        // A selected tag draws a 9 px badge and moves the name 12 px right.
        if (selected != null) {
            renderProfileTagBadge(graphics, selected, textX, profileTop + 7, 9);
            nameX += 12;
        }
        // Before a profile loads, the name comes from field_22787.method_1548().method_1676().
        String name = profile == null ? field_22787.method_1548().method_1676() : profile.displayName();
        graphics.method_51433(
                field_22793, fit(name, sidebar.right() - nameX - 6), nameX, profileTop + 7, 0xFFF4F4F5, true
        );
        String status = ownStatusLabel();
        graphics.method_51433(
                field_22793, fit(status, sidebar.right() - textX - 18), textX, profileTop + 24,
                SybevexOnlineControls.online()
                        ? onlineStateColor(SybevexSocialRuntime.onlineState())
                        : 0xFFA1A1AA,
                false
        );
    }

    /**
     * Sits 1 px inside the outline drawn by renderSelfProfileHeader, which uses a 5 px inset from
     * top+26 to profileBottom-4. Index -1 marks a row that is not in the roster.
     */
    static SybevexSocialWorkspaceLayout.FriendRow selfProfileBannerBounds(
            SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        return new SybevexSocialWorkspaceLayout.FriendRow(
                sidebar.left() + 6,
                sidebar.top() + 27,
                sidebar.right() - 6,
                sidebar.profileBottom() - 5,
                -1
        );
    }

    static UiRect selfProfileAvatarBounds(SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        // A fixed 24 px square. Expanded, it sits 11 px from the left edge; collapsed, it is
        // centred in the rail width. Vertically it is centred between top+26 and profileBottom-4,
        // at least 2 px down. For example, top 0 and profileBottom 80 give the range 26..76, so y
        // is 26+13 = 39; a 52 px collapsed rail gives x = left+14.
        int size = 24;
        int top = sidebar.top() + 26;
        int bottom = sidebar.profileBottom() - 4;
        int x = sidebar.expanded()
                ? sidebar.left() + 11
                : sidebar.left() + Math.max(0, (sidebar.width() - size) / 2);
        return new UiRect(x, top + Math.max(2, (bottom - top - size) / 2), size, size);
    }

    private void renderFriendsHeader(
            class_332 graphics,
            SybevexSocialWorkspaceLayout.Sidebar sidebar,
            int mouseX,
            int mouseY) {
        int headerTop = sidebar.friendsHeaderTop();
        // The collapsed rail replaces the tabs with one manage button. It is drawn as selected
        // while requests are waiting, and shows "Manage" over the request count.
        if (!sidebar.expanded()) {
            SybevexSocialWorkspaceLayout.ActionButton manage = compactManageControl(sidebar);
            drawRailControl(graphics, manage, "", !incomingRequests.isEmpty(), mouseX, mouseY);
            graphics.method_51433(
                    field_22793,
                    "Manage",
                    manage.left() + (manage.width() - field_22793.method_1727("Manage")) / 2,
                    manage.top() + 10,
                    0xFFF4F4F5,
                    false
            );
            String count = Integer.toString(incomingRequests.size());
            graphics.method_51433(
                    field_22793,
                    count,
                    manage.left() + (manage.width() - field_22793.method_1727(count)) / 2,
                    manage.top() + 26,
                    0xFFF4F4F5,
                    false
            );
            if (manage.contains(mouseX, mouseY)) {
                scheduleHoverTooltip(
                        "compact-friend-requests", "Friend requests: " + count, mouseX, mouseY
                );
            }
            return;
        }
        // The two tabs split the width minus 14 px: a 5 px margin on each side and a 4 px gap. A
        // 168 px rail gives 77 px tabs at left+5 and left+86.
        int tabsTop = headerTop + 27;
        int tabWidth = Math.max(0, (sidebar.width() - 14) / 2);
        drawRailControl(
                graphics,
                railControl(sidebar, "friends-tab", sidebar.left() + 5, tabsTop, tabWidth, 22),
                "Friends " + friends.size(),
                !addingFriends,
                mouseX,
                mouseY
        );
        drawRailControl(
                graphics,
                railControl(sidebar, "requests-tab", sidebar.left() + 9 + tabWidth, tabsTop, tabWidth, 22),
                "Requests " + incomingRequests.size(),
                addingFriends,
                mouseX,
                mouseY
        );
    }

    /**
     * Header buttons go through railControl, so the editor can move them under the ids "close",
     * "collapse" or "expand".
     */
    private SybevexSocialWorkspaceLayout.ActionButton headerControl(
            SybevexSocialWorkspaceLayout.Sidebar sidebar, boolean close) {
        SybevexSocialWorkspaceLayout.ActionButton bounds =
                SybevexSocialWorkspaceLayout.headerAction(sidebar, close);
        return railControl(
                sidebar,
                close ? "close" : sidebar.expanded() ? "collapse" : "expand",
                bounds.left(),
                bounds.top(),
                bounds.width(),
                bounds.height()
        );
    }

    private SybevexSocialWorkspaceLayout.ActionButton compactManageControl(
            SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        SybevexSocialWorkspaceLayout.ActionButton bounds =
                SybevexSocialWorkspaceLayout.compactManageAction(sidebar);
        return railControl(
                sidebar, "compact-manage", bounds.left(), bounds.top(), bounds.width(), bounds.height()
        );
    }

    /**
     * Every rail control passes through MenuUiRuntime.region, so editor overrides apply. Negative
     * sizes are clamped to 0 first, and the result is truncated to whole pixels.
     */
    private SybevexSocialWorkspaceLayout.ActionButton railControl(
            SybevexSocialWorkspaceLayout.Sidebar sidebar,
            String id,
            int x,
            int y,
            int w,
            int h) {
        UiRect bounds = MenuUiRuntime.region(
                "social", id, new UiRect(x, y, Math.max(0, w), Math.max(0, h)), field_22789, field_22790
        );
        return new SybevexSocialWorkspaceLayout.ActionButton(
                (int) bounds.x(), (int) bounds.y(), (int) bounds.right(), (int) bounds.bottom()
        );
    }

    private void drawRailControl(
            class_332 graphics,
            SybevexSocialWorkspaceLayout.ActionButton bounds,
            String label,
            boolean selected,
            int mouseX,
            int mouseY) {
        // Selected buttons get the strongest fill and hovered ones a lighter one; both also switch
        // to the highlighted border.
        boolean hover = bounds.contains(mouseX, mouseY);
        SybevexSettingsButtonSkin.button(
                graphics, bounds.left(), bounds.top(), bounds.width(), bounds.height(),
                selected ? 0xFF8054B7 : hover ? 0xFF27272A : 0xFF191919,
                selected || hover ? 0xFF8E62C7 : 0xFF303034
        );
        // The three glyph labels are drawn as icons rather than text: the multiplication sign maps
        // to "close", and both chevrons to "chevron-right", mirrored for "<".
        if (label.equals(">") || label.equals("<") || label.equals("\u00D7")) {
            drawRailIcon(
                    graphics,
                    bounds,
                    label.equals("\u00D7") ? "close" : "chevron-right",
                    label.equals("<")
            );
            return;
        }
        // Labels are fitted to 6 px less than the width and centred, with 9 taken as the text
        // height.
        String text = fit(label, Math.max(0, bounds.width() - 6));
        graphics.method_51433(
                field_22793,
                text,
                bounds.left() + (bounds.width() - field_22793.method_1727(text)) / 2,
                bounds.top() + (bounds.height() - 9) / 2,
                0xFFF4F4F5,
                false
        );
    }

    private void drawRailIcon(
            class_332 graphics,
            SybevexSocialWorkspaceLayout.ActionButton button,
            String icon,
            boolean mirrored) {
        // The icon draws inside headerIconBounds, not the full button. Nothing is drawn when those
        // bounds are not visible.
        SybevexSocialWorkspaceLayout.ActionButton bounds =
                SybevexSocialWorkspaceLayout.headerIconBounds(button);
        if (!bounds.visible()) {
            return;
        }
        graphics.method_51448().method_22903();
        try {
            // Translating by left+right and top+bottom and then scaling by -1 maps the box onto
            // itself, flipped on both axes. For example, with bounds 10..20, x = 10 lands on 20.
            if (mirrored) {
                NativeGui.translate(graphics, bounds.left() + bounds.right(), bounds.top() + bounds.bottom());
                NativeGui.scale(graphics, -1.0F, -1.0F);
            }
            NativeBlit.blitSprite(
                    graphics,
                    NativePipeline.GUI_TEXTURED,
                    SybevexMenuTextures.icon(icon),
                    bounds.left(),
                    bounds.top(),
                    bounds.width(),
                    bounds.height()
            );
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    private boolean searchFocused() {
        // Only a visible and focused field counts; hidden fields are unfocused in
        // layoutFriendRequestInput.
        return friendSearch != null && friendSearch.field_22764 && friendSearch.method_25370();
    }

    /**
     * Called many times per frame, so the result is memoised. It is recomputed only when the
     * friends list is a different instance, the query text changed, or the connected server
     * address changed.
     */
    private List<SybevexSocialRuntime.Friend> roster() {
        String query = friendSearch == null ? "" : friendSearch.method_1882();
        String serverAddress = currentServerAddress();
        if (rosterSource != friends
                || !rosterQuery.equals(query)
                || !Objects.equals(rosterServerAddress, serverAddress)) {
            rosterSource = friends;
            rosterQuery = query;
            rosterServerAddress = serverAddress;
            // Each filtered friend goes through friendOnCurrentServer, so friends on the player's
            // current server show as SAME_SERVER.
            rosterFriends = SybevexSocialRosterLayout.filter(friends, query).stream()
                    .map(friend -> friendOnCurrentServer(friend, serverAddress))
                    .toList();
        }
        return rosterFriends;
    }

    record NameplatePresentation(
        String displayName,
        String minecraftIdentity,
        SybevexSocialRuntime.ProfileTag profileTag,
        String presence,
        String activity
    ) {}

    private SybevexSocialWorkspaceLayout.FriendRow rosterRow(
        SybevexSocialWorkspaceLayout.Sidebar sidebar,
        int index
    ) {
        // The natural row comes from SybevexSocialRosterLayout at the current scroll; the editor
        // region keyed by index may then move it, and the index is kept for later lookups.
        SybevexSocialWorkspaceLayout.FriendRow natural = SybevexSocialRosterLayout.row(sidebar, roster(), index, scrollOffset);
        UiRect bounds = MenuUiRuntime.region(
            "social",
            "friend-row-" + index,
            new UiRect(natural.left(), natural.top(), natural.width(), natural.height()),
            field_22789,
            field_22790
        );
        return new SybevexSocialWorkspaceLayout.FriendRow(
            (int) bounds.x(), (int) bounds.y(), (int) bounds.right(), (int) bounds.bottom(), index
        );
    }

    private int rosterIndexAt(SybevexSocialWorkspaceLayout.Sidebar sidebar, double mouseX, double mouseY) {
        // Returns -1 in requests mode or outside the list band, so rows scrolled beyond the clip
        // never receive clicks.
        if (addingFriends || mouseY < sidebar.listTop() || mouseY >= sidebar.listBottom()) return -1;
        for (int i = 0; i < roster().size(); i++) if (rosterRow(sidebar, i).contains(mouseX, mouseY)) return i;
        return -1;
    }

    private double requestScroll(SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        // The request section scrolls with the list. When the roster is shown, the offset is
        // reduced by the space its section headers take; in requests mode the raw offset is used.
        return scrollOffset - (addingFriends ? 0.0 : SybevexSocialRosterLayout.sectionSpace(sidebar, roster()));
    }

    private void rosterSection(class_332 graphics, SybevexSocialWorkspaceLayout.Sidebar sidebar, int y, String label, int count) {
        // Collapsed, the label and count are centred on two lines, 9 px apart.
        if (!sidebar.expanded()) {
            graphics.method_51433(
                field_22793,
                label,
                sidebar.left() + (sidebar.width() - field_22793.method_1727(label)) / 2,
                y,
                0xFFA1A1AA,
                false
            );
            String number = Integer.toString(count);
            graphics.method_51433(
                field_22793,
                number,
                sidebar.left() + (sidebar.width() - field_22793.method_1727(number)) / 2,
                y + 9,
                0xFFA1A1AA,
                false
            );
            return;
        }
        // Expanded, the label sits left, the count right, and a 1 px rule fills the space between
        // them, leaving 7 px on each side.
        graphics.method_51433(field_22793, label, sidebar.left() + 7, y + 4, 0xFFA1A1AA, false);
        String number = Integer.toString(count);
        graphics.method_51433(
            field_22793,
            number,
            sidebar.right() - 7 - field_22793.method_1727(number),
            y + 4,
            0xFFA1A1AA,
            false
        );
        graphics.method_25294(
            sidebar.left() + 14 + field_22793.method_1727(label),
            y + 8,
            sidebar.right() - 14 - field_22793.method_1727(number),
            y + 9,
            0xFF303034
        );
    }

    private void renderFriendsRoster(
        class_332 graphics,
        SybevexSocialWorkspaceLayout.Sidebar sidebar,
        int mouseX,
        int mouseY
    ) {
        // Hover only counts in the expanded roster and once motion has settled.
        int activeRow = sidebar.expanded() && !addingFriends && sidebarMotionSettled()
            ? rosterIndexAt(sidebar, mouseX, mouseY)
            : -1;
        String hoveredKey = null;
        if (activeRow >= 0) {
            SybevexSocialRuntime.Friend friend = roster().get(activeRow);
            NameplatePresentation view = nameplatePresentation(friend, currentServerAddress());
            // The key joins user id, presence and activity with NUL characters, so the marquee
            // restarts when any of the three changes.
            hoveredKey = friend.userId() + "\0" + view.presence() + "\0" + view.activity();
        }
        // Also called with null when nothing is hovered, which resets the offset to 0.
        activityScroll.hover(hoveredKey, System.nanoTime());
        // Rows and requests are clipped to the list band; the clip is turned off again in finally.
        NativeScissor.enable(graphics, sidebar.left() + 1, sidebar.listTop(), sidebar.right(), sidebar.listBottom());
        try {
            if (!addingFriends) {
                // The empty message depends on connection, loading and whether any friends exist
                // at all; see emptyFriendsLabel.
                if (roster().isEmpty() && sidebar.expanded()) {
                    graphics.method_51433(
                        field_22793,
                        emptyFriendsLabel(SybevexOnlineControls.online(), loading, friends.isEmpty()),
                        sidebar.left() + 8,
                        sidebar.listTop() + 10,
                        0xFFA1A1AA,
                        false
                    );
                }
                for (int index = 0; index < roster().size(); index++) {
                    SybevexSocialWorkspaceLayout.FriendRow row = rosterRow(sidebar, index);
                    // Each online or offline group gets a header 18 px above its first row,
                    // counting the friends in that group.
                    if (SybevexSocialRosterLayout.sectionStart(roster(), index)) {
                        boolean offline = SybevexSocialRosterLayout.offline(roster().get(index));
                        int count = (int) roster().stream().filter(item -> SybevexSocialRosterLayout.offline(item) == offline).count();
                        rosterSection(graphics, sidebar, row.top() - 18, offline ? "Offline" : "Online", count);
                    }
                    // Rows entirely outside the band are skipped.
                    if (row.bottom() > sidebar.listTop() && row.top() < sidebar.listBottom()) {
                        renderFriendTrigger(
                            graphics,
                            roster().get(index),
                            row,
                            row.contains(mouseX, mouseY) && mouseY >= sidebar.listTop() && mouseY < sidebar.listBottom()
                        );
                    }
                }
            }
            // The request section appears when expanded, in requests mode or whenever requests are
            // waiting; in roster mode it follows the roster.
            if (sidebar.expanded() && (addingFriends || !incomingRequests.isEmpty())) {
                int panelTop = SybevexSocialWorkspaceLayout.requestSectionTop(
                    sidebar,
                    roster().size(),
                    addingFriends,
                    requestScroll(sidebar)
                );
                int clipTop = sidebar.listTop();
                graphics.method_25294(sidebar.left() + 5, panelTop + 2, sidebar.right() - 5, panelTop + 3, 0xFF8B5BC7);
                graphics.method_51433(field_22793, "Friend requests", sidebar.left() + 7, panelTop + 7, 0xFFA1A1AA, false);
                if (incomingRequests.isEmpty()) {
                    graphics.method_51433(field_22793, "No incoming requests", sidebar.left() + 7, panelTop + 26, 0xFF71717A, false);
                }
                for (int i = 0; i < incomingRequests.size(); i++) {
                    SybevexSocialWorkspaceLayout.ActionButton natural = incomingRequestControl(sidebar, i);
                    // Requests outside the clipped band are skipped.
                    if (natural.bottom() <= clipTop || natural.top() >= sidebar.listBottom()) continue;
                    SybevexSocialRuntime.IncomingRequest request = incomingRequests.get(i);
                    // A request carries no full profile, so a minimal one is built for the avatar.
                    // STEVE is set when there is no Minecraft UUID, so renderAvatar takes the skin
                    // path instead of the initial letter.
                    SybevexSocialRuntime.Profile profile = new SybevexSocialRuntime.Profile(
                        request.userId(),
                        request.displayName(),
                        request.minecraftUuid(),
                        null,
                        request.minecraftUuid() == null ? SybevexSocialRuntime.DefaultSkin.STEVE : null,
                        SybevexSocialRosterStyle.colors(null),
                        null,
                        null,
                        List.of(),
                        null
                    );
                    SybevexSocialRosterStyle.Row style = SybevexSocialRosterStyle.row(profile, false, natural.contains(mouseX, mouseY));
                    UiRect animatedRowBounds = new UiRect(natural.left(), natural.top(), natural.width(), natural.height());
                    int rowRadius = FabricUiCorners.radiusPixels("social", "incoming-request-" + i, animatedRowBounds, 0);
                    fillRounded(graphics, natural.left(), natural.top(), natural.right(), natural.bottom(), rowRadius, style.border());
                    fillRounded(graphics, natural.left() + 1, natural.top() + 1, natural.right() - 1, natural.bottom() - 1, Math.max(0, rowRadius - 1), style.background());
                    // The accent bar spans only the straight part of the left edge, between the
                    // rounded corners.
                    graphics.method_25294(natural.left(), natural.top() + rowRadius, natural.left() + style.accentWidth(), natural.bottom() - rowRadius, style.accent());
                    SybevexSocialWorkspaceLayout.ActionButton head = railControl(
                        sidebar,
                        "incoming-request-" + i + "-head",
                        natural.left() + 6,
                        natural.top() + (natural.height() - 24) / 2,
                        24,
                        24
                    );
                    renderAvatar(graphics, profile, head.left(), head.top(), Math.min(head.width(), head.height()), false, false);
                    SybevexSocialWorkspaceLayout.ActionButton accept = incomingRequestAction(sidebar, natural, i, true);
                    SybevexSocialWorkspaceLayout.ActionButton decline = incomingRequestAction(sidebar, natural, i, false);
                    // Text starts 36 px from the row's left edge: the 6 px margin, the 24 px head
                    // and a 6 px gap.
                    int textLeft = natural.left() + 36;
                    int textWidth = Math.max(0, accept.left() - textLeft - 3);
                    graphics.method_51433(field_22793, fit(request.displayName(), textWidth), textLeft, natural.top() + 3, 0xFFF4F4F5, true);
                    // Only the request being answered reads "Updating...".
                    graphics.method_51433(
                        field_22793,
                        fit(request.friendshipId().equals(pendingFriendRequestId) ? "Updating..." : "Incoming request", textWidth),
                        textLeft,
                        natural.top() + 16,
                        0xFFA1A1AA,
                        false
                    );
                    // While any response is pending, both buttons on every row are disabled.
                    boolean enabled = pendingFriendRequestId == null && SybevexOnlineControls.online();
                    drawRequestAction(graphics, accept, "Accept", enabled, true, mouseX, mouseY);
                    drawRequestAction(graphics, decline, "Decline", enabled, false, mouseX, mouseY);
                }
            }
        } finally {
            graphics.method_44380();
        }
    }

    private void renderFriendTrigger(
        class_332 graphics,
        SybevexSocialRuntime.Friend friend,
        SybevexSocialWorkspaceLayout.FriendRow row,
        boolean rowHovered
    ) {
        // A row is highlighted when hovered, previewed or pinned.
        boolean previewed = friend.userId().equals(activePreviewUserId());
        boolean selected = friend.userId().equals(selectedUserId);
        SybevexSocialRosterStyle.Row style = SybevexSocialRosterStyle.row(
            friend.profile(),
            SybevexSocialRosterLayout.offline(friend),
            rowHovered || previewed || selected
        );
        UiRect animatedRowBounds = new UiRect(row.left(), row.top(), row.width(), row.height());
        int rowRadius = FabricUiCorners.radiusPixels("social", "friend-row-" + row.index(), animatedRowBounds, 0);
        fillRounded(graphics, row.left(), row.top(), row.right(), row.bottom(), rowRadius, style.border());
        fillRounded(graphics, row.left() + 1, row.top() + 1, row.right() - 1, row.bottom() - 1, Math.max(0, rowRadius - 1), style.background());
        // A banner row shows the profile banner under a dark overlay, lighter when highlighted.
        if (style.banner()) {
            SybevexSocialWorkspaceLayout.FriendRow clip = new SybevexSocialWorkspaceLayout.FriendRow(
                row.left() + 1, row.top() + 1, row.right() - 1, row.bottom() - 1, row.index()
            );
            renderExpandedNameplateBanner(graphics, friend.profile(), clip, Math.max(0, rowRadius - 1));
            fillRounded(
                graphics,
                clip.left(),
                clip.top(),
                clip.right(),
                clip.bottom(),
                Math.max(0, rowRadius - 1),
                rowHovered || previewed ? 0x800C0C10 : 0xA00C0C10
            );
        }
        graphics.method_25294(
            row.left(),
            row.top() + rowRadius,
            row.left() + style.accentWidth(),
            row.bottom() - rowRadius,
            style.accent()
        );
        boolean offline = gray(friend.availability());
        // The avatar is inset less in the collapsed rail, which shows only avatar and dot.
        int x = sidebarExpanded ? row.left() + 6 : row.left() + 2;
        int y = row.top() + Math.max(2, (row.height() - 24) / 2);
        renderAvatar(graphics, friend.profile(), x, y, 24, offline, false);
        statusDot(graphics, x + 22, y + 22, availabilityColor(friend.availability()));
        if (!sidebarExpanded) return;
        // Chat appears only in development builds; the third argument controls it.
        List<String> actions = friendActions(
            friend,
            canOfferServerInvite(friend),
            SybevexBuildProfile.development()
        );
        NameplatePresentation view = nameplatePresentation(friend, currentServerAddress());
        int textLeft = x + 30;
        // Text stops 3 px before the first action button.
        int textRight = actions.isEmpty() ? row.right() - 3 : friendAction(row, actions, 0).left() - 3;
        int textWidth = Math.max(0, textRight - textLeft);
        int nameLeft = textLeft;
        if (view.profileTag() != null) {
            renderProfileTagBadge(graphics, view.profileTag(), textLeft, row.top() + 2, 9);
            nameLeft += 12;
        }
        graphics.method_51433(
            field_22793,
            fit(view.displayName(), textRight - nameLeft),
            nameLeft,
            row.top() + 3,
            offline ? 0xFFB0B0B6 : 0xFFF4F4F5,
            true
        );
        String presence = view.presence();
        String activity = view.activity();
        String fittedPresence = fit(presence, textWidth);
        int activityY = row.top() + 16;
        String fullActivity = activity == null ? "" : " \u00b7 " + activity;
        // Overflow is judged on presence and activity together.
        boolean overflow = field_22793.method_1727(presence + fullActivity) > textWidth;
        // The marquee runs only when the client option read through
        // field_22787.field_1690.method_42453() is above zero.
        boolean motion = field_22787.field_1690.method_42453().method_41753() > 0.0;
        // The marquee path draws presence and activity as one line shifted by the scroll offset
        // and clipped to the text area, instead of truncating.
        if (rowHovered && overflow && motion && textWidth > 0) {
            int scroll = (int) Math.round(
                activityScroll.offset(field_22793.method_1727(presence + fullActivity), textWidth, System.nanoTime())
            );
            NativeScissor.enable(graphics, textLeft, activityY, textRight, activityY + field_22793.field_2000);
            try {
                graphics.method_51433(field_22793, presence, textLeft + scroll, activityY, offline ? 0xFF71717A : availabilityColor(friend.availability()), false);
                graphics.method_51433(field_22793, fullActivity, textLeft + scroll + field_22793.method_1727(presence), activityY, offline ? 0xFF71717A : 0xFFA1A1AA, false);
            } finally {
                graphics.method_44380();
            }
        } else {
            // Presence is fitted first; activity gets only the width left over, and only when
            // there is some.
            graphics.method_51433(field_22793, fittedPresence, textLeft, activityY, offline ? 0xFF71717A : availabilityColor(friend.availability()), false);
            int presenceWidth = field_22793.method_1727(fittedPresence);
            if (activity != null && presenceWidth < textWidth) {
                graphics.method_51433(field_22793, fit(fullActivity, textWidth - presenceWidth), textLeft + presenceWidth, activityY, offline ? 0xFF71717A : 0xFFA1A1AA, false);
            }
        }
        // The tooltip uses the last pointer position, because the row-hover flag alone does not
        // say which line is under it.
        String textTooltip = rowHovered
            ? friendTextTooltip(view, row, textLeft, textRight, lastMouseX, lastMouseY)
            : null;
        if (textTooltip != null) {
            scheduleHoverTooltip("friend-row-text:" + friend.userId() + ":" + textTooltip, textTooltip, (int) lastMouseX, (int) lastMouseY);
        }
        for (int index = 0; index < actions.size(); index++) {
            renderFriendAction(graphics, friend, friendAction(row, actions, index), actions.get(index), rowHovered);
        }
    }

    /** Full name or presence line under the mouse, or null when the mouse is outside the row text. */
    static String friendTextTooltip(
        NameplatePresentation view,
        SybevexSocialWorkspaceLayout.FriendRow row,
        int textLeft,
        int textRight,
        double mouseX,
        double mouseY
    ) {
        // The text band runs from top+3 to bottom-3 between the text edges. Above top+16 the name
        // line is under the pointer, otherwise the presence line. For example, with row top 100, y
        // 110 gives the name and y 118 the presence.
        if (!inside(mouseX, mouseY, textLeft, row.top() + 3, textRight, row.bottom() - 3)) return null;
        if (mouseY < row.top() + 16) return view.displayName();
        String activity = view.activity();
        return view.presence() + (activity == null ? "" : " · " + activity);
    }

    private SybevexSocialWorkspaceLayout.ActionButton friendAction(
        SybevexSocialWorkspaceLayout.FriendRow row,
        List<String> actions,
        int index
    ) {
        String action = actions.get(index);
        SybevexSocialWorkspaceLayout.ActionButton natural = SybevexSocialWorkspaceLayout.friendAction(row, index, actions.size());
        // Editor ids: chat and invite have their own suffix, while request and join share
        // "-game-action".
        String suffix = "chat".equals(action) ? "-chat" : "invite".equals(action) ? "-invite" : "-game-action";
        UiRect bounds = MenuUiRuntime.region(
            "social",
            "friend-row-" + row.index() + suffix,
            new UiRect(natural.left(), natural.top(), natural.width(), natural.height()),
            field_22789,
            field_22790
        );
        return new SybevexSocialWorkspaceLayout.ActionButton(
            (int) bounds.x(), (int) bounds.y(), (int) bounds.right(), (int) bounds.bottom()
        );
    }

    private void renderFriendAction(
        class_332 graphics,
        SybevexSocialRuntime.Friend friend,
        SybevexSocialWorkspaceLayout.ActionButton bounds,
        String action,
        boolean rowHovered
    ) {
        boolean chat = "chat".equals(action);
        boolean request = "request".equals(action);
        boolean invite = "invite".equals(action);
        // Everything is disabled offline. Chat needs nothing more. Invite needs no invite in
        // flight. Request also needs the state "available". Join needs joinable.
        boolean enabled = SybevexOnlineControls.online() && (chat
            || (invite
                ? pendingInviteUserId == null
                : request
                    ? "available".equals(friend.inviteRequestState()) && pendingInviteUserId == null
                    : joinable(friend)));
        boolean hovered = bounds.contains(lastMouseX, lastMouseY);
        int color = enabled ? 0xFFC4B5FD : 0xFF62626B;
        // The outline appears only on hover.
        if (hovered) outline(graphics, bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), color);
        int iconX = bounds.left() + (bounds.width() - 10) / 2;
        int iconY = bounds.top() + (bounds.height() - 10) / 2;
        // The chat icon is drawn from rectangles: a 10x8 outline with a short tail at the lower
        // left.
        if (chat) {
            outline(graphics, iconX, iconY, iconX + 10, iconY + 8, color);
            graphics.method_25294(iconX + 1, iconY + 7, iconX + 2, iconY + 10, color);
        } else {
            // Other actions load their icon by name; invite and request have their own, and join
            // uses "send".
            class_2960 icon = SybevexResourceIds.id("textures/gui/social/" + (request ? "mail_open" : invite ? "invite" : "send") + ".png");
            class_1044 texture = field_22787.method_1531().method_4619(icon);
            int iconLeft = bounds.left() + (bounds.width() - 12) / 2;
            // The icon is submitted directly as a 12 px textured quad tinted with the enabled or
            // disabled colour. It uses clamped, linearly filtered sampling and the current
            // scissor.
            int iconTop = bounds.top() + (bounds.height() - 12) / 2;
            ((GuiGraphicsAccessor) graphics).sybevex$renderState().submitGuiElement(new BlitRenderState(
                NativePipeline.GUI_TEXTURED, TextureSetup.singleTexture(NativeTextureSampling.clamp(
                    texture.method_4624(), NativeTextureFilter.LINEAR
                )),
                NativeGui.pose2d(graphics), iconLeft, iconTop, iconLeft + 12, iconTop + 12, 0.0F, 1.0F, 0.0F, 1.0F,
                color, NativeGui.scissor()
            ));
        }
        if (hovered) {
            scheduleHoverTooltip(
                "friend-action:" + friend.userId() + ":" + action,
                friendActionTooltip(
                    friend,
                    action,
                    SybevexOnlineControls.online(),
                    pendingInviteUserId != null,
                    canOfferServerInvite(friend)
                ),
                (int) lastMouseX,
                (int) lastMouseY
            );
        }
    }

    private void scheduleHoverTooltip(String requestId, String tooltip, int mouseX, int mouseY) {
        // Tooltips are dropped while the rail moves and whenever either pointer coordinate is
        // hidden as -1.
        if (!sidebarMotionSettled() || mouseX < 0 || mouseY < 0) return;

        SybevexHoverText.offer(requestId, tooltip);
    }

    /** Tooltip text for a friend row action button. */
    static String friendActionTooltip(
        SybevexSocialRuntime.Friend friend,
        String action,
        boolean online,
        boolean invitePending,
        boolean canOfferServerInvite
    ) {
        // Offline wins over everything. Request reads as pending either from the friend's state or
        // while any invite is in flight. Any action other than chat, request and invite is treated
        // as join.
        if (!online) return "Currently Offline";
        if ("chat".equals(action)) return "Message";
        if ("request".equals(action)) {
            return "pending".equals(friend.inviteRequestState()) || invitePending
                ? "Request pending"
                : "Request Invite";
        }
        if ("invite".equals(action)) {
            if (invitePending) return "Sending invite...";

            return canOfferServerInvite
                ? "Invite " + friend.displayName() + " to your server"
                : "Invite unavailable for this game or Friend";
        }
        return joinable(friend) ? "Join Server" : "No public server available to join";
    }

    private void renderExpandedNameplateBanner(
        class_332 graphics,
        SybevexSocialRuntime.Profile profile,
        SybevexSocialWorkspaceLayout.FriendRow expandedRow
    ) {
        renderExpandedNameplateBanner(graphics, profile, expandedRow, 6);
    }

    private void renderExpandedNameplateBanner(
            class_332 graphics,
            SybevexSocialRuntime.Profile profile,
            SybevexSocialWorkspaceLayout.FriendRow row,
            int radius
    ) {
        // Without a loaded banner texture nothing is drawn and the row keeps its plain background.
        SybevexProfileBannerTexture banner = SybevexSocialAssetRuntime.profileBanner(profile);
        if (banner == null) return;
        int frameCount = banner.frameCount();
        int frame = profileBannerFrame(profile, frameCount);
        // The source crop keeps the row's aspect ratio and is centred vertically inside the 180 px
        // frame.
        int sourceHeight = profileBannerNameplateCropHeight(row.width(), row.height());
        int sourceTop = (180 - sourceHeight) / 2;
        // Clip each run of rows that share the same rounded-corner inset.
        for (int rowY = 0; rowY < row.height();) {
            int inset = roundedInset(radius, rowY, row.height());
            int end = rowY + 1;
            while (end < row.height() && roundedInset(radius, end, row.height()) == inset) end++;
            NativeScissor.enable(
                    graphics,
                    row.left() + inset,
                    row.top() + rowY,
                    row.right() - inset,
                    row.top() + end);
            try {
                // Each pass draws the same 720 x sourceHeight region from the current frame,
                // stacked at y = frame*180 + sourceTop in a 720 x 180*frameCount texture,
                // stretched to the row; the scissor clips it to the current run.
                NativeBlit.blit(
                        graphics, NativePipeline.GUI_TEXTURED, banner.textureId(),
                        row.left(), row.top(), 0f, frame * 180f + sourceTop,
                        row.width(), row.height(), 720, sourceHeight, 720, 180 * frameCount,
                        -1);
            } finally {
                graphics.method_44380();
            }
            rowY = end;
        }
    }

    /**
     * Source height is round(720*height/width), clamped to 1..180. For example, 300x50 gives 120,
     * while 160x56 gives 252 and is clamped to 180. Non-positive sizes throw.
     */
    static int profileBannerNameplateCropHeight(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Nameplate dimensions must be positive");
        }
        return Math.max(1, Math.min(180, (int) Math.round(720d * ((double) height / width))));
    }

    static boolean compactAvatarRasterEligible(
            boolean sidebarExpanded,
            SybevexSocialRuntime.Profile profile) {
        // Only collapsed rows use the compact raster, and only for profiles that have a skin
        // source.
        return !sidebarExpanded
                && profile != null
                && (profile.minecraftUuid() != null || profile.defaultSkin() != null);
    }

    static SybevexCompactAvatarRaster.Appearance compactAvatarAppearance(boolean dim) {
        return dim
                ? SybevexCompactAvatarRaster.Appearance.OFFLINE
                : SybevexCompactAvatarRaster.Appearance.ONLINE;
    }

    private boolean renderCompactAvatar(
            class_332 graphics,
            SybevexSocialRuntime.Profile profile,
            SybevexSocialWorkspaceLayout.FriendRow row,
            SybevexSocialProfileTheme.Theme theme,
            SybevexCompactAvatarRaster.Appearance appearance
    ) {
        // The work is delegated to SybevexCompactAvatarRenderAttempt, which resolves skin pixels
        // and draws through compactAvatarTextureCache, with the radius taken from the PLAYER_HEAD
        // editor style.
        return SybevexCompactAvatarRenderAttempt.attempt(
                profile,
                row,
                theme,
                this::skin,
                compactSkinPixelsSource::resolve,
                (draw, result, tone) -> compactAvatarTextureCache.render(
                        graphics,
                        draw,
                        result,
                        tone,
                        appearance,
                        MenuUiRuntime.radius(
                                null,
                                UiEditorStyles.PLAYER_HEAD)));
    }

    static NameplatePresentation nameplatePresentation(SybevexSocialRuntime.Friend friend) {
        // Presentation without a current server, so no friend is promoted to SAME_SERVER and no
        // current address is filled in.
        return nameplatePresentation(friend, null);
    }

    static NameplatePresentation nameplatePresentation(
            SybevexSocialRuntime.Friend friend,
            String currentServerAddress) {
        Objects.requireNonNull(friend, "friend");
        // The account name is shown as "@name" only when it differs from the display name,
        // ignoring case.
        String account = friend.profile().minecraftName();
        String identity = account == null || account.equalsIgnoreCase(friend.displayName())
                ? null
                : "@" + account;
        return new NameplatePresentation(
                friend.displayName(),
                identity,
                selectedProfileTag(friend.profile().profileTags()),
                presenceLabel(friend.availability()),
                friendRowActivity(friend, currentServerAddress));
    }

    static SybevexSocialRuntime.ProfileTag selectedProfileTag(
            List<SybevexSocialRuntime.ProfileTag> tags) {
        // Null-safe: null tags or null entries give null. Otherwise the first tag marked selected
        // wins.
        if (tags == null) return null;
        for (SybevexSocialRuntime.ProfileTag tag : tags) {
            if (tag != null && tag.selected()) return tag;
        }
        return null;
    }

    private SybevexSocialWorkspaceLayout.ActionButton footerAction(
            SybevexSocialWorkspaceLayout.Sidebar sidebar,
            boolean notifications) {
        SybevexSocialWorkspaceLayout.ActionButton natural = notifications
                ? SybevexSocialWorkspaceLayout.notificationAction(sidebar)
                : SybevexSocialWorkspaceLayout.managerAction(sidebar);
        // An invisible button is returned as is, so callers' visible() checks still work.
        if (!natural.visible()) return natural;
        UiRect bounds = MenuUiRuntime.region(
                "social",
                notifications ? "notifications" : "manage-friends",
                new UiRect(natural.left(), natural.top(), natural.width(), natural.height()),
                field_22789,
                field_22790);
        return new SybevexSocialWorkspaceLayout.ActionButton(
                (int) Math.round(bounds.x()),
                (int) Math.round(bounds.y()),
                (int) Math.round(bounds.right()),
                (int) Math.round(bounds.bottom()));
    }

    private void renderFriendsFooter(
            class_332 graphics,
            SybevexSocialWorkspaceLayout.Sidebar sidebar,
            int mouseX,
            int mouseY
    ) {
        // The footer repaints the rail background, hiding rows that scrolled underneath it.
        graphics.method_25294(
                sidebar.left() + 1,
                sidebar.footerTop(),
                sidebar.right(),
                sidebar.bottom(),
                RAIL_BACKGROUND);
        graphics.method_25294(
                sidebar.left() + 1,
                sidebar.footerTop(),
                sidebar.right(),
                sidebar.footerTop() + 1,
                0x805D5D68);
        SybevexSocialWorkspaceLayout.ActionButton notifications = footerAction(sidebar, true);
        SybevexSocialWorkspaceLayout.ActionButton action = footerAction(sidebar, false);
        for (SybevexSocialWorkspaceLayout.ActionButton control : new SybevexSocialWorkspaceLayout.ActionButton[]{
                notifications, action}) {
            // Notifications always look active. The manage button looks active in requests mode,
            // where it means back, or when online.
            boolean active = control == notifications || addingFriends
                    || SybevexOnlineControls.online();
            SybevexSettingsButtonSkin.button(
                    graphics,
                    control.left(),
                    control.top(),
                    control.width(),
                    control.height(),
                    control == action && active ? 0xFF8054B7 : 0xFF191919,
                    control.contains(mouseX, mouseY) && active ? 0xFF8E62C7 : 0xFF303034);
        }
        if (!addingFriends && !SybevexOnlineControls.online() && action.contains(mouseX, mouseY)) {
            scheduleHoverTooltip("footer-action-offline", "Currently Offline", mouseX, mouseY);
        }
        if (notifications.contains(mouseX, mouseY)) {
            scheduleHoverTooltip("footer-notifications", "Notifications", mouseX, mouseY);
        }
        drawRailIcon(graphics, notifications, "bell", false);
        // An unread social notification adds a 3x3 marker in the bell's top-right corner.
        if (SybevexNotificationHistory.unread(SybevexNotificationHistory.Category.SOCIAL)) {
            graphics.method_25294(
                    notifications.right() - 6,
                    notifications.top() + 3,
                    notifications.right() - 3,
                    notifications.top() + 6,
                    0xFFEF4444);
        }
        String actionLabel = fit(
                addingFriends ? "Back to Friends" : "+ Add Friend",
                Math.max(1, action.width() - 6));
        graphics.method_51433(
                field_22793,
                actionLabel,
                action.left() + Math.max(
                        0,
                        (action.width() - field_22793.method_1727(actionLabel)) / 2),
                action.top() + Math.max(
                        1,
                        (action.height() - field_22793.field_2000) / 2),
                SybevexMenuTextures.buttonTextColor(
                        addingFriends || SybevexOnlineControls.online(),
                        action.contains(mouseX, mouseY),
                        false),
                true);
        // Offline hides messages. A failure wins over a notice, and the loading banner shows only
        // when there is neither. Both use a 12 px band above the footer.
        String message = !SybevexOnlineControls.online()
                ? null
                : failure != null ? failure : notice;
        if (message != null) {
            graphics.method_25294(
                    sidebar.left() + 1,
                    sidebar.footerTop() - 12,
                    sidebar.right(),
                    sidebar.footerTop(),
                    RAIL_RAISED);
            graphics.method_51433(
                    field_22793,
                    fit(message, sidebar.width() - 12),
                    sidebar.left() + 6,
                    sidebar.footerTop() - 10,
                    failure != null ? 0xFFFCA5A5 : 0xFF86EFAC,
                    false);
        } else if (loading) {
            graphics.method_25294(
                    sidebar.left() + 1,
                    sidebar.footerTop() - 12,
                    sidebar.right(),
                    sidebar.footerTop(),
                    RAIL_RAISED);
            graphics.method_51433(
                    field_22793,
                    "Syncing with Core...",
                    sidebar.left() + 6,
                    sidebar.footerTop() - 10,
                    0xFFA1A1AA,
                    false);
        }
    }

    private UiRect friendBannerMore(PreviewPlacement placement) {
        SybevexSocialWorkspaceLayout.PreviewCard card = placement.card();
        // A 20x18 button 28 px in from the card's right edge and 7 px down. It is clipped to the
        // top 56 px so an editor override cannot push it out of the banner.
        UiRect more = MenuUiRuntime.region(
                "social",
                "profile-more",
                new UiRect(card.right() - 28, card.top() + 7, 20, 18),
                field_22789,
                field_22790);
        return more.intersection(new UiRect(
                card.left(),
                card.top(),
                card.width(),
                Math.min(56, card.height())));
    }

    private void renderFriendBannerActions(class_332 graphics, PreviewPlacement placement) {
        SybevexSocialWorkspaceLayout.PreviewCard card = placement.card();
        if (placement.friend().favorite()) {
            UiRect badge = MenuUiRuntime.region(
                    "social",
                    "profile-favorite",
                    new UiRect(card.left() + 8, card.top() + 7, 78, 18),
                    field_22789,
                    field_22790);
            fillRounded(
                    graphics,
                    (int) badge.x(),
                    (int) badge.y(),
                    (int) badge.right(),
                    (int) badge.bottom(),
                    5,
                    0xE6111318);
            graphics.method_51433(
                    field_22793,
                    "★ Favorited",
                    (int) badge.x() + 5,
                    (int) badge.y() + 5,
                    0xFFF4CD70,
                    false);
        }
        UiRect more = friendBannerMore(placement);
        // The more button shows while the menu is open or the pointer is over the banner band;
        // otherwise only the favourite badge is drawn.
        boolean revealed = friendMenuUserId != null
                || inside(lastMouseX, lastMouseY, card.left(), card.top(), card.right(), card.top() + 56);
        if (!revealed) return;
        fillRounded(
                graphics,
                (int) more.x(),
                (int) more.y(),
                (int) more.right(),
                (int) more.bottom(),
                5,
                more.contains(lastMouseX, lastMouseY) ? 0xFF36343F : 0xD9111318);
        int centerX = (int) (more.x() + more.width() / 2d);
        int centerY = (int) (more.y() + more.height() / 2d);
        // Three 2x2 dots, 5 px apart, centred in the button.
        for (int offset : new int[]{-5, 0, 5}) {
            graphics.method_25294(
                    centerX + offset - 1,
                    centerY - 1,
                    centerX + offset + 1,
                    centerY + 1,
                    0xFFF4F4F5);
        }
    }

    private SybevexSocialRuntime.Friend menuFriend() {
        // Looked up in the current list by id, so the menu closes once the friend disappears; the
        // result is adjusted for the current server.
        return friends.stream()
                .filter(value -> value.userId().equals(friendMenuUserId))
                .findFirst()
                .map(value -> friendOnCurrentServer(value, currentServerAddress()))
                .orElse(null);
    }

    private void openFriendMenu(SybevexSocialRuntime.Friend friend, double mouseX, double mouseY) {
        // Opening the menu pins its friend and drops any hover, so the card stays on that friend
        // while the menu is open.
        selectedUserId = friend.userId();
        hoveredUserId = null;
        hoverLeaveDeadlineNanos = 0L;
        friendMenuUserId = friend.userId();
        // The session generation is captured, so every entry except profile turns disabled if the
        // session changes while the menu is open.
        friendMenuGeneration = SybevexSocialRuntime.sessionGeneration();
        statusMenuOpen = false;
        friendMenuFocus = 0;
        friendMenuKeyboard = false;
        // Placed at the pointer. The anchor keeps this position so the render can pass it through
        // the editor region again on every frame.
        friendMenuBounds = SybevexFriendActionsMenu.placement(mouseX, mouseY, field_22789, field_22790);
        friendMenuAnchor = friendMenuBounds;
        requestSelectedBanner();
    }

    private void closeFriendMenu() {
        // Focus and keyboard mode are left as they are; openFriendMenu resets them.
        friendMenuUserId = null;
        friendMenuBounds = null;
        friendMenuAnchor = null;
    }

    private UiRect friendMenuRow(int index) {
        String action = SybevexFriendActionsMenu.ACTIONS.get(index);
        // Each row may be moved by the editor but is clipped to the menu bounds.
        return MenuUiRuntime.region(
                "social",
                "friend-menu-" + action,
                SybevexFriendActionsMenu.row(friendMenuBounds, index),
                field_22789,
                field_22790).intersection(friendMenuBounds);
    }

    private boolean friendMenuEnabled(
            String action,
            SybevexSocialRuntime.Friend friend
    ) {
        // Everything is disabled once the friend is gone or the session changed.
        if (friend == null
                || friendMenuGeneration != SybevexSocialRuntime.sessionGeneration()) {
            return false;
        }
        // The profile entry only needs the friend. Every other entry also needs a connection and
        // no relationship change in flight.
        if (action.equals("profile")) return true;
        if (!SybevexOnlineControls.online() || pendingRelationshipUserId != null) return false;
        return switch (action) {
            // Invite needs a server the friend can be invited to. Request works when an invite can
            // be requested or the friend can be joined directly. All other actions are allowed.
            case "invite" -> pendingInviteUserId == null && canOfferServerInvite(friend);
            case "request" -> pendingInviteUserId == null
                    && ("available".equals(friend.inviteRequestState()) || joinable(friend));
            default -> true;
        };
    }

    private void renderFriendMenu(class_332 graphics, int mouseX, int mouseY) {
        SybevexSocialRuntime.Friend friend = menuFriend();
        if (friend == null) {
            closeFriendMenu();
            return;
        }
        // Re-placed from the edited anchor on every frame, so editor changes apply while the menu
        // is open.
        UiRect anchor = MenuUiRuntime.region(
                "social",
                "friend-menu",
                friendMenuAnchor,
                field_22789,
                field_22790);
        friendMenuBounds = SybevexFriendActionsMenu.placement(
                anchor.x(), anchor.y(), field_22789, field_22790);
        int left = (int) friendMenuBounds.x();
        int top = (int) friendMenuBounds.y();
        int right = (int) friendMenuBounds.right();
        int bottom = (int) friendMenuBounds.bottom();
        // Drawn in three layers: an offset translucent shadow, a 1 px border and the inner fill.
        fillRounded(graphics, left - 2, top + 2, right + 2, bottom + 4, 8, 0x65000000);
        fillRounded(graphics, left, top, right, bottom, 7, 0xFF45424C);
        fillRounded(graphics, left + 1, top + 1, right - 1, bottom - 1, 6, 0xFF18171E);
        for (int index = 0; index < SybevexFriendActionsMenu.ACTIONS.size(); index++) {
            String action = SybevexFriendActionsMenu.ACTIONS.get(index);
            UiRect row = friendMenuRow(index);
            boolean enabled = friendMenuEnabled(action, friend);
            boolean hovered = !friendMenuKeyboard && row.contains(mouseX, mouseY);
            // A row is highlighted only when enabled, either under the mouse (outside keyboard
            // mode) or holding keyboard focus.
            if (enabled && (hovered || friendMenuFocus == index)) {
                fillRounded(
                        graphics,
                        (int) row.x(),
                        (int) row.y(),
                        (int) row.right(),
                        (int) row.bottom(),
                        4,
                        0xFF33303F);
            }
            // Separators sit 4 px above rows 2 and 5, splitting the list into three groups.
            if (index == 2 || index == 5) {
                graphics.method_25294(
                        left + 9, (int) row.y() - 4, right - 9, (int) row.y() - 3, 0xFF39353F);
            }
            // Unfriend and block use a warning colour; disabled rows are grey.
            int color = !enabled ? 0xFF71717A
                    : action.equals("unfriend")
                            || action.equals("block")
                                    ? 0xFFF49C9C : 0xFFF4F4F5;
            String label = SybevexFriendActionsMenu.label(action, friend.favorite());
            if (action.equals("request")
                    && "pending".equals(friend.inviteRequestState())) {
                label = "Join request pending";
            }
            graphics.method_51433(
                    field_22793,
                    fit(label, (int) row.width() - 26),
                    (int) row.x() + 7,
                    (int) row.y() + 7,
                    color,
                    false);
            // The profile row gets an arrow glyph at its right: a top bar, a right bar and a
            // 7-step diagonal.
            if (action.equals("profile")) {
                int x = (int) row.right() - 16;
                int y = (int) row.y() + 7;
                graphics.method_25294(x + 2, y, x + 8, y + 1, color);
                graphics.method_25294(x + 7, y, x + 8, y + 6, color);
                for (int step = 0; step < 7; step++) {
                    graphics.method_25294(x + step, y + 7 - step, x + step + 1, y + 8 - step, color);
                }
            }
        }
    }

    private void activateFriendMenu(String action) {
        SybevexSocialRuntime.Friend friend = menuFriend();
        // Checked again at activation, because keyboard activation does not go through the
        // render's checks.
        if (!friendMenuEnabled(action, friend)) return;
        // The menu closes before the action runs, so the action can open other UI.
        closeFriendMenu();
        switch (action) {
            case "invite" -> sendServerInvite(friend);
            case "request" -> {
                // Request joins directly when the friend's public server is joinable, otherwise it
                // asks for a private invite.
                if (joinable(friend)) join(friend);
                else requestPrivateInvite(friend);
            }
            case "profile" -> {
                try {
                    SybevexSocialRuntime.openFullProfile(friend.profile());
                } catch (RuntimeException unavailable) {
                    failure = "Could not open that profile.";
                }
            }
            // Any other action goes to the relationship call. Favorite on a friend who is already
            // a favourite becomes "unfavorite".
            default -> changeFriendRelationship(
                    friend,
                    action.equals("favorite") && friend.favorite()
                            ? "unfavorite"
                            : action);
        }
    }

    private void changeFriendRelationship(SybevexSocialRuntime.Friend friend, String operation) {
        // Only one relationship change at a time; further calls are ignored.
        if (pendingRelationshipUserId != null) return;
        pendingRelationshipUserId = friend.userId();
        long generation = SybevexSocialRuntime.sessionGeneration();
        failure = null;
        notice = null;
        SybevexSocialRuntime.friendAction(friend.userId(), operation).whenComplete((ignored, error) ->
                field_22787.execute(() -> {
                    // Results are applied only while the same session is active and the drawer is
                    // still attached to the current host.
                    if (generation != SybevexSocialRuntime.sessionGeneration()
                            || !isAttachedToCurrentHost()) return;
                    pendingRelationshipUserId = null;
                    if (error != null) {
                        failure = failureMessage(error, "Could not update that friend.");
                        return;
                    }
                    // The list is updated locally straight away, removing the friend or flipping
                    // the favourite flag, then a refresh brings in the server's view.
                    if (operation.equals("unfriend") || operation.equals("block")) {
                        friends = friends.stream()
                                .filter(value -> !value.userId().equals(friend.userId()))
                                .toList();
                        clearPreview();
                    } else {
                        friends = friends.stream()
                                .map(value -> value.userId().equals(friend.userId())
                                        ? value.withFavorite(operation.equals("favorite")) : value)
                                .toList();
                    }
                    // Any operation other than favorite, unfavorite and unfriend reports "User
                    // blocked."
                    notice = switch (operation) {
                        case "favorite" -> "Friend favorited.";
                        case "unfavorite" -> "Favorite removed.";
                        case "unfriend" -> "Friend removed.";
                        default -> "User blocked.";
                    };
                    refresh();
                }));
    }

    /**
     * Text for an activity card: heading, title, detail and an optional third line, whether it
     * uses the server-icon frame, and the activity used for the duration tooltip.
     */
    record MiniActivityPresentation(
            String heading,
            String title,
            String detail,
            String extra,
            boolean serverActivity,
            SybevexSocialRuntime.Activity timedActivity
    ) { }

    private void renderMiniProfile(
            class_332 graphics,
            PreviewPlacement placement
    ) {
        var friend = placement.friend();
        var viewer = placement.viewer();
        var cardLayout = placement.card();
        if (!cardLayout.visible()) return;
        var cardLeft = cardLayout.left();
        var top = cardLayout.top();
        var cardRight = cardLayout.right();
        int cardBottom = cardLayout.bottom();
        // The content layout is measured first, so description and activity positions are known
        // before drawing.
        var content = miniProfileContent(
                friend, viewer, cardLayout.width(), cardLayout.height()
        );
        int radius = FabricUiCorners.radiusPixels(
                "social", "profile-card",
                new UiRect(cardLeft, top, cardRight - cardLeft, cardBottom - top),
                8
        );
        // Soft drop shadow, darker towards the card
        for (var i = 5; i > 0; i--) {
            // Five shadow layers, each shifted left and down. Alpha is (10+(5-i)*7): from 10 at
            // the outermost layer (i=5) to 38 at the innermost (i=1).
            fillRounded(graphics, cardLeft - i, top + i, cardRight - i, cardBottom + i, radius + 1, (10 + (5 - i) * 7) << 24);
        }
        var profile = friend.profile();
        // For blocked users only the shadow and a placeholder are drawn.
        if (SybevexBlockedUsers.containsUser(profile.userId())) {
            graphics.method_51433(this.field_22793, "[blocked user]", cardLeft + 12, top + 12, 0xFFA1A1AA, false);
            return;
        }
        // Outline and surface are both gradients from the profile colours: the outline at 135
        // degrees, the surface with its colours swapped at 155 degrees.
        var theme = SybevexSocialProfileTheme.fromColors(
                profile.profileColors().bannerRgb(), profile.profileColors().profileRgb()
        );
        renderRoundedGradient(
                graphics, cardLeft, top, cardRight, cardBottom, radius,
                theme.outlineStartRgb(), theme.outlineEndRgb(), 135
        );
        renderRoundedGradient(
                graphics, cardLeft + 1, top + 1, cardRight - 1, cardBottom - 1, Math.max(0, radius - 1),
                theme.surfaceEndRgb(), theme.surfaceStartRgb(), 155
        );
        // The banner covers at most the top 56 px, stopping 1 px above the card bottom.
        var bannerBottom = Math.min(cardBottom - 1, top + 56);
        renderMiniProfileBanner(graphics, profile, cardLeft + 1, top + 1, cardRight - 1, bannerBottom);
        if (!viewer) renderFriendBannerActions(graphics, placement);
        var avatarSize = 40;
        var avatarX = cardLeft + 10;
        // The 40 px avatar overlaps the banner by 20 px.
        var avatarY = bannerBottom - 20;
        // Only the viewer's card gets a background plate behind the avatar.
        if (viewer) {
            fillRounded(
                    graphics, avatarX - 3, avatarY - 3, avatarX + avatarSize + 3, avatarY + avatarSize + 3, 6,
                    avatarBackground(profile, skin(profile))
            );
        }
        renderAvatar(graphics, profile, avatarX, avatarY, avatarSize, gray(friend.availability()), viewer);
        statusDot(graphics, avatarX + avatarSize - 2, avatarY + avatarSize - 2, availabilityColor(friend.availability()), MINI_PROFILE_STATUS_DOT_SIZE);
        var identityX = avatarX + avatarSize + 8;
        var identityY = bannerBottom + 5;
        // The name line is ceil(lineHeight*1.2) tall, so 9 becomes 11.
        var identityHeight = scaledTextHeight(field_22793.field_2000, MINI_PROFILE_NAME_SCALE);
        var selectedTag = selectedProfileTag(profile.profileTags());
        if (selectedTag != null) {
            renderProfileTagBadge(graphics, selectedTag, identityX, identityY, identityHeight);
            // The tag badge is as tall as the name line and moves the name right by its size plus
            // 4 px.
            identityX += identityHeight + 4;
        }
        renderScaledProfileText(
                graphics,
                class_2561.method_43470(profile.displayName()).method_27692(class_124.field_1067),
                identityX,
                identityY,
                cardRight - identityX - 7,
                theme.textArgb(),
                MINI_PROFILE_NAME_SCALE,
                theme.textShadow()
        );
        var identityBottom = identityY + identityHeight;
        var minecraftName = profile.minecraftName();
        // The account name is drawn only when it differs from the display name.
        if (minecraftName != null && !minecraftName.equalsIgnoreCase(profile.displayName())) {
            renderScaledProfileText(
                    graphics,
                    class_2561.method_43470(minecraftName),
                    identityX,
                    identityBottom + 2,
                    cardRight - identityX - 7,
                    theme.mutedArgb(),
                    1.0f,
                    false
            );
            identityBottom += field_22793.field_2000 + 2;
        }
        // Content starts below whichever is lower, the avatar or the name lines.
        var contentTop = Math.max(avatarY + avatarSize + 4, identityBottom + 4);
        renderPreviewTags(
                graphics, profile.profileTags(), cardLeft + 10, cardRight - 10, contentTop, theme.mutedArgb()
        );
        var bioLines = content.bioLines();
        var y = top + content.descriptionY();
        if (!bioLines.isEmpty()) {
            var descriptionTop = y - 3;
            var descriptionBottom = y + bioLines.size() * 11 + 2;
            // Only the viewer's own description is clickable; the click is handled through
            // profileDescriptionAction.
            var descriptionHovered = viewer && inside(
                    lastMouseX, lastMouseY, cardLeft + 7, descriptionTop, cardRight - 7, descriptionBottom
            );
            if (viewer) {
                fillRounded(
                        graphics, cardLeft + 7, descriptionTop, cardRight - 7, descriptionBottom, 5,
                        descriptionHovered ? 0x367C3AED : 0x16181720
                );
                profileDescriptionAction = new ProfileDescriptionAction(
                        profile.userId(), cardLeft + 7, descriptionTop, cardRight - 7, descriptionBottom
                );
                if (descriptionHovered) {
                    scheduleHoverTooltip("profile-description", "Edit your profile description on Sybevex", (int) lastMouseX, (int) lastMouseY);
                }
            }
            for (var line : bioLines) {
                graphics.method_51433(
                        field_22793,
                        line,
                        cardLeft + 10,
                        y,
                        theme.descriptionArgb(descriptionHovered),
                        false
                );
                y += 11;
            }
        }
        // Drawn only when miniProfileContent kept space for the activity.
        if (content.activityHeight() > 0) {
            var activityTop = top + content.activityY();
            renderMiniActivity(
                    graphics,
                    friend,
                    viewer,
                    cardLeft + 9,
                    activityTop,
                    cardRight - 9,
                    activityTop + content.activityHeight()
            );
        }
    }

    private MiniProfileContent miniProfileContent(
            SybevexSocialRuntime.Friend friend,
            boolean viewer,
            int cardWidth,
            int maximumHeight
    ) {
        var profile = friend.profile();
        // Must match the condition used when drawing, or the measured height would be wrong.
        var showMinecraftName =
                profile.minecraftName() != null
                        && !profile.minecraftName().equalsIgnoreCase(profile.displayName());
        var bodyTop = miniProfileBodyTop(
                field_22793.field_2000,
                showMinecraftName,
                !profile.profileTags().isEmpty()
        );
        var activityHeight = miniProfileActivityHeight(
                friend,
                viewer,
                currentServerAddress(),
                LocalClientSettingsRuntime.preferenceEnabled("social.activity_status")
        );
        // The activity block is dropped when it would not fit together with at least one 11 px
        // line.
        if (bodyTop + activityHeight + 11 > maximumHeight) activityHeight = 0;
        var reservedActivity = activityHeight == 0 ? 0 : activityHeight + 3;
        // Remaining height is split into 11 px bio lines after 19 px of padding. For example, max
        // 260, body top 80 and a 52 px activity (55 reserved) give (260-80-55-19)/11 = 9 lines.
        var maximumBioLines = Math.max(0, (maximumHeight - bodyTop - reservedActivity - 19) / 11);
        var bio = profile.profileDescription();
        // The viewer sees a prompt in place of an empty description.
        if (viewer && (bio == null || bio.isBlank())) {
            bio = "Add a profile description";
        }
        var bioLines = bio == null || bio.isBlank()
                ? java.util.List.<String>of()
                : wrap(bio, Math.max(1, cardWidth - 20), maximumBioLines);
        return miniProfileContent(bodyTop, bioLines, activityHeight);
    }

    static int miniProfileBodyTop(
            int lineHeight,
            boolean minecraftName,
            boolean tags
    ) {
        // At least 80 px; tags add 16. For example, a 9 px line with an account name and tags
        // gives max(80, 61+11+11+4) + 16 = 103; without either, 61+11+4 = 76 becomes 80.
        return Math.max(80, 61 + scaledTextHeight(lineHeight, MINI_PROFILE_NAME_SCALE)
                + (minecraftName ? lineHeight + 2 : 0) + 4)
                + (tags ? 16 : 0);
    }

    static int miniProfileActivityHeight(
            SybevexSocialRuntime.Friend friend,
            boolean viewer,
            String currentServer,
            boolean enabled
    ) {
        // 0 when the preference is off or there is neither activity nor server; otherwise 52 px,
        // or 70 px when a footer button row is needed.
        if (!enabled) return 0;
        var serverAddress = activityServerAddress(friend, currentServer, viewer);
        if (friend.profile().activity() == null && serverAddress == null) return 0;
        return miniActivityFooterLabel(friend, viewer, serverAddress) == null ? 52 : 70;
    }

    static MiniProfileContent miniProfileContent(
            int bodyTop,
            java.util.List<String> bioLines,
            int activityHeight
    ) {
        // For example, body top 80, two bio lines and a 52 px activity give descriptionY 88,
        // description bottom 88+22+3 = 113, activityY 116 and height 116+52+8 = 176.
        var descriptionY = bodyTop + (bioLines.isEmpty() ? 0 : 8);
        var descriptionBottom = bioLines.isEmpty()
                ? bodyTop
                : descriptionY + bioLines.size() * 11 + 3;
        var activityY = descriptionBottom + (activityHeight == 0 ? 0 : 3);
        return new MiniProfileContent(
                java.util.List.copyOf(bioLines),
                descriptionY,
                activityY,
                activityHeight,
                activityY + activityHeight + 8
        );
    }

    record MiniProfileContent(
            java.util.List<String> bioLines,
            int descriptionY,
            int activityY,
            int activityHeight,
            int height
    ) { }

    void renderMiniActivity(
            class_332 graphics,
            SybevexSocialRuntime.Friend friend,
            boolean viewer,
            int left,
            int top,
            int right,
            int bottom
    ) {
        // The preview instance ignores the activity-status preference.
        if (!activityPreview
                && !LocalClientSettingsRuntime.preferenceEnabled("social.activity_status")
        ) {
            return;
        }
        var activity = friend.profile().activity();
        var serverAddress = activityServerAddress(friend, currentServerAddress(), viewer);
        if (activity == null && serverAddress == null) return;
        var presentation = miniActivityPresentation(activity, serverAddress, viewer);
        var viewButtonLabel = miniActivityFooterLabel(friend, viewer, serverAddress);
        var widgetKey = activityWidgetKey(activity);
        var naturalCard = new UiRect(left, top, right - left, bottom - top);
        // The editor can restyle the card per widget key; its result replaces all four edges.
        var card = MenuUiRuntime.region(
                "activity-widgets", widgetKey, null, naturalCard, naturalCard, naturalCard
        );
        left = (int) card.x();
        top = (int) card.y();
        right = left + (int) card.width();
        bottom = top + (int) card.height();
        var radius = FabricUiCorners.radiusPixels("activity-widgets", widgetKey, card, 8);
        var serverActivity = presentation.serverActivity();
        var publicServer = serverActivity && miniActivityServerArtwork(
                friend, viewer, serverAddress
        );
        // A server colour is used only once the icon is available; otherwise the card falls back
        // to grey.
        var serverIconAvailable = publicServer && serverIconTextures.hasIcon(serverAddress);
        var serverTheme = serverActivity
                ? SybevexSocialProfileTheme.fromColors(
                miniActivityServerRgb(friend, this.viewer, serverIconAvailable),
                miniActivityServerRgb(friend, this.viewer, serverIconAvailable)
        )
                : null;
        // Light or missing themes get dark text; dark themes get light text with a shadow.
        var text = serverTheme == null || serverTheme.tone() == SybevexSocialProfileTheme.Tone.LIGHT
                ? ACTIVITY_LIGHT_TEXT : 0xFFF4F4F5;
        var muted = serverTheme == null || serverTheme.tone() == SybevexSocialProfileTheme.Tone.LIGHT
                ? ACTIVITY_LIGHT_MUTED : 0xFFA1A1AA;
        var textShadow = serverTheme != null && serverTheme.tone() == SybevexSocialProfileTheme.Tone.DARK;
        if (serverTheme == null) {
            fillActivityRounded(graphics, left, top, right, bottom, radius, ACTIVITY_LIGHT_BORDER);
            fillActivityRounded(graphics, left + 1, top + 1, right - 1, bottom - 1, Math.max(0, radius - 1), ACTIVITY_LIGHT_SURFACE);
        } else {
            renderRoundedGradient(
                    graphics, left, top, right, bottom, radius,
                    serverTheme.outlineStartRgb(), serverTheme.outlineEndRgb(), 135
            );
            renderRoundedGradient(
                    graphics, left + 1, top + 1, right - 1, bottom - 1, Math.max(0, radius - 1),
                    serverTheme.surfaceStartRgb(), serverTheme.surfaceEndRgb(), 135
            );
        }
        var headingBounds = activityPart(
                widgetKey, "heading", card, left + 7, top + 4, right - left - 24, 10
        );
        graphics.method_51433(
                field_22793,
                fit(presentation.heading(), (int) headingBounds.width()),
                (int) headingBounds.x(),
                (int) headingBounds.y(),
                muted,
                textShadow
        );
        // The dot reads active for server activities, grey with no activity, and idle for IDLE.
        var presence = serverActivity ? 0xFF34D399
                : activity == null ? 0xFF71717A
                : activity.kind() == SybevexSocialRuntime.ActivityKind.IDLE ? 0xFFFBBF24 : 0xFF34D399;
        // The halo keeps the dot's RGB at alpha 0x2A.
        fillActivityRounded(
                graphics, right - 11, top + 4, right - 3, top + 12, 4, 0x2A000000 | (presence & 0xFFFFFF)
        );
        fillActivityRounded(graphics, right - 9, top + 6, right - 5, top + 10, 2, presence);
        var presenceTooltip = miniActivityPresenceTooltip(
                presentation.timedActivity(), Instant.now(), lastMouseX, lastMouseY, right, top
        );
        if (presenceTooltip != null) {
            scheduleHoverTooltip(
                    "activity-presence", presenceTooltip, (int) lastMouseX, (int) lastMouseY
            );
        }
        var artLeft = left + 7;
        var artTop = top + 18;
        var artSize = miniActivityArtSize(serverActivity);
        var artBounds = activityPart(
                widgetKey, "artwork", card, artLeft, artTop, artSize, artSize
        );
        artLeft = (int) artBounds.x();
        artTop = (int) artBounds.y();
        // The edited artwork box is made square using its smaller side, at least 1 px.
        artSize = Math.max(1, (int) Math.min(artBounds.width(), artBounds.height()));
        var artRadius = FabricUiCorners.radiusPixels(
                "activity-widgets", widgetKey + "/artwork", artBounds,
                serverActivity ? 7 : Math.max(1, artSize / 6)
        );
        var artInset = 2;
        var iconLeft = artLeft + artInset;
        var iconTop = artTop + artInset;
        var iconRight = artLeft + artSize - artInset;
        var iconBottom = artTop + artSize - artInset;
        // Non-server activities use one flat colour for both layers; server activities use the
        // theme's end colours at full alpha.
        var artBorder = serverTheme == null
                ? miniActivityArtBackground(activity)
                : 0xFF000000 | serverTheme.outlineEndRgb();
        var artSurface = serverTheme == null
                ? miniActivityArtBackground(activity)
                : 0xFF000000 | serverTheme.surfaceEndRgb();
        fillActivityRounded(graphics, artLeft, artTop, artLeft + artSize, artTop + artSize, artRadius, artBorder);
        fillActivityRounded(
                graphics, artLeft + 1, artTop + 1, artLeft + artSize - 1, artTop + artSize - 1,
                Math.max(0, artRadius - 1), artSurface
        );
        // Public server activities try the cached icon first; a server activity without one gets
        // the placeholder.
        var renderedServerIcon = publicServer && serverIconTextures.render(
                graphics, serverAddress, iconLeft, iconTop, iconRight, iconBottom
        );
        if (serverActivity && !renderedServerIcon) {
            renderMissingServerIcon(graphics, iconLeft, iconTop, iconRight, iconBottom);
        } else if (!serverActivity
                && miniActivityIcon(activity).startsWith("sybevex-")) {
            // Icons with the "sybevex-" prefix fill the inset box, clipped to rounded corners. The
            // corner ratio is taken relative to the width and capped at 0.5.
            var imageBounds = new UiRect(
                    iconLeft, iconTop, iconRight - iconLeft, iconBottom - iconTop
            );
            FabricUiCorners.draw(graphics, imageBounds, Math.min(
                    0.5,
                    Math.max(0, artRadius - artInset)
                            / imageBounds.width()
            ), () -> NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, class_2960.method_60655(
                    "sybevex",
                    "activity/" + miniActivityIcon(activity)
            ),
                    iconLeft,
                    iconTop,
                    iconRight - iconLeft,
                    iconBottom - iconTop,
                    -1
            ));
        } else if (!serverActivity) {
            // Icons without the "sybevex-" prefix are drawn as a centred 19px tinted symbol rather
            // than filling the inset area.
            var symbolSize = 19;
            NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, class_2960.method_60655("sybevex", "activity/" + miniActivityIcon(activity)), artLeft + (artSize - symbolSize) / 2, artTop + (artSize - symbolSize) / 2, symbolSize, symbolSize, miniActivityArtForeground(activity));
        }
        // The text column starts 6 px right of the artwork and keeps 6 px from the right edge.
        var textLeft = artLeft + artSize + 6;
        var textWidth = Math.max(1, right - textLeft - 6);
        var titleBounds = activityPart(
                widgetKey, "title", card, textLeft, artTop, textWidth, 10
        );
        graphics.method_51433(
                field_22793,
                fit(presentation.title(), (int) titleBounds.width()),
                (int) titleBounds.x(),
                (int) titleBounds.y(),
                text,
                textShadow
        );
        var detail = presentation.detail();
        if (detail != null) {
            var detailBounds = activityPart(
                    widgetKey, "detail", card, textLeft, artTop + 11, textWidth, 10
            );
            graphics.method_51433(
                    field_22793,
                    fit(detail, (int) detailBounds.width()),
                    (int) detailBounds.x(),
                    (int) detailBounds.y(),
                    serverTheme == null ? ACTIVITY_LIGHT_DETAIL : muted,
                    false
            );
        }
        var extra = presentation.extra();
        if (extra != null) {
            // The third line is not routed through the editor.
            graphics.method_51433(field_22793, fit(extra, textWidth), textLeft, artTop + 22, muted, false);
        }
        // The button appears only with a server theme. Only joinable friends other than the viewer
        // get a clickable button, recorded in activityJoinAction.
        if (viewButtonLabel != null && serverTheme != null) {
            var buttonLeft = left + 7;
            var buttonTop = bottom - 18;
            var buttonRight = right - 7;
            var buttonBottom = bottom - 5;
            var actionable = joinable(friend) && !viewer;
            var hovered = actionable && inside(lastMouseX, lastMouseY, buttonLeft, buttonTop, buttonRight, buttonBottom);
            var button = actionable && !hovered ? serverTheme.outlineEndRgb() : serverTheme.surfaceEndRgb();
            var buttonText = actionable ? miniActivityButtonText(serverTheme) : muted;
            fillActivityRounded(graphics, buttonLeft, buttonTop, buttonRight, buttonBottom, 5, 0xFF000000 | button);
            graphics.method_25300(
                    field_22793, viewButtonLabel, (buttonLeft + buttonRight) / 2, buttonTop + 2, buttonText
            );
            if (actionable) {
                activityJoinAction = new ActivityJoinAction(
                        friend.userId(), buttonLeft, buttonTop, buttonRight, buttonBottom
                );
            }
            if (actionable && hovered) {
                scheduleHoverTooltip(
                        "activity-join:" + friend.userId(),
                        "Join Server",
                        (int) lastMouseX,
                        (int) lastMouseY
                );
            }
        }
    }

    private static void renderMissingServerIcon(
            class_332 graphics,
            int left,
            int top,
            int right,
            int bottom
    ) {
        // The whole 64x64 texture is scaled into the given box.
        NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED, MISSING_SERVER_ICON,
                left, top, 0f, 0f, right - left, bottom - top, 64, 64, 64, 64, -1);
    }

    private int renderPreviewTags(
            class_332 graphics,
            java.util.List<SybevexSocialRuntime.ProfileTag> tags,
            int left,
            int right,
            int y,
            int muted
    ) {
        var x = left;
        // At most 12 badges. With more than 12 tags, 11 badges and an ellipsis are drawn. Drawing
        // also stops when the next 11 px badge would pass right. For example, 15 tags give 11
        // badges at 14 px steps, then the ellipsis.
        var badgeCount = Math.min(tags.size(), 12);
        var visibleBadges = tags.size() > 12 ? 11 : badgeCount;
        var rendered = 0;
        while (rendered < visibleBadges && x + 11 <= right) {
            renderProfileTagBadge(graphics, tags.get(rendered), x, y, 11);
            x += 14;
            rendered++;
        }
        if (tags.size() > 12 && x + 11 <= right) {
            graphics.method_51433(field_22793, "…", x + 1, y, muted, false);
        }
        // Returns the y after the badge row (11 px plus 5 px spacing), or y unchanged when there
        // are no tags.
        return tags.isEmpty() ? y : y + 11 + 5;
    }

    private boolean renderProfileTagBadge(class_332 graphics, SybevexSocialRuntime.ProfileTag tag, int x, int y,
            int size) {
        // Always returns true. Without an asset it draws a rounded square (radius size/3, at least
        // 1) with the label's first letter; the label must therefore be non-empty.
        if (SybevexSocialAssetRuntime.renderProfileTag(graphics, tag, x, y, size)) {
            return true;
        }
        // Without an asset, draw a rounded square with the tag's first letter centered in it.
        fillRounded(graphics, x, y, x + size, y + size, Math.max(1, size / 3), tag.colorArgb());
        String fallback = tag.label().substring(0, 1);
        graphics.method_51433(field_22793, fallback,
                x + Math.max(0, (size - field_22793.method_1727(fallback)) / 2),
                y + Math.max(0, (size - 9) / 2), -1, true);
        return true;
    }

    /** Counts friends whose availability is not offline. */
    private static int onlineFriendCount(List<SybevexSocialRuntime.Friend> friends) {
        int count = 0;
        for (SybevexSocialRuntime.Friend friend : friends) {
            if (friend.availability() != SybevexSocialRuntime.Availability.OFFLINE) {
                count++;
            }
        }
        return count;
    }

    private void renderRetainedChrome(class_332 graphics, int left, int top, int right, int bottom,
            int mainTop, int mainBottom) {
        // Builds a one-frame retained layout: a header, a row of rail and detail panels, and a
        // footer inside a 1 px padded, outlined root.
        int innerLeft = left + 1;
        int innerRight = right - 1;
        int innerWidth = Math.max(1, innerRight - innerLeft);
        int headerHeight = Math.max(1, 61);
        int mainHeight = Math.max(1, mainBottom - mainTop);
        int footerHeight = Math.max(1, 35);
        // The rail panel is one pixel narrower than the sidebar, clamped to the inner width; the
        // detail panel takes the rest.
        int railWidth = Math.max(1, Math.min(innerWidth, railWidth() - 1));
        int detailWidth = Math.max(1, innerWidth - railWidth);

        UiNode header = UiComponents.panel(
                socialId("chrome/header"),
                LayoutSpec.fixed(innerWidth, headerHeight),
                UiStyle.none());
        UiNode rail = UiComponents.panel(
                socialId("chrome/rail"),
                LayoutSpec.fixed(railWidth, mainHeight),
                retainedSurfaceStyle("color.surface", true));
        UiNode detail = UiComponents.panel(
                socialId("chrome/detail"),
                LayoutSpec.fixed(detailWidth, mainHeight),
                retainedSurfaceStyle("color.background", false));
        UiNode body = UiComponents.panel(
                socialId("chrome/body"),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(innerWidth, mainHeight)
                        .build(),
                UiStyle.none(),
                rail,
                detail);
        UiNode footer = UiComponents.panel(
                socialId("chrome/footer"),
                LayoutSpec.fixed(innerWidth, footerHeight),
                retainedSurfaceStyle("color.surface.raised", false));
        UiNode root = UiComponents.panel(
                socialId("chrome/root"),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(right - left, bottom - top)
                        .padding(Insets.all(1))
                        .build(),
                retainedOutlinedStyle("color.background"),
                header,
                body,
                footer);
        retainedUi.render(root, new UiRect(left, top, right - left, bottom - top), SOCIAL_THEME, graphics, field_22793);
    }

    private static UiStyle retainedSurfaceStyle(String backgroundToken, boolean outlined) {
        // The surface style uses the medium radius; outlined adds a hairline outline stroke.
        UiStyle style = new UiStyle(backgroundToken, "color.text", "typography.body",
                "metric.radius.medium", null, true, 1.0D);
        return outlined ? style.withShape(null, "color.outline", "metric.stroke.hairline") : style;
    }

    private static UiStyle retainedOutlinedStyle(String backgroundToken) {
        return new UiStyle(backgroundToken, "color.text", "typography.body",
                "metric.radius.large", "metric.shadow.soft", true, 1.0D)
                .withShape(null, "color.outline", "metric.stroke.hairline");
    }

    /**
     * Every id sits in the "sybevex" namespace under the "social/" path prefix.
     */
    private static Identifier socialId(String path) {
        return Identifier.of("sybevex", "social/" + path);
    }

    private static String stableId(String value) {
        // Turns a user id into a deterministic name-based UUID from its UTF-8 bytes. The same
        // input always gives the same id across frames, and the raw id never appears in node ids.
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Renders the viewer's profile header and the friend count. */
    private void renderViewerHeader(class_332 graphics, int left, int top, int right, int railRight, int mouseX,
            int mouseY) {
        SybevexSocialRuntime.Profile profile = viewer;
        // Falls back to fixed gradient colours before the viewer profile loads.
        SybevexSocialRuntime.ProfileColors colors = profile == null ? fallbackColors() : profile.profileColors();
        int headerBottom = top + 62;
        renderGradient(graphics, left + 1, top + 1, right - 1, headerBottom,
                colors.bannerRgb(), colors.profileRgb());
        graphics.method_25294(left + 1, top + 1, right - 1, headerBottom, 0x4A000000);

        // The status area is highlighted on hover.
        boolean hoveringStatus = inside(mouseX, mouseY, left + 6, top + 6, railRight - 6, headerBottom - 6);
        if (hoveringStatus) {
            graphics.method_25294(left + 6, top + 6, railRight - 6, headerBottom - 6, 0x2FFFFFFF);
        }
        if (profile == null) {
            graphics.method_51433(field_22793, fit(loading ? "Loading your Core profile..." : "Core profile", railWidth() - 28),
                    left + 14, top + 25, 0xFFF4F4F5, false);
        } else {
            renderAvatar(graphics, profile, left + 12, top + 11, 38, false, true);
            PresenceState ownPresence = onlinePresenceState(SybevexSocialRuntime.onlineState());
            int statusColor = presenceColor(ownPresence);
            renderRetainedPresence(graphics, left + 45, top + 44, ownPresence, "viewer");
            graphics.method_51433(field_22793, fit(profile.displayName(), railWidth() - 78), left + 58, top + 15,
                    0xFFF4F4F5, true);
            graphics.method_51433(field_22793, ownStatusLabel(), left + 58, top + 32, statusColor, false);
            graphics.method_51433(field_22793, fit("Click to set status", railWidth() - 64), left + 58, top + 45,
                    0xFFC4B5FD, false);
        }

        // The count's noun is singular for exactly one friend.
        String count = friends.size() + (friends.size() == 1 ? " Friend" : " Friends");
        int detailTextWidth = Math.max(0, right - railRight - 118);
        graphics.method_51433(field_22793, fit("SYBEVEX SOCIAL", detailTextWidth), railRight + 16, top + 18,
                0xFFF4F4F5, true);
        graphics.method_51433(field_22793, fit(count + " from your Core profile", right - railRight - 32),
                railRight + 16, top + 36, 0xFFD4D4D8, false);
    }

    /** Draws the drag grip, the column divider handle and the corner resize markers. */
    private void renderWorkspaceHandles(class_332 graphics, int mouseX, int mouseY,
            int left, int top, int right, int bottom, int railRight, int mainTop, int mainBottom) {
        // Handles stay highlighted while their own gesture runs, even when the pointer drifts
        // away.
        boolean dragging = layoutInteraction == LayoutInteraction.MOVE;
        boolean dragHovered = dragging || insideDragRegion(mouseX, mouseY);
        int dragLeft = railRight + 16;
        int dragRight = right - 104;
        if (dragRight > dragLeft) {
            int gripCenter = dragLeft + (dragRight - dragLeft) / 2;
            graphics.method_25294(gripCenter - 13, top + 5, gripCenter + 13, top + 7,
                    dragHovered ? 0xFFC4B5FD : 0x807C3AED);
        }

        int dividerCenter = mainTop + (mainBottom - mainTop) / 2;
        boolean resizingSplit = layoutInteraction == LayoutInteraction.DIVIDER;
        boolean dividerHovered = resizingSplit
                || inside(mouseX, mouseY, railRight - 5, mainTop, railRight + 6, mainBottom);
        int splitColor = dividerHovered ? 0xFFC4B5FD : 0x907C3AED;
        graphics.method_25294(railRight - 1, dividerCenter - 15, railRight + 2, dividerCenter + 15, splitColor);
        graphics.method_25294(railRight - 3, dividerCenter - 4, railRight + 4, dividerCenter - 2, splitColor);
        graphics.method_25294(railRight - 3, dividerCenter + 2, railRight + 4, dividerCenter + 4, splitColor);

        // Edge bits follow resizeEdgesAt: 1 left, 2 right, 4 top, 8 bottom. Each corner lights
        // when either adjacent edge is active; 0b0101, left or top, lights the top-left corner.
        int activeEdges = layoutInteraction == LayoutInteraction.RESIZE
                ? activeResizeEdges : resizeEdgesAt(mouseX, mouseY);
        int quietColor = 0x905D5D68;
        drawResizeCorner(graphics, left, top, true, true, (activeEdges & 0b0101) != 0 ? 0xFF8E62C7 : quietColor);
        drawResizeCorner(graphics, right, top, false, true, (activeEdges & 0b0110) != 0 ? 0xFF8E62C7 : quietColor);
        drawResizeCorner(graphics, left, bottom, true, false, (activeEdges & 0b1001) != 0 ? 0xFF8E62C7 : quietColor);
        drawResizeCorner(graphics, right, bottom, false, false, (activeEdges & 0b1010) != 0 ? 0xFF8E62C7 : quietColor);
    }

    private static void drawResizeCorner(class_332 graphics, int x, int y, boolean left, boolean top, int color) {
        // Draws an L of two 10x2 bars meeting at (x,y), pointing into the panel from the given
        // corner.
        int horizontalLeft = left ? x : x - 10;
        int horizontalRight = left ? x + 10 : x;
        int horizontalTop = top ? y : y - 2;
        int horizontalBottom = top ? y + 2 : y;
        int verticalLeft = left ? x : x - 2;
        int verticalRight = left ? x + 2 : x;
        int verticalTop = top ? y : y - 10;
        int verticalBottom = top ? y + 10 : y;
        graphics.method_25294(horizontalLeft, horizontalTop, horizontalRight, horizontalBottom, color);
        graphics.method_25294(verticalLeft, verticalTop, verticalRight, verticalBottom, color);
    }

    private void renderRoster(class_332 graphics, int left, int right, int top, int bottom, int mouseX, int mouseY) {
        graphics.method_51433(field_22793, "FRIENDS - " + friends.size(), left + 12, top + 12, 0xFFA1A1AA, false);
        // Rows start 58 px below the top; the clip is turned off in finally.
        int contentTop = top + 58;
        NativeScissor.enable(graphics, left + 1, contentTop, right - 1, bottom);
        try {
            if (loading && friends.isEmpty()) {
                graphics.method_51433(field_22793, fit("Loading Friends...", right - left - 24), left + 12, contentTop + 12,
                        0xFFA1A1AA, false);
                return;
            }
            if (friends.isEmpty()) {
                graphics.method_51433(field_22793, fit("No accepted Friends yet.", right - left - 24), left + 12,
                        contentTop + 12, 0xFFA1A1AA, false);
                graphics.method_51433(field_22793, fit("Manage Friends through Sybevex Core.", right - left - 24), left + 12,
                        contentTop + 28, 0xFF71717A, false);
                return;
            }
            // Rows are 56 px tall at a 60 px pitch, shifted by the rounded scroll offset.
            int y = contentTop - (int) Math.round(scrollOffset);
            int rowLeft = left + 7;
            int rowRight = right - 7;
            for (SybevexSocialRuntime.Friend friend : friends) {
                friend = friendOnCurrentServer(friend, currentServerAddress());
                boolean selected = friend.userId().equals(selectedUserId);
                boolean hovered = inside(mouseX, mouseY, rowLeft, y, rowRight, y + 56);
                // Friends on the same server get the strongest outline, then the selected friend.
                int rowBorder = outlined(friend.availability()) ? 0xFFFFFFFF
                        : selected ? 0xFF8E62C7 : 0x805D5D68;
                fillRounded(graphics, rowLeft - 1, y - 1, rowRight + 1, y + 57, 9, rowBorder);
                SybevexSocialRuntime.ProfileColors colors = friend.profile().profileColors();
                renderRoundedGradient(graphics, rowLeft, y, rowRight, y + 56, 8, colors.bannerRgb(), colors.profileRgb());
                renderRetainedFriendSurface(graphics, friend, rowLeft, y, rowRight, y + 56, selected, hovered);
                PresencePresentation presence = presencePresentation(friend.availability());
                boolean greyedFriend = gray(friend.availability());
                renderAvatar(graphics, friend.profile(), rowLeft + 6, y + 6, 44, greyedFriend, false);
                renderRetainedPresence(graphics, rowLeft + 43, y + 43, presence.state(),
                        "friend/" + stableId(friend.userId()));
                int textLeft = rowLeft + 58;
                int textWidth = Math.max(0, rowRight - textLeft - 6);
                graphics.method_51433(field_22793, fit(friend.displayName(), textWidth), textLeft, y + 11,
                        greyedFriend ? 0xFFB0B0B6 : 0xFFF4F4F5, true);
                String statusText = presenceLabel(friend.availability());
                graphics.method_51433(field_22793, fit(statusText, textWidth), textLeft, y + 32,
                        greyedFriend ? 0xFF71717A : availabilityColor(friend.availability()), false);
                String activity = friendRowActivity(friend, currentServerAddress());
                int statusWidth = field_22793.method_1727(statusText);
                if (activity != null && statusWidth < textWidth) {
                    graphics.method_51433(field_22793, fit(" · " + activity, textWidth - statusWidth), textLeft + statusWidth,
                            y + 32, greyedFriend ? 0xFF71717A : 0xFFA1A1AA, false);
                }
                y += 60;
            }
        } finally {
            graphics.method_44380();
        }
    }

    /** Renders the roster row surface through the retained token model; avatar and compact presence remain raw drawing. */
    private void renderRetainedFriendSurface(class_332 graphics, SybevexSocialRuntime.Friend friend,
            int left, int top, int right, int bottom, boolean selected, boolean hovered) {
        // The token and opacity follow selected first, then hovered, then plain.
        String backgroundToken = selected ? "color.accent"
                : hovered ? "color.surface.raised" : "color.surface";
        double opacity = selected ? 0.62D : hovered ? 0.84D : 0.72D;
        UiStyle style = new UiStyle(backgroundToken, "color.text", "typography.body",
                "metric.radius.medium", null, true, opacity);
        UiNode card = UiComponents.panel(
                socialId("friend-card/" + stableId(friend.userId())),
                LayoutSpec.percent(1.0D, 1.0D),
                style);
        retainedUi.render(card, new UiRect(left, top, right - left, bottom - top), SOCIAL_THEME,
                graphics, field_22793);
    }

    private void renderSelectedProfile(class_332 graphics, int left, int right, int top, int bottom) {
        SybevexSocialRuntime.Friend selected = selectedFriend();
        if (selected == null) {
            String title = "Select a Friend";
            String detail = "Choose someone from the list to view their Core profile.";
            int availableWidth = Math.max(0, right - left - 36);
            int centerY = top + Math.max(0, bottom - top) / 2;
            String renderedTitle = fit(title, availableWidth);
            String renderedDetail = fit(detail, availableWidth);
            graphics.method_51433(field_22793, renderedTitle,
                    left + Math.max(18, (right - left - field_22793.method_1727(renderedTitle)) / 2), centerY - 12, 0xFFF4F4F5, true);
            graphics.method_51433(field_22793, renderedDetail,
                    left + Math.max(18, (right - left - field_22793.method_1727(renderedDetail)) / 2),
                    centerY + 6, 0xFFA1A1AA, false);
            return;
        }

        SybevexSocialRuntime.Profile profile = selected.profile();
        if (SybevexBlockedUsers.containsUser(profile.userId())) {
            graphics.method_51433(field_22793, "[blocked user]", left + 12, top + 12, 0xFFA1A1AA, false);
            return;
        }
        int padding = 14;
        int bannerLeft = left + padding;
        int bannerRight = right - padding;
        int bannerWidth = Math.max(1, bannerRight - bannerLeft);
        // Banner height is a quarter of the width, clamped to 68..112. Width 300 gives 75, width
        // 200 gives 68 and width 600 gives 112.
        int bannerHeight = Math.max(68, Math.min(112, bannerWidth / 4));
        int bannerTop = top + 12;
        renderProfileBanner(graphics, profile, bannerLeft, bannerTop, bannerRight, bannerTop + bannerHeight);
        int avatarSize = 58;
        int avatarLeft = bannerLeft + 12;
        // The 58 px avatar overlaps the banner bottom by 25 px.
        int avatarTop = bannerTop + bannerHeight - 25;
        graphics.method_25294(avatarLeft - 3, avatarTop - 3, avatarLeft + avatarSize + 3,
                avatarTop + avatarSize + 3, avatarBackground(profile, skin(profile)));
        renderAvatar(graphics, profile, avatarLeft, avatarTop, avatarSize,
                selected.availability() == SybevexSocialRuntime.Availability.OFFLINE, true);
        if (profile.activity() != null) {
            renderRetainedPresence(graphics, avatarLeft + avatarSize - 6, avatarTop + avatarSize - 6,
                    presenceState(selected.availability()), "profile/" + stableId(selected.userId()));
        }

        int identityLeft = avatarLeft + avatarSize + 12;
        int nameY = bannerTop + bannerHeight + 7;
        SybevexSocialRuntime.ProfileTag selectedTag = selectedProfileTag(profile.profileTags());
        int nameX = identityLeft;
        if (selectedTag != null) {
            // The selected tag is drawn as a badge just before the display name.
            renderProfileTagBadge(graphics, selectedTag, identityLeft, nameY - 1, 9);
            nameX += 12;
        }
        graphics.method_51433(field_22793, fit(profile.displayName(), bannerRight - nameX), nameX, nameY,
                0xFFF4F4F5, true);
        String secondaryLine = profile.minecraftName();
        // The second line shows the account name when it differs from the display name, otherwise
        // the availability text.
        if (secondaryLine == null || secondaryLine.equalsIgnoreCase(profile.displayName())) {
            secondaryLine = status(selected.availability());
        } else {
            secondaryLine = "Minecraft: " + secondaryLine;
        }
        graphics.method_51433(field_22793, fit(secondaryLine, bannerRight - identityLeft), identityLeft, nameY + 17,
                0xFFA1A1AA, false);

        int nextY = avatarTop + avatarSize + 10;
        // Tags, description and activity stack downward, each returning the next free y.
        nextY = renderTags(graphics, profile.profileTags(), bannerLeft, bannerRight, nextY);
        nextY = renderDescription(graphics, profile, bannerLeft, bannerRight, nextY);
        renderActivity(graphics, selected, bannerLeft, bannerRight, nextY, bottom - 10);
    }

    private void renderProfileBanner(class_332 graphics, SybevexSocialRuntime.Profile profile, int left, int top,
            int right, int bottom) {
        SybevexProfileBannerTexture texture = SybevexSocialAssetRuntime.profileBanner(profile);
        if (texture != null) {
            // Frames are stacked vertically, each 720x180 in the banner texture.
            int frameCount = texture.frameCount();
            int frame = profileBannerFrame(profile, frameCount);
            NativeBlit.blit(
                    graphics,
                    NativePipeline.GUI_TEXTURED,
                    texture.textureId(), left, top, 0.0F, frame * 180, right - left, bottom - top,
                    720, 180, 720, 180 * frameCount, -1);
            return;
        }
        renderGradient(graphics, left, top, right, bottom, profile.profileColors().bannerRgb(),
                profile.profileColors().profileRgb());
        // Without a texture, a gradient is drawn, with a note while the banner is still loading or
        // after it failed.
        if (profile.profileBanner() != null && SybevexSocialAssetRuntime.bannerLoading(profile)) {
            graphics.method_25294(left, top, right, bottom, 0x38000000);
            graphics.method_51433(field_22793, "Loading profile banner...", left + 10, top + 10, 0xFFE4E4E7, false);
        } else if (SybevexSocialAssetRuntime.bannerFailed(profile)) {
            graphics.method_25294(left, top, right, bottom, 0x24000000);
            graphics.method_51433(field_22793, "Profile gradient", left + 10, top + 10, 0xFFD4D4D8, false);
        }
    }

    /** Draws a compact banner, falling back to a rounded gradient when no texture is available. */
    private void renderMiniProfileBanner(class_332 graphics, SybevexSocialRuntime.Profile profile, int left, int top,
            int right, int bottom) {
        SybevexProfileBannerTexture texture = SybevexSocialAssetRuntime.profileBanner(profile);
        if (texture != null) {
            // A loaded texture draws its own compact frame; otherwise a rounded gradient at 120
            // degrees with radius 7.
            texture.renderMini(graphics, left, top, right, bottom, profileBannerFrame(profile, texture.frameCount()));
        } else {
            renderRoundedGradient(graphics, left, top, right, bottom, 7, profile.profileColors().bannerRgb(),
                    profile.profileColors().profileRgb(), 120);
        }
    }

    record StatusMenuPlacement(int left, int top, int right, int bottom) {
        /**
         * Half-open bounds: right and bottom are excluded.
         */
        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    private static int profileBannerFrame(SybevexSocialRuntime.Profile profile, int frameCount) {
        var metadata = profile.profileBanner();
        // Each frame lasts ticksPerFrame*50 ms, at least 50 ms, and is picked from the wall clock.
        // For example, 2 ticks, 8 frames and 12_345 ms give 12345/100 = 123, and 123 % 8 = 3.
        int ticks = metadata == null ? 1 : metadata.ticksPerFrame();
        return frameCount < 2 ? 0 : (int) ((System.currentTimeMillis() / Math.max(50L, ticks * 50L)) % frameCount);
    }

    private int renderTags(class_332 graphics, List<SybevexSocialRuntime.ProfileTag> tags, int left, int right, int y) {
        if (tags.isEmpty()) {
            return y;
        }
        graphics.method_51433(field_22793, "BADGES", left, y, 0xFFA1A1AA, false);
        int x = left;
        int rowY = y + 14;
        for (var tag : tags) {
            // A badge wraps to a new 11 px row when it would pass right; the first badge of a row
            // is always placed.
            if (x > left && x + 9 > right) {
                x = left;
                rowY += 11;
            }
            renderProfileTagBadge(graphics, tag, x, rowY, 9);
            x += 11;
        }
        return rowY + 9 + 8;
    }

    private int renderDescription(class_332 graphics, SybevexSocialRuntime.Profile profile, int left, int right, int y) {
        String description = profile.profileDescription();
        if (description == null || description.isBlank()) {
            return y;
        }
        // Up to three lines; the box is 25 px plus 12 px per line, and 8 px of spacing follows it.
        List<String> lines = wrap(description, right - left - 18, 3);
        int boxHeight = 25 + lines.size() * 12;
        graphics.method_25294(left, y, right, y + boxHeight, 0xA51A1F25);
        outline(graphics, left, y, right, y + boxHeight, 0x705D5D68);
        graphics.method_51433(field_22793, "ABOUT", left + 9, y + 8, 0xFFA1A1AA, false);
        int lineY = y + 21;
        for (String line : lines) {
            graphics.method_51433(field_22793, line, left + 9, lineY, 0xFFE4E4E7, false);
            lineY += 12;
        }
        return y + boxHeight + 8;
    }

    private void renderActivity(
        class_332 graphics,
        SybevexSocialRuntime.Friend friend,
        int left,
        int right,
        int y,
        int maximumBottom) {
        // Nothing is drawn when the preference is off, there is no activity, or fewer than 58 px
        // remain.
        if (!LocalClientSettingsRuntime.preferenceEnabled("social.activity_status")
            || friend.profile().activity() == null || y + 58 > maximumBottom) {
            return;
        }
        SybevexSocialRuntime.Activity activity = friend.profile().activity();
        int boxBottom = Math.min(maximumBottom, y + 68);
        graphics.method_25294(left, y, right, boxBottom, 0xB015191F);
        outline(graphics, left, y, right, boxBottom, activity == null ? 0x705D5D68 : 0xA84ADE80);
        graphics.method_51433(field_22793, "ACTIVITY", left + 10, y + 9, 0xFFA1A1AA, false);
        if (activity == null) {
            graphics.method_51433(field_22793, "Offline", left + 10, y + 28, 0xFF71717A, true);
            return;
        }
        graphics.method_51433(
            field_22793,
            fit(
                activityTitle(friend, activityServerAddress(friend, currentServerAddress())),
                right - left - 20),
            left + 10,
            y + 27,
            0xFFF4F4F5,
            true);
        String elapsed = elapsed(activity.startedAt());
        graphics.method_51433(field_22793, fit(elapsed, right - left - 20), left + 10, y + 45, 0xFF34D399,
            false);
    }

    private void renderStatusMenu(class_332 graphics, SybevexSocialWorkspaceLayout.Sidebar sidebar, int mouseX, int mouseY) {
        StatusMenuPlacement menu = statusMenuPlacement(sidebar, field_22789, field_22790);
        int radius = FabricUiCorners.radiusPixels(
            "social", "status-menu", new UiRect(menu.left(), menu.top(), menu.right() - menu.left(),
            menu.bottom() - menu.top()), 0);
        fillRounded(graphics, menu.left(), menu.top(), menu.right(), menu.bottom(), radius, 0xFF8E62C7);
        fillRounded(graphics, menu.left() + 1, menu.top() + 1, menu.right() - 1, menu.bottom() - 1,
            Math.max(0, radius - 1), 0xFC11151B);
        int y = menu.top() + 4;
        // One 24 px row per state, in enum order, starting 4 px down. The current state is
        // highlighted; other rows only on hover.
        for (SybevexSocialRuntime.OnlineState state : SybevexSocialRuntime.OnlineState.values()) {
            if (state == SybevexSocialRuntime.onlineState()) {
                graphics.method_25294(menu.left() + 4, y, menu.right() - 4, y + 24, 0xD4483D50);
            } else if (inside(mouseX, mouseY, menu.left() + 4, y, menu.right() - 4, y + 24)) {
                graphics.method_25294(menu.left() + 4, y, menu.right() - 4, y + 24, 0x28FFFFFF);
            }
            statusDot(graphics, menu.left() + 13, y + 11, onlineStateColor(state));
            graphics.method_51433(field_22793, onlineStateLabel(state), menu.left() + 28, y + 8, 0xFFF4F4F5, false);
            y += 24;
        }
    }

    /** Places the status menu left of the sidebar, clamped to the viewport and passed through the menu editor. */
    static StatusMenuPlacement statusMenuPlacement(
        SybevexSocialWorkspaceLayout.Sidebar sidebar, int viewportWidth, int viewportHeight) {
        // The right edge sits 4 px left of the sidebar and the width is 118, both clamped to the
        // viewport. Height is 8 plus 24 per state. The top follows the sidebar but is pulled up to
        // fit. For example, a 400x240 viewport with the sidebar at left 232, top 0 and the three
        // states gives 110..228 and 4..84.
        int right = Math.max(4, Math.min(viewportWidth - 4, sidebar.left() - 4));
        int left = Math.max(4, right - STATUS_MENU_WIDTH);
        int height = 8 + STATUS_ROW_HEIGHT * SybevexSocialRuntime.OnlineState.values().length;
        int top = Math.max(4, Math.min(sidebar.top() + 4, viewportHeight - height - 4));
        UiRect edited = MenuUiRuntime.region("social", "status-menu", new UiRect(
            left, top, Math.max(0, right - left), Math.max(0, Math.min(viewportHeight, top + height) - top)),
            viewportWidth, viewportHeight);
        return new StatusMenuPlacement((int) Math.round(edited.x()), (int) Math.round(edited.y()),
            (int) Math.round(edited.right()), (int) Math.round(edited.bottom()));
    }

    /** Returns the status row under the pointer, or null outside the rows. */
    static SybevexSocialRuntime.OnlineState statusChoiceAt(StatusMenuPlacement menu, double mouseX, double mouseY) {
        if (!menu.contains(mouseX, mouseY)) {
            return null;
        }
        // The row is counted from 4 px below the menu top. For example, top 4 and y 40 give 32,
        // index 1, the second state.
        int row = (int) Math.floor(mouseY) - menu.top() - 4;
        if (row < 0) {
            return null;
        }
        int index = row / 24;
        var states = SybevexSocialRuntime.OnlineState.values();
        return index < states.length && row % 24 < 24 ? states[index] : null;
    }

    /** Hit area of the own status control in the expanded or collapsed sidebar. */
    static boolean selfStatusControlContains(SybevexSocialWorkspaceLayout.Sidebar sidebar, double mouseX, double mouseY) {
        // Expanded, the area runs from 35 px in and 45 px down to the rail's right edge and the
        // profile block's bottom. Collapsed, it is the 12 px square at avatar offsets 16..28,
        // around the status dot.
        if (sidebar.expanded()) {
            return inside(mouseX, mouseY, sidebar.left() + 35, sidebar.top() + 45, sidebar.right(),
                sidebar.profileBottom());
        }
        UiRect avatar = selfProfileAvatarBounds(sidebar);
        int avatarX = (int) avatar.x();
        int avatarY = (int) avatar.y();
        return inside(mouseX, mouseY, avatarX + 16, avatarY + 16, avatarX + 28, avatarY + 28);
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        NativeInput.KeyEvent event = new NativeInput.KeyEvent(key, scancode, modifiers);
        // With the menu open, every key is consumed. 265 moves focus up; 264 and 258 move it down,
        // wrapping through floorMod; 257, 335 and 32 activate the focused entry.
        if (friendMenuUserId != null) {
            friendMenuKeyboard = true;
            if (event.isEscape()) {
                closeFriendMenu();
            } else if (event.key() == 264 || event.key() == 265 || event.key() == 258) {
                friendMenuFocus = Math.floorMod(friendMenuFocus + (event.key() == 265 ? -1 : 1), SybevexFriendActionsMenu.ACTIONS.size());
            } else if (event.key() == 257 || event.key() == 335 || event.key() == 32) {
                activateFriendMenu(SybevexFriendActionsMenu.ACTIONS.get(friendMenuFocus));
            }
            return true;
        }
        // 257 or 335 in the focused username field sends the request.
        if (addingFriends && friendUsername.method_25370() && (event.key() == 257 || event.key() == 335)) {
            sendFriendRequest();
            return true;
        }
        // Escape closes the status menu first, then the drawer.
        if (event.isEscape()) {
            if (statusMenuOpen) {
                statusMenuOpen = false;
            } else {
                method_25419();
            }
            return true;
        }
        return super.method_25404(event.key(), event.scancode(), event.modifiers());
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(x, y, button);
        // Double clicks are tracked before any of the early returns below.
        NativeInput.doubleClick(this, event);
        double mouseX = event.x();
        double mouseY = event.y();
        var sidebar = sidebarLayout();
        // During motion, clicks on the sliding rail (after undoing the slide shift) are consumed
        // and nothing else reacts.
        if (!sidebarMotionSettled()) {
            return sidebarContainsPointer(sidebar, mouseX, mouseY);
        }
        // With the menu open, a left click inside it activates the row under the pointer, and a
        // click outside closes the menu. Both are consumed.
        if (friendMenuUserId != null) {
            if (event.button() == 0 && friendMenuBounds.contains(mouseX, mouseY)) {
                for (int index = 0; index < SybevexFriendActionsMenu.ACTIONS.size(); index++) {
                    if (friendMenuRow(index).contains(mouseX, mouseY)) {
                        activateFriendMenu(SybevexFriendActionsMenu.ACTIONS.get(index));
                        break;
                    }
                }
                return true;
            }
            closeFriendMenu();
            return true;
        }
        PreviewPlacement actionPreview = previewPlacement();
        // Right-clicking a friend's card anywhere, or left-clicking its more button, opens the
        // menu. The left-click position is 174 px left of the button's right edge and 3 px below
        // it.
        if (actionPreview != null && !actionPreview.viewer() && actionPreview.card().contains(mouseX, mouseY)
            && (event.button() == 1 || event.button() == 0 && friendBannerMore(actionPreview).contains(mouseX, mouseY))) {
            UiRect more = friendBannerMore(actionPreview);
            openFriendMenu(actionPreview.friend(), event.button() == 1 ? mouseX : more.right() - 174.0,
                event.button() == 1 ? mouseY : more.bottom() + 3.0);
            return true;
        }
        if (event.button() == 1) {
            int index = rosterIndexAt(sidebar, mouseX, mouseY);
            if (index >= 0) {
                openFriendMenu(roster().get(index), mouseX, mouseY);
                return true;
            }
        }
        // With the status menu open, a row click sets the state when online. Other clicks inside
        // the menu are consumed, and clicks outside close it.
        if (event.button() == 0 && statusMenuOpen) {
            StatusMenuPlacement menu = statusMenuPlacement(sidebar, field_22789, field_22790);
            SybevexSocialRuntime.OnlineState choice = statusChoiceAt(menu, mouseX, mouseY);
            if (choice != null && SybevexOnlineControls.online()) {
                SybevexSocialRuntime.setOnlineState(choice);
                notice = "Status set to " + onlineStateLabel(choice) + ".";
                statusMenuOpen = false;
                return true;
            }
            if (menu.contains(mouseX, mouseY)) {
                return true;
            }
            statusMenuOpen = false;
            return true;
        }
        // Widgets, such as the search and username fields and the send button, come next; they
        // take clicks before the rail controls below.
        if (super.method_25402(event.x(), event.y(), event.button())) {
            return true;
        }
        if (event.button() == 0) {
            if (headerControl(sidebar, true).contains(mouseX, mouseY)) {
                method_25419();
                return true;
            }
            // Toggling expansion leaves requests mode first and clears the preview, because
            // setAddingFriends would force the rail to expand.
            if (headerControl(sidebar, false).contains(mouseX, mouseY)) {
                boolean expand = !sidebarExpanded;
                if (addingFriends) {
                    setAddingFriends(false);
                }
                sidebarExpanded = expand;
                statusMenuOpen = false;
                clearPreview();
                layoutFriendRequestInput(sidebarLayout());
                configureListScroll();
                return true;
            }
            if (!sidebar.expanded() && compactManageControl(sidebar).contains(mouseX, mouseY)) {
                setAddingFriends(true);
                return true;
            }
        }
        if (event.button() == 0 && sidebar.expanded()) {
            int tabWidth = Math.max(0, (sidebar.width() - 14) / 2);
            int tabsTop = sidebar.friendsHeaderTop() + 27;
            if (railControl(sidebar, "friends-tab", sidebar.left() + 5, tabsTop, tabWidth, 22).contains(mouseX, mouseY)) {
                setAddingFriends(false);
                return true;
            }
            if (railControl(sidebar, "requests-tab", sidebar.left() + 9 + tabWidth, tabsTop, tabWidth, 22)
                .contains(mouseX, mouseY)) {
                setAddingFriends(true);
                return true;
            }
            // Accept and decline buttons are tested only inside the list band, and only for rows
            // that are not clipped.
            int requestClipTop = sidebar.listTop();
            if (inside(mouseX, mouseY, sidebar.left() + 1, requestClipTop, sidebar.right(), sidebar.listBottom())) {
                for (int index = 0; index < incomingRequests.size(); index++) {
                    var row = incomingRequestControl(sidebar, index);
                    if (row.bottom() <= requestClipTop || row.top() >= sidebar.listBottom()) {
                        continue;
                    }
                    for (boolean accept : new boolean[] {true, false}) {
                        if (incomingRequestAction(sidebar, row, index, accept).contains(mouseX, mouseY)) {
                            respondToFriendRequest(incomingRequests.get(index), accept);
                            return true;
                        }
                    }
                }
            }
        }
        if (event.button() == 0
            && inside(mouseX, mouseY, sidebar.left(), sidebar.top() + 26, sidebar.right(), sidebar.profileBottom())) {
            // The status control toggles the menu, which only opens while online; clicks elsewhere
            // in the profile block pin the viewer's own card.
            if (selfStatusControlContains(sidebar, mouseX, mouseY)) {
                statusMenuOpen = SybevexOnlineControls.online() && !statusMenuOpen;
            } else if (viewer != null) {
                statusMenuOpen = false;
                pin(viewerPreviewFriend());
            }
            return true;
        }
        if (!sidebarMotionSettled()) {
            return sidebarContainsPointer(sidebar, mouseX, mouseY);
        }
        var notifications = footerAction(sidebar, true);
        if (event.button() == 0 && notifications.visible() && notifications.contains(mouseX, mouseY)) {
            SybevexNotificationScreen.openSocial(field_22787, parent);
            return true;
        }
        var manager = footerAction(sidebar, false);
        if (event.button() == 0 && manager.visible() && manager.contains(mouseX, mouseY)) {
            setAddingFriends(!addingFriends);
            return true;
        }
        int friendIndex = rosterIndexAt(sidebar, mouseX, mouseY);
        if (event.button() == 0 && friendIndex >= 0) {
            var friend = roster().get(friendIndex);
            var row = rosterRow(sidebar, friendIndex);
            // In the expanded rail, action buttons take the click first. Offline clicks on them
            // are consumed without acting; elsewhere on the row the click pins the friend.
            if (sidebarExpanded) {
                var actions = friendActions(
                    friend,
                    canOfferServerInvite(friend),
                    SybevexBuildProfile.development());
                for (int index = 0; index < actions.size(); index++) {
                    if (friendAction(row, actions, index).contains(mouseX, mouseY)) {
                        if (SybevexOnlineControls.online()) {
                            String action = actions.get(index);
                            if ("chat".equals(action)) {
                                SybevexChatScreen.open(field_22787, parent, friend);
                            } else if ("request".equals(action)) {
                                requestPrivateInvite(friend);
                            } else if ("invite".equals(action)) {
                                sendServerInvite(friend);
                            } else if ("join".equals(action)) {
                                join(friend);
                            }
                        }
                        return true;
                    }
                }
            }
            pin(friend);
            return true;
        }
        // Description and join areas only work for the user whose card they came from, through the
        // userId check in contains.
        if (event.button() == 0
            && profileDescriptionAction != null
            && profileDescriptionAction.contains(activePreviewUserId(), mouseX, mouseY)) {
            openProfileDescriptionEditor();
            return true;
        }
        if (event.button() == 0
            && activityJoinAction != null
            && activityJoinAction.contains(activePreviewUserId(), mouseX, mouseY)) {
            join(previewFriend());
            return true;
        }
        // The card and the rail consume leftover clicks, so the host does not react underneath.
        var preview = previewPlacement();
        if (preview != null && preview.card().contains(mouseX, mouseY)) {
            return true;
        }
        if (sidebar.contains(mouseX, mouseY)) {
            return true;
        }
        // A click elsewhere clears the preview and returns false, so the host still handles it.
        if (activePreviewUserId() != null) {
            clearPreview();
        }
        return false;
    }

    @Override
    public boolean method_25403(double x, double y, int button, double deltaX, double deltaY) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(x, y, button);
        // After the widgets, a captured pointer consumes the drag even when no widget used it.
        if (super.method_25403(event.x(), event.y(), event.button(), deltaX, deltaY)) {
            return true;
        }
        // While the pointer is captured the drag is consumed by this screen.
        return pointerCaptured;
    }

    @Override
    public boolean method_25406(double x, double y, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(x, y, button);
        return super.method_25406(event.x(), event.y(), event.button());
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        // Mouse movement leaves keyboard mode and moves focus to the row under the pointer; when
        // rows overlap, the last matching one wins.
        if (friendMenuUserId != null) {
            friendMenuKeyboard = false;
            for (int index = 0; index < SybevexFriendActionsMenu.ACTIONS.size(); index++) {
                if (friendMenuRow(index).contains(mouseX, mouseY)) {
                    friendMenuFocus = index;
                }
            }
        }
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        updateHoveredFriend(mouseX, mouseY);
        super.method_16014(mouseX, mouseY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        // The open menu takes all wheel input.
        if (friendMenuUserId != null) {
            return true;
        }
        var sidebar = sidebarLayout();
        if (!sidebarMotionSettled()) {
            return sidebarContainsPointer(sidebar, mouseX, mouseY);
        }
        // Wheel input over the list band drives the animated scroll instead of the widgets.
        if (inside(mouseX, mouseY, sidebar.left(), sidebar.listTop(), sidebar.right(), sidebar.listBottom()) && scrollDeltaY != 0) {
            configureListScroll();
            listScroll.wheel(scrollDeltaY, System.nanoTime());
            return true;
        }
        // Over the rail, card or status menu, the wheel is consumed so the host does not scroll
        // underneath.
        if (capturesPointer(mouseX, mouseY)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    private void pin(SybevexSocialRuntime.Friend friend) {
        if (friend == null) {
            return;
        }
        String before = activePreviewUserId();
        // Clicking the pinned friend again unpins them; see pinnedClick. The banner is requested
        // only when the effective preview changed.
        var replacement = pinnedClick(selectedUserId, hoveredUserId, friend.userId());
        selectedUserId = replacement.pinnedUserId();
        hoveredUserId = replacement.hoveredUserId();
        if (hoveredUserId == null) {
            hoverLeaveDeadlineNanos = 0L;
        }
        if (!Objects.equals(before, activePreviewUserId())) {
            requestSelectedBanner();
        }
    }

    /**
     * The hover preview lingers 140 ms after the pointer leaves, before tick clears it.
     */
    private static final long HOVER_LEAVE_GRACE_NANOS = 140_000_000L;

    enum EscapeAction {
        CLOSE_OVERLAY
    }

    static PreviewSelection pinnedClick(String pinnedUserId, String hoveredUserId, String clickedUserId) {
        Objects.requireNonNull(clickedUserId, "clickedUserId");
        // Clicking the pinned user again unpins them, and the hover is also dropped when it is the
        // same user, so the card disappears. For example, pinned A and hovered A clicking A gives
        // (null, null); pinned A and hovered B gives (null, B); clicking C gives (C, hovered).
        if (clickedUserId.equals(pinnedUserId)) {
            return new PreviewSelection(
                null,
                clickedUserId.equals(hoveredUserId) ? null : hoveredUserId
            );
        }
        return new PreviewSelection(clickedUserId, hoveredUserId);
    }

    static PreviewSelection selectionAfterResize(String pinnedUserId, String hoveredUserId) {
        // The arguments are ignored: a resize always clears both pins.
        return new PreviewSelection(null, null);
    }

    private void updateHoveredFriend(double mouseX, double mouseY) {
        // Hover is frozen while the menu is open, during motion and in requests mode.
        if (friendMenuUserId != null) {
            return;
        }
        if (!sidebarMotionSettled() || addingFriends) {
            return;
        }
        SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
        // The profile block hovers the viewer, a roster row hovers its friend, and both cancel any
        // pending hover drop.
        if (viewer != null && inside(mouseX, mouseY, sidebar.left(), sidebar.top() + 26, sidebar.right(), sidebar.profileBottom())) {
            setHoveredUserId(viewer.userId());
            hoverLeaveDeadlineNanos = 0L;
            return;
        }
        int index = rosterIndexAt(sidebar, mouseX, mouseY);
        if (index >= 0) {
            setHoveredUserId(roster().get(index).userId());
            hoverLeaveDeadlineNanos = 0L;
            return;
        }
        PreviewPlacement preview = previewPlacement();
        // Keeping the pointer on the card keeps the hover alive, so the card can be used.
        if (preview != null && preview.card().contains(mouseX, mouseY)) {
            hoverLeaveDeadlineNanos = 0L;
            return;
        }
        // The grace timer starts once, at the first frame outside; later frames do not extend it.
        if (hoveredUserId != null && hoverLeaveDeadlineNanos == 0L) {
            hoverLeaveDeadlineNanos = System.nanoTime() + HOVER_LEAVE_GRACE_NANOS;
        }
    }

    private void setHoveredUserId(String replacement) {
        // The banner is requested only when the effective preview user changes, not on every hover
        // update.
        if (Objects.equals(hoveredUserId, replacement)) {
            return;
        }
        String before = activePreviewUserId();
        hoveredUserId = replacement;
        if (!Objects.equals(before, activePreviewUserId())) {
            requestSelectedBanner();
        }
    }

    private void clearPreview() {
        // Also closes the friend menu. The banner is only requested when a preview was showing.
        closeFriendMenu();
        boolean hadPreview = activePreviewUserId() != null;
        hoveredUserId = null;
        selectedUserId = null;
        hoverLeaveDeadlineNanos = 0L;
        if (hadPreview) {
            requestSelectedBanner();
        }
    }

    private String activePreviewUserId() {
        return previewUserId(selectedUserId, hoveredUserId);
    }

    static String previewUserId(String pinnedUserId, String hoveredUserId) {
        // Hover wins over the pin; with no hover the pinned user is shown.
        return hoveredUserId == null ? pinnedUserId : hoveredUserId;
    }

    static EscapeAction escapeAction() {
        return EscapeAction.CLOSE_OVERLAY;
    }

    private boolean capturesPointer(double mouseX, double mouseY) {
        // Pointer capture is decided in order: open friend menu, status menu, rail, then the card.
        if (friendMenuUserId != null) {
            return true;
        }
        SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
        if (statusMenuContains(mouseX, mouseY)) {
            return true;
        }
        if (sidebar.contains(mouseX, mouseY)) {
            return true;
        }
        PreviewPlacement preview = previewPlacement();
        return preview != null && preview.card().contains(mouseX, mouseY);
    }

    private boolean statusMenuContains(double mouseX, double mouseY) {
        return statusMenuOpen && statusMenuPlacement(sidebarLayout(), field_22789, field_22790).contains(mouseX, mouseY);
    }

    private SybevexSocialRuntime.Friend previewFriend() {
        String active = activePreviewUserId();
        if (active == null) {
            return null;
        }
        // The viewer is previewed as a synthetic friend, see viewerPreviewFriend.
        if (viewer != null && active.equals(viewer.userId())) {
            return viewerPreviewFriend();
        }
        for (SybevexSocialRuntime.Friend friend : friends) {
            if (active.equals(friend.userId())) {
                return friendOnCurrentServer(friend, currentServerAddress());
            }
        }
        return null;
    }

    private SybevexSocialRuntime.Friend viewerPreviewFriend() {
        if (viewer == null) {
            return null;
        }
        // Availability comes from the chosen online state; the third argument is null.
        return new SybevexSocialRuntime.Friend(
            viewer,
            viewerAvailability(SybevexSocialRuntime.onlineState()),
            null
        );
    }

    private PreviewPlacement previewPlacement() {
        // No card is shown while the rail moves.
        if (!sidebarMotionSettled()) {
            return null;
        }
        SybevexSocialRuntime.Friend friend = previewFriend();
        if (friend == null) {
            return null;
        }
        SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
        boolean viewerProfile = viewer != null && viewer.userId().equals(friend.userId());
        // A friend hidden by the search filter has no row, so no card is shown.
        int index = viewerProfile ? -1 : roster().indexOf(friend);
        if (!viewerProfile && index < 0) {
            return null;
        }
        SybevexSocialWorkspaceLayout.FriendRow row = viewerProfile
            ? new SybevexSocialWorkspaceLayout.FriendRow(
                sidebar.left(),
                sidebar.top(),
                sidebar.right(),
                sidebar.profileBottom(),
                index
            )
            : rosterRow(sidebar, index);
        // Placed in two passes: first with a nominal 88 px height to learn visibility and width,
        // then with the measured content height.
        SybevexSocialWorkspaceLayout.PreviewCard card = SybevexSocialWorkspaceLayout.previewCard(
            field_22789,
            field_22790,
            sidebar,
            row,
            88
        );
        if (card.visible()) {
            int contentHeight = miniProfileContent(friend, viewerProfile, card.width(), Math.max(0, field_22790 - 12)).height();
            card = SybevexSocialWorkspaceLayout.previewCard(
                field_22789,
                field_22790,
                sidebar,
                row,
                contentHeight
            );
        }
        // The viewer's card is moved below the pinned top actions.
        if (viewerProfile) {
            card = previewBelowPinnedActions(card, field_22790);
        }
        if (card.visible()) {
            // The editor may move the final card; its bounds are rounded to whole pixels.
            UiRect edited = MenuUiRuntime.region(
                "social",
                "profile-card",
                new UiRect(card.left(), card.top(), card.width(), card.height()),
                field_22789,
                field_22790
            );
            card = new SybevexSocialWorkspaceLayout.PreviewCard(
                (int) Math.round(edited.x()),
                (int) Math.round(edited.y()),
                (int) Math.round(edited.right()),
                (int) Math.round(edited.bottom())
            );
        }
        return card.visible() ? new PreviewPlacement(friend, row, card, viewerProfile) : null;
    }

    /** Moves a visible card below the pinned top actions, keeping it inside the viewport where possible. */
    static SybevexSocialWorkspaceLayout.PreviewCard previewBelowPinnedActions(
        SybevexSocialWorkspaceLayout.PreviewCard card,
        int viewportHeight
    ) {
        if (card == null || !card.visible()) {
            return card;
        }
        // The card top is raised to at least minimumTop, but the card is not pushed past the
        // viewport bottom unless it already started lower. For example, with minimumTop 40, a card
        // at top 10 with height 100 in a 240 px viewport gives maximumTop 134 and top 40.
        int minimumTop = SybevexEditorScreens.topActionSize() + 12;
        int maximumTop = Math.max(card.top(), viewportHeight - 6 - card.height());
        int top = Math.min(Math.max(card.top(), minimumTop), maximumTop);
        return new SybevexSocialWorkspaceLayout.PreviewCard(
            card.left(),
            top,
            card.right(),
            top + card.height()
        );
    }

    private SybevexSocialWorkspaceLayout.Sidebar sidebarLayout() {
        // The natural width uses reveal 1, because the slide is applied by translation at draw
        // time; only the expansion width animates here.
        SybevexSocialWorkspaceLayout.Sidebar natural =
            SybevexSocialWorkspaceLayout.sidebar(
                field_22789,
                field_22790,
                sidebarExpanded,
                animatedSocialRailWidth(field_22789, 1.0, sidebarExpansionProgress)
            );
        UiRect edited = MenuUiRuntime.region(
            "social",
            sidebarExpanded ? "expanded-rail" : "collapsed-rail",
            new UiRect(natural.left(), natural.top(), natural.width(), natural.height()),
            field_22789,
            field_22790
        );
        int left = (int) Math.round(edited.x());
        int top = (int) Math.round(edited.y());
        int right = (int) Math.round(edited.right());
        int bottom = (int) Math.round(edited.bottom());
        // Bands inside the rail are scaled by the edited height and offset from the edited top.
        // For example, natural top 0 and height 200 with header bottom 60, edited to top 50 and
        // height 100, put the header bottom at 80.
        double scale = natural.height() <= 0 ? 1.0 : edited.height() / natural.height();
        return new SybevexSocialWorkspaceLayout.Sidebar(
            left,
            top,
            right,
            bottom,
            top + (int) Math.round(natural.headerBottom() * scale),
            top + (int) Math.round(natural.listTop() * scale),
            top + (int) Math.round(natural.listBottom() * scale),
            top + (int) Math.round(natural.footerTop() * scale),
            natural.expanded()
        );
    }

    private void requestSelectedBanner() {
        SybevexSocialRuntime.Friend selected = previewFriend();
        SybevexSocialRuntime.Profile profile = selected == null ? null : selected.profile();
        // The active preview's assets and activity server icon are asked for ahead of drawing.
        SybevexSocialAssetRuntime.preload(profile);
        serverIconTextures.request(
            activityServerAddress(selected, currentServerAddress(), isViewerProfile(selected))
        );
    }

    private boolean isViewerProfile(SybevexSocialRuntime.Friend friend) {
        return viewer != null && friend != null && viewer.userId().equals(friend.userId());
    }

    private String currentServerAddress() {
        // An address is returned only while a world is loaded, a connection exists and the server
        // entry has a non-blank address; otherwise null.
        class_642 server = field_22787 == null || field_22787.field_1687 == null || field_22787.method_1562() == null
            ? null
            : field_22787.method_1558();
        return server == null || server.field_3761 == null || server.field_3761.isBlank()
            ? null
            : server.field_3761;
    }

    private void setAddingFriends(boolean value) {
        addingFriends = value;
        // Requests mode always expands the rail and starts from a clean scroll and preview.
        sidebarExpanded = true;
        resetListScroll();
        statusMenuOpen = false;
        clearPreview();
        layoutFriendRequestInput(sidebarLayout());
        // Entering the mode focuses the username field and leaving clears focus; method_25426 must
        // have run, since friendUsername is used here.
        method_25395(value ? friendUsername : null);
        friendUsername.method_25365(value);
    }

    private void layoutFriendRequestInput(SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        // Nothing happens before method_25426 has created the widgets.
        if (friendUsername == null) {
            return;
        }
        // Search shows only in the expanded roster and loses focus when hidden, so keystrokes
        // never go to a hidden field.
        friendSearch.field_22764 = sidebar.expanded() && !addingFriends;
        if (!friendSearch.field_22764) {
            friendSearch.method_25365(false);
        }
        friendSearch.method_46421(sidebar.left() + 5);
        friendSearch.method_46419(sidebar.friendsHeaderTop() + 4);
        friendSearch.method_25358(Math.max(1, sidebar.width() - 10));
        MenuUiRuntime.widget("social", "search-friends", friendSearch, field_22789, field_22790, Map.of());
        friendUsername.field_22764 = sendFriendButton.field_22764 = addingFriends && sidebar.expanded();
        SybevexOnlineControls.update(friendUsername, !sendingFriendRequest);
        friendUsername.method_1888(!sendingFriendRequest && SybevexOnlineControls.online());
        // Send is enabled only with a viewer, no request in flight, and 3 to 16 letters, digits or
        // underscores after stripping.
        SybevexOnlineControls.update(
            sendFriendButton,
            viewer != null
                && !sendingFriendRequest
                && friendUsername.method_1882().strip().matches("[A-Za-z0-9_]{3,16}"),
            "Send friend request"
        );
        // Hidden request controls keep their last position.
        if (!friendUsername.field_22764) {
            return;
        }
        friendUsername.method_46421(sidebar.left() + 5);
        friendUsername.method_46419(sidebar.friendsHeaderTop() + 4);
        friendUsername.method_25358(Math.max(1, sidebar.width() - 32));
        sendFriendButton.method_46421(sidebar.right() - 23);
        sendFriendButton.method_46419(sidebar.friendsHeaderTop() + 4);
        MenuUiRuntime.widget("social", "friend-username", friendUsername, field_22789, field_22790, Map.of());
        MenuUiRuntime.widget("social", "send-friend-request", sendFriendButton, field_22789, field_22790, Map.of());
    }

    private void sendFriendRequest() {
        // The viewer is captured as sender, with the session generation, so a result that arrives
        // after a logout or account switch is dropped.
        if (sendingFriendRequest || !addingFriends || viewer == null || !SybevexOnlineControls.online()) {
            return;
        }
        sendingFriendRequest = true;
        failure = null;
        notice = "Sending request...";
        layoutFriendRequestInput(sidebarLayout());
        String sender = viewer == null ? null : viewer.userId();
        long generation = SybevexSocialRuntime.sessionGeneration();
        SybevexSocialRuntime.addFriend(friendUsername.method_1882()).whenComplete((request, error) -> field_22787.execute(() -> {
            if (!isAttachedToCurrentHost()) {
                return;
            }
            sendingFriendRequest = false;
            SybevexSocialRuntime.Snapshot current = SybevexSocialRuntime.cachedSnapshot().snapshot();
            // A result from another session, or from a different viewer, only clears the notice.
            if (generation != SybevexSocialRuntime.sessionGeneration()
                || current == null
                || !Objects.equals(sender, current.viewer().userId())) {
                notice = null;
                layoutFriendRequestInput(sidebarLayout());
                return;
            }
            if (error != null) {
                notice = null;
                failure = failureMessage(error, "Could not send friend request.");
            } else {
                // Success empties the field and refreshes to show the new outgoing request.
                notice = "Friend request sent.";
                friendUsername.method_1852("");
                refresh();
            }
            layoutFriendRequestInput(sidebarLayout());
        }));
    }

    private SybevexSocialWorkspaceLayout.ActionButton incomingRequestControl(
        SybevexSocialWorkspaceLayout.Sidebar sidebar,
        int index
    ) {
        // Row bounds come from the request layout with the adjusted scroll, then go through the
        // editor under an id with the row index.
        SybevexSocialWorkspaceLayout.FriendRow row = SybevexSocialWorkspaceLayout.requestRow(
            sidebar,
            roster().size(),
            addingFriends,
            index,
            requestScroll(sidebar)
        );
        return railControl(
            sidebar,
            "incoming-request-" + index,
            row.left(),
            row.top(),
            row.width(),
            row.height()
        );
    }

    private SybevexSocialWorkspaceLayout.ActionButton incomingRequestAction(
        SybevexSocialWorkspaceLayout.Sidebar sidebar,
        SybevexSocialWorkspaceLayout.ActionButton row,
        int index,
        boolean accept
    ) {
        SybevexSocialWorkspaceLayout.ActionButton action = SybevexSocialWorkspaceLayout.requestAction(row, accept);
        return railControl(
            sidebar,
            "incoming-request-" + index + (accept ? "-accept" : "-decline"),
            action.left(),
            action.top(),
            action.width(),
            action.height()
        );
    }

    private void drawRequestAction(
        class_332 graphics,
        SybevexSocialWorkspaceLayout.ActionButton bounds,
        String label,
        boolean enabled,
        boolean primary,
        int mouseX,
        int mouseY
    ) {
        // Hover only counts on enabled buttons. The fill and border constants are ARGB values
        // written as negative ints.
        boolean hover = enabled && bounds.contains(mouseX, mouseY);
        SybevexSettingsButtonSkin.button(
            graphics,
            bounds.left(),
            bounds.top(),
            bounds.width(),
            bounds.height(),
            enabled && primary
                ? -8366921
                : hover ? -14211286 : -15132391,
            hover ? BORDER : -13619148
        );
        int x = bounds.left() + (bounds.width() - 9) / 2;
        int y = bounds.top() + (bounds.height() - 9) / 2;
        int color = enabled ? TEXT : SUBTLE;
        // Draws a check mark for the primary action and a cross otherwise.
        for (int pixel = 0; pixel < 9; pixel++) {
            // The check mark's first three columns descend (rows 3, 4, 5), then it rises back to
            // row 1 at column 8. The cross draws the diagonal and its mirror, 8-pixel. Each stroke
            // is 2 px thick.
            int line = primary ? pixel < 3 ? pixel + 3 : 9 - pixel : pixel;
            graphics.method_25294(x + pixel, y + line, x + pixel + 1, y + line + 2, color);
            if (!primary) {
                graphics.method_25294(x + pixel, y + 8 - pixel, x + pixel + 1, y + 10 - pixel, color);
            }
        }
        if (bounds.contains(mouseX, mouseY)) {
            scheduleHoverTooltip(
                "incoming-request-action:" + label,
                !SybevexOnlineControls.online() ? "Currently Offline" : enabled ? label : "Updating request...",
                mouseX,
                mouseY
            );
        }
    }

    private void respondToFriendRequest(SybevexSocialRuntime.IncomingRequest request, boolean accept) {
        // One response at a time, only with a viewer and a connection.
        if (pendingFriendRequestId != null || viewer == null || !SybevexOnlineControls.online()) {
            return;
        }
        pendingFriendRequestId = request.friendshipId();
        failure = null;
        notice = accept ? "Accepting request..." : "Declining request...";
        long generation = SybevexSocialRuntime.sessionGeneration();
        SybevexSocialRuntime.respondToFriendRequest(request.friendshipId(), accept)
            .whenComplete((decision, error) -> field_22787.execute(() -> {
                if (!isAttachedToCurrentHost()) {
                    return;
                }
                pendingFriendRequestId = null;
                if (generation != SybevexSocialRuntime.sessionGeneration()) {
                    notice = null;
                    return;
                }
                if (error != null) {
                    notice = null;
                    failure = failureMessage(error, "Could not update friend request.");
                    return;
                }
                // The answered request is removed locally by the returned friendship id before the
                // refresh.
                incomingRequests = incomingRequests.stream()
                    .filter(incoming -> !incoming.friendshipId().equals(decision.friendshipId()))
                    .toList();
                configureListScroll();
                notice = accept ? "Friend request accepted." : "Friend request declined.";
                refresh();
            }));
    }

    private void openProfileDescriptionEditor() {
        failure = null;
        // Only opening the editor is attempted here; errors come back as text in failure.
        try {
            SybevexSocialRuntime.openProfileDescriptionEditor();
            notice = "Opening your Profile description editor...";
        } catch (RuntimeException openFailure) {
            notice = null;
            failure = failureMessage(openFailure, "Could not open your Profile description editor.");
        }
    }

    static boolean serverInviteAvailable(
        boolean currentServerAvailable,
        SybevexSocialRuntime.Availability availability
    ) {
        // availability is checked for null only when a server is available, because &&
        // short-circuits.
        return currentServerAvailable
            && Objects.requireNonNull(availability, "availability") != SybevexSocialRuntime.Availability.SAME_SERVER;
    }

    private boolean canOfferServerInvite(SybevexSocialRuntime.Friend friend) {
        class_642 server = field_22787 == null ? null : field_22787.method_1558();
        // Needs a world, a server entry for which method_52811 is false, and an address
        // class_639.method_36224 accepts.
        boolean currentServerAvailable = field_22787 != null
            && field_22787.field_1687 != null
            && server != null
            && !server.method_52811()
            && server.field_3761 != null
            && class_639.method_36224(server.field_3761);
        // The friend is adjusted for the current server first, so a friend already here is not
        // offered an invite.
        return serverInviteAvailable(
            currentServerAvailable,
            friendOnCurrentServer(friend, currentServerAddress()).availability()
        );
    }

    private void sendServerInvite(SybevexSocialRuntime.Friend friend) {
        if (pendingInviteUserId != null || !SybevexOnlineControls.online() || !canOfferServerInvite(friend)) {
            return;
        }
        String friendUserId = friend.userId();
        pendingInviteUserId = friendUserId;
        failure = null;
        notice = null;
        SybevexSocialRuntime.inviteToCurrentServer(friendUserId).whenComplete((receipt, sendFailure) -> field_22787.execute(() -> {
            // The completion acts only while its own friend is still the pending invite; it clears
            // that slot even after removal, but changes messages only while the drawer is alive.
            if (!friendUserId.equals(pendingInviteUserId)) {
                return;
            }
            pendingInviteUserId = null;
            if (removed) {
                return;
            }
            if (sendFailure != null) {
                failure = failureMessage(sendFailure, "Could not send that server invite.");
            } else {
                notice = "Invite sent to " + friend.displayName() + ".";
            }
        }));
    }

    private void requestPrivateInvite(SybevexSocialRuntime.Friend friend) {
        // Only when an invite can be requested and nothing else is in flight.
        if (pendingInviteUserId != null || !"available".equals(friend.inviteRequestState())) return;
        pendingInviteUserId = friend.userId();
        SybevexSocialRuntime.privateJoin("request", friend.userId()).whenComplete((reply, problem) -> field_22787.execute(() -> {
            if (!friend.userId().equals(pendingInviteUserId)) return;
            pendingInviteUserId = null;
            if (removed) return;
            if (problem != null) failure = failureMessage(problem, "Could not request an invite.");
            else {
                notice = "Request sent to " + friend.displayName() + ".";
                // Refreshes the runtime directly, without marking this drawer as loading.
                SybevexSocialRuntime.refresh();
            }
        }));
    }

    private void join(SybevexSocialRuntime.Friend friend) {
        // Recomputed against the current server, so the joinable check sees up-to-date data.
        friend = friendOnCurrentServer(friend, currentServerAddress());
        if (SybevexOnlineControls.online() && joinable(friend) && class_639.method_36224(friend.serverAddress())) {
            String endpoint = friend.serverAddress();
            class_642 server = new class_642(
                    friend.displayName() + "'s server", endpoint,
                    class_642.class_8678.field_45611);
            // Without a loaded world, the return screen is parent; otherwise a new class_442.
            class_437 returnScreen = field_22787.field_1687 == null ? parent : new class_442();
            // The address is checked by class_639.method_36224 before it is parsed; otherwise an
            // error message is shown.
            class_412.method_36877(returnScreen, field_22787,
                    class_639.method_2950(endpoint), server, false, null);
        } else failure = "That Friend's public server is no longer available.";
    }

    @Override
    public boolean method_25421() { return parent.method_25421(); }

    @Override
    public void method_25419() {
        detach();
    }

    @Override
    public void method_25432() {
        // The transition is cancelled first so it cannot fire a queued action; a second call then
        // returns early.
        drawerTransition.cancel();
        if (removed) return;
        removed = true;
        attached = false;
        pointerCaptured = false;
        // Bumping the generation makes any pending refresh ignore its result.
        refreshGeneration += 1;
        try {
            // Every cleanup runs even if earlier ones throw. Null entries skip saving the layout
            // for preview instances and closing retainedUi when it was never opened.
            runCleanupActions(
                    this::restoreHostButtons,
                    activityPreview ? null : this::saveWorkspaceLayout,
                    this::closeStatusDotAtlas,
                    roundedGradientTextures::clear,
                    compactProfileSurfaceTextures::close,
                    compactPresenceTextureAtlas::close,
                    compactAvatarTextureCache::close,
                    serverIconTextures::close,
                    retainedImages::clear,
                    resourcesOpen ? retainedUi::close : null);
        } finally {
            resourcesOpen = false;
            super.method_25432();
        }
    }

    static void runCleanupActions(Runnable... actions) {
        Objects.requireNonNull(actions, "actions");
        RuntimeException first = null;
        // Null actions are skipped. The first runtime exception is thrown after all actions ran,
        // with later ones attached as suppressed; an Error stops the loop at once.
        for (Runnable action : actions)
            if (action != null)
                try {
                    action.run();
                } catch (RuntimeException problem) {
                    if (first == null) first = problem;
                    else first.addSuppressed(problem);
                }
        if (first != null) throw first;
    }

    /**
     * True only while still registered, not removed, and the host is active.
     */
    private boolean isAttachedToCurrentHost() { return activeAttachmentFor(parent) == this; }

    private void detach() {
        synchronized (ATTACHED) {
            // The entry is removed only when it still maps to this instance, so a newer drawer for
            // the same host stays registered.
            if (ATTACHED.get(parent) == this) ATTACHED.remove(parent);
            attached = false;
        }
        method_25432();
    }

    private void relocateHostButtons() {
        // Restoring first makes the recorded original x the unshifted position, even when called
        // again.
        restoreHostButtons();
        // The test uses the fully expanded rail, without editor overrides, so which buttons are
        // pinned does not depend on the animation.
        int railLeft = SybevexSocialWorkspaceLayout.sidebar(field_22789, field_22790, true).left();
        List<HostButtonPlacement> pinned = new ArrayList<>();
        for (class_364 child : parent.method_25396()) {
            // Pinned buttons are SybevexMenuButton children whose right edge passes the rail's
            // left edge and that opt in through isPinnedAboveSocialRail.
            if (child instanceof SybevexMenuButton button
                    && overlapsAttachedRail(button.method_55442(), railLeft)
                    && button.isPinnedAboveSocialRail()) pinned.add(new HostButtonPlacement(button, button.method_46426()));
        }
        pinnedHostButtons = List.copyOf(pinned);
        positionPinnedHostButtons();
    }

    static boolean overlapsAttachedRail(int buttonRight, int railLeft) {
        // Strictly greater: a right edge exactly at the rail edge does not overlap. For example,
        // 232 against 232 gives false.
        return buttonRight > railLeft;
    }

    private void restoreHostButtons() {
        // Title button reflow is undone on every menu button, then pinned buttons get their
        // original x back.
        for (class_364 child : parent.method_25396())
            if (child instanceof SybevexMenuButton button) SybevexEditorScreens.restoreTitleButtonReflow(button);
        for (HostButtonPlacement placement : pinnedHostButtons) placement.button().method_46421(placement.originalX());
        pinnedHostButtons = List.of();
    }

    private void updateSocialRailAnimation(long nowNanos) {
        Runnable completion = drawerTransition.completion(nowNanos);
        // When the close transition finishes, the drawer detaches and runs the queued action, but
        // only if the host is still the current screen.
        if (completion != null) {
            detach();
            if (field_22787.field_1755 == parent) completion.run();
            return;
        }
        // The first frame gets zero elapsed time, and later frames at most 50 ms, so a stall
        // cannot jump the expansion animation.
        long elapsedNanos = lastSidebarAnimationFrameNanos == 0L ? 0L
                : Math.min(50_000_000L, Math.max(0L, nowNanos - lastSidebarAnimationFrameNanos));
        lastSidebarAnimationFrameNanos = nowNanos;
        sidebarRevealProgress = drawerTransition.progress(nowNanos, sidebarOpenedNanos);
        sidebarExpansionProgress = SybevexMenuButton.nextExpansionProgress(
                sidebarExpansionProgress, sidebarExpanded, elapsedNanos);
        positionPinnedHostButtons();
    }

    private void positionPinnedHostButtons() {
        // Buttons move by the revealed width, so they slide together with the rail.
        int railWidth = animatedSocialRailWidth(field_22789, sidebarRevealProgress, sidebarExpansionProgress);
        for (HostButtonPlacement placement : pinnedHostButtons)
            placement.button().method_46421(pinnedHostButtonX(placement.originalX(), railWidth));
    }

    private boolean sidebarMotionSettled() {
        // Settled means not closing, fully revealed, and expansion at its target end.
        return !drawerTransition.closing()
                && sidebarRevealProgress >= 1.0
                && (sidebarExpanded ? sidebarExpansionProgress >= 1.0 : sidebarExpansionProgress <= 0.0);
    }

    private int sidebarSlideOffset(SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        return SybevexNotificationScreen.drawerLeft(0, sidebar.width(), sidebarRevealProgress) + sidebar.width();
    }

    private boolean sidebarContainsPointer(SybevexSocialWorkspaceLayout.Sidebar sidebar, double mouseX, double mouseY) {
        // The pointer is tested after undoing the slide shift, and must also be inside the screen
        // width.
        return mouseX >= 0.0 && mouseX < field_22789 && sidebar.contains(mouseX - sidebarSlideOffset(sidebar), mouseY);
    }

    static int animatedSocialRailWidth(int viewportWidth, double revealProgress, double expansionProgress) {
        // The collapsed and expanded widths are 52 and 168 px, each capped by the viewport width.
        // SybevexMenuButton.expansionWidth goes from collapsed to expanded, then the result is
        // scaled by reveal progress starting from 0.
        int safeViewportWidth = Math.max(0, viewportWidth);
        int collapsed = Math.min(safeViewportWidth, 52);
        int expandedTarget = Math.min(safeViewportWidth, 168);
        int restingWidth = SybevexMenuButton.expansionWidth(collapsed, expandedTarget, expansionProgress);
        return SybevexMenuButton.expansionWidth(0, restingWidth, revealProgress);
    }

    static RailMotionState initialRailMotionState() {
        // Matches the INITIAL_SIDEBAR_* constants: expanded, hidden, fully expanded.
        return new RailMotionState(true, 0.0, 1.0);
    }

    record RailMotionState(boolean expanded, double revealProgress, double expansionProgress) {
        int railWidth(int viewportWidth) {
            return animatedSocialRailWidth(viewportWidth, revealProgress, expansionProgress);
        }
    }

    static int pinnedHostButtonX(int originalX, int railWidth) {
        // Negative rail widths count as 0. For example, 300 with a 168 px rail gives 132.
        return originalX - Math.max(0, railWidth);
    }

    private boolean insidePinnedHostButton(double mouseX, double mouseY) {
        for (HostButtonPlacement placement : pinnedHostButtons) {
            SybevexMenuButton button = placement.button();
            // The test uses the button's current, shifted position; invisible buttons never match.
            if (button.field_22764 && inside(mouseX, mouseY, button.method_46426(), button.method_46427(),
                    button.method_55442(), button.method_46427() + button.method_25364())) return true;
        }
        return false;
    }

    private void renderPinnedHostButtons(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (pinnedHostButtons.isEmpty()) return;
        // Drawn on their own stratum after the rail, so they stay above it.
        NativeGui.nextStratum(graphics);
        for (HostButtonPlacement placement : pinnedHostButtons) {
            SybevexMenuButton button = placement.button();
            if (button.field_22764) button.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    private SybevexSocialRuntime.Friend selectedFriend() {
        if (selectedUserId == null) return null;
        for (SybevexSocialRuntime.Friend friend : friends)
            if (friend.userId().equals(selectedUserId)) return friendOnCurrentServer(friend, currentServerAddress());
        return null;
    }

    static String selectionAfterRefresh(String selectedUserId, List<SybevexSocialRuntime.Friend> friends) {
        return selectionAfterRefresh(selectedUserId, null, friends);
    }

    static String selectionAfterRefresh(String selectedUserId,
                                        SybevexSocialRuntime.Profile viewer,
                                        List<SybevexSocialRuntime.Friend> friends) {
        if (selectedUserId == null) return null;
        // The viewer's own id stays selected; a friend id stays while that friend is in the list;
        // a null list clears the selection.
        if (viewer != null && selectedUserId.equals(viewer.userId())) return selectedUserId;
        if (friends == null) return null;
        for (SybevexSocialRuntime.Friend friend : friends) if (selectedUserId.equals(friend.userId())) return selectedUserId;
        return null;
    }

    static SybevexSocialRuntime.Availability viewerAvailability(SybevexSocialRuntime.OnlineState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            // The viewer in ONLINE state is shown as IN_GAME, and INVISIBLE as OFFLINE.
            case ONLINE -> SybevexSocialRuntime.Availability.IN_GAME;
            case IDLE -> SybevexSocialRuntime.Availability.IDLE;
            case INVISIBLE -> SybevexSocialRuntime.Availability.OFFLINE;
        };
    }

    static SybevexSocialRuntime.Friend friendOnCurrentServer(SybevexSocialRuntime.Friend friend, String currentServerAddress) {
        // Only IN_GAME friends on a public server with valid addresses can be promoted to
        // SAME_SERVER.
        if (friend == null || friend.availability() != SybevexSocialRuntime.Availability.IN_GAME) return friend;
        SybevexSocialRuntime.Activity activity = friend.profile().activity();
        if (activity == null || activity.kind() != SybevexSocialRuntime.ActivityKind.IN_GAME
                || !"public".equals(activity.serverKind())
                || !SybevexServerAddress.isValid(friend.serverAddress())
                || !SybevexServerAddress.isValid(currentServerAddress)) return friend;
        class_639 remote = class_639.method_2950(friend.serverAddress());
        class_639 current = class_639.method_2950(currentServerAddress);
        // Same port and same host, ignoring case and a trailing dot
        if (remote.method_2954() != current.method_2954()
                || !remote.method_2952().replaceFirst("\\.$", "").equalsIgnoreCase(
                current.method_2952().replaceFirst("\\.$", ""))) return friend;
        // The promoted copy drops server address and invite state and keeps the favourite flag.
        return new SybevexSocialRuntime.Friend(friend.profile(), SybevexSocialRuntime.Availability.SAME_SERVER,
                null, null, friend.favorite());
    }

    static boolean joinable(SybevexSocialRuntime.Friend friend) {
        // Joinable needs a public IN_GAME activity, IN_GAME availability, so not SAME_SERVER, and
        // a valid address.
        return friend != null && friend.profile().activity() != null
                && friend.profile().activity().kind() == SybevexSocialRuntime.ActivityKind.IN_GAME
                && "public".equals(friend.profile().activity().serverKind())
                && friend.availability() == SybevexSocialRuntime.Availability.IN_GAME
                && SybevexServerAddress.isValid(friend.serverAddress());
    }

    static List<String> friendActions(SybevexSocialRuntime.Friend friend, boolean canInvite, boolean chat) {
        // The order is fixed: chat, then the game action, then invite. The list is unmodifiable.
        List<String> actions = new ArrayList<>();
        if (chat) actions.add("chat");
        String gameAction = friendGameAction(friend);
        if (gameAction != null) actions.add(gameAction);
        // Friends already on this server get no invite action.
        if (friend != null && canInvite
                && friend.availability() != SybevexSocialRuntime.Availability.SAME_SERVER)
            actions.add("invite");
        return List.copyOf(actions);
    }

    static String friendGameAction(SybevexSocialRuntime.Friend friend) {
        // Only IN_GAME friends with an IN_GAME activity get a game action. An available or pending
        // invite request takes precedence over join.
        if (friend == null || friend.availability() != SybevexSocialRuntime.Availability.IN_GAME
                || friend.profile().activity() == null
                || friend.profile().activity().kind() != SybevexSocialRuntime.ActivityKind.IN_GAME) return null;
        if ("available".equals(friend.inviteRequestState())
                || "pending".equals(friend.inviteRequestState())) return "request";
        return joinable(friend) ? "join" : null;
    }

    static boolean outlined(SybevexSocialRuntime.Availability availability) {
        return availability == SybevexSocialRuntime.Availability.SAME_SERVER;
    }

    static boolean gray(SybevexSocialRuntime.Availability availability) {
        return availability == SybevexSocialRuntime.Availability.OFFLINE;
    }

    static String displayName(SybevexSocialRuntime.Friend friend) {
        return friend.displayName();
    }

    static String status(SybevexSocialRuntime.Availability availability) {
        return switch (availability) {
            case SAME_SERVER -> "In server";
            case IN_GAME -> "In game";
            case IDLE -> "Idle";
            case OFFLINE -> "Offline";
        };
    }

    static String presenceLabel(SybevexSocialRuntime.Availability availability) {
        return availability == SybevexSocialRuntime.Availability.SAME_SERVER
                ? "In server" : presencePresentation(availability).label();
    }

    static String friendRowActivity(SybevexSocialRuntime.Friend friend) {
        return friendRowActivity(friend, null);
    }

    static String friendRowActivity(SybevexSocialRuntime.Friend friend, String currentServerAddress) {
        SybevexSocialRuntime.Activity activity = friend.profile().activity();
        // Plain ONLINE without a state, and IDLE, show no activity text, because && binds tighter
        // than ||.
        if (activity == null || activity.kind() == SybevexSocialRuntime.ActivityKind.ONLINE && activity.state() == null
                || activity.kind() == SybevexSocialRuntime.ActivityKind.IDLE) return null;
        return activityTitle(friend, activityServerAddress(friend, currentServerAddress));
    }

    static String activityWidgetKey(SybevexSocialRuntime.Activity activity) {
        if (activity == null) return "offline";
        // Joins kind key, state, server kind and provider, skipping nulls, and turns underscores
        // into hyphens. Key "a_b" with state "s" gives "a-b-s".
        return (activity.kind().key()
                + (activity.state() == null ? "" : "-" + activity.state())
                + (activity.serverKind() == null ? "" : "-" + activity.serverKind())
                + (activity.provider() == null ? "" : "-" + activity.provider()))
                .replace('_', '-');
    }

    private static UiRect activityPart(String key, String part, UiRect r, int x, int y, int w, int h) {
        // Parts are editor regions under key/part, at least 1 px wide, bounded by the card.
        return MenuUiRuntime.region("activity-widgets", key + "/" + part, key,
                new UiRect(x, y, Math.max(1, w), h), r, r);
    }

    static String miniActivityHeading(SybevexSocialRuntime.Activity activity) {
        if (activity == null) return "ACTIVITY";
        return switch (activity.kind()) {
            case CREATOR_STUDIO -> "BUILDING";
            case STREAMING -> "STREAMING";
            case ONLINE -> "ONLINE";
            case IDLE -> "IDLE";
            case WARDROBE -> "SHOPPING";
            // IN_GAME and BROWSING_SERVERS fall through to "PLAYING".
            default -> "PLAYING";
        };
    }

    static MiniActivityPresentation miniActivityPresentation(SybevexSocialRuntime.Activity activity,
                                                             String serverAddress, boolean viewerProfile) {
        // When the viewer's own server is known and the activity does not use the server frame,
        // the card shows "Minecraft" and the address.
        if (viewerProfile && serverAddress != null && !miniActivityUsesServerIconFrame(activity))
            return new MiniActivityPresentation("PLAYING", "Minecraft", serverAddress, null, true, null);
        return new MiniActivityPresentation(miniActivityHeading(activity), miniActivityTitle(activity),
                miniActivityDetail(activity, serverAddress), miniActivityExtra(activity, serverAddress),
                miniActivityUsesServerIconFrame(activity), activity);
    }

    static boolean miniActivityServerArtwork(SybevexSocialRuntime.Friend friend, boolean viewerProfile, String serverAddress) {
        // No artwork for a missing address or a private server. The viewer always qualifies;
        // friends need a public IN_GAME activity or to be on the same server.
        if (friend == null || serverAddress == null || serverAddress.isBlank()) return false;
        SybevexSocialRuntime.Activity activity = friend.profile().activity();
        if (privateServerActivity(activity)) return false;
        return viewerProfile || activity != null
                && activity.kind() == SybevexSocialRuntime.ActivityKind.IN_GAME
                && ("public".equals(activity.serverKind())
                || friend.availability() == SybevexSocialRuntime.Availability.SAME_SERVER);
    }

    static int miniActivityServerRgb(SybevexSocialRuntime.Friend friend,
                                     SybevexSocialRuntime.Profile viewer,
                                     boolean serverIconAvailable) {
        SybevexSocialRuntime.Activity activity = friend.profile().activity();
        // A friend on the viewer's server without its own colour borrows the viewer's public server colour
        if (!privateServerActivity(activity) && activity != null && activity.serverColorRgb() == null
                && friend.availability() == SybevexSocialRuntime.Availability.SAME_SERVER
                && viewer != null && viewer.activity() != null
                && "public".equals(viewer.activity().serverKind()))
            return miniActivityServerRgb(viewer.activity(), serverIconAvailable);
        return miniActivityServerRgb(activity, serverIconAvailable);
    }

    static int miniActivityServerRgb(SybevexSocialRuntime.Activity activity, boolean serverIconAvailable) {
        // A colour is used only with the icon available and set; otherwise the fixed grey.
        return serverIconAvailable && activity != null && activity.serverColorRgb() != null
                ? activity.serverColorRgb()
                : 0x71717a;
    }

    static boolean miniActivityUsesServerIconFrame(SybevexSocialRuntime.Activity activity) {
        return activity != null && activity.kind() == SybevexSocialRuntime.ActivityKind.IN_GAME;
    }

    static int miniActivityArtSize(boolean serverActivity) {
        return 30;
    }

    static String miniActivityIcon(SybevexSocialRuntime.Activity activity) {
        if (activity == null) {
            return "dot-circle";
        }
        return switch (activity.kind()) {
            case IN_GAME -> "dot-circle";
            // Streaming uses the provider name as the icon, which lacks the "sybevex-" prefix, so
            // it is drawn as a tinted symbol.
            case STREAMING -> activity.provider();
            case ONLINE -> "sybevex-home";
            case IDLE -> "sybevex-idle";
            case CREATOR_STUDIO -> "sybevex-idle";
            case WARDROBE -> "sybevex-browsing";
            case BROWSING_SERVERS -> "sybevex-browsing";
        };
    }

    static int miniActivityArtBackground(SybevexSocialRuntime.Activity activity) {
        if (activity == null) {
            return 0xff18181b;
        }
        return switch (activity.kind()) {
            // The provider value selects the streaming background; other providers get black.
            case STREAMING -> switch (activity.provider()) {
                case "twitch" -> 0xff9146ff;
                case "youtube" -> 0xffff0033;
                default -> 0xff000000;
            };
            case IDLE, CREATOR_STUDIO -> 0xffffd341;
            case ONLINE -> 0xffce8fff;
            case WARDROBE, BROWSING_SERVERS -> 0xff41ffc9;
            default -> 0xff18181b;
        };
    }

    static int miniActivityArtForeground(SybevexSocialRuntime.Activity activity) {
        return 0xffffffff;
    }

    static int miniActivityButtonText(SybevexSocialProfileTheme.Theme theme) {
        // Dark themes get white button text, others dark text.
        return theme.tone() == SybevexSocialProfileTheme.Tone.DARK ? 0xffffffff : 0xff111318;
    }

    static String miniActivityTitle(SybevexSocialRuntime.Activity activity) {
        if (activity == null) {
            return "Offline";
        }
        return switch (activity.kind()) {
            case IN_GAME -> "Minecraft";
            case STREAMING -> "Live";
            // ONLINE with a state takes its title from SybevexMenuActivity.
            case ONLINE -> activity.state() == null ? "In Menus" : SybevexMenuActivity.fromKey(activity.state()).title();
            case IDLE -> "AFK";
            case CREATOR_STUDIO -> "Creating";
            case WARDROBE -> "Wardrobe";
            case BROWSING_SERVERS -> "Minecraft";
        };
    }

    static String miniActivityDetail(SybevexSocialRuntime.Activity activity, String serverAddress) {
        if (activity == null) {
            return null;
        }
        // Private servers never reveal details.
        if (privateServerActivity(activity)) {
            return "In Private Server";
        }
        return switch (activity.kind()) {
            // IN_GAME expects a non-null state, because equals is called on it.
            case IN_GAME -> activity.state().equals("emoting")
                    ? "Performing an emote"
                    : serverAddress != null ? serverAddress : "In Game";
            case STREAMING -> null;
            case ONLINE ->
                    activity.state() == null ? null : SybevexMenuActivity.fromKey(activity.state()).detail();
            case IDLE -> "zzz";
            case CREATOR_STUDIO -> "In Creator Studio";
            // Picks one of two captions depending on the activity start time.
            case WARDROBE -> (activity.startedAt().hashCode() & 1) == 0
                    ? "Designing a new look"
                    : "Window Shopping";
            case BROWSING_SERVERS -> "Browsing servers";
        };
    }

    static String miniActivityExtra(SybevexSocialRuntime.Activity activity, String serverAddress) {
        if (activity == null || activity.kind() != SybevexSocialRuntime.ActivityKind.IN_GAME
                || privateServerActivity(activity)) {
            return null;
        }
        // While emoting, the address moves to the extra line because the detail line shows the
        // emote.
        return activity.state().equals("emoting") ? serverAddress : null;
    }

    static String miniActivityGlyph(SybevexSocialRuntime.Activity activity, String serverAddress) {
        // A server address gives its first letter in upper case; otherwise the letter depends on
        // the activity kind, or "-" without one.
        if (serverAddress != null && !serverAddress.isBlank()) {
            return serverAddress.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        if (activity == null) {
            return "-";
        }
        return switch (activity.kind()) {
            case IN_GAME -> "M";
            case STREAMING -> activity.provider().substring(0, 1).toUpperCase(Locale.ROOT);
            case ONLINE -> "M";
            case IDLE -> "M";
            case CREATOR_STUDIO -> "C";
            case WARDROBE -> "M";
            case BROWSING_SERVERS -> "M";
        };
    }

    static String activityServerAddress(SybevexSocialRuntime.Friend friend, String currentServerAddress) {
        return activityServerAddress(friend, currentServerAddress, false);
    }

    static String activityServerAddress(
            SybevexSocialRuntime.Friend friend,
            String currentServerAddress,
            boolean viewerProfile
    ) {
        // Private server activity never reports an address.
        if (friend == null || privateServerActivity(friend.profile().activity())) {
            return null;
        }
        if (viewerProfile) {
            var activity = friend.profile().activity();
            // For the viewer, the current address applies while IN_GAME and the activity is
            // missing, ONLINE or IN_GAME.
            return friend.availability() == SybevexSocialRuntime.Availability.IN_GAME
                    && currentServerAddress != null
                    && !currentServerAddress.isBlank()
                    && (activity == null
                            || activity.kind() == SybevexSocialRuntime.ActivityKind.ONLINE
                            || activity.kind() == SybevexSocialRuntime.ActivityKind.IN_GAME)
                    ? currentServerAddress
                    : null;
        }
        if (friend.profile().activity() == null
                || friend.profile().activity().kind() != SybevexSocialRuntime.ActivityKind.IN_GAME) {
            return null;
        }
        // A friend's own address wins. Otherwise the current address is used only for friends on
        // the same server.
        if (friend.serverAddress() != null) {
            return friend.serverAddress();
        }
        if ((!viewerProfile && friend.availability() != SybevexSocialRuntime.Availability.SAME_SERVER)
                || currentServerAddress == null
                || currentServerAddress.isBlank()) {
            return null;
        }
        return currentServerAddress;
    }

    static String miniActivityFooterLabel(
            SybevexSocialRuntime.Friend friend,
            boolean viewerProfile,
            String serverAddress
    ) {
        // Private servers have no footer. The viewer gets "In Game" when IN_GAME with an address;
        // friends get "Same Server", or "Join Server" when joinable.
        if (friend != null && privateServerActivity(friend.profile().activity())) {
            return null;
        }
        if (viewerProfile && friend != null && serverAddress != null
                && friend.availability() == SybevexSocialRuntime.Availability.IN_GAME) {
            return "In Game";
        }
        if (friend == null
                || serverAddress == null
                || friend.profile().activity() == null
                || friend.profile().activity().kind() != SybevexSocialRuntime.ActivityKind.IN_GAME) {
            return null;
        }
        if (viewerProfile) {
            return "In Game";
        }
        if (friend.availability() == SybevexSocialRuntime.Availability.SAME_SERVER) {
            return "Same Server";
        }
        return joinable(friend) ? "Join Server" : null;
    }

    private static boolean privateServerActivity(SybevexSocialRuntime.Activity activity) {
        // True only for an IN_GAME activity whose server kind is "private".
        return activity != null
                && activity.kind() == SybevexSocialRuntime.ActivityKind.IN_GAME
                && "private".equals(activity.serverKind());
    }

    private static String activityTitle(SybevexSocialRuntime.Friend friend, String serverAddress) {
        var activity = friend.profile().activity();
        if (activity == null) {
            return "Offline";
        }
        return switch (activity.kind()) {
            // IN_GAME text depends on emoting, then on whether an address is known.
            case IN_GAME -> activity.state().equals("emoting")
                    ? "Performing an emote"
                    : serverAddress != null ? "Playing on " + serverAddress : "Playing Minecraft";
            case STREAMING -> "Streaming: " + activity.title();
            case ONLINE -> miniActivityTitle(activity);
            case IDLE -> "Idle on Sybevex";
            case CREATOR_STUDIO -> "Building in Creator Studio";
            case WARDROBE -> "Changing their look in the Wardrobe";
            case BROWSING_SERVERS -> "Browsing Minecraft servers";
        };
    }

    private String ownStatusLabel() {
        return ownStatusLabel(SybevexOnlineControls.online(), SybevexSocialRuntime.onlineState());
    }

    static String ownStatusLabel(boolean connected, SybevexSocialRuntime.OnlineState state) {
        // Shows "Offline" whenever disconnected, whatever the chosen state.
        return connected ? onlineStateLabel(state) : "Offline";
    }

    static String emptyFriendsLabel(boolean connected, boolean loading, boolean noFriends) {
        // Disconnected wins, then loading, then no friends, then a search that matched nothing.
        if (!connected) {
            return "Offline";
        }
        return loading ? "Loading Friends..." : noFriends ? "No Friends yet" : "No matching friends";
    }

    private static String onlineStateLabel(SybevexSocialRuntime.OnlineState state) {
        return switch (state) {
            case ONLINE -> "Online";
            case IDLE -> "Idle";
            case INVISIBLE -> "Invisible";
        };
    }

    private static int onlineStateColor(SybevexSocialRuntime.OnlineState state) {
        return presenceColor(onlinePresenceState(state));
    }

    static int availabilityColor(SybevexSocialRuntime.Availability availability) {
        return presenceColor(presenceState(availability));
    }

    static PresencePresentation presencePresentation(SybevexSocialRuntime.Availability availability) {
        return presenceState(availability).presentation();
    }

    static PresenceState presenceState(SybevexSocialRuntime.Availability availability) {
        return switch (availability) {
            // SAME_SERVER and IN_GAME both map to ONLINE.
            case SAME_SERVER, IN_GAME -> PresenceState.ONLINE;
            case IDLE -> PresenceState.IDLE;
            case OFFLINE -> PresenceState.OFFLINE;
        };
    }

    private static PresenceState onlinePresenceState(SybevexSocialRuntime.OnlineState state) {
        return switch (state) {
            case ONLINE -> PresenceState.ONLINE;
            case IDLE -> PresenceState.IDLE;
            case INVISIBLE -> PresenceState.OFFLINE;
        };
    }

    private static int presenceColor(PresenceState state) {
        return switch (state) {
            case ONLINE -> 0xff34d399;
            case IDLE -> IDLE;
            // DND is handled although no availability or online state maps to it here.
            case DND -> 0xffef4444;
            case OFFLINE -> OFFLINE;
        };
    }

    private void renderAvatar(
            class_332 graphics,
            SybevexSocialRuntime.Profile profile,
            int x,
            int y,
            int size,
            boolean dim,
            boolean showBackground
    ) {
        // Without a UUID or default skin, the avatar is the display name's upper-case initial on
        // the profile colour, with an optional dim layer, clipped as a player head. The display
        // name must be non-empty.
        if (profile.minecraftUuid() == null && profile.defaultSkin() == null) {
            FabricUiCorners.playerHead(graphics, new UiRect(x, y, size, size), () -> {
            graphics.method_25294(x, y, x + size, y + size, profile.profileColors().profileArgb());
            var initial = profile.displayName().substring(0, 1).toUpperCase(Locale.ROOT);
            graphics.method_51433(this.field_22793, initial, x + (size - this.field_22793.method_1727(initial)) / 2, y + (size - this.field_22793.field_2000) / 2, 0xfff4f4f5, true);
            if (dim) graphics.method_25294(x, y, x + size, y + size, 0x78555a5e);
            });
            return;
        }
        renderRetainedAvatar(graphics, profile, x, y, size, dim, showBackground);
    }

    private int avatarBackground(SybevexSocialRuntime.Profile profile, class_8685 playerSkin) {
        int profileRgb = profile == null ? 0x535a67 : profile.profileColors().profileRgb();
        // Uses the head's luminance when skin pixels resolve, otherwise the profile colour's. With
        // no profile, a fixed default colour is used.
        double headLuminance = compactSkinPixelsSource.resolve(playerSkin)
                .map(SybevexCompactSkinPixelsSource.Result::headLuminance)
                .orElse(SybevexSocialProfileTheme.luminance(profileRgb));
        return SybevexSocialProfileTheme.avatarBackground(profileRgb, headLuminance);
    }

    private void renderRetainedAvatar(
            class_332 graphics,
            SybevexSocialRuntime.Profile profile,
            int x,
            int y,
            int size,
            boolean dim,
            boolean showBackground
    ) {
        var playerSkin = profile == null ? localAccountSkin() : skin(profile);
        int background = showBackground ? avatarBackground(profile, playerSkin) : 0;
        // A per-call theme carries the background as color.surface, unpacked from ARGB using >>>
        // 24 for alpha, so a background of 0 draws fully transparent.
        var avatarTheme = UiTheme.builder()
                .color("color.surface", new ColorRgba((background >> 16) & 0xff, (background >> 8) & 0xff, background & 0xff, background >>> 24))
                .color("color.background", SOCIAL_THEME.color("color.background"))
                .metric("metric.radius.small", SOCIAL_THEME.metric("metric.radius.small"))
                .build();
        var backdrop = UiComponents.panel(
                socialId("avatar-node/" + (profile == null ? "local-viewer" : stableId(profile.userId())) + "/background"),
                LayoutSpec.percent(1, 1),
                new UiStyle("color.surface", null, "metric.radius.small", null, false, 1),
                new UiNode[0]
        ).withTemplate(UiEditorStyles.PLAYER_HEAD);
        // Node and image ids derive from the hashed user id, or "local-viewer", so they stay
        // stable across frames.
        var stableProfileId = profile == null ? "local-viewer" : stableId(profile.userId());
        var baseId = socialId("avatar/" + stableProfileId + "/base");
        var hatId = socialId("avatar/" + stableProfileId + "/hat");
        // Base and hat share one 64x64 binding and differ only by region.
        var faceBinding = playerHeadBinding(playerSkin.comp_1626());
        retainedImages.put(baseId, faceBinding);
        retainedImages.put(hatId, faceBinding);
        var base = UiComponents.image(
                socialId("avatar-node/" + stableProfileId + "/base"),
                baseId,
                BASE_FACE_REGION,
                FabricPlayerHeadRenderer.baseLayerLayout(),
                avatarImageStyle(dim, showBackground)
        ).withTemplate(UiEditorStyles.PLAYER_HEAD);
        var hat = UiComponents.image(
                socialId("avatar-node/" + stableProfileId + "/hat"),
                hatId,
                HAT_FACE_REGION,
                LayoutSpec.percent(1, 1),
                avatarImageStyle(dim, showBackground)
        ).withTemplate(UiEditorStyles.PLAYER_HEAD);
        // Dimming adds a top panel at 0.46 opacity when a background shows. Without one the panel
        // is fully transparent, and avatarImageStyle fades the images instead.
        var root = dim
                ? UiComponents.overlay(
                socialId("avatar-node/" + stableProfileId + "/root"),
                LayoutSpec.builder(LayoutDirection.OVERLAY).percentSize(1, 1).build(),
                UiStyle.none(),
                backdrop,
                base,
                hat,
                UiComponents.panel(socialId("avatar-node/" + stableProfileId + "/dim"), LayoutSpec.percent(1, 1), new UiStyle("color.background", null, "metric.radius.small", null, true, showBackground ? 0.46 : 0), new UiNode[0]).withTemplate(UiEditorStyles.PLAYER_HEAD))
                : UiComponents.overlay(
                socialId("avatar-node/" + stableProfileId + "/root"),
                LayoutSpec.builder(LayoutDirection.OVERLAY).percentSize(1, 1).build(),
                UiStyle.none(),
                backdrop,
                base,
                hat);
        retainedUi.render(root, new UiRect(x, y, size, size), avatarTheme, graphics, field_22793);
    }

    static UiStyle avatarImageStyle(boolean dim, boolean showBackground) {
        // 0.54 opacity only when dimmed without a background; otherwise fully opaque.
        return new UiStyle(null, null, null, null, false, dim && !showBackground ? 0.54 : 1);
    }

    private void renderRetainedPresence(class_332 graphics, int centerX, int centerY, PresenceState state, String id) {
        // Hidden when the activity-status preference is off.
        if (!LocalClientSettingsRuntime.preferenceEnabled("social.activity_status")) {
            return;
        }
        // A 7 px square centred on the given point.
        int size = 7;
        int left = centerX - size / 2;
        int top = centerY - size / 2;
        retainedUi.render(
                retainedPresenceIndicator(id, state),
                new UiRect(left, top, size, size),
                SOCIAL_THEME,
                graphics,
                field_22793
        );
    }

    static UiNode retainedPresenceIndicator(String id, PresenceState state) {
        return UiComponents.presenceIndicator(
                socialId("presence/" + id),
                state,
                LayoutSpec.percent(1, 1),
                UiStyle.shape(null, "color.background", "metric.stroke.hairline")
        );
    }

    static FabricUiImageBinding playerHeadBinding(class_2960 textureId) {
        // Pixel-perfect binding of a 64x64 skin texture.
        return FabricUiImageBinding.pixelPerfect(textureId, 64, 64);
    }

    static SkinFaceUv skinFaceUv(int sourceX, int sourceY) {
        // UVs of an 8x8 face at the given pixel, in 64ths. (8,8) gives 0.125..0.25 on both axes.
        return new SkinFaceUv(
                sourceX / 64F,
                (sourceX + 8) / 64F,
                sourceY / 64F,
                (sourceY + 8) / 64F
        );
    }

    record SkinFaceUv(float u0, float u1, float v0, float v1) {}

    private class_8685 localAccountSkin() {
        // The current player entity's skin is used when its UUID matches the session's; otherwise
        // the render cache's entry for the session is used.
        if (this.field_22787.field_1724 != null
                && this.field_22787.field_1724.method_5667().equals(this.field_22787.method_1548().method_44717())) {
            return this.field_22787.field_1724.method_52814();
        }
        return NativePlayerSkinRenderCache.get()
                .getOrDefault(NativePlayerSkinRenderCache.resolved(this.field_22787.method_53462()))
                .playerSkin();
    }

    private class_8685 skin(SybevexSocialRuntime.Profile profile) {
        // The viewer's own account uses localAccountSkin. Other UUIDs read the render cache.
        // Without a UUID, a default skin is picked deterministically from "OfflinePlayer:" plus
        // the default skin's or display name.
        if (field_22787.method_1548().method_44717().equals(profile.minecraftUuid())) {
            return localAccountSkin();
        }
        if (profile.minecraftUuid() != null) {
            return NativePlayerSkinRenderCache.get().getOrDefault(
                    NativePlayerSkinRenderCache.unresolved(profile.minecraftUuid())).playerSkin();
        }
        String seed = profile.defaultSkin() == null ? profile.displayName() : profile.defaultSkin().name();
        UUID fallbackId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + seed).getBytes(StandardCharsets.UTF_8));
        return class_1068.method_4648(fallbackId);
    }

    private void resetListScroll() {
        // Jumps without animation and syncs scrollOffset at once.
        listScroll.jumpTo(0.0);
        scrollOffset = 0.0;
    }

    private void configureListScroll() {
        SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
        double origin = sidebar.listTop();
        // Stops are made relative to the unscrolled list by adding back the rounded offset.
        double unscroll = Math.round(scrollOffset);
        double bottom = origin;
        ArrayList<Double> stops = new ArrayList<>();
        stops.add(0.0);
        if (!addingFriends) {
            for (int index = 0; index < roster().size(); index++) {
                SybevexSocialWorkspaceLayout.FriendRow row = rosterRow(sidebar, index);
                double top = row.top() + unscroll - origin;
                // Each section header adds a stop 18 px above its first row.
                if (SybevexSocialRosterLayout.sectionStart(roster(), index)) {
                    stops.add(top - 18);
                }
                stops.add(top);
                bottom = Math.max(bottom, row.bottom() + unscroll);
            }
        }
        // The request section and each request row add stops; the section reserves at least 40 px.
        if (sidebar.expanded() && (addingFriends || !incomingRequests.isEmpty())) {
            double section = SybevexSocialWorkspaceLayout.requestSectionTop(sidebar, roster().size(), addingFriends, requestScroll(sidebar))
                    + unscroll;
            stops.add(section - origin);
            bottom = Math.max(bottom, section + 40);
            for (int index = 0; index < incomingRequests.size(); index++) {
                SybevexSocialWorkspaceLayout.ActionButton row = incomingRequestControl(sidebar, index);
                stops.add(row.top() + unscroll - origin);
                bottom = Math.max(bottom, row.bottom() + unscroll);
            }
        }
        // The maximum scroll is the content bottom minus the list bottom, with 0 as the lower
        // bound. For example, a list band ending at 300 with content ending at 420 allows 120 px.
        listScroll.configure(Math.max(0, bottom - sidebar.listBottom()), stops);
        scrollOffset = listScroll.offset();
    }

    private static String failureMessage(Throwable failure, String fallback) {
        Throwable cause = failure;
        // CompletionException and ExecutionException wrappers are peeled off while they have a
        // cause; a blank or missing message gives the fallback.
        while (cause.getCause() != null && (cause instanceof CompletionException || cause instanceof ExecutionException)) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.isBlank() ? fallback : message;
    }
    
    /**
     * These accessors all read the current sidebar.
     */
    private int panelWidth() {
        return sidebarLayout().width();
    }

    private int panelHeight() {
        return sidebarLayout().height();
    }

    private int railWidth() {
        return sidebarLayout().width();
    }

    private int panelLeft() {
        return sidebarLayout().left();
    }

    private int panelTop() {
        return sidebarLayout().top();
    }

    private void initializeWorkspaceLayout() {
        // Loaded once. A missing file gives defaults. A migrated layout is marked dirty so it gets
        // saved.
        if (!workspaceLayoutLoaded) {
            workspaceLayoutLoaded = true;
            SybevexSocialWorkspaceLayout.LoadedLayout loaded =
                    SybevexSocialWorkspaceLayout.loadForViewportOrNull(workspaceLayoutFile(), field_22789, field_22790);
            if (loaded == null) {
                workspaceLayout = SybevexSocialWorkspaceLayout.defaults(field_22789, field_22790);
            } else {
                workspaceLayout = loaded.layout();
                workspaceLayoutDirty = loaded.migrated();
            }
        }
        // Constrained to the viewport on every call.
        workspaceLayout = SybevexSocialWorkspaceLayout.constrain(workspaceLayout, field_22789, field_22790);
    }

    private static Path workspaceLayoutFile() {
        // Stored beside the client settings file.
        return LocalClientSettingsRuntime.configFile().resolveSibling("sybevex-social-layout.properties");
    }

    private void saveWorkspaceLayout() {
        // Writes only a loaded, dirty, non-null layout. A failed write leaves it dirty.
        if (!workspaceLayoutLoaded || !workspaceLayoutDirty || workspaceLayout == null) {
            return;
        }
        try {
            SybevexSocialWorkspaceLayout.write(workspaceLayoutFile(), workspaceLayout);
            workspaceLayoutDirty = false;
        } catch (java.io.IOException ignored) {
            // A failed save is ignored; the layout stays dirty.
        }
    }

    private void beginLayoutInteraction(LayoutInteraction interaction, int resizeEdges, double mouseX, double mouseY) {
        // The start pointer and layout are recorded, so later moves can be measured against them.
        layoutInteraction = interaction;
        activeResizeEdges = resizeEdges;
        interactionStartMouseX = mouseX;
        interactionStartMouseY = mouseY;
        interactionStartLayout = workspaceLayout;
    }

    private boolean insideDragRegion(double mouseX, double mouseY) {
        // The drag strip sits 8 px right of the rail and stops 98 px before the panel's right
        // edge, 2 px inside the 62 px header.
        int dragLeft = panelLeft() + railWidth() + 8;
        int dragRight = panelLeft() + panelWidth() - 98;
        return dragRight > dragLeft
                && inside(mouseX, mouseY, dragLeft, panelTop() + 2,
                dragRight, panelTop() + 62 - 2);
    }

    private int resizeEdgesAt(double mouseX, double mouseY) {
        int left = panelLeft();
        int top = panelTop();
        int right = left + panelWidth();
        int bottom = top + panelHeight();
        // Each edge has a 6 px band on both sides and counts only within the other axis's span
        // widened by 6 px. A point near the top-left corner sets bits 1 and 4.
        boolean withinHorizontalSpan = mouseX >= left - 6 && mouseX <= right + 6;
        boolean withinVerticalSpan = mouseY >= top - 6 && mouseY <= bottom + 6;
        int edges = 0;
        // Edge bits: 1 left, 2 right, 4 top, 8 bottom.
        if (withinVerticalSpan && Math.abs(mouseX - left) <= 6) {
            edges |= 1;
        }
        if (withinVerticalSpan && Math.abs(mouseX - right) <= 6) {
            edges |= 2;
        }
        if (withinHorizontalSpan && Math.abs(mouseY - top) <= 6) {
            edges |= 4;
        }
        if (withinHorizontalSpan && Math.abs(mouseY - bottom) <= 6) {
            edges |= 8;
        }
        return edges;
    }
    
    private String fit(String value, int availableWidth) {
        // Zero or negative widths give an empty string. Otherwise the text is trimmed so that
        // "..." still fits. For example, 50 px with a 9 px "..." leaves 41 px of text.
        if (availableWidth <= 0) {
            return "";
        }
        if (field_22793.method_1727(value) <= availableWidth) {
            return value;
        }
        String suffix = "...";
        return field_22793.method_27523(
                value,
                Math.max(0, availableWidth - field_22793.method_1727(suffix))) + suffix;
    }

    static int scaledTextHeight(int lineHeight, float scale) {
        // At least 1. For example, 9*1.2 = 10.8 rounds up to 11.
        return Math.max(1, (int) Math.ceil(lineHeight * scale));
    }

    static float profileTextScale(int textWidth, int availableWidth, float maximumScale) {
        // Shrinks to fit but never grows past the maximum: 100 px in 80 gives 0.8; 50 px in 80
        // gives 1.6, capped at 1.2.
        return Math.min(maximumScale, Math.max(0, availableWidth) / (float) Math.max(1, textWidth));
    }

    private void renderScaledProfileText(class_332 graphics, class_2561 text, int x, int y,
            int availableWidth, int color, float scale, boolean shadow) {
        if (availableWidth <= 0) {
            return;
        }
        float fittedScale = profileTextScale(
                field_22793.method_27525(text) + (shadow ? 1 : 0), availableWidth, scale);
        graphics.method_51448().method_22903();
        try {
            // The vertical shift keeps smaller text centred in the line height reserved at full
            // scale.
            NativeGui.translate(graphics, x,
                    y + field_22793.field_2000 * (scale - fittedScale) / 2.0f);
            NativeGui.scale(graphics, fittedScale);
            graphics.method_51439(field_22793, text, 0, 0, color, shadow);
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    private List<String> wrap(String value, int availableWidth, int maximumLines) {
        List<String> lines = new ArrayList<>();
        String remaining = value.strip();
        // Greedy wrapping. A cut line is shortened to its last space; a word longer than the width
        // is cut as it is.
        while (!remaining.isEmpty() && lines.size() < maximumLines) {
            String candidate = field_22793.method_27523(remaining, availableWidth);
            if (candidate.isEmpty()) {
                break;
            }
            if (candidate.length() < remaining.length()) {
                int breakAt = candidate.lastIndexOf(' ');
                if (breakAt > 0) {
                    candidate = candidate.substring(0, breakAt);
                }
            }
            lines.add(candidate.strip());
            remaining = remaining.substring(candidate.length()).strip();
        }
        // Leftover text turns the last line into a fitted ellipsis.
        if (!remaining.isEmpty() && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, fit(lines.get(last) + "...", availableWidth));
        }
        return lines;
    }

    static String miniActivityPresenceTooltip(SybevexSocialRuntime.Activity activity, Instant now,
            double mouseX, double mouseY, int right, int top) {
        // Only over the 8 px dot box at the card's top right, and only with an activity.
        if (activity == null || !inside(mouseX, mouseY, right - 11, top + 4, right - 3, top + 12)) {
            return null;
        }
        // Buckets: under a minute, minutes, hours, days, then 30-day months. 90 minutes gives "1
        // hr".
        long minutes = Math.max(0, Duration.between(activity.startedAt(), now).toMinutes());
        String duration;
        if (minutes < 1) {
            duration = "<1 min";
        } else if (minutes < 60) {
            duration = minutes + " min";
        } else if (minutes < 24 * 60) {
            duration = minutes / 60 + " hr";
        } else if (minutes < 30 * 24 * 60) {
            long days = minutes / (24 * 60);
            duration = days + (days == 1 ? " day" : " days");
        } else {
            long months = minutes / (30 * 24 * 60);
            duration = months + (months == 1 ? " month" : " months");
        }
        String label = switch (activity.kind()) {
            case STREAMING -> "Streaming";
            case ONLINE -> "Online";
            case IDLE -> "Idle";
            case IN_GAME -> "Playing";
            default -> "Active";
        };
        return label + " for " + duration;
    }

    private static String elapsed(Instant startedAt) {
        // Under a minute reads "just now". 3725 s gives 62 minutes, "1h 2m".
        long seconds = Math.max(0, Duration.between(startedAt, Instant.now()).toSeconds());
        if (seconds < 60) {
            return "Active just now";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return "Active for " + minutes + "m";
        }
        long hours = minutes / 60;
        return "Active for " + hours + "h " + (minutes % 60) + "m";
    }

    private static SybevexSocialRuntime.ProfileColors fallbackColors() {
        // Fallback profile colours, used by renderViewerHeader before the viewer profile loads.
        return new SybevexSocialRuntime.ProfileColors(0x4C1D95, 0x7C3AED, false);
    }

    private static boolean inside(double x, double y, int left, int top, int right, int bottom) {
        // Half-open: left and top included, right and bottom excluded.
        return x >= left && x < right && y >= top && y < bottom;
    }
    
    private static void renderGradient(class_332 graphics, int left, int top, int right, int bottom, int startRgb, int endRgb) {
        int width = Math.max(1, right - left);
        // At most 32 vertical bands. Width 10 gives ten 1 px bands; width 100 gives 32 bands with
        // integer-division edges.
        int steps = Math.min(32, width);
        for (int step = 0; step < steps; step++) {
            double ratio = steps == 1 ? 0.0 : step / (double) (steps - 1);
            int x1 = left + width * step / steps;
            int x2 = left + width * (step + 1) / steps;
            graphics.method_25294(x1, top, x2, bottom, 0xFF000000 | interpolate(startRgb, endRgb, ratio));
        }
    }

    private void renderRoundedGradient(class_332 graphics, int left, int top, int right, int bottom,
            int radius, int startRgb, int endRgb) {
        // 90 degrees runs the gradient left to right.
        renderRoundedGradient(graphics, left, top, right, bottom, radius, startRgb, endRgb, 90);
    }

    private void renderRoundedGradient(class_332 graphics, int left, int top, int right, int bottom,
            int radius, int startRgb, int endRgb, int angleDegrees) {
        // The texture cache draws the gradient when it can; otherwise rows are filled one by one.
        if (roundedGradientTextures.render(graphics, left, top, right, bottom, radius, startRgb, endRgb, angleDegrees)) {
            return;
        }
        renderRoundedGradientFallback(graphics, left, top, right, bottom, radius, startRgb, endRgb, angleDegrees);
    }

    private static void renderRoundedGradientFallback(class_332 graphics, int left, int top, int right,
            int bottom, int radius, int startRgb, int endRgb, int angleDegrees) {
        int width = Math.max(1, right - left);
        int height = Math.max(0, bottom - top);
        // Each row is inset by roundedInset, split into up to 32 bands, and sampled at each band's
        // centre.
        for (int row = 0; row < height; row++) {
            int inset = roundedInset(radius, row, height);
            int visibleLeft = left + inset;
            int visibleRight = right - inset;
            int visibleWidth = Math.max(0, visibleRight - visibleLeft);
            int steps = Math.min(32, visibleWidth);
            for (int step = 0; step < steps; step++) {
                int x1 = visibleLeft + visibleWidth * step / steps;
                int x2 = visibleLeft + visibleWidth * (step + 1) / steps;
                double ratio = gradientRatio(width, height, angleDegrees, (x1 + x2) / 2.0 - left, row + 0.5);
                graphics.method_25294(x1, top + row, x2, top + row + 1,
                        0xFF000000 | interpolate(startRgb, endRgb, ratio));
            }
        }
    }

    private static double gradientRatio(int width, int height, int angleDegrees, double x, double y) {
        // The direction is (sin, -cos): 90 degrees runs left to right, 0 degrees bottom to top.
        // For example, width 100 at 90 degrees and x 25 gives 0.5 - 25/100 = 0.25.
        double angle = Math.toRadians(angleDegrees);
        double directionX = Math.sin(angle);
        double directionY = -Math.cos(angle);
        double extent = (Math.abs(directionX) * width + Math.abs(directionY) * height) / 2.0;
        // A zero extent gives 0.
        if (extent == 0.0) {
            return 0.0;
        }
        double projection = (x - width / 2.0) * directionX + (y - height / 2.0) * directionY;
        return Math.min(1.0, Math.max(0.0, 0.5 + projection / (2.0 * extent)));
    }

    private static int interpolate(int start, int end, double ratio) {
        // Channels are mixed separately and rounded. For example, black to 0xFF0000 at 0.5 gives
        // 0x800000.
        int red = (int) Math.round(((start >> 16) & 0xFF) * (1.0 - ratio) + ((end >> 16) & 0xFF) * ratio);
        int green = (int) Math.round(((start >> 8) & 0xFF) * (1.0 - ratio) + ((end >> 8) & 0xFF) * ratio);
        int blue = (int) Math.round((start & 0xFF) * (1.0 - ratio) + (end & 0xFF) * ratio);
        return (red << 16) | (green << 8) | blue;
    }

    private static void fillActivityRounded(class_332 graphics, int left, int top, int right, int bottom, int radius, int color) {
        int height = Math.max(0, bottom - top);
        for (int row = 0; row < height; row++) {
            // The radius is capped at half the width, unlike fillRounded.
            int inset = activityRoundedInset(Math.min(radius, (right - left) / 2), row, height);
            graphics.method_25294(left + inset, top + row, right - inset, top + row + 1, color);
        }
    }

    private static void fillRounded(class_332 graphics, int left, int top, int right, int bottom, int radius, int color) {
        int height = Math.max(0, bottom - top);
        for (int row = 0; row < height; row++) {
            int inset = roundedInset(radius, row, height);
            graphics.method_25294(left + inset, top + row, right - inset, top + row + 1, color);
        }
    }
    
    static int roundedInset(int radius, int row, int height) {
        if (radius <= 0 || height <= 0 || row < 0 || row >= height) {
            return 0;
        }
        // The radius is capped at half the height. For example, radius 4 and height 20: row 0 is
        // inset 4 - floor(sqrt(16-9)) = 2, and row 3 has inset 0.
        int cornerRadius = Math.min(radius, Math.max(1, height / 2));
        int edgeDistance = Math.min(row, height - row - 1);
        if (edgeDistance >= cornerRadius) {
            return 0;
        }
        int yOffset = cornerRadius - edgeDistance - 1;
        return Math.max(0, cornerRadius - circleHalfWidth(cornerRadius, yOffset));
    }

    static int activityRoundedInset(int radius, int row, int height) {
        if (radius <= 0 || height <= 0 || row < 0 || row >= height) {
            return 0;
        }
        int cornerRadius = Math.min(radius, Math.max(1, height / 2));
        int edgeDistance = Math.min(row, height - row - 1);
        if (edgeDistance >= cornerRadius) {
            return 0;
        }
        // Sampling at half-pixel centres and rounding up gives smoother corners. Radius 4, row 0
        // gives ceil(3.5 - sqrt(3.75)) = 2.
        double yOffset = cornerRadius - edgeDistance - 0.5;
        return Math.max(0, (int) Math.ceil(cornerRadius - 0.5
                - Math.sqrt((double) cornerRadius * cornerRadius - yOffset * yOffset)));
    }

    static int circleHalfWidth(int radius, int yOffset) {
        // Returns -1 outside the circle; (5,3) gives 4.
        if (radius < 0 || Math.abs(yOffset) > radius) {
            return -1;
        }
        return (int) Math.floor(Math.sqrt((double) radius * radius - (double) yOffset * yOffset));
    }

    private void statusDot(class_332 graphics, int centerX, int centerY, int color) {
        statusDot(graphics, centerX, centerY, color, STATUS_DOT_SCREEN_SIZE);
    }

    private void statusDot(class_332 graphics, int centerX, int centerY, int color, int screenSize) {
        // Scale 1.0 is always passed.
        statusDots.draw(graphics, centerX, centerY, color, screenSize, 1.0);
    }

    static StatusDotUv statusDotUv(int color) {
        // The colour picks the atlas cell in the order given to the SybevexStatusDot constructor:
        // IDLE is cell 1, grey is cell 2, and any other colour is cell 0.
        int index = color == IDLE ? 1 : color == 0xFF71717A ? 2 : 0;
        // Maps the chosen cell to UVs, out of three cells.
        SybevexStatusDot.Uv uv = SybevexStatusDot.uv(index, 3);
        return new StatusDotUv(uv.u0(), uv.u1(), uv.v0(), uv.v1());
    }

    private void closeStatusDotAtlas() {
        statusDots.close();
    }

    static int statusDotPixelArgb(int x, int y, int color) {
        return SybevexStatusDot.pixelArgb(x, y, color);
    }
    
    private static void outline(class_332 graphics, int left, int top, int right, int bottom, int color) {
        // Four 1 px edges drawn inside the bounds.
        graphics.method_25294(left, top, right, top + 1, color);
        graphics.method_25294(left, bottom - 1, right, bottom, color);
        graphics.method_25294(left, top, left + 1, bottom, color);
        graphics.method_25294(right - 1, top, right, bottom, color);
    }

    record StatusDotUv(float u0, float u1, float v0, float v1) {}
}
