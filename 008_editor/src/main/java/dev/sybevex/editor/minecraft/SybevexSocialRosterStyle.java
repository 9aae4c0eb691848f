/*
 * Maps a profile to roster row colors. Null or non-premium profiles use the default purple accent.
 * Premium ones tint the surface with their banner color and use their profile color for the
 * border. Offline rows are dimmed toward grey, and hovering strengthens the tint and border and
 * widens the accent bar.
 */
package dev.sybevex.editor.minecraft;

/** Deterministic row styling for roster lists. */
final class SybevexSocialRosterStyle {
	static final int BACKGROUND = 0xFF101012;
	static final int SURFACE = 0xFF191919;
	static final int BORDER = 0xFF303034;
	static final int ACCENT = 0xFF8054B7;
	private static final SybevexSocialRuntime.ProfileColors DEFAULT_COLORS =
			new SybevexSocialRuntime.ProfileColors(0x8054B7, 0x191919, false);

	private SybevexSocialRosterStyle() {
	}

	static SybevexSocialRuntime.ProfileColors colors(SybevexSocialRuntime.Profile profile) {
		// Non-premium profiles fall back to the defaults even when they carry their own colors.
		return profile != null && profile.profileColors().premium()
				? profile.profileColors() : DEFAULT_COLORS;
	}

	static boolean bannerAllowed(SybevexSocialRuntime.Profile profile) {
		return profile != null && profile.profileColors().premium() && profile.profileBanner() != null;
	}

	static Row row(SybevexSocialRuntime.Profile profile, boolean offline, boolean hovered) {
		SybevexSocialRuntime.ProfileColors colors = colors(profile);
		int primary = colors.premium() ? colors.bannerArgb() : ACCENT;
		int border = colors.premium() ? colors.profileArgb() : ACCENT;
		int background = colors.premium()
				? mix(SURFACE, primary, hovered ? 0.22D : 0.12D) : SURFACE;
		if (offline) {
			// Offline rows move 65% of the way toward grey, for both the accent and the border.
			primary = mix(primary, 0xFF71717A, 0.65D);
			border = mix(border, 0xFF71717A, 0.65D);
		}
		return new Row(background, mix(BORDER, border, hovered ? 0.9D : 0.5D),
				primary, hovered ? 3 : 1, bannerAllowed(profile));
	}

	static int mix(int base, int color, double amount) {
		// Interpolates each channel separately and ignores the input alpha, so the result is
		// always opaque; e.g. 0x000000 mixed with 0xFFFFFF at 0.5 gives 127.5, which rounds to
		// 0x80 for each channel.
		int red = (int) Math.round(((base >>> 16) & 0xFF)
				+ (((color >>> 16) & 0xFF) - ((base >>> 16) & 0xFF)) * amount);
		int green = (int) Math.round(((base >>> 8) & 0xFF)
				+ (((color >>> 8) & 0xFF) - ((base >>> 8) & 0xFF)) * amount);
		int blue = (int) Math.round((base & 0xFF)
				+ ((color & 0xFF) - (base & 0xFF)) * amount);
		return 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	record Row(int background, int border, int accent, int accentWidth, boolean banner) {
	}
}
