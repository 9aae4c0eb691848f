/*
 * Lets callers push a pose onto a player by id, or reset it.
 */
package dev.sybevex.platform.spi;

import dev.sybevex.animation.api.Pose;

import java.util.UUID;

public interface PlayerAnimationBridge { void apply(UUID playerId, Pose pose); void reset(UUID playerId); }
