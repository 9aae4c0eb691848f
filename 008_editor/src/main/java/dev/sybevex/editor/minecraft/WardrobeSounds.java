/*
 * Plays the wardrobe's interface sounds through named cues, each holding one or more sound
 * variants in the "sybevex" namespace. Public and package methods map UI actions onto cues: open
 * and close both click, destroy plays the unequip cue, and purchase switches to the mass cue for
 * more than one item. Each play is gated by the appearance.ui_sounds preference, read at the
 * moment of playing so a changed setting applies at once. Hover sounds share a static timestamp
 * that throttles them to one per 60 ms. systemEvent hands back a sound event instead of playing
 * one, and only when four settings all allow it.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

public final class WardrobeSounds {
    /**
     * The second argument is the number of variants; hover has 4, purchase 2 and every other cue
     * 1.
     */
    private static final Cue CLICK = new Cue("menu/click", 1);
    private static final Cue HOVER = new Cue("menu/hover", 4);
    private static final Cue TOGGLE = new Cue("menu/toggle_on", 1);
    private static final Cue SELECT = new Cue("wardrobe/select", 1);
    private static final Cue EQUIP = new Cue("wardrobe/equip", 1);
    private static final Cue UNEQUIP = new Cue("wardrobe/unequip", 1);
    private static final Cue PURCHASE = new Cue("transactions/purchase", 2);
    private static final Cue MASS_PURCHASE = new Cue("transactions/mass_purchase", 1);
    private static final Cue SOCIAL = new Cue("system/social_ping", 1);
    private static final Cue SYSTEM = new Cue("system/system_ping", 1);
    /**
     * nanoTime of the last hover sound that actually played, shared by all callers.
     */
    private static long lastHoverNanos;

    private WardrobeSounds() { }

    static void open(class_310 minecraft) { click(minecraft); }
    static void close(class_310 minecraft) { click(minecraft); }
    static void select(class_310 minecraft) { SELECT.play(minecraft, 1.0F); }
    static void equip(class_310 minecraft) { EQUIP.play(minecraft, 1.0F); }
    static void destroy(class_310 minecraft) { UNEQUIP.play(minecraft, 1.0F); }
    static void currencyChange(class_310 minecraft) { SYSTEM.play(minecraft, 1.0F); }
    /**
     * An itemCount of 0 or 1 plays the single purchase cue; 2 or more plays the mass purchase cue.
     */
    static void purchase(class_310 minecraft, int itemCount) { (itemCount > 1 ? MASS_PURCHASE : PURCHASE).play(minecraft, 1.0F); }

    public static void click(class_310 minecraft) { CLICK.play(minecraft, 1.0F); }
    /**
     * Switching off plays the plain click rather than a separate off sound.
     */
    public static void toggle(class_310 minecraft, boolean enabled) { (enabled ? TOGGLE : CLICK).play(minecraft, 1.0F); }
    public static void social(class_310 minecraft) { SOCIAL.play(minecraft, 1.0F); }
    /**
     * Returns the first system variant for the caller to use, or null when UI sounds, features,
     * notifications or message sounds are disabled; nothing is played here.
     */
    public static class_3414 systemEvent() {
        return enabled()
                && LocalClientSettingsRuntime.featuresEnabled()
                && LocalClientSettingsRuntime.preferenceEnabled("notifications.enabled")
                && LocalClientSettingsRuntime.preferenceEnabled("notifications.message_sounds")
                ? SYSTEM.events[0] : null;
    }

    public static void hover(class_310 minecraft) {
        long now = System.nanoTime();
        // 60_000_000 ns is 60 ms. A skipped call does not update the timestamp, so continuous
        // hovering still plays about once every 60 ms instead of never.
        if (now - lastHoverNanos < 60_000_000L) return;
        lastHoverNanos = now;
        // Hover plays at 0.45 volume, quieter than the 1.0 used by every other cue.
        HOVER.play(minecraft, 0.45F);
    }

    private static boolean enabled() { return LocalClientSettingsRuntime.preferenceEnabled("appearance.ui_sounds"); }

    private static final class Cue {
        private final class_3414[] events;
        private final UiSoundVariants variants;

        /**
         * Registers count variants named path/variant_0 through variant_(count-1) in the "sybevex"
         * namespace. For example, "menu/hover" with 4 gives variant_0 to variant_3.
         */
        private Cue(String path, int count) {
            // The index from variants.next() is used directly into events, so it has to stay below
            // count.
            this.variants = new UiSoundVariants(count);
            this.events = new class_3414[count];
            for (int index = 0; index < count; index++) {
                events[index] = class_3414.method_47908(class_2960.method_60655("sybevex", path + "/variant_" + index));
            }
        }

        private void play(class_310 minecraft, float volume) {
            // Checked on every play, so this is the only gate for all cues apart from systemEvent.
            if (!enabled()) return;
            minecraft.method_1483().method_4873(class_1109.method_4757(events[variants.next()], 1.0F, volume));
        }
    }
}
