package dev.sybevex.editor.minecraft;

import java.util.UUID;

/** A player's official Minecraft cape as announced over realtime; a null URL means no cape. */
public record MinecraftCapeUpdate(UUID playerId, long revision, String capeUrl) {}
