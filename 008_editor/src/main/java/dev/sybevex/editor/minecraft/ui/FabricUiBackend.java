/*
 * Renders retained UI nodes into a bound class_332 graphics object and class_327 font. A caller
 * binds them with bindFrame, opens a frame with beginFrame, issues draw calls for surfaces,
 * circles, text, images, backdrop blur and previews, then closes with endFrame and unbindFrame.
 * Every paint runs inside withClip, which scissors to the requested clip intersected with the
 * frame viewport and counts nesting so endFrame can reject a leaked clip. Colors, metrics and
 * typography come from theme tokens, with fallbacks when a token is missing. Anti-aliased circles
 * are rasterized into small textures kept in an access-ordered cache that releaseResources and
 * shutdown free.
 */
package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.editor.minecraft.SybevexMenuTextures;
import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeGuiTextureBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;
import dev.sybevex.ui.api.ColorRgba;
import dev.sybevex.ui.api.PresenceGlyph;
import dev.sybevex.ui.api.PreviewScene;
import dev.sybevex.ui.api.Typography;
import dev.sybevex.ui.api.UiImageMask;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiNodeKind;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.api.UiUvRect;
import dev.sybevex.ui.spi.PreviewTicket;
import dev.sybevex.ui.spi.UiHostCapabilities;
import dev.sybevex.ui.spi.UiRenderBackend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

public final class FabricUiBackend implements UiRenderBackend {
    /**
     * Edge length in texels of every cached circle texture; drawCirclePaint insets its UV range by
     * half of one such texel on each side.
     */
    static final int CIRCLE_TEXTURE_SIZE = 64;
    /**
     * Samples per axis per texel in circlePixelArgb, so each texel averages 8 × 8 = 64 coverage
     * samples.
     */
    static final int CIRCLE_SUPERSAMPLING = 8;
    /**
     * Cache cap enforced by trimCircleTextures after each insert, so a 33rd distinct key evicts
     * the least recently used texture.
     */
    static final int MAX_CIRCLE_TEXTURES = 32;
    static final int SETTINGS_SEARCH_MATCH_BACKGROUND = 0xFFEADFFF;
    /**
     * Its low 24 bits are both applied to highlighted spans and compared in
     * settingsSearchHighlightRuns to find those spans again after wrapping, so the two uses depend
     * on this single value.
     */
    static final int SETTINGS_SEARCH_MATCH_FOREGROUND = 0xFF21152F;
    /**
     * Pixels the highlight box extends beyond a run on the left, the right and the top.
     */
    static final int SETTINGS_SEARCH_MATCH_TOP_EXPANSION = 1;

    private final class_310 minecraft;
    private final FabricUiImageResolver imageResolver;
    private final FabricUiPreviewDelegate previewDelegate;
    private final UiHostCapabilities capabilities;
    /**
     * Access-ordered map (third constructor argument true): get moves a key to the end, so the
     * first entry is the least recently used one, which trimCircleTextures evicts first.
     */
    private final Map<CircleTextureKey, class_1043> circleTextures = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Non-null only between bindFrame and unbindFrame; requireBound checks it together with font.
     */
    private class_332 graphics;
    private class_327 font;
    /**
     * Set by beginFrame and cleared by endFrame; withClip intersects every clip with it, so
     * clipping needs an open frame.
     */
    private UiRect frameViewport;
    private boolean frameActive;
    /**
     * True once the backdrop is blurred for the current binding, so drawBackdropBlur blurs at most
     * once between bindFrame and unbindFrame; bindFrame seeds it from precomposedBackdrop.
     */
    private boolean backdropBlurred;
    /**
     * One-shot flag from markBackdropPrecomposed, read and reset by the next bindFrame.
     */
    private boolean precomposedBackdrop;
    /**
     * Number of withClip scopes currently open; endFrame requires it to be zero.
     */
    private int clipDepth;

