package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.minecraft.compat.BlitRenderState;
import dev.sybevex.editor.minecraft.compat.GuiGraphicsAccessor;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;
import dev.sybevex.editor.minecraft.compat.NativeTextureSampling;
import dev.sybevex.editor.minecraft.compat.TextureSetup;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.util.List;

import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Social screen drawing the friends roster and the incoming friend request panel in one sidebar,
 * clipped to the sidebar's list band.
 */
public final class SybevexSocialScreen extends class_437 implements NativeBackgroundScreen {
	private List<SybevexSocialRuntime.Friend> friends = List.of();
	private List<SybevexSocialRuntime.IncomingRequest> incomingRequests = List.of();
	private boolean addingFriends;
	private String pendingFriendRequestId;
	private String selectedUserId;
	private final ActivityScroll activityScroll = new ActivityScroll();
	private double scrollOffset;
	private boolean loading;
	private String pendingInviteUserId;
	private boolean sidebarExpanded = true;
	/**
	 * Both mouse coordinates start at -1 so that scheduleHoverTooltip offers nothing until a real
	 * pointer position has been stored.
	 */
	private double lastMouseX = -1.0;
	private double lastMouseY = -1.0;

	record NameplatePresentation(
		String displayName,
		String minecraftIdentity,
		SybevexSocialRuntime.ProfileTag profileTag,
		String presence,
		String activity
	) {}

