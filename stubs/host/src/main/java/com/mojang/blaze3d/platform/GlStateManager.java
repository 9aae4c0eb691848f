// Stand-in for the host (blaze3d, the game's render system): drawing and GL calls do nothing; the state setters keep what they are given so the getters can answer it.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    /**
     * Does nothing here, where the game's version makes the given GL program current.
     */
    public static void _glUseProgram(int program) {
    }

    /** Blend destination factors. */
    public enum class_4534 {
        ZERO(0),
        ONE(1),
        SRC_COLOR(0x0300),
        ONE_MINUS_SRC_COLOR(0x0301),
        SRC_ALPHA(0x0302),
        ONE_MINUS_SRC_ALPHA(0x0303),
        DST_ALPHA(0x0304),
        ONE_MINUS_DST_ALPHA(0x0305);

        public final int field_22528;

        class_4534(int value) {
            this.field_22528 = value;
        }
    }

    /** Blend source factors. */
    public enum class_4535 {
        ZERO(0),
        ONE(1),
        SRC_COLOR(0x0300),
        ONE_MINUS_SRC_COLOR(0x0301),
        SRC_ALPHA(0x0302),
        ONE_MINUS_SRC_ALPHA(0x0303),
        DST_ALPHA(0x0304),
        ONE_MINUS_DST_ALPHA(0x0305);

        public final int field_22545;

        class_4535(int value) {
            this.field_22545 = value;
        }
    }
}
