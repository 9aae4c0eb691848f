package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.LocalSavedOutfitStore;
import dev.sybevex.editor.core.PreviewBounds;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Quaternionf;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
	/**
	 * A box 0.75 wide, 1.8 tall and 0.5 deep, centred on X and Z, standing on y = 0.
	 */
	private static final PreviewBounds MANNEQUIN_BOUNDS = new PreviewBounds(-0.375D, 0.0D, -0.25D, 0.375D, 1.8D, 0.25D);

	private final List<PlayerRenderState> boundCardPreviewStates = new ArrayList<>();

	private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
	private WardrobeUiLayoutStore.Layout layout;
	private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();

	private WardrobeTab tab;

	private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;

	private LocalEmoteWheelStore.Candidate selectedEmote;

	private int emoteAssignmentTargetSlot = -1;

	private LocalSavedOutfitStore.Outfit loadedOutfit;

	private OutfitNameEdit outfitNameEdit;
	private int cataloguePage;
	private boolean pageSizeMenu;
	private boolean coinMenuOpen;
	private boolean inventoryScanStarted;
	private boolean coreOperationBusy;
	private boolean emoteScanStarted;
	private PixelRect promoCodePromptRect;
	private PixelRect skinSourcePromptRect;
	private float animationTicks;
	private boolean promoCodeOpen;
	private boolean promoCodeClaimed;
	private String promoCodeInput = "";
	private SybevexWardrobeRuntime.PromoPreview promoCodePreview;
	private SybevexSkinRuntime.State skinState = SybevexSkinRuntime.state();
	private SkinSourceStep skinSourceStep = SkinSourceStep.NONE;
	private String skinSourceInput = "";
	private SkinImportDraft skinImportDraft;
	private SkinImportPreview skinImportPreview;
	private String skinDraftSource = "";
	private long skinDraftGeneration;
	private boolean skinDraftLoading;
	private boolean skinImportResourcePacks;
	private UUID skinDraftAccount;
	private String skinImportModel = "wide";
	private Path pendingSkinFile;
	private boolean skinOperationBusy;
	private final WardrobePreviousSkin previousSkin;
	private String status = "";
	private boolean statusError;

	private enum WardrobeTab {
		MARKETPLACE,
		INVENTORY
	}

	private enum SkinSourceStep {
		NONE,
		CHOOSE,
		FILE_MODEL,
		URL,
		USERNAME;

		/**
		 * Only the URL and username steps take typed input.
		 */
		boolean acceptsText() {
			return this == URL || this == USERNAME;
		}

		/**
		 * Every step that has a source, including a chosen file, needs an arm model choice.
		 */
		boolean needsModel() {
			return this == FILE_MODEL || acceptsText();
		}
	}

	private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
		private Hotspot(PixelRect rect, Action action, int index) {
			this(rect, action, index, null, null);
		}

		private Hotspot(PixelRect rect, Action action, int index, Path source) {
			this(rect, action, index, source, null);
		}
	}

	private enum PreviewBatchKind {
		SKIN_IMPORT,
		CATALOGUE,
		EQUIPPED,
		EMOTES
	}

	record CardPreviewFrame(double centerX, double centerY, double centerZ, float scale) {
	}

	record CardOrbit(double yawDegrees, double pitchDegrees) {
	}

	record PixelRect(int x, int y, int width, int height) {
		int right() {
			return x + width;
		}

		int bottom() {
			return y + height;
		}

		boolean contains(double pointX, double pointY) {
			// Half-open: the right and bottom edges are outside the rectangle.
			return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
		}

		PixelRect intersection(PixelRect other) {
			int left = Math.max(x, other.x());
			int top = Math.max(y, other.y());
			int right = Math.min(right(), other.right());
			int bottom = Math.min(bottom(), other.bottom());
			// Non-overlapping rectangles give zero width or height rather than a negative one. For
			// example, (0,0,10,10) with (20,0,5,5) gives width 0.
			return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
		}
	}

	private void skinImportButton(class_332 graphics, String name, PixelRect natural, String label, Action action, int mouseX, int mouseY, boolean purple, boolean enabled) {
		PixelRect bounds = skinImportRegion(name, natural);
		try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element("sybevex:wardrobe/skins/source-popup/" + name)) {
			graphics.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), purple ? 0xFF9955FF : 0xFF080808);
			// 9 is the font's line height; the label is centred vertically in the button.
			graphics.method_25300(field_22793, fit(label, bounds.width() - 4), bounds.x() + bounds.width() / 2, bounds.y() + (bounds.height() - 9) / 2, enabled ? 0xFFFFFFFF : 0xFFB8A6CC);
		}
		// Disabled buttons are drawn but get no hotspot, so clicks on them do nothing.
		if (enabled) addHotspot(new Hotspot(bounds, action, -1));
	}

	private void renderSkinImportPreview(class_332 graphics, PixelRect canvas, int mouseX, int mouseY) {
		if (skinImportDraft == null) {
			graphics.method_25300(field_22793, skinDraftLoading ? "Loading skin..." : "Load a skin to preview it", canvas.x() + canvas.width() / 2, canvas.y() + canvas.height() / 2, theme.muted());
			return;
		}
		try {
			// Created lazily; discarding the draft resets it to null.
			if (skinImportPreview == null) skinImportPreview = new SkinImportPreview();
			PlayerRenderState state = skinImportPreview.state(skinImportDraft, skinImportModel, skinImportResourcePacks, animationTicks);
			boundCardPreviewStates.add(state);
			CardOrbit orbit = cardOrbit(CosmeticPreviewCamera.DEFAULT, canvas.x(), canvas.y(),
				canvas.width(), canvas.height(), mouseX, mouseY, canvas.contains(mouseX, mouseY),
				layout.cardLayout());
			// Pitch first, then yaw; the model is flipped upright by a half turn around Z.
			Quaternionf camera = new Quaternionf()
				.rotateX((float) java.lang.Math.toRadians(orbit.pitchDegrees()))
				.rotateY((float) java.lang.Math.toRadians(orbit.yawDegrees()));
			Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).mul(camera);
			CardPreviewFrame frame = cardPreviewFrame(MANNEQUIN_BOUNDS, true, canvas.width(), canvas.height(), CosmeticPreviewCamera.DEFAULT.zoom(), CosmeticPreviewCamera.DEFAULT.targetYBlocks());
			beginPreviewBatch(PreviewBatchKind.SKIN_IMPORT, canvas);
			try {
				extractUiEntity(graphics, state, frame.scale(), cardPreviewTranslation(frame, rotation), rotation, camera, canvas, 1);
			} finally {
				finishPreviewBatch();
			}
		} catch (IOException | RuntimeException exception) {
			graphics.method_25300(field_22793, "Preview unavailable", canvas.x() + canvas.width() / 2, canvas.y() + canvas.height() / 2, theme.error());
		}
	}

	private String skinImportSourceKey() {
		// The key combines step and input, e.g. "URL:<stripped text>" or "FILE_MODEL:<path>".
		// Editing the input therefore invalidates a loaded preview for saving.
		return skinSourceStep + ":" + (skinSourceStep == SkinSourceStep.FILE_MODEL ? pendingSkinFile : skinSourceInput.strip());
	}

	private void discardSkinImportDraft() {
		// A new generation makes any pending load drop its result.
		skinDraftGeneration++;
		skinDraftLoading = false;
		skinDraftSource = "";
		skinDraftAccount = null;
		// The draft is closed before the reference is dropped; the preview built from it is
		// dropped too.
		if (skinImportDraft != null) skinImportDraft.close();
		skinImportDraft = null;
		skinImportPreview = null;
	}

	private void loadSkinImportDraft() {
		// Skip the reload when the same source key is already loading, so repeated clicks don't
		// restart it. A load for a different key goes ahead and supersedes the old one.
		if (skinOperationBusy || (skinDraftLoading && skinDraftSource.equals(skinImportSourceKey()))) return;
		if (skinSourceStep != SkinSourceStep.FILE_MODEL && !skinSourceStep.acceptsText()) return;
		discardSkinImportDraft();
		// Captured before the async load so the callback can tell whether a later discard has
		// superseded it.
		long expected = skinDraftGeneration;
		UUID account = field_22787.method_1548().method_44717();
		skinDraftAccount = account;
		skinDraftSource = skinImportSourceKey();
		skinDraftLoading = true;
		statusError = false;
		// A file path is passed only for the file step, and the username flag is set only for the
		// username step.
		SkinImportDraft.load(skinSourceStep == SkinSourceStep.FILE_MODEL ? pendingSkinFile : null, skinSourceInput.strip(), skinSourceStep == SkinSourceStep.USERNAME).whenCompleteAsync((draft, failure) -> {
			// A newer generation or a switched account means this result is stale. The draft is
			// closed here because nothing else holds a reference to it.
			if (expected != skinDraftGeneration || !account.equals(field_22787.method_1548().method_44717())) {
				if (draft != null) draft.close();
				return;
			}
			skinDraftLoading = false;
			if (failure != null) {
				setSkinError("Could not preview this skin", failure);
				return;
			}
			skinImportDraft = draft;
			// The draft's own arm model replaces the current choice.
			skinImportModel = draft.model;
			statusError = false;
		}, field_44944);
	}

	private static boolean skinPopupAction(Action action) {
		return switch (action) {
			case PREVIEW_SKIN_SOURCE, TOGGLE_SKIN_RESOURCE_PACKS, SKIN_FROM_FILE, SKIN_FROM_URL,
				SKIN_FROM_USERNAME, TOGGLE_SKIN_MODEL, PASTE_SKIN_SOURCE, IMPORT_SKIN,
				CANCEL_SKIN_SOURCE -> true;
			default -> false;
		};
	}

	private void openSkinSourcePopup() {
		// Skin import is not offered on the marketplace tab or while a skin operation runs.
		if (tab == WardrobeTab.MARKETPLACE || skinOperationBusy) return;
		discardSkinImportDraft();
		skinImportResourcePacks = false;
		skinSourceStep = SkinSourceStep.CHOOSE;
		skinSourceInput = "";
		pendingSkinFile = null;
		status = "Choose where to get your new skin";
		statusError = false;
	}

	private void openSkinTextSource(SkinSourceStep step) {
		discardSkinImportDraft();
		skinSourceStep = step;
		skinSourceInput = "";
	}

	private void closeSkinSourcePopup() {
		if (skinOperationBusy) return;
		discardSkinImportDraft();
		skinSourceStep = SkinSourceStep.NONE;
		skinSourceInput = "";
		pendingSkinFile = null;
		skinSourcePromptRect = null;
	}

	private void pasteSkinSource() {
		if (!skinSourceStep.acceptsText()) return;
		String pasted = field_22787.field_1774.method_1460().strip();
		// URLs may be up to 2048 chars and usernames up to 16. Pastes that are too long or contain
		// control characters are ignored silently, leaving the input unchanged.
		int limit = skinSourceStep == SkinSourceStep.URL ? 2048 : 16;
		if (pasted.length() <= limit && pasted.chars().noneMatch(Character::isISOControl)) skinSourceInput = pasted;
	}

	private void chooseSkinFile() {
		if (skinOperationBusy) return;
		try {
			String selected;
			try (MemoryStack stack = MemoryStack.stackPush()) {
				PointerBuffer filters = stack.mallocPointer(1);
				// flip() resets the position to 0 with the limit at 1, so the native dialog sees
				// exactly one filter.
				filters.put(stack.UTF8("*.png")).flip();
				selected = TinyFileDialogs.tinyfd_openFileDialog("Choose a Minecraft skin", field_22787.field_1697.toPath().toString(), filters, "Minecraft skin (*.png)", false);
			}
			if (selected != null) {
				pendingSkinFile = Path.of(selected);
				skinSourceStep = SkinSourceStep.FILE_MODEL;
				loadSkinImportDraft();
			}
		} catch (RuntimeException exception) {
			setSkinError("Could not open that skin file", exception);
		}
	}

	private void importEnteredSkinSource() {
		if (skinOperationBusy) return;
		// Saving needs a finished draft built from exactly the current source key and for the
		// account now signed in. Otherwise the preview shown might not be what gets saved.
		if (skinImportDraft == null || skinDraftLoading || !skinDraftSource.equals(skinImportSourceKey())
			|| !field_22787.method_1548().method_44717().equals(skinDraftAccount)) {
			status = "Preview the skin before saving."; statusError = true; return;
		}
		runSkinOperation(SybevexSkinRuntime.saveDraft(skinImportDraft, skinImportModel), "Skin saved. Select it to wear.", true);
	}

	private void equipSkin(String id) {
		if (skinOperationBusy || coreOperationBusy || id == null) return;
		// The wardrobe skin is readied first. "previous" restores it, "account" activates with
		// null, and any other id is treated as a stored skin.
		CompletableFuture<SybevexSkinRuntime.State> operation = SybevexSkinRuntime.readyWardrobeSkin(previousSkin)
			.thenCompose(ignored -> id.equals("previous")
				? SybevexSkinRuntime.restoreWardrobeSkin(previousSkin)
				: id.equals("account") ? SybevexSkinRuntime.activate(null) : SybevexSkinRuntime.activateEverywhere(id));
		runSkinOperation(operation.thenApply(next -> {
			// Runs only on success, since thenApply is skipped when the chain fails.
			previousSkin.changed();
			return next;
		}), id.equals("previous") ? "Previous skin restored."
			: id.equals("account") ? "Minecraft account skin equipped." : "Skin equipped in Minecraft and synced to Sybevex players.", false);
	}

	private void deleteStoredSkin(String id) {
		// Ignored unless the id is one of the currently known stored skins.
		if (skinOperationBusy || coreOperationBusy || id == null || skinState.skins().stream().noneMatch(item -> item.skin().id().equals(id))) return;
		runSkinOperation(SybevexSkinRuntime.delete(id), "Skin deleted from storage.", false);
	}

	private void deleteSavedOutfit(String id) {
		if (skinOperationBusy || coreOperationBusy || id == null) return;
		try {
			LocalSavedOutfitRuntime.instance().delete(id);
			// Deleting the loaded outfit also removes its try-ons.
			if (loadedOutfit != null && loadedOutfit.id().equals(id)) {
				clearLoadedOutfitTryOns();
				loadedOutfit = null;
			}
			if (outfitNameEdit != null && outfitNameEdit.outfitId().equals(id)) outfitNameEdit = null;
			status = "Outfit deleted from storage.";
			statusError = false;
		} catch (IOException | RuntimeException exception) {
			status = "Could not delete outfit: " + rootCause(exception).getMessage();
			statusError = true;
		}
	}

	private void refreshSkins() {
		if (skinOperationBusy) return;
		runSkinOperation(SybevexSkinRuntime.refresh(), "Skin slots refreshed.", false);
	}

	private void runSkinOperation(CompletableFuture<SybevexSkinRuntime.State> operation, String success, boolean closePopup) {
		skinOperationBusy = true;
		status = "Syncing skins..."; statusError = false;
		operation.whenCompleteAsync((next, failure) -> {
			skinOperationBusy = false;
			// The busy flag is cleared even if the screen has been replaced, so a reopened screen
			// is not left locked.
			if (field_22787.field_1755 != this) return;
			if (failure == null) {
				skinState = next;
				// The skin list may have changed size, so paging restarts at the first page.
				cataloguePage = 0;
				status = success;
				statusError = false;
				if (closePopup) closeSkinSourcePopup();
			} else setSkinError("Could not sync skins", failure);
		}, field_44944);
	}

	private void setSkinError(String fallback, Throwable failure) {
		Throwable cause = failure;
		while (cause.getCause() != null) cause = cause.getCause();
		status = cause.getMessage() == null ? fallback : cause.getMessage();
		statusError = true;
	}

	public void method_29638(List<Path> files) {
		// Drops count only on the skins filter outside the marketplace tab, and only when no skin
		// operation is running.
		if (bodyPartFilter != BodyPartFilter.SKINS || tab == WardrobeTab.MARKETPLACE
			|| skinOperationBusy) return;
		// Exactly one file is accepted; zero or several set an error.
		if (files.size() != 1) { status = "Drop one skin PNG at a time"; statusError = true; return; }
		pendingSkinFile = files.getFirst();
		skinSourceInput = "";
		skinSourceStep = SkinSourceStep.FILE_MODEL;
		status = "Choose wide or slim arms for this skin";
		statusError = false;
		loadSkinImportDraft();
	}

	private void openPromoCode() {
		coinMenuOpen = false;
		pageSizeMenu = false;
		promoCodeOpen = true;
		promoCodeClaimed = false;
		promoCodeInput = "";
		promoCodePreview = null;
		status = "Enter a Promo Code to preview its reward";
		statusError = false;
	}

	private void closePromoCode() {
		promoCodeOpen = false;
		promoCodeClaimed = false;
		promoCodeInput = "";
		promoCodePreview = null;
		promoCodePromptRect = null;
	}

	private void previewPromoCode() {
		// Only one preview per open popup; opening or closing the popup clears it.
		if (promoCodePreview != null) return;
		String code;
		try {
			code = SybevexWardrobeRuntime.normalizePromoCode(promoCodeInput);
		} catch (IllegalArgumentException invalid) {
			status = invalid.getMessage();
			statusError = true;
			return;
		}
		// The normalised code replaces what was typed, so redeem uses the same form that was
		// previewed.
		promoCodeInput = code;
		coreOperationBusy = true;
		status = "Checking Promo Code reward";
		statusError = false;
		SybevexWardrobeRuntime.previewPromoCode(code).whenCompleteAsync((preview, failure) -> {
			coreOperationBusy = false;
			// The result is ignored if the screen changed or the promo popup was closed meanwhile.
			// The busy flag is still released.
			if (field_22787.field_1755 != this || !promoCodeOpen) return;
			if (failure != null) {
				setError("Could not preview Promo Code", asException(rootCause(failure)));
				return;
			}
			promoCodePreview = preview;
			promoCodeClaimed = false;
			status = preview.redeemed() ? "This Promo Code was already redeemed"
				: preview.redeemable() ? "Reward previewed without claiming it"
				: "You already own this Promo Code reward";
			statusError = false;
		}, field_44944);
	}

	private void promoCodeInputChanged() {
		status = "Enter a Promo Code to preview its reward";
		statusError = false;
	}

	private void pastePromoCode() {
		String pasted = field_22787.field_1774.method_1460().strip()
			.toUpperCase(Locale.ROOT);
		// After upper-casing, only 1 to 12 letters or digits are accepted. For example, " ab12 "
		// becomes "AB12", while "AB-12" is ignored.
		if (!pasted.matches("[A-Z0-9]{1,12}")) return;
		promoCodeInput = pasted;
		promoCodeInputChanged();
	}

	private void redeemPromoCode() {
		SybevexWardrobeRuntime.PromoPreview preview = promoCodePreview;
		// Redeeming requires a preview that is neither already redeemed nor unredeemable.
		if (preview == null || preview.redeemed() || !preview.redeemable()) return;
		coreOperationBusy = true;
		SybevexWardrobeRuntime.redeemPromoCode(preview.code()).whenCompleteAsync((snapshot, failure) -> {
			coreOperationBusy = false;
			if (field_22787.field_1755 != this || !promoCodeOpen) return;
			if (failure != null) {
				setError("Could not redeem Promo Code", asException(rootCause(failure)));
				return;
			}
			changeCoinBalance(snapshot.balanceStars());
			promoCodeClaimed = true;
			// Resetting the scan flags lets inventory and emotes scan again. Both refreshes share
			// one remote refresh future.
			inventoryScanStarted = false;
			emoteScanStarted = false;
			CompletableFuture<SybevexWardrobeRuntime.Snapshot> remote = SybevexWardrobeRuntime.refresh();
			refreshInventory(remote);
			refreshEmotes(remote);
			WardrobeSounds.currencyChange(field_22787);
			WardrobeActorEmotePreviewRuntime.purchase();
			status = "Redeemed " + preview.rewardName();
			statusError = false;
		}, field_44944);
	}

	private static boolean purchaseAction(Action action) {
		return action == Action.CONFIRM_PURCHASE || action == Action.CANCEL_PURCHASE
			|| action == Action.BUY_COINS;
	}

	private static boolean promoCodeAction(Action action) {
		return action == Action.PASTE_PROMO_CODE || action == Action.PREVIEW_PROMO_CODE
			|| action == Action.CHANGE_PROMO_CODE || action == Action.REDEEM_PROMO_CODE
			|| action == Action.CLOSE_PROMO_CODE;
	}

	/**
	 * Cards list cosmetics first, then emotes. With 5 cosmetics and 3 emotes, card 7 maps to emote
	 * 2, while cards 4 and 8 map to -1.
	 */
	static int emoteCatalogueIndex(int cardIndex, int cosmeticCount, int emoteCount) {
		int emoteIndex = cardIndex - cosmeticCount;
		return emoteIndex >= 0 && emoteIndex < emoteCount ? emoteIndex : -1;
	}

	private void assignSelectedEmote() {
		LocalEmoteWheelRuntime runtime = LocalEmoteWheelRuntime.instance();
		LocalEmoteWheelStore.Snapshot snapshot = runtime.snapshot().orElse(null);
		// A missing snapshot or a busy runtime is not an error. Loading is requested and the user
		// retries.
		if (snapshot == null || runtime.isBusy()) {
			status = "Wait for the emote wheel to finish loading";
			statusError = false;
			runtime.ensureLoaded();
			return;
		}
		LocalEmoteWheelStore.Candidate requested = selectedEmote;
		// Already on the wheel, so nothing is assigned and the pending target slot is cleared.
		// Slots are shown 1-based.
		int existingSlot = assignedEmoteSlot(snapshot, requested.projectId());
		if (existingSlot >= 0) {
			emoteAssignmentTargetSlot = -1;
			status = requested.emote().displayName() + " is already in slot " + (existingSlot + 1);
			statusError = false;
			return;
		}
		List<Boolean> assigned = snapshot.slots().stream().map(LocalEmoteWheelStore.Slot::assigned).toList();
		// emoteAssignmentTargetSlot is -1 when no particular slot was requested.
		int slot = emoteAssignmentSlot(assigned, emoteAssignmentTargetSlot);
		status = "Assigning " + requested.emote().displayName() + " to slot " + (slot + 1);
		runtime.assign(slot, requested).whenCompleteAsync((saved, failure) -> {
			if (field_22787.field_1755 != this) return;
			if (failure == null) {
				emoteAssignmentTargetSlot = -1;
				status = "Added " + requested.emote().displayName() + " to emote wheel slot " + (slot + 1);
				statusError = false;
			} else setCosmeticError("Could not update the emote wheel", requested.projectId(), asException(rootCause(failure)));
		}, field_44944);
	}

	private void toggleSelectedEmoteTryOn(SybevexWardrobeRuntime.EmoteItem item) {
		// Owned or missing items go to the emote wheel instead of the try-on basket.
		if (item == null || item.owned()) { assignSelectedEmote(); return; }
		String key = "core:" + item.cosmeticId();
		// The basket key is "core:" plus the cosmetic id. A second toggle takes the item off
		// again.
		if (purchaseBasket.contains(key)) {
			takeOffSelectedTryOn(); return;
		}
		purchaseBasket.put(new WardrobePurchaseBasket.Item(key, selectedEmote.emote().displayName(), item.listing().price()));
		status = "Trying on " + selectedEmote.emote().displayName() + " \u00b7 " + purchaseBasket.items().size() + " unowned item(s) ready to buy";
		statusError = false;
	}

}
