package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageBinding;
import dev.sybevex.editor.minecraft.ui.FabricUiTheme;
import dev.sybevex.ui.api.ColorRgba;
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
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
    private static final int IDLE = 0xfffbbf24;
    private static final int OFFLINE = 0xff71717a;
    private static final UiTheme SOCIAL_THEME = FabricUiTheme.defaultTheme();

    static int miniActivityServerRgb(SybevexSocialRuntime.Activity activity, boolean serverIconAvailable) {
        // Returns plain RGB without alpha; the fallback grey is the RGB part of OFFLINE.
        return serverIconAvailable && activity != null && activity.serverColorRgb() != null
                ? activity.serverColorRgb()
                : 0x71717a;
    }

    static boolean miniActivityUsesServerIconFrame(SybevexSocialRuntime.Activity activity) {
        return activity != null && activity.kind() == SybevexSocialRuntime.ActivityKind.IN_GAME;
    }

    /**
     * The size is 30 whether or not the activity is a server one.
     */
    static int miniActivityArtSize(boolean serverActivity) {
        return 30;
    }

    static String miniActivityIcon(SybevexSocialRuntime.Activity activity) {
        if (activity == null) {
            return "dot-circle";
        }
        return switch (activity.kind()) {
            case IN_GAME -> "dot-circle";
            // For streams the provider string is used directly as the icon key.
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
            // Switching on a String throws NullPointerException when it is null, so STREAMING
            // needs a provider.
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
        // White text on dark profile themes, near-black on all others.
        return theme.tone() == SybevexSocialProfileTheme.Tone.DARK ? 0xffffffff : 0xff111318;
    }

    static String miniActivityTitle(SybevexSocialRuntime.Activity activity) {
        if (activity == null) {
            return "Offline";
        }
        return switch (activity.kind()) {
            case IN_GAME -> "Minecraft";
            case STREAMING -> "Live";
            // ONLINE with no state reads "In Menus"; otherwise the menu key decides the title.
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
        // Checked before the kind switch so a private server's address never reaches the caption.
        if (privateServerActivity(activity)) {
            return "In Private Server";
        }
        return switch (activity.kind()) {
            // IN_GAME requires a non-null state; "emoting" replaces the address, which then moves
            // to the extra line.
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
        // The address goes here only while emoting, because the detail line is then taken by the
        // emote text.
        return activity.state().equals("emoting") ? serverAddress : null;
    }

    static String miniActivityGlyph(SybevexSocialRuntime.Activity activity, String serverAddress) {
        // A non-blank address wins over the activity kind; "play.example.net" gives "P".
        // Locale.ROOT keeps the upper-casing independent of the user's locale.
        if (serverAddress != null && !serverAddress.isBlank()) {
            return serverAddress.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        if (activity == null) {
            return "-";
        }
        return switch (activity.kind()) {
            case IN_GAME -> "M";
            // STREAMING needs a non-empty provider; its first letter, upper-cased, becomes the
            // glyph.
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
        // Private-server play never exposes an address, in either mode.
        if (friend == null || privateServerActivity(friend.profile().activity())) {
            return null;
        }
        // For the viewer's own profile only the local current address is used, and only while
        // IN_GAME with no activity or an ONLINE or IN_GAME activity.
        if (viewerProfile) {
            var activity = friend.profile().activity();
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
        // An address the friend reports takes precedence over the viewer's own server.
        if (friend.serverAddress() != null) {
            return friend.serverAddress();
        }
        // Falls back to the viewer's address only when the friend is on the same server, since
        // that is then also the friend's server.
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
        if (friend != null && privateServerActivity(friend.profile().activity())) {
            return null;
        }
        // For the viewer's own profile, IN_GAME availability with an address is enough; the
        // activity kind is not checked.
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
        // Same Server is shown ahead of Join Server; the join label also needs joinable(friend).
        if (friend.availability() == SybevexSocialRuntime.Availability.SAME_SERVER) {
            return "Same Server";
        }
        return joinable(friend) ? "Join Server" : null;
    }

    private static boolean privateServerActivity(SybevexSocialRuntime.Activity activity) {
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

    /**
     * When disconnected the label is always "Offline", whatever the chosen state.
     */
    static String ownStatusLabel(boolean connected, SybevexSocialRuntime.OnlineState state) {
        return connected ? onlineStateLabel(state) : "Offline";
    }

    static String emptyFriendsLabel(boolean connected, boolean loading, boolean noFriends) {
        if (!connected) {
            return "Offline";
        }
        // Loading is reported first, then an empty list, and otherwise the filter matched nothing.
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
            // Both in-game availabilities show as plain online.
            case SAME_SERVER, IN_GAME -> PresenceState.ONLINE;
            case IDLE -> PresenceState.IDLE;
            case OFFLINE -> PresenceState.OFFLINE;
        };
    }

    private static PresenceState onlinePresenceState(SybevexSocialRuntime.OnlineState state) {
        return switch (state) {
            case ONLINE -> PresenceState.ONLINE;
            case IDLE -> PresenceState.IDLE;
            // Invisible is shown with the offline colour.
            case INVISIBLE -> PresenceState.OFFLINE;
        };
    }

    private static int presenceColor(PresenceState state) {
        return switch (state) {
            case ONLINE -> 0xff34d399;
            // The case label names the PresenceState constant, but the result IDLE is this class's
            // int field, the amber ARGB colour; renaming either changes which one is meant.
            case IDLE -> IDLE;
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
        // With neither a UUID nor a default skin there is no texture, so a coloured square with
        // the name's first letter is drawn; displayName must be non-empty.
        if (profile.minecraftUuid() == null && profile.defaultSkin() == null) {
            FabricUiCorners.playerHead(graphics, new UiRect(x, y, size, size), () -> {
            graphics.method_25294(x, y, x + size, y + size, profile.profileColors().profileArgb());
            var initial = profile.displayName().substring(0, 1).toUpperCase(Locale.ROOT);
            // Centres the letter; for size 24 and a glyph 6 wide, it starts 9 pixels in.
            graphics.method_51433(this.field_22793, initial, x + (size - this.field_22793.method_1727(initial)) / 2, y + (size - this.field_22793.field_2000) / 2, 0xfff4f4f5, true);
            if (dim) graphics.method_25294(x, y, x + size, y + size, 0x78555a5e);
            });
            return;
        }
        renderRetainedAvatar(graphics, profile, x, y, size, dim, showBackground);
    }

    private final SybevexCompactSkinPixelsSource compactSkinPixelsSource = new SybevexCompactSkinPixelsSource();

    private int avatarBackground(SybevexSocialRuntime.Profile profile, class_8685 playerSkin) {
        // A null profile means the local viewer and gets a fixed grey base colour.
        int profileRgb = profile == null ? 0x535a67 : profile.profileColors().profileRgb();
        // Prefers the luminance of the skin's head pixels; when the skin cannot be resolved, the
        // profile colour's own luminance is used.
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
        // A background of 0 has alpha 0, so the surface colour is fully transparent when the
        // background is off.
        int background = showBackground ? avatarBackground(profile, playerSkin) : 0;
        var avatarTheme = UiTheme.builder()
                .color("color.surface", new ColorRgba((background >> 16) & 0xff, (background >> 8) & 0xff, background & 0xff, background >>> 24))
                .color("color.background", SOCIAL_THEME.color("color.background"))
                .metric("metric.radius.small", SOCIAL_THEME.metric("metric.radius.small"))
                .build();
        // Node ids are keyed by the stable user id, or "local-viewer" for a null profile, so the
        // same avatar keeps the same retained nodes from frame to frame.
        var backdrop = UiComponents.panel(
                socialId("avatar-node/" + (profile == null ? "local-viewer" : stableId(profile.userId())) + "/background"),
                LayoutSpec.percent(1, 1),
                new UiStyle("color.surface", null, "metric.radius.small", null, false, 1),
                new UiNode[0]
        ).withTemplate(UiEditorStyles.PLAYER_HEAD);
        var stableProfileId = profile == null ? "local-viewer" : stableId(profile.userId());
        var baseId = socialId("avatar/" + stableProfileId + "/base");
        var hatId = socialId("avatar/" + stableProfileId + "/hat");
        // Base and hat use the same skin texture under two ids; only their UV regions differ.
        var faceBinding = playerHeadBinding(playerSkin.comp_1626());
        retainedImages.put(baseId, faceBinding);
        retainedImages.put(hatId, faceBinding);
        // The base face uses the renderer's base-layer layout while the hat fills the whole rect,
        // so the hat layer sits over and around the base.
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
        // Dimming is done one of two ways: with a background, a 0.46-opacity panel is laid over
        // the head; without one, that panel is fully transparent and the images themselves drop to
        // 0.54 opacity.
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
        // Lowers image opacity only when dimming has no backdrop to darken; with a backdrop the
        // overlay panel does the dimming, so lowering both would dim twice.
        return new UiStyle(null, null, null, null, false, dim && !showBackground ? 0.54 : 1);
    }

    private final Map<Identifier, FabricUiImageBinding> retainedImages = new LinkedHashMap<>();
    private final FabricUiHost retainedUi;

    private void renderRetainedPresence(class_332 graphics, int centerX, int centerY, PresenceState state, String id) {
        // With the activity-status preference off, no indicator is drawn at all.
        if (!LocalClientSettingsRuntime.preferenceEnabled("social.activity_status")) {
            return;
        }
        // A 7-pixel square centred on the point; centerX 100 gives left 97, since 7 / 2 is 3.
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

    /**
     * Regions are in pixels of a 64x64 skin: the front face at (8,8) and its hat overlay at
     * (40,8), each 8x8.
     */
    private static final UiImageRegion BASE_FACE_REGION = new UiImageRegion(
            UiUvRect.fromPixels(8, 8, 8, 8, 64, 64),
            UiImageFit.STRETCH,
            UiImageMask.ROUNDED_RECTANGLE
    );
    private static final UiImageRegion HAT_FACE_REGION = new UiImageRegion(
            UiUvRect.fromPixels(40, 8, 8, 8, 64, 64),
            UiImageFit.STRETCH,
            UiImageMask.ROUNDED_RECTANGLE
    );

    static FabricUiImageBinding playerHeadBinding(class_2960 textureId) {
        // Must stay 64x64 to match the pixel denominators used by the face regions.
        return FabricUiImageBinding.pixelPerfect(textureId, 64, 64);
    }

    /**
     * Converts an 8x8 skin square to 0..1 UVs; for source (8,8) this gives u0 0.125, u1 0.25, v0
     * 0.125, v1 0.25.
     */
    static SkinFaceUv skinFaceUv(int sourceX, int sourceY) {
        return new SkinFaceUv(
                sourceX / 64F,
                (sourceX + 8) / 64F,
                sourceY / 64F,
                (sourceY + 8) / 64F
        );
    }

    record SkinFaceUv(float u0, float u1, float v0, float v1) {}

    private class_8685 localAccountSkin() {
        // Reads the skin from field_1724 only while it is present and its id matches the
        // account's; otherwise the render cache is used.
        if (this.field_22787.field_1724 != null
                && this.field_22787.field_1724.method_5667().equals(this.field_22787.method_1548().method_44717())) {
            return this.field_22787.field_1724.method_52814();
        }
        return NativePlayerSkinRenderCache.get()
                .getOrDefault(NativePlayerSkinRenderCache.resolved(this.field_22787.method_53462()))
                .playerSkin();
    }

}
