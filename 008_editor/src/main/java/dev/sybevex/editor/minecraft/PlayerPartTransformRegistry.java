/*
 * Keeps, per model part, an optional body-parent Transform and an optional stored pose or complete
 * matrix, and applies them to a class_4587 stack when the part is drawn. register and find manage
 * parents in an insertion-ordered map whose weak identity keys are purged through a reference
 * queue once their part is collected, while the captureAuthoritative overloads fill two weakly
 * keyed maps for poses and matrices. One shared lock guards the maps, but suppression counts are
 * per thread and need no lock. translateAndRotate applies the parent, then the stored matrix,
 * stored pose or the part's own method_22703. During that last call it suppresses the part so
 * prependBodyParent and applyAuthoritative skip it if reached again on the same thread.
 * saveForScope and restoreAfterScope snapshot and reinstate one part's entries around a temporary
 * change.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Transform;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Global wearable body-local attachment parents and their authoritative matrices.
 */
public final class PlayerPartTransformRegistry {
    /**
     * Caps BODY_PARENTS in register and AUTHORITATIVE_POSES in the model overload of
     * captureAuthoritative; stored matrices are not counted against it.
     */
    static final int MAXIMUM_REGISTERED_PARTS = 256;
    /**
     * Map and queue accesses in this class happen inside synchronized blocks on this object;
     * monitors are reentrant, so restoreAfterScope can call clear and register while already
     * holding it.
     */
    private static final Object LOCK = new Object();
    /**
     * Receives WeakIdentityPart keys after the garbage collector clears their part;
     * removeStaleParts drains it and deletes those keys from BODY_PARENTS.
     */
    private static final ReferenceQueue<class_630> STALE_PARTS = new ReferenceQueue<>();
    /**
     * Insertion order makes the first key the least recently registered, which is the entry the
     * eviction loop in register drops.
     */
    private static final LinkedHashMap<WeakIdentityPart, Transform> BODY_PARENTS = new LinkedHashMap<>();
    /**
     * Weak keys let a collected part's entries disappear without an explicit clear; a stored pose
     * takes effect only while no matrix is stored for the same part, because applyAuthoritative
     * checks the matrix first.
     */
    private static final WeakHashMap<class_630, NativeModelPose> AUTHORITATIVE_POSES = new WeakHashMap<>();
    // Complete part matrices, stored by value.
    private static final WeakHashMap<class_630, Matrix4f> AUTHORITATIVE_MATRICES = new WeakHashMap<>();
    /**
     * Per-thread nesting count of suppressions for each part, compared by identity; the thread's
     * map is discarded as soon as it becomes empty.
     */
    private static final ThreadLocal<IdentityHashMap<class_630, Integer>> SUPPRESSED_PARTS =
            new ThreadLocal<>();

    private PlayerPartTransformRegistry() {
    }

    /**
     * Snapshot of one part's three entries, with a component left null when that entry was absent.
     */
    record SavedTransform(Transform parent, NativeModelPose pose, Matrix4f matrix) {
    }

    /**
     * Returns null rather than a record when the part has no parent, pose or matrix, and
     * restoreAfterScope reads null as "store nothing"; all three reads happen under one lock hold,
     * so they describe a single moment.
     */
    static SavedTransform saveForScope(class_630 part) {
        synchronized (LOCK) {
            Transform parent = BODY_PARENTS.get(WeakIdentityPart.lookup(part));
            NativeModelPose pose = AUTHORITATIVE_POSES.get(part);
            Matrix4f matrix = AUTHORITATIVE_MATRICES.get(part);
            return parent == null && pose == null && matrix == null
                    ? null : new SavedTransform(parent, pose, matrix);
        }
    }

    /**
     * Clearing first drops anything added during the scope, even when the snapshot is null; the
     * parent goes back through register, so it becomes the newest entry and can push out the
     * oldest one if the budget is exceeded.
     */
    static void restoreAfterScope(class_630 part, SavedTransform state) {
        synchronized (LOCK) {
            clear(part);
            if (state == null) {
                return;
            }
            if (state.parent() != null) {
                register(part, state.parent());
            }
            if (state.pose() != null) {
                AUTHORITATIVE_POSES.put(part, state.pose());
            }
            if (state.matrix() != null) {
                AUTHORITATIVE_MATRICES.put(part, state.matrix());
            }
        }
    }

