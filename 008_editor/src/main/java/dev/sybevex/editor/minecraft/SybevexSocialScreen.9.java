package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricUiHost;
import dev.sybevex.editor.minecraft.ui.FabricUiImageBinding;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
    private static final int IDLE = 0xFFFBBF24;
    private static final int OFFLINE = 0xFF71717A;
    /**
     * Keyed by parent identity, not equals. detach synchronizes on this map.
     */
    private static final Map<class_437, SybevexSocialScreen> ATTACHED = new IdentityHashMap<>();
    private final class_437 parent;
    private final Map<Identifier, FabricUiImageBinding> retainedImages = new LinkedHashMap<>();
    private final FabricUiHost retainedUi;
    private List<SybevexSocialRuntime.Friend> friends = List.of();
    private String selectedUserId;
    private String failure;
    private long refreshGeneration;
    private String notice;
    private String pendingInviteUserId;
    private final SybevexRoundedGradientTextureCache roundedGradientTextures = new SybevexRoundedGradientTextureCache();
    private final SybevexCompactProfileSurfaceTextureCache compactProfileSurfaceTextures = new SybevexCompactProfileSurfaceTextureCache();
    private final SybevexCompactPresenceTextureAtlas compactPresenceTextureAtlas = new SybevexCompactPresenceTextureAtlas();
    private final SybevexCompactAvatarTextureCache compactAvatarTextureCache = new SybevexCompactAvatarTextureCache();
    private final SybevexServerIconTextureCache serverIconTextures = new SybevexServerIconTextureCache(class_310.method_1551());
    private boolean sidebarExpanded = true;
    private boolean attached;
    private boolean resourcesOpen;
    private boolean removed;
    private boolean pointerCaptured;
    private List<HostButtonPlacement> pinnedHostButtons = List.of();
    private double sidebarRevealProgress = 0.0;
    private double sidebarExpansionProgress = 1.0;
    private long lastSidebarAnimationFrameNanos;
    private final long sidebarOpenedNanos = System.nanoTime();
    private final SybevexDrawerTransition drawerTransition = new SybevexDrawerTransition();
    private boolean activityPreview;

    private record HostButtonPlacement(SybevexMenuButton button, int originalX) {}

    private void requestPrivateInvite(SybevexSocialRuntime.Friend friend) {
        if (pendingInviteUserId != null || !"available".equals(friend.inviteRequestState())) return;
        pendingInviteUserId = friend.userId();
        SybevexSocialRuntime.privateJoin("request", friend.userId()).whenComplete((reply, problem) -> field_22787.execute(() -> {
            // Only one invite request is in flight at a time, because the marker is set only while
            // it is null. A reply is applied only while the marker still names this friend.
            if (!friend.userId().equals(pendingInviteUserId)) return;
            pendingInviteUserId = null;
            // The marker is cleared before the removed check so it never stays set. After removal,
            // neither failure nor notice is touched.
            if (removed) return;
            if (problem != null) failure = failureMessage(problem, "Could not request an invite.");
            else {
                notice = "Request sent to " + friend.displayName() + ".";
                SybevexSocialRuntime.refresh();
            }
        }));
    }

    private void join(SybevexSocialRuntime.Friend friend) {
        // Re-resolved against the current server first. A friend already on it becomes SAME_SERVER
        // and fails joinable.
        friend = friendOnCurrentServer(friend, currentServerAddress());
        if (SybevexOnlineControls.online() && joinable(friend) && class_639.method_36224(friend.serverAddress())) {
            String endpoint = friend.serverAddress();
            class_642 server = new class_642(
                    friend.displayName() + "'s server", endpoint,
                    class_642.class_8678.field_45611);
            // When field_1687 is null the parent is the return screen; otherwise a new class_442
            // is.
            class_437 returnScreen = field_22787.field_1687 == null ? parent : new class_442();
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
        drawerTransition.cancel();
        // Repeat calls only cancel the transition again; the removed flag makes the rest run once.
        if (removed) return;
        removed = true;
        attached = false;
        pointerCaptured = false;
        refreshGeneration += 1;
        // Cleanup order matters: host buttons go back to their original x before anything else.
        // The layout is not saved during an activity preview, and retainedUi is closed only when
        // resourcesOpen says it was opened.
        try {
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
            // Runs even if a cleanup action throws, so resourcesOpen is always reset and
            // super.method_25432 is always reached.
            resourcesOpen = false;
            super.method_25432();
        }
    }

    /**
     * Runs every non-null action even when an earlier one throws. The first RuntimeException is
     * rethrown after all have run, with later ones added as suppressed. An Error is not caught, so
     * it propagates at once and skips the remaining actions.
     */
    static void runCleanupActions(Runnable... actions) {
        Objects.requireNonNull(actions, "actions");
        RuntimeException first = null;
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

    private boolean isAttachedToCurrentHost() { return activeAttachmentFor(parent) == this; }

    private void detach() {
        synchronized (ATTACHED) {
            // Removes the entry only if it still maps to this instance, so a newer screen attached
            // to the same parent stays registered.
            if (ATTACHED.get(parent) == this) ATTACHED.remove(parent);
            attached = false;
        }
        // Called outside the lock on ATTACHED.
        method_25432();
    }

    private void relocateHostButtons() {
        // Restores first so originalX records the unshifted position, not one already moved by an
        // earlier call.
        restoreHostButtons();
        // Overlap is measured against the expanded rail, so buttons are pinned for the widest
        // layout.
        int railLeft = SybevexSocialWorkspaceLayout.sidebar(field_22789, field_22790, true).left();
        List<HostButtonPlacement> pinned = new ArrayList<>();
        for (class_364 child : parent.method_25396()) {
            if (child instanceof SybevexMenuButton button
                    && overlapsAttachedRail(button.method_55442(), railLeft)
                    && button.isPinnedAboveSocialRail()) pinned.add(new HostButtonPlacement(button, button.method_46426()));
        }
        pinnedHostButtons = List.copyOf(pinned);
        positionPinnedHostButtons();
    }

    static boolean overlapsAttachedRail(int buttonRight, int railLeft) {
        // Strictly greater: a button whose right edge equals the rail's left edge does not
        // overlap.
        return buttonRight > railLeft;
    }

    private void restoreHostButtons() {
        for (class_364 child : parent.method_25396())
            if (child instanceof SybevexMenuButton button) SybevexEditorScreens.restoreTitleButtonReflow(button);
        for (HostButtonPlacement placement : pinnedHostButtons) placement.button().method_46421(placement.originalX());
        pinnedHostButtons = List.of();
    }

    private void updateSocialRailAnimation(long nowNanos) {
        Runnable completion = drawerTransition.completion(nowNanos);
        if (completion != null) {
            detach();
            // A finished close transition always detaches. Its completion runs only if field_1755
            // still holds the parent.
            if (field_22787.field_1755 == parent) completion.run();
            return;
        }
        // The first frame counts as 0 ns. Later gaps are clamped to 0..50 ms, so a stalled or
        // backwards clock cannot jump the expansion animation.
        long elapsedNanos = lastSidebarAnimationFrameNanos == 0L ? 0L
                : Math.min(50_000_000L, Math.max(0L, nowNanos - lastSidebarAnimationFrameNanos));
        lastSidebarAnimationFrameNanos = nowNanos;
        sidebarRevealProgress = drawerTransition.progress(nowNanos, sidebarOpenedNanos);
        sidebarExpansionProgress = SybevexMenuButton.nextExpansionProgress(
                sidebarExpansionProgress, sidebarExpanded, elapsedNanos);
        positionPinnedHostButtons();
    }

    private void positionPinnedHostButtons() {
        int railWidth = animatedSocialRailWidth(field_22789, sidebarRevealProgress, sidebarExpansionProgress);
        for (HostButtonPlacement placement : pinnedHostButtons)
            placement.button().method_46421(pinnedHostButtonX(placement.originalX(), railWidth));
    }

    private boolean sidebarMotionSettled() {
        // Settled only when not closing, fully revealed, and expansion has reached the end
        // matching sidebarExpanded.
        return !drawerTransition.closing()
                && sidebarRevealProgress >= 1.0
                && (sidebarExpanded ? sidebarExpansionProgress >= 1.0 : sidebarExpansionProgress <= 0.0);
    }

    private int sidebarSlideOffset(SybevexSocialWorkspaceLayout.Sidebar sidebar) {
        return SybevexNotificationScreen.drawerLeft(0, sidebar.width(), sidebarRevealProgress) + sidebar.width();
    }

    private boolean sidebarContainsPointer(SybevexSocialWorkspaceLayout.Sidebar sidebar, double mouseX, double mouseY) {
        // The pointer is shifted by the slide offset so hit-testing follows the sliding sidebar.
        // Points outside 0..field_22789 never count.
        return mouseX >= 0.0 && mouseX < field_22789 && sidebar.contains(mouseX - sidebarSlideOffset(sidebar), mouseY);
    }

    static int animatedSocialRailWidth(int viewportWidth, double revealProgress, double expansionProgress) {
        // A negative viewport counts as 0. The collapsed width is 52 and the expanded target 168,
        // both capped at the viewport. Example: a 100-wide viewport gives 52 and 100.
        int safeViewportWidth = Math.max(0, viewportWidth);
        int collapsed = Math.min(safeViewportWidth, 52);
        int expandedTarget = Math.min(safeViewportWidth, 168);
        int restingWidth = SybevexMenuButton.expansionWidth(collapsed, expandedTarget, expansionProgress);
        // Reveal progress is applied to the resting width, with 0 as the hidden end.
        return SybevexMenuButton.expansionWidth(0, restingWidth, revealProgress);
    }

    static RailMotionState initialRailMotionState() {
        // Matches the field defaults: expanded, not yet revealed, fully expanded.
        return new RailMotionState(true, 0.0, 1.0);
    }

    record RailMotionState(boolean expanded, double revealProgress, double expansionProgress) {
        int railWidth(int viewportWidth) {
            return animatedSocialRailWidth(viewportWidth, revealProgress, expansionProgress);
        }
    }

    static int pinnedHostButtonX(int originalX, int railWidth) {
        // Pinned buttons move left by the rail width; a negative width moves nothing. Example:
        // originalX 300 with a 168 rail gives 132.
        return originalX - Math.max(0, railWidth);
    }

    private boolean insidePinnedHostButton(double mouseX, double mouseY) {
        for (HostButtonPlacement placement : pinnedHostButtons) {
            SybevexMenuButton button = placement.button();
            if (button.field_22764 && inside(mouseX, mouseY, button.method_46426(), button.method_46427(),
                    button.method_55442(), button.method_46427() + button.method_25364())) return true;
        }
        return false;
    }

    private void renderPinnedHostButtons(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (pinnedHostButtons.isEmpty()) return;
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
        // The viewer's own id stays selected even though it is not in the friend list. A null list
        // drops any other selection.
        if (viewer != null && selectedUserId.equals(viewer.userId())) return selectedUserId;
        if (friends == null) return null;
        for (SybevexSocialRuntime.Friend friend : friends) if (selectedUserId.equals(friend.userId())) return selectedUserId;
        return null;
    }

    static SybevexSocialRuntime.Availability viewerAvailability(SybevexSocialRuntime.OnlineState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case ONLINE -> SybevexSocialRuntime.Availability.IN_GAME;
            case IDLE -> SybevexSocialRuntime.Availability.IDLE;
            // An invisible viewer is shown to themselves as offline.
            case INVISIBLE -> SybevexSocialRuntime.Availability.OFFLINE;
        };
    }

    /**
     * Only an IN_GAME friend with a public in-game activity and two valid addresses can be
     * rewritten. Every other friend is returned unchanged, including null.
     */
    static SybevexSocialRuntime.Friend friendOnCurrentServer(SybevexSocialRuntime.Friend friend, String currentServerAddress) {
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
        // The copy is SAME_SERVER, so joinable rejects it and friendActions drops "invite" for it.
        return new SybevexSocialRuntime.Friend(friend.profile(), SybevexSocialRuntime.Availability.SAME_SERVER,
                null, null, friend.favorite());
    }

    static boolean joinable(SybevexSocialRuntime.Friend friend) {
        return friend != null && friend.profile().activity() != null
                && friend.profile().activity().kind() == SybevexSocialRuntime.ActivityKind.IN_GAME
                && "public".equals(friend.profile().activity().serverKind())
                && friend.availability() == SybevexSocialRuntime.Availability.IN_GAME
                && SybevexServerAddress.isValid(friend.serverAddress());
    }

    static List<String> friendActions(SybevexSocialRuntime.Friend friend, boolean canInvite, boolean chat) {
        // Order is fixed: chat, then the game action, then invite.
        List<String> actions = new ArrayList<>();
        if (chat) actions.add("chat");
        String gameAction = friendGameAction(friend);
        if (gameAction != null) actions.add(gameAction);
        if (friend != null && canInvite
                && friend.availability() != SybevexSocialRuntime.Availability.SAME_SERVER)
            actions.add("invite");
        return List.copyOf(actions);
    }

    static String friendGameAction(SybevexSocialRuntime.Friend friend) {
        if (friend == null || friend.availability() != SybevexSocialRuntime.Availability.IN_GAME
                || friend.profile().activity() == null
                || friend.profile().activity().kind() != SybevexSocialRuntime.ActivityKind.IN_GAME) return null;
        // "request" is checked before join, so a friend with an available or pending invite state
        // gets "request" even when joinable. requestPrivateInvite only acts on "available", so a
        // pending request shows the action but ignores clicks.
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
        // && binds tighter than ||. The result is null for no activity, an ONLINE activity without
        // state, or any IDLE activity.
        if (activity == null || activity.kind() == SybevexSocialRuntime.ActivityKind.ONLINE && activity.state() == null
                || activity.kind() == SybevexSocialRuntime.ActivityKind.IDLE) return null;
        return activityTitle(friend, activityServerAddress(friend, currentServerAddress));
    }

    static String activityWidgetKey(SybevexSocialRuntime.Activity activity) {
        // Missing parts are left out, and every underscore becomes a hyphen. Example: key "a_b",
        // state "c", server kind "public", no provider gives "a-b-c-public".
        if (activity == null) return "offline";
        return (activity.kind().key()
                + (activity.state() == null ? "" : "-" + activity.state())
                + (activity.serverKind() == null ? "" : "-" + activity.serverKind())
                + (activity.provider() == null ? "" : "-" + activity.provider()))
                .replace('_', '-');
    }

    private static UiRect activityPart(String key, String part, UiRect r, int x, int y, int w, int h) {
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
            default -> "PLAYING";
        };
    }

    static MiniActivityPresentation miniActivityPresentation(SybevexSocialRuntime.Activity activity,
                                                             String serverAddress, boolean viewerProfile) {
        // For the viewer's own profile with a known address, an activity without a server icon
        // frame is shown as "PLAYING" / "Minecraft" with the address as detail.
        if (viewerProfile && serverAddress != null && !miniActivityUsesServerIconFrame(activity))
            return new MiniActivityPresentation("PLAYING", "Minecraft", serverAddress, null, true, null);
        return new MiniActivityPresentation(miniActivityHeading(activity), miniActivityTitle(activity),
                miniActivityDetail(activity, serverAddress), miniActivityExtra(activity, serverAddress),
                miniActivityUsesServerIconFrame(activity), activity);
    }

    record MiniActivityPresentation(String heading, String title, String detail, String extra,
                                    boolean serverActivity, SybevexSocialRuntime.Activity timedActivity) {}

    static boolean miniActivityServerArtwork(SybevexSocialRuntime.Friend friend, boolean viewerProfile, String serverAddress) {
        if (friend == null || serverAddress == null || serverAddress.isBlank()) return false;
        SybevexSocialRuntime.Activity activity = friend.profile().activity();
        // A private server never shows artwork. Otherwise the viewer always does, and a friend
        // only for a public in-game activity or when on the same server.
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
}
