/*
 * Derives panel colors from a banner and profile RGB pair. The two WCAG luminances are averaged to
 * pick a light or dark tone. Each color goes through HSL, keeps its hue, and has its saturation
 * and lightness clamped into bands that depend on the tone, for surfaces and for outlines. A
 * separate path picks the avatar backdrop with the best contrast ratio against the rendered head's
 * luminance. Every result depends only on the inputs.
 */
package dev.sybevex.editor.minecraft;

/** Deterministic profile colors with readable dark/light chrome. */
final class SybevexSocialProfileTheme {
	private SybevexSocialProfileTheme() {
	}

	enum Tone { DARK, LIGHT }

	static Theme fromColors(int bannerRgb, int profileRgb) {
		double luminance = (luminance(bannerRgb) + luminance(profileRgb)) / 2;
		// Example: white banner (1.0) plus black profile (0.0) averages 0.5, so the tone is LIGHT.
		Tone tone = luminance >= 0.40 ? Tone.LIGHT : Tone.DARK;
		Hsl banner = hsl(bannerRgb);
		Hsl profile = hsl(profileRgb);
		return new Theme(
				surface(banner, tone),
				surface(profile, tone),
				outline(banner, tone),
				outline(profile, tone),
				tone);
	}

	private static int surface(Hsl color, Tone tone) {
		// Dark surfaces keep lightness between 8 and 22, light ones between 88 and 94; e.g. dark
		// with lightness 50 gives 50*0.48+2 = 26, clamped to 22.
		double saturation = tone == Tone.DARK
				? clamp(color.saturation() * 0.78D, 0D, 78D)
				: clamp(color.saturation() * 0.55D, 0D, 62D);
		double lightness = tone == Tone.DARK
				? clamp(color.lightness() * 0.48D + 2D, 8D, 22D)
				: clamp(88D + (color.lightness() - 50D) * 0.08D, 88D, 94D);
		return hslRgb(color.hue(), saturation, lightness);
	}

	private static int outline(Hsl color, Tone tone) {
		// The +6 boost applies only above 8% saturation, so near-grey colors stay grey; e.g. 50
		// gives 56+6 = 62.
		double saturation = clamp(
				color.saturation() * 1.12D + (color.saturation() > 8D ? 6D : 0D), 0D, 96D);
		// On dark panels the outline lightness is 42 to 70, well above the surface band, so the
		// edge stands out.
		double lightness = tone == Tone.DARK
				? clamp(22D + color.lightness(), 42D, 70D)
				: clamp(color.lightness() - 12D, 48D, 76D);
		return hslRgb(color.hue(), saturation, lightness);
	}

	/// Choose the lighter or darker profile tint, whichever contrasts more with the head luminance.
	static int avatarBackground(int profileRgb, double headLuminance) {
		Hsl profile = hsl(profileRgb);
		// The light variant lies in 72 to 84 lightness and the dark one in 16 to 28; the hue and
		// saturation are kept.
		int light = hslRgb(profile.hue(), profile.saturation(),
				clamp(profile.lightness() + 30D, 72D, 84D));
		int dark = hslRgb(profile.hue(), profile.saturation(),
				clamp(profile.lightness() - 30D, 16D, 28D));
		double lightContrast = contrast(luminance(light), headLuminance);
		double darkContrast = contrast(luminance(dark), headLuminance);
		// Ties choose the light variant, and the result is forced opaque.
		return 0xFF000000 | (lightContrast >= darkContrast ? light : dark);
	}

	/// Alpha-weighted average luminance of the rendered head; 0.5 when it is fully transparent.
	static double headLuminance(int[] skin) {
		double weighted = 0;
		double coverage = 0;
		for (int pixel : SybevexPlayerHeadRaster.render(skin)) {
			// The unsigned shift reads the top byte as an alpha value from 0 to 255, even for
			// pixels with the sign bit set.
			double alpha = (pixel >>> 24) / 255D;
			weighted += luminance(pixel) * alpha;
			coverage += alpha;
		}
		return coverage == 0 ? 0.5D : weighted / coverage;
	}

	private static double contrast(double first, double second) {
		double brightest = Math.max(first, second);
		double darkest = Math.min(first, second);
		// Gives a ratio from 1 to 21, e.g. white on black gives 1.05/0.05 = 21; the 0.05 offset
		// avoids dividing by zero.
		return (brightest + 0.05D) / (darkest + 0.05D);
	}

