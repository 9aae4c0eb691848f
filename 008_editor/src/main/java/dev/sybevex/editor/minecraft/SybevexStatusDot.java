/*
 * Draws small round status dots from a texture atlas built on first draw. The atlas has one
 * 64-pixel cell per palette color, each a colored disc inside a dark ring, antialiased with 8×8
 * sub-samples per pixel. draw picks the cell whose color matches, computes inset UVs and submits a
 * single textured blit with the requested opacity in the vertex color. The atlas lives in a
 * volatile field. close releases it, re-queuing itself through execute when called off the render
 * thread.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.BlitRenderState;
import dev.sybevex.editor.minecraft.compat.GuiGraphicsAccessor;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;
import dev.sybevex.editor.minecraft.compat.NativeTextureSampling;
import dev.sybevex.editor.minecraft.compat.TextureSetup;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_310;
import net.minecraft.class_332;

final class SybevexStatusDot implements AutoCloseable
{
    /**
     * Side of one atlas cell in pixels. The atlas is this many pixels times the palette size wide
     * and this many pixels tall.
     */
    private static final int STATUS_DOT_TEXTURE_SIZE = 64;
    /**
     * Sub-samples per axis, so 64 per pixel. It also caps the palette size checked in the
     * constructor.
     */
    private static final int STATUS_DOT_SUPERSAMPLING = 8;
    /**
     * Distances from the cell center at 32.0: samples within 20.5 take the status color, those
     * between 20.5 and 30.5 take the ring color, and the rest are transparent, leaving a clear
     * margin of 1.5 pixels.
     */
    private static final double STATUS_DOT_OUTER_RADIUS = 30.5D;
    private static final double STATUS_DOT_INNER_RADIUS = 20.5D;
    private static final int STATUS_DOT_RING_RGB = 0x11151b;
    private final int[] colors;
    private volatile class_1043 atlas;

    SybevexStatusDot(final int... colorValues)
    {
        // An empty palette would give a zero-width atlas and a zero divisor in uv.
        if(colorValues.length == 0 || colorValues.length > STATUS_DOT_SUPERSAMPLING)
        {
            throw new IllegalArgumentException("Status palette size");
        }
        // Cloning keeps later writes to the caller's array out of the palette.
        colors = colorValues.clone();
    }

    void draw(final class_332 graphics, final int centerX, final int centerY, final int color, final int diameter, final double alpha)
    {
        if(diameter <= 0 || alpha <= 0.0D)
        {
            return;
        }
        ensureAtlas();
        // A color not in the palette falls back to slot 0 and draws the first color instead of
        // failing.
        var slot = 0;
        for(var index = 0; index < colors.length; index++)
        {
            if(colors[index] == color)
            {
                slot = index;
                break;
            }
        }
        final var uv = uv(slot, colors.length);
        // Integer halving floors, so diameter 7 around center 10 spans 7 to 14.
        final var left = centerX - diameter / 2;
        final var top = centerY - diameter / 2;
        // Opacity above 1 is capped, then scaled into the top byte over white RGB, so only
        // transparency changes the texture; alpha 0.5 rounds 127.5 up to 128, giving 0x80ffffff.
        final var shader = (int)Math.round(255.0D * Math.min(1.0D, alpha)) << 24 | 0xffffff;
        ((GuiGraphicsAccessor)graphics).sybevex$renderState().submitGuiElement(new BlitRenderState(
            NativePipeline.GUI_TEXTURED,
            TextureSetup.singleTexture(NativeTextureSampling.clamp(atlas.method_4624(), NativeTextureFilter.LINEAR)),
            NativeGui.pose2d(graphics),
            left,
            top,
            left + diameter,
            top + diameter,
            uv.u0(),
            uv.u1(),
            uv.v0(),
            uv.v1(),
            shader,
            NativeGui.scissor()
        ));
    }

    static Uv uv(final int index, final int count)
    {
        // Each UV sits half a texel inside its cell edge so linear filtering never blends in a
        // neighboring cell; slot 1 of 3 has a 192-wide atlas and u from 64.5/192 to 127.5/192.
        final var atlasWidth = STATUS_DOT_TEXTURE_SIZE * count;
        return new Uv(
            (index * STATUS_DOT_TEXTURE_SIZE + 0.5F) / atlasWidth,
            ((index + 1) * STATUS_DOT_TEXTURE_SIZE - 0.5F) / atlasWidth,
            0.5F / STATUS_DOT_TEXTURE_SIZE,
            (STATUS_DOT_TEXTURE_SIZE - 0.5F) / STATUS_DOT_TEXTURE_SIZE
        );
    }

    private void ensureAtlas()
    {
        if(atlas != null)
        {
            return;
        }
        // The image is allocated before the try so the catch can close it if filling or wrapping
        // fails; on success it is passed to the texture and not closed here.
        final var image = new class_1011(STATUS_DOT_TEXTURE_SIZE * colors.length, STATUS_DOT_TEXTURE_SIZE, true);
        try
        {
            for(var index = 0; index < colors.length; index++)
            {
                for(var y = 0; y < STATUS_DOT_TEXTURE_SIZE; y++)
                {
                    for(var x = 0; x < STATUS_DOT_TEXTURE_SIZE; x++)
                    {
                        NativePixels.set(image, index * STATUS_DOT_TEXTURE_SIZE + x, y, pixelArgb(x, y, colors[index]));
                    }
                }
            }
            // The field is set only after every pixel is written, so a failure leaves it null and
            // the next draw tries again.
            atlas = new NativeDynamicTexture(() -> "Sybevex supersampled status dots", image);
        }
        catch(RuntimeException | Error failure)
        {
            image.close();
            throw failure;
        }
    }

    @Override
    public void close()
    {
        if(atlas == null)
        {
            return;
        }
        // Off the render thread the call is queued and returns at once; the queued call checks
        // atlas again before closing.
        if(!RenderSystem.isOnRenderThread())
        {
            class_310.method_1551().execute(this::close);
            return;
        }
        atlas.close();
        atlas = null;
    }

    record Uv(float u0, float u1, float v0, float v1)
    {
    }

    /**
     * Coordinates outside the cell give transparent black. Alpha is the rounded share of the 64
     * sub-samples within the outer radius. Each channel averages status and ring colors over the
     * covered sub-samples only, so edges fade by alpha without darkening. A pixel next to the
     * center has all 64 sub-samples inside, giving alpha 255 and the pure status color.
     */
    static int pixelArgb(final int x, final int y, final int color)
    {
        if(x < 0 || y < 0 || x >= STATUS_DOT_TEXTURE_SIZE || y >= STATUS_DOT_TEXTURE_SIZE)
        {
            return 0;
        }
        var outside = 0;
        var inside = 0;
        final var outerSquared = STATUS_DOT_OUTER_RADIUS * STATUS_DOT_OUTER_RADIUS;
        final var innerSquared = STATUS_DOT_INNER_RADIUS * STATUS_DOT_INNER_RADIUS;
        final var center = STATUS_DOT_TEXTURE_SIZE / 2.0D;
        final var samples = STATUS_DOT_SUPERSAMPLING * STATUS_DOT_SUPERSAMPLING;
        for(var sampleY = 0; sampleY < STATUS_DOT_SUPERSAMPLING; sampleY++)
        {
            final var dy = (y + (sampleY + 0.5D) / STATUS_DOT_SUPERSAMPLING) - center;
            for(var sampleX = 0; sampleX < STATUS_DOT_SUPERSAMPLING; sampleX++)
            {
                final var dx = (x + (sampleX + 0.5D) / STATUS_DOT_SUPERSAMPLING) - center;
                final var distanceSquared = dx * dx + dy * dy;
                if(distanceSquared <= outerSquared)
                {
                    outside++;
                    if(distanceSquared <= innerSquared)
                    {
                        inside++;
                    }
                }
            }
        }
        if(outside == 0)
        {
            return 0;
        }
        final var ringSamples = outside - inside;
        // Adding half of samples rounds to nearest: 32 covered of 64 gives (8160 + 32) / 64 = 128.
        final var alpha = (outside * 255 + samples / 2) / samples;
        // The shifts leave higher bytes in place for blendedStatusChannel to mask off; the ring
        // masks pick 0x11, 0x15 and 0x1b, the three bytes of STATUS_DOT_RING_RGB.
        final var red = blendedStatusChannel(color >> 16, inside, ringSamples, outside, 0x11);
        final var green = blendedStatusChannel(color >> 8, inside, ringSamples, outside, 0x1115);
        final var blue = blendedStatusChannel(color, inside, ringSamples, outside, STATUS_DOT_RING_RGB);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int blendedStatusChannel(final int statusColor, final int statusSamples, final int ringSamples, final int outsideSamples, final int ringColor)
    {
        final var statusChannel = statusColor & 0xff;
        final var ringChannel = ringColor & 0xff;
        // Weighted average rounded to nearest; outsideSamples is never zero here because pixelArgb
        // returns early when no sample is covered.
        return (statusChannel * statusSamples + ringChannel * ringSamples + outsideSamples / 2) / outsideSamples;
    }
}
