package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageBinding;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Social sidebar screen. It mirrors the shared social snapshot cache, refreshes on a 30 s schedule
 * with a 15 s retry after failure, and draws a rail that can expand or collapse.
 */
public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
    private final Map<Identifier, FabricUiImageBinding> retainedImages = new LinkedHashMap<>();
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
    private String selectedUserId;
    private String hoveredUserId;
    private String failure;
    private double scrollOffset;
    private final SybevexDrawerScroll listScroll = new SybevexDrawerScroll();
    private long refreshGeneration;
    private long nextRefreshNanos;
    /**
     * -1 never matches a cache revision on the first tick, so the first tick always applies the
     * cache.
     */
    private long snapshotCacheRevision = -1L;
    private boolean loading;
    private ActivityJoinAction activityJoinAction;
    private ProfileDescriptionAction profileDescriptionAction;
    private final SybevexRoundedGradientTextureCache roundedGradientTextures =
            new SybevexRoundedGradientTextureCache();
    private final SybevexCompactProfileSurfaceTextureCache compactProfileSurfaceTextures =
            new SybevexCompactProfileSurfaceTextureCache();
    private final SybevexCompactAvatarTextureCache compactAvatarTextureCache =
            new SybevexCompactAvatarTextureCache();
    private final SybevexServerIconTextureCache serverIconTextures =
            new SybevexServerIconTextureCache(class_310.method_1551());
    private boolean sidebarExpanded = true;
    private boolean statusMenuOpen;
    private String friendMenuUserId;
    private String pendingRelationshipUserId;
    private long hoverLeaveDeadlineNanos;
    /**
     * -1 stands for no pointer position recorded yet.
     */
    private double lastMouseX = -1.0D;
    private double lastMouseY = -1.0D;
    /**
     * Starts fully expanded to match sidebarExpanded.
     */
    private double sidebarExpansionProgress = 1.0D;

    record PreviewSelection(String pinnedUserId, String hoveredUserId) {}

    @Override
    public void method_25393() {
        super.method_25393();
        if (!SybevexOnlineControls.online()) {
            statusMenuOpen = false;
        }
        layoutFriendRequestInput(sidebarLayout());
        retainedUi.tick();
        serverIconTextures.tick();
        long now = System.nanoTime();
        // A hoverLeaveDeadlineNanos of 0 means no pending leave. Once a set deadline passes, the
        // hover preview drops and the selected banner is requested again.
        if (hoveredUserId != null
                && hoverLeaveDeadlineNanos != 0L
                && now >= hoverLeaveDeadlineNanos) {
            hoveredUserId = null;
            hoverLeaveDeadlineNanos = 0L;
            requestSelectedBanner();
        }
        boolean cacheFresh = applyLatestCachedSnapshot(now);
        // A refresh starts only when none is in flight, the cache is stale and the backoff or 30 s
        // schedule has passed.
        if (!loading && !cacheFresh && now >= nextRefreshNanos) {
            refresh();
        }
    }

    private void refresh() {
        if (loading || !SybevexOnlineControls.online()) {
            return;
        }
        loading = true;
        failure = null;
        // The generation is bumped before the request starts, so a completion from any earlier
        // refresh fails the equality check below and is dropped.
        long generation = ++refreshGeneration;
        SybevexSocialRuntime.refresh()
                .whenComplete((replacement, error) -> field_22787.execute(() -> {
                    // Ignore results from superseded refreshes or after the screen was detached.
                    if (generation == refreshGeneration && isAttachedToCurrentHost()) {
                        // loading is cleared only by the current generation on an attached screen.
                        // A stale or detached completion leaves it untouched.
                        loading = false;
                        if (error != null) {
                            // A failed fetch still counts as recovered when the shared cache holds
                            // a fresh snapshot. In that case no failure text is shown and no
                            // backoff is set.
                            if (applyLatestCachedSnapshot(System.nanoTime())) {
                                return;
                            }
                            // This retries no sooner than 15 s (15_000_000_000 ns) after a
                            // failure.
                            nextRefreshNanos = System.nanoTime() + 15_000_000_000L;
                            failure = "Could not load Social data from Sybevex Core.";
                            return;
                        }
                        applyLatestCachedSnapshot(System.nanoTime());
                    }
                }));
    }

    /**
     * Applies the shared cache only when its revision differs from the last one seen, then reports
     * whether it is younger than 30 s. Freshness is checked on every call, even when nothing new
     * was applied.
     */
    private boolean applyLatestCachedSnapshot(long nowNanos) {
        SybevexSocialRuntime.SnapshotCache cache = SybevexSocialRuntime.cachedSnapshot();
        if (cache.revision() != snapshotCacheRevision) {
            snapshotCacheRevision = cache.revision();
            // A null snapshot wipes viewer, lists, selection, hover, scroll and the open menu.
            // Setting nextRefreshNanos to 0 lets the next tick refresh at once, unless the cache
            // still reads as fresh.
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
                // The next refresh is due 30 s after the snapshot was received, not after it was
                // applied. An old snapshot can therefore be due immediately.
                nextRefreshNanos = cache.receivedAtNanos() + 30_000_000_000L;
            }
        }
        return cache.isFresh(nowNanos, 30_000_000_000L);
    }

    private void applySnapshot(SybevexSocialRuntime.Snapshot replacement) {
        failure = null;
        SybevexSocialAssetRuntime.preload(replacement);
        viewer = replacement.viewer();
        friends = replacement.friends();
        // friends is replaced first, so an open friend menu is closed when menuFriend() no longer
        // yields a friend from the new list.
        if (friendMenuUserId != null && menuFriend() == null) {
            closeFriendMenu();
        }
        incomingRequests = replacement.incomingRequests();
        // The pinned and hovered ids are both re-resolved against the new viewer and friends
        // through selectionAfterRefresh.
        selectedUserId = selectionAfterRefresh(selectedUserId, viewer, friends);
        hoveredUserId = selectionAfterRefresh(hoveredUserId, viewer, friends);
        configureListScroll();
        requestSelectedBanner();
    }

    @Override
    public void method_25410(net.minecraft.class_310 minecraft, int width, int height) {
        // The friend menu is closed before the base resize so it never outlives the layout it was
        // anchored to.
        closeFriendMenu();
        super.method_25410(minecraft, width, height);
        PreviewSelection reset = selectionAfterResize(selectedUserId, hoveredUserId);
        selectedUserId = reset.pinnedUserId();
        hoveredUserId = reset.hoveredUserId();
        // Any pending hover leave is cancelled, because selectionAfterResize has already decided
        // the hover state.
        hoverLeaveDeadlineNanos = 0L;
        configureListScroll();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        roundedGradientTextures.beginFrame();
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        compactProfileSurfaceTextures.beginFrame();
        compactAvatarTextureCache.beginFrame();
        // Every cache that began a frame above ends it in the finally, in reverse order, even if
        // drawing throws.
        try {
        activityJoinAction = null;
        profileDescriptionAction = null;
        SybevexHoverText.clearCandidate();
        retainedImages.clear();
        SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
        configureListScroll();
        double previousScroll = scrollOffset;
        scrollOffset = listScroll.advance(System.nanoTime());
        // When the list scrolls under a still pointer, the hovered row is recomputed from the new
        // offset.
        if (scrollOffset != previousScroll) {
            updateHoveredFriend(mouseX, mouseY);
        }
        layoutFriendRequestInput(sidebar);
        // The pose pushed here is popped in the finally. This keeps the sidebar slide translation
        // away from the pinned host buttons and overlay menus drawn afterwards.
        graphics.method_51448().method_22903();
        try {
            NativeGui.translate(graphics, sidebarSlideOffset(sidebar), 0.0F);
            // While the sidebar is sliding, the pointer is hidden from the rail.
            int pointerX = sidebarMotionSettled() ? mouseX : -1;
            int pointerY = sidebarMotionSettled() ? mouseY : -1;
            renderFriendsRail(graphics, sidebar, pointerX, pointerY);
            PreviewPlacement preview = previewPlacement();
            if (preview != null) {
                renderMiniProfile(graphics, preview);
            }
            super.method_25394(graphics, pointerX, pointerY, partialTick);
        } finally {
            graphics.method_51448().method_22909();
        }
        // Pinned host buttons are drawn outside the slide translation and receive the real
        // pointer.
        renderPinnedHostButtons(graphics, mouseX, mouseY, partialTick);
        if (statusMenuOpen) {
            SybevexHoverText.clearCandidate();
            // Open menus clear any pending hover tooltip and draw on a new stratum above the rail
            // and preview.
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
        if (sidebar.width() <= 0) {
            return;
        }
        int radius = FabricUiCorners.radiusPixels(
                "social",
                sidebar.expanded() ? "expanded-rail" : "collapsed-rail",
                new UiRect(sidebar.left(), sidebar.top(), sidebar.width(), sidebar.height()),
                0
        );
        fillRounded(graphics, sidebar.left(), sidebar.top(), sidebar.right(), sidebar.bottom(), radius, 0xFF101012);
        graphics.method_25294(sidebar.left(), sidebar.top(), sidebar.left() + 1, sidebar.bottom(), 0xFF232325);
        graphics.method_25294(
                sidebar.left(),
                sidebar.profileBottom() - 1,
                sidebar.right(),
                sidebar.profileBottom(),
                0xFF252526
        );
        graphics.method_25294(
                sidebar.left(),
                sidebar.headerBottom() - 1,
                sidebar.right(),
                sidebar.headerBottom(),
                0xFF252526
        );
        // Only the rail background is drawn while the expansion animation is still heading toward
        // its target. Contents appear once progress reaches 1 when expanding, or 0 when
        // collapsing.
        if (sidebarExpanded ? sidebarExpansionProgress < 1.0D : sidebarExpansionProgress > 0.0D) {
            return;
        }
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
        int profileTop = sidebar.top() + 26;
        if (sidebar.expanded()) {
            graphics.method_51433(
                    field_22793, "Social", sidebar.left() + 8, sidebar.top() + 9, 0xFFF4F4F5, false
            );
        }
        drawRailControl(graphics, headerControl(sidebar, false), sidebar.expanded() ? ">" : "<", false, mouseX, mouseY);
        drawRailControl(graphics, headerControl(sidebar, true), "\u00D7", false, mouseX, mouseY);
        outline(graphics, sidebar.left() + 5, profileTop, sidebar.right() - 5, bottom - 4, 0xFF303034);
        if (sidebar.expanded()
                && SybevexSocialAssetRuntime.profileBanner(viewer) != null) {
            SybevexSocialWorkspaceLayout.FriendRow banner = selfProfileBannerBounds(sidebar);
            renderExpandedNameplateBanner(graphics, viewer, banner, 0);
            // A half-alpha dark wash over the banner keeps the name and status text readable.
            graphics.method_25294(
                    banner.left(), banner.top(), banner.right(), banner.bottom(), 0x800C0C10
            );
        }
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
        if (profile == null) {
            renderRetainedAvatar(graphics, null, avatarX, avatarY, avatarSize, false, true);
        } else {
            renderAvatar(graphics, profile, avatarX, avatarY, avatarSize, false, true);
        }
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
        if (!sidebar.expanded()) {
            return;
        }
        int textX = avatarX + avatarSize + 6;
        int nameX = textX;
        SybevexSocialRuntime.ProfileTag selected =
                profile == null ? null : selectedProfileTag(profile.profileTags());
        if (selected != null) {
            renderProfileTagBadge(graphics, selected, textX, profileTop + 7, 9);
            // The 12 px shift leaves room for the 9 px tag badge plus a gap.
            nameX += 12;
        }
        // Without a viewer profile, the local name from field_22787.method_1548() is shown
        // instead.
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

    static SybevexSocialWorkspaceLayout.FriendRow selfProfileBannerBounds(
            SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        // The banner sits 1 px inside the profile outline drawn at left+5, top+26 and bottom-4.
        // The row index -1 marks it as no roster row.
        return new SybevexSocialWorkspaceLayout.FriendRow(
                sidebar.left() + 6,
                sidebar.top() + 27,
                sidebar.right() - 6,
                sidebar.profileBottom() - 5,
                -1
        );
    }

    static UiRect selfProfileAvatarBounds(SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        int size = 24;
        int top = sidebar.top() + 26;
        int bottom = sidebar.profileBottom() - 4;
        int x = sidebar.expanded()
                ? sidebar.left() + 11
                : sidebar.left() + Math.max(0, (sidebar.width() - size) / 2);
        // The avatar is centered vertically between the outline edges but stays at least 2 px
        // below the top.
        return new UiRect(x, top + Math.max(2, (bottom - top - size) / 2), size, size);
    }

    private void renderFriendsHeader(
            class_332 graphics,
            SybevexSocialWorkspaceLayout.Sidebar sidebar,
            int mouseX,
            int mouseY) {
        int headerTop = sidebar.friendsHeaderTop();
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
        int tabsTop = headerTop + 27;
        // Two tabs share the width after 14 px of padding. A 200 px rail gives 93 px tabs at
        // left+5 and left+102: 5 + 93 + 4 + 93 + 5 = 200.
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

    private SybevexSocialWorkspaceLayout.ActionButton railControl(
            SybevexSocialWorkspaceLayout.Sidebar sidebar,
            String id,
            int x,
            int y,
            int w,
            int h) {
        // Negative sizes are clamped to 0 before the "social" region lookup by id. The rectangle
        // it returns, not the requested one, is what gets drawn and hit-tested.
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
        boolean hover = bounds.contains(mouseX, mouseY);
        SybevexSettingsButtonSkin.button(
                graphics, bounds.left(), bounds.top(), bounds.width(), bounds.height(),
                selected ? 0xFF8054B7 : hover ? 0xFF27272A : 0xFF191919,
                selected || hover ? 0xFF8E62C7 : 0xFF303034
        );
        // These three labels are drawn as icons rather than text. "<" reuses chevron-right
        // mirrored.
        if (label.equals(">") || label.equals("<") || label.equals("\u00D7")) {
            drawRailIcon(
                    graphics,
                    bounds,
                    label.equals("\u00D7") ? "close" : "chevron-right",
                    label.equals("<")
            );
            return;
        }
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
        SybevexSocialWorkspaceLayout.ActionButton bounds =
                SybevexSocialWorkspaceLayout.headerIconBounds(button);
        if (!bounds.visible()) {
            return;
        }
        graphics.method_51448().method_22903();
        try {
            if (mirrored) {
                // Translating by (left+right, top+bottom) and then scaling by -1 flips both axes
                // about the icon center. For example, with left 10 and right 18, x 10 maps to 18.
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
        // This is false before friendSearch has been created.
        return friendSearch != null && friendSearch.field_22764 && friendSearch.method_25370();
    }

    private List<SybevexSocialRuntime.Friend> roster() {
        String query = friendSearch == null ? "" : friendSearch.method_1882();
        String serverAddress = currentServerAddress();
        // The filtered roster is cached. It is rebuilt when friends is a different list instance,
        // the query text changes, or the server address changes, and null addresses are compared
        // with Objects.equals.
        if (rosterSource != friends
                || !rosterQuery.equals(query)
                || !Objects.equals(rosterServerAddress, serverAddress)) {
            rosterSource = friends;
            rosterQuery = query;
            rosterServerAddress = serverAddress;
            rosterFriends = SybevexSocialRosterLayout.filter(friends, query).stream()
                    .map(friend -> friendOnCurrentServer(friend, serverAddress))
                    .toList();
        }
        return rosterFriends;
    }

    private record PreviewPlacement(
            SybevexSocialRuntime.Friend friend,
            SybevexSocialWorkspaceLayout.FriendRow row,
            SybevexSocialWorkspaceLayout.PreviewCard card,
            boolean viewer) {}
}
