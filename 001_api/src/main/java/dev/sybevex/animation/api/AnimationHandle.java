/*
 * Wraps a UUID that identifies one playback. create() draws a random UUID, and equals and hashCode
 * compare only that UUID, so two handles built from the same value act as the same map key.
 */
package dev.sybevex.animation.api;

import java.util.Objects;
import java.util.UUID;

/** Opaque handle for one active animation instance. */
public final class AnimationHandle {
    private final UUID value;

    public AnimationHandle(UUID value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public static AnimationHandle create() {
        return new AnimationHandle(UUID.randomUUID());
    }

    public UUID value() { return value; }

    @Override
    public boolean equals(Object other) {
        return other instanceof AnimationHandle that && value.equals(that.value);
    }

    @Override
    public int hashCode() { return value.hashCode(); }
}
