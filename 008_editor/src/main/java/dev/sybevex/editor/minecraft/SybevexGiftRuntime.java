/*
 * Keeps the client's gift inbox: gifts and their notification ids are stored by purchase id in
 * arrival order, fed by a pluggable gateway that also performs actions and fetches thumbnails.
 * refresh pulls the inbox and applies it on the Minecraft thread. Notices for unsent gifts offer
 * an Open gift choice that opens the gift screen, and that screen later calls opened and
 * thumbnail. A generation counter, raised by clear, lets late async results see that the session
 * changed, while a preview gift sits beside the live ones with its own gateway and no toast.
 */
package dev.sybevex.editor.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

/** Gift inbox state; refresh() hops to the Minecraft thread before accepting items. */
public final class SybevexGiftRuntime {
    public record Gift(String purchaseId, String cosmeticId, String title, String assetKind,
                       String senderName, UUID senderUuid, boolean sent) {
        /**
         * UUID.fromString rejects a purchase id that is not a UUID. Cosmetic ids must be 1 to 128
         * ASCII letters or digits, titles at most 256 chars and sender names at most 64.
         */
        public Gift {
            UUID.fromString(purchaseId);
            if (cosmeticId == null || !cosmeticId.matches("[A-Za-z0-9]{1,128}"))
                throw new IllegalArgumentException("Invalid cosmetic");
            if (title == null || title.length() > 256 || senderName == null || senderName.length() > 64)
                throw new IllegalArgumentException("Invalid gift text");
        }
    }

    public interface Gateway {
        CompletableFuture<List<Gift>> inbox();
        CompletableFuture<Void> action(Gift gift, String action);
        CompletableFuture<SybevexWardrobeRuntime.Thumbnail> thumbnail(Gift gift);
    }

    private static Gateway gateway;
    private static final Map<String, Long> notices = new LinkedHashMap<>();
    private static final Map<String, Gift> gifts = new LinkedHashMap<>();
    private static Gift previewGift;
    private static Gateway previewGateway;
    private static long generation;

    private SybevexGiftRuntime() {
    }

    /**
     * Clearing first drops every gift, notice and open gift screen of the old gateway before the
     * new one is used.
     */
    public static void configure(Gateway replacement) {
        clear();
        gateway = replacement;
    }

