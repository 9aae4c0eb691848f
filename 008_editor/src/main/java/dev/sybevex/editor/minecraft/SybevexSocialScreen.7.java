package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
	private final class_437 parent;
	private SybevexSocialRuntime.Profile viewer;
	private List<SybevexSocialRuntime.IncomingRequest> incomingRequests = List.of();
	private boolean addingFriends;
	private class_342 friendUsername;
	private String selectedUserId;
	private String hoveredUserId;
	private final SybevexDrawerScroll listScroll = new SybevexDrawerScroll();
	private String notice;
	private ActivityJoinAction activityJoinAction;
	private ProfileDescriptionAction profileDescriptionAction;
	private boolean sidebarExpanded = true;
	private boolean statusMenuOpen;
	private String friendMenuUserId;
	private UiRect friendMenuBounds;
	private boolean friendMenuKeyboard;
	private int friendMenuFocus;
	private long hoverLeaveDeadlineNanos;
	private double lastMouseX = -1.0;
	private double lastMouseY = -1.0;
	private boolean pointerCaptured;

	record PreviewSelection(String pinnedUserId, String hoveredUserId) {
	}

	/**
	 * The bounds are half-open: left and top are inside, right and bottom are not.
	 */
	record StatusMenuPlacement(int left, int top, int right, int bottom) {
		boolean contains(double x, double y) {
			return x >= left && x < right && y >= top && y < bottom;
		}
	}

	private record PreviewPlacement(SybevexSocialRuntime.Friend friend, SybevexSocialWorkspaceLayout.FriendRow row,
		SybevexSocialWorkspaceLayout.PreviewCard card, boolean viewer) {
	}

	private static int profileBannerFrame(SybevexSocialRuntime.Profile profile, int frameCount) {
		var metadata = profile.profileBanner();
		int ticks = metadata == null ? 1 : metadata.ticksPerFrame();
		// The frame index comes from the wall clock, so every screen showing the same banner stays
		// in step. Each frame lasts ticksPerFrame × 50 ms, never less than 50 ms. With 2 ticks and
		// 4 frames, 1234 ms gives 1234 / 100 = 12 and 12 % 4 = 0. Fewer than two frames always
		// yields 0, which also avoids a modulo by zero.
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
			// A badge wraps only when it is not first in its row, so a row narrower than one badge
			// still shows it. Badges are 9 px wide on an 11 px step.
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
		// The text wraps to at most 3 lines inside 9 px padding on each side. The box is 25 + 12
		// px per line, so 3 lines give 61 px.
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
		// The box needs at least 58 px of room or it is skipped. Otherwise it is up to 68 px, cut
		// at maximumBottom.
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
		// The inner fill is inset by 1 px with a radius 1 smaller, leaving a 1 px rounded border.
		fillRounded(graphics, menu.left() + 1, menu.top() + 1, menu.right() - 1, menu.bottom() - 1,
			Math.max(0, radius - 1), 0xFC11151B);
		int y = menu.top() + 4;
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
		// The right edge sits 4 px left of the sidebar and is clamped into [4, viewportWidth - 4].
		// The left edge is clamped to 4, so a sidebar near the left edge narrows the 118 px menu
		// instead of pushing it off screen.
		int right = Math.max(4, Math.min(viewportWidth - 4, sidebar.left() - 4));
		int left = Math.max(4, right - 118);
		int height = 8 + 24 * SybevexSocialRuntime.OnlineState.values().length;
		// The top is pulled up so the menu ends 4 px above the viewport bottom, but never above 4.
		// The height passed on is cut to the viewport.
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
		// The row offset is measured from the first row, not from the menu edge, so the 4 px top
		// padding maps to null.
		int row = (int) Math.floor(mouseY) - menu.top() - 4;
		if (row < 0) {
			return null;
		}
		int index = row / 24;
		var states = SybevexSocialRuntime.OnlineState.values();
		// Rows are 24 px tall from menu.top() + 4, matching the painting in renderStatusMenu.
		// Offsets past the last state return null.
		return index < states.length && row % 24 < 24 ? states[index] : null;
	}

	/** Hit area of the own status control in the expanded or collapsed sidebar. */
	static boolean selfStatusControlContains(SybevexSocialWorkspaceLayout.Sidebar sidebar, double mouseX, double mouseY) {
		if (sidebar.expanded()) {
			return inside(mouseX, mouseY, sidebar.left() + 35, sidebar.top() + 45, sidebar.right(),
				sidebar.profileBottom());
		}
		UiRect avatar = selfProfileAvatarBounds(sidebar);
		int avatarX = (int) avatar.x();
		int avatarY = (int) avatar.y();
		// When the sidebar is collapsed, only a 12 × 12 px square at offset 16 to 28 inside the
		// avatar bounds counts.
		return inside(mouseX, mouseY, avatarX + 16, avatarY + 16, avatarX + 28, avatarY + 28);
	}

	@Override
	public boolean method_25404(int key, int scancode, int modifiers) {
		NativeInput.KeyEvent event = new NativeInput.KeyEvent(key, scancode, modifiers);
		// While the friend menu is open it takes every key. Down (264) and Tab (258) move forward,
		// Up (265) moves back, and floorMod wraps at both ends. Enter, keypad Enter (335) and
		// Space activate the focused row.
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
		if (addingFriends && friendUsername.method_25370() && (event.key() == 257 || event.key() == 335)) {
			sendFriendRequest();
			return true;
		}
		// Escape closes the status menu first and only closes the screen on a second press.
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
		NativeInput.doubleClick(this, event);
		double mouseX = event.x();
		double mouseY = event.y();
		var sidebar = sidebarLayout();
		// While the sidebar is still moving, clicks are not acted on; they are only consumed when
		// over the sidebar.
		if (!sidebarMotionSettled()) {
			return sidebarContainsPointer(sidebar, mouseX, mouseY);
		}
		// While the friend menu is open, a click outside it closes the menu and is still consumed,
		// so it cannot reach anything behind.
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
		// The viewer's own card gets no friend menu. A right-click anywhere on a friend card opens
		// it at the pointer. A left-click on the "more" control opens it 174 px left of that
		// control's right edge and 3 px below it.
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
		// With the status menu open, a click inside it is always consumed. A state is only applied
		// when online, and a click outside just closes the menu.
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
		// Child widgets such as the username field get the click before the custom hit areas
		// below.
		if (super.method_25402(event.x(), event.y(), event.button())) {
			return true;
		}
		if (event.button() == 0) {
			if (headerControl(sidebar, true).contains(mouseX, mouseY)) {
				method_25419();
				return true;
			}
			if (headerControl(sidebar, false).contains(mouseX, mouseY)) {
				// Toggling the sidebar changes its geometry. Adding-friends mode, the status menu
				// and the preview are reset, and the input and scroll bounds are rebuilt.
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
			// Two equal tabs share the width minus 14 px of margins and gap. A 200 px sidebar
			// gives two 93 px tabs.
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
			int requestClipTop = sidebar.listTop();
			if (inside(mouseX, mouseY, sidebar.left() + 1, requestClipTop, sidebar.right(), sidebar.listBottom())) {
				for (int index = 0; index < incomingRequests.size(); index++) {
					var row = incomingRequestControl(sidebar, index);
					// Request rows scrolled outside the list clip are skipped, so hidden buttons
					// cannot be hit.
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
			if (sidebarExpanded) {
				var actions = friendActions(
					friend,
					canOfferServerInvite(friend),
					SybevexBuildProfile.development());
				for (int index = 0; index < actions.size(); index++) {
					if (friendAction(row, actions, index).contains(mouseX, mouseY)) {
						// A hit on an action button is consumed even when offline, so it never
						// falls through to pinning the friend.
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
		// These actions carry the user id they were drawn for. Checking it against the active
		// preview keeps stale hit areas from firing.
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
		var preview = previewPlacement();
		if (preview != null && preview.card().contains(mouseX, mouseY)) {
			return true;
		}
		if (sidebar.contains(mouseX, mouseY)) {
			return true;
		}
		// A click outside the sidebar and card drops the preview and returns false, so the click
		// passes on.
		if (activePreviewUserId() != null) {
			clearPreview();
		}
		return false;
	}

	@Override
	public boolean method_25403(double x, double y, int button, double deltaX, double deltaY) {
		NativeInput.MouseButtonEvent event = NativeInput.mouse(x, y, button);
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
		// Pointer motion takes the friend menu out of keyboard mode, and focus follows the row
		// under the pointer.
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
		// Scrolling is blocked while the friend menu is open, so the rows under it stay put.
		if (friendMenuUserId != null) {
			return true;
		}
		var sidebar = sidebarLayout();
		if (!sidebarMotionSettled()) {
			return sidebarContainsPointer(sidebar, mouseX, mouseY);
		}
		if (inside(mouseX, mouseY, sidebar.left(), sidebar.listTop(), sidebar.right(), sidebar.listBottom()) && scrollDeltaY != 0) {
			// Scroll bounds are refreshed before the wheel step, because list content may have
			// changed since the last layout.
			configureListScroll();
			listScroll.wheel(scrollDeltaY, System.nanoTime());
			return true;
		}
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
		var replacement = pinnedClick(selectedUserId, hoveredUserId, friend.userId());
		selectedUserId = replacement.pinnedUserId();
		hoveredUserId = replacement.hoveredUserId();
		// With no hovered user there is nothing to leave, so the pending hover-leave deadline is
		// cleared.
		if (hoveredUserId == null) {
			hoverLeaveDeadlineNanos = 0L;
		}
		// The banner is requested only when the shown preview actually changes. Re-pinning the
		// same friend does not refetch.
		if (!Objects.equals(before, activePreviewUserId())) {
			requestSelectedBanner();
		}
	}

}
