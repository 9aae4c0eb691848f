/*
 * Draws a 16x16 character-grid badge scaled into a card's top-left corner, filling one rectangle
 * per horizontal run of equal pixels instead of one per pixel.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_332;

/** Pixel-art badge drawn in the top-left corner of favorite cards. */
final class WardrobeFavoriteIcon {
    static final int SIZE = 16;
    static final int LEFT = 1;
    static final int TOP = 5;

    /**
     * Each character maps to a color in render; '.' and any unmapped character draw nothing.
     */
    private static final String[] PIXELS = {
        "......OOOO......",
        "......OHHO......",
        ".....OOHHOO.....",
        ".....OHHGGO.....",
        ".OOOOOHHGGOOOOO.",
        "OOHHHHHGGGGGGGOO",
        "OGHHHHGGGGGGGGAO",
        "OOOGGGGGGGGAAOOO",
        "..OOGGGGGGAAOO..",
        "...OGGGGGAAAO...",
        "...OGGGGAAAOO...",
        "..OOGGGAAAAAO...",
        "..OGGGAAOAAAAO..",
        "..OGGAAOOOAAAO..",
        "..OGAAOO.OOAAO..",
        "..OOOOO...OOOO.."
    };

    private WardrobeFavoriteIcon() {
    }

    static WardrobeQuickMenuScreen.PixelRect bounds(WardrobeQuickMenuScreen.PixelRect card) {
        // Size is min(16, width − 2, height − 6), floored at 0: a 40x15 card gets a 9x9 icon; the
        // icon never grows past 16.
        int size = Math.min(SIZE, Math.max(0, Math.min(
            card.width() - LEFT - 1, card.height() - TOP - 1)));
        return new WardrobeQuickMenuScreen.PixelRect(
            card.x() + LEFT, card.y() + TOP, size, size);
    }

    static void render(class_332 graphics, WardrobeQuickMenuScreen.PixelRect card) {
        WardrobeQuickMenuScreen.PixelRect area = bounds(card);
        for (int y = 0; y < area.height(); y++) {
            // Nearest-neighbour row pick: at size 9, y = 8 samples row 8 * 16 / 9 = 14.
            String row = PIXELS[y * SIZE / area.height()];
            for (int x = 0; x < area.width();) {
                char pixel = row.charAt(x * SIZE / area.width());
                int end = x + 1;
                while (end < area.width() && row.charAt(end * SIZE / area.width()) == pixel) end++;
                int color = switch (pixel) {
                    case 'O' -> 0xFF2B1800;
                    case 'H' -> 0xFFFFF3A1;
                    case 'G' -> 0xFFFFD52A;
                    case 'A' -> 0xFFE99A0B;
                    // 0 marks transparency and is skipped below.
                    default -> 0;
                };
                if (color != 0) {
                    graphics.method_25294(area.x() + x, area.y() + y,
                        area.x() + end, area.y() + y + 1, color);
                }
                x = end;
            }
        }
    }
}
