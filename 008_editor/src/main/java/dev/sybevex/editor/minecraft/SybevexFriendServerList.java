/*
 * Shows joinable friend servers as list rows and draws a strip of friend player heads to the right
 * of each row's content. The owning screen calls replaceServers to swap in a freshly built row
 * set. Row input selects or joins, and join passes control back to the screen through method_2536.
 * The static layout helpers compute how many heads fit and where the strip sits, so the drawing
 * code only loops over the result.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.ui.api.UiRect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4267;
import net.minecraft.class_5244;
import net.minecraft.class_642;
import net.minecraft.class_8685;

import org.jetbrains.annotations.Nullable;

final class SybevexFriendServerList extends class_4267 {
	private static final int ROW_HEIGHT = 36;
	private static final int ROW_WIDTH = 305;
	private static final int MAXIMUM_HEADS = 20;
	private static final int HEAD_SIZE = 16;
	/**
	 * Heads advance 12 px while each is 16 px wide, so neighbours overlap by 4 px and later heads
	 * are drawn over earlier ones.
	 */
	private static final int HEAD_STEP = HEAD_SIZE - 4;
	private static final int HEAD_GAP = 4;
	private static final int HEAD_SCROLLBAR_GAP = 2;
	private static final int HEAD_TOP = 8;
	private static final int HEAD_BORDER = 0xFF202020;

	private final SybevexFriendServersScreen screen;
	private final class_310 minecraft;

	SybevexFriendServerList(SybevexFriendServersScreen screen, class_310 minecraft, int width, int height, int top) {
		super(screen, minecraft, width, height, top, ROW_HEIGHT);
		this.screen = Objects.requireNonNull(screen, "screen");
		this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
		method_25355(class_2561.method_43471("gui.sybevex.multiplayer.friend_servers"));
		field_22744 = false;
		method_57714(width, height, top);
		method_46421(0);
	}

	/**
	 * Old entries are closed before the new set is installed. The value read into retainedScroll
	 * is reapplied afterwards. Only the first server whose address equals selectedAddress is
	 * selected, and a null selectedAddress matches nothing, so the selection is cleared.
	 */
	void replaceServers(Collection<SybevexSocialRuntime.FriendServer> servers, String selectedAddress) {
		double retainedScroll = method_25341();
		closeEntries();
		List<class_4267.class_504> replacement = new ArrayList<>(servers.size());
		FriendOnlineServerEntry selected = null;
		for (SybevexSocialRuntime.FriendServer server : servers) {
			Objects.requireNonNull(server, "server");
			class_642 data = new class_642(
				class_1074.method_4662("selectServer.defaultName"),
				server.server(),
				class_642.class_8678.field_45611
			);
			FriendOnlineServerEntry entry = new FriendOnlineServerEntry(this, screen, data, server);
			replacement.add(entry);
			if (selected == null && server.server().equals(selectedAddress)) selected = entry;
		}
		method_25314(replacement);
		method_60322();
		method_25307(retainedScroll);
		method_20122(selected);
	}

	Optional<SybevexSocialRuntime.FriendServer> selectedServer() {
		class_4267.class_504 selected = method_25334();
		return selected instanceof FriendOnlineServerEntry entry
			? Optional.of(entry.friendServer)
			: Optional.empty();
	}

	void joinSelected() {
		class_4267.class_504 selected = method_25334();
		if (selected instanceof FriendOnlineServerEntry entry) entry.join();
	}

	boolean isEmpty() {
		return method_25396().isEmpty();
	}

	public int method_25322() {
		// Clamps to the range 1..305. A width of 200 gives 180, 400 gives 305, and 10 gives 1.
		return Math.min(ROW_WIDTH, Math.max(1, method_25368() - 20));
	}

	protected int method_25329() {
		return method_55442() - 6;
	}

	/**
	 * Closes every current entry before the superclass runs.
	 */
	@Override
	public void method_52204() {
		closeEntries();
		super.method_52204();
	}

	private void closeEntries() {
		for (class_4267.class_504 entry : method_25396()) entry.close();
	}

	private void select(FriendOnlineServerEntry entry) {
		method_20122(entry);
	}

	private int friendStripRightBoundary() {
		// When method_25331 is positive, the strip stops two pixels left of the value from the
		// overridden method_25329. Otherwise it may reach method_46426 plus method_25368.
		return method_25331() > 0 ? method_25329() - 2 : method_46426() + method_25368();
	}

	static int displayedHeadCount(int friendCount) {
		// Clamps to the range 0..20, so negative counts show nothing and any count above 20 shows
		// twenty.
		return Math.min(MAXIMUM_HEADS, Math.max(0, friendCount));
	}

	/**
	 * Returns the number of heads that fully fit in the remaining right-side
	 * row space. Partial heads are never drawn.
	 */
	static int displayedHeadCount(int friendCount, int availableWidth) {
		int boundedCount = displayedHeadCount(friendCount);
		if (boundedCount == 0 || availableWidth < HEAD_SIZE + HEAD_GAP) return 0;
		// The first head needs 20 px including its gap, and each further head needs 12. With 60
		// px, 1 + (60 - 4 - 16) / 12 = 4 heads fit, and anything below 20 px fits none.
		int fittingCount = 1 + (availableWidth - HEAD_GAP - HEAD_SIZE) / HEAD_STEP;
		return Math.min(boundedCount, fittingCount);
	}

	static int friendStripWidth(int friendCount) {
		int heads = displayedHeadCount(friendCount);
		// Three heads give 16 + 4 + 2 * 12 = 44 px, counting the leading gap.
		return heads == 0 ? 0 : HEAD_SIZE + HEAD_GAP + (heads - 1) * HEAD_STEP;
	}

	static int friendStripLeft(int vanillaContentRight) {
		return vanillaContentRight + HEAD_GAP;
	}

	/**
	 * Prefers a four-pixel gap after the row content, then slides the strip
	 * left as a complete block when it would pass maximumRight.
	 */
	static int friendStripLeft(int vanillaContentRight, int maximumRight, int friendCount) {
		int preferredLeft = friendStripLeft(vanillaContentRight);
		// The leading gap is excluded, so only the heads themselves must fit. With content ending
		// at 300, a limit of 330 and 3 heads: preferred is 304, 330 - 40 = 290, so the strip
		// starts at 290.
		int headWidth = Math.max(0, friendStripWidth(friendCount) - HEAD_GAP);
		if (headWidth == 0) return preferredLeft;
		return Math.min(preferredLeft, maximumRight - headWidth);
	}

	static int friendStripRight(int headsLeft, int friendCount) {
		return headsLeft + Math.max(0, friendStripWidth(friendCount) - HEAD_GAP);
	}

	public @Nullable class_364 method_25399() {
		return super.method_25336();
	}

	private static final class FriendOnlineServerEntry extends class_4267.class_4270 {
		private final SybevexFriendServerList owner;
		private final SybevexSocialRuntime.FriendServer friendServer;

		private FriendOnlineServerEntry(
			SybevexFriendServerList owner,
			SybevexFriendServersScreen screen,
			class_642 serverData,
			SybevexSocialRuntime.FriendServer friendServer
		) {
			super(Objects.requireNonNull(owner), screen, serverData);
			this.owner = owner;
			this.friendServer = friendServer;
		}

		@Override
		public void method_25343(
			class_332 graphics,
			int rowIndex,
			int rowY,
			int rowX,
			int rowWidth,
			int rowHeight,
			int mouseX,
			int mouseY,
			boolean hovered,
			float partialTick
		) {
			// The row is drawn with hovered forced to false, whatever the caller passed.
			super.method_25343(graphics, rowIndex, rowY, rowX, rowWidth, rowHeight, mouseX, mouseY, false, partialTick);
			int vanillaContentRight = rowX + rowWidth;
			// Only the space between the row content and the list's right edge counts. If nothing
			// fits, the row gets no strip and no tooltip.
			int availableWidth = owner.method_46426() + owner.method_25368() - vanillaContentRight;
			int headCount = displayedHeadCount(
				friendServer.friends().size(),
				availableWidth
			);
			if (headCount == 0) return;
			int headsLeft = friendStripLeft(
				vanillaContentRight,
				owner.friendStripRightBoundary(),
				headCount
			);
			int headsRight = friendStripRight(headsLeft, headCount);
			int headTop = rowY + HEAD_TOP;
			for (int index = 0; index < headCount; index++) {
				int headLeft = headsLeft + index * HEAD_STEP;
				// Heads are taken from the start of the friends list, so when more friends exist
				// than fit, the later ones are left out.
				class_8685 headSkin = skin(friendServer.friends().get(index));
				// Each head gets an 18 px square one pixel larger on every side, drawn first so
				// the head sits on a dark border.
				FabricUiCorners.playerHead(
					graphics,
					new UiRect(headLeft - 1, headTop - 1, HEAD_SIZE + 2, HEAD_SIZE + 2),
					() -> graphics.method_25294(
						headLeft - 1,
						headTop - 1,
						headLeft + HEAD_SIZE + 1,
						headTop + HEAD_SIZE + 1,
						HEAD_BORDER
					)
				);
				FabricUiCorners.playerHead(
					graphics,
					new UiRect(headLeft, headTop, HEAD_SIZE, HEAD_SIZE),
					() -> FabricPlayerHeadRenderer.draw(graphics, headSkin, headLeft, headTop, HEAD_SIZE)
				);
			}
			// The hover area extends one pixel past the strip horizontally and covers the full row
			// height vertically.
			if (mouseX >= headsLeft - 1 && mouseX <= headsRight + 1
				&& mouseY >= rowY && mouseY <= rowY + rowHeight) {
				NativeTooltips.set(
					graphics,
					class_2561.method_43469(
						"gui.sybevex.multiplayer.friends_here",
						SybevexFriendServerText.friendNames(friendServer.friends())
					),
					mouseX,
					mouseY
				);
			}
		}

		private class_8685 skin(SybevexSocialRuntime.FriendServerPlayer friend) {
			if (friend.minecraftUuid() != null) {
				return NativePlayerSkinRenderCache.get()
					.getOrDefault(NativePlayerSkinRenderCache.unresolved(friend.minecraftUuid()))
					.playerSkin();
			}
			// Without a Minecraft UUID, a name-based UUID is derived from the userId. The same
			// friend therefore always maps to the same skin from class_1068.method_4648.
			UUID fallbackId = UUID.nameUUIDFromBytes(
				("OfflinePlayer:" + friend.userId()).getBytes(StandardCharsets.UTF_8)
			);
			return class_1068.method_4648(fallbackId);
		}

		public void method_29978() {
			// Intentionally does nothing for friend server entries.
		}

		public boolean method_25402(double mouseX, double mouseY, int button) {
			NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
			// The double-click check runs before the button filter, so every button press reaches
			// NativeInput.doubleClick.
			boolean doubleClick = NativeInput.doubleClick(this, event);
			// Only button 0 is handled. A single click selects the row, and a double click selects
			// it and joins.
			if (event.button() != 0) return false;
			owner.select(this);
			if (doubleClick) join();
			return true;
		}

		public boolean method_25404(int keyCode, int scanCode, int modifiers) {
			NativeInput.KeyEvent event = new NativeInput.KeyEvent(keyCode, scanCode, modifiers);
			// Keys that are not selection keys fall through to other handlers.
			if (!event.isSelection()) return false;
			join();
			return true;
		}

		public void join() {
			owner.select(this);
			owner.screen.method_2536();
		}

		@Override
		public class_2561 method_37006() {
			// Appends the friends-here message to the text from the superclass.
			return class_5244.method_37111(
				super.method_37006(),
				class_2561.method_43469(
					"gui.sybevex.multiplayer.friends_here",
					SybevexFriendServerText.friendNames(friendServer.friends())
				)
			);
		}
	}
}
