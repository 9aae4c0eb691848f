/*
 * Runs a radial emote wheel of eight slots that the player opens with a key binding and pages
 * through: the first page reads equipped slots from the store snapshot, and the later pages list
 * favorite and then owned inventory emotes, up to eight per page. Mouse clicks, number keys,
 * releasing the binding and the invisible slot buttons all lead to finishSlot or finishSelection,
 * which play, sync, stop or open customization. cancelAndClose closes the screen without choosing
 * anything. The finished flag lets only the first of these outcomes act. Page turns are timed
 * animations, and pageTurnActive both reports a turn and moves on to any queued one. Each frame
 * binds fresh preview states, and the next frame or removal unbinds them.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.engine.BlendWeights;
import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.RadialEmoteWheelLayout;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.FabricUiComposition;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_6599;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class EmoteWheelScreen extends FabricRetainedUiScreen {
	/**
	 * Every colour is full-alpha ARGB; withOpacity swaps the top byte for a computed alpha and
	 * keeps the low 24 bits.
	 */
	private static final int OVERLAY_RGB = 0xFF0B0B0B;
	private static final int SLOT_BACKGROUND = 0xFF191919;
	private static final int SLOT_BORDER = 0xFF85858F;
	private static final int SLOT_HOVER = 0xFF8054B7;
	private static final int TEXT = 0xFFF4F4F5;
	private static final int MUTED = 0xFFAAA8B2;
	private static final int ACCENT = 0xFFCAA3FF;
	/**
	 * uniformPreviewScale divides by this diameter to fit the model into a slot, and
	 * drawPlayerPreview shifts the model down by the center height so it sits centered in the
	 * viewport.
	 */
	private static final double STANDARD_PLAYER_BOUNDS_DIAMETER = 2.92D;
	private static final float STANDARD_PLAYER_CENTER_Y = 1.0F;
	/**
	 * 280 ms expressed in nanoseconds, because page turns are timed against System.nanoTime
	 * differences.
	 */
	static final long PAGE_TURN_DURATION_NANOS = 280L * 1_000_000L;
	/**
	 * Matches the eight slots, so one inventory page fills the wheel; WheelPage rejects pages with
	 * more entries.
	 */
	static final int INVENTORY_PAGE_SIZE = 8;
	static final String PAGE_HINT = "Q / E pages  ·  ";
	static final String SYNC_TITLE = "Emote Syncing";
	static final String SYNC_BADGE = "[sync]";

	private final class_304 activationKey;
	private final EmoteWheelActivation activation;
	private final boolean backgroundControlled;
	private final LocalEmoteWheelStore.Snapshot snapshot;
	private final Supplier<ServerEmoteSyncRuntime.Target> syncTargetSupplier;
	/**
	 * May be null when the supplier has no target; it is refreshed every tick and again just
	 * before a selection is accepted.
	 */
	private ServerEmoteSyncRuntime.Target syncTarget;
	/**
	 * Time base for sync previews, whose timeline starts from the target's timelineMillis at the
	 * moment of refresh.
	 */
	private long syncRefreshedNanos;
	private final List<WheelPage> pages;
	private final Consumer<LocalEmoteWheelStore.Assignment> playSelection;
	private final Runnable stopSelection;
	private final Consumer<ServerEmoteSyncRuntime.Target> syncSelection;
	/**
	 * Set to null on removal and recreated by method_49589, so it is non-null whenever the screen
	 * is drawn after init.
	 */
	private ActorSkinTextureRegistry skins;
	/**
	 * States bound to emote samples during one frame; they stay bound until the next frame's
	 * render pass or removal unbinds them.
	 */
	private final List<PlayerRenderState> boundPreviewStates = new ArrayList<>();
	private final long previewStartedNanos = System.nanoTime();
	/**
	 * Both use -1 for no slot; a keyboard-focused slot overrides the mouse hover during rendering.
	 */
	private int hoveredSlot = -1;
	private int keyboardSlot = -1;
	private int pageIndex;
	/**
	 * Non-negative only while a page turn animates, holding the page shown in the first half of
	 * that turn.
	 */
	private int previousPageIndex = -1;
	private int pageTurnDirection;
	/**
	 * Signed count of turns requested while a turn was running, started one at a time as each turn
	 * ends.
	 */
	private int queuedPageDelta;
	private long pageTurnStartedNanos;
	private class_4185 previousPageButton;
	private class_4185 nextPageButton;
	private class_4185 customizeButton;
	private class_4185 keybindsButton;
	private final List<class_4185> slotButtons = new ArrayList<>();
	/**
	 * Set by the first outcome (play, sync, stop, customize, keybinds or cancel), so later input
	 * on this screen does nothing.
	 */
	private boolean finished;
	private boolean opened;

	public EmoteWheelScreen(
		final class_304 activationKey,
		final boolean backgroundControlled,
		final LocalEmoteWheelStore.Snapshot snapshot,
		final Supplier<ServerEmoteSyncRuntime.Target> syncTargetSupplier,
		final List<ServerVerifiedEmoteRuntime.InventoryEmote> inventory,
		final Set<String> favorites,
		final Consumer<LocalEmoteWheelStore.Assignment> playSelection,
		final Runnable stopSelection,
		final Consumer<ServerEmoteSyncRuntime.Target> syncSelection
	) {
		super(class_2561.method_43470("Sybevex Emote Wheel"), null);
		this.activationKey = Objects.requireNonNull(activationKey, "activationKey");
		// The activation tracker receives the binding's state and the time at construction, and it
		// later decides whether a release or a press ends the wheel.
		this.activation = new EmoteWheelActivation(this.activationKey.method_1434(), System.nanoTime());
		this.backgroundControlled = backgroundControlled;
		this.snapshot = snapshot;
		this.syncTargetSupplier = Objects.requireNonNull(syncTargetSupplier, "syncTargetSupplier");
		// Fetched before init so slot labels built in method_25426 can already name the sync
		// target.
		this.refreshSyncTarget();
		this.pages = buildPages(inventory, favorites);
		this.playSelection = Objects.requireNonNull(playSelection, "playSelection");
		this.stopSelection = Objects.requireNonNull(stopSelection, "stopSelection");
		this.syncSelection = Objects.requireNonNull(syncSelection, "syncSelection");
		this.skins = new ActorSkinTextureRegistry(class_310.method_1551());
	}

	@Override
	public void method_49589() {
		super.method_49589();
		// Only calls after the first one reach release; the flags are then reset so a returning
		// screen can act again.
		if (this.opened) {
			this.activation.release(System.nanoTime());
		}
		this.opened = true;
		this.finished = false;
		this.hoveredSlot = -1;
		this.keyboardSlot = -1;
		// Recreates the skin registry that method_25432 closed and cleared.
		if (this.skins == null) {
			this.skins = new ActorSkinTextureRegistry(this.field_22787);
		}
	}

	@Override
	public void method_25393() {
		super.method_25393();
		this.refreshSyncTarget();
		// Closes the wheel when shouldCancelForFocus reports true, for example when the window
		// loses focus and the screen isn't background controlled.
		if (shouldCancelForFocus(this.field_22787.method_1569(), this.backgroundControlled)) {
			this.cancelAndClose();
		}
	}

	/**
	 * True only for an inactive window without background control: (false, false) gives true,
	 * while (false, true) and any active window give false.
	 */
	static boolean shouldCancelForFocus(
		final boolean windowActive,
		final boolean backgroundControlled
	) {
		return !windowActive && !backgroundControlled;
	}

	@Override
	protected void method_25426() {
		// Footer buttons start at a 1-pixel placeholder size; afterRetainedLayout gives them real
		// bounds.
		this.previousPageButton = this.footerButton("<", false, () -> this.switchPage(-1));
		this.nextPageButton = this.footerButton(">", false, () -> this.switchPage(1));
		this.customizeButton = this.footerButton("Customize wheel", false, () -> this.openCustomize(-1));
		this.keybindsButton = this.footerButton("Keybinds", false, this::openKeybinds);
		// Cleared so a repeated init call doesn't keep buttons from an earlier pass.
		this.slotButtons.clear();
		for (int slot = 0; slot < 8; slot++) {
			final int index = slot;
			// Each slot button draws nothing and is hit-tested by the wedge shape, not by its
			// rectangle, so overlapping bounding boxes of neighbouring wedges never steal clicks.
			final class_4185 activation = new class_4185(
				0,
				0,
				1,
				1,
				class_2561.method_43470(this.semanticSlotLabel(index)),
				ignored -> this.finishSlot(index),
				Supplier::get
			) {
				@Override
				protected void method_48579(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick) {
				}

				@Override
				public boolean method_25405(final double x, final double y) {
					return segment(index).contains(x, y);
				}
			};
			// The adder's return value is stored so layout and keyboard focus can map a button
			// back to its slot index.
			this.slotButtons.add(this.method_37063(activation));
		}
	}

	private class_4185 footerButton(final String label, final boolean primary, final Runnable action) {
		return this.method_37063(new SybevexSettingsScreen.FooterActionButton(
			0, 0, 1, 18, this.field_22793, class_2561.method_43470(label), primary, ignored -> action.run()
		));
	}

	@Override
	protected int retainedScrimArgb() {
		// Scrim alpha comes from the opacity setting, e.g. 0.5 gives alpha 128 over the dark
		// overlay colour.
		return withOpacity(OVERLAY_RGB, LocalClientSettingsRuntime.emoteWheelBackgroundOpacity());
	}

	@Override
	public void method_25420(
		final class_332 graphics,
		final int mouseX,
		final int mouseY,
		final float partialTick
	) {
	}

	@Override
	protected void method_57734(final float partialTick) {
		// Blur runs only when the setting is above zero and the settings overlay isn't deferring
		// it.
		if (!SettingsOverlayLifecycle.defersBlur() && LocalClientSettingsRuntime.emoteWheelBackgroundBlur() > 0) {
			NativeGui.blur();
		}
	}

	@Override
	protected FabricUiComposition retainedComposition() {
		// An opacity of exactly 1.0 switches to an opaque fill; any other value keeps the default
		// retained composition.
		return LocalClientSettingsRuntime.emoteWheelBackgroundOpacity() == 1.0D
			? FabricUiComposition.opaque(OVERLAY_RGB)
			: super.retainedComposition();
	}

	@Override
	protected UiNode retainedRoot() {
		// The retained tree is just an empty overlay; the wheel, labels and previews are painted
		// directly in method_25394.
		return UiComponents.overlay(id("emote-wheel/root"), LayoutSpec.fill(LayoutDirection.OVERLAY), UiStyle.none());
	}

	@Override
	protected void afterRetainedLayout(final UiFrame frame) {
		this.placeFooter(this.customizeButton, "customize-wheel", actionBounds(this.field_22789, false));
		this.placeFooter(this.keybindsButton, "keybinds", actionBounds(this.field_22789, true));
		// The page arrows flank the 80-wide page label: previous spans center-64 to center-44, the
		// label spans center-40 to center+40, and next spans center+44 to center+64, leaving
		// 4-pixel gaps.
		final int y = footerY();
		final int left = this.field_22789 / 2 - 64;
		this.placeFooter(this.previousPageButton, "previous-page", new UiRect(left, y, 20.0D, 18.0D));
		this.placeFooter(this.nextPageButton, "next-page", new UiRect(left + 108.0D, y, 20.0D, 18.0D));
		for (int index = 0; index < this.slotButtons.size(); index++) {
			final class_4185 button = this.slotButtons.get(index);
			place(button, this.segment(index).bounds());
			MenuUiRuntime.widget("emote-wheel", "radial-slot-" + index, button, this.field_22789, this.field_22790, Map.of());
			button.method_25355(class_2561.method_43470(this.semanticSlotLabel(index)));
			// A slot button is active only while no turn runs and the slot is either open for
			// adding or holds a gameplay-compatible assignment; on the equipped page, slot 7 uses
			// the sync target's assignment.
			button.field_22763 = !pageTurnActive(System.nanoTime())
				&& (this.canAddEmote(index) || this.assignment(index) != null && this.assignment(index).gameplayCompatible());
		}
	}

	private void placeFooter(final class_4185 button, final String name, final UiRect natural) {
		place(button, natural);
		MenuUiRuntime.widget("emote-wheel", name, button, this.field_22789, this.field_22790, Map.of());
	}

	static UiRect actionBounds(final int width, final boolean keybinds) {
		// Keybinds sits 84 pixels in from the right edge (78 wide plus a 6 margin), e.g. x=236
		// when the width is 320; Customize sits at the top left.
		return keybinds ? new UiRect(width - 84L, 6.0D, 78.0D, 18.0D) : new UiRect(6.0D, 6.0D, 104.0D, 18.0D);
	}

	static boolean canAddEmote(final boolean equippedPage, final int slot, final boolean occupied) {
		// Slot 7 is excluded because on the equipped page it is the sync slot; the slot must also
		// be in range and empty, so -1 or 8 is never addable.
		return equippedPage && slot >= 0 && slot < 7 && !occupied;
	}

	private boolean canAddEmote(final int slot) {
		return canAddEmote(this.pages.get(this.pageIndex).kind() == PageKind.EQUIPPED, slot, this.assignment(slot) != null);
	}

	/**
	 * A slot of -1, used by the footer button, opens customization without a target slot.
	 */
	private void openCustomize(final int slot) {
		if (this.finished) {
			return;
		}
		// Marked finished before the screen changes, so a later release or click on this screen
		// cannot also fire.
		this.finished = true;
		this.activationKey.method_23481(false);
		WardrobeQuickMenuScreen.openEmotes(this.field_22787, slot);
	}

	private void openKeybinds() {
		if (this.finished) {
			return;
		}
		this.finished = true;
		this.activationKey.method_23481(false);
		this.field_22787.method_1507(new class_6599(this, this.field_22787.field_1690));
	}

	private int footerY() {
		// Takes the smaller of 35 above the bottom and 90% of the height: 240 gives min(205, 216)
		// = 205, while 400 gives min(365, 360) = 360.
		return Math.min(this.field_22790 - 35, (int) Math.round(this.field_22790 * 0.9D));
	}

	@Override
	public void method_25394(
		final class_332 graphics,
		final int mouseX,
		final int mouseY,
		final float partialTick
	) {
		this.updateHovered(mouseX, mouseY);
		// A focused slot button overrides mouse hover for this frame.
		if (this.keyboardSlot >= 0) {
			this.hoveredSlot = this.keyboardSlot;
		}
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		// Unbinds the previous frame's preview states before drawSlot binds new ones.
		this.releasePreviewState();
		final UiRect page = this.region("page", new UiRect(this.field_22789 / 2.0D - 40.0D, footerY(), 80.0D, 18.0D));
		try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id("emote-wheel/page"))) {
			SybevexSettingsButtonSkin.button(graphics, (int) page.x(), (int) page.y(), (int) page.width(), (int) page.height(), SLOT_BACKGROUND, 0xFF303030);
		}
		this.drawText(graphics, "page-label", this.currentPage().label(), new UiRect(page.x() + 3.0D, page.y() + 5.0D, page.width() - 6.0D, 9.0D), TEXT, 0.85F);
		this.drawText(graphics, "controls", PAGE_HINT + this.activation.closeHint(System.nanoTime(), this.activationKey.method_16007().getString()),
			new UiRect(this.field_22789 / 2.0D - 150.0D, footerY() + 24.0D, 300.0D, 9.0D), MUTED, 0.75F);
		// One timestamp for all slots keeps every wedge at the same turn progress; the center
		// label is hidden while a turn runs.
		final long now = System.nanoTime();
		final boolean turning = pageTurnActive(now);
		for (int slot = 0; slot < 8; slot++) {
			this.drawSlot(graphics, slot, now, turning);
		}
		if (!turning) this.drawCenterLabel(graphics, wheelLayout());
	}

	@Override
	public void method_16014(final double mouseX, final double mouseY) {
		// Moving the mouse drops keyboard focus, so hover follows the pointer again.
		this.keyboardSlot = -1;
		this.updateHovered(mouseX, mouseY);
		super.method_16014(mouseX, mouseY);
	}

	@Override
	public boolean method_16803(final int key, final int scancode, final int modifiers) {
		final NativeInput.KeyEvent input = new NativeInput.KeyEvent(key, scancode, modifiers);
		// The binding's release is always consumed; the wheel finishes only when the activation
		// tracker reports that this release ends it.
		if (NativeInput.matches(this.activationKey, input)) {
			if (this.activation.release(System.nanoTime())) {
				this.finishSelection();
			}
			return true;
		}
		return super.method_16803(input.key(), input.scancode(), input.modifiers());
	}

	@Override
	public boolean method_25404(final int key, final int scancode, final int modifiers) {
		final NativeInput.KeyEvent input = new NativeInput.KeyEvent(key, scancode, modifiers);
		if (NativeInput.matches(this.activationKey, input)) {
			if (this.activation.pressCloses()) {
				this.cancelAndClose();
			}
			return true;
		}
		// Keys 1 to 8 map to slots 0 to 7, so key 8 picks the sync slot on the equipped page;
		// during a turn they are consumed but ignored.
		if (!NativeInput.matches(this.activationKey, input) && input.key() >= GLFW.GLFW_KEY_1 && input.key() <= GLFW.GLFW_KEY_8) {
			if (!pageTurnActive(System.nanoTime())) {
				this.finishSlot(input.key() - GLFW.GLFW_KEY_1);
			}
			return true;
		}
		final int pageDelta = pageDeltaForKey(input.key());
		if (pageDelta != 0) {
			this.switchPage(pageDelta);
			return true;
		}
		final boolean handled = super.method_25404(input.key(), input.scancode(), input.modifiers());
		// After default handling moves focus, the focused slot button's index becomes the keyboard
		// slot, or -1 when focus is on something else.
		this.keyboardSlot = this.slotButtons.indexOf(this.method_25399());
		if (this.keyboardSlot >= 0) this.hoveredSlot = this.keyboardSlot;
		return handled;
	}

	@Override
	public boolean method_25401(final double mouseX, final double mouseY, final double scrollDeltaX, final double scrollDeltaY) {
		// Vertical scroll takes precedence and horizontal scroll is the fallback; a positive delta
		// goes back one page, so scrolling up by +1 calls switchPage(-1).
		final double delta = scrollDeltaY == 0.0D ? scrollDeltaX : scrollDeltaY;
		if (delta != 0.0D) {
			this.switchPage(delta > 0.0D ? -1 : 1);
			return true;
		}
		return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
	}

	@Override
	public boolean method_25402(final double mouseX, final double mouseY, final int button) {
		final NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
		NativeInput.doubleClick(this, event);
		// A mouse button bound to the activation key behaves like the key: a press may cancel, and
		// a release may finish.
		if (this.activationKey.method_1433(event.button())) {
			if (this.activation.pressCloses()) {
				this.cancelAndClose();
			}
			return true;
		}
		return super.method_25402(event.x(), event.y(), event.button());
	}

	@Override
	public boolean method_25406(final double mouseX, final double mouseY, final int button) {
		final NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
		if (this.activationKey.method_1433(event.button())) {
			// Hover is recomputed at the release point, because no frame may have run since the
			// pointer last moved.
			this.updateHovered(event.x(), event.y());
			if (this.activation.release(System.nanoTime())) {
				this.finishSelection();
			}
			return true;
		}
		return super.method_25406(event.x(), event.y(), event.button());
	}

	@Override
	public void method_25419() {
		// Routed through cancelAndClose so closing respects the finished guard and plays nothing.
		this.cancelAndClose();
	}

	@Override
	public void method_25432() {
		// Previews are unbound before the skin registry closes, and the registry reference is
		// cleared so a later method_49589 builds a new one.
		this.releasePreviewState();
		if (this.skins != null) this.skins.close();
		this.skins = null;
		super.method_25432();
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private void drawSlot(final class_332 graphics, final int slot, final long now, final boolean turning) {
		EmoteWheelSegment segment = this.segment(slot);
		// In the first half of a turn the previous page's content is drawn and in the second half
		// the new page's; visibility falls from 1 to 0 at the midpoint and rises again.
		final double progress = turning ? pageTurnProgress(now, this.pageTurnStartedNanos) : 1.0D;
		final boolean incoming = progress >= 0.5D;
		final int renderedPage = turning && !incoming ? this.previousPageIndex : this.pageIndex;
		final double visibility = turning ? pageTurnContentScale(progress) : 1.0D;
		if (turning) {
			// Rotation is about the wheel center in pixels, so the wedges swing as one ring.
			segment = segment.rotated(this.field_22789 * wheelLayout().centerX(), this.field_22790 * wheelLayout().centerY(),
				pageTurnAngle(this.pageTurnDirection, incoming, progress));
		}
		try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id("emote-wheel/radial-slot-" + slot))) {
			// The hovered slot gets the hover fill and accent border; fill alpha comes from the
			// layout's slot opacity.
			segment.draw(graphics, withOpacity(slot == this.hoveredSlot ? SLOT_HOVER : SLOT_BACKGROUND,
				wheelLayout().slotOpacity()), slot == this.hoveredSlot ? ACCENT : SLOT_BORDER,
				wheelLayout().borderWidthPixels());
			final UiRect content = segment.content();
			final boolean sync = isSyncSlot(renderedPage, slot);
			// A sync slot with no target, or content that is almost invisible mid-turn, shows only
			// the bare wedge.
			if (sync && syncTarget == null || visibility < 0.01D) return;
			// Clips drawing to the content rectangle; the finally call on graphics follows the
			// enable even when drawing throws.
			NativeScissor.enable(graphics, (int) content.x(), (int) content.y(), (int) Math.ceil(content.right()), (int) Math.ceil(content.bottom()));
			try {
				this.drawSlotContent(graphics, this.assignment(renderedPage, slot), content, visibility, sync);
			} finally {
				graphics.method_44380();
			}
		}
	}

	private void drawSlotContent(final class_332 graphics, final LocalEmoteWheelStore.Assignment assignment, final UiRect content, final double visibility, final boolean sync) {
		if (assignment == null) return;
		final int left = (int) content.x();
		final int right = (int) content.right();
		final int top = (int) content.y();
		// Reserve space below the preview for the name.
		final int bottom = (int) content.bottom() - 9;
		// The preview is skipped when the slot is too short for it; zoom is multiplied by
		// visibility so models shrink and grow during a turn, and sync previews continue the
		// target's timeline from the refresh time.
		if (bottom > top) this.drawPlayerPreview(graphics, assignment, left, top, right, bottom,
			wheelLayout().previewZoom() * visibility,
			sync ? syncTarget.timelineMillis() : 0L, sync ? syncRefreshedNanos : previewStartedNanos);
		this.drawScaledCentered(graphics, assignment.emote().displayName(), content.x() + content.width() / 2.0D, content.bottom() - 8.0D,
			withOpacity(TEXT, visibility), 0.8F, content.width());
	}

	private void drawCenterLabel(final class_332 graphics, final RadialEmoteWheelLayout layout) {
		final LocalEmoteWheelStore.Assignment selected = this.assignment(this.hoveredSlot);
		final boolean sync = isSyncSlot(this.pageIndex, this.hoveredSlot);
		// Label width scales with the dead zone but never drops below 30; a smaller dimension of
		// 240 and a dead zone of 0.1 give 240*0.1*1.65 = 39.6.
		final double available = Math.max(30.0D, Math.min(this.field_22789, this.field_22790) * layout.deadZoneRadius() * 1.65D);
		final double x = this.field_22789 * layout.labelCenterX();
		final double y = this.field_22790 * layout.labelCenterY();
		final String title = centerTitle(this.hoveredSlot, selected, sync);
		if (title.isEmpty()) return;
		// Split the sync title over two lines when it doesn't fit the center.
		if (sync && selected == null && available < this.field_22793.method_1727("Emote Syncing") * 0.75D) {
			drawText(graphics, "center-label", "Emote", new UiRect(x - available / 2.0D, y - 10.0D, available, 9.0D), TEXT, 0.85F);
			drawText(graphics, "center-hint", "Syncing", new UiRect(x - available / 2.0D, y + 2.0D, available, 9.0D), TEXT, 0.85F);
			return;
		}
		// On sync, mark the name so it doesn't look like an ordinary equipped emote.
		if (sync && selected != null) {
			drawText(graphics, "sync-label", SYNC_BADGE, new UiRect(x - available / 2.0D, y - 16.0D, available, 8.0D), ACCENT, 0.75F);
		}
		drawText(graphics, "center-label", title, new UiRect(x - available / 2.0D, y - 4.0D, available, 12.0D), TEXT, 1.0F);
		// The hint text follows the activation tracker: while the binding is held, releasing
		// plays, otherwise a click does.
		if (selected != null) drawText(graphics, "center-hint", this.activation.holding(System.nanoTime()) ? "Release to play" : "Click to play",
			new UiRect(x - available / 2.0D, y + 10.0D, available, 9.0D), MUTED, 0.7F);
	}

	/**
	 * No hovered slot yields an empty title, so nothing is drawn; a sync slot without a target
	 * shows SYNC_TITLE, and any other empty slot shows "Empty".
	 */
	static String centerTitle(final int slot, final LocalEmoteWheelStore.Assignment selected, final boolean sync) {
		if (slot < 0) {
			return "";
		}
		return selected != null ? selected.emote().displayName() : sync ? SYNC_TITLE : "Empty";
	}

	private void drawPlayerPreview(
		final class_332 graphics,
		final LocalEmoteWheelStore.Assignment assignment,
		final int left,
		final int top,
		final int right,
		final int bottom,
		final double previewZoom,
		final long initialTimelineMillis,
		final long startedNanos
	) {
		PlayerRenderState state = null;
		try {
			final long duration = assignment.emote().durationMillis();
			// Elapsed time is whole milliseconds and never negative; the sum saturates at
			// Long.MAX_VALUE instead of overflowing.
			final long elapsed = Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
			final long advanced = initialTimelineMillis > Long.MAX_VALUE - elapsed
				? Long.MAX_VALUE
				: initialTimelineMillis + elapsed;
			// Looping emotes wrap and others hold at the end: a 2000 ms emote with a start of 1500
			// and 800 ms elapsed gives 2300, which becomes 300 when looping and 2000 otherwise; a
			// duration of 1 or less pins the timeline to 0.
			final long timeline = duration <= 1L
				? 0L
				: assignment.emote().loop()
					? advanced % duration
					: Math.min(advanced, duration);
			// Fade-in and fade-out both use the animation fade setting, so the pose eases in and
			// out near the clip edges.
			final double weight = BlendWeights.envelope(
				timeline,
				duration,
				LocalClientSettingsRuntime.animationFadeMillis(),
				LocalClientSettingsRuntime.animationFadeMillis(),
				true
			);
			// The preset receives the timeline divided by 50, e.g. 1000 ms becomes 20.0.
			state = PreviewGroundingRuntime.markWheelPreview(VanillaPlayerPreviewState.IDLE.createPreset(timeline / 50.0F));
			state.skin = this.skins.accountSkin();
			if (this.field_22787.field_1724 != null) state.id = this.field_22787.field_1724.method_5628();
			preparePreviewState(state);
			// Binds the sample of actor 1 at the current timeline, scaled by the fade weight, to
			// this frame's render state.
			PlayerAnimationRenderRegistry.bindEmoteActor(
				state,
				assignment.emote().sampleActor(1, timeline).blended(weight)
			);
			// Recorded right after binding so releasePreviewState or the failure path can unbind
			// it.
			this.boundPreviewStates.add(state);
			// The first actor's formation offset is folded into the translation so that actor sits
			// in the middle of the slot.
			final double primaryOffset = EmotePreviewScreen.renderFormationOffset(assignment.emote().actors().get(0));
			final Quaternionf cameraRotation = EmotePreviewScreen.cameraRotation(0.0D, 0.0D);
			final Quaternionf entityRotation = EmotePreviewScreen.sceneEntityRotation(cameraRotation);
			final Vector3f translation = entityRotation.transform(new Vector3f((float) primaryOffset, -STANDARD_PLAYER_CENTER_Y, 0.0F));
			final int viewportWidth = Math.max(1, right - left);
			final int viewportHeight = Math.max(1, bottom - top);
			// The viewport is clamped to at least one pixel each way so the scale stays positive;
			// the renderer receives it negated.
			final float scale = uniformPreviewScale(viewportWidth, viewportHeight, previewZoom);
			NativeGuiEntityPreview.render(graphics, state, -scale, translation, entityRotation, cameraRotation, left, top, right, bottom);
		} catch (final RuntimeException failure) {
			// A failed preview leaves the slot without a model instead of
			// crashing the screen.
			if (state != null) {
				PlayerAnimationRenderRegistry.unbind(state);
				this.boundPreviewStates.remove(state);
			}
		}
	}

	private void finishSelection() {
		// A release during a page turn cancels rather than plays, since the hovered slot was
		// cleared when the turn began.
		if (pageTurnActive(System.nanoTime())) {
			this.cancelAndClose();
			return;
		}
		if (this.finished) {
			return;
		}
		// An empty addable slot opens customization for that slot instead of closing.
		if (this.canAddEmote(this.hoveredSlot)) {
			this.openCustomize(this.hoveredSlot);
			return;
		}
		// Captures the target that was on screen before refreshing, so the identity check below
		// compares displayed with current.
		final ServerEmoteSyncRuntime.Target displayedSync = this.syncTarget;
		// The sync target can change between paint and click; only accept it
		// if it still matches what was displayed.
		this.refreshSyncTarget();
		this.finished = true;
		final LocalEmoteWheelStore.Assignment selected = this.assignment(this.hoveredSlot);
		// The screen closes before any callback runs; if nothing matches below, it closes without
		// an action.
		this.field_22787.method_1507(null);
		// Releasing over the dead zone, where no slot is hovered, stops the current emote.
		if (this.hoveredSlot < 0) {
			this.stopSelection.run();
		} else if (isSyncSlot(this.pageIndex, this.hoveredSlot)) {
			// Sync goes ahead only when both targets exist and share playerId and playbackId;
			// otherwise the wheel just closes.
			if (this.syncTarget != null && displayedSync != null
				&& this.syncTarget.playerId().equals(displayedSync.playerId())
				&& this.syncTarget.playbackId().equals(displayedSync.playbackId())) {
				this.syncSelection.accept(this.syncTarget);
			}
		} else if (selected != null && selected.gameplayCompatible()) {
			this.playSelection.accept(selected);
		}
	}

	private void finishSlot(final int slot) {
		// Buttons and number keys reuse the hover-based path by setting the hovered slot first.
		this.hoveredSlot = slot;
		this.finishSelection();
	}

	private String semanticSlotLabel(final int slot) {
		// With a current target the sync slot describes the sync action;
		// otherwise it states why there is nothing to sync.
		if (isSyncSlot(this.pageIndex, slot)) {
			return this.syncTarget == null
				? "Sync emotes: no eligible nearby player"
				: "Sync " + this.syncTarget.assignment().emote().displayName()
					+ " with " + this.syncTarget.playerName();
		}
		final LocalEmoteWheelStore.Assignment selected = this.assignment(slot);
		// For example, an empty third slot reads "Emote slot 3: Add emote" on the equipped page
		// and "Emote slot 3: Empty" on an inventory page.
		return "Emote slot " + (slot + 1) + ": "
			+ (selected == null ? this.canAddEmote(slot) ? "Add emote" : "Empty" : selected.emote().displayName() + " by " + selected.creatorName());
	}

	/**
	 * Closes with no play, stop or sync callback, unless another outcome already fired.
	 */
	private void cancelAndClose() {
		if (this.finished) {
			return;
		}
		this.finished = true;
		this.field_22787.method_1507(null);
	}

	private void updateHovered(final double mouseX, final double mouseY) {
		int resolved = -1;
		for (int slot = 0; slot < 8; slot++) {
			// When wedges overlap, the highest matching index wins, because later matches
			// overwrite earlier ones.
			if (this.segment(slot).contains(mouseX, mouseY)) {
				resolved = slot;
			}
		}
		// Hover is suppressed during a turn so nothing can be selected mid-animation.
		this.hoveredSlot = pageTurnActive(System.nanoTime()) ? -1 : resolved;
	}

	private void refreshSyncTarget() {
		this.syncTarget = this.syncTargetSupplier.get();
		this.syncRefreshedNanos = System.nanoTime();
	}

	private LocalEmoteWheelStore.Assignment assignment(final int slot) {
		return this.assignment(this.pageIndex, slot);
	}

	private LocalEmoteWheelStore.Assignment assignment(final int renderedPageIndex, final int slot) {
		// The sync slot draws its assignment from the current target, inventory pages index their
		// entries, and the equipped page reads the snapshot; an out-of-range slot, a missing
		// snapshot or an empty Optional gives null.
		if (isSyncSlot(renderedPageIndex, slot)) return this.syncTarget == null ? null : this.syncTarget.assignment();
		final WheelPage page = this.pages.get(renderedPageIndex);
		if (page.kind() != PageKind.EQUIPPED) {
			return slot >= 0 && slot < page.entries().size() ? page.entries().get(slot).assignment() : null;
		}
		if (this.snapshot == null || slot < 0 || slot >= this.snapshot.slots().size()) return null;
		return this.snapshot.slots().get(slot).assignment().orElse(null);
	}

	private boolean isSyncSlot(final int renderedPageIndex, final int slot) {
		// Only slot 7 of the equipped page is the sync slot; the same index on an inventory page
		// is an ordinary entry.
		return slot == 7 && this.pages.get(renderedPageIndex).kind() == PageKind.EQUIPPED;
	}

	private void switchPage(final int delta) {
		final long now = System.nanoTime();
		// Requests are dropped once the screen has finished, for a zero delta, or when there is
		// only one page.
		if (this.finished || delta == 0 || this.pages.size() < 2) return;
		if (pageTurnActive(now)) {
			// Queue further turns, bounded by the page count.
			this.queuedPageDelta = Math.clamp(this.queuedPageDelta + Integer.signum(delta), -this.pages.size(), this.pages.size());
			return;
		}
		// Each request moves one page, whatever its magnitude.
		beginPageTurn(Integer.signum(delta), now);
	}

	private void beginPageTurn(final int delta, final long now) {
		this.previousPageIndex = this.pageIndex;
		// Wraps in both directions: page 0 with delta -1 over 5 pages goes to page 4.
		this.pageIndex = Math.floorMod(this.pageIndex + delta, this.pages.size());
		this.pageTurnDirection = Integer.signum(delta);
		this.pageTurnStartedNanos = now;
		// A page turn invalidates stale hover and keyboard selection.
		this.hoveredSlot = -1;
		this.keyboardSlot = -1;
	}

	/**
	 * Not a pure check: once a turn's time is up it clears the turn state and starts the next
	 * queued turn, returning true for it, so render and input calls drive the queue.
	 */
	private boolean pageTurnActive(final long nowNanos) {
		if (this.previousPageIndex < 0) return false;
		if (nowNanos - this.pageTurnStartedNanos < PAGE_TURN_DURATION_NANOS) return true;
		this.previousPageIndex = -1;
		this.pageTurnDirection = 0;
		if (this.queuedPageDelta != 0) {
			final int nextDelta = Integer.signum(this.queuedPageDelta);
			this.queuedPageDelta -= nextDelta;
			this.beginPageTurn(nextDelta, nowNanos);
			return true;
		}
		return false;
	}

	static int pageDeltaForKey(final int key) {
		if (key == GLFW.GLFW_KEY_Q || key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_PAGE_UP) return -1;
		if (key == GLFW.GLFW_KEY_E || key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_PAGE_DOWN) return 1;
		return 0;
	}

	static double pageTurnProgress(final long nowNanos, final long startedNanos) {
		// A start in the future counts as zero progress; 140 ms into the 280 ms turn gives 0.5.
		final long elapsed = Math.max(0L, nowNanos - startedNanos);
		return Math.min(1.0D, elapsed / (double) PAGE_TURN_DURATION_NANOS);
	}

	static double pageTurnAngle(final int direction, final boolean incoming, final double progress) {
		if ((direction != -1 && direction != 1) || !Double.isFinite(progress) || progress < 0.0D || progress > 1.0D) {
			throw new IllegalArgumentException("Emote page turn is invalid");
		}
		// Smoothstep easing. The outgoing page rotates from 0 to 45 degrees times the direction
		// and the incoming page from -45 to 0; direction 1 at progress 0.5 gives +22.5 going out
		// and -22.5 coming in.
		final double eased = progress * progress * (3.0D - 2.0D * progress);
		return direction * 45 * (eased - (incoming ? 1 : 0));
	}

	static double pageTurnContentScale(final double progress) {
		if (!Double.isFinite(progress) || progress < 0.0D || progress > 1.0D) {
			throw new IllegalArgumentException("Invalid turn progress");
		}
		// Distance from the midpoint, eased: progress 0.25 gives 0.5, progress 0.1 gives 0.896,
		// and 0.5 gives 0.
		final double distance = Math.abs(2.0D * progress - 1.0D);
		return distance * distance * (3.0D - 2.0D * distance);
	}

	private WheelPage currentPage() {
		return this.pages.get(this.pageIndex);
	}

	/**
	 * Pages go Equipped first, then Favorites in inventory order, then Owned with every inventory
	 * item; 10 items including 3 favorites give Equipped, Favorites #1, Owned #1 and Owned #2.
	 */
	static List<WheelPage> buildPages(
		final List<ServerVerifiedEmoteRuntime.InventoryEmote> inventory,
		final Set<String> favorites
	) {
		Objects.requireNonNull(inventory, "inventory");
		Objects.requireNonNull(favorites, "favorites");
		final List<WheelPage> result = new ArrayList<>();
		// The equipped page carries no entries; its slots come from the snapshot in assignment().
		result.add(new WheelPage(PageKind.EQUIPPED, 1, 1, List.of()));
		addPages(result, PageKind.FAVORITES, inventory.stream()
			.filter(item -> favorites.contains(item.assetId())).toList());
		addPages(result, PageKind.OWNED, inventory);
		return List.copyOf(result);
	}

	private static void addPages(
		final List<WheelPage> pages,
		final PageKind kind,
		final List<ServerVerifiedEmoteRuntime.InventoryEmote> entries
	) {
		// Ceiling division with at least one page, so 0 entries give one empty page and 17 give 3.
		final int total = Math.max(1, (entries.size() + INVENTORY_PAGE_SIZE - 1) / INVENTORY_PAGE_SIZE);
		for (int page = 0; page < total; page++) {
			final int from = page * INVENTORY_PAGE_SIZE;
			final int to = Math.min(entries.size(), from + INVENTORY_PAGE_SIZE);
			// subList views are copied by the WheelPage constructor, so later changes to the
			// source list don't reach the page.
			pages.add(new WheelPage(kind, page + 1, total, entries.subList(from, to)));
		}
	}

	enum PageKind {
		EQUIPPED("Equipped"),
		FAVORITES("Favorites"),
		OWNED("Owned");

		private final String label;

		PageKind(final String label) {
			this.label = label;
		}
	}

	record WheelPage(
		PageKind kind,
		int number,
		int total,
		List<ServerVerifiedEmoteRuntime.InventoryEmote> entries
	) {
		WheelPage {
			Objects.requireNonNull(kind, "kind");
			entries = List.copyOf(entries);
			// Page numbers run from 1 to total, and a page may hold at most INVENTORY_PAGE_SIZE
			// entries.
			if (number < 1 || total < number || entries.size() > INVENTORY_PAGE_SIZE) {
				throw new IllegalArgumentException("Emote inventory page is invalid");
			}
		}

		String label() {
			// Inventory pages show their number only, e.g. "Owned #2", while Equipped is never
			// numbered.
			return this.kind == PageKind.EQUIPPED ? this.kind.label : this.kind.label + " #" + this.number;
		}
	}

	private static RadialEmoteWheelLayout wheelLayout() {
		// Read on every call, so layout changes take effect on the next frame.
		return WardrobeUiLayoutRuntime.layout().radialEmoteWheel().segmentedPreset();
	}

	private EmoteWheelSegment segment(final int slot) {
		final RadialEmoteWheelLayout layout = wheelLayout();
		// All radii scale with the smaller screen dimension, which is floored at 1 so a zero size
		// can't collapse the wheel.
		final double basis = Math.max(1, Math.min(this.field_22789, this.field_22790));
		final double outer = basis * (layout.radius() + layout.slotDiameter() / 2.0D);
		final double inner = Math.max(basis * layout.deadZoneRadius(), basis * (layout.radius() - layout.slotDiameter() / 2.0D));
		// Keep the ring at least 20% of the outer radius thick.
		final double protectedInner = Math.min(inner, outer * 0.80D);
		final double available = Math.max(12.0D, Math.min(
			this.field_22790 * layout.centerY() - 8.0D,
			footerY() - 8.0D - this.field_22790 * layout.centerY()
		));
		// Shrinks the wheel until the outer radius divided by cos(pi/8), about 0.924, fits the
		// space above and below the center. With outer 96 and 100 pixels available, 96/0.924 is
		// 103.9, giving a fit of about 0.962; the wheel is never enlarged.
		final double fit = Math.min(1.0D, available / (outer / Math.cos(Math.PI / 8.0D)));
		final EmoteWheelSegment natural = EmoteWheelSegment.create(
			this.field_22789 * layout.centerX(),
			this.field_22790 * layout.centerY(),
			protectedInner * fit,
			outer * fit,
			slot,
			layout.startAngleDegrees()
		);
		// The computed bounds can be overridden through the shared region layout, and the segment
		// is repositioned to match.
		return natural.placed(this.region("radial-slot-" + slot, natural.bounds()));
	}

	/// Resolves a named region through the shared menu UI layout.
	private UiRect region(final String name, final UiRect natural) {
		return MenuUiRuntime.region("emote-wheel", name, natural, this.field_22789, this.field_22790);
	}

	private void drawText(
		final class_332 graphics,
		final String name,
		final String text,
		final UiRect natural,
		final int color,
		final float scale
	) {
		final UiRect bounds = this.region(name, natural);
		try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(id("emote-wheel/" + name))) {
			drawScaledCentered(graphics, text, bounds.x() + bounds.width() / 2.0D, bounds.y(), color, scale, bounds.width());
		}
	}

	private void drawScaledCentered(
		final class_332 graphics,
		final String text,
		final double x,
		final double y,
		final int color,
		final float scale,
		final double maxWidth
	) {
		// Shrink the text to fit the width, never enlarge it beyond the given scale.
		float effectiveScale = Math.min(scale, (float) (maxWidth / Math.max(1, this.field_22793.method_1727(text))));
		graphics.method_51448().method_22903();
		try {
			NativeGui.translate(graphics, (float) x, (float) y);
			// The scale is floored at 0.35 and the text is cut to the width at that scale: 200
			// pixels of text in 50 at scale 1 asks for 0.25, uses 0.35, and trims to ceil(50/0.35)
			// = 143 pixels.
			NativeGui.scale(graphics, Math.max(0.35F, effectiveScale));
			final String fitted = this.fit(text, (int) Math.ceil(maxWidth / Math.max(0.35F, effectiveScale)));
			// Shifting left by half the fitted width centers the text on the translated x.
			graphics.method_51433(this.field_22793, fitted, -this.field_22793.method_1727(fitted) / 2, 0, color, false);
		} finally {
			graphics.method_51448().method_22909();
		}
	}

	private void releasePreviewState() {
		for (final PlayerRenderState state : this.boundPreviewStates) {
			PlayerAnimationRenderRegistry.unbind(state);
		}
		// Cleared after unbinding so no state is unbound twice.
		this.boundPreviewStates.clear();
	}

	/// Fits the standard player bounds into the viewport. The scale is
	/// isotropic, so a rectangular slot cannot stretch the model.
	static float uniformPreviewScale(
		final int viewportWidth,
		final int viewportHeight,
		final double previewZoom
	) {
		// A 60x50 viewport at zoom 1 gives 50*0.76/2.92 = 13.01 by height and 60*0.82/2.92 = 16.85
		// by width, so 13.01 is used; the result never falls below 0.01.
		final float byHeight = (float) (Math.max(1, viewportHeight) * 0.76D / STANDARD_PLAYER_BOUNDS_DIAMETER);
		final float byWidth = (float) (Math.max(1, viewportWidth) * 0.82D / STANDARD_PLAYER_BOUNDS_DIAMETER);
		return Math.max(0.01F, Math.min(byHeight, byWidth) * (float) previewZoom);
	}

	private static int withOpacity(final int color, final double opacity) {
		// Opacity 0.5 rounds 127.5 to 128; values outside 0 to 1 are clamped to 0 or 255.
		final int alpha = Math.max(0, Math.min(255, (int) Math.round(opacity * 255.0D)));
		return alpha << 24 | color & 0x00FFFFFF;
	}

	private static void preparePreviewState(final PlayerRenderState state) {
		// Clears the name tag, score, fire, invisibility, spectator and glow state, and suppresses
		// the shadow, so the slot shows only the model.
		state.bodyRot = 180.0F;
		state.nameTag = null;
		state.scoreText = null;
		NativeRenderStates.suppressShadow(state);
		state.displayFireAnimation = false;
		state.isInvisible = false;
		state.isInvisibleToPlayer = false;
		state.isSpectator = false;
		state.appearsGlowing = false;
	}

	private static void place(final class_4185 button, final UiRect bounds) {
		// Null buttons or bounds are ignored; sizes are kept at least one pixel.
		if (button == null || bounds == null) return;
		button.method_46421((int) Math.round(bounds.x()));
		button.method_46419((int) Math.round(bounds.y()));
		button.method_25358(Math.max(1, (int) Math.round(bounds.width())));
		button.method_53533(Math.max(1, (int) Math.round(bounds.height())));
	}

	private static Identifier id(final String path) {
		return Identifier.of("sybevex", path);
	}

	private String fit(final String value, final int availableWidth) {
		// Text that fits is returned as is; otherwise it is trimmed to the width left after the
		// "..." suffix, so a width no larger than the suffix leaves only "...".
		if (this.field_22793.method_1727(value) <= availableWidth) return value;
		final String suffix = "...";
		return this.field_22793.method_27523(value, Math.max(0, availableWidth - this.field_22793.method_1727(suffix))) + suffix;
	}

}
