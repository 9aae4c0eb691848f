/*
 * Runs the modal that lets the user open a received gift. Clicks on the box, or Enter and Space,
 * advance a SybevexGiftProgress, and the fifth one submits the open action through
 * SybevexGiftRuntime. Only after that succeeds does the reveal start, the notice get resolved and
 * the item thumbnail load. Every frame redraws the panel by hand and repositions the buttons,
 * showing Use Later and Equip Now once the reveal time has passed. Async results come back through
 * the client's execute and are ignored once the screen is closed or the runtime generation no
 * longer matches the one captured at creation.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletionException;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Modal gift reveal. Use Later and Equip Now appear only after the receipt and the full reveal. */
public final class SybevexGiftScreen extends FabricRetainedUiScreen {
    private final SybevexGiftRuntime.Gift gift;
    private final long notice;
    /**
     * Holds the runtime generation at creation; submit and thumbnail results are discarded when it
     * no longer matches.
     */
    private final long generation;
    /**
     * Fixed at construction, so the screen stays a preview screen even after the runtime drops the
     * preview.
     */
    private final boolean preview;
    private final SybevexGiftProgress progress = new SybevexGiftProgress();
    private class_4185 later;
    private class_4185 equip;
    private class_4185 retry;
    private UiRect icon;
    private boolean submitting;
    private boolean closed;
    private boolean thumbnailPending;
    private String error = "";
    private WardrobeEmoteThumbnailTexture texture;

    public SybevexGiftScreen(class_437 parent, SybevexGiftRuntime.Gift gift, long notice, long generation) {
        super(class_2561.method_43470("A gift for you"), parent);
        this.gift = gift;
        this.notice = notice;
        this.generation = generation;
        preview = SybevexGiftRuntime.isPreview(gift);
    }

    boolean preview() {
        return preview;
    }

