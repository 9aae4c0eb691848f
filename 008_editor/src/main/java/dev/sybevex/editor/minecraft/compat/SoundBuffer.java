/*
 * Wraps a sound buffer and records its byte size, its audio format and whether method_19687 has
 * released it.
 */
package dev.sybevex.editor.minecraft.compat;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_4231;

/** Sound buffer that remembers its size and format and whether it has been discarded. */
public final class SoundBuffer extends class_4231 {
    /**
     * byteCount is taken from samples.remaining() at construction. discarded is volatile, so a
     * release on one thread is seen by isValid on another.
     */
    private final int byteCount; private final AudioFormat audioFormat; private volatile boolean discarded;

    public SoundBuffer(ByteBuffer samples, AudioFormat format) {
        super(samples, format); byteCount = samples.remaining(); audioFormat = format;
    }

    public int size() { return byteCount; }
    public AudioFormat format() { return audioFormat; }
    public boolean isValid() { return !discarded && byteCount > 0; }
    /**
     * The flag is set before the super call.
     */
    @Override public void method_19687() { discarded = true; super.method_19687(); }
}
