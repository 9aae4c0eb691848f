/*
 * Deduplicates toast sounds within one update. beginUpdate empties the set, and promoted plays a
 * NativePlatformToast's sound only the first time that sound is seen, skipping null sounds and
 * other toast types.
 */
package dev.sybevex.editor.fabric;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_368;

/** Plays each distinct toast sound at most once per update. */
public final class NativePlatformToastSounds {
    public interface Holder {
        NativePlatformToastSounds sybevex$toastSounds();
    }

    private final Set<class_3414> played = new HashSet<>();

    /**
     * Must be called at the start of each update; without it, a sound already played stays
     * suppressed in later updates.
     */
    public void beginUpdate() {
        played.clear();
    }

    public void promoted(class_310 minecraft, class_368 toast) {
        if (toast instanceof NativePlatformToast notice) {
            class_3414 sound = notice.getSoundEvent();
            if (sound != null && played.add(sound)) {
                minecraft.method_1483().method_4873(class_1109.method_4757(
                        sound, 1.0F, 1.0F));
            }
        }
    }
}