    public static void clear() {
        // Raising the generation makes pending refresh, screen and thumbnail callbacks that
        // captured the old value discard their results.
        generation++;
        gateway = null;
        clearPreview();
        notices.values().forEach(SybevexNotificationHistory::dismiss);
        notices.clear();
        gifts.clear();
        SybevexGiftToast.clear();
        WardrobeQuickMenuScreen.clearGiftTarget();
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof SybevexGiftScreen gift) {
            minecraft.method_1507(gift.compositionParent());
        }
    }

    /**
     * Adds the gift without a toast and without resolving other stored gifts, then returns the
     * notification id stored for its purchase id.
     */
    public static long preview(Gift gift, Gateway handler) {
        clearPreview();
        previewGift = gift;
        previewGateway = Objects.requireNonNull(handler);
        accept(List.of(gift), false);
        return notices.get(gift.purchaseId());
    }

    public static void clearPreview() {
        if (previewGift != null) {
            class_310 minecraft = class_310.method_1551();
            if (minecraft != null && minecraft.field_1755 instanceof SybevexGiftScreen gift && gift.preview()) {
                minecraft.method_1507(gift.compositionParent());
            }
            Long notice = notices.remove(previewGift.purchaseId());
            if (notice != null) {
                SybevexNotificationHistory.dismiss(notice);
                SybevexGiftToast.hide(notice);
            }
            gifts.remove(previewGift.purchaseId());
        }
        previewGift = null;
        previewGateway = null;
    }

    public static boolean isPreview(Gift gift) {
        return gift == previewGift;
    }

    private static Gateway gateway(Gift gift) {
        // Identity, not equality, decides here. The preview gift uses the preview gateway, and a
        // live gift gets the main gateway only while it is the very instance stored under its
        // purchase id, so a cleared or evicted gift yields null.
        return isPreview(gift) ? previewGateway : gifts.get(gift.purchaseId()) == gift ? gateway : null;
    }

    public static long generation() {
        return generation;
    }

    public static CompletableFuture<Void> refresh() {
        // The gateway and generation are captured now; if clear or configure runs before the inbox
        // arrives, the items are dropped on the Minecraft thread instead of being applied to the
        // new session.
        Gateway selected = gateway;
        long expected = generation;
        if (selected == null) return CompletableFuture.completedFuture(null);
        return selected.inbox().thenAccept(items -> class_310.method_1551().execute(() -> {
            if (expected == generation) accept(items);
        }));
    }

    public static void accept(List<Gift> items) {
        accept(items, true);
    }

    private static void accept(List<Gift> items, boolean live) {
        if (items.size() > 64) throw new IllegalArgumentException("Gift inbox exceeds limit");
        for (Gift gift : items) {
            // Known purchase ids keep their first instance and notice; a known sent gift is only
            // acknowledged again.
            if (notices.containsKey(gift.purchaseId())) {
                if (gift.sent()) acknowledge(gift);
                continue;
            }
            // Past 256 tracked notices, the oldest inserted gift is dropped and its notice
            // dismissed.
            if (notices.size() >= 256) {
                String first = notices.keySet().iterator().next();
                SybevexNotificationHistory.dismiss(notices.remove(first));
                gifts.remove(first);
            }
            long id;
            // Sent gifts record a plain social notice saying the named player opened it. All other
            // gifts record a choice whose Open gift action calls open.
            if (gift.sent()) {
                id = SybevexNotificationHistory.recordSocial(
                        "Gift received", gift.senderName() + " opened your gift.", gift.senderUuid());
            } else {
                id = SybevexNotificationHistory.recordChoice("You received a gift!",
                        gift.senderName() + " sent you a gift.", "Open gift",
                        notice -> open(gift, notice), "", null);
                SybevexNotificationHistory.setSender(id, gift.senderUuid());
            }
            notices.put(gift.purchaseId(), id);
            gifts.put(gift.purchaseId(), gift);
            if (live && LocalClientSettingsRuntime.featuresEnabled()
                    && LocalClientSettingsRuntime.preferenceEnabled("notifications.enabled")) {
                SybevexGiftToast.show(gift, id);
            }
            if (gift.sent()) acknowledge(gift);
        }
        if (!live) return;
        // Any stored unsent, non-preview gift missing from this batch gets its choice resolved,
        // though it stays in both maps.
        for (Map.Entry<String, Gift> entry : gifts.entrySet()) {
            if (!isPreview(entry.getValue()) && !entry.getValue().sent()
                    && items.stream().noneMatch(item -> item.purchaseId().equals(entry.getKey()))) {
                SybevexNotificationHistory.resolveChoice(notices.get(entry.getKey()),
                        "Gift opened or no longer available.");
            }
        }
    }

    private static void acknowledge(Gift gift) {
        if (gateway != null) gateway.action(gift, "seen").exceptionally(ignored -> null);
    }

    static boolean openNotification(long notice) {
        SybevexNotificationHistory.Entry entry = SybevexNotificationHistory.entry(notice);
        // Only a still-pending notice that belongs to an unsent stored gift is chosen; anything
        // else reports false.
        if (entry == null || !entry.pendingChoice()) return false;
        for (Map.Entry<String, Gift> gift : gifts.entrySet()) {
            if (!gift.getValue().sent() && Long.valueOf(notice).equals(notices.get(gift.getKey()))) {
                SybevexNotificationHistory.choose(notice, SybevexNotificationHistory.Choice.PRIMARY);
                return true;
            }
        }
        return false;
    }

    private static boolean open(Gift gift, long notice) {
        class_310 minecraft = class_310.method_1551();
        // Refuses when the gift has no gateway any more or a gift screen is already showing. The
        // new screen keeps the current screen as parent and takes the current generation.
        if (gateway(gift) == null || minecraft.field_1755 instanceof SybevexGiftScreen) return false;
        SybevexGiftToast.hide(notice);
        minecraft.method_1507(new SybevexGiftScreen(minecraft.field_1755, gift, notice, generation));
        return true;
    }

    static CompletableFuture<Void> opened(Gift gift, long expected) {
        Gateway selected = gateway(gift);
        // A screen created before the last clear, or a gift no longer stored, gets a failed future
        // instead of an open action.
        if (selected == null || expected != generation) {
            return CompletableFuture.failedFuture(new IllegalStateException("Gift session changed"));
        }
        return selected.action(gift, "open");
    }

    static CompletableFuture<SybevexWardrobeRuntime.Thumbnail> thumbnail(Gift gift) {
        Gateway selected = gateway(gift);
        return selected == null ? CompletableFuture.failedFuture(new IllegalStateException("Gift session changed"))
                : selected.thumbnail(gift);
    }
}