	/// WCAG relative luminance with linear sRGB transfer.
	static double luminance(int rgb) {
		// The alpha byte is masked off and ignored.
		double red = linearChannel((rgb >> 16) & 0xFF);
		double green = linearChannel((rgb >> 8) & 0xFF);
		double blue = linearChannel(rgb & 0xFF);
		return red * 0.2126D + green * 0.7152D + blue * 0.0722D;
	}

	private static double linearChannel(int channel) {
		double value = channel / 255D;
		return value <= 0.04045D ? value / 12.92D : Math.pow((value + 0.055D) / 1.055D, 2.4D);
	}

	private static Hsl hsl(int rgb) {
		double red = ((rgb >> 16) & 0xFF) / 255D;
		double green = ((rgb >> 8) & 0xFF) / 255D;
		double blue = (rgb & 0xFF) / 255D;
		double maximum = Math.max(red, Math.max(green, blue));
		double minimum = Math.min(red, Math.min(green, blue));
		double delta = maximum - minimum;
		double lightness = (maximum + minimum) / 2;
		double hue = 0;
		if (delta > 0) {
			// The % 6 can give a negative hue when blue exceeds green; the next step wraps it into
			// 0 to 360.
			if (maximum == red) hue = 60 * (((green - blue) / delta) % 6);
			else if (maximum == green) hue = 60 * (((blue - red) / delta) + 2);
			else hue = 60 * (((red - green) / delta) + 4);
		}
		if (hue < 0) hue += 360;
		// Saturation and lightness are returned as percents, on the same scale that hslRgb reads.
		double saturation = delta == 0
				? 0 : delta / (1D - Math.abs(2 * lightness - 1D)) * 100D;
		return new Hsl(hue, saturation, lightness * 100D);
	}

	private static int hslRgb(double degrees, double percentSaturation, double percentLightness) {
		// Rounds to whole degrees and percents; e.g. 359.6 degrees rounds to 360 and wraps to 0.
		int hue = (int) Math.floor(degrees + 0.5D) % 360;
		double saturation = Math.floor(percentSaturation + 0.5D) / 100D;
		double lightness = Math.floor(percentLightness + 0.5D) / 100D;
		double chroma = (1D - Math.abs(2 * lightness - 1D)) * saturation;
		double prime = (hue / 60D) % 2D;
		double intermediate = chroma * (1D - Math.abs(prime - 1D));
		double match = lightness - chroma / 2D;
		double redUnit;
		double greenUnit;
		double blueUnit;
		if (hue < 60) {
			redUnit = chroma;
			greenUnit = intermediate;
			blueUnit = 0;
		} else if (hue < 120) {
			redUnit = intermediate;
			greenUnit = chroma;
			blueUnit = 0;
		} else if (hue < 180) {
			redUnit = 0;
			greenUnit = chroma;
			blueUnit = intermediate;
		} else if (hue < 240) {
			redUnit = 0;
			greenUnit = intermediate;
			blueUnit = chroma;
		} else if (hue < 300) {
			redUnit = intermediate;
			greenUnit = 0;
			blueUnit = chroma;
		} else {
			redUnit = chroma;
			greenUnit = 0;
			blueUnit = intermediate;
		}
		int red = (int) Math.round((redUnit + match) * 255D);
		int green = (int) Math.round((greenUnit + match) * 255D);
		int blue = (int) Math.round((blueUnit + match) * 255D);
		// No alpha is set, so callers OR in 0xFF000000 where they need an opaque color.
		return (red << 16) | (green << 8) | blue;
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.min(maximum, Math.max(minimum, value));
	}

	/// Panel colors and text choices for one profile pair.
	record Theme(int surfaceStartRgb, int surfaceEndRgb,
			int outlineStartRgb, int outlineEndRgb, Tone tone) {
		/**
		 * Dark text on light panels, light text on dark ones.
		 */
		int textArgb() {
			return tone == Tone.LIGHT ? 0xFF18181B : 0xFFF4F4F5;
		}

		int mutedArgb() {
			return tone == Tone.LIGHT ? 0xFF52525B : 0xFFA1A1AA;
		}

		int descriptionArgb(boolean hovered) {
			if (hovered) return textArgb();
			return tone == Tone.LIGHT ? mutedArgb() : 0xFFD4D4D8;
		}

		/**
		 * A shadow is only drawn on dark panels.
		 */
		boolean textShadow() {
			return tone == Tone.DARK;
		}
	}

	/// Non-negative hue in degrees and saturation/lightness in percent units.
	private record Hsl(double hue, double saturation, double lightness) {
	}
}
