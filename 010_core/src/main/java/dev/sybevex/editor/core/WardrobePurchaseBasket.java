/*
 * Holds a keyed, insertion-ordered set of at most fourteen priced items in one currency, and
 * drives a purchase through open, armConfirm, beginConfirm and then complete or fail. Every real
 * change to the stored items bumps a revision counter. open snapshots that counter into an
 * immutable Prompt, and the confirm steps reject callers whose expected revision or total no
 * longer match, so a prompt shown before an edit cannot be confirmed. beginConfirm sets a
 * submitting flag that blocks edits until complete removes the bought items or fail clears the
 * prompt.
 */
package dev.sybevex.editor.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WardrobePurchaseBasket {
    public static final int MAXIMUM_ITEMS = 14;
    public static final long CONFIRM_DELAY_MILLIS = 2_000L;

    public enum Cta { BUY, BUY_COINS }

    public record Item(String key, String label, MarketplaceListing.Price price) {
        public Item {
            key = requiredText(key, "key");
            label = requiredText(label, "label");
            Objects.requireNonNull(price, "price");
        }
    }

    public record Prompt(List<Item> items, MarketplaceListing.Price total, Cta cta, long balance, long revision) {
        public Prompt {
            items = List.copyOf(items);
            Objects.requireNonNull(total, "total");
            Objects.requireNonNull(cta, "cta");
            if (balance < 0) throw new IllegalArgumentException("balance must be non-negative");
        }

        /**
         * Clamps at zero, so a balance of 50 against a total of 80 gives 0 rather than -30, as on
         * a BUY_COINS prompt.
         */
        public long balanceAfter() { return Math.max(0, balance - total.units()); }
    }

    /**
     * Insertion order keeps items() in the order keys were first added, and lets currencyId read
     * the basket currency from the first entry; replacing a key keeps its position.
     */
    private final Map<String, Item> items = new LinkedHashMap<>();
    private long revision;
    private Prompt prompt;
    private boolean submitting;
    /**
     * Minus one means not armed. open, complete and fail reset it, and cancel does too outside
     * submission, so each new prompt must wait the full delay again.
     */
    private long confirmReadyAtMillis = -1L;

    public void put(Item item) {
        item = Objects.requireNonNull(item, "item");
        if (submitting) throw new IllegalStateException("Purchase is already submitting");
        // Replacing an existing key is allowed even with fourteen items; only a new key is refused
        // when full.
        if (!items.containsKey(item.key()) && items.size() == MAXIMUM_ITEMS) {
            throw new IllegalStateException("Purchase basket is full");
        }
        // An empty basket accepts any currency; after that, every item must match the first stored
        // item's currency.
        if (!items.isEmpty() && !currencyId().equals(item.price().currencyId())) {
            throw new IllegalArgumentException("Basket currencies must match");
        }
        // The revision only changes when the stored item actually differs, which invalidates any open prompt.
        if (!item.equals(items.put(item.key(), item))) revision++;
    }

    public void remove(String key) {
        if (submitting) throw new IllegalStateException("Purchase is already submitting");
        // Removing an absent key leaves the revision alone, so an open prompt stays confirmable.
        if (items.remove(key) != null) revision++;
    }

    public boolean contains(String key) { return items.containsKey(requiredText(key, "key")); }
    public List<Item> items() { return List.copyOf(items.values()); }

    public MarketplaceListing.Price total() { return total(items()); }

    private MarketplaceListing.Price total(List<Item> requested) {
        long units = 0L;
        for (Item item : requested) {
            // addExact throws on long overflow, and the cap is checked after each step: two items
            // of 600,000,000 units fail on the second.
            units = Math.addExact(units, item.price().units());
            if (units > 999_999_999L) {
                throw new IllegalStateException("Basket total exceeds the marketplace limit");
            }
        }
        // Uses the whole basket's currency, which every requested item shares; an empty basket
        // gives zero units in the default currency.
        return new MarketplaceListing.Price(currencyId(), units);
    }

    public Prompt open(long balance) {
        return open(items(), balance);
    }

    /**
     * Prices one stored item but records the basket revision, so editing any other item still
     * makes this prompt stale.
     */
    public Prompt openSingle(String key, long balance) {
        Item item = items.get(requiredText(key, "key"));
        if (item == null) throw new IllegalStateException("Purchase item is unavailable");
        return open(List.of(item), balance);
    }

    private Prompt open(List<Item> requested, long balance) {
        if (requested.isEmpty()) throw new IllegalStateException("Purchase basket is empty");
        MarketplaceListing.Price total = total(requested);
        prompt = new Prompt(requested, total,
                balance >= total.units() ? Cta.BUY : Cta.BUY_COINS, balance, revision);
        confirmReadyAtMillis = -1L;
        return prompt;
    }

    /** Starts the confirmation delay once for a current prompt that offers BUY. */
    public Prompt armConfirm(long nowMillis, long expectedRevision, long expectedUnits) {
        verifyCurrent(expectedRevision, expectedUnits);
        if (prompt.cta() != Cta.BUY) throw new IllegalStateException("Purchase needs more Stars");
        if (nowMillis < 0) throw new IllegalArgumentException("nowMillis must be non-negative");
        // Only the first call sets the deadline: armed at 10,000 it stays ready at 12,000 even if
        // armed again at 11,500.
        if (confirmReadyAtMillis < 0) {
            confirmReadyAtMillis = Math.addExact(nowMillis, CONFIRM_DELAY_MILLIS);
        }
        return prompt;
    }

    /** Marks the current prompt as submitting once the confirmation delay has passed. */
    public Prompt beginConfirm(long balance, long expectedRevision, long expectedUnits, long nowMillis) {
        if (submitting) throw new IllegalStateException("Purchase is already submitting");
        verifyCurrent(expectedRevision, expectedUnits);
        // The balance is checked again because it may have dropped since the prompt was opened.
        if (balance < expectedUnits) throw new IllegalStateException("Purchase needs more Stars");
        if (!confirmReady(nowMillis)) throw new IllegalStateException("Purchase confirmation is cooling down");
        // From here put and remove throw and cancel does nothing, until complete or fail.
        submitting = true;
        return prompt;
    }

    /**
     * The prompt and the basket must both still be at the expected revision. Any put or remove
     * that changed the items since open fails this check.
     */
    private void verifyCurrent(long expectedRevision, long expectedUnits) {
        if (prompt == null || prompt.revision() != expectedRevision || revision != expectedRevision
                || prompt.total().units() != expectedUnits) {
            throw new IllegalStateException("Purchase total is stale");
        }
    }

    public void complete() {
        if (!submitting) throw new IllegalStateException("Purchase was not submitted");
        // Removes only the prompt's items, so after openSingle the rest of the basket stays. The
        // revision bump then makes any older prompt stale.
        for (Item item : prompt.items()) items.remove(item.key());
        submitting = false;
        prompt = null;
        confirmReadyAtMillis = -1L;
        revision++;
    }

    /**
     * Clears the prompt whether or not it was submitting, and keeps every item in the basket.
     */
    public void fail() {
        submitting = false;
        prompt = null;
        confirmReadyAtMillis = -1L;
    }

    public void cancel() {
        // Ignored during submission, so the in-flight prompt stays available to complete or fail.
        if (!submitting) {
            prompt = null;
            confirmReadyAtMillis = -1L;
        }
    }

    public Prompt prompt() { return prompt; }
    public boolean submitting() { return submitting; }
    public boolean confirmArmed() { return confirmReadyAtMillis >= 0L; }
    public boolean confirmReady(long nowMillis) { return confirmArmed() && nowMillis >= confirmReadyAtMillis; }
    public double confirmProgress(long nowMillis) {
        if (!confirmArmed()) return 0.0;
        long started = confirmReadyAtMillis - CONFIRM_DELAY_MILLIS;
        // Armed at 10,000, so ready at 12,000: at 11,000 this gives 0.5, clamped to the range 0 to
        // 1.
        return Math.max(0.0, Math.min(1.0, ((double) nowMillis - started) / (double) CONFIRM_DELAY_MILLIS));
    }

    private String currencyId() {
        return items.isEmpty() ? "sybevex:stars"
                : items.values().iterator().next().price().currencyId();
    }

    /**
     * The stripped value is what gets stored and compared, so " hat " and "hat" are the same key.
     */
    private static String requiredText(String value, String field) {
        String text = Objects.requireNonNull(value, field).strip();
        if (text.isEmpty() || text.length() > 96) {
            throw new IllegalArgumentException(field + " must be 1 through 96 characters");
        }
        return text;
    }
}