    @Override
    public boolean preservesCompositionParent() {
        return true;
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    /** Close requests are ignored; the screen is left through its buttons. */
    @Override
    public void method_25419() {
    }

    @Override
    protected UiNode retainedRoot() {
        // An empty fixed panel; the visible content is drawn directly in
        // beforeNativeWidgetExtraction.
        return UiComponents.panel(Identifier.of("sybevex", "gifts/root"), LayoutSpec.fixed(0D, 0D),
                new UiStyle(null, null, null, null, false, 1D), new UiNode[0]);
    }

    @Override
    protected void method_25426() {
        // Buttons start hidden at a placeholder size; each frame sets their visibility, and place
        // positions the visible ones.
        later = method_37063(new SybevexSettingsScreen.FooterActionButton(0, 0, 1, 20,
                this.field_22793, class_2561.method_43470("Use Later"), false, ignored -> leave(false)));
        equip = method_37063(new SybevexSettingsScreen.FooterActionButton(0, 0, 1, 20,
                this.field_22793, class_2561.method_43470("Equip Now"), true, ignored -> leave(true)));
        retry = method_37063(new SybevexSettingsScreen.FooterActionButton(0, 0, 1, 20,
                this.field_22793, class_2561.method_43470("Try again"), true, ignored -> submit()));
        later.field_22764 = equip.field_22764 = retry.field_22764 = false;
        // The guard stops a repeated init from starting a second thumbnail load or replacing a
        // loaded texture.
        if (texture == null && !thumbnailPending) loadThumbnail();
    }

    public static UiRect panelBounds(int screenWidth, int screenHeight) {
        // The panel is at most 286 by 272 and keeps an 8 px margin on smaller screens; on a
        // 250-wide screen it is 234 wide at x = 8.
        int width = Math.min(286, screenWidth - 16);
        int height = Math.min(272, screenHeight - 16);
        return new UiRect((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
    }

    private UiRect region(String name, UiRect bounds) {
        // Every named rectangle goes through MenuUiRuntime.region under the gifts namespace, and
        // drawing uses the rectangle it returns.
        return MenuUiRuntime.region("gifts", name, bounds, this.field_22789, this.field_22790);
    }

    @Override
    protected void beforeNativeWidgetExtraction(UiFrame frame, class_332 graphics) {
        long now = System.nanoTime();
        UiRect panel = region("panel", panelBounds(this.field_22789, this.field_22790));
        int x = (int) panel.x();
        int y = (int) panel.y();
        int w = (int) panel.width();
        int h = (int) panel.height();
        graphics.method_25294(x, y, x + w, y + h, 0xed18151c);
        graphics.method_49601(x, y, w, h, 0xff9b6add);
        text(graphics, "heading", progress.opened() ? "Gift revealed!" : "A gift for you", x + 12, y + 13, w - 24, 0xffe5e5e5);

        // The box is at most 112 px and shrinks with the panel height to leave room for the text
        // and buttons below.
        int size = Math.min(112, h - 120);
        icon = region("icon", new UiRect(x + (w - size) / 2, y + 38, size, size));
        if (!progress.opened()) {
            SybevexGiftArtwork.gift(graphics, icon, progress.parts(), progress.wiggle(now));
        } else {
            double age = progress.revealAge(now);
            // The item fades in from 0.18 s after the open was accepted and is fully shown at 0.73
            // s; at 0.455 s the alpha is 255 * 0.5 = 127.
            int alpha = (int) (255D * Math.min(1D, Math.max(0D, (age - 0.18D) / 0.55D)));
            UiRect item = region("item", icon);
            if (texture != null && alpha > 0) {
                // The whole 512 by 512 thumbnail is scaled into the item rectangle, tinted only by
                // the fade alpha.
                NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED, texture.textureId(),
                        (int) item.x(), (int) item.y(), 0F, 0F, (int) item.width(), (int) item.height(),
                        512, 512, 512, 512, (alpha << 24) | 0xffffff);
            } else {
                text(graphics, "preview-status", thumbnailPending ? "Loading item..." : "Preview unavailable",
                        x + 12, y + 60, w - 24, 0xffb8b8b8);
            }
            SybevexGiftArtwork.confetti(graphics, region("confetti", icon), age);
            text(graphics, "item-name", gift.title(), x + 10, y + h - 96, w - 20, 0xffe5e5e5);
        }

        String from = "From " + gift.senderName();
        // The sender row fits the text plus 28 px for the head and gap, is capped to the panel and
        // is centred.
        int rowWidth = Math.min(w - 28, this.field_22793.method_1727(from) + 28);
        int rowX = x + (w - rowWidth) / 2;
        UiRect head = region("sender-head", new UiRect(rowX, y + h - 73, 20D, 20D));
        SybevexGiftArtwork.head(graphics, gift.senderUuid(), head, "gifts/sender-head");
        text(graphics, "sender-name", from, rowX + 25, y + h - 66, rowWidth - 25, 0xffe5e5e5);

        // Use Later and Equip Now become visible and active only after the full reveal, and a
        // preview never shows Equip Now. Try again shows while an error stands before the reveal
        // and is disabled while a request is in flight.
        boolean ready = progress.revealed(now);
        equip.field_22764 = later.field_22764 = ready;
        equip.field_22763 = later.field_22763 = ready;
        if (preview) equip.field_22763 = equip.field_22764 = false;
        retry.field_22764 = !error.isEmpty() && !ready;
        retry.field_22763 = !submitting;
        place(later, "use-later", x + 12, y + h - 34, (w - 32) / 2);
        place(equip, "equip-now", x + w / 2 + 4, y + h - 34, (w - 32) / 2);
        place(retry, "retry", x + w / 2 - 45, y + h - 32, 90);
        if (!progress.opened() && error.isEmpty()) {
            text(graphics, "hint", submitting ? "Opening..." : progress.hint(now), x + 10, y + h - 30, w - 20, 0xffe5e5e5);
        }
        if (!error.isEmpty()) {
            text(graphics, "status", error, x + 10, y + h - 47, w - 20, 0xfff0bc65);
        }
    }

    private void place(class_4185 button, String name, int x, int y, int w) {
        // Hidden buttons keep their last position and are not passed to the widget layout.
        if (!button.field_22764) return;
        button.method_46421(x);
        button.method_46419(y);
        button.method_25358(w);
        button.method_53533(20);
        MenuUiRuntime.widget("gifts", name, button, this.field_22789, this.field_22790, Map.of());
    }

    private void text(class_332 graphics, String name, String value, int x, int y, int w, int color) {
        UiRect r = region(name, new UiRect(x, y, w, 11D));
        // Text is trimmed to the region width, at least 1, and drawn at the region's horizontal
        // midpoint.
        String fitted = this.field_22793.method_27523(value, Math.max(1, (int) r.width()));
        graphics.method_25300(this.field_22793, fitted, (int) (r.x() + r.width() / 2D), (int) r.y(), color);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        NativeInput.doubleClick(this, event);
        // Once five clicks are counted, click returns false and the press goes to the widgets
        // instead; the fifth counted click submits. The press is reported as handled either way.
        if (event.button() == 0 && icon != null && icon.contains(event.x(), event.y())
                && progress.click(System.nanoTime())) {
            if (progress.awaitingReceipt()) submit();
            return true;
        }
        super.method_25402(event.x(), event.y(), event.button());
        return true;
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        NativeInput.KeyEvent event = new NativeInput.KeyEvent(key, scancode, modifiers);
        // Enter and Space count as box clicks until the gift is opened, and Escape is consumed
        // without effect.
        if (!progress.opened() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_SPACE)) {
            if (progress.click(System.nanoTime()) && progress.awaitingReceipt()) submit();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) return true;
        return super.method_25404(event.key(), event.scancode(), event.modifiers());
    }

    private void submit() {
        // Runs once per attempt: a request in flight, or progress that is not waiting for the
        // receipt, blocks it.
        if (submitting || !progress.awaitingReceipt()) return;
        submitting = true;
        error = "";
        SybevexGiftRuntime.opened(gift, generation).whenComplete((ignored, failure) -> field_22787.execute(() -> {
            if (closed || generation != SybevexGiftRuntime.generation()) return;
            submitting = false;
            // On failure the error text makes Try again visible and hides the hint, and submitting
            // is cleared so the button can be pressed.
            if (failure != null) {
                error = "Unable to open. Please retry.";
                return;
            }
            // Success starts the reveal clock, resolves the notification, refreshes the wardrobe
            // for live gifts, and loads the thumbnail if none is loaded or pending.
            progress.accepted(System.nanoTime());
            SybevexNotificationHistory.resolveChoice(notice, "Gift opened.");
            if (!preview) SybevexWardrobeRuntime.refresh().exceptionally(unavailable -> null);
            if (texture == null && !thumbnailPending) loadThumbnail();
        }));
    }

    private void loadThumbnail() {
        thumbnailPending = true;
        // IOExceptions from decoding are wrapped so they complete the future exceptionally;
        // decoded is then null and the panel shows Preview unavailable.
        SybevexGiftRuntime.thumbnail(gift).thenApply(thumbnail -> {
            try {
                return WardrobeEmoteThumbnailTexture.decode(thumbnail);
            } catch (IOException failure) {
                throw new CompletionException(failure);
            }
        }).whenComplete((decoded, failure) -> field_22787.execute(() -> {
            thumbnailPending = false;
            if (decoded == null) return;
            // The decoded image is closed when the block exits, including when the screen has
            // closed or the session changed.
            try (decoded) {
                if (closed || generation != SybevexGiftRuntime.generation()) return;
                texture = WardrobeEmoteThumbnailTexture.create(
                        this.field_22787, "gift-" + gift.purchaseId(), decoded);
            }
        }));
    }

    private void leave(boolean equipNow) {
        // Buttons act only after the reveal. Equip Now first returns to the parent and then opens
        // the quick menu on the gift's cosmetic with that same parent.
        if (!progress.revealed(System.nanoTime())) return;
        this.field_22787.method_1507(compositionParent());
        if (equipNow) WardrobeQuickMenuScreen.openGift(
                this.field_22787, compositionParent(), gift.cosmeticId());
    }

    @Override
    public void method_25432() {
        // Marking the screen closed makes pending callbacks return early, and the thumbnail
        // texture is released.
        closed = true;
        if (texture != null) {
            texture.close();
            texture = null;
        }
        super.method_25432();
    }
}