    /**
     * Registers a body-node parent and evicts old weak-reference bookkeeping. When the live-part registry
     * exceeds its compile-time budget, the least-recently-registered parent is removed. The queue prevents
     * dead model references from accumulating indefinitely between renders.
     */
    static void register(class_630 part, Transform bodyParent) {
        class_630 checkedPart = Objects.requireNonNull(part, "part");
        Transform checkedParent = Objects.requireNonNull(bodyParent, "bodyParent");
        synchronized (LOCK) {
            // Purging collected parts that are already enqueued keeps them from counting toward
            // the budget checked below.
            removeStaleParts();
            // Re-inserting moves a repeatedly registered part to the newest position.
            BODY_PARENTS.remove(WeakIdentityPart.lookup(checkedPart));
            // The stored key carries the queue so it is enqueued when the part is collected;
            // lookup keys built with a null queue never are.
            BODY_PARENTS.put(new WeakIdentityPart(checkedPart, STALE_PARTS), checkedParent);
            // Example: with 256 parents stored, a new part makes 257, and one pass removes the
            // first, least recently registered entry.
            while (BODY_PARENTS.size() > MAXIMUM_REGISTERED_PARTS) {
                Iterator<WeakIdentityPart> entries = BODY_PARENTS.keySet().iterator();
                entries.next();
                entries.remove();
            }
        }
    }

    /**
     * Removes every registration and authority belonging to one part.
     */
    public static void clear(class_630 part) {
        class_630 checkedPart = Objects.requireNonNull(part, "part");
        synchronized (LOCK) {
            removeStaleParts();
            // The lookup key matches by referent identity, so it finds the entry register made for
            // this same instance.
            BODY_PARENTS.remove(WeakIdentityPart.lookup(checkedPart));
            AUTHORITATIVE_POSES.remove(checkedPart);
            AUTHORITATIVE_MATRICES.remove(checkedPart);
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            BODY_PARENTS.clear();
            AUTHORITATIVE_POSES.clear();
            AUTHORITATIVE_MATRICES.clear();
            // Entries were just removed explicitly; discard queued weak references.
            while (STALE_PARTS.poll() != null) {
            }
        }
        // Only the calling thread's suppression counts are dropped, outside the lock, since the
        // map is thread-local; other threads keep theirs.
        SUPPRESSED_PARTS.remove();
    }

    static void captureAuthoritative(class_572<?> model) {
        class_572<?> checked = Objects.requireNonNull(model, "model");
        synchronized (LOCK) {
            // Replaces the poses of six part fields but leaves any stored matrix for them, which
            // still wins in applyAuthoritative.
            capture(checked.field_3398);
            capture(checked.field_3391);
            capture(checked.field_27433);
            capture(checked.field_3401);
            capture(checked.field_3397);
            capture(checked.field_3392);
            // WeakHashMap iteration does not follow insertion order, so this trims whichever
            // entries the iterator yields first until at most 256 poses remain.
            while (AUTHORITATIVE_POSES.size() > MAXIMUM_REGISTERED_PARTS) {
                Iterator<class_630> entries = AUTHORITATIVE_POSES.keySet().iterator();
                entries.next();
                entries.remove();
            }
        }
    }

    /** Captures one part's native pose, dropping any stored matrix for it. */
    static void captureAuthoritative(class_630 part) {
        class_630 checked = Objects.requireNonNull(part, "part");
        synchronized (LOCK) {
            // The matrix has to go because applyAuthoritative prefers it; otherwise the freshly
            // captured pose would never be applied.
            AUTHORITATIVE_MATRICES.remove(checked);
            capture(checked);
        }
    }

    /** Stores one complete model matrix, replacing any older native translation/rotation pose. */
    static void captureAuthoritative(class_630 part, Matrix4f matrix) {
        class_630 checked = Objects.requireNonNull(part, "part");
        synchronized (LOCK) {
            AUTHORITATIVE_POSES.remove(checked);
            // The caller's matrix is copied, so changing it afterwards does not alter the stored
            // value.
            AUTHORITATIVE_MATRICES.put(checked, new Matrix4f(
                    Objects.requireNonNull(matrix, "matrix")));
        }
    }

    /** Removes any stored pose and matrix for one part. */
    static void clearAuthoritative(class_630 part) {
        class_630 checked = Objects.requireNonNull(part, "part");
        synchronized (LOCK) {
            AUTHORITATIVE_POSES.remove(checked);
            AUTHORITATIVE_MATRICES.remove(checked);
        }
    }

