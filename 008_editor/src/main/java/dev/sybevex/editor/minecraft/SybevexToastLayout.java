/*
 * Computes the area toasts may use, where right is the x they must end before and top the y they
 * start at. With a social rail attached, the area ends left of the rail and of any visible pinned
 * menu buttons, level with those buttons. Without a rail, it spans the full width below the
 * buttons. avoidingPreview then moves the right edge left of an overlapping preview card, and
 * enableScissor clips drawing to the area.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeScissor;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

public record SybevexToastLayout(int right, int top)
{
    private static final int GAP = 6;

    public static SybevexToastLayout current(final int guiWidth)
    {
        return forScreen(class_310.method_1551().field_1755, guiWidth);
    }

    public static SybevexToastLayout forScreen(final class_437 screen, final int guiWidth)
    {
        // Starting values mean no button found; each visible pinned button then narrows left and
        // top and extends bottom.
        var controlsLeft = guiWidth;
        var controlsTop = Integer.MAX_VALUE;
        var controlsBottom = 0;
        if(screen != null)
        {
            for(final class_364 child : screen.method_25396())
            {
                if(child instanceof final SybevexMenuButton button && button.field_22764 && button.isPinnedAboveSocialRail())
                {
                    controlsLeft = Math.min(controlsLeft, button.method_46426());
                    controlsTop = Math.min(controlsTop, button.method_46427());
                    controlsBottom = Math.max(controlsBottom, button.method_46427() + button.method_25364());
                }
            }
        }
        // With no buttons, top becomes 0 instead of MAX_VALUE.
        return besideControls(
            guiWidth,
            SybevexSocialScreen.attachedRailWidth(screen),
            controlsLeft,
            controlsTop == Integer.MAX_VALUE ? 0 : controlsTop,
            controlsBottom
        );
    }

    static SybevexToastLayout besideControls(
        final int guiWidth,
        final int railWidth,
        final int controlsLeft,
        final int controlsTop,
        final int controlsBottom
    )
    {
        // With a rail, width 400, rail 100 and buttons from x 280 give right min(300, 280) - 6 =
        // 274; without a rail, buttons ending at 40 give right 400 and top 46.
        return railWidth > 0
            ? new SybevexToastLayout(Math.max(0, Math.min(guiWidth - railWidth, controlsLeft) - GAP), controlsTop)
            : new SybevexToastLayout(guiWidth, controlsBottom > 0 ? controlsBottom + GAP : 0);
    }

    static SybevexToastLayout forBottomStack(final class_437 screen, final int guiWidth)
    {
        // Takes top from forScreen, but sets the right edge from the rail alone, ignoring button
        // positions.
        return new SybevexToastLayout(
            rightBesideRail(guiWidth, SybevexSocialScreen.attachedRailWidth(screen)),
            forScreen(screen, guiWidth).top()
        );
    }

    static int rightBesideRail(final int guiWidth, final int railWidth)
    {
        // Width 400 with a 100 rail gives 294; no rail gives 400; the result never goes below 0.
        return Math.max(0, guiWidth - railWidth - (railWidth > 0 ? GAP : 0));
    }

    public SybevexToastLayout avoidingPreview(
        final class_437 screen,
        final int toastWidth,
        final double toastTop,
        final double toastBottom
    )
    {
        return avoiding(SybevexSocialScreen.attachedPreviewCard(screen), toastWidth, toastTop, toastBottom);
    }

    SybevexToastLayout avoiding(
        final SybevexSocialWorkspaceLayout.PreviewCard card,
        final int toastWidth,
        final double toastTop,
        final double toastBottom
    )
    {
        // The card is ignored unless it is visible and, padded by GAP on each side, overlaps the
        // toast box from right - toastWidth to right and toastTop to toastBottom.
        if(card == null
            || !card.visible()
            || card.left() - GAP >= right
            || card.right() + GAP <= right - toastWidth
            || card.top() - GAP >= toastBottom
            || card.bottom() + GAP <= toastTop)
        {
            return this;
        }
        // The right edge moves to GAP left of the card and top is kept; the result is clamped at
        // 0.
        return new SybevexToastLayout(Math.max(0, card.left() - GAP), top);
    }

    public boolean containsPoint(final double x, final double y)
    {
        // The left edge is fixed at 0 and there is no lower bound, so the area runs to the bottom
        // of the screen.
        return x >= 0.0D && x < right && y >= top;
    }

    public void enableScissor(final class_332 graphics)
    {
        // The pose stack is pushed and restored around the scissor call, so method_34426 affects
        // only this call; top is capped at the screen height so the box is never inverted.
        graphics.method_51448().method_22903();
        try
        {
            graphics.method_51448().method_34426();
            NativeScissor.enable(graphics, 0, Math.min(top, graphics.method_51443()), right, graphics.method_51443());
        }
        finally
        {
            graphics.method_51448().method_22909();
        }
    }
}
