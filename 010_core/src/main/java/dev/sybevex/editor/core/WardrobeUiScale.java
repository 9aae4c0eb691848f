package dev.sybevex.editor.core;

public final class WardrobeUiScale {
    public static final int PHYSICAL_PIXELS_PER_UNIT = 2;
    public static final int DESIGN_CANVAS_WIDTH = 960;
    public static final int DESIGN_CANVAS_HEIGHT = 540;

    private WardrobeUiScale() {
    }

    public static Viewport viewport(int physicalWidth, int physicalHeight, int minecraftGuiScale) {
        return new Viewport(physicalWidth, physicalHeight, minecraftGuiScale);
    }

    public static Viewport guiViewport(int guiWidth, int guiHeight, int minecraftGuiScale) {
        if (guiWidth < 1 || guiHeight < 1 || minecraftGuiScale < 1) {
            throw new IllegalArgumentException("Wardrobe GUI viewport dimensions must be positive");
        }

        // multiplyExact throws ArithmeticException instead of wrapping to a bogus size.
        return viewport(
                Math.multiplyExact(guiWidth, minecraftGuiScale),
                Math.multiplyExact(guiHeight, minecraftGuiScale),
                minecraftGuiScale
        );
    }

    /** Scale from design units to Minecraft GUI units, with one design unit spanning two physical pixels. */
    public static float renderScale(int minecraftGuiScale) {
        if (minecraftGuiScale < 1) {
            throw new IllegalArgumentException("Minecraft GUI scale must be positive");
        }
        // GUI scale 2 gives 1.0 and GUI scale 4 gives 0.5 GUI units per design unit.
        return (float) PHYSICAL_PIXELS_PER_UNIT / minecraftGuiScale;
    }

    /** Number of design units needed to cover the given physical pixels, rounded up. */
    public static int canvasDimension(int physicalPixels) {
        if (physicalPixels < 1) {
            throw new IllegalArgumentException("Physical canvas dimension must be positive");
        }
        // Rounds up, so 1919 pixels needs 960 units.
        return Math.max(1, (physicalPixels + PHYSICAL_PIXELS_PER_UNIT - 1) / PHYSICAL_PIXELS_PER_UNIT);
    }

    /** Converts a Minecraft GUI mouse coordinate into fixed design-canvas coordinates. */
    public static double canvasCoordinate(double minecraftGuiCoordinate, int minecraftGuiScale) {
        // Applies no fit scale or centering offset, unlike the Viewport conversions.
        return minecraftGuiCoordinate / renderScale(minecraftGuiScale);
    }

    public record Viewport(int physicalWidth, int physicalHeight, int minecraftGuiScale, int canvasWidth,
            int canvasHeight) {
        public Viewport {
            if (physicalWidth < 1 || physicalHeight < 1 || minecraftGuiScale < 1 || canvasWidth < 1
                    || canvasHeight < 1) {
                throw new IllegalArgumentException("Wardrobe viewport dimensions must be positive");
            }
        }

        /** The design canvas, fixed regardless of the physical size. Only the scale and offsets adapt. */
        public Viewport(int physicalWidth, int physicalHeight, int minecraftGuiScale) {
            this(physicalWidth, physicalHeight, minecraftGuiScale, DESIGN_CANVAS_WIDTH, DESIGN_CANVAS_HEIGHT);
        }

        public Viewport withCanvasSize(int width, int height) {
            return new Viewport(physicalWidth, physicalHeight, minecraftGuiScale, width, height);
        }

        public float fitScale() {
            // The canvas at two pixels per unit (1920x1080 for the design canvas). Taking the
            // smaller ratio keeps the whole canvas visible: 2560x1080 gives min(1.33, 1.0) = 1.0.
            float horizontal = (float) physicalWidth / (canvasWidth * PHYSICAL_PIXELS_PER_UNIT);
            float vertical = (float) physicalHeight / (canvasHeight * PHYSICAL_PIXELS_PER_UNIT);
            return Math.min(horizontal, vertical);
        }

        public float renderScale() {
            return WardrobeUiScale.renderScale(minecraftGuiScale) * fitScale();
        }

        public float guiOffsetX() {
            float guiViewportWidth = (float) physicalWidth / (float) minecraftGuiScale;
            // Centers the canvas. For 2560 pixels at GUI scale 2, the GUI width is 1280, the
            // render scale is 1.0, and the offset is (1280 - 960) / 2 = 160.
            return (guiViewportWidth - canvasWidth * renderScale()) * 0.5F;
        }

        public float guiOffsetY() {
            float guiViewportHeight = (float) physicalHeight / (float) minecraftGuiScale;
            return (guiViewportHeight - canvasHeight * renderScale()) * 0.5F;
        }

        public double canvasXCoordinate(double minecraftGuiCoordinate) {
            // Inverse of guiXCoordinate, mapping mouse positions back onto the centered canvas.
            return (minecraftGuiCoordinate - guiOffsetX()) / renderScale();
        }

        public double canvasYCoordinate(double minecraftGuiCoordinate) {
            return (minecraftGuiCoordinate - guiOffsetY()) / renderScale();
        }

        public float guiXCoordinate(double canvasCoordinate) {
            return guiOffsetX() + (float) canvasCoordinate * renderScale();
        }

        public float guiYCoordinate(double canvasCoordinate) {
            return guiOffsetY() + (float) canvasCoordinate * renderScale();
        }

        /** Converts a normalized 0-to-1 canvas percentage into fixed design-canvas coordinates. */
        public int canvasEdgeX(double normalizedPercentage) {
            return normalizedEdge(normalizedPercentage, canvasWidth());
        }

        /** Converts a normalized 0-to-1 canvas percentage into fixed design-canvas coordinates. */
        public int canvasEdgeY(double normalizedPercentage) {
            return normalizedEdge(normalizedPercentage, canvasHeight());
        }

        private static int normalizedEdge(double percentage, int canvasDimension) {
            if (!Double.isFinite(percentage) || percentage < 0.0 || percentage > 1.0) {
                throw new IllegalArgumentException("Viewport percentages must be from zero to one");
            }
            // Rounds half up: 0.5 of 540 gives 270. The result is at most the canvas size, so the
            // cast from long cannot overflow.
            return (int) Math.round(percentage * canvasDimension);
        }
    }
}
