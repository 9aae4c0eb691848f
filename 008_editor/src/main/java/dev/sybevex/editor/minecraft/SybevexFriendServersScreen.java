/*
 * Offers a connect dialog listing only the friend servers that SybevexSocialRuntime reports as
 * joinable, next to a tab button that returns to the normal server list. Each init rebuilds the
 * list and buttons from the cached servers field, and the first init starts a refresh. Refresh
 * results arrive asynchronously and are applied on the client thread. They apply only while this
 * screen is current and no newer refresh or close has advanced refreshGeneration. Each tick
 * updates the friends tab label when the joinable count changes.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_5244;

/** Vanilla-style connect dialog containing only joinable Sybevex friend servers. */
public final class SybevexFriendServersScreen extends class_500 {
	private static final int FOOTER_BUTTON_WIDTH = 100;
	private static final int FOOTER_GAP = 4;
	private static final int FOOTER_TOP_OFFSET = 40;

	private final class_437 lastScreen;
	private SybevexFriendServerList serverList;
	private class_4185 joinButton;
	private class_4185 refreshButton;
	private class_4185 friendsTab;
	/**
	 * Starts at -1 so the first tick comparison has a known value before init sets it.
	 */
	private int shownFriendServerCount = -1;
	private List<SybevexSocialRuntime.FriendServer> servers = List.of();
	private class_2561 emptyMessage = class_2561.method_43471("gui.sybevex.multiplayer.friends.loading");
	private boolean loading;
	private boolean loaded;
	/**
	 * Incremented by every refresh and by close. A callback compares it with the value it captured
	 * to detect that it has been superseded.
	 */
	private long refreshGeneration;

	public SybevexFriendServersScreen(class_437 lastScreen) {
		super(lastScreen);
		this.lastScreen = Objects.requireNonNull(lastScreen, "lastScreen");
	}

	protected void method_25426() {
		// Init can run again on the same screen, so the previous list is shut down before a new
		// one replaces it.
		if (serverList != null) {
			method_2538().method_3004();
			serverList.method_52204();
		}
		SybevexMultiplayerTabs.Layout tabs = SybevexMultiplayerTabs.layout(field_22789, field_22790);
		serverList = new SybevexFriendServerList(
			this, field_22787, field_22789, tabs.listHeight(), tabs.listTop()
		);
		field_3043 = serverList;
		method_37063(serverList);
		serverList.replaceServers(servers, null);

		method_37063(class_4185.method_46430(
			class_2561.method_43471("gui.sybevex.multiplayer.servers"),
			button -> field_22787.method_1507(new class_500(lastScreen))
		).method_46434(tabs.serversLeft(), 38, tabs.serversWidth(), 20).method_46431());
		shownFriendServerCount = SybevexSocialRuntime.joinableFriendServerCount();
		friendsTab = method_37063(class_4185.method_46430(
			SybevexMultiplayerTabs.friendsLabel(shownFriendServerCount), button -> {}
		).method_46434(tabs.friendsLeft(), 38, tabs.friendsWidth(), 20).method_46431());
		// The friends tab marks the current view and stays inactive, with a no-op action.
		friendsTab.field_22763 = false;

		// At width 400 the row is 308 px, each button is (308 - 8) / 3 = 100 and left is 46. At
		// width 200 the buttons are 57, and the third is 180 - 114 - 8 = 58, absorbing the
		// rounding remainder.
		int footerRowWidth = Math.min(308, Math.max(3, field_22789 - 20));
		int footerButtonWidth = Math.max(1, (footerRowWidth - FOOTER_GAP * 2) / 3);
		int footerLeft = (field_22789 - footerRowWidth) / 2;
		int footerTop = Math.max(tabs.listTop(), field_22790 - FOOTER_TOP_OFFSET);
		joinButton = method_37063(class_4185.method_46430(
			class_2561.method_43471("selectServer.select"), button -> serverList.joinSelected()
		).method_46434(footerLeft, footerTop, footerButtonWidth, 20).method_46431());
		refreshButton = method_37063(class_4185.method_46430(
			class_2561.method_43471("selectServer.refresh"), button -> refresh()
		).method_46434(
			footerLeft + footerButtonWidth + FOOTER_GAP, footerTop, footerButtonWidth, 20
		).method_46431());
		method_37063(class_4185.method_46430(class_5244.field_24339, button -> method_25419())
			.method_46434(
				footerLeft + (footerButtonWidth + FOOTER_GAP) * 2,
				footerTop,
				footerRowWidth - footerButtonWidth * 2 - FOOTER_GAP * 2,
				20
			).method_46431());

		updateJoinButton();
		refreshButton.field_22763 = !loading;
		// Re-inits such as resizes reuse the loaded list instead of fetching again.
		if (!loaded && !loading) refresh();
	}