    /** Removes the stored poses of the model's captured parts. */
    static void clearAuthoritative(class_572<?> model) {
        class_572<?> checked = Objects.requireNonNull(model, "model");
        synchronized (LOCK) {
            // Only the six fields that the model overload of captureAuthoritative captures are
            // cleared; parents registered through register stay in place.
            AUTHORITATIVE_POSES.remove(checked.field_3398);
            AUTHORITATIVE_POSES.remove(checked.field_3391);
            AUTHORITATIVE_POSES.remove(checked.field_27433);
            AUTHORITATIVE_POSES.remove(checked.field_3401);
            AUTHORITATIVE_POSES.remove(checked.field_3397);
            AUTHORITATIVE_POSES.remove(checked.field_3392);
            AUTHORITATIVE_MATRICES.remove(checked.field_3398);
            AUTHORITATIVE_MATRICES.remove(checked.field_3391);
            AUTHORITATIVE_MATRICES.remove(checked.field_27433);
            AUTHORITATIVE_MATRICES.remove(checked.field_3401);
            AUTHORITATIVE_MATRICES.remove(checked.field_3397);
            AUTHORITATIVE_MATRICES.remove(checked.field_3392);
        }
    }

    static Transform find(class_630 part) {
        Objects.requireNonNull(part, "part");
        synchronized (LOCK) {
            removeStaleParts();
            // Null when no parent was registered or when its entry was evicted by the 256-entry
            // budget.
            return BODY_PARENTS.get(WeakIdentityPart.lookup(part));
        }
    }

    static int registeredPartCount() {
        synchronized (LOCK) {
            removeStaleParts();
            // Parts that were collected but whose references are not enqueued yet are still
            // counted.
            return BODY_PARENTS.size();
        }
    }

    /** Applies the registered body parent unless the part is currently suppressed. */
    public static void prependBodyParent(class_630 part, class_4587 poseStack) {
        class_630 checkedPart = Objects.requireNonNull(part, "part");
        class_4587 checkedStack = Objects.requireNonNull(poseStack, "poseStack");
        // The thread-local check needs no lock; a part suppressed on this thread receives no
        // parent.
        var suppressed = SUPPRESSED_PARTS.get();
        if (suppressed != null && suppressed.containsKey(checkedPart)) {
            return;
        }
        prependRegisteredParent(checkedPart, checkedStack);
    }

    /**
     * Applies a complete captured matrix or, failing that, the complete translation/rotation/scale native
     * pose. Returns whether either was applied.
     */
    public static boolean applyAuthoritative(class_630 part, class_4587 poseStack) {
        class_630 checkedPart = Objects.requireNonNull(part, "part");
        class_4587 checkedStack = Objects.requireNonNull(poseStack, "poseStack");
        var suppressed = SUPPRESSED_PARTS.get();
        if (suppressed != null && suppressed.containsKey(checkedPart)) {
            return false;
        }
        NativeModelPose pose;
        Matrix4f matrix;
        // Both maps are read under the lock, but the stack is modified only after the lock is
        // released.
        synchronized (LOCK) {
            pose = AUTHORITATIVE_POSES.get(checkedPart);
            matrix = AUTHORITATIVE_MATRICES.get(checkedPart);
        }
        // A matrix takes priority over a pose, and the stack is given a fresh copy so the stored
        // matrix itself is never passed out.
        if (matrix != null) {
            checkedStack.method_34425(new Matrix4f(matrix));
            return true;
        }
        // Returning false tells the caller to fall back to the part's own transform, as
        // translateAndRotate does.
        if (pose == null) {
            return false;
        }
        applyPose(checkedStack, pose);
        return true;
    }

    /**
     * Applies any registered parent, then the authoritative transform or the part's own transform.
     * The suppression flag prevents a global hook from applying the same parent a second time.
     */
    public static void translateAndRotate(class_630 part, class_4587 poseStack) {
        class_630 checkedPart = Objects.requireNonNull(part, "part");
        class_4587 checkedStack = Objects.requireNonNull(poseStack, "poseStack");
        // Unlike prependBodyParent, this applies the parent without checking suppression;
        // applyAuthoritative below still returns false for a suppressed part.
        prependRegisteredParent(checkedPart, checkedStack);
        if (applyAuthoritative(checkedPart, checkedStack)) {
            return;
        }
        // Suppression covers only the method_22703 call and is released in finally even if it
        // throws, keeping the counts balanced.
        suppress(checkedPart);
        try {
            checkedPart.method_22703(checkedStack);
        } finally {
            releaseSuppression(checkedPart);
        }
    }

