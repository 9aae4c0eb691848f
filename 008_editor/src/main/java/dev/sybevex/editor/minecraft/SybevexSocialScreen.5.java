package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {

    private static final class_2960 MISSING_SERVER_ICON =
            class_2960.method_60656("textures/misc/unknown_server.png");

    private SybevexSocialRuntime.Profile viewer;
    private ActivityJoinAction activityJoinAction;
    private ProfileDescriptionAction profileDescriptionAction;
    private final SybevexServerIconTextureCache serverIconTextures =
            new SybevexServerIconTextureCache(class_310.method_1551());
    private double lastMouseX = -1.0;
    private double lastMouseY = -1.0;

    private boolean activityPreview;

    record MiniActivityPresentation(
            String heading,
            String title,
            String detail,
            String extra,
            boolean serverActivity,
            SybevexSocialRuntime.Activity timedActivity
    ) { }

    private record PreviewPlacement(
            SybevexSocialRuntime.Friend friend,
            SybevexSocialWorkspaceLayout.FriendRow row,
            SybevexSocialWorkspaceLayout.PreviewCard card,
            boolean viewer
    ) { }

    /**
     * Bounds are half-open: left and top inclusive, right and bottom exclusive. A hit also
     * requires the recorded user id to equal the active one, so a rectangle left from another
     * profile never matches.
     */
    private record ProfileDescriptionAction(String userId, int left, int top, int right, int bottom) {
        boolean contains(String activeUserId, double x, double y) {
            return Objects.equals(userId, activeUserId)
                    && x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * Same half-open bounds and user-id match as ProfileDescriptionAction.
     */
    private record ActivityJoinAction(String userId, int left, int top, int right, int bottom) {
        boolean contains(String activeUserId, double x, double y) {
            return Objects.equals(userId, activeUserId)
                    && x >= left && x < right && y >= top && y < bottom;
        }
    }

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
            // Layers go from i=5 (alpha 10, offset 5px left and down) to i=1 (alpha 38), stepping
            // alpha by 7. The colour is black with only the alpha byte set.
            fillRounded(graphics, cardLeft - i, top + i, cardRight - i, cardBottom + i, radius + 1, (10 + (5 - i) * 7) << 24);
        }
        var profile = friend.profile();
        // The shadow is still drawn, but nothing else is. This returns before any description or
        // join rectangle is recorded for this card.
        if (SybevexBlockedUsers.containsUser(profile.userId())) {
            graphics.method_51433(this.field_22793, "[blocked user]", cardLeft + 12, top + 12, 0xFFA1A1AA, false);
            return;
        }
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
        // The banner is normally 55px tall. It is clamped to one pixel above the card bottom for
        // short cards.
        var bannerBottom = Math.min(cardBottom - 1, top + 56);
        renderMiniProfileBanner(graphics, profile, cardLeft + 1, top + 1, cardRight - 1, bannerBottom);
        if (!viewer) renderFriendBannerActions(graphics, placement);
        var avatarSize = 40;
        var avatarX = cardLeft + 10;
        // The avatar overlaps the banner by 20px.
        var avatarY = bannerBottom - 20;
        if (viewer) {
            fillRounded(
                    graphics, avatarX - 3, avatarY - 3, avatarX + avatarSize + 3, avatarY + avatarSize + 3, 6,
                    avatarBackground(profile, skin(profile))
            );
        }
        renderAvatar(graphics, profile, avatarX, avatarY, avatarSize, gray(friend.availability()), viewer);
        statusDot(graphics, avatarX + avatarSize - 2, avatarY + avatarSize - 2, availabilityColor(friend.availability()), 9);
        var identityX = avatarX + avatarSize + 8;
        var identityY = bannerBottom + 5;
        var identityHeight = scaledTextHeight(field_22793.field_2000, 1.2f);
        var selectedTag = selectedProfileTag(profile.profileTags());
        if (selectedTag != null) {
            renderProfileTagBadge(graphics, selectedTag, identityX, identityY, identityHeight);
            identityX += identityHeight + 4;
        }
        renderScaledProfileText(
                graphics,
                class_2561.method_43470(profile.displayName()).method_27692(class_124.field_1067),
                identityX,
                identityY,
                cardRight - identityX - 7,
                theme.textArgb(),
                1.2f,
                theme.textShadow()
        );
        var identityBottom = identityY + identityHeight;
        var minecraftName = profile.minecraftName();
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
        // Content starts 4px below whichever ends lower, the avatar or the name lines.
        var contentTop = Math.max(avatarY + avatarSize + 4, identityBottom + 4);
        renderPreviewTags(
                graphics, profile.profileTags(), cardLeft + 10, cardRight - 10, contentTop, theme.mutedArgb()
        );
        var bioLines = content.bioLines();
        // The bio position comes from miniProfileContent, not from contentTop, so both must agree
        // on the tag row height.
        var y = top + content.descriptionY();
        if (!bioLines.isEmpty()) {
            // The hover and edit area extends 3px above the first line and 2px below the last of
            // the 11px lines.
            var descriptionTop = y - 3;
            var descriptionBottom = y + bioLines.size() * 11 + 2;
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
        // This condition must match the one in renderMiniProfile, or the computed body top will
        // disagree with where the name is drawn.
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
        // If the activity block and at least one 11px bio line do not fit, the whole activity
        // block is dropped rather than clipped.
        if (bodyTop + activityHeight + 11 > maximumHeight) activityHeight = 0;
        var reservedActivity = activityHeight == 0 ? 0 : activityHeight + 3;
        // The 19 covers the 8px bio offset, its 3px tail and the 8px bottom padding. Example:
        // height 220, bodyTop 80, activity 52 (reserved 55) gives (220-80-55-19)/11 = 6 lines.
        // Negative results clamp to 0.
        var maximumBioLines = Math.max(0, (maximumHeight - bodyTop - reservedActivity - 19) / 11);
        var bio = profile.profileDescription();
        // A viewer with an empty bio gets placeholder text so the editable area still appears.
        // Other profiles with an empty bio get no lines.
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
        // Floor of 80 equals the avatar bottom (top+36+40) plus a 4px gap. 61 is the banner bottom
        // (56) plus the 5px identity offset. The extra 16 is the tag row: an 11px badge plus the
        // 5px gap that renderPreviewTags adds.
        return Math.max(80, 61 + scaledTextHeight(lineHeight, 1.2f)
                + (minecraftName ? lineHeight + 2 : 0) + 4)
                + (tags ? 16 : 0);
    }

    static int miniProfileActivityHeight(
            SybevexSocialRuntime.Friend friend,
            boolean viewer,
            String currentServer,
            boolean enabled
    ) {
        if (!enabled) return 0;
        var serverAddress = activityServerAddress(friend, currentServer, viewer);
        if (friend.profile().activity() == null && serverAddress == null) return 0;
        // 70 adds room for the footer button, which sits from bottom-18 to bottom-5 in
        // renderMiniActivity.
        return miniActivityFooterLabel(friend, viewer, serverAddress) == null ? 52 : 70;
    }

    static MiniProfileContent miniProfileContent(
            int bodyTop,
            java.util.List<String> bioLines,
            int activityHeight
    ) {
        // Worked layout: bodyTop 80 with 2 bio lines gives descriptionY 88 and descriptionBottom
        // 88+22+3=113. A 52px activity then starts at 116, and the total height is 116+52+8=176.
        // With no bio lines the description takes no space at all.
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
        // Preview mode shows the widget even when the activity status preference is off.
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
        // From here on all drawing uses the rectangle returned by region, so the passed bounds are
        // only the natural size.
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
        var serverIconAvailable = publicServer && serverIconTextures.hasIcon(serverAddress);
        // Both theme inputs take the same server colour. this.viewer is the viewer Profile field,
        // not the boolean parameter.
        var serverTheme = serverActivity
                ? SybevexSocialProfileTheme.fromColors(
                miniActivityServerRgb(friend, this.viewer, serverIconAvailable),
                miniActivityServerRgb(friend, this.viewer, serverIconAvailable)
        )
                : null;
        // No server theme or a light tone gets dark text. A dark tone gets light text with a
        // shadow.
        var text = serverTheme == null || serverTheme.tone() == SybevexSocialProfileTheme.Tone.LIGHT
                ? 0xFF18181B : 0xFFF4F4F5;
        var muted = serverTheme == null || serverTheme.tone() == SybevexSocialProfileTheme.Tone.LIGHT
                ? 0xFF52525B : 0xFFA1A1AA;
        var textShadow = serverTheme != null && serverTheme.tone() == SybevexSocialProfileTheme.Tone.DARK;
        if (serverTheme == null) {
            fillActivityRounded(graphics, left, top, right, bottom, radius, 0xFFE4E4E7);
            fillActivityRounded(graphics, left + 1, top + 1, right - 1, bottom - 1, Math.max(0, radius - 1), 0xFFFAFAFA);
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
        // Server activity is always green, no activity is grey, and idle is amber.
        var presence = serverActivity ? 0xFF34D399
                : activity == null ? 0xFF71717A
                : activity.kind() == SybevexSocialRuntime.ActivityKind.IDLE ? 0xFFFBBF24 : 0xFF34D399;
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
        // The artwork stays square at the smaller side of the returned region, at least 1px.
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
        var renderedServerIcon = publicServer && serverIconTextures.render(
                graphics, serverAddress, iconLeft, iconTop, iconRight, iconBottom
        );
        // Non-public servers never attempt the icon cache, so they always show the unknown-server
        // texture.
        if (serverActivity && !renderedServerIcon) {
            renderMissingServerIcon(graphics, iconLeft, iconTop, iconRight, iconBottom);
        } else if (!serverActivity
                && miniActivityIcon(activity).startsWith("sybevex-")) {
            var imageBounds = new UiRect(
                    iconLeft, iconTop, iconRight - iconLeft, iconBottom - iconTop
            );
            // The corner is a fraction of the width, capped at 0.5. For example, radius 7, inset 2
            // and width 30 give 5/30.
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
                    serverTheme == null ? 0xFF3F3F46 : muted,
                    false
            );
        }
        var extra = presentation.extra();
        if (extra != null) {
            // Unlike title and detail, the extra line is not passed through activityPart, so it
            // keeps its natural position.
            graphics.method_51433(field_22793, fit(extra, textWidth), textLeft, artTop + 22, muted, false);
        }
        // The button is shown only for server activity. It is clickable only when joinable and not
        // for the viewer's own card.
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
            // The join rectangle is recorded only for a clickable button.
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
        // Draws the full 64x64 texture scaled into the box.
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
        // With more than 12 tags, 11 badges are shown followed by an ellipsis. Badges are 11px
        // wide on a 14px step and stop early at the right edge.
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
        // The next y is 16px lower when tags exist, matching the 16 in miniProfileBodyTop.
        return tags.isEmpty() ? y : y + 11 + 5;
    }
}