    public FabricUiBackend(
        class_310 minecraft,
        FabricUiImageResolver imageResolver,
        FabricUiPreviewDelegate previewDelegate
    ) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.imageResolver = Objects.requireNonNull(imageResolver, "imageResolver");
        this.previewDelegate = Objects.requireNonNull(previewDelegate, "previewDelegate");
        // Capability names advertised to the UI layer, kept in insertion order.
        Set<String> values = new LinkedHashSet<>();
        values.add("ui.rounded_rectangles");
        values.add("ui.nested_scissor");
        values.add("ui.antialiased_circles");
        values.add("ui.image_regions");
        values.add("ui.backdrop_blur");
        values.add("ui.accessibility_metadata");
        // 3D preview is advertised only when a delegate other than the NO_OP instance was
        // supplied, compared by identity.
        if (previewDelegate != FabricUiPreviewDelegate.NO_OP) {
            values.add("ui.preview_3d");
        }
        this.capabilities = new UiHostCapabilities(values);
    }

    @Override
    public UiHostCapabilities capabilities() {
        return capabilities;
    }

    /**
     * Attaches the graphics and font for one frame; refused while anything is already bound or a
     * frame is open, so each bindFrame must be matched by unbindFrame before the next.
     */
    public void bindFrame(class_332 newGraphics, class_327 newFont) {
        if (graphics != null || frameActive) {
            throw new IllegalStateException("A Fabric UI frame is already bound");
        }
        graphics = Objects.requireNonNull(newGraphics, "graphics");
        font = Objects.requireNonNull(newFont, "font");
        // Moves the precomposed flag into the blur state: if the caller already blurred the
        // backdrop, drawBackdropBlur skips its own blur for this binding.
        backdropBlurred = precomposedBackdrop;
        precomposedBackdrop = false;
    }

    /**
     * Must be called before bindFrame, since bindFrame reads and clears this flag.
     */
    public void markBackdropPrecomposed(boolean value) {
        if (graphics != null || frameActive) {
            throw new IllegalStateException("Backdrop state must be set before frame binding");
        }
        precomposedBackdrop = value;
    }

    /**
     * Clears all per-binding state; allowed when nothing is bound, but refused between beginFrame
     * and endFrame.
     */
    public void unbindFrame() {
        if (frameActive) {
            throw new IllegalStateException("Cannot unbind an active Fabric UI frame");
        }
        graphics = null;
        font = null;
        frameViewport = null;
        backdropBlurred = false;
        clipDepth = 0;
    }

    @Override
    public void beginFrame(UiRect viewport, UiTheme theme) {
        requireBound();
        Objects.requireNonNull(theme, "theme");
        if (frameActive) {
            throw new IllegalStateException("Fabric UI frame already started");
        }
        frameViewport = Objects.requireNonNull(viewport, "viewport");
        frameActive = true;
        clipDepth = 0;
    }

    @Override
    public void drawSurface(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        // The artwork scope tagged with the node id stays open for the whole paint and is closed
        // by try-with-resources even if painting throws.
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(node.id())) {
            drawSurfacePaint(node, bounds, clip, theme);
        }
    }

    private void drawSurfacePaint(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        requireFrame();
        Objects.requireNonNull(node, "node");
        UiStyle style = node.style();
        // The background token takes precedence over the fill token.
        String fillToken = style.backgroundColorToken() != null
            ? style.backgroundColorToken() : style.fillColorToken();
        // Circle nodes are painted only by drawCircle, so their surface pass is skipped.
        if (fillToken == null || node.kind() == UiNodeKind.CIRCLE) {
            return;
        }
        int fill = colorArgb(theme, fillToken, style.opacity(), 0);
        // A fully transparent fill, including the 0 fallback for a missing token, paints nothing
        // at all, not even stroke or shadow.
        if (fill >>> 24 == 0) {
            return;
        }
        // An explicit cornerRadius goes through FabricUiCorners.radius against the bounds and is
        // rounded; otherwise the radius token metric is used, 0 when absent.
        int radius = style.cornerRadius() == null
            ? metricPixels(theme, style.cornerRadiusToken(), 0)
            : (int) Math.round(FabricUiCorners.radius(bounds, style.cornerRadius().doubleValue()));
        int strokeWidth = metricPixels(theme, style.strokeWidthToken(), 0);
        int stroke = style.strokeColorToken() == null
            ? 0 : colorArgb(theme, style.strokeColorToken(), style.opacity(), 0);
        int shadow = metricPixels(theme, style.shadowToken(), 0);
        withClip(clip, () -> {
            PixelBounds pixels = pixelBounds(bounds);
            if (pixels.empty()) {
                return;
            }
            // The shadow is the same rounded shape moved down by shadow / 4 clamped to 1..3 pixels
            // (metric 8 gives 2, 20 gives 3, 2 gives 1) with a fixed color, painted first so the
            // body covers all of it but the offset strip.
            if (shadow > 0) {
                int offset = Math.max(1, Math.min(3, shadow / 4));
                roundedFill(pixels.offset(0, offset), radius, 0x38000000);
            }
            // A stroke is the full shape in stroke color with the fill painted over an inset copy;
            // the inset is capped at half the short side, so a 6-pixel-tall box with stroke width
            // 5 insets by 3 and leaves an empty inner box.
            if (strokeWidth > 0 && stroke >>> 24 != 0) {
                roundedFill(pixels, radius, stroke);
                PixelBounds inner = pixels.inset(Math.min(strokeWidth, pixels.shortSide() / 2));
                // The inner radius shrinks by the stroke width so the inner curve stays concentric
                // with the outer one.
                roundedFill(inner, Math.max(0, radius - strokeWidth), fill);
                return;
            }
            roundedFill(pixels, radius, fill);
        });
    }

    @Override
    public void drawCircle(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(node.id())) {
            drawCirclePaint(node, bounds, clip, theme);
        }
    }

    private void drawCirclePaint(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        requireFrame();
        Objects.requireNonNull(node, "node");
        // The semantic fill wins over the style background, the same order semanticCircleColor
        // uses; with neither token the circle is not drawn.
        String fillToken = node.semanticFillColorToken();
        if (fillToken == null) {
            fillToken = node.style().backgroundColorToken();
        }
        if (fillToken == null) {
            return;
        }
        int fill = colorArgb(theme, fillToken, node.style().opacity(), 0);
        // Without a stroke token, and when the stroke token is missing from the theme, the stroke
        // color reuses the fill.
        int stroke = node.style().strokeColorToken() == null
            ? fill : colorArgb(theme, node.style().strokeColorToken(), node.style().opacity(), fill);
        int strokeWidth = metricPixels(theme, node.style().strokeWidthToken(), 0);
        PresenceGlyph glyph = node.presencePresentation() == null
            ? PresenceGlyph.SOLID_CIRCLE : node.presencePresentation().glyph();
        PixelBounds square = squarePixelBounds(bounds);
        if (square.empty()) {
            return;
        }
        // Stroke width becomes a fraction of the drawn side, capped at 0.42, and enters the key in
        // thousandths so equal strokes share a texture: a 2-pixel stroke on a 16-pixel circle
        // gives 0.125, key 125.
        double strokeRatio = strokeWidth <= 0
            ? 0.0 : Math.min(0.42, strokeWidth / (double) Math.max(1, square.width()));
        // The key holds colors, stroke fraction and glyph but not size, so one texture serves
        // every circle size and the blit stretches it to the square.
        class_1043 texture = circleTexture(new CircleTextureKey(
            fill, stroke, (int) Math.round(strokeRatio * 1000.0), glyph));
        // UVs run from half a texel in to half a texel short of each edge, 0.5 / 64 = 0.0078125 up
        // to 0.9921875, with linear filtering.
        withClip(clip, () -> NativeGuiTextureBlit.blit(
            graphics,
            texture.method_4624(),
            NativeTextureFilter.LINEAR,
            square.left(), square.top(), square.right(), square.bottom(),
            0.5f / CIRCLE_TEXTURE_SIZE,
            1.0f - (0.5f / CIRCLE_TEXTURE_SIZE),
            0.5f / CIRCLE_TEXTURE_SIZE,
            1.0f - (0.5f / CIRCLE_TEXTURE_SIZE)));
    }

    @Override
    public void drawBackdropBlur(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        requireFrame();
        Objects.requireNonNull(node, "node");
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(clip, "clip");
        Objects.requireNonNull(theme, "theme");
        // Blur runs at most once per binding and only when the bounds overlap the clip; setting
        // the flag afterwards makes later blur nodes in the same binding return early.
        if (backdropBlurred || !bounds.intersects(clip)) {
            return;
        }
        FabricUiComposition.applyNativeBlur(NativeGui::blur, graphics);
        backdropBlurred = true;
    }

    @Override
    public void drawText(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(node.id())) {
            drawTextPaint(node, bounds, clip, theme);
        }
    }

    private void drawTextPaint(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        requireFrame();
        // Null or empty text draws nothing.
        if (node.text() == null || node.text().isEmpty()) {
            return;
        }
        UiStyle style = node.style();
        // Without a foreground token the theme's "color.text" is used, falling back to opaque
        // white if the theme lacks it.
        String colorToken = style.foregroundColorToken() == null
            ? "color.text" : style.foregroundColorToken();
        int color = colorArgb(theme, colorToken, style.opacity(), 0xFFFFFFFF);
        // An alpha of 3 or less out of 255 is treated as invisible and skipped.
        if (color >>> 24 <= 0x03) {
            return;
        }
        // When the typography token is missing from the theme, typography is null and the scale
        // stays 1.
        Typography typography = typography(theme, style.typographyToken());
        // 9.0 is the font's line height
        double scale = typography == null ? 1.0
            : Math.max(0.5, Math.min(3.0, typography.size() / 9.0));
        // Width is measured in unscaled font units, less 4 for the 2-unit inset on each side:
        // width 120 with typography size 18 gives scale 2 and floor(60) - 4 = 56 units.
        int availableWidth = Math.max(0, (int) Math.floor(bounds.width() / scale) - 4);
        if (availableWidth <= 0 || bounds.height() <= 0.0) {
            return;
        }
        double renderedFontHeight = 9.0 * scale;
        // The line advance never drops below the rendered glyph height, so lines do not overlap
        // even when typography.lineHeight is smaller.
        double lineAdvance = typography == null
            ? renderedFontHeight : Math.max(renderedFontHeight, typography.lineHeight());
        // Buttons always get one line; other nodes get as many whole advances as fit, at least
        // one, so height 40 with advance 18 gives 2.
        int maximumLines = node.kind() == UiNodeKind.BUTTON
            ? 1 : Math.max(1, (int) Math.floor(bounds.height() / lineAdvance));
        // Only settings nodes in the sybevex namespace that contain a start marker take the
        // highlight path.
        if (node.id().namespace().equals("sybevex")
                && node.id().path().startsWith("settings/")
                && node.text().contains("§d")) {
            // The highlight path reuses the width, line limit, scale and advance computed above.
            drawSettingsSearchText(node.text(), bounds, clip, availableWidth, maximumLines, scale,
                lineAdvance, renderedFontHeight, color);
            return;
        }
        // Buttons collapse to one ellipsized line; other nodes wrap at whitespace within
        // maximumLines.
        List<String> visibleLines = node.kind() == UiNodeKind.BUTTON
            ? singleLine(node.text(), availableWidth)
            : wrapText(node.text(), availableWidth, maximumLines);
        if (visibleLines.isEmpty()) {
            return;
        }
        // The block is one glyph height plus one advance per further line, centered vertically and
        // pinned to the top when it overflows: two lines of height 18 and advance 20 in a 60-high
        // box give 38 and start 11 below the top.
        double renderedBlockHeight = renderedFontHeight
            + Math.max(0, visibleLines.size() - 1) * lineAdvance;
        double startY = bounds.y() + Math.max(0.0, (bounds.height() - renderedBlockHeight) * 0.5);
        withClip(clip, () -> {
            for (int lineIndex = 0; lineIndex < visibleLines.size(); lineIndex++) {
                String line = visibleLines.get(lineIndex);
                // The method_1727 width is in font units, so it is multiplied by scale before a
                // button line is centered.
                double renderedWidth = font.method_1727(line) * scale;
                double x;
                if (node.kind() == UiNodeKind.BUTTON) {
                    x = bounds.x() + (bounds.width() - renderedWidth) * 0.5;
                } else {
                    x = bounds.x() + 2.0;
                }
                double y = startY + lineIndex * lineAdvance;
                // The paired method_22903 and method_22909 calls bracket the translate and scale
                // for each line, with the closing call in finally so it runs even if drawing
                // throws.
                graphics.method_51448().method_22903();
                try {
                    NativeGui.translate(graphics, (float) x, (float) y);
                    NativeGui.scale(graphics, (float) scale);
                    graphics.method_51433(font, line, 0, 0, color, false);
                } finally {
                    graphics.method_51448().method_22909();
                }
            }
        });
    }

    /**
     * Splits text at §d and §r markers into plain and highlighted spans, lays the styled result
     * out over several lines, and paints a background box behind each highlighted run before its
     * text.
     */
    private void drawSettingsSearchText(
        String sourceText,
        UiRect bounds,
        UiRect clip,
        int availableWidth,
        int requestedMaximumLines,
        double scale,
        double lineAdvance,
        double renderedFontHeight,
        int color
    ) {
        class_5250 text = class_2561.method_43473();
        boolean highlighted = false;
        int start = 0;
        // The loop runs to index == length so the trailing span is flushed; each marker closes the
        // span before it, so "ab§dcd§ref" yields "ab" plain, "cd" highlighted and "ef" plain,
        // while other § pairs and a final lone § stay in the text.
        for (int index = 0; index <= sourceText.length(); index++) {
            boolean marker = index + 1 < sourceText.length() && sourceText.charAt(index) == '§'
                && (sourceText.charAt(index + 1) == 'd' || sourceText.charAt(index + 1) == 'r');
            if (index != sourceText.length() && !marker) {
                continue;
            }
            class_5250 span = class_2561.method_43470(sourceText.substring(start, index));
            // Highlighted spans get the RGB of the foreground constant, the only trace of the
            // markers that settingsSearchHighlightRuns can read back once the text is split into
            // lines.
            text.method_10852(highlighted
                ? span.method_54663(SETTINGS_SEARCH_MATCH_FOREGROUND & 0xFFFFFF)
                : span);
            if (marker) {
                highlighted = sourceText.charAt(index + 1) == 'd';
                index++;
                start = index + 1;
            }
        }
        // The styled component is split by method_1728 at availableWidth; lines beyond
        // requestedMaximumLines are simply not drawn, and unlike wrapText no ellipsis is added.
        List<class_5481> lines = font.method_1728(text, availableWidth);
        int maximumLines = Math.min(requestedMaximumLines, lines.size());
        double lineSpan = Math.max(0, maximumLines - 1) * lineAdvance;
        // Vertical centering uses the same block-height rule as the plain path.
        double startY = bounds.y() + Math.max(0.0, (bounds.height() - renderedFontHeight - lineSpan) / 2.0);
        withClip(clip, () -> {
            // One transform covers all lines here, so each line's y is divided by scale to stay in
            // font units: advance 18 at scale 2 gives y 0, 9 and 18.
            graphics.method_51448().method_22903();
            try {
                NativeGui.translate(graphics, (float) (bounds.x() + 2.0), (float) startY);
                NativeGui.scale(graphics, (float) scale);
                for (int lineIndex = 0; lineIndex < maximumLines; lineIndex++) {
                    int y = (int) Math.round(lineIndex * lineAdvance / scale);
                    // Boxes are filled before the line's text so the text draws over them; each
                    // reaches one unit past the run on both sides and above, and ends at y + 9.
                    for (SearchHighlightRun run : settingsSearchHighlightRuns(lines.get(lineIndex))) {
                        // 9 is the font's line height
                        graphics.method_25294(
                            run.left() - SETTINGS_SEARCH_MATCH_TOP_EXPANSION,
                            y - SETTINGS_SEARCH_MATCH_TOP_EXPANSION,
                            run.right() + SETTINGS_SEARCH_MATCH_TOP_EXPANSION,
                            y + 9,
                            SETTINGS_SEARCH_MATCH_BACKGROUND);
                    }
                    graphics.method_51430(font, lines.get(lineIndex), 0, y, color, false);
                }
            } finally {
                graphics.method_51448().method_22909();
            }
        });
    }

    /**
     * Walks the line's characters with a running x in cursor; a run opens at the first character
     * whose color RGB equals the match foreground and closes at the next character that differs.
     * Single-element arrays let the lambda update both values.
     */
    private List<SearchHighlightRun> settingsSearchHighlightRuns(class_5481 line) {
        List<SearchHighlightRun> runs = new ArrayList<>();
        int[] cursor = { 0 };
        int[] runStart = { -1 };
        line.accept((index, style, codePoint) -> {
            boolean highlighted = style.method_10973() != null
                && style.method_10973().method_27716() == (SETTINGS_SEARCH_MATCH_FOREGROUND & 0xFFFFFF);
            if (highlighted && runStart[0] < 0) {
                runStart[0] = cursor[0];
            } else if (!highlighted && runStart[0] >= 0) {
                runs.add(new SearchHighlightRun(runStart[0], cursor[0]));
                runStart[0] = -1;
            }
            // Each advance is measured from a one-code-point sequence built with that character's
            // own style, so run edges follow styled widths.
            cursor[0] += font.method_30880(class_5481.method_30741(codePoint, style));
            return true;
        });
        // A run still open when the characters end is closed at the final cursor position.
        if (runStart[0] >= 0) {
            runs.add(new SearchHighlightRun(runStart[0], cursor[0]));
        }
        return runs;
    }

    private record SearchHighlightRun(int left, int right) {
    }

    /**
     * Line breaks become spaces, and the string is ellipsized only when its whole width exceeds
     * availableWidth.
     */
    private List<String> singleLine(String text, int availableWidth) {
        List<String> lines = new ArrayList<>(1);
        String normalized = text.replace('\r', ' ').replace('\n', ' ');
        lines.add(ellipsize(normalized, availableWidth, font.method_1727(normalized) > availableWidth));
        return lines;
    }

    private List<String> wrapText(String text, int availableWidth, int maximumLines) {
        return wrapText(font, text, availableWidth, maximumLines);
    }

    /**
     * Wraps text into at most maximumLines lines, breaking at newlines and, inside a paragraph, at
     * the last whitespace that fits; if content is left over, the last kept line is forced to end
     * in an ellipsis.
     */
    public static List<String> wrapText(
        class_327 font,
        String text,
        int availableWidth,
        int maximumLines
    ) {
        List<String> lines = new ArrayList<>(maximumLines);
        // CRLF and lone CR become LF, and the -1 split limit keeps trailing empty paragraphs so
        // blank lines survive.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        String[] paragraphs = normalized.split("\n", -1);
        boolean truncated = false;
        paragraphs:
        for (int paragraphIndex = 0; paragraphIndex < paragraphs.length; paragraphIndex++) {
            String remaining = paragraphs[paragraphIndex];
            // An empty paragraph produces an empty line that counts toward the limit.
            if (remaining.isEmpty()) {
                if (lines.size() >= maximumLines) {
                    truncated = true;
                    break;
                }
                lines.add("");
                continue;
            }
            while (!remaining.isEmpty()) {
                if (lines.size() >= maximumLines) {
                    truncated = true;
                    break paragraphs;
                }
                // visible is the prefix method_27523 returns for the width; when even the first
                // character does not fit, one whole code point is forced so the loop always
                // consumes input and terminates, with surrogate pairs kept together.
                String visible = font.method_27523(remaining, availableWidth);
                if (visible.isEmpty()) {
                    int characterLength = Character.charCount(remaining.codePointAt(0));
                    visible = remaining.substring(0, characterLength);
                }
                int consumed = visible.length();
                // Only when the paragraph does not fit entirely does the break move back to the
                // last whitespace, which is then consumed: "hello world" fitting only "hello wo"
                // gives "hello" with consumed 6. Whitespace at index 0, or none, leaves a hard cut
                // mid-word.
                if (consumed < remaining.length()) {
                    int whitespace = lastWhitespaceIndex(visible);
                    if (whitespace > 0) {
                        visible = visible.substring(0, whitespace);
                        consumed = whitespace + 1;
                    }
                }
                lines.add(trimTrailingWhitespace(visible));
                remaining = trimLeadingWhitespace(remaining.substring(consumed));
            }
            // Reaching the limit with paragraphs still to come counts as truncation, even if those
            // remaining paragraphs are empty.
            if (paragraphIndex + 1 < paragraphs.length && lines.size() >= maximumLines) {
                truncated = true;
                break;
            }
        }
        // The ellipsis replaces the end of the last kept line.
        if (truncated && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, ellipsize(font, lines.get(last), availableWidth, true));
        }
        return lines;
    }

    private String ellipsize(String value, int availableWidth, boolean required) {
        return ellipsize(font, value, availableWidth, required);
    }

    /**
     * When required is false, text that fits is returned unchanged. Otherwise the text is cut to
     * leave room for "…" with trailing whitespace removed before it; if "…" alone is wider than
     * the space, only the part of it that fits is returned, possibly empty.
     */
    private static String ellipsize(
        class_327 font,
        String value,
        int availableWidth,
        boolean required
    ) {
        if (!required && font.method_1727(value) <= availableWidth) {
            return value;
        }
        String ellipsis = "…";
        int ellipsisWidth = font.method_1727(ellipsis);
        if (ellipsisWidth > availableWidth) {
            return font.method_27523(ellipsis, availableWidth);
        }
        String prefix = font.method_27523(value, Math.max(0, availableWidth - ellipsisWidth));
        return trimTrailingWhitespace(prefix) + ellipsis;
    }

    /**
     * Returns -1 when the string holds no whitespace.
     */
    private static int lastWhitespaceIndex(String value) {
        for (int index = value.length() - 1; index >= 0; index--) {
            if (Character.isWhitespace(value.charAt(index))) {
                return index;
            }
        }
        return -1;
    }

    private static String trimLeadingWhitespace(String value) {
        int index = 0;
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) {
            index++;
        }
        return value.substring(index);
    }

    private static String trimTrailingWhitespace(String value) {
        int index = value.length();
        while (index > 0 && Character.isWhitespace(value.charAt(index - 1))) {
            index--;
        }
        return value.substring(0, index);
    }

    @Override
    public void drawImage(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(node.id())) {
            drawImagePaint(node, bounds, clip, theme);
        }
    }

    private void drawImagePaint(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
        requireFrame();
        Objects.requireNonNull(theme, "theme");
        // The image id is first checked as a menu sprite; sprites are drawn through
        // SybevexMenuTextures with the style opacity and corner radius, and the resolver is
        // consulted only for other ids.
        class_2960 sprite = class_2960.method_60655(
                node.imageId().namespace(), node.imageId().path());
        if (SybevexMenuTextures.isSprite(sprite)) {
            PixelBounds destination = pixelBounds(bounds);
            double radius = node.style().cornerRadius() == null ? 0.0
                    : node.style().cornerRadius().doubleValue();
            if (!destination.empty()) {
                withClip(clip, () -> FabricUiCorners.draw(graphics, bounds, radius,
                        () -> SybevexMenuTextures.drawSprite(graphics, sprite,
                                destination.left(), destination.top(), destination.width(),
                                destination.height(), (float) node.style().opacity())));
            }
            return;
        }
        FabricUiImageBinding binding = imageResolver.resolve(node.imageId());
        // An image id the resolver cannot bind draws nothing.
        if (binding == null) {
            return;
        }
        // The placement gives both the destination rectangle within bounds and the texture UV
        // range for the node's image region.
        FabricUiImagePlacement placement = FabricUiImagePlacement.resolve(
            bounds, binding, node.imageRegion());
        PixelBounds destination = pixelBounds(placement.destination());
        if (destination.empty()) {
            return;
        }
        UiUvRect uv = placement.textureUv();
        int tint = multiplyAlpha(binding.tintArgb(), node.style().opacity());
        // Without an explicit corner radius, a CIRCLE mask passes 0.5 to FabricUiCorners.draw and
        // every other mask passes 0.
        double radius = node.style().cornerRadius() == null
            ? (node.imageRegion().mask() == UiImageMask.CIRCLE ? 0.5 : 0.0)
            : node.style().cornerRadius().doubleValue();
        withClip(clip, () -> FabricUiCorners.draw(
            graphics, placement.destination(), radius,
            () -> drawImage(binding, destination, uv, tint)));
    }

    private void drawImage(
        FabricUiImageBinding binding,
        PixelBounds destination,
        UiUvRect uv,
        int tint
    ) {
        // An opaque white tint takes the UV blit path with the binding's filter; any other tint
        // goes through NativeBlit, which receives the tint but needs integer source texel
        // rectangles.
        if (tint == 0xFFFFFFFF) {
            class_1044 texture = minecraft.method_1531()
                    .method_4619(binding.textureId());
            NativeGuiTextureBlit.blit(graphics,
                    texture.method_4624(),
                    imageFilter(binding),
                    destination.left(), destination.top(),
                    destination.right(), destination.bottom(),
                    (float) uv.u0(), (float) uv.u1(), (float) uv.v0(), (float) uv.v1());
            return;
        }
        // UVs become texel rectangles by flooring the start and ceiling the end, at least 1 texel
        // each: u0 0.25 and u1 0.5 on a 64-wide texture give x 16 and width 16.
        int sourceX = (int) Math.floor(uv.u0() * binding.textureWidth());
        int sourceY = (int) Math.floor(uv.v0() * binding.textureHeight());
        int sourceWidth = Math.max(1, (int) Math.ceil(uv.u1() * binding.textureWidth()) - sourceX);
        int sourceHeight = Math.max(1, (int) Math.ceil(uv.v1() * binding.textureHeight()) - sourceY);
        NativeBlit.blit(
            graphics,
            NativePipeline.GUI_TEXTURED,
            binding.textureId(),
            destination.left(),
            destination.top(),
            sourceX,
            sourceY,
            destination.width(),
            destination.height(),
            sourceWidth,
            sourceHeight,
            binding.textureWidth(),
            binding.textureHeight(),
            tint
        );
    }

    /**
     * Pixel-perfect bindings sample with nearest filtering, all other samplings with linear.
     */
    static NativeTextureFilter imageFilter(FabricUiImageBinding binding) {
        Objects.requireNonNull(binding, "binding");
        return binding.sampling() == FabricUiImageBinding.Sampling.PIXEL_PERFECT
                ? NativeTextureFilter.NEAREST
                : NativeTextureFilter.LINEAR;
    }

    @Override
    public void preparePreview(PreviewTicket ticket, PreviewScene scene) {
        previewDelegate.prepare(ticket, scene);
    }

    @Override
    public void renderPreview(
        PreviewTicket ticket,
        PreviewScene scene,
        UiRect bounds,
        UiRect clip,
        long monotonicMillis
    ) {
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.element(ticket.nodeId())) {
            previewDelegate.render(ticket, scene, bounds, clip, monotonicMillis);
        }
    }

    @Override
    public void pausePreview(PreviewTicket ticket) {
        previewDelegate.pause(ticket);
    }

    @Override
    public void releasePreview(PreviewTicket ticket) {
        previewDelegate.release(ticket);
    }

    @Override
    public void endFrame() {
        // Rejects a frame ending with clip scopes still open; the binding remains, so another
        // beginFrame or unbindFrame may follow.
        requireFrame();
        if (clipDepth != 0) {
            throw new IllegalStateException("Fabric UI clip stack leaked across the frame");
        }
        frameActive = false;
        frameViewport = null;
    }

    @Override
    public void releaseResources() {
        for (class_1043 texture : circleTextures.values()) {
            texture.close();
        }
        circleTextures.clear();
    }

    @Override
    public void shutdown() {
        releaseResources();
        previewDelegate.close();
    }

    /**
     * Scissors to the requested clip intersected with the frame viewport, rounded outward to whole
     * pixels, and skips draw entirely when that is empty. Depth is decremented and method_44380
     * called in finally, so an exception inside draw leaves the count balanced.
     */
    private void withClip(UiRect requestedClip, Runnable draw) {
        UiRect effective = frameViewport.intersection(Objects.requireNonNull(requestedClip, "clip"));
        PixelBounds pixels = pixelBounds(effective);
        if (pixels.empty()) {
            return;
        }
        NativeScissor.enable(graphics, pixels.left(), pixels.top(), pixels.right(), pixels.bottom());
        clipDepth++;
        try {
            draw.run();
        } finally {
            clipDepth--;
            graphics.method_44380();
        }
    }

    /**
     * The radius is clamped to half the short side; radius 0 fills one rectangle, otherwise each
     * pixel row is filled with that row's corner inset.
     */
    private void roundedFill(PixelBounds bounds, int requestedRadius, int color) {
        if (bounds.empty()) {
            return;
        }
        int radius = Math.max(0, Math.min(requestedRadius, Math.min(bounds.width(), bounds.height()) / 2));
        if (radius == 0) {
            graphics.method_25294(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), color);
            return;
        }
        for (int row = 0; row < bounds.height(); row++) {
            int inset = roundedInset(radius, row, bounds.height());
            graphics.method_25294(bounds.left() + inset, bounds.top() + row,
                bounds.right() - inset, bounds.top() + row + 1, color);
        }
    }

    /**
     * Rows within radius of the top or bottom are inset by the circle equation at the row's pixel
     * center; rows between get 0. With radius 4 and height 10: row 0 has dy 3.5 and inset ceil(4 -
     * 1.94) = 3, row 3 has dy 0.5 and inset 1, and row 9 mirrors row 0.
     */
    static int roundedInset(int radius, int row, int height) {
        if (radius <= 0 || row < 0 || row >= height) {
            return 0;
        }
        double dy;
        if (row < radius) {
            dy = radius - row - 0.5;
        } else if (row >= height - radius) {
            dy = row - (height - radius) + 0.5;
        } else {
            return 0;
        }
        return (int) Math.ceil(radius
            - Math.sqrt(Math.max(0.0, radius * radius - dy * dy)));
    }

    /**
     * An equal key returns the cached texture and marks it most recently used; otherwise all
     * texels are rasterized, wrapped in a NativeDynamicTexture, cached and trimmed. If building
     * throws, the image is closed before the failure is rethrown.
     */
    private class_1043 circleTexture(CircleTextureKey key) {
        class_1043 existing = circleTextures.get(key);
        if (existing != null) {
            return existing;
        }
        class_1011 image = new class_1011(
            CIRCLE_TEXTURE_SIZE,
            CIRCLE_TEXTURE_SIZE,
            true);
        try {
            for (int y = 0; y < CIRCLE_TEXTURE_SIZE; y++) {
                for (int x = 0; x < CIRCLE_TEXTURE_SIZE; x++) {
                    NativePixels.set(image, x, y, circlePixelArgb(x, y, key));
                }
            }
            class_1043 created = new NativeDynamicTexture(
                () -> "Sybevex retained UI anti-aliased circle", image);
            circleTextures.put(key, created);
            trimCircleTextures();
            return created;
        } catch (RuntimeException | Error failure) {
            image.close();
            throw failure;
        }
    }

    private void trimCircleTextures() {
        // Removes entries from the front, the least recently used, closing each evicted texture.
        while (circleTextures.size() > MAX_CIRCLE_TEXTURES) {
            var iterator = circleTextures.entrySet().iterator();
            var eldest = iterator.next();
            iterator.remove();
            eldest.getValue().close();
        }
    }

    /**
     * Tests 64 sub-samples per texel against the glyph and sorts inside samples into stroke (at or
     * beyond strokeRadius) and fill. Channels are the sample-weighted mix of both colors, and
     * alpha is the mixed alpha times the covered fraction, rounded to nearest: 32 fill samples at
     * alpha 255 give (255 × 32 + 32) / 64 = 128.
     */
    static int circlePixelArgb(int x, int y, CircleTextureKey key) {
        if (x < 0 || y < 0 || x >= CIRCLE_TEXTURE_SIZE || y >= CIRCLE_TEXTURE_SIZE) {
            return 0x00000000;
        }
        int fillSamples = 0;
        int strokeSamples = 0;
        int totalSamples = CIRCLE_SUPERSAMPLING * CIRCLE_SUPERSAMPLING;
        double center = CIRCLE_TEXTURE_SIZE / 2.0;
        // The radius leaves 1.5 texels of margin: center 32, radius 30.5.
        double radius = center - 1.5;
        double strokeRatio = key.strokePermille() / 1000.0;
        // Samples from strokeRadius outward count as stroke: 125 permille on radius 30.5 gives
        // strokeRadius 26.6875.
        double strokeRadius = radius * Math.max(0.0, 1.0 - strokeRatio);
        for (int sampleY = 0; sampleY < CIRCLE_SUPERSAMPLING; sampleY++) {
            double py = y + (sampleY + 0.5) / CIRCLE_SUPERSAMPLING;
            for (int sampleX = 0; sampleX < CIRCLE_SUPERSAMPLING; sampleX++) {
                double px = x + (sampleX + 0.5) / CIRCLE_SUPERSAMPLING;
                double dx = px - center;
                double dy = py - center;
                double distance = Math.sqrt(dx * dx + dy * dy);
                int part = glyphPart(key.glyph(), dx, dy, distance, radius);
                if (part == 0) {
                    continue;
                }
                boolean outerStroke = strokeRatio > 0.0 && distance >= strokeRadius;
                if (outerStroke) {
                    strokeSamples++;
                } else {
                    fillSamples++;
                }
            }
        }
        int visibleSamples = fillSamples + strokeSamples;
        if (visibleSamples == 0) {
            return 0x00000000;
        }
        int red = blendedChannel(key.fillArgb() >> 16, key.strokeArgb() >> 16, fillSamples, strokeSamples, visibleSamples);
        int green = blendedChannel(key.fillArgb() >> 8, key.strokeArgb() >> 8, fillSamples, strokeSamples, visibleSamples);
        int blue = blendedChannel(key.fillArgb(), key.strokeArgb(), fillSamples, strokeSamples, visibleSamples);
        int fillAlpha = key.fillArgb() >>> 24;
        int strokeAlpha = key.strokeArgb() >>> 24;
        int weightedAlpha = (fillAlpha * fillSamples + strokeAlpha * strokeSamples + visibleSamples / 2) / visibleSamples;
        int alpha = (weightedAlpha * visibleSamples + totalSamples / 2) / totalSamples;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Returns 1 when a sample belongs to the glyph, always within radius. HOLLOW_CIRCLE keeps
     * samples from 0.66 radius outward, CRESCENT drops a disc centered at (0.34r, -0.18r) of
     * squared radius 0.63r², and MINUS drops a bar of |dy| ≤ 0.18r and |dx| ≤ 0.55r.
     */
    private static int glyphPart(PresenceGlyph glyph, double dx, double dy, double distance, double radius) {
        if (distance > radius) {
            return 0;
        }
        return switch (glyph) {
            case SOLID_CIRCLE -> 1;
            case HOLLOW_CIRCLE -> distance >= radius * 0.66 ? 1 : 0;
            case CRESCENT -> {
                double cutX = dx - radius * 0.34;
                double cutY = dy + radius * 0.18;
                yield cutX * cutX + cutY * cutY >= radius * radius * 0.63 ? 1 : 0;
            }
            case MINUS -> Math.abs(dy) <= radius * 0.18 && Math.abs(dx) <= radius * 0.55 ? 0 : 1;
        };
    }

    /**
     * Masks the low 8 bits of each argument, so callers can pass argb >> 16 or argb >> 8 unmasked;
     * the result is rounded to nearest.
     */
    private static int blendedChannel(int fill, int stroke, int fillSamples, int strokeSamples, int visibleSamples) {
        return ((fill & 0xFF) * fillSamples + (stroke & 0xFF) * strokeSamples + visibleSamples / 2) / visibleSamples;
    }

    /**
     * Same token precedence as drawCirclePaint; returns 0 when neither token is set.
     */
    static int semanticCircleColor(UiNode node, UiTheme theme) {
        String token = Objects.requireNonNull(node, "node").semanticFillColorToken();
        if (token == null) {
            token = node.style().backgroundColorToken();
        }
        return token == null ? 0 : colorArgb(theme, token, node.style().opacity(), 0);
    }

    /**
     * Rounds outward, so x 1.4 to 10.2 becomes pixels 1 to 11 and the whole logical rectangle is
     * covered.
     */
    static PixelBounds pixelBounds(UiRect bounds) {
        return new PixelBounds(
            (int) Math.floor(bounds.x()),
            (int) Math.floor(bounds.y()),
            (int) Math.ceil(bounds.right()),
            (int) Math.ceil(bounds.bottom()));
    }

    /**
     * Builds a square from the shorter side around the rounded center: 20 × 10 at the origin gives
     * side 10, center (10, 5) and the square 5..15 by 0..10. With an odd side the extra pixel goes
     * right and down.
     */
    static PixelBounds squarePixelBounds(UiRect bounds) {
        double sideLogical = Math.min(bounds.width(), bounds.height());
        int side = Math.max(0, (int) Math.round(sideLogical));
        int centerX = (int) Math.round(bounds.x() + bounds.width() * 0.5);
        int centerY = (int) Math.round(bounds.y() + bounds.height() * 0.5);
        int left = centerX - side / 2;
        int top = centerY - side / 2;
        return new PixelBounds(left, top, left + side, top + side);
    }

    /**
     * The theme color's alpha is scaled by the clamped opacity. A token the theme rejects with
     * IllegalArgumentException yields the fallback with opacity applied, while a null token yields
     * the fallback unchanged.
     */
    static int colorArgb(UiTheme theme, String token, double opacity, int fallback) {
        if (token == null) {
            return fallback;
        }
        try {
            ColorRgba color = theme.color(token);
            int alpha = (int) Math.round(color.alpha() * clampOpacity(opacity));
            return (alpha << 24) | (color.red() << 16) | (color.green() << 8) | color.blue();
        } catch (IllegalArgumentException missingToken) {
            return multiplyAlpha(fallback, opacity);
        }
    }

    /**
     * Rounds the theme metric and clamps negatives to 0; a null or missing token gives the
     * fallback.
     */
    private static int metricPixels(UiTheme theme, String token, int fallback) {
        if (token == null) {
            return fallback;
        }
        try {
            return Math.max(0, (int) Math.round(theme.metric(token)));
        } catch (IllegalArgumentException missingToken) {
            return fallback;
        }
    }

    private static Typography typography(UiTheme theme, String token) {
        // A null token means "typography.body"; a token the theme rejects yields null, which
        // callers treat as scale 1.
        String resolved = token == null ? "typography.body" : token;
        try {
            return theme.typography(resolved);
        } catch (IllegalArgumentException missingToken) {
            return null;
        }
    }

    static int multiplyAlpha(int argb, double opacity) {
        // Opacity is clamped to 0..1 before scaling, so alpha 255 at opacity 0.5 becomes
        // round(127.5) = 128, and RGB is untouched.
        int alpha = (int) Math.round((argb >>> 24) * clampOpacity(opacity));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    private static double clampOpacity(double opacity) {
        return Math.max(0.0, Math.min(1.0, opacity));
    }

    private void requireBound() {
        if (graphics == null || font == null) {
            throw new IllegalStateException("No Fabric UI extractor/font frame is bound");
        }
    }

    private void requireFrame() {
        requireBound();
        if (!frameActive) {
            throw new IllegalStateException("Fabric UI frame is not active");
        }
    }

    /**
     * Value key for the circle cache; equals and hashCode cover all four fields, so any circles
     * with identical colors, stroke permille and glyph share one texture.
     */
    static final class CircleTextureKey {
        private final int fillArgb;
        private final int strokeArgb;
        private final int strokePermille;
        private final PresenceGlyph glyph;

        CircleTextureKey(int fillArgb, int strokeArgb, int strokePermille, PresenceGlyph glyph) {
            this.fillArgb = fillArgb;
            this.strokeArgb = strokeArgb;
            // Clamped to 0..420, matching the 0.42 cap applied in drawCirclePaint.
            this.strokePermille = Math.max(0, Math.min(420, strokePermille));
            this.glyph = Objects.requireNonNull(glyph, "glyph");
        }

        int fillArgb() {
            return fillArgb;
        }

        int strokeArgb() {
            return strokeArgb;
        }

        int strokePermille() {
            return strokePermille;
        }

        PresenceGlyph glyph() {
            return glyph;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CircleTextureKey that)) {
                return false;
            }
            return fillArgb == that.fillArgb
                && strokeArgb == that.strokeArgb
                && strokePermille == that.strokePermille
                && glyph == that.glyph;
        }

        @Override
        public int hashCode() {
            return Objects.hash(fillArgb, strokeArgb, strokePermille, glyph);
        }
    }

    /**
     * Integer pixel rectangle whose constructor pulls right and bottom up to left and top, so
     * width and height are never negative and empty means either is zero.
     */
    static final class PixelBounds {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;

        PixelBounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = Math.max(left, right);
            this.bottom = Math.max(top, bottom);
        }

        int left() {
            return left;
        }

        int top() {
            return top;
        }

        int right() {
            return right;
        }

        int bottom() {
            return bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }

        int shortSide() {
            return Math.min(width(), height());
        }

        boolean empty() {
            return width() <= 0 || height() <= 0;
        }

        /**
         * Shifts all four edges by the same amount, keeping the size.
         */
        PixelBounds offset(int x, int y) {
            return new PixelBounds(left + x, top + y, right + x, bottom + y);
        }

        /**
         * Negative values act as 0, and an inset past the middle collapses the result to zero size
         * at left + amount, top + amount.
         */
        PixelBounds inset(int value) {
            int amount = Math.max(0, value);
            return new PixelBounds(
                left + amount,
                top + amount,
                Math.max(left + amount, right - amount),
                Math.max(top + amount, bottom - amount));
        }
    }
}