    /** Temporarily prevents registered transforms from applying to one part invocation. */
    public static void withoutTransforms(class_630 part, Runnable action) {
        class_630 checkedPart = Objects.requireNonNull(part, "part");
        Runnable checkedAction = Objects.requireNonNull(action, "action");
        // While the action runs, prependBodyParent and applyAuthoritative do nothing for this part
        // on this thread; nested calls stack their counts.
        suppress(checkedPart);
        try {
            checkedAction.run();
        } finally {
            releaseSuppression(checkedPart);
        }
    }

    private static void suppress(class_630 part) {
        var suppressed = SUPPRESSED_PARTS.get();
        if (suppressed == null) {
            suppressed = new IdentityHashMap<>();
            SUPPRESSED_PARTS.set(suppressed);
        }
        // Example: the first suppress stores 1, and a nested one raises it to 2.
        suppressed.merge(part, 1, Integer::sum);
    }

    private static void releaseSuppression(class_630 part) {
        var suppressed = SUPPRESSED_PARTS.get();
        if (suppressed == null) {
            return;
        }
        Integer depth = suppressed.get(part);
        // Example: a count of 2 drops to 1, and a count of 1 removes the entry; a release with no
        // entry changes nothing.
        if (depth == null || depth <= 1) {
            suppressed.remove(part);
        } else {
            suppressed.put(part, depth - 1);
        }
        if (suppressed.isEmpty()) {
            SUPPRESSED_PARTS.remove();
        }
    }

    private static void prependRegisteredParent(class_630 part, class_4587 poseStack) {
        // find takes and releases the lock itself, so the transform is applied outside it.
        Transform bodyParent = find(part);
        if (bodyParent != null) {
            PlayerAnimationTransforms.applySemanticTransform(poseStack, bodyParent);
        }
    }

    private static void capture(class_630 part) {
        // Called only with the lock held.
        AUTHORITATIVE_POSES.put(part, NativeModelPose.capture(part));
    }

    private static void applyPose(class_4587 stack, NativeModelPose pose) {
        // Translation components are divided by 16 first, e.g. a pose x of 8 translates by 0.5.
        stack.method_46416(pose.x() / 16F, pose.y() / 16F, pose.z() / 16F);
        // An all-zero rotation is skipped; rotationZYX combines the angles as a Z rotation, then
        // Y, then X.
        if (pose.xRot() != 0F || pose.yRot() != 0F || pose.zRot() != 0F) {
            stack.method_22907(new Quaternionf().rotationZYX(pose.zRot(), pose.yRot(), pose.xRot()));
        }
        // A scale of exactly 1 on all three axes is skipped.
        if (pose.xScale() != 1F || pose.yScale() != 1F || pose.zScale() != 1F) {
            stack.method_22905(pose.xScale(), pose.yScale(), pose.zScale());
        }
    }

    private static void removeStaleParts() {
        WeakIdentityPart stale;
        // Caller holds the lock; each polled object is the very key instance stored in the map, so
        // the identity check in equals lets remove find it although its referent is gone.
        while ((stale = (WeakIdentityPart) STALE_PARTS.poll()) != null) {
            BODY_PARENTS.remove(stale);
        }
    }

    /**
     * Map key that holds a part weakly but compares parts by instance identity.
     */
    private static final class WeakIdentityPart extends WeakReference<class_630> {
        /**
         * The hash is fixed at construction, so it stays the same after the referent is cleared
         * and the dead entry can still be located for removal.
         */
        private final int identityHash;

        private WeakIdentityPart(class_630 part, ReferenceQueue<class_630> staleParts) {
            super(part, staleParts);
            this.identityHash = System.identityHashCode(part);
        }

        private static WeakIdentityPart lookup(class_630 part) {
            // Temporary key for get and remove calls; with no queue it is never enqueued.
            return new WeakIdentityPart(part, null);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof WeakIdentityPart candidate) {
                // A key whose part was cleared equals only itself, because get() then returns
                // null.
                class_630 part = get();
                return part != null && part == candidate.get();
            }
            return false;
        }
    }
}
