package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;

public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
	private static final long HOVER_LEAVE_GRACE_NANOS = 140_000_000L;

	enum EscapeAction {
		CLOSE_OVERLAY
	}

	private SybevexSocialRuntime.Profile viewer;
	private String selectedUserId;
	private String hoveredUserId;
	private List<SybevexSocialRuntime.Friend> friends = List.of();
	private List<SybevexSocialRuntime.IncomingRequest> incomingRequests = List.of();
	private String failure;
	private String notice;
	private String pendingFriendRequestId;
	private String pendingInviteUserId;
	private long hoverLeaveDeadlineNanos;
	private class_342 friendSearch;
	private boolean sidebarExpanded = true;
	private boolean statusMenuOpen;
	private String friendMenuUserId;
	private double sidebarExpansionProgress = 1.0;
	private boolean addingFriends;
	private boolean sendingFriendRequest;
	private class_342 friendUsername;
	private SybevexMenuButton sendFriendButton;
	private final SybevexServerIconTextureCache serverIconTextures = new SybevexServerIconTextureCache(class_310.method_1551());
	private boolean removed;

	/**
	 * Clicking the pinned user unpins it, and it also drops the hover if that same user is
	 * hovered, so the preview does not stay up. Clicking anyone else pins them and keeps the
	 * hover. A null click throws.
	 */
	static PreviewSelection pinnedClick(String pinnedUserId, String hoveredUserId, String clickedUserId) {
		Objects.requireNonNull(clickedUserId, "clickedUserId");
		if (clickedUserId.equals(pinnedUserId)) {
			return new PreviewSelection(
				null,
				clickedUserId.equals(hoveredUserId) ? null : hoveredUserId
			);
		}
		return new PreviewSelection(clickedUserId, hoveredUserId);
	}

	/**
	 * A resize always drops both the pin and the hover.
	 */
	static PreviewSelection selectionAfterResize(String pinnedUserId, String hoveredUserId) {
		return new PreviewSelection(null, null);
	}

	/** Tracks when the hovered activity text started scrolling, restarting when the hovered key changes. */
	static final class ActivityScroll {
		private String key;
		private long startedNanos;

		/**
		 * The same key keeps its start time so scrolling continues. Any new key, including null,
		 * restarts it.
		 */
		void hover(String nextKey, long nowNanos) {
			if (!Objects.equals(key, nextKey)) {
				key = nextKey;
				startedNanos = nowNanos;
			}
		}

		/**
		 * Elapsed nanoseconds are clamped at zero and converted to milliseconds, so 250,000,000 ns
		 * becomes 250. With no key the offset is 0.
		 */
		double offset(int textWidth, int availableWidth, long nowNanos) {
			return key == null
				? 0.0
				: SybevexSettingsScreen.marqueeOffset(
					textWidth,
					availableWidth,
					Math.max(0L, nowNanos - startedNanos) / 1000000L
				);
		}
	}

	private void updateHoveredFriend(double mouseX, double mouseY) {
		if (friendMenuUserId != null) {
			return;
		}
		// Hover is frozen while the friend menu is open, while the sidebar is still animating, and
		// while adding friends.
		if (!sidebarMotionSettled() || addingFriends) {
			return;
		}
		SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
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
		// Being over the preview card cancels the deadline, so the pointer can move from a row
		// onto its card without losing it.
		if (preview != null && preview.card().contains(mouseX, mouseY)) {
			hoverLeaveDeadlineNanos = 0L;
			return;
		}
		// The deadline is armed only once, so further pointer moves outside every target do not
		// push it back.
		if (hoveredUserId != null && hoverLeaveDeadlineNanos == 0L) {
			hoverLeaveDeadlineNanos = System.nanoTime() + HOVER_LEAVE_GRACE_NANOS;
		}
	}

	private void setHoveredUserId(String replacement) {
		if (Objects.equals(hoveredUserId, replacement)) {
			return;
		}
		// Compares the shown user before and after, so the banner is requested only when the
		// preview actually changes. Hovering the already pinned user changes nothing.
		String before = activePreviewUserId();
		hoveredUserId = replacement;
		if (!Objects.equals(before, activePreviewUserId())) {
			requestSelectedBanner();
		}
	}

	private void clearPreview() {
		closeFriendMenu();
		// hadPreview must be read before the ids are cleared.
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

	/**
	 * A hovered user takes precedence over the pinned one.
	 */
	static String previewUserId(String pinnedUserId, String hoveredUserId) {
		return hoveredUserId == null ? pinnedUserId : hoveredUserId;
	}

	static EscapeAction escapeAction() {
		return EscapeAction.CLOSE_OVERLAY;
	}

	private boolean capturesPointer(double mouseX, double mouseY) {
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
		return new SybevexSocialRuntime.Friend(
			viewer,
			viewerAvailability(SybevexSocialRuntime.onlineState()),
			null
		);
	}

	private PreviewPlacement previewPlacement() {
		if (!sidebarMotionSettled()) {
			return null;
		}
		SybevexSocialRuntime.Friend friend = previewFriend();
		if (friend == null) {
			return null;
		}
		SybevexSocialWorkspaceLayout.Sidebar sidebar = sidebarLayout();
		boolean viewerProfile = viewer != null && viewer.userId().equals(friend.userId());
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
		SybevexSocialWorkspaceLayout.PreviewCard card = SybevexSocialWorkspaceLayout.previewCard(
			field_22789,
			field_22790,
			sidebar,
			row,
			88
		);
		if (card.visible()) {
			// The first pass with height 88 only fixes the card width. Content is measured at that
			// width, capped at the viewport height minus 12, and the card is placed again with the
			// measured height.
			int contentHeight = miniProfileContent(friend, viewerProfile, card.width(), Math.max(0, field_22790 - 12)).height();
			card = SybevexSocialWorkspaceLayout.previewCard(
				field_22789,
				field_22790,
				sidebar,
				row,
				contentHeight
			);
		}
		// The viewer's card is moved below the pinned actions before the layout editor's override
		// is applied.
		if (viewerProfile) {
			card = previewBelowPinnedActions(card, field_22790);
		}
		if (card.visible()) {
			// The layout editor may move or resize the card. Its edges are rounded back to whole
			// pixels.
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
		int minimumTop = SybevexEditorScreens.topActionSize() + 12;
		// maximumTop is never above the card's own top. A card that cannot fit below the actions
		// therefore stays where it was rather than moving up. If topActionSize() were 20, a card
		// at top 10 and height 100 moves to 32 in a 300-high viewport, but only to 14 in a
		// 120-high one.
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
		// Inner boundaries are scaled by the edited-to-natural height ratio and laid out from the
		// edited top. For example, natural 200 and edited 300 give 1.5, so a headerBottom of 40
		// lands at top + 60. A zero natural height keeps the scale at 1 to avoid dividing by zero.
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
		SybevexSocialAssetRuntime.preload(profile);
		serverIconTextures.request(
			activityServerAddress(selected, currentServerAddress(), isViewerProfile(selected))
		);
	}

	private boolean isViewerProfile(SybevexSocialRuntime.Friend friend) {
		return viewer != null && friend != null && viewer.userId().equals(friend.userId());
	}

	private String currentServerAddress() {
		// Null when there is no world, no connection, no server entry, or a blank address.
		class_642 server = field_22787 == null || field_22787.field_1687 == null || field_22787.method_1562() == null
			? null
			: field_22787.method_1558();
		return server == null || server.field_3761 == null || server.field_3761.isBlank()
			? null
			: server.field_3761;
	}

	private void setAddingFriends(boolean value) {
		addingFriends = value;
		sidebarExpanded = true;
		resetListScroll();
		statusMenuOpen = false;
		clearPreview();
		// Layout runs before focus so visibility is already set when the username box gains or
		// loses focus.
		layoutFriendRequestInput(sidebarLayout());
		method_25395(value ? friendUsername : null);
		friendUsername.method_25365(value);
	}

	private void layoutFriendRequestInput(SybevexSocialWorkspaceLayout.Sidebar sidebar) {
		// Assumes friendSearch and sendFriendButton exist whenever friendUsername does.
		if (friendUsername == null) {
			return;
		}
		// The search box and the username box share one spot below the friends header. Search
		// shows only when the sidebar is expanded and not adding, and the username box only when
		// both are true.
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
		// Sending requires a viewer, no request in flight, and a trimmed name of 3 to 16 letters,
		// digits or underscores.
		SybevexOnlineControls.update(
			sendFriendButton,
			viewer != null
				&& !sendingFriendRequest
				&& friendUsername.method_1882().strip().matches("[A-Za-z0-9_]{3,16}"),
			"Send friend request"
		);
		// Hidden inputs keep their last position.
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
			// The busy flag is cleared before the stale checks, so the input re-enables even when
			// the result is dropped.
			sendingFriendRequest = false;
			SybevexSocialRuntime.Snapshot current = SybevexSocialRuntime.cachedSnapshot().snapshot();
			// The result is dropped if the session changed, no snapshot exists, or a different
			// viewer is now signed in.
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
			hover ? -7445817 : -13619148
		);
		// Centres the 9 by 9 glyph with integer division. For example, a 20-wide button gives x =
		// left + 5.
		int x = bounds.left() + (bounds.width() - 9) / 2;
		int y = bounds.top() + (bounds.height() - 9) / 2;
		int color = enabled ? -723723 : -9342598;
		// Draws a check mark for the primary action and a cross otherwise.
		for (int pixel = 0; pixel < 9; pixel++) {
			// For the check mark, columns 0 to 2 fall to rows 3 to 5 and columns 3 to 8 rise from
			// row 6 to row 1. For the cross, the stroke here is the main diagonal (row equals
			// column) and the one below mirrors it (row 8 minus column). Each segment is 1 pixel
			// wide and 2 tall.
			int line = primary ? pixel < 3 ? pixel + 3 : 9 - pixel : pixel;
			graphics.method_25294(x + pixel, y + line, x + pixel + 1, y + line + 2, color);
			if (!primary) {
				graphics.method_25294(x + pixel, y + 8 - pixel, x + pixel + 1, y + 10 - pixel, color);
			}
		}
		// The tooltip shows on hover even when disabled. Offline takes precedence over the label,
		// and a disabled button shows the updating text.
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
		// Only one request response can be in flight, whichever request it belongs to.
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
				// Removes the decided request locally before the refresh, then re-fits scrolling
				// to the shorter list.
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
		// requireNonNull runs only when the current server is available, so a null availability
		// throws only in that case.
		return currentServerAvailable
			&& Objects.requireNonNull(availability, "availability") != SybevexSocialRuntime.Availability.SAME_SERVER;
	}

	private boolean canOfferServerInvite(SybevexSocialRuntime.Friend friend) {
		class_642 server = field_22787 == null ? null : field_22787.method_1558();
		boolean currentServerAvailable = field_22787 != null
			&& field_22787.field_1687 != null
			&& server != null
			&& !server.method_52811()
			&& server.field_3761 != null
			&& class_639.method_36224(server.field_3761);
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
			// A completion for an invite that is no longer pending is ignored. The pending id is
			// cleared even after removal.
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

	record PreviewSelection(String pinnedUserId, String hoveredUserId) {
	}

	private record PreviewPlacement(
		SybevexSocialRuntime.Friend friend,
		SybevexSocialWorkspaceLayout.FriendRow row,
		SybevexSocialWorkspaceLayout.PreviewCard card,
		boolean viewer
	) {
	}

}
