/*
 * Holds the toast colors as opaque ARGB constants and paints a toast's filled background and its
 * border with one shared fade alpha.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_332;

public final class SybevexToastSkin
{
    public static final int BACKGROUND = 0xff181818;
    public static final int BORDER = 0xff303030;
    public static final int TITLE = 0xffe5e5e5;
    public static final int DETAIL = 0xffb8b8b8;
    public static final int TRACK = 0xff303030;
    public static final int PROGRESS = 0xff474747;
    public static final int ACCENT = 0xff9b6add;

    private SybevexToastSkin()
    {
    }

    public static void surface(
        final class_332 graphics,
        final int x,
        final int y,
        final int width,
        final int height,
        final double alpha
    )
    {
        graphics.method_25294(x, y, x + width, y + height, alpha(BACKGROUND, alpha));
        graphics.method_49601(x, y, width, height, alpha(BORDER, alpha));
    }

    private static int alpha(final int color, final double alpha)
    {
        // Alpha is clamped to 0..1 and replaces the color's own alpha byte; 0.5 rounds to 128,
        // turning BACKGROUND into 0x80181818.
        return (int)Math.round(255.0D * Math.max(0.0D, Math.min(1.0D, alpha))) << 24 | color & 0xffffff;
    }
}
