package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.fabric.NativePlatformDragEvents;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_437.class)
abstract class NativePlatformScreenDragMixin implements NativePlatformDragEvents.Host {
    @Unique private NativePlatformDragEvents.State sybevex$dragState;

    @Override
    /**
     * Returns the per-screen drag gesture state.
     * @return the mutable drag state storage
     */
    public NativePlatformDragEvents.State sybevex$dragEvents() {
        // State is created lazily on first access, so screens that never drag hold none. After
        // sybevex$resetDragEvents, the next call starts a fresh State.
        if (sybevex$dragState == null) sybevex$dragState = new NativePlatformDragEvents.State();
        return sybevex$dragState;
    }

    @Override
    /** Clears retained drag state. */
    public void sybevex$resetDragEvents() { sybevex$dragState = null; }
}
