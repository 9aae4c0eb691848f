/*
 * Builds a 72x72 ARGB player headshot from a 64x64 skin. The 8x8 face is scaled by 8 into a 64x64
 * square inset by 4 pixels. The 8x8 hat layer is scaled over the full 72x72 and composited on top
 * with sourceOver.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;

/** Version-neutral rasterizer for Minecraft's layered player-head shape. */
final class SybevexPlayerHeadRaster {
	static final int SKIN_SIZE = 64;
	static final int HEADSHOT_SIZE = 72;
	static final int BASE_SIZE = 64;
	static final int BASE_OFFSET = 4;
	static final int FACE_SOURCE_X = 8;
	static final int FACE_SOURCE_Y = 8;
	static final int HAT_SOURCE_X = 40;
	static final int HAT_SOURCE_Y = 8;
	static final int LAYER_TEXEL_SIZE = 8;

	private SybevexPlayerHeadRaster() {
	}

	static int[] render(int[] skin) {
		Objects.requireNonNull(skin, "skin");
		if (skin.length != SKIN_SIZE * SKIN_SIZE) {
			throw new IllegalArgumentException("skin must contain exactly 4096 ARGB pixels");
		}
		int[] headshot = new int[HEADSHOT_SIZE * HEADSHOT_SIZE];
		for (int y = 0; y < HEADSHOT_SIZE; y++) {
			for (int x = 0; x < HEADSHOT_SIZE; x++) {
				int destination = 0;
				if (x >= BASE_OFFSET
						&& x < BASE_OFFSET + BASE_SIZE
						&& y >= BASE_OFFSET
						&& y < BASE_OFFSET + BASE_SIZE) {
					// Inside the inset square each face texel covers 8x8 pixels: x = 4 maps to
					// column 0 and x = 67 to (63 * 8) / 64 = 7. The 4-pixel border keeps
					// destination 0, so only the hat shows there.
					int sourceX = (x - BASE_OFFSET) * LAYER_TEXEL_SIZE / BASE_SIZE;
					int sourceY = (y - BASE_OFFSET) * LAYER_TEXEL_SIZE / BASE_SIZE;
					destination = skin[(FACE_SOURCE_Y + sourceY) * SKIN_SIZE + FACE_SOURCE_X + sourceX];
				}
				// The hat spans the whole headshot at 9 pixels per texel, so x = 71 maps to 71 * 8
				// / 72 = 7.
				int hatX = x * LAYER_TEXEL_SIZE / HEADSHOT_SIZE;
				int hatY = y * LAYER_TEXEL_SIZE / HEADSHOT_SIZE;
				int hat = skin[(HAT_SOURCE_Y + hatY) * SKIN_SIZE + HAT_SOURCE_X + hatX];
				headshot[y * HEADSHOT_SIZE + x] = sourceOver(destination, hat);
			}
		}
		return headshot;
	}

	/**
	 * Non-premultiplied source-over blend, with shortcuts for fully transparent and fully opaque
	 * sources. Alpha 128 over an opaque pixel gives 128 + round(255 * 127 / 255) = 255, with
	 * colours weighted 128/255 source to 127/255 destination.
	 */
	static int sourceOver(int destination, int source) {
		int sourceAlpha = source >>> 24;
		if (sourceAlpha == 0) {
			return destination;
		}
		if (sourceAlpha == 255) {
			return source;
		}
		int destinationAlpha = destination >>> 24;
		int outputAlpha = sourceAlpha + (int) Math.round(destinationAlpha * (255 - sourceAlpha) / 255.0);
		if (outputAlpha == 0) {
			return 0;
		}
		double sourceWeight = (double) sourceAlpha / outputAlpha;
		double destinationWeight = destinationAlpha * (255 - sourceAlpha) / (255.0 * outputAlpha);
		int red = (int) Math.round((source >> 16 & 255) * sourceWeight + (destination >> 16 & 255) * destinationWeight);
		int green = (int) Math.round((source >> 8 & 255) * sourceWeight + (destination >> 8 & 255) * destinationWeight);
		int blue = (int) Math.round((source & 255) * sourceWeight + (destination & 255) * destinationWeight);
		return outputAlpha << 24 | red << 16 | green << 8 | blue;
	}
}
