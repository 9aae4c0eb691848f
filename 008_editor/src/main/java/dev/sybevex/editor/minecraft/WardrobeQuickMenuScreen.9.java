package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobeCatalogueLayout;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeDevState devState;
    private WardrobeTab tab;
    private int cataloguePage;
    private int catalogueRowStride;
    private double catalogueScrollOffset;
    private double catalogueScrollTarget;
    private double catalogueScrollMaximum;
    private boolean pageSizeMenu;
    private boolean coinMenuOpen;
    private boolean groupViewOpen;
    private PixelRect hotspotClipRect;
    private PixelRect coinBalanceRect;
    private PixelRect coinMenuRect;
    /**
     * System.nanoTime when the pointer entered the balance, or 0 while it is not hovering.
     */
    private long coinHoverStartedNanos;
    private float dollYawDegrees = 24.0f;
    private SybevexSkinRuntime.State skinState = SybevexSkinRuntime.state();
    private boolean skinOperationBusy;
    private final WardrobePreviousSkin previousSkin;

    private enum PreviewBatchKind { SKIN_IMPORT, CATALOGUE, EQUIPPED, EMOTES }

    private enum WardrobeTab { MARKETPLACE, INVENTORY }

    /**
     * index is -1 where no list position applies. source and value default to null.
     */
    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record CatalogueHeaderControl(
        WardrobeCatalogueLayout.Element element,
        Action action,
        String label,
        boolean active,
        boolean pageMenu
    ) {
    }

    /**
     * One page of the catalogue, covering items startIndex to startIndex + itemCount - 1.
     */
    record CatalogueWindow(int startIndex, int itemCount, int page, int pageCount, int rows, int scrollRow) {
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open: the right and bottom edges lie outside, so two adjacent rectangles never both
         * contain a point.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Disjoint rectangles give zero width or height rather than negative, though left and top
         * can still lie past the other rectangle.
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderNsfwTooltip(class_332 graphics, PixelRect anchor, PixelRect catalogue) {
        final var message = nsfwVisibilityWarning();
        // Never wider than the catalogue minus 12, however long the message; fit trims the text to
        // match.
        final var tooltipWidth = Math.min(catalogue.width() - 12, this.field_22793.method_1727(message) + 10);
        // Min first, then max: the tooltip follows the anchor but stays 6 px inside the catalogue,
        // and the left edge wins when space is too narrow.
        final var x = Math.max(
            catalogue.x() + 6,
            Math.min(catalogue.right() - tooltipWidth - 6, anchor.x())
        );
        var y = anchor.bottom() + 3;
        // Flips above the anchor when it would cross the catalogue's bottom margin. 19 is the 16
        // px height plus the 3 px gap.
        if (y + 16 > catalogue.bottom() - 6) {
            y = anchor.y() - 19;
        }
        final var tooltip = new PixelRect(x, y, tooltipWidth, 16);
        backgroundFill(
            graphics,
            tooltip,
            theme.floatingSurface(),
            theme.floatingSurfaceSprite()
        );
        graphics.method_25300(
            this.field_22793,
            fit(message, tooltip.width() - 6),
            tooltip.x() + tooltip.width() / 2,
            tooltip.y() + 4,
            theme.text()
        );
    }

    static boolean showNsfwBadge(MarketplaceListing listing) {
        return listing != null && listing.nsfw();
    }

    static String nsfwVisibilityWarning() {
        return "This item is marked as mature content.";
    }

    private void renderCatalogueHeaderControls(class_332 graphics, PixelRect catalogue, int mouseX, int mouseY) {
        final var header = layout.catalogueLayout();
        customButton(
            graphics,
            catalogueElementBox(catalogue, header.marketplaceTab()),
            "Wardrobe",
            Action.INVENTORY,
            mouseX,
            mouseY,
            tab == WardrobeTab.INVENTORY && !groupViewOpen
        );
        customButton(
            graphics,
            catalogueElementBox(catalogue, header.inventoryTab()),
            "Marketplace",
            Action.MARKETPLACE,
            mouseX,
            mouseY,
            tab == WardrobeTab.MARKETPLACE && !groupViewOpen
        );
        final var controls = new ArrayList<>(List.of(
            new CatalogueHeaderControl(
                header.pageSizeButton(),
                Action.TOGGLE_PAGE_SIZE,
                devState.cosmeticsPerPage() + " / page",
                pageSizeMenu,
                false
            )
        ));
        // This entry has no action or label. It only carries the element's position and z into
        // renderPageSizeMenu.
        if (pageSizeMenu) {
            controls.add(new CatalogueHeaderControl(
                header.pageSizeMenu(),
                null,
                "",
                false,
                true
            ));
        }
        // Lower z draws first so higher z ends up on top. List.sort is stable, so equal z keeps
        // insertion order, with the button before its menu.
        controls.sort((left, right) -> Integer.compare(left.element().z(), right.element().z()));
        for (final var control : controls) {
            final var box = catalogueElementBox(catalogue, control.element());
            if (control.pageMenu()) {
                renderPageSizeMenu(graphics, box, mouseX, mouseY);
                continue;
            }
            customButton(
                graphics,
                box,
                control.label(),
                control.action(),
                mouseX,
                mouseY,
                control.active()
            );
        }
    }

    private void renderPageSizeMenu(class_332 graphics, PixelRect box, int mouseX, int mouseY) {
        backgroundFill(graphics, box, theme.floatingSurface(), theme.floatingSurfaceSprite());
        // The box minus a 1 px inset is split into three equal rows. Leftover pixels from integer
        // division stay empty at the bottom. Example: height 50 gives rows of 16 from y+1 to y+49.
        final var optionHeight = Math.max(1, (box.height() - 2) / 3);
        var optionY = box.y() + 1;
        for (int perPage : List.of(16, 32, 64)) {
            customButton(
                graphics,
                new PixelRect(box.x() + 1, optionY, box.width() - 2, optionHeight),
                "[" + perPage + "]",
                Action.SET_PAGE_SIZE,
                mouseX,
                mouseY,
                perPage == devState.cosmeticsPerPage(),
                true,
                Integer.toString(perPage)
            );
            optionY += optionHeight;
        }
    }

    private void renderCoinBalance(class_332 graphics, PixelRect box, int mouseX, int mouseY) {
        final var hovered = box.contains(mouseX, mouseY);
        if (coinMenuOpen || hovered) {
            backgroundFill(
                graphics,
                box,
                theme.cardHover(),
                theme.cardHoverSprite()
            );
        }
        // The coin icon is 4 px shorter than the box, clamped to 7..13 px, and centred vertically
        // with at least 1 px above it.
        final var coinSize = Math.max(7, Math.min(13, box.height() - 4));
        final var coinX = box.x() + 5;
        final var coinY = box.y() + Math.max(1, (box.height() - coinSize) / 2);
        renderCoinIcon(graphics, coinX, coinY, coinSize);
        final var textX = coinX + coinSize + 4;
        // Text is drawn at scale 1.2, so the free space is divided by 1.2 to get the unscaled
        // width fit expects. Example: 70 px free gives 58.
        final var maxTextWidth = Math.max(1, (int) Math.floor((box.right() - textX - 4) / 1.2));
        final var value = fit(
            coinBalanceLabel(displayedCoinBalance(), SybevexDevMode.enabled()),
            maxTextWidth
        );
        scaledText(
            graphics,
            headerText(value),
            textX,
            currencyTextY(coinY, coinSize, scaledPixels(this.field_22793.field_2000, 1.2)),
            theme.text(),
            1.2,
            true
        );
        // Registered every frame, hovered or not.
        addHotspot(new Hotspot(box, Action.OPEN_STARS_PAGE, -1));
    }

    private void renderCoinOverlay(class_332 graphics, PixelRect catalogue, int mouseX, int mouseY) {
        // Cleared first so a closed menu leaves no stale rectangle for later frames.
        coinMenuRect = null;
        final var balance = coinBalanceRect;
        // Without a balance rect there is nothing to anchor to, so the hover timer resets.
        if (balance == null) {
            coinHoverStartedNanos = 0L;
            return;
        }
        if (!coinMenuOpen) {
            if (!balance.contains(mouseX, mouseY)) {
                coinHoverStartedNanos = 0L;
                return;
            }
            final var now = System.nanoTime();
            // 0 means "not hovering"; the first hovered frame starts the delay.
            if (coinHoverStartedNanos == 0L) {
                coinHoverStartedNanos = now;
            }
            if (coinTooltipReady(
                coinHoverStartedNanos,
                now,
                layout.catalogueLayout().coinHoverDelayMillis()
            )) {
                renderExactCoinTooltip(graphics, catalogue, balance);
            }
            return;
        }
        // While the menu is open the hover tooltip is suppressed, and the delay restarts from zero
        // after it closes.
        coinHoverStartedNanos = 0L;
        final var menuWidth = Math.max(142, balance.width());
        // Holds two text lines plus three 16 px buttons at y+29, y+47 and y+65, which end at y+81
        // with 5 px to spare.
        final var menuHeight = 86;
        // Right-aligned to the balance box but kept 4 px inside the catalogue. The left margin
        // wins when the catalogue is narrower than the menu.
        final var x = Math.max(
            catalogue.x() + 4,
            Math.min(balance.right() - menuWidth, catalogue.right() - menuWidth - 4)
        );
        var y = balance.bottom() + 3;
        // Opens above the balance when there is no room below.
        if (y + menuHeight > catalogue.bottom() - 3) {
            y = balance.y() - menuHeight - 3;
        }
        final var menu = new PixelRect(x, y, menuWidth, menuHeight);
        coinMenuRect = menu;
        // Opacity is the header rect's opacity times the compact-view opacity, e.g. 0.8 * 0.5 =
        // 0.4.
        roundedFill(
            graphics,
            menu,
            backgroundColor(
                theme.editorSurface(),
                effectiveLayoutRect("header").opacity()
                    * layout.catalogueLayout().coinCompactViewOpacity()
            ),
            theme.editorSurfaceSprite()
        );
        roundedFill(graphics, menu, theme.border(), theme.borderSprite());
        graphics.method_51433(
            this.field_22793,
            fit(layout.catalogueLayout().coinCompactViewText(), menu.width() - 14),
            menu.x() + 7,
            menu.y() + 6,
            theme.text(),
            false
        );
        graphics.method_51433(
            this.field_22793,
            exactCoinBalance(displayedCoinBalance(), SybevexDevMode.enabled()) + " Stars",
            menu.x() + 7,
            menu.y() + 17,
            theme.muted(),
            false
        );
        renderCoinMenuButton(
            graphics,
            new PixelRect(menu.x() + 5, menu.y() + 29, menu.width() - 10, 16),
            "Buy Stars",
            Action.BUY_COINS,
            mouseX,
            mouseY
        );
        renderCoinMenuButton(
            graphics,
            new PixelRect(menu.x() + 5, menu.y() + 47, menu.width() - 10, 16),
            "View transactions",
            Action.VIEW_COIN_TRANSACTIONS,
            mouseX,
            mouseY
        );
        renderCoinMenuButton(
            graphics,
            new PixelRect(menu.x() + 5, menu.y() + 65, menu.width() - 10, 16),
            "Redeem Code",
            Action.OPEN_PROMO_CODE,
            mouseX,
            mouseY
        );
    }

    private void renderCoinMenuButton(
        class_332 graphics,
        PixelRect button,
        String label,
        Action action,
        int mouseX,
        int mouseY
    ) {
        final var hovered = button.contains(mouseX, mouseY);
        backgroundFill(
            graphics,
            button,
            hovered ? theme.cardHover() : theme.card(),
            hovered ? theme.cardHoverSprite() : theme.cardSprite()
        );
        graphics.method_51433(
            this.field_22793,
            fit(label, button.width() - 10),
            button.x() + 5,
            button.y() + Math.max(3, (button.height() - 8) / 2),
            theme.text(),
            true
        );
        addHotspot(new Hotspot(button, action, -1));
    }

    private void renderExactCoinTooltip(class_332 graphics, PixelRect catalogue, PixelRect balance) {
        final var value = exactCoinBalance(displayedCoinBalance(), SybevexDevMode.enabled())
            + " Stars";
        final var width = this.field_22793.method_1727(value) + 10;
        final var x = Math.max(
            catalogue.x() + 3,
            Math.min(balance.right() - width, catalogue.right() - width - 3)
        );
        // Unlike the mature-content tooltip, this one is never flipped or narrowed. Its width
        // follows the text alone.
        final var y = balance.bottom() + 3;
        final var tooltip = new PixelRect(x, y, width, 16);
        backgroundFill(
            graphics,
            tooltip,
            theme.floatingSurface(),
            theme.floatingSurfaceSprite()
        );
        graphics.method_25300(
            this.field_22793,
            value,
            tooltip.x() + tooltip.width() / 2,
            tooltip.y() + 4,
            theme.text()
        );
    }

    /**
     * Values up to 99,999 are shown exactly. Larger ones are truncated, not rounded, to whole
     * thousands: 123,999 becomes "123k" and 1,500,000 becomes "1500k". Negative values take the
     * exact path.
     */
    static String coinBalanceLabel(long amount) {
        if (amount <= 99_999L) {
            return exactCoinBalance(amount);
        }
        return amount / 1_000L + "k";
    }

    private void renderDollParticles(
        class_332 graphics,
        PixelRect canvas,
        WardrobeActorEmotePreviewRuntime.RenderFrame emoteFrame
    ) {
        final var particles = CosmeticEffectRuntime.sampleWardrobeParticles(
            emoteFrame.emote(),
            emoteFrame.timelineMillis(),
            emoteFrame.mirrored()
        );
        if (particles.isEmpty()) {
            return;
        }
        final var yawRadians = Math.toRadians(dollYawDegrees);
        final var sine = Math.sin(yawRadians);
        final var cosine = Math.cos(yawRadians);
        final var playerScale = dollPlayerScale(canvas);
        final var rootX = canvas.x() + canvas.width() * 0.5;
        final var rootY = canvas.y() + canvas.height() * 0.5 + 0.9f * playerScale;
        NativeScissor.enable(graphics, canvas.x(), canvas.y(), canvas.right(), canvas.bottom());
        try {
            for (final var particle : particles) {
                final var position = particle.position();
                // Rotates the particle around the vertical axis by the doll's yaw and keeps only
                // the horizontal screen component; depth is discarded.
                final var screenX = position.x() * cosine + position.z() * sine;
                // Size is at least 2 px and at most half the canvas width, but never below 2 even
                // on very narrow canvases.
                final var screenSize = Math.max(
                    2,
                    Math.min(
                        Math.max(2, canvas.width() / 2),
                        (int) Math.round(particle.size() * playerScale)
                    )
                );
                final var x = (int) Math.round(rootX + screenX * playerScale - screenSize / 2.0);
                // Screen y grows downwards, so particle height is subtracted. Both coordinates
                // shift by half the size to centre the square.
                final var y = (int) Math.round(rootY - position.y() * playerScale - screenSize / 2.0);
                final var tint = particleColor(particle.rgba());
                // Alpha zero, which also covers an invalid rgba array, draws nothing.
                if (tint >>> 24 == 0) {
                    continue;
                }
                if (particle.appearance() == null) {
                    roundedFill(
                        graphics,
                        new PixelRect(x, y, screenSize, screenSize),
                        tint,
                        theme.accentSprite()
                    );
                    continue;
                }
                final var binding = SybevexParticleTextureRuntime.guiBinding(
                    particle.appearance(),
                    particle.ordinal()
                );
                NativeBlit.blit(
                    graphics,
                    NativePipeline.GUI_TEXTURED,
                    binding.texture(),
                    x,
                    y,
                    binding.u(),
                    binding.v(),
                    screenSize,
                    screenSize,
                    binding.width(),
                    binding.height(),
                    binding.textureWidth(),
                    binding.textureHeight(),
                    tint
                );
            }
        } finally {
            // Runs even if a draw throws, closing the scissor opened above so it cannot clip later
            // rendering.
            graphics.method_44380();
        }
    }

    /**
     * Packs clamped channels as ARGB. Example: {1.0, 0.5, 0.0, 1.0} gives 0xFFFF8000, since 0.5 *
     * 255 = 127.5 rounds to 128. A null array or one not of length 4 gives 0, fully transparent.
     */
    static int particleColor(double[] rgba) {
        if (rgba == null || rgba.length != 4) {
            return 0;
        }
        final var red = colorChannel(rgba[0]);
        final var green = colorChannel(rgba[1]);
        final var blue = colorChannel(rgba[2]);
        final var alpha = colorChannel(rgba[3]);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Clamps to [0, 1] before scaling. A NaN channel ends up as 0 because Math.round(NaN) is 0.
     */
    private static int colorChannel(double value) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
    }

    /**
     * developerMode does not change the label.
     */
    static String coinBalanceLabel(long amount, boolean developerMode) {
        return coinBalanceLabel(amount);
    }

    /**
     * developerMode does not change the result; a negative server balance shows as 0.
     */
    static long activeCoinBalance(boolean developerMode, long serverBalance) {
        return Math.max(0L, serverBalance);
    }

    private void renderSkinCatalogue(
        class_332 graphics,
        PixelRect rect,
        int contentTop,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        // At least 36 px tall. 27 px stay free at the bottom, where the Refresh button sits at
        // bottom-20.
        final var availableHeight = Math.max(36, rect.bottom() - contentTop - 27);
        if (tab == WardrobeTab.MARKETPLACE) {
            // The Marketplace tab shows only a placeholder. Scroll state is zeroed so switching
            // tabs does not carry an old offset.
            catalogueScrollMaximum = 0.0;
            catalogueScrollOffset = 0.0;
            catalogueScrollTarget = 0.0;
            graphics.method_25300(
                this.field_22793,
                "Coming Soon",
                rect.x() + rect.width() / 2,
                contentTop + Math.max(18, availableHeight / 2 - 8),
                theme.text()
            );
            graphics.method_25300(
                this.field_22793,
                "New skins will arrive in the Marketplace later.",
                rect.x() + rect.width() / 2,
                contentTop + Math.max(32, availableHeight / 2 + 8),
                theme.muted()
            );
            return;
        }
        final var saved = selectableSkins(skinState);
        final var accountChoice = activeSkin(skinState) != null;
        final var previousChoice = previousSkin.visible();
        final var itemCount = skinCatalogueItemCount(skinState, previousChoice);
        // Eight items per page: four columns by two rows.
        final var window = catalogueWindow(
            itemCount,
            cataloguePage,
            8,
            0,
            0
        );
        // Keeps the page the window settled on, so the next frame starts from it.
        cataloguePage = window.page();
        final var gap = layout.cardLayout().gapPixels();
        final var availableWidth = Math.max(96, rect.width() - 27);
        // Four columns share the width left after three gaps. Example: 200 px and gap 4 give cards
        // 47 px wide.
        final var cardWidth = Math.max(22, (availableWidth - gap * 3) / 4);
        final var cardHeight = Math.max(42, (availableHeight - gap) / 2);
        catalogueRowStride = cardHeight + gap;
        // This catalogue pages instead of scrolling, so scroll state stays at zero.
        catalogueScrollMaximum = 0.0;
        catalogueScrollOffset = 0.0;
        catalogueScrollTarget = 0.0;
        final var contentViewport = new PixelRect(
            rect.x() + 7,
            contentTop,
            rect.width() - 15,
            availableHeight
        );
        // Hotspots added while cards draw are clipped to this viewport. It is cleared in finally
        // so later hotspots are not clipped.
        hotspotClipRect = contentViewport;
        NativeScissor.enable(
            graphics,
            contentViewport.x(),
            contentViewport.y(),
            contentViewport.right(),
            contentViewport.bottom()
        );
        try {
            final var cards = new ArrayList<PixelRect>();
            for (int localIndex = 0; localIndex < window.itemCount(); localIndex++) {
                final var x = rect.x() + 8 + localIndex % 4 * (cardWidth + gap);
                final var y = contentTop + (localIndex / 4) * (cardHeight + gap);
                final var card = new PixelRect(x, y, cardWidth, cardHeight);
                cards.add(card);
                // Cards crossing the right inset or the viewport bottom are skipped. The second
                // loop uses the same test so backgrounds and contents stay in step.
                if (card.right() <= rect.right() - 11 && card.bottom() <= contentViewport.bottom()) {
                    backgroundFill(graphics, card, theme.card(), theme.cardSprite());
                }
            }
            // Backgrounds are drawn before the batch opens, so previews land over them.
            beginPreviewBatch(PreviewBatchKind.CATALOGUE, contentViewport);
            // Item 0 is the current skin, item 1 the previous skin when shown, the last item adds a skin.
            for (int localIndex = 0; localIndex < cards.size(); localIndex++) {
                final var itemIndex = window.startIndex() + localIndex;
                final var card = cards.get(localIndex);
                if (card.right() > rect.right() - 11 || card.bottom() > contentViewport.bottom()) {
                    continue;
                }
                // The add-skin check comes first, so it wins over the other roles when indices
                // overlap.
                if (itemIndex == itemCount - 1) {
                    renderAddSkinCard(graphics, card, mouseX, mouseY);
                } else if (previousChoice && itemIndex == 1) {
                    renderPreviousSkinCard(graphics, card, mouseX, mouseY, partialTick);
                } else {
                    final var current = itemIndex == 0;
                    // The previous-skin slot takes item 1 only when shown, so every later item
                    // moves down by one. Item 0 is the current card and is never shifted.
                    final var normalIndex = itemIndex
                        - (previousChoice && !current ? 1 : 0);
                    // With the account skin listed, normal index 1 is the account card and saved
                    // skins start at normal index 2; without it they start at 1. Example with both
                    // extra slots shown: item 3 gives normal 2 and saved index 0.
                    final var savedIndex = normalIndex - 1
                        - (accountChoice ? 1 : 0);
                    // A null stored skin here stands for the account skin, shown as "Minecraft
                    // Skin" / "Account". saved.get needs savedIndex below saved.size(), so
                    // itemCount must count exactly these slots.
                    final var stored = current
                        ? activeSkin(skinState)
                        : accountChoice && normalIndex == 1
                            ? null
                            : saved.get(savedIndex);
                    renderSkinCard(graphics, card, stored, current, mouseX, mouseY, partialTick, localIndex);
                }
            }
        } finally {
            finishPreviewBatch();
            hotspotClipRect = null;
            graphics.method_44380();
        }
        renderCatalogueNavigation(
            graphics,
            rect,
            window,
            contentTop,
            availableHeight,
            mouseX,
            mouseY
        );
        customButton(
            graphics,
            new PixelRect(rect.right() - 67, rect.bottom() - 20, 60, 17),
            skinOperationBusy ? "Syncing..." : "Refresh",
            Action.REFRESH_SKINS,
            mouseX,
            mouseY,
            false
        );
    }

    private void renderSkinCard(
        class_332 graphics,
        PixelRect card,
        SybevexSkinRuntime.Stored stored,
        boolean current,
        int mouseX,
        int mouseY,
        float partialTick,
        int slot
    ) {
        final var hovered = card.contains(mouseX, mouseY);
        // The current card reserves 16 px on top for its title. Other cards reserve 27 px at the
        // bottom for the name and model lines at bottom-24 and bottom-12.
        final var titleHeight = current ? 16 : 4;
        final var detailHeight = current ? 4 : 27;
        final var canvas = new PixelRect(
            card.x() + 3,
            card.y() + titleHeight,
            card.width() - 6,
            Math.max(12, card.height() - titleHeight - detailHeight)
        );
        if (current) {
            graphics.method_25300(
                this.field_22793,
                "Current Skin",
                card.x() + card.width() / 2,
                card.y() + 4,
                theme.text()
            );
        }
        extractSkinPreview(graphics, canvas, stored, hovered, mouseX, mouseY, partialTick);
        if (!current) {
            final var name = stored == null ? "Minecraft Skin" : stored.name();
            graphics.method_25300(
                this.field_22793,
                fit(name, card.width() - 8),
                card.x() + card.width() / 2,
                card.bottom() - 24,
                theme.text()
            );
            // Any model other than "slim" shows as "Wide".
            final var model = stored == null
                ? "Account"
                : stored.skin().model().equals("slim") ? "Slim" : "Wide";
            graphics.method_25300(
                this.field_22793,
                model,
                card.x() + card.width() / 2,
                card.bottom() - 12,
                theme.muted()
            );
        }
        final var selectionValue = skinCardSelectionValue(stored, current);
        // A current card with no stored skin gets no selection hotspot.
        if (selectionValue != null) {
            addHotspot(new Hotspot(
                card,
                Action.SELECT_SKIN,
                -1,
                null,
                selectionValue
            ));
        }
        // Drawn after the preview and text so the frame sits on top.
        renderCardFrame(graphics, card, current, true, hovered);
        if (stored != null) {
            // Only stored skins can be deleted. The key includes the slot so each visible card's
            // button is distinct.
            renderStorageDeleteButton(
                graphics,
                card,
                mouseX,
                mouseY,
                "skin-delete-" + slot,
                Action.DELETE_SKIN,
                stored.skin().id()
            );
        }
    }

    private void renderPreviousSkinCard(
        class_332 graphics,
        PixelRect card,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        final var hovered = card.contains(mouseX, mouseY);
        // Same 4 px top and 27 px bottom reserve as non-current skin cards.
        final var canvas = new PixelRect(
            card.x() + 3,
            card.y() + 4,
            card.width() - 6,
            Math.max(12, card.height() - 31)
        );
        extractSkinPreview(graphics, canvas, null, hovered, mouseX, mouseY, partialTick, true);
        graphics.method_25300(
            this.field_22793,
            "Previous",
            card.x() + card.width() / 2,
            card.bottom() - 24,
            theme.text()
        );
        graphics.method_25300(
            this.field_22793,
            fit("Before Wardrobe", card.width() - 8),
            card.x() + card.width() / 2,
            card.bottom() - 12,
            theme.muted()
        );
        addHotspot(new Hotspot(
            card,
            Action.SELECT_SKIN,
            -1,
            null,
            "previous"
        ));
        renderCardFrame(graphics, card, false, true, hovered);
    }

    /**
     * Current card: "account" when a stored skin is active, null otherwise. Other cards: their
     * skin id, or "account" for the account-skin card.
     */
    static String skinCardSelectionValue(
        SybevexSkinRuntime.Stored stored,
        boolean current
    ) {
        if (current) {
            return stored == null ? null : "account";
        }
        return stored == null ? "account" : stored.skin().id();
    }

}
