package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_437;

/**
 * Wardrobe quick menu screen, shown either as an in-game overlay or as a standalone workspace.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final boolean inGameOverlay;
    private final List<Hotspot> hotspots = new ArrayList<>();
    /** Click-only targets that cycle a card's variant. */
    private final List<Hotspot> cardCycleHotspots = new ArrayList<>();
    private final Map<String, CosmeticTryOn> cosmeticTryOns = new LinkedHashMap<>();
    private final Map<String, String> loadedOutfitSelections = new LinkedHashMap<>();
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    /**
     * Stays within 0..equippedScrollMaximum.
     */
    private int equippedScrollIndex;
    private int equippedScrollMaximum;
    /** Vertical distance, in UI-space pixels, between adjacent rows of renderable catalogue cards. */
    private int catalogueRowStride;
    /** Offset currently drawn in the cosmetic catalogue. */
    private double catalogueScrollOffset;
    /**
     * Eased towards by catalogueScrollOffset and kept within 0..catalogueScrollMaximum.
     */
    private double catalogueScrollTarget;
    private double catalogueScrollMaximum;
    private long catalogueScrollFrameNanos;
    private long catalogueScrollInputNanos;
    /**
     * Set by wheel input and cleared when the scrollbar is dragged.
     */
    private boolean catalogueSnapPending;
    private boolean inventoryScanning;
    private boolean coreOperationBusy;
    private boolean editingLayout;
    private String selectedElement = "catalogue";
    private DragMode dragMode = DragMode.NONE;
    private double dragStartX;
    private double dragStartY;
    private WardrobeUiLayoutStore.Rect dragStartRect;
    private PixelRect catalogueScrollTrackRect;
    private PixelRect catalogueScrollThumbRect;
    /** Settings popup; while open it takes all mouse input. */
    private WardrobeSettingsPopup settingsPopup;
    private boolean rotatingActor;
    /** Time of the latest actor drag, used by the turn hint. */
    private long turnHintStartedNanos;
    /** Body part pressed on the actor; selected on release unless the press became a drag. */
    private BodyPartFilter pressedBodyPart;
    private double bodyPartPressX;
    private double bodyPartPressY;
    /** Whether the current model-part press has become an ordinary actor drag. */
    private boolean bodyPartPressDragged;
    /** Whether the catalogue scrollbar thumb is currently following the mouse. */
    private boolean draggingCatalogueScrollbar;
    private double catalogueScrollGrabOffset;
    /** Yaw of the overlay doll, turned by dragging. */
    private float dollYawDegrees = 24.0F;
    private boolean skinOperationBusy;
    private final WardrobeUndoHistory<AccessoryEditState> accessoryHistory = new WardrobeUndoHistory<>();
    private AccessoryEditState pendingAccessoryEdit;
    private boolean accessoryHistoryBusy;
    /**
     * While above zero, undo, redo and accessory actions are refused.
     */
    private int pendingTryOnLoads;
    private String status = "";
    private boolean statusError;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel = new WardrobeSessionErrorLog.PanelState();
    private double sessionErrorScrollTarget;
    private PixelRect sessionErrorPanelRect;
    private PixelRect sessionErrorScrollRect;
    /**
     * Once set, mouse and wheel input is swallowed.
     */
    private boolean closingRequested;
    private WardrobeScenePhase scenePhase;

    private enum WardrobeScenePhase {
        ENTRY, TRANSITION, WORKSPACE
    }

    private enum DragMode {
        NONE, MOVE, RESIZE, OPACITY,
        DEFAULT_YAW, DEFAULT_PITCH
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(PixelRect rect, Action action, int index) { this(rect, action, index, null, null); }
        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record CosmeticTryOn(String key, LocalCosmeticCatalogue.Entry entry, String textureVariantId) {
        private CosmeticTryOn {
            // Try-on keys must be non-blank, and entry and textureVariantId must be non-null.
            if (key == null || key.isBlank())
                throw new IllegalArgumentException("Try-on key must not be blank");
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(textureVariantId, "textureVariantId");
        }
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * Edges are half-open: a point on the right or bottom edge is outside.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x()), top = Math.max(y, other.y());
            int right = Math.min(right(), other.right()), bottom = Math.min(bottom(), other.bottom());
            // Rectangles that do not overlap give zero width or height, never negative values.
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    /**
     * Picks whichever wheel axis moved more. A positive delta steps back one entry and a negative
     * one steps forward, always clamped to 0..maximum, and a negative maximum counts as 0. A zero
     * delta only re-clamps. For example, current 2, maximum 3 and deltaY 1.0 gives 1.
     */
    static int nextEquippedScrollIndex(int current, int maximum, double scrollDeltaX, double scrollDeltaY) {
        double delta = Math.abs(scrollDeltaY) >= Math.abs(scrollDeltaX) ? scrollDeltaY : scrollDeltaX;
        if (delta == 0.0) return Math.max(0, Math.min(current, maximum));
        int next = current + (delta > 0.0 ? -1 : 1);
        return Math.max(0, Math.min(next, Math.max(0, maximum)));
    }

    /**
     * Only limits of 6 and 18 are accepted, and anything else throws. The result is how many
     * accessories must be dropped, never negative: 20 accessories against 18 gives 2, and 4
     * against 6 gives 0.
     */
    static int outfitAccessoryRemovalCount(int accessoryCount, int cosmeticLimit) {
        if (accessoryCount < 0 || (cosmeticLimit != 6 && cosmeticLimit != 18))
            throw new IllegalArgumentException("Outfit accessory limit is invalid");
        return Math.max(0, accessoryCount - cosmeticLimit);
    }

    /**
     * Cues are independent, so both "unequip" and "equip" can appear. Current {a,b} and target
     * {b,c} give both. "select" is used only when nothing is added or removed and the skin id is
     * unchanged. Set.copyOf does not keep the insertion order, so callers must not rely on cue
     * order.
     */
    static Set<String> outfitApplicationSoundCues(
            Set<String> current,
            Set<String> target,
            String currentSkinId,
            String targetSkinId) {
        var cues = new LinkedHashSet<String>();
        if (current.stream().anyMatch(id -> !target.contains(id)))
            cues.add("unequip");
        if (target.stream().anyMatch(id -> !current.contains(id)) || !Objects.equals(currentSkinId, targetSkinId))
            cues.add("equip");
        if (cues.isEmpty()) cues.add("select");
        return Set.copyOf(cues);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        if (closingRequested) return true;
        refreshViewport();
        // The session error panel scrolls when the pointer is over its list.
        if (sessionErrorPanel.open() && sessionErrorScrollRect != null
                && sessionErrorScrollRect.contains(uiXCoordinate(mouseX), uiYCoordinate(mouseY))) {
            // Each wheel unit moves the list 34 pixels, and scrolling up lowers the offset,
            // clamped to 0..sessionErrorMaximumScroll().
            sessionErrorScrollTarget = clamp(
                    sessionErrorScrollTarget - scrollDeltaY * 34.0,
                    0.0,
                    sessionErrorMaximumScroll());
            return true;
        }
        // While the settings popup is open, wheel input is swallowed here. A standalone screen
        // only scrolls once it reaches the WORKSPACE phase.
        if (settingsPopup != null) return true;
        if (!inGameOverlay && scenePhase != WardrobeScenePhase.WORKSPACE) return true;
        if ((section == WardrobeSection.ACCESSORIES || section == WardrobeSection.OUTFITS) && equippedScrollMaximum > 0
                && pixels("equipped_cosmetics").contains(uiXCoordinate(mouseX), uiYCoordinate(mouseY))) {
            equippedScrollIndex = nextEquippedScrollIndex(
                    equippedScrollIndex, equippedScrollMaximum, scrollDeltaX, scrollDeltaY);
            return true;
        }
        advanceCatalogueScroll();
        if (pixels("catalogue").contains(uiXCoordinate(mouseX), uiYCoordinate(mouseY))) {
            // Each wheel step moves 0.72 of a row; snapping to whole rows is left pending.
            double delta = -scrollDeltaY * catalogueRowStride * 0.72D;
            catalogueScrollTarget = clamp(catalogueScrollTarget + delta, 0, catalogueScrollMaximum);
            catalogueScrollInputNanos = System.nanoTime();
            catalogueSnapPending = true;
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    private boolean beginCatalogueScrollbarDrag(double mouseX, double mouseY) {
        if (catalogueScrollMaximum <= 0.0 || catalogueScrollTrackRect == null
                || catalogueScrollThumbRect == null)
            return false;
        // The hitbox is the track widened by 4 pixels on each side, which makes a thin scrollbar
        // easier to grab.
        var hitbox = new PixelRect(catalogueScrollTrackRect.x()-4, catalogueScrollTrackRect.y(),
                catalogueScrollTrackRect.width()+8, catalogueScrollTrackRect.height());
        if (!hitbox.contains(mouseX, mouseY))
            return false;
        draggingCatalogueScrollbar = true;
        // Pressing on the thumb keeps the grabbed point under the cursor. Pressing elsewhere on
        // the track centres the thumb on the cursor.
        catalogueScrollGrabOffset = mouseY>=catalogueScrollThumbRect.y()&&mouseY<catalogueScrollThumbRect.bottom()
                ? mouseY-catalogueScrollThumbRect.y() : catalogueScrollThumbRect.height()*0.5D;
        updateCatalogueScrollbarDrag(mouseY);
        return true;
    }

    private void updateCatalogueScrollbarDrag(double mouseY) {
        int travel = catalogueScrollTrackRect.height()-catalogueScrollThumbRect.height();
        // Offset and target are set together, so the list follows the thumb with no easing.
        // Snapping waits until release, where the offset is snapped to whole rows.
        catalogueScrollOffset = catalogueScrollTarget = catalogueThumbOffset(mouseY,
                catalogueScrollGrabOffset, catalogueScrollTrackRect.y(), travel, catalogueScrollMaximum);
        catalogueScrollFrameNanos = System.nanoTime();
        catalogueSnapPending = false;
    }

    private Hotspot variantHotspotAt(double x, double y) {
        return hotspotAt(Action.SELECT_VARIANT, x, y);
    }

    private boolean activateCardCycle(double x, double y) {
        // Searched from last to first, like hotspotAt, so the most recently added card cycle wins.
        for (int index = cardCycleHotspots.size() - 1; index >= 0; index--) {
            var hotspot = cardCycleHotspots.get(index);
            if (hotspot.rect().contains(x, y)) {
                activate(hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value());
                return true;
            }
        }
        return false;
    }

    private Hotspot hotspotAt(Action action, double x, double y) {
        // Later hotspots are searched first, so controls added last win.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            var hotspot = hotspots.get(index);
            if (hotspot.action() == action && hotspot.rect().contains(x, y)) return hotspot;
        }
        return null;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        var event = NativeInput.mouse(mouseX, mouseY, button);
        if (closingRequested) return true;
        refreshViewport();
        if (sessionErrorPanel.open() && sessionErrorPanelRect != null
                && sessionErrorPanelRect.contains(uiXCoordinate(event.x()), uiYCoordinate(event.y())))
            return true;
        if (settingsPopup != null) {
            if (event.button() == 0)
                settingsPopup.mouseDragged(uiXCoordinate(event.x()), uiYCoordinate(event.y()));
            return true;
        }
        if (event.button() == 0 && draggingCatalogueScrollbar) {
            updateCatalogueScrollbarDrag(uiYCoordinate(event.y()));
            return true;
        }
        if (event.button() == 0 && rotatingActor) {
            turnHintStartedNanos = System.nanoTime();
            if (pressedBodyPart != null) {
                double uiX = uiXCoordinate(event.x()), uiY = uiYCoordinate(event.y());
                double deltaX = uiX - bodyPartPressX, deltaY = uiY - bodyPartPressY;
                // 16 is 4 squared, so moving more than 4 UI pixels from the press turns a
                // body-part click into a drag.
                if (deltaX * deltaX + deltaY * deltaY > 16.0D)
                    bodyPartPressDragged = true;
            }
            // dragX is divided by uiRenderScale() first, so the turn settings work on UI-space
            // distance.
            double fixedDragX = LocalClientSettingsRuntime.playerPreviewTurnSettings().horizontalDrag(dragX/uiRenderScale());
            if (inGameOverlay)
                dollYawDegrees = wrapDegrees(dollYawDegrees - (float) fixedDragX * 0.8F);
            else WardrobeTemporaryWorld.rotatePreviewActor(field_22787, fixedDragX);
            return true;
        }
        if (event.button() == 0 && editingLayout && dragMode != DragMode.NONE) {
            if (dragMode == DragMode.OPACITY) {
                updateOpacity(uiXCoordinate(event.x()));
                return true;
            }
            if (dragMode == DragMode.DEFAULT_YAW || dragMode == DragMode.DEFAULT_PITCH) {
                updateDefaultAngle(uiXCoordinate(event.x()), dragMode == DragMode.DEFAULT_YAW);
                return true;
            }
            // Deltas are fractions of the UI size measured from the drag start, so moves do not
            // accumulate rounding. Math.max(1, ...) avoids division by zero on an empty viewport.
            double deltaX = (uiXCoordinate(event.x()) - dragStartX) / Math.max(1, uiWidth());
            double deltaY = (uiYCoordinate(event.y()) - dragStartY) / Math.max(1, uiHeight());
            var changed = dragMode == DragMode.MOVE ? dragStartRect.moveBy(deltaX, deltaY)
                    : dragStartRect.resizeBy(deltaX, deltaY);
            // The layout is persisted only on mouse release.
            layout = layout.withRect(selectedElement, changed);
            return true;
        }
        return super.method_25403(event.x(), event.y(), event.button(), dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        var event = NativeInput.mouse(mouseX, mouseY, button);
        if (closingRequested) return true;
        // While the error panel is open, every release is swallowed, whereas drags are swallowed
        // only over the panel.
        if (sessionErrorPanel.open()) return true;
        if (settingsPopup != null) {
            if (event.button() == 0) settingsPopup.mouseReleased();
            return true;
        }
        if (event.button() == 0 && draggingCatalogueScrollbar) {
            draggingCatalogueScrollbar = false;
            catalogueScrollTarget = catalogueSnapOffset(catalogueScrollOffset, catalogueScrollMaximum, catalogueRowStride);
            catalogueScrollFrameNanos = System.nanoTime();
            return true;
        }
        if (event.button() == 0 && rotatingActor) {
            rotatingActor = false;
            // Press state is cleared before selectBodyPart runs, so the selection always starts
            // with no press pending.
            var clickedBodyPart = bodyPartClickEligible(pressedBodyPart,bodyPartPressDragged)?pressedBodyPart:null;
            pressedBodyPart = null;
            bodyPartPressDragged = false;
            if (clickedBodyPart != null) selectBodyPart(clickedBodyPart);
            return true;
        }
        if (event.button() == 0 && dragMode != DragMode.NONE) {
            dragMode = DragMode.NONE;
            // Releasing after any layout drag mode saves the layout.
            persistLayout("Layout saved");
            return true;
        }
        return super.method_25406(event.x(), event.y(), event.button());
    }

    private record AccessoryEditState(
        WardrobeAccessoryState equipment,
        Map<String, CosmeticTryOn> tryOns,
        Map<Integer, String> fillers,
        List<WardrobePurchaseBasket.Item> basket,
        Map<String, String> outfitSelections
    ) {}

    private AccessoryEditState captureAccessoryEdit() {
        // Only basket items whose key matches a current try-on, or "filler:" plus an equipped
        // filler key, belong to this state. Replay then swaps just those items and leaves the rest
        // of the basket alone.
        Set<String> keys=new HashSet<>(cosmeticTryOns.keySet()); fillerLoadout.accessories().values().forEach(key->keys.add("filler:"+key));
        return new AccessoryEditState(WardrobeAccessoryState.capture(), Map.copyOf(cosmeticTryOns), fillerLoadout.accessories(),
                purchaseBasket.items().stream().filter(item->keys.contains(item.key())).toList(), Map.copyOf(loadedOutfitSelections));
    }

    private void finishAccessoryEdit() {
        // Recording is deferred while any operation, try-on load or the settings popup is pending.
        // Because it returns silently, a later call records the same before-state once everything
        // has settled.
        if(pendingAccessoryEdit==null||accessoryHistoryBusy||coreOperationBusy||LocalEquippedCosmeticRuntime.isBusy()||pendingTryOnLoads>0||settingsPopup!=null) return;
        accessoryHistory.record(pendingAccessoryEdit, captureAccessoryEdit());
        pendingAccessoryEdit=null;
    }

    private void failAccessoryEdit() {
        if (pendingAccessoryEdit==null) return;
        accessoryHistory.failed(pendingAccessoryEdit, captureAccessoryEdit());
        pendingAccessoryEdit=null;
    }

    static int accessoryHistoryShortcut(int key, int modifiers) {
        // Ctrl or Super without Alt: Y redoes, Z undoes, Shift+Z redoes.
        if ((modifiers & 10)!=0&&(modifiers&4)==0) {
            if (key==89) return 1;
            if (key==90) return (modifiers&1)!=0?1:-1;
        }
        return 0;
    }

    private void replayAccessoryEdit(boolean forward) {
        if (accessoryHistoryBusy||coreOperationBusy||skinOperationBusy||pendingTryOnLoads>0
                ||LocalEquippedCosmeticRuntime.isBusy()||inventoryScanning)
        {
            status="Wait for the current change to finish.";
            statusError=false;
            return;
        }
        // A pending edit is recorded first, so the history being peeked already contains it.
        finishAccessoryEdit();
        var before=captureAccessoryEdit();
        WardrobeUndoHistory.Change<AccessoryEditState> change;
        try {
            // peek may throw IllegalStateException, and its message is shown to the user as an
            // error.
            change=accessoryHistory.peek(forward, before);
        } catch (IllegalStateException failure) {
            status=failure.getMessage();
            statusError=true;
            return;
        }
        if (change==null) {
            status=forward?"Nothing to redo.":"Nothing to undo.";
            statusError=false;
            return;
        }
        var target=forward?change.after():change.before();

        // Both flags stay set until the completion stage runs on field_44944, which blocks further
        // edits and replays in the meantime. They are cleared before the failure branch, so a
        // failed replay does not leave the screen locked.
        accessoryHistoryBusy=true;
        coreOperationBusy=true;
        status=forward?"Redoing accessory change...":"Undoing accessory change...";
        statusError=false;

        // Restore the equipment first, then re-apply the target's try-on previews.
        target.equipment().restore(field_44944).thenComposeAsync(ignored->{
            var previews=new ArrayList<CompletableFuture<?>>();
            for(var tryOn:target.tryOns().values())
                previews.add(WardrobeActorCosmeticPreviewRuntime.putTryOn(tryOn.key(),tryOn.entry(),tryOn.textureVariantId()));
            return CompletableFuture.allOf(previews.toArray(CompletableFuture[]::new));
        },field_44944).whenCompleteAsync((ignored,failure)->{
            accessoryHistoryBusy=false;
            coreOperationBusy=false;
            if(failure!=null){
                // A failed replay may have changed the actor part way: put the before-state try-ons
                // back, and drop the history if the equipment no longer matches.
                if(!before.equipment().equals(WardrobeAccessoryState.capture()))
                    accessoryHistory.clear();
                for(var key:target.tryOns().keySet()) if(!before.tryOns().containsKey(key))
                    WardrobeActorCosmeticPreviewRuntime.removeTryOn(key);
                before.tryOns().values().forEach(tryOn->WardrobeActorCosmeticPreviewRuntime.putTryOn(
                        tryOn.key(),tryOn.entry(),tryOn.textureVariantId()).exceptionally(reconcileFailure->null));
                status="Could not "+(forward?"redo":"undo")+": "+rootCause(failure).getMessage();
                statusError=true;
                return;
            }

            for(var key:List.copyOf(cosmeticTryOns.keySet())) if(!target.tryOns().containsKey(key))
                WardrobeActorCosmeticPreviewRuntime.removeTryOn(key);
            // Swap the before-state's basket items for the target's.
            before.basket().forEach(item->purchaseBasket.remove(item.key()));
            target.basket().forEach(purchaseBasket::put);
            cosmeticTryOns.clear();
            cosmeticTryOns.putAll(target.tryOns());
            fillerLoadout.accessories().keySet().forEach(fillerLoadout::removeAccessory);
            target.fillers().forEach(fillerLoadout::equipAccessory);
            loadedOutfitSelections.clear();
            loadedOutfitSelections.putAll(target.outfitSelections());
            clearObjectSelection();

            // The equipment is checked again after the restore. If it drifted, the history is
            // dropped rather than left pointing at a state that no longer matches.
            if(!target.equipment().equals(WardrobeAccessoryState.capture())){
                accessoryHistory.clear();
                status="Accessories changed while syncing. History was reset.";
                statusError=true;
                return;
            }
            // The history position advances only on full success, so after a failure the same
            // change can be retried.
            accessoryHistory.complete(forward, change);
            WardrobeSounds.select(field_22787);
            status=(forward?"Accessory change redone":"Accessory change undone")+
                    " \u00b7 "+(forward?"Ctrl+Z to undo":"Ctrl+Y to redo");
            statusError=false;
        },field_44944);
    }

    private void activate(Action action, int index, Path source, String value) {
        if (accessoryHistoryBusy || pendingTryOnLoads>0) {
            status="Wait for the accessory change to finish.";
            statusError=false;
            return;
        }
        finishAccessoryEdit();
        // A before-snapshot is taken only when the action can actually run and is one that changes
        // accessories. The closing finishAccessoryEdit records it, or defers it if the action
        // started async work.
        if(!editingLayout&&!coreOperationBusy&&!LocalEquippedCosmeticRuntime.isBusy())
            switch(action){
                case LOAD_OUTFIT,WEAR_OUTFIT,REMOVE_OUTFIT_ACCESSORY,SELECT_VARIANT,CYCLE_CARD_VARIANT,
                        SELECT_CARD,REMOVE_CARD_TRY_ON,ITEM_ACTION,SIDE_LEFT,SIDE_RIGHT,BACK_VISIBILITY,
                        ACCESSORY_FIT,UNEQUIP,UNEQUIP_FILLER,REMOVE_TRY_ON ->pendingAccessoryEdit=captureAccessoryEdit();
                default -> {
                }
            }
        activateAction(action,index,source,value);
        finishAccessoryEdit();
    }

}