	/**
	 * Starts from the roster layout's natural row, then lets MenuUiRuntime override it under the
	 * key "friend-row-<index>". Hit tests and drawing both use this same rectangle. The corner
	 * radius lookup uses the same key.
	 */
	private SybevexSocialWorkspaceLayout.FriendRow rosterRow(
		SybevexSocialWorkspaceLayout.Sidebar sidebar,
		int index
	) {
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

	/**
	 * Returns -1 while adding friends or when the pointer is outside the list band, so rows
	 * clipped off screen never register a hit. The first row containing the point wins.
	 */
	private int rosterIndexAt(SybevexSocialWorkspaceLayout.Sidebar sidebar, double mouseX, double mouseY) {
		if (addingFriends || mouseY < sidebar.listTop() || mouseY >= sidebar.listBottom()) return -1;
		for (int i = 0; i < roster().size(); i++) if (rosterRow(sidebar, i).contains(mouseX, mouseY)) return i;
		return -1;
	}

	/**
	 * Outside add mode the roster and its section headers sit above the requests, so their space
	 * is taken off the scroll. In add mode the roster is not drawn and the full offset applies.
	 */
	private double requestScroll(SybevexSocialWorkspaceLayout.Sidebar sidebar) {
		return scrollOffset - (addingFriends ? 0.0 : SybevexSocialRosterLayout.sectionSpace(sidebar, roster()));
	}

	/**
	 * A collapsed sidebar stacks the label and count, centred and 9px apart. An expanded one puts
	 * the label at the left and the count at the right. A 1px divider runs between them, ending
	 * 14px short of each text, which leaves a 7px gap beside each.
	 */
	private void rosterSection(class_332 graphics, SybevexSocialWorkspaceLayout.Sidebar sidebar, int y, String label, int count) {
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
		// Row hover is suppressed while the sidebar is still moving, so a row sliding under a
		// still pointer does not highlight.
		int activeRow = sidebar.expanded() && !addingFriends && sidebarMotionSettled()
			? rosterIndexAt(sidebar, mouseX, mouseY)
			: -1;
		String hoveredKey = null;
		if (activeRow >= 0) {
			SybevexSocialRuntime.Friend friend = roster().get(activeRow);
			NameplatePresentation view = nameplatePresentation(friend, currentServerAddress());
			// Joining user, presence and activity with NUL separators makes any change in them
			// count as a new hover, which restarts the activity scroll. The key is null when
			// nothing is hovered.
			hoveredKey = friend.userId() + "\0" + view.presence() + "\0" + view.activity();
		}
		activityScroll.hover(hoveredKey, System.nanoTime());
		// Clips to the list band, starting 1px inside the sidebar's left edge. The finally block
		// always pops this scissor.
		NativeScissor.enable(graphics, sidebar.left() + 1, sidebar.listTop(), sidebar.right(), sidebar.listBottom());
		try {
			if (!addingFriends) {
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
					// The section header sits 18px above the first row of each online/offline
					// group. Its count rescans the whole roster.
					if (SybevexSocialRosterLayout.sectionStart(roster(), index)) {
						boolean offline = SybevexSocialRosterLayout.offline(roster().get(index));
						int count = (int) roster().stream().filter(item -> SybevexSocialRosterLayout.offline(item) == offline).count();
						rosterSection(graphics, sidebar, row.top() - 18, offline ? "Offline" : "Online", count);
					}
					// Rows entirely outside the band are skipped. Hover also requires the pointer
					// inside the band, because a partly clipped row extends past it.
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
			// Add mode shows the request panel even when there are no requests, with the empty
			// message below.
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
					if (natural.bottom() <= clipTop || natural.top() >= sidebar.listBottom()) continue;
					SybevexSocialRuntime.IncomingRequest request = incomingRequests.get(i);
					// A request has no full profile, so one is built from its fields. The default
					// Steve skin is used only when there is no Minecraft UUID.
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
					// Insetting by 1px with the radius reduced by 1 (never below 0) leaves a 1px
					// border ring of the outer fill.
					fillRounded(graphics, natural.left() + 1, natural.top() + 1, natural.right() - 1, natural.bottom() - 1, Math.max(0, rowRadius - 1), style.background());
					// The accent strip stops rowRadius from the top and bottom so it stays inside
					// the rounded corners.
					graphics.method_25294(natural.left(), natural.top() + rowRadius, natural.left() + style.accentWidth(), natural.bottom() - rowRadius, style.accent());
					// 24px head, 6px in and centred vertically. For example, a 30px row puts it at
					// top + 3.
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
					int textLeft = natural.left() + 36;
					int textWidth = Math.max(0, accept.left() - textLeft - 3);
					graphics.method_51433(field_22793, fit(request.displayName(), textWidth), textLeft, natural.top() + 3, 0xFFF4F4F5, true);
					graphics.method_51433(
						field_22793,
						fit(request.friendshipId().equals(pendingFriendRequestId) ? "Updating..." : "Incoming request", textWidth),
						textLeft,
						natural.top() + 16,
						0xFFA1A1AA,
						false
					);
					// Accept and Decline stay disabled while any request update is pending, so
					// only one runs at a time.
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
		// The banner fills the inner rectangle, then a dark overlay keeps the text legible. The
		// overlay is lighter (alpha 0x80 rather than 0xA0) on hover or preview.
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
		int x = sidebarExpanded ? row.left() + 6 : row.left() + 2;
		// Centred vertically, but never closer than 2px to the row top.
		int y = row.top() + Math.max(2, (row.height() - 24) / 2);
		renderAvatar(graphics, friend.profile(), x, y, 24, offline, false);
		// The dot sits on the avatar's bottom-right corner: offset 22 on a 24px avatar.
		statusDot(graphics, x + 22, y + 22, availabilityColor(friend.availability()));
		// A collapsed row shows only the avatar and status dot.
		if (!sidebarExpanded) return;
		List<String> actions = friendActions(
			friend,
			canOfferServerInvite(friend),
			SybevexBuildProfile.development()
		);
		NameplatePresentation view = nameplatePresentation(friend, currentServerAddress());
		int textLeft = x + 30;
		int textRight = actions.isEmpty() ? row.right() - 3 : friendAction(row, actions, 0).left() - 3;
		int textWidth = Math.max(0, textRight - textLeft);
		int nameLeft = textLeft;
		if (view.profileTag() != null) {
			renderProfileTagBadge(graphics, view.profileTag(), textLeft, row.top() + 2, 9);
			// A 9px tag badge plus a 3px gap moves the name right by 12.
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
		boolean overflow = field_22793.method_1727(presence + fullActivity) > textWidth;
		boolean motion = field_22787.field_1690.method_42453().method_41753() > 0.0;
		// Marquee scrolling runs only for a hovered row whose text overflows, while the client
		// option read above is positive and there is room to draw.
		if (rowHovered && overflow && motion && textWidth > 0) {
			// The offset is rounded to whole pixels. Presence and activity move together as one
			// line, clipped to a single font line inside the text box.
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
			graphics.method_51433(field_22793, fittedPresence, textLeft, activityY, offline ? 0xFF71717A : availabilityColor(friend.availability()), false);
			int presenceWidth = field_22793.method_1727(fittedPresence);
			// Without scrolling, the activity is fitted into whatever width the presence leaves,
			// and dropped when nothing is left.
			if (activity != null && presenceWidth < textWidth) {
				graphics.method_51433(field_22793, fit(fullActivity, textWidth - presenceWidth), textLeft + presenceWidth, activityY, offline ? 0xFF71717A : 0xFFA1A1AA, false);
			}
		}
		// Tooltips use the stored pointer position rather than this frame's arguments.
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
		// The text area is inset 3px top and bottom. Above row top + 16 is the name line. Below it
		// is the presence/activity line, joined with the same separator as drawn.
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
		// Every action other than chat and invite, including request, shares the "-game-action"
		// region key.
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
		// Offline disables everything. Chat is always enabled when online. Invite needs no pending
		// invite. Request also needs the state "available". The remaining action needs
		// joinable(friend).
		boolean enabled = SybevexOnlineControls.online() && (chat
			|| (invite
				? pendingInviteUserId == null
				: request
					? "available".equals(friend.inviteRequestState()) && pendingInviteUserId == null
					: joinable(friend)));
		boolean hovered = bounds.contains(lastMouseX, lastMouseY);
		int color = enabled ? 0xFFC4B5FD : 0xFF62626B;
		if (hovered) outline(graphics, bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), color);
		int iconX = bounds.left() + (bounds.width() - 10) / 2;
		int iconY = bounds.top() + (bounds.height() - 10) / 2;
		if (chat) {
			// The chat icon is drawn as a 10x8 outline with a tail. The other icons are 12px
			// textures tinted with the same colour, covering UV 0..1.
			outline(graphics, iconX, iconY, iconX + 10, iconY + 8, color);
			graphics.method_25294(iconX + 1, iconY + 7, iconX + 2, iconY + 10, color);
		} else {
			class_2960 icon = SybevexResourceIds.id("textures/gui/social/" + (request ? "mail_open" : invite ? "invite" : "send") + ".png");
			class_1044 texture = field_22787.method_1531().method_4619(icon);
			int iconLeft = bounds.left() + (bounds.width() - 12) / 2;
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
		// Nothing is offered while the sidebar is moving or before a pointer position is known
		// (negative coordinates).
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
		// Offline is checked first and overrides every action's text.
		if (!online) return "Currently Offline";
		if ("chat".equals(action)) return "Message";
		if ("request".equals(action)) {
			// Shows pending when either the server reports "pending" or a local invite is in
			// flight.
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
		// Any unrecognised action falls through to the join tooltip.
		return joinable(friend) ? "Join Server" : "No public server available to join";
	}

	private void renderExpandedNameplateBanner(
		class_332 graphics,
		SybevexSocialRuntime.Profile profile,
		SybevexSocialWorkspaceLayout.FriendRow expandedRow
	) {
		// Uses a default corner radius of 6.
		renderExpandedNameplateBanner(graphics, profile, expandedRow, 6);
	}

}