	protected void method_48640() {
		method_41843();
	}

	private void refresh() {
		long generation = ++refreshGeneration;
		loading = true;
		emptyMessage = class_2561.method_43471("gui.sybevex.multiplayer.friends.loading");
		if (refreshButton != null) refreshButton.field_22763 = false;
		// The callback is scheduled with field_22787.execute, so the field and widget updates
		// below run through the client rather than on the future's thread.
		SybevexSocialRuntime.refresh().whenComplete((snapshot, failure) -> field_22787.execute(() -> {
			// Ignore results for a closed screen or a superseded refresh.
			if (field_22787.field_1755 != this || generation != refreshGeneration) return;
			loading = false;
			loaded = true;
			refreshButton.field_22763 = true;
			// The selection is captured by address before the list is rebuilt, so the same server
			// stays selected if it is still present.
			String selected = serverList.selectedServer()
				.map(SybevexSocialRuntime.FriendServer::server).orElse(null);
			if (failure != null) {
				servers = List.of();
				emptyMessage = class_2561.method_43471("gui.sybevex.multiplayer.friends.error");
			} else {
				// Orders by playtime from most to least, then by lastPlayedAt from newest to
				// oldest, then by server address ascending as a stable tie-break.
				servers = SybevexSocialRuntime.joinableFriendServers(snapshot)
					.stream()
					.sorted(Comparator.comparingLong(SybevexSocialRuntime.FriendServer::playtimeSeconds).reversed()
						.thenComparing(SybevexSocialRuntime.FriendServer::lastPlayedAt, Comparator.reverseOrder())
						.thenComparing(SybevexSocialRuntime.FriendServer::server))
					.toList();
				emptyMessage = class_2561.method_43471("gui.sybevex.multiplayer.friends.empty");
			}
			method_2538().method_3004();
			serverList.replaceServers(servers, selected);
			updateJoinButton();
		}));
	}

	private void updateJoinButton() {
		if (joinButton != null) joinButton.field_22763 = serverList.selectedServer().isPresent();
	}

	protected void method_20121() {
		updateJoinButton();
	}

	@Override
	public void method_25393() {
		method_2538().method_3000();
		int count = SybevexSocialRuntime.joinableFriendServerCount();
		if (friendsTab != null && count != shownFriendServerCount) {
			shownFriendServerCount = count;
			friendsTab.method_25355(SybevexMultiplayerTabs.friendsLabel(count));
		}
	}

	@Override
	public void method_25432() {
		// Bumping the generation makes any pending refresh callback discard its result.
		refreshGeneration++;
		method_2538().method_3004();
		if (serverList != null) serverList.method_52204();
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		MenuUiRuntime.widgets(
			"friend-servers", method_25396(), field_22789, field_22790
		);
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		graphics.method_27534(this.field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFFFF);
		// The empty message shows loading, error or empty text depending on the last refresh
		// state.
		if (serverList != null && serverList.isEmpty()) {
			graphics.method_27534(
				this.field_22793,
				emptyMessage,
				field_22789 / 2,
				serverList.method_46427() + serverList.method_25364() / 2 - 9 / 2,
				0xFFAAAAAA
			);
		}
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		NativeInput.KeyEvent event = new NativeInput.KeyEvent(keyCode, scanCode, modifiers);
		// Screen refresh shortcut: F5.
		if (event.key() == 294) {
			// Starts a new refresh even while one is running. The older result is then ignored
			// through the generation check.
			refresh();
			return true;
		}
		return super.method_25404(event.key(), event.scancode(), event.modifiers());
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(lastScreen);
	}
}
