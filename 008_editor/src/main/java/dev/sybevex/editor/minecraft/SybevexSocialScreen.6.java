package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiTheme;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.PresencePresentation;
import dev.sybevex.ui.api.PresenceState;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
    private static final UiTheme SOCIAL_THEME = FabricUiTheme.defaultTheme();
    private final FabricUiHost retainedUi;
    private List<SybevexSocialRuntime.Friend> friends = List.of();
    private SybevexSocialRuntime.Profile viewer;
    private String selectedUserId;
    private double scrollOffset;
    private boolean loading;
    private LayoutInteraction layoutInteraction = LayoutInteraction.NONE;
    /**
     * Bit mask of the edges being resized: 0b0001 left, 0b0010 right, 0b0100 top, 0b1000 bottom,
     * so a corner such as top-left is 0b0101.
     */
    private int activeResizeEdges;

    private enum LayoutInteraction {
        NONE,
        MOVE,
        RESIZE,
        DIVIDER
    }

    private boolean renderProfileTagBadge(class_332 graphics, SybevexSocialRuntime.ProfileTag tag, int x, int y,
            int size) {
        if (SybevexSocialAssetRuntime.renderProfileTag(graphics, tag, x, y, size)) {
            return true;
        }
        // Without an asset, draw a rounded square with the tag's first letter centered in it.
        fillRounded(graphics, x, y, x + size, y + size, Math.max(1, size / 3), tag.colorArgb());
        String fallback = tag.label().substring(0, 1);
        graphics.method_51433(field_22793, fallback,
                x + Math.max(0, (size - field_22793.method_1727(fallback)) / 2),
                y + Math.max(0, (size - 9) / 2), -1, true);
        // Returns true on both paths, since the fallback badge is always drawn.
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
        int innerLeft = left + 1;
        int innerRight = right - 1;
        int innerWidth = Math.max(1, innerRight - innerLeft);
        int headerHeight = Math.max(1, 61);
        int mainHeight = Math.max(1, mainBottom - mainTop);
        int footerHeight = Math.max(1, 35);
        // Clamped so the rail never exceeds the inner width. Example: left 0, right 400 gives
        // innerWidth 398; railWidth() 150 gives a rail of 149 and a detail of 249.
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
        // The 1-pixel padding matches innerLeft and innerRight above, so the fixed-width children
        // fill the padded root exactly.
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

    /**
     * Only the outlined variant gets the hairline outline stroke. The rail uses it, and the detail
     * and footer do not.
     */
    private static UiStyle retainedSurfaceStyle(String backgroundToken, boolean outlined) {
        UiStyle style = new UiStyle(backgroundToken, "color.text", "typography.body",
                "metric.radius.medium", null, true, 1.0D);
        return outlined ? style.withShape(null, "color.outline", "metric.stroke.hairline") : style;
    }

    /**
     * Root style, with a larger radius and a soft shadow than the inner surfaces.
     */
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

    /**
     * Name-based UUID: the same text always gives the same id, so a friend keeps the same retained
     * node id from frame to frame.
     */
    private static String stableId(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Renders the viewer's profile header and the friend count. */
    private void renderViewerHeader(class_332 graphics, int left, int top, int right, int railRight, int mouseX,
            int mouseY) {
        SybevexSocialRuntime.Profile profile = viewer;
        SybevexSocialRuntime.ProfileColors colors = profile == null ? fallbackColors() : profile.profileColors();
        int headerBottom = top + 62;
        renderGradient(graphics, left + 1, top + 1, right - 1, headerBottom,
                colors.bannerRgb(), colors.profileRgb());
        // A translucent dark wash over the gradient so the header text stays readable on light
        // colours.
        graphics.method_25294(left + 1, top + 1, right - 1, headerBottom, 0x4A000000);

        // The hover area is inset 6 pixels inside the rail's part of the header.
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

        // Singular for exactly one friend, plural otherwise, including zero.
        String count = friends.size() + (friends.size() == 1 ? " Friend" : " Friends");
        // Clamped at zero so fit never gets a negative width on a narrow window.
        int detailTextWidth = Math.max(0, right - railRight - 118);
        graphics.method_51433(field_22793, fit("SYBEVEX SOCIAL", detailTextWidth), railRight + 16, top + 18,
                0xFFF4F4F5, true);
        graphics.method_51433(field_22793, fit(count + " from your Core profile", right - railRight - 32),
                railRight + 16, top + 36, 0xFFD4D4D8, false);
    }

    /** Draws the drag grip, the column divider handle and the corner resize markers. */
    private void renderWorkspaceHandles(class_332 graphics, int mouseX, int mouseY,
            int left, int top, int right, int bottom, int railRight, int mainTop, int mainBottom) {
        boolean dragging = layoutInteraction == LayoutInteraction.MOVE;
        boolean dragHovered = dragging || insideDragRegion(mouseX, mouseY);
        int dragLeft = railRight + 16;
        int dragRight = right - 104;
        // The grip is drawn only when the space between the rail and the right-side margin is
        // positive.
        if (dragRight > dragLeft) {
            // A 26-pixel-wide, 2-pixel-high bar centred in that space.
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

        // During a resize the edges captured when it started stay lit, even after the cursor
        // leaves the corner. Otherwise the edges under the cursor are lit. A corner lights when
        // either of its two edges is set.
        int activeEdges = layoutInteraction == LayoutInteraction.RESIZE
                ? activeResizeEdges : resizeEdgesAt(mouseX, mouseY);
        int quietColor = 0x905D5D68;
        drawResizeCorner(graphics, left, top, true, true, (activeEdges & 0b0101) != 0 ? 0xFF8E62C7 : quietColor);
        drawResizeCorner(graphics, right, top, false, true, (activeEdges & 0b0110) != 0 ? 0xFF8E62C7 : quietColor);
        drawResizeCorner(graphics, left, bottom, true, false, (activeEdges & 0b1001) != 0 ? 0xFF8E62C7 : quietColor);
        drawResizeCorner(graphics, right, bottom, false, false, (activeEdges & 0b1010) != 0 ? 0xFF8E62C7 : quietColor);
    }

    /**
     * Draws an L-shaped marker with arms 10 long and 2 thick, reaching inward from the corner.
     * Example: right-bottom at (400, 300) fills x 390..400 over y 298..300, and x 398..400 over y
     * 290..300.
     */
    private static void drawResizeCorner(class_332 graphics, int x, int y, boolean left, boolean top, int color) {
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
        int contentTop = top + 58;
        NativeScissor.enable(graphics, left + 1, contentTop, right - 1, bottom);
        // The finally block calls method_44380 on every path, including the two early returns
        // below, after the NativeScissor.enable call.
        try {
            // The loading text only replaces an empty list. A list that is already loaded stays
            // visible while a reload runs.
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
            // Rows start scrollOffset pixels above the content top, rounded. Each row is 56 high
            // plus a 4-pixel gap, a stride of 60. Example: scrollOffset 90.4 puts the first row 90
            // pixels above contentTop.
            int y = contentTop - (int) Math.round(scrollOffset);
            int rowLeft = left + 7;
            int rowRight = right - 7;
            for (SybevexSocialRuntime.Friend friend : friends) {
                // Each friend is swapped for its current-server form before any drawing, so the
                // border, presence and text all use that form.
                friend = friendOnCurrentServer(friend, currentServerAddress());
                boolean selected = friend.userId().equals(selectedUserId);
                boolean hovered = inside(mouseX, mouseY, rowLeft, y, rowRight, y + 56);
                // An outlined availability takes precedence over selection for the border colour.
                int rowBorder = outlined(friend.availability()) ? 0xFFFFFFFF
                        : selected ? 0xFF8E62C7 : 0x805D5D68;
                // The border is one pixel larger on every side, with radius 9 around the radius-8
                // row, so it shows as a rim.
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
                // The activity is appended only while the status text leaves room, and it is
                // fitted into the remaining width.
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
        String backgroundToken = selected ? "color.accent"
                : hovered ? "color.surface.raised" : "color.surface";
        // Opacity depends on state: 0.62 selected, 0.84 hovered, 0.72 otherwise.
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
            // Centred horizontally, but never closer than 18 pixels to the left edge.
            graphics.method_51433(field_22793, renderedTitle,
                    left + Math.max(18, (right - left - field_22793.method_1727(renderedTitle)) / 2), centerY - 12, 0xFFF4F4F5, true);
            graphics.method_51433(field_22793, renderedDetail,
                    left + Math.max(18, (right - left - field_22793.method_1727(renderedDetail)) / 2),
                    centerY + 6, 0xFFA1A1AA, false);
            return;
        }

        SybevexSocialRuntime.Profile profile = selected.profile();
        // Blocked users get only a placeholder line, and none of their profile is drawn.
        if (SybevexBlockedUsers.containsUser(profile.userId())) {
            graphics.method_51433(field_22793, "[blocked user]", left + 12, top + 12, 0xFFA1A1AA, false);
            return;
        }
        int padding = 14;
        int bannerLeft = left + padding;
        int bannerRight = right - padding;
        int bannerWidth = Math.max(1, bannerRight - bannerLeft);
        // Height is a quarter of the width, clamped to 68..112. Examples: width 200 gives 68,
        // width 300 gives 75, width 600 gives 112.
        int bannerHeight = Math.max(68, Math.min(112, bannerWidth / 4));
        int bannerTop = top + 12;
        renderProfileBanner(graphics, profile, bannerLeft, bannerTop, bannerRight, bannerTop + bannerHeight);
        int avatarSize = 58;
        int avatarLeft = bannerLeft + 12;
        // The avatar overlaps the bottom 25 pixels of the banner.
        int avatarTop = bannerTop + bannerHeight - 25;
        // A 3-pixel backing frame around the avatar.
        graphics.method_25294(avatarLeft - 3, avatarTop - 3, avatarLeft + avatarSize + 3,
                avatarTop + avatarSize + 3, avatarBackground(profile, skin(profile)));
        renderAvatar(graphics, profile, avatarLeft, avatarTop, avatarSize,
                selected.availability() == SybevexSocialRuntime.Availability.OFFLINE, true);
        // The presence dot on the large avatar is shown only when the profile has an activity.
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
            // The badge is 9 wide plus a 3-pixel gap, which gives the 12-pixel shift of the name.
            nameX += 12;
        }
        graphics.method_51433(field_22793, fit(profile.displayName(), bannerRight - nameX), nameX, nameY,
                0xFFF4F4F5, true);
        String secondaryLine = profile.minecraftName();
        // The Minecraft name is shown only when it differs from the display name, ignoring case.
        // Otherwise the line shows the availability status.
        if (secondaryLine == null || secondaryLine.equalsIgnoreCase(profile.displayName())) {
            secondaryLine = status(selected.availability());
        } else {
            secondaryLine = "Minecraft: " + secondaryLine;
        }
        graphics.method_51433(field_22793, fit(secondaryLine, bannerRight - identityLeft), identityLeft, nameY + 17,
                0xFFA1A1AA, false);

        // Each section returns the y where the next one starts, so tags, description and activity
        // must stay in this order.
        int nextY = avatarTop + avatarSize + 10;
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
            // The source region is 720x180 at v = frame * 180, stretched to the banner rect.
            // Example: frame 2 reads from v 360 in a texture 180 * frameCount high.
            NativeBlit.blit(
                    graphics,
                    NativePipeline.GUI_TEXTURED,
                    texture.textureId(), left, top, 0.0F, frame * 180, right - left, bottom - top,
                    720, 180, 720, 180 * frameCount, -1);
            return;
        }
        renderGradient(graphics, left, top, right, bottom, profile.profileColors().bannerRgb(),
                profile.profileColors().profileRgb());
        // The loading overlay appears only when a banner is set and still loading. A failed load
        // instead labels the gradient.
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
            // The mini banner uses the same frame selection as the full banner.
            texture.renderMini(graphics, left, top, right, bottom, profileBannerFrame(profile, texture.frameCount()));
        } else {
            renderRoundedGradient(graphics, left, top, right, bottom, 7, profile.profileColors().bannerRgb(),
                    profile.profileColors().profileRgb(), 120);
        }
    }

}
