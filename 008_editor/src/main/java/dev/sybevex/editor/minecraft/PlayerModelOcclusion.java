/*
 * Hides or marks for skipping the parts of a player model so that animated, morph or EMF geometry
 * can be drawn in their place, and later puts each part's flags back. Two separate scopes are kept
 * per model: a precise scope that hides the skin parts and marks the body and limb trees to be
 * skipped, and a head scope that picks which owner draws the head and records the parts to skip or
 * suppress. Each scope snapshots part flags before changing them, so the restore paths can write
 * the originals back. Render hooks then ask shouldSkipDraw, shouldSkipPreciseDraw and
 * shouldSuppressSubtree for each part. Reflective lookups into EMF part classes are resolved once
 * per class and cached, and any failure gives an empty result.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticAppearance;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.core.MorphAppearanceContract;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_591;
import net.minecraft.class_630;

public final class PlayerModelOcclusion {
    /**
     * Models registered by registerPrimaryModel; only these receive precise geometry. The value is
     * always TRUE, and the weak keys let discarded models drop out.
     */
    private static final Map<class_591<?>, Boolean> PRIMARY_MODELS =
            new WeakHashMap<>();
    /**
     * Flag snapshot for each model whose precise geometry is currently applied;
     * restorePreciseGeometry removes the entry and writes the flags back.
     */
    private static final Map<class_591<?>, PreciseState> PRECISE_STATES =
            new WeakHashMap<>();
    /**
     * Parts marked by the precise scope. Only key membership is read, by shouldSkipPreciseDraw.
     */
    private static final Map<class_630, Boolean> PRECISE_SKIP_DRAW =
            new WeakHashMap<>();
    /**
     * Current head owner and its recorded parts for each model; a model with no entry reports
     * HeadOwner.NONE.
     */
    private static final Map<class_591<?>, HeadState> HEAD_STATES =
            new WeakHashMap<>();
    /**
     * Parts whose own draw is skipped under the current head owner.
     */
    private static final Map<class_630, Boolean> HEAD_SKIP_DRAW =
            new WeakHashMap<>();
    /**
     * Parts whose whole subtree is suppressed under the current head owner, as reported by
     * shouldSuppressSubtree.
     */
    private static final Map<class_630, Boolean> HEAD_SUPPRESS_SUBTREE =
            new WeakHashMap<>();
    /**
     * Links the head part and the outer head part back to their model, so that
     * prepareEmfHeadRender, which is given only a part, can find the head state. The model is held
     * weakly because a strong value in a WeakHashMap would keep the model, and through it the key
     * part, alive.
     */
    private static final Map<class_630, WeakReference<class_591<?>>>
            HEAD_ROOT_MODELS = new WeakHashMap<>();
    /**
     * Reflection caches keyed by runtime class. A failed lookup is cached as a record with null
     * members, so resolution is not retried and reads return empty results.
     */
    private static final Map<Class<?>, EmfPartFields> EMF_PART_FIELDS =
            new ConcurrentHashMap<>();
    private static final Map<Class<?>, EmfChildrenMethod>
            EMF_CHILDREN_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, EmfVariantField> EMF_VARIANT_FIELDS =
            new ConcurrentHashMap<>();
    private static final Map<Class<?>, EmfVariantChildrenMethod>
            EMF_VARIANT_CHILDREN_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, EmfVariantSetter>
            EMF_VARIANT_SETTERS = new ConcurrentHashMap<>();

    /**
     * Which source draws the head. NONE means no head state is recorded, and installHeadOwnership
     * rejects it.
     */
    public enum HeadOwner {
        NONE,
        VANILLA,
        WHEEL_BASE,
        EMF,
        SYBEVEX_MORPH
    }

    private PlayerModelOcclusion() {
    }

    /**
     * Adds a model to the primary set. Without this, replaceWithPreciseGeometry only restores and
     * returns, and the public prepareWheelHeadRender does nothing. A null model throws.
     */
    public static void registerPrimaryModel(class_591<?> model) {
        PRIMARY_MODELS.put(Objects.requireNonNull(model, "model"), Boolean.TRUE);
    }

    /**
     * The snapshot is removed before anything is restored, so a second call, or a call for a model
     * never replaced, is a no-op.
     */
    public static void restorePreciseGeometry(class_591<?> model) {
        PreciseState state = PRECISE_STATES.remove(
                Objects.requireNonNull(model, "model"));

        if (state == null) {
            return;
        }

        // The snapshot covers all twelve skin parts, including the head pair, so both the hidden
        // limbs and a head draw-skip set during replacement are undone.
        for (PartDrawState drawState : state.drawStates()) {
            drawState.part().field_3665 = drawState.visible();
            drawState.part().field_38456 = drawState.skipDraw();
        }

        state.lockedParts().forEach(PartTransformState::restore);
        // Only the parts this model's snapshot recorded are unmarked.
        state.skipDrawParts().forEach(PRECISE_SKIP_DRAW::remove);
    }

    /**
     * Gathers every model with a precise or a head scope, so both scopes are cleared even for
     * models that hold only one of them.
     */
    public static void restoreAllPreciseGeometry() {
        java.util.List<class_591<?>> models = new java.util.ArrayList<>(
                PRECISE_STATES.keySet());

        // The contains check keeps a model that has both scopes from being restored twice.
        for (class_591<?> model : HEAD_STATES.keySet()) {
            if (!models.contains(model)) {
                models.add(model);
            }
        }

        // Iterates over a copy because restoreRenderGeometry removes entries from both maps during
        // the loop.
        java.util.List.copyOf(models).forEach(PlayerModelOcclusion::restoreRenderGeometry);
    }

    /**
     * Undoes both scopes: precise flags first, then head ownership.
     */
    public static void restoreRenderGeometry(class_591<?> model) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        restorePreciseGeometry(checkedModel);
        clearHeadOwnership(checkedModel);
    }

    /**
     * Keeps the head tree drawing when the current head owner or a deferred EMF fallback needs it,
     * based on the live EMF override setting.
     */
    public static void replaceWithPreciseGeometry(class_591<?> model) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        replaceWithPreciseGeometry(
                checkedModel,
                preservesEmfHeadTree(
                        checkedModel,
                        LocalClientSettingsRuntime.emfOverrideEnabled()
                )
        );
    }

    static void replaceWithPreciseGeometry(
            class_591<?> model,
            boolean preserveHeadFallback
    ) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        // Restoring first makes the snapshot taken below hold the original flags rather than flags
        // already changed by an earlier call. A repeated call would otherwise record hidden parts
        // as their original state.
        restorePreciseGeometry(checkedModel);

        // An unregistered model is left fully restored with no precise scope.
        if (!PRIMARY_MODELS.containsKey(checkedModel)) {
            return;
        }

        java.util.List<class_630> parts = skinParts(checkedModel);
        java.util.List<PartTransformState> lockedParts = java.util.List.of();
        // The head pair is marked for skipping only when the head tree is not preserved. Either
        // way, the body and limb trees are always marked.
        java.util.List<class_630> skipDrawParts = preciseSkipDrawParts(
                checkedModel,
                !preserveHeadFallback
        );
        // Draw states are captured here, before the loop below changes any flag.
        PRECISE_STATES.put(
                checkedModel,
                new PreciseState(
                        parts.stream().map(PartDrawState::new).toList(),
                        lockedParts,
                        skipDrawParts
                )
        );
        skipDrawParts.forEach(skipPart -> PRECISE_SKIP_DRAW.put(skipPart, Boolean.TRUE));

        // Every skin part other than the head pair is hidden. The head pair stays visible and,
        // unless preserved, only has its own draw skipped, so that state can still decide about
        // its subtree.
        for (class_630 part : parts) {
            if (part == checkedModel.field_3398 || part == checkedModel.field_3394) {
                if (!preserveHeadFallback) {
                    part.field_38456 = true;
                }
                continue;
            }
            part.field_3665 = false;
        }
    }

    public static boolean shouldSkipPreciseDraw(class_630 part) {
        class_630 checkedPart = Objects.requireNonNull(part, "part");
        return PRECISE_SKIP_DRAW.containsKey(checkedPart);
    }

    /**
     * True when either the precise scope or the head scope marks the part.
     */
    public static boolean shouldSkipDraw(class_630 part) {
        class_630 checkedPart = Objects.requireNonNull(part, "part");
        return shouldSkipPreciseDraw(checkedPart)
                || HEAD_SKIP_DRAW.containsKey(checkedPart);
    }

    public static boolean shouldSuppressSubtree(class_630 part) {
        return HEAD_SUPPRESS_SUBTREE.containsKey(Objects.requireNonNull(part, "part"));
    }

    public static void prepareEmfHeadRender(class_630 part) {
        prepareEmfHeadRender(
                part,
                LocalClientSettingsRuntime.emfOverrideEnabled()
        );
    }

    /**
     * Resolves the model from the part's back-link. If that model was collected, the stale entry
     * is dropped and nothing else happens; a part with no link returns with no effect.
     */
    static void prepareEmfHeadRender(
            class_630 part,
            boolean emfOverrideEnabled
    ) {
        class_591<?> model = model(HEAD_ROOT_MODELS.get(part));
        if (model == null) {
            if (HEAD_ROOT_MODELS.containsKey(part)) {
                HEAD_ROOT_MODELS.remove(part);
            }
            return;
        }

        // A WHEEL_BASE owner always takes the wheel head setup, whatever the EMF setting.
        HeadOwner owner = headOwner(model);
        if (owner == HeadOwner.WHEEL_BASE) {
            prepareWheelHeadRender(model);
            return;
        }

        // With the override off, a vanilla head has its EMF variant reset to the vanilla state
        // while keeping its visibility.
        if (!emfOverrideEnabled && owner == HeadOwner.VANILLA) {
            restoreEmfVanillaHead(model);
            return;
        }

        // Whether the head now has a named or EMF replacement child. This can change after
        // ownership was first installed.
        boolean replacementActive = hasReplacementHead(model);
        if (owner == HeadOwner.EMF) {
            // An EMF owner installed while no replacement was active recorded no skip parts. Once
            // a replacement appears and the head is not yet marked, ownership is reinstalled so
            // the head pair is skipped.
            if (replacementActive && !HEAD_SKIP_DRAW.containsKey(model.field_3398)) {
                clearHeadOwnership(model);
                installHeadOwnership(model, HeadOwner.EMF);
            }
            return;
        }

        // A vanilla owner whose replacement has become active is promoted to EMF. This is how a
        // deferred EMF fallback takes effect.
        if (owner == HeadOwner.VANILLA && replacementActive) {
            clearHeadOwnership(model);
            installHeadOwnership(model, HeadOwner.EMF);
        }
    }

    /**
     * All four checks must hold: a wheel preview, the PRECISE rig profile, an emote pose, and a
     * registered animation.
     */
    static boolean isPreciseWheelPreview(PlayerRenderState state) {
        return PreviewGroundingRuntime.isWheelPreview(state)
                && PlayerAnimationRenderRegistry.findRigProfile(state)
                == EmoteRigProfile.PRECISE
                && PlayerAnimationRenderRegistry.hasEmotePose(state)
                && PlayerAnimationRenderRegistry.find(state) != null;
    }

    /**
     * During a precise wheel preview, the precise skin never includes the head.
     */
    public static boolean preciseSkinIncludesHead(
            class_591<?> model,
            PlayerRenderState state,
            CosmeticAppearance appearance
    ) {
        return !isPreciseWheelPreview(state)
                && preciseSkinIncludesHead(model, appearance);
    }

    /**
     * Ownership is set first; because the precise wheel check already holds, applyHeadOwnership
     * installs WHEEL_BASE. The replacement then preserves the head tree for that owner, and the
     * final step forces the head itself back into view.
     */
    public static void prepareWheelHeadRender(
            class_591<?> model,
            PlayerRenderState state
    ) {
        if (!isPreciseWheelPreview(state)
                || !PRIMARY_MODELS.containsKey(model)) {
            return;
        }

        if (headOwner(model) != HeadOwner.WHEEL_BASE) {
            applyHeadOwnership(model, state, CosmeticAppearance.empty());
        }

        replaceWithPreciseGeometry(model);
        prepareWheelHeadRender(model);
    }

    /**
     * Expects a head state for the model. Both callers reach it only when the owner is WHEEL_BASE.
     * The EMF variant is reset, the head is made visible and drawn, and every other recorded part,
     * including the outer head, is hidden.
     */
    private static void prepareWheelHeadRender(class_591<?> model) {
        restoreEmfVanillaHead(model);
        model.field_3398.field_3665 = true;
        model.field_3398.field_38456 = false;
        HEAD_STATES.get(model).suppressedParts()
                .forEach(part -> part.field_3665 = false);
    }

    public static boolean preciseSkinIncludesHead(class_591<?> model) {
        return preciseSkinIncludesHead(model, CosmeticAppearance.empty());
    }

    /**
     * Decides by owner. For NONE, the precise skin includes the head when the appearance has a
     * complete morph head, or the override is off, or no replacement is known; for example,
     * override on, a known replacement and an incomplete head give false. VANILLA includes it
     * unless a deferred EMF fallback applies. WHEEL_BASE and EMF never include it, and
     * SYBEVEX_MORPH always does.
     */
    public static boolean preciseSkinIncludesHead(
            class_591<?> model,
            CosmeticAppearance appearance
    ) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        return switch (headOwner(checkedModel)) {
            case NONE -> MorphAppearanceContract.isComplete(
                    Objects.requireNonNull(appearance, "appearance"),
                    "head"
            ) || !LocalClientSettingsRuntime.emfOverrideEnabled()
                    || !hasKnownReplacementHead(checkedModel);
            case VANILLA -> !preservesDeferredEmfFallback(
                    checkedModel,
                    LocalClientSettingsRuntime.emfOverrideEnabled()
            );
            case WHEEL_BASE, EMF -> false;
            case SYBEVEX_MORPH -> true;
        };
    }

    /**
     * Only the currently active replacement counts; inactive EMF variants are ignored here.
     */
    public static boolean hasReplacementHead(class_591<?> model) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        return findReplacementHead(checkedModel.field_3398) != null;
    }

    /**
     * True when a replacement is active now, or when any known EMF variant of the head holds one.
     */
    static boolean hasKnownReplacementHead(class_591<?> model) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        return hasReplacementHead(checkedModel)
                || hasKnownEmfReplacementHead(checkedModel.field_3398);
    }

    /**
     * Reads the head's variant map, then each non-null variant's children map, through cached
     * reflection. The first child whose role is head returns true. A type without these members
     * gives empty maps and so false.
     */
    static boolean hasKnownEmfReplacementHead(Object head) {
        Object checkedHead = Objects.requireNonNull(head, "head");
        Map<?, ?> variants = EMF_VARIANT_FIELDS.computeIfAbsent(
                checkedHead.getClass(),
                EmfVariantField::resolve
        ).read(checkedHead);
        for (Object state : variants.values()) {
            if (state == null) {
                continue;
            }
            Map<?, ?> children = EMF_VARIANT_CHILDREN_METHODS.computeIfAbsent(
                    state.getClass(),
                    EmfVariantChildrenMethod::resolve
            ).read(state);
            for (Object child : children.values()) {
                if (isEmfReplacementHead(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static HeadOwner applyHeadOwnership(
            class_591<?> model,
            PlayerRenderState state,
            CosmeticAppearance appearance
    ) {
        return applyHeadOwnership(
                model,
                state,
                appearance,
                LocalClientSettingsRuntime.emfOverrideEnabled()
        );
    }

    /**
     * Existing ownership is cleared first, so earlier marks and draw snapshots are reverted before
     * the new owner is chosen. Without an emote pose or a registered animation, the model is left
     * with no owner and NONE is returned.
     */
    static HeadOwner applyHeadOwnership(
            class_591<?> model,
            PlayerRenderState state,
            CosmeticAppearance appearance,
            boolean emfOverrideEnabled
    ) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        PlayerRenderState checkedState = Objects.requireNonNull(state, "state");
        CosmeticAppearance checkedAppearance = Objects.requireNonNull(appearance, "appearance");
        clearHeadOwnership(checkedModel);

        if (!PlayerAnimationRenderRegistry.hasEmotePose(checkedState)
                || PlayerAnimationRenderRegistry.find(checkedState) == null) {
            return HeadOwner.NONE;
        }

        HeadOwner owner;
        // Priority is wheel preview, then a complete morph head, then EMF, then vanilla. For
        // example, a complete morph head with EMF available still yields SYBEVEX_MORPH.
        if (isPreciseWheelPreview(checkedState)) {
            owner = HeadOwner.WHEEL_BASE;
        } else if (MorphAppearanceContract.isComplete(checkedAppearance, "head")) {
            owner = HeadOwner.SYBEVEX_MORPH;
        } else if (shouldUseEmfHead(
                emfOverrideEnabled,
                hasReplacementHead(checkedModel),
                hasKnownReplacementHead(checkedModel)
        )) {
            owner = HeadOwner.EMF;
        } else {
            owner = HeadOwner.VANILLA;
        }
        // A vanilla owner with the override off also has its EMF variant put back to the vanilla
        // state.
        if (owner == HeadOwner.VANILLA && !emfOverrideEnabled) {
            restoreEmfVanillaHead(checkedModel);
        }

        installHeadOwnership(checkedModel, owner);
        return owner;
    }

    /**
     * EMF is used only when the override is on and a replacement is either active or known; for
     * example, (true, false, true) gives true and (false, true, true) gives false.
     */
    static boolean shouldUseEmfHead(
            boolean overrideEnabled,
            boolean replacementActive,
            boolean replacementKnown
    ) {
        return overrideEnabled && (replacementActive || replacementKnown);
    }

    static boolean preservesEmfHeadTree(
            class_591<?> model,
            boolean emfOverrideEnabled
    ) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        // Only the owner and the deferred fallback are checked, so a model with owner NONE is not
        // preserved.
        return headOwner(checkedModel) == HeadOwner.WHEEL_BASE
                || headOwner(checkedModel) == HeadOwner.EMF
                || preservesDeferredEmfFallback(checkedModel, emfOverrideEnabled);
    }

    static boolean preservesDeferredEmfFallback(
            class_591<?> model,
            boolean emfOverrideEnabled
    ) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        return preservesDeferredEmfFallback(
                headOwner(checkedModel),
                emfOverrideEnabled,
                hasReplacementHead(checkedModel),
                hasKnownReplacementHead(checkedModel)
        );
    }

    /**
     * Covers a vanilla owner, with the override on, whose head has a replacement in some variant
     * but none active now. The head tree is kept so prepareEmfHeadRender can promote it once the
     * replacement activates. For example, (VANILLA, true, false, true) gives true, and the same
     * with an active replacement gives false.
     */
    static boolean preservesDeferredEmfFallback(
            HeadOwner owner,
            boolean emfOverrideEnabled,
            boolean replacementActive,
            boolean replacementKnown
    ) {
        return owner == HeadOwner.VANILLA
                && emfOverrideEnabled
                && !replacementActive
                && replacementKnown;
    }

    public static HeadOwner headOwner(class_591<?> model) {
        HeadState state = HEAD_STATES.get(Objects.requireNonNull(model, "model"));
        return state == null ? HeadOwner.NONE : state.owner();
    }

    /**
     * Returns the live state, or null when no owner is set. Its lists are unmodifiable copies made
     * at install.
     */
    static HeadState saveHeadScope(class_591<?> model) {
        return HEAD_STATES.get(model);
    }

    /**
     * Clears the current owner, then re-registers the saved marks and back-links without taking a
     * new snapshot. The saved draw states therefore still hold the flags from the first install. A
     * null state leaves the model with no owner.
     */
    static void restoreHeadScope(class_591<?> model, HeadState state) {
        clearHeadOwnership(model);
        if (state == null) {
            return;
        }

        HEAD_STATES.put(model, state);
        state.skipDrawParts().forEach(part -> HEAD_SKIP_DRAW.put(part, Boolean.TRUE));
        state.suppressedParts()
                .forEach(part -> HEAD_SUPPRESS_SUBTREE.put(part, Boolean.TRUE));
        HEAD_ROOT_MODELS.put(model.field_3398, new WeakReference<>(model));
        HEAD_ROOT_MODELS.put(model.field_3394, new WeakReference<>(model));
    }

    /**
     * Builds the parts to skip or suppress for the owner, records them with a draw snapshot, and
     * links the head pair back to the model. Callers clear any earlier ownership first, so no
     * marks are left over.
     */
    private static void installHeadOwnership(
            class_591<?> model,
            HeadOwner owner
    ) {
        java.util.List<class_630> skipDrawParts = new java.util.ArrayList<>();
        java.util.List<class_630> suppressedParts = new java.util.ArrayList<>();
        java.util.List<PartTransformState> lockedParts = java.util.List.of();
        java.util.List<PartDrawState> drawStates = java.util.List.of();

        switch (owner) {
            case NONE -> throw new IllegalArgumentException(
                    "Cannot install no head owner"
            );
            // Suppresses only the named children that method_41919 reports as present: head,
            // player_face and headwear under the head, and headwear under the outer head.
            case VANILLA -> {
                addNamedChild(suppressedParts, model.field_3398, "head");
                addNamedChild(suppressedParts, model.field_3398, "player_face");
                addNamedChild(suppressedParts, model.field_3398, "headwear");
                addNamedChild(suppressedParts, model.field_3394, "headwear");
            }
            case WHEEL_BASE -> {
                drawStates = new java.util.ArrayList<>();
                // The method reference adapts what method_32088 returns into an Iterable for the
                // loop. Each yielded part has its flags captured, and all except the head part
                // itself are suppressed.
                for (class_630 part : (Iterable<class_630>) model.field_3398.method_32088()::iterator) {
                    drawStates.add(new PartDrawState(part));
                    if (part != model.field_3398) {
                        suppressedParts.add(part);
                    }
                }
                // The outer head is captured and suppressed once, unless it was already among the
                // yielded parts.
                if (!suppressedParts.contains(model.field_3394)) {
                    drawStates.add(new PartDrawState(model.field_3394));
                    suppressedParts.add(model.field_3394);
                }
                restoreEmfVanillaHead(model);
            }
            case EMF -> {
                // Both head parts are skipped only while a replacement is active. Otherwise
                // nothing is marked until prepareEmfHeadRender reinstalls ownership.
                if (hasReplacementHead(model)) {
                    skipDrawParts.add(model.field_3398);
                    skipDrawParts.add(model.field_3394);
                }
            }
            case SYBEVEX_MORPH -> {
                suppressedParts.add(model.field_3398);
                suppressedParts.add(model.field_3394);
            }
        }

        // Global marks are added only after the lists are complete, and the state stores
        // unmodifiable copies of those lists.
        skipDrawParts.forEach(skipPart -> HEAD_SKIP_DRAW.put(skipPart, Boolean.TRUE));
        suppressedParts.forEach(suppressedPart ->
                HEAD_SUPPRESS_SUBTREE.put(suppressedPart, Boolean.TRUE));
        HEAD_STATES.put(
                model,
                new HeadState(
                        owner,
                        java.util.List.copyOf(skipDrawParts),
                        java.util.List.copyOf(suppressedParts),
                        lockedParts,
                        java.util.List.copyOf(drawStates)
                )
        );
        HEAD_ROOT_MODELS.put(model.field_3398, new WeakReference<>(model));
        HEAD_ROOT_MODELS.put(model.field_3394, new WeakReference<>(model));
    }

    private static void clearHeadOwnership(class_591<?> model) {
        // Back-links are removed even when no state exists, so a stale link to this model does not
        // remain.
        removeHeadRoot(model.field_3398, model);
        removeHeadRoot(model.field_3394, model);
        HeadState state = HEAD_STATES.remove(model);
        if (state == null) {
            return;
        }

        state.skipDrawParts().forEach(HEAD_SKIP_DRAW::remove);
        state.suppressedParts().forEach(HEAD_SUPPRESS_SUBTREE::remove);
        state.lockedParts().forEach(PartTransformState::restore);
        // Writes back the visibility and skip flags captured at install. Only WHEEL_BASE records
        // any.
        for (PartDrawState drawState : state.drawStates()) {
            drawState.part().field_3665 = drawState.visible();
            drawState.part().field_38456 = drawState.skipDraw();
        }
    }

    /**
     * Removes the link only if it still points to this model. A part that has since been linked to
     * a different model keeps that link.
     */
    private static void removeHeadRoot(class_630 part, class_591<?> model) {
        WeakReference<class_591<?>> reference = HEAD_ROOT_MODELS.get(part);
        if (reference == null || reference.get() != model) {
            return;
        }
        HEAD_ROOT_MODELS.remove(part);
    }

    private static class_591<?> model(
            WeakReference<class_591<?>> reference
    ) {
        return reference == null ? null : reference.get();
    }

    // EMF part ids may carry a '#' suffix; the role is the part before it.
    private static String canonicalEmfRole(String role) {
        // A null id gives an empty role, which never matches. For example, "head#2" becomes
        // "head", and "head" with no '#' is returned as it is.
        if (role == null) {
            return "";
        }

        int suffix = role.indexOf('#');
        return suffix < 0 ? role : role.substring(0, suffix);
    }

    /**
     * Hides each of the twelve skin parts whose part and layer the appearance occludes. Parts are
     * only ever hidden here, never shown, so visibility must already be reset before this is
     * called.
     */
    public static void apply(
            class_591<?> model,
            CosmeticAppearance appearance
    ) {
        class_591<?> checkedModel = Objects.requireNonNull(model, "model");
        CosmeticAppearance checkedAppearance = Objects.requireNonNull(appearance, "appearance");

        set(
                checkedModel.field_3398,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.HEAD,
                CosmeticAppearance.PlayerLayer.BASE
        );
        set(
                checkedModel.field_3394,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.HEAD,
                CosmeticAppearance.PlayerLayer.OUTER
        );
        set(
                checkedModel.field_3391,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.BODY,
                CosmeticAppearance.PlayerLayer.BASE
        );
        set(
                checkedModel.field_3483,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.BODY,
                CosmeticAppearance.PlayerLayer.OUTER
        );
        set(
                checkedModel.field_27433,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.LEFT_ARM,
                CosmeticAppearance.PlayerLayer.BASE
        );
        set(
                checkedModel.field_3484,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.LEFT_ARM,
                CosmeticAppearance.PlayerLayer.OUTER
        );
        set(
                checkedModel.field_3401,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.RIGHT_ARM,
                CosmeticAppearance.PlayerLayer.BASE
        );
        set(
                checkedModel.field_3486,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.RIGHT_ARM,
                CosmeticAppearance.PlayerLayer.OUTER
        );
        set(
                checkedModel.field_3397,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.LEFT_LEG,
                CosmeticAppearance.PlayerLayer.BASE
        );
        set(
                checkedModel.field_3482,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.LEFT_LEG,
                CosmeticAppearance.PlayerLayer.OUTER
        );
        set(
                checkedModel.field_3392,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.RIGHT_LEG,
                CosmeticAppearance.PlayerLayer.BASE
        );
        set(
                checkedModel.field_3479,
                checkedAppearance,
                CosmeticAppearance.PlayerPart.RIGHT_LEG,
                CosmeticAppearance.PlayerLayer.OUTER
        );
    }

    private static void set(
            class_630 part,
            CosmeticAppearance appearance,
            CosmeticAppearance.PlayerPart playerPart,
            CosmeticAppearance.PlayerLayer layer
    ) {
        // Parts that are not occluded keep whatever visibility they already had.
        if (appearance.occludes(playerPart, layer)) {
            part.field_3665 = false;
        }
    }

    /**
     * The twelve skin parts, in base and outer pairs, in the same order apply uses.
     */
    private static java.util.List<class_630> skinParts(
            class_591<?> model
    ) {
        return java.util.List.of(
                model.field_3398,
                model.field_3394,
                model.field_3391,
                model.field_3483,
                model.field_27433,
                model.field_3484,
                model.field_3401,
                model.field_3486,
                model.field_3397,
                model.field_3482,
                model.field_3392,
                model.field_3479
        );
    }

    /**
     * Optionally starts with the head pair, then adds every part yielded by method_32088 for the
     * ten body and limb roots. Duplicates are dropped while keeping first-seen order, and the list
     * returned is unmodifiable.
     */
    private static java.util.List<class_630> preciseSkipDrawParts(
            class_591<?> model,
            boolean includeHead
    ) {
        java.util.List<class_630> parts = new java.util.ArrayList<>();

        if (includeHead) {
            parts.add(model.field_3398);
            parts.add(model.field_3394);
        }

        for (class_630 root : java.util.List.of(
                model.field_3391,
                model.field_3483,
                model.field_27433,
                model.field_3484,
                model.field_3401,
                model.field_3486,
                model.field_3397,
                model.field_3482,
                model.field_3392,
                model.field_3479
        )) {
            root.method_32088().forEach(part -> {
                if (!parts.contains(part)) {
                    parts.add(part);
                }
            });
        }

        return java.util.List.copyOf(parts);
    }

    /**
     * A child named "head", as reported by method_41919, is preferred. Otherwise the first EMF
     * custom child whose role is head is used, but only if it is a class_630; anything else gives
     * null.
     */
    static class_630 findReplacementHead(class_630 head) {
        class_630 checkedHead = Objects.requireNonNull(head, "head");

        if (checkedHead.method_41919("head")) {
            return checkedHead.method_32086("head");
        }

        Object replacement = findEmfReplacementHead(checkedHead);
        return replacement instanceof class_630 part ? part : null;
    }

    static boolean hasEmfReplacementHead(Object head) {
        return findEmfReplacementHead(Objects.requireNonNull(head, "head")) != null;
    }

    /**
     * Returns the first matching child, in the order the reflective call supplied them.
     */
    private static Object findEmfReplacementHead(Object head) {
        for (Object child : emfCustomChildren(head)) {
            if (isEmfReplacementHead(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Invokes setVariantStateTo(0) through a cached lookup. Returns false when the method is
     * absent or the call throws, and true once the call completes.
     */
    static boolean restoreEmfVanillaState(Object part) {
        Object checkedPart = Objects.requireNonNull(part, "part");
        return EMF_VARIANT_SETTERS.computeIfAbsent(
                checkedPart.getClass(),
                EmfVariantSetter::resolve
        ).setVanilla(checkedPart);
    }

    /**
     * A variant change may alter visibility, so the flags of both head parts are saved before the
     * reset and written back after it.
     */
    private static void restoreEmfVanillaHead(class_591<?> model) {
        boolean headVisible = model.field_3398.field_3665;
        boolean hatVisible = model.field_3394.field_3665;
        restoreEmfVanillaState(model.field_3398);
        restoreEmfVanillaState(model.field_3394);
        model.field_3398.field_3665 = headVisible;
        model.field_3394.field_3665 = hatVisible;
    }

    /**
     * Compares the part id's role with the '#' suffix stripped, so any suffixed head id matches.
     */
    private static boolean isEmfReplacementHead(Object child) {
        return "head".equals(canonicalEmfRole(emfPartId(child)));
    }

    /**
     * A null child, a missing id field, or a non-String id all give null.
     */
    private static String emfPartId(Object child) {
        if (child == null) {
            return null;
        }

        EmfPartFields fields = EMF_PART_FIELDS.computeIfAbsent(
                child.getClass(),
                EmfPartFields::resolve
        );
        return fields.read(fields.id(), child);
    }

    /**
     * Types without a public getAllEMFCustomChildren method, or whose result is not an array, give
     * an empty list.
     */
    private static java.util.List<Object> emfCustomChildren(Object part) {
        return EMF_CHILDREN_METHODS.computeIfAbsent(
                part.getClass(),
                EmfChildrenMethod::resolve
        ).read(part);
    }

    /**
     * Calls method_41923 on each replacement head part and registers it as authoritative with the
     * transform registry. When no replacement exists, nothing is done and an empty list is
     * returned.
     */
    static java.util.List<class_630> lockReplacementHeadParts(
            class_630 head,
            class_630 hat
    ) {
        java.util.List<class_630> parts = replacementHeadParts(head, hat);

        for (class_630 part : parts) {
            part.method_41923();
            PlayerPartTransformRegistry.captureAuthoritative(part);
        }

        return parts;
    }

    /**
     * Order is the replacement, the hat, the hat's headwear, then the head's headwear, with
     * duplicates skipped. The hat must be non-null only when a replacement is found.
     */
    private static java.util.List<class_630> replacementHeadParts(
            class_630 head,
            class_630 hat
    ) {
        class_630 replacement = findReplacementHead(head);
        if (replacement == null) {
            return java.util.List.of();
        }

        java.util.List<class_630> parts = new java.util.ArrayList<>();
        parts.add(replacement);
        parts.add(Objects.requireNonNull(hat, "hat"));
        addNamedChild(parts, hat, "headwear");
        addNamedChild(parts, head, "headwear");
        return java.util.List.copyOf(parts);
    }

    private static void addNamedChild(
            java.util.List<class_630> parts,
            class_630 parent,
            String name
    ) {
        // A missing child is skipped rather than treated as an error.
        if (!parent.method_41919(name)) {
            return;
        }

        class_630 child = parent.method_32086(name);
        if (!parts.contains(child)) {
            parts.add(child);
        }
    }

    /**
     * Visibility and skip flags of one part, captured at construction and written back verbatim on
     * restore.
     */
    private record PartDrawState(
            class_630 part,
            boolean visible,
            boolean skipDraw
    ) {
        private PartDrawState(class_630 part) {
            this(part, part.field_3665, part.field_38456);
        }
    }

    /**
     * On restore, the registry's authoritative entry is cleared before the captured pose is
     * reapplied.
     */
    private record PartTransformState(class_630 part, NativeModelPose pose) {
        private PartTransformState(class_630 part) {
            this(part, NativeModelPose.capture(part));
        }

        private void restore() {
            PlayerPartTransformRegistry.clearAuthoritative(part);
            pose.restore(part);
        }
    }

    /**
     * Package-visible so callers can save and restore a head scope through saveHeadScope and
     * restoreHeadScope.
     */
    record HeadState(
            HeadOwner owner,
            java.util.List<class_630> skipDrawParts,
            java.util.List<class_630> suppressedParts,
            java.util.List<PartTransformState> lockedParts,
            java.util.List<PartDrawState> drawStates
    ) {
    }

    private record EmfPartFields(Field attachment, Field id) {
        /**
         * Looks up public fields only. If either field is missing, both are stored as null.
         */
        private static EmfPartFields resolve(Class<?> type) {
            try {
                return new EmfPartFields(
                        type.getField("partToBeAttached"),
                        type.getField("id")
                );
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return new EmfPartFields(null, null);
            }
        }

        private String read(Field field, Object target) {
            if (field == null) {
                return null;
            }
            try {
                Object value = field.get(target);
                return value instanceof String text ? text : null;
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return null;
            }
        }
    }

    /**
     * Caches the public no-argument getAllEMFCustomChildren method, or null when it is absent.
     */
    private record EmfChildrenMethod(Method method) {
        private static EmfChildrenMethod resolve(Class<?> type) {
            try {
                return new EmfChildrenMethod(type.getMethod("getAllEMFCustomChildren"));
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return new EmfChildrenMethod(null);
            }
        }

        private java.util.List<Object> read(Object target) {
            if (method == null) {
                return java.util.List.of();
            }
            try {
                Object value = method.invoke(target);
                return value instanceof Object[] parts ? java.util.List.of(parts) : java.util.List.of();
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return java.util.List.of();
            }
        }
    }

    /**
     * Reads the public allKnownStateVariants field. Anything that is not a Map reads as an empty
     * map.
     */
    private record EmfVariantField(Field field) {
        private static EmfVariantField resolve(Class<?> type) {
            try {
                return new EmfVariantField(type.getField("allKnownStateVariants"));
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return new EmfVariantField(null);
            }
        }

        private Map<?, ?> read(Object target) {
            if (field == null) {
                return Map.of();
            }
            try {
                Object value = field.get(target);
                return value instanceof Map<?, ?> variants ? variants : Map.of();
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return Map.of();
            }
        }
    }

    /**
     * Invokes the public variantChildren method. A missing method, a failed call, or a non-Map
     * result gives an empty map.
     */
    private record EmfVariantChildrenMethod(Method method) {
        private static EmfVariantChildrenMethod resolve(Class<?> type) {
            try {
                return new EmfVariantChildrenMethod(type.getMethod("variantChildren"));
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return new EmfVariantChildrenMethod(null);
            }
        }

        private Map<?, ?> read(Object target) {
            if (method == null) {
                return Map.of();
            }
            try {
                Object value = method.invoke(target);
                return value instanceof Map<?, ?> children ? children : Map.of();
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return Map.of();
            }
        }
    }

    private record EmfVariantSetter(Method method) {
        private static EmfVariantSetter resolve(Class<?> type) {
            try {
                return new EmfVariantSetter(type.getMethod("setVariantStateTo", int.class));
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return new EmfVariantSetter(null);
            }
        }

        private boolean setVanilla(Object target) {
            if (method == null) {
                return false;
            }
            try {
                method.invoke(target, 0);
                return true;
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return false;
            }
        }
    }

    /**
     * Precise-scope record: the draw flags of all twelve skin parts, the transforms to restore,
     * and the parts marked in PRECISE_SKIP_DRAW.
     */
    private record PreciseState(
            java.util.List<PartDrawState> drawStates,
            java.util.List<PartTransformState> lockedParts,
            java.util.List<class_630> skipDrawParts
    ) {
    }
}
