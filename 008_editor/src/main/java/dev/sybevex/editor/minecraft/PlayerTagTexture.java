package dev.sybevex.editor.minecraft;

import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_8538;

/** A decoded animation registered with the player-tag font. */
record PlayerTagTexture(String sha256, int frameCount, int ticksPerFrame, int marker,
                        long decodedBytes, class_2960 textureId, class_1043 texture,
                        class_8538 renderTypes) {}
