/*
 * Picks three opaque ARGB colors to represent a cosmetic's texture variant. A variant's declared
 * preview colors are used when there are exactly three. Otherwise the variant's texture is decoded
 * and sampled on a 32x32 grid, and samples are bucketed by quantized color. The heaviest mutually
 * distinct buckets are chosen, with a hash-derived HSL palette filling any gap. Computed palettes
 * go into a shared cache that is bounded to 1024 entries and guarded by synchronizing on it.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativePixels;
import net.minecraft.class_1011;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedTexture;
import dev.sybevex.editor.core.ImportedTextureVariant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WardrobeVariantPalette {
	private static final int SAMPLE_SIZE = 32;
	private static final int MINIMUM_ALPHA = 48;
	/**
	 * A squared RGB distance of 1800. With channels quantized in steps of 32, one step in a single
	 * channel (1024) counts as the same color, while one step in two channels (2048) counts as
	 * distinct.
	 */
	private static final int MINIMUM_COLOR_DISTANCE = 30 * 30 * 2;
	private static final int MAXIMUM_CACHED_PALETTES = 1024;
	/**
	 * Access-ordered, so reads refresh an entry and the least recently used one is evicted once
	 * more than 1024 are held.
	 */
	private static final Map<String, List<Integer>> CACHE = new LinkedHashMap<>(64, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, List<Integer>> eldest) {
			return size() > MAXIMUM_CACHED_PALETTES;
		}
	};

	private WardrobeVariantPalette() {
	}

	static List<Integer> colors(SybevexWardrobeRuntime.Item item, String textureVariantId) {
		ImportedCosmetic cosmetic = item.packageData().imported();
		ImportedTextureVariant variant;
		try {
			variant = cosmetic.textureVariant(textureVariantId);
		} catch (IllegalArgumentException ignored) {
			variant = cosmetic.textureVariants().getFirst();
		}
		if (variant.previewColors().size() == 3) {
			return variant.previewColors();
		}
		// The key pairs the package content hash with the resolved variant id, joined by a NUL
		// character.
		String cacheKey = item.packageData().contentSha256() + "\0" + variant.id();
		synchronized (CACHE) {
			List<Integer> cached = CACHE.get(cacheKey);
			if (cached != null) {
				return cached;
			}
		}
		// Only the first material's texture is used, in the materials map's iteration order, then
		// swapped for the variant's replacement when one exists.
		ContentHash textureHash = cosmetic.definition().materials().values().stream()
				.map(material -> material.texture())
				.findFirst().orElse(null);
		if (textureHash == null) {
			// Fallback palettes are not cached; they are cheap to recompute.
			return fallback(textureVariantId);
		}
		textureHash = variant.replacements().getOrDefault(textureHash, textureHash);
		ImportedTexture texture = cosmetic.textures().get(textureHash);
		if (texture == null) {
			return fallback(textureVariantId);
		}
		List<Integer> colors = colors(texture.pngBytes());
		synchronized (CACHE) {
			CACHE.put(cacheKey, colors);
		}
		return colors;
	}

	static List<Integer> colors(byte[] pngBytes) {
		// The data URI of the bytes seeds the fallback, so the same undecodable bytes always give
		// the same palette.
		String source = "data:image/png;base64," + Base64.getEncoder().encodeToString(pngBytes);
		try (class_1011 image = class_1011.method_49277(pngBytes)) {
			int[] pixels = new int[image.method_4307() * image.method_4323()];
			for (int y = 0; y < image.method_4323(); y++) {
				for (int x = 0; x < image.method_4307(); x++) {
					pixels[(y * image.method_4307()) + x] = NativePixels.get(image, x, y);
				}
			}
			return colors(pixels, image.method_4307(), image.method_4323(), source);
		} catch (IOException | RuntimeException failure) {
			return fallback(source);
		}
	}

	static List<Integer> colors(int[] pixels, int width, int height, String fallbackSource) {
		if (width <= 0 || height <= 0 || pixels.length != width * height) {
			throw new IllegalArgumentException("Texture palette pixels are invalid");
		}
		Map<Rgb, Double> buckets = new LinkedHashMap<>();
		for (int y = 0; y < SAMPLE_SIZE; y++) {
			// Nearest-neighbour sampling: for a 16-pixel-high texture, rows 0 and 1 of the grid
			// both read source row 0, and row 31 reads row 15. Small textures therefore weight
			// each pixel by its share of the area.
			int sourceY = Math.min(height - 1, y * height / SAMPLE_SIZE);
			for (int x = 0; x < SAMPLE_SIZE; x++) {
				int sourceX = Math.min(width - 1, x * width / SAMPLE_SIZE);
				int argb = pixels[(sourceY * width) + sourceX];
				int alpha = argb >>> 24;
				// Samples with alpha below 48 of 255 are ignored.
				if (alpha < MINIMUM_ALPHA) {
					continue;
				}
				int red = quantize(argb >>> 16 & 0xFF);
				int green = quantize(argb >>> 8 & 0xFF);
				int blue = quantize(argb & 0xFF);
				// Each sample adds alpha/255 to its bucket, so fully opaque pixels weigh 1.0 and
				// half-transparent ones about 0.5.
				buckets.merge(new Rgb(red, green, blue), alpha / 255.0D, Double::sum);
			}
		}

		List<Map.Entry<Rgb, Double>> ranked = new ArrayList<>(buckets.entrySet());
		// `List.sort` is stable, so buckets of equal weight keep their first-seen order.
		ranked.sort(Comparator.<Map.Entry<Rgb, Double>>comparingDouble(Map.Entry::getValue).reversed());
		List<Rgb> selected = new ArrayList<>(3);
		for (Map.Entry<Rgb, Double> entry : ranked) {
			Rgb rgb = entry.getKey();
			// Greedy choice: a bucket is kept only if it is far enough from every color already
			// kept; a fully transparent texture selects nothing.
			if (selected.stream().allMatch(other -> distance(rgb, other) >= MINIMUM_COLOR_DISTANCE)) {
				selected.add(rgb);
			}
			if (selected.size() == 3) {
				break;
			}
		}
		List<Integer> colors = new ArrayList<>(3);
		selected.forEach(rgb -> colors.add(rgb.argb()));
		// Missing slots take the fallback colors in order, so the result always has exactly three
		// entries.
		for (int color : fallback(fallbackSource)) {
			if (colors.size() == 3) {
				break;
			}
			colors.add(color);
		}
		return List.copyOf(colors);
	}

	/** Derives a stable three-color palette from an FNV-1a hash of the source. */
	static List<Integer> fallback(String source) {
		// 32-bit FNV-1a over the string's chars; a null or empty source hashes as "texture".
		int hash = 0x811C9DC5;
		String input = source == null || source.isEmpty() ? "texture" : source;
		for (int index = 0; index < input.length(); index++) {
			hash ^= input.charAt(index);
			hash *= 0x01000193;
		}
		// Unsigned remainder keeps the hue in 0..359 even when the hash is negative.
		int hue = Integer.remainderUnsigned(hash, 360);
		// Three shades spaced 28 degrees apart at saturation 58 and lightness 48, 62 and 34.
		return List.of(hsl(hue, 58, 48), hsl((hue + 28) % 360, 58, 62), hsl((hue + 56) % 360, 58, 34));
	}

	private static int quantize(int channel) {
		// Rounds to the nearest multiple of 32: 200 gives 192, and 250 gives 256, which `argb()`
		// clamps to 255.
		return Math.round(channel / 32.0F) * 32;
	}

	private static int distance(Rgb left, Rgb right) {
		int red = left.red() - right.red();
		int green = left.green() - right.green();
		int blue = left.blue() - right.blue();
		return (red * red) + (green * green) + (blue * blue);
	}

	private static int hsl(int hue, int saturation, int lightness) {
		// HSL-to-RGB with offsets 0, 8 and 4 for red, green and blue. For hue 0, saturation 58 and
		// lightness 48, alpha is 0.2784, red becomes 193 and green and blue 51, giving 0xFFC13333.
		double alpha = saturation * Math.min(lightness, 100 - lightness) / 10_000.0D;
		int red = channel(hue, lightness, alpha, 0);
		int green = channel(hue, lightness, alpha, 8);
		int blue = channel(hue, lightness, alpha, 4);
		return 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	private static int channel(int hue, int lightness, double alpha, int offset) {
		double key = (offset + (hue / 30.0D)) % 12.0D;
		double value = lightness - (alpha * Math.max(-1.0D, Math.min(Math.min(key - 3.0D, 9.0D - key), 1.0D)) * 100.0D);
		return (int) Math.round(255.0D * value / 100.0D);
	}

	private record Rgb(int red, int green, int blue) {
		/**
		 * Clamps channels because quantizing can round up to 256.
		 */
		int argb() {
			return 0xFF000000
					| (Math.min(255, red) << 16)
					| (Math.min(255, green) << 8)
					| Math.min(255, blue);
		}
	}
}
