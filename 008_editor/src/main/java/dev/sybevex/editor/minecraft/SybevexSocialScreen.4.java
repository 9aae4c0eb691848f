package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiEditorStyles;
import dev.sybevex.ui.api.UiRect;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
    private record PreviewPlacement(
            SybevexSocialRuntime.Friend friend,
            SybevexSocialWorkspaceLayout.FriendRow row,
            SybevexSocialWorkspaceLayout.PreviewCard card,
            boolean viewer) {}

    record NameplatePresentation(
            String displayName,
            String minecraftIdentity,
            SybevexSocialRuntime.ProfileTag profileTag,
            String presence,
            String activity) {}

    private List<SybevexSocialRuntime.Friend> friends = List.of();
    private String selectedUserId;
    private String hoveredUserId;
    private String failure;
    private boolean loading;
    private boolean addingFriends;
    private String notice;
    private String pendingInviteUserId;
    private final SybevexCompactSkinPixelsSource compactSkinPixelsSource = new SybevexCompactSkinPixelsSource();
    private final SybevexCompactAvatarTextureCache compactAvatarTextureCache = new SybevexCompactAvatarTextureCache();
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
     * -1 means no pointer position has been recorded yet.
     */
    private double lastMouseX = -1.0;
    private double lastMouseY = -1.0;

    private void renderExpandedNameplateBanner(
            class_332 graphics,
            SybevexSocialRuntime.Profile profile,
            SybevexSocialWorkspaceLayout.FriendRow row,
            int radius
    ) {
        SybevexProfileBannerTexture banner = SybevexSocialAssetRuntime.profileBanner(profile);
        if (banner == null) return;
        int frameCount = banner.frameCount();
        int frame = profileBannerFrame(profile, frameCount);
        int sourceHeight = profileBannerNameplateCropHeight(row.width(), row.height());
        // The crop is centered vertically in a 180-pixel frame. For a 200x40 row the crop height
        // is 144, so it starts 18 pixels down and trims 18 from each edge.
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
                // Frames are stacked vertically in one texture that is 180 * frameCount tall, so
                // the source V is the frame's top plus the centered crop offset.
                NativeBlit.blit(
                        graphics, NativePipeline.GUI_TEXTURED, banner.textureId(),
                        row.left(), row.top(), 0f, frame * 180f + sourceTop,
                        row.width(), row.height(), 720, sourceHeight, 720, 180 * frameCount,
                        -1);
            } finally {
                // Called in finally so it runs for every scissor enabled above, even when the blit
                // throws.
                graphics.method_44380();
            }
            // Moves straight past the run just drawn. end is always at least rowY + 1, so the loop
            // always advances.
            rowY = end;
        }
    }

    static int profileBannerNameplateCropHeight(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Nameplate dimensions must be positive");
        }
        // Keeps the row's aspect ratio against a 720-wide source, clamped to 1..180. A 200x40 row
        // gives round(720 * 0.2) = 144. A 100x50 row would give 360, so it is capped to the full
        // frame height of 180.
        return Math.max(1, Math.min(180, (int) Math.round(720d * ((double) height / width))));
    }

    static boolean compactAvatarRasterEligible(
            boolean sidebarExpanded,
            SybevexSocialRuntime.Profile profile) {
        // Compact avatars are used only with the sidebar collapsed, and only when the profile has
        // a Minecraft UUID or a default skin to draw from.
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
        return nameplatePresentation(friend, null);
    }

    static NameplatePresentation nameplatePresentation(
            SybevexSocialRuntime.Friend friend,
            String currentServerAddress) {
        Objects.requireNonNull(friend, "friend");
        String account = friend.profile().minecraftName();
        // The @account line appears only when the account name differs from the display name,
        // ignoring case. A null account name gives no identity line.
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
        // The first selected tag wins. A null list, null entries, or no selected tag gives null.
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
        // Hidden buttons are returned as-is. Only visible ones go through the region override,
        // which is then rounded back to whole pixels.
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
        graphics.method_25294(
                sidebar.left() + 1,
                sidebar.footerTop(),
                sidebar.right(),
                sidebar.bottom(),
                0xFF101012);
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
            // The notifications button is always active. The manage action is active only while
            // adding friends or when online.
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
        // The offline tooltip is only relevant when the action is inactive, which is the same
        // condition as above.
        if (!addingFriends && !SybevexOnlineControls.online() && action.contains(mouseX, mouseY)) {
            scheduleHoverTooltip("footer-action-offline", "Currently Offline", mouseX, mouseY);
        }
        if (notifications.contains(mouseX, mouseY)) {
            scheduleHoverTooltip("footer-notifications", "Notifications", mouseX, mouseY);
        }
        drawRailIcon(graphics, notifications, "bell", false);
        if (SybevexNotificationHistory.unread(SybevexNotificationHistory.Category.SOCIAL)) {
            graphics.method_25294(
                    notifications.right() - 6,
                    notifications.top() + 3,
                    notifications.right() - 3,
                    notifications.top() + 6,
                    0xFFEF4444);
        }
        // Clamped to at least 1 so fit never gets a zero or negative width on a narrow button.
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
        // Footer messages are hidden while offline. A failure takes precedence over a notice, and
        // the syncing line shows only when there is no message.
        String message = !SybevexOnlineControls.online()
                ? null
                : failure != null ? failure : notice;
        if (message != null) {
            graphics.method_25294(
                    sidebar.left() + 1,
                    sidebar.footerTop() - 12,
                    sidebar.right(),
                    sidebar.footerTop(),
                    0xF51A1D24);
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
                    0xF51A1D24);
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
        UiRect more = MenuUiRuntime.region(
                "social",
                "profile-more",
                new UiRect(card.right() - 28, card.top() + 7, 20, 18),
                field_22789,
                field_22790);
        // The more button is clamped to the banner strip, the top 56 pixels of the card or less on
        // a shorter card.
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
        // The more button shows while any friend menu is open, or while the last pointer position
        // is over the banner strip.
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
        // Three 2x2 dots, 5 pixels apart, centered in the more button.
        int centerX = (int) (more.x() + more.width() / 2d);
        int centerY = (int) (more.y() + more.height() / 2d);
        for (int offset : new int[]{-5, 0, 5}) {
            graphics.method_25294(
                    centerX + offset - 1,
                    centerY - 1,
                    centerX + offset + 1,
                    centerY + 1,
                    0xFFF4F4F5);
        }
    }

    /**
     * Returns null once the friend is no longer in the list, for example after an unfriend.
     * renderFriendMenu then closes the menu.
     */
    private SybevexSocialRuntime.Friend menuFriend() {
        return friends.stream()
                .filter(value -> value.userId().equals(friendMenuUserId))
                .findFirst()
                .map(value -> friendOnCurrentServer(value, currentServerAddress()))
                .orElse(null);
    }

    private void openFriendMenu(SybevexSocialRuntime.Friend friend, double mouseX, double mouseY) {
        selectedUserId = friend.userId();
        hoveredUserId = null;
        hoverLeaveDeadlineNanos = 0L;
        friendMenuUserId = friend.userId();
        // Records the session generation. friendMenuEnabled refuses every action once it no longer
        // matches.
        friendMenuGeneration = SybevexSocialRuntime.sessionGeneration();
        statusMenuOpen = false;
        friendMenuFocus = 0;
        friendMenuKeyboard = false;
        friendMenuBounds = SybevexFriendActionsMenu.placement(mouseX, mouseY, field_22789, field_22790);
        // The anchor keeps the first placement so that later frames re-place the menu from it.
        friendMenuAnchor = friendMenuBounds;
        requestSelectedBanner();
    }

    private void closeFriendMenu() {
        friendMenuUserId = null;
        friendMenuBounds = null;
        friendMenuAnchor = null;
    }

    private UiRect friendMenuRow(int index) {
        String action = SybevexFriendActionsMenu.ACTIONS.get(index);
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
        // A menu opened in an earlier session disables every row, including profile. It stays
        // disabled until the menu is reopened.
        if (friend == null
                || friendMenuGeneration != SybevexSocialRuntime.sessionGeneration()) {
            return false;
        }
        if (action.equals("profile")) return true;
        // Profile is the only action allowed while offline or while a relationship change is in
        // flight.
        if (!SybevexOnlineControls.online() || pendingRelationshipUserId != null) return false;
        return switch (action) {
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
        UiRect anchor = MenuUiRuntime.region(
                "social",
                "friend-menu",
                friendMenuAnchor,
                field_22789,
                field_22790);
        // Placement is recomputed every frame from the anchor's corner, so region overrides and a
        // resized screen move the menu. friendMenuAnchor itself is never changed here.
        friendMenuBounds = SybevexFriendActionsMenu.placement(
                anchor.x(), anchor.y(), field_22789, field_22790);
        int left = (int) friendMenuBounds.x();
        int top = (int) friendMenuBounds.y();
        int right = (int) friendMenuBounds.right();
        int bottom = (int) friendMenuBounds.bottom();
        fillRounded(graphics, left - 2, top + 2, right + 2, bottom + 4, 8, 0x65000000);
        fillRounded(graphics, left, top, right, bottom, 7, 0xFF45424C);
        fillRounded(graphics, left + 1, top + 1, right - 1, bottom - 1, 6, 0xFF18171E);
        for (int index = 0; index < SybevexFriendActionsMenu.ACTIONS.size(); index++) {
            String action = SybevexFriendActionsMenu.ACTIONS.get(index);
            UiRect row = friendMenuRow(index);
            boolean enabled = friendMenuEnabled(action, friend);
            // In keyboard mode the pointer is ignored, so only friendMenuFocus marks the current
            // row.
            boolean hovered = !friendMenuKeyboard && row.contains(mouseX, mouseY);
            // Disabled rows never get a highlight, even when hovered or focused.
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
            // Separator lines sit 3 to 4 pixels above rows 2 and 5, splitting the actions into
            // groups.
            if (index == 2 || index == 5) {
                graphics.method_25294(
                        left + 9, (int) row.y() - 4, right - 9, (int) row.y() - 3, 0xFF39353F);
            }
            // Disabled rows are gray. Unfriend and block are red when enabled.
            int color = !enabled ? 0xFF71717A
                    : action.equals("unfriend")
                            || action.equals("block")
                                    ? 0xFFF49C9C : 0xFFF4F4F5;
            String label = SybevexFriendActionsMenu.label(action, friend.favorite());
            // A pending join request replaces the normal label. The row stays disabled unless the
            // friend is joinable.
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
            if (action.equals("profile")) {
                // Draws a small up-right arrow: a top bar, a right bar and a 7-pixel diagonal.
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
        if (!friendMenuEnabled(action, friend)) return;
        // The enabled check has to run before closing, because closing clears friendMenuUserId and
        // menuFriend would then return null.
        closeFriendMenu();
        switch (action) {
            case "invite" -> sendServerInvite(friend);
            case "request" -> {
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
            // Picking favorite on a friend who is already a favorite sends "unfavorite". Other
            // actions pass their own name as the operation.
            default -> changeFriendRelationship(
                    friend,
                    action.equals("favorite") && friend.favorite()
                            ? "unfavorite"
                            : action);
        }
    }

    private void changeFriendRelationship(SybevexSocialRuntime.Friend friend, String operation) {
        // Only one relationship change runs at a time. The callback is the only place that clears
        // the pending id, and it skips that when the session generation changed or the screen is
        // detached.
        if (pendingRelationshipUserId != null) return;
        pendingRelationshipUserId = friend.userId();
        long generation = SybevexSocialRuntime.sessionGeneration();
        failure = null;
        notice = null;
        SybevexSocialRuntime.friendAction(friend.userId(), operation).whenComplete((ignored, error) ->
                field_22787.execute(() -> {
                    if (generation != SybevexSocialRuntime.sessionGeneration()
                            || !isAttachedToCurrentHost()) return;
                    pendingRelationshipUserId = null;
                    if (error != null) {
                        failure = failureMessage(error, "Could not update that friend.");
                        return;
                    }
                    // Unfriend and block drop the friend locally and clear the preview. Every
                    // other operation only flips the favorite flag, set to true only for
                    // "favorite".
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
                    notice = switch (operation) {
                        case "favorite" -> "Friend favorited.";
                        case "unfavorite" -> "Favorite removed.";
                        case "unfriend" -> "Friend removed.";
                        default -> "User blocked.";
                    };
                    // Refreshes after the local update so the list catches up with the server's
                    // state.
                    refresh();
                }));
    }

}
