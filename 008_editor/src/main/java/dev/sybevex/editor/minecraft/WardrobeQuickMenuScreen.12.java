package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private static final class_2960 WARDROBE_LOGO_SPRITE = SybevexResourceIds.id("wardrobe/logo");
    private static final Duration CREATOR_AVATAR_TIMEOUT = Duration.ofSeconds(5);
    /**
     * One shared client serves every avatar download. It never follows redirects, so only the host
     * named in the request URI is contacted. The 5-second connect timeout is paired with the same
     * per-request timeout in downloadCreatorAvatar.
     */
    private static final HttpClient CREATOR_AVATAR_HTTP = HttpClient.newBuilder()
            .connectTimeout(CREATOR_AVATAR_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Allows 3 to 16 letters, digits or underscores. It also controls what may be placed into the
     * avatar URL path.
     */
    private static final Pattern PLAYER_NAME =
            Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * Avatar caches, keyed by CreatorAvatarSource.key. These collections are not synchronized, so
     * downloads hand their completion to field_44944 before touching them.
     */
    private final Map<String, CreatorAvatar> creatorAvatars = new LinkedHashMap<>();
    private final Set<String> loadingCreatorAvatars = new HashSet<>();
    private final Set<String> failedCreatorAvatars = new HashSet<>();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeTab tab;
    /**
     * Once true, creatorAvatar starts no new requests, and downloads that finish later are closed
     * instead of registered.
     */
    private boolean creatorAvatarsDisposed;
    /**
     * An empty string means no card is expanded. The field is compared with equals, so it must
     * never be null.
     */
    private String expandedVariantCard = "";

    private enum WardrobeTab {
        MARKETPLACE,
        INVENTORY
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(final PixelRect rect, final Action action, final int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(final PixelRect rect, final Action action, final int index, final Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
        private CardVariant(final String id, final String displayName, final List<Integer> previewColors) {
            this(id, displayName, previewColors, null);
        }

        /**
         * List.copyOf rejects a null list or null elements. Every variant must carry exactly three
         * preview colours.
         */
        private CardVariant {
            if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Card variants require identity and display text");
            }
            previewColors = List.copyOf(previewColors);
            if (previewColors.size() != 3) {
                throw new IllegalArgumentException("Card variants require three preview colors");
            }
        }
    }

    private record CreatorAvatar(class_2960 textureId, int width, int height) {}

    record CreatorAvatarSource(String key, URI uri, int expectedSize, int maximumBytes) {}

    /**
     * Half-open rectangle: contains includes x and y but excludes right() and bottom().
     */
    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(final double pointX, final double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Rectangles that do not overlap give zero width or height, never a negative size.
         */
        PixelRect intersection(final PixelRect other) {
            final int left = Math.max(x, other.x());
            final int top = Math.max(y, other.y());
            final int right = Math.min(right(), other.right());
            final int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderCreatorName(
            final class_332 graphics,
            final String creator,
            final SybevexWardrobeRuntime.CreatorIdentity creatorIdentity,
            final int x,
            final int y,
            final int width
    ) {
        final dev.sybevex.editor.core.WardrobeCardLayout.CreatorHeadLayout head = layout.cardLayout().creatorHead();
        // Rounded layout sizes are clamped to at least 1 pixel.
        final int headWidth = Math.max(1, (int) Math.round(head.resolvedWidth()));
        final int headHeight = Math.max(1, (int) Math.round(head.resolvedHeight()));
        final int offsetX = (int) Math.round(head.resolvedOffsetX());
        final int offsetY = (int) Math.round(head.resolvedOffsetY());
        final int headX = head.side() == dev.sybevex.editor.core.WardrobeCardLayout.CreatorHeadSide.LEFT
                ? x + offsetX : x + width - headWidth + offsetX;
        // 9 is the font's line height
        final int headY = y + (9 - headHeight) / 2 + offsetY;
        final int textX = head.side() == dev.sybevex.editor.core.WardrobeCardLayout.CreatorHeadSide.LEFT
                ? headX + headWidth + 2 : x;
        // With the head on the right, the name fills the space before it. For example, width 50
        // with a 9-pixel head and offset 0 gives headX = x + 41 and textWidth 39. A value of 0 or
        // less skips the name, but the head is still drawn.
        final int textWidth = head.side() == dev.sybevex.editor.core.WardrobeCardLayout.CreatorHeadSide.LEFT
                ? x + width - textX : headX - textX - 2;
        renderCreatorHead(graphics, creator, creatorIdentity, headX, headY, headWidth, headHeight);
        final boolean group = creatorIdentity != null && "group".equals(creatorIdentity.kind());
        if (textWidth > 0) {
            graphics.method_51433(field_22793, fit(creator, textWidth), textX, y,
                    group ? theme.accent() : theme.muted(), false);
        }
        // The group hotspot spans the full width and the vertical union of the text line and the
        // head. Index -1 marks it as not tied to a card.
        if (group && creatorIdentity.id() != null) {
            final int hotspotTop = Math.min(y, headY);
            final int hotspotBottom = Math.max(y + 9, headY + headHeight);
            addHotspot(new Hotspot(new PixelRect(x, hotspotTop, width, hotspotBottom - hotspotTop),
                    Action.OPEN_GROUP, -1, null, creatorIdentity.id()));
        }
    }

    private void renderCreatorHead(
            final class_332 graphics,
            final String creator,
            final SybevexWardrobeRuntime.CreatorIdentity creatorIdentity,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        final CreatorAvatar avatar = creatorAvatar(creator, creatorIdentity);
        if (avatar != null) {
            NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED, avatar.textureId(),
                    x, y, 0.0f, 0.0f, width, height, avatar.width(), avatar.height(),
                    avatar.width(), avatar.height(), 0xFFFFFFFF);
        } else if (creatorIdentity != null && "group".equals(creatorIdentity.kind())) {
            NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED, WARDROBE_LOGO_SPRITE,
                    x, y, width, height, 0xFFFFFFFF);
        } else {
            // A name-based UUID gives each creator name the same fallback head on every frame.
            final UUID fallbackId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + creator).getBytes(StandardCharsets.UTF_8));
            final class_8685 fallback = class_1068.method_4648(fallbackId);
            // The fallback head stays square and is centred in the head box.
            final int size = Math.min(width, height);
            FabricPlayerHeadRenderer.draw(graphics, fallback, x + (width - size) / 2, y + (height - size) / 2, size);
        }
    }

    private CreatorAvatar creatorAvatar(
            final String creator,
            final SybevexWardrobeRuntime.CreatorIdentity creatorIdentity
    ) {
        final CreatorAvatarSource source = creatorAvatarSource(creator, creatorIdentity);
        if (source == null) {
            return null;
        }
        final CreatorAvatar cached = creatorAvatars.get(source.key());
        if (cached != null) {
            return cached;
        }
        // The 128 cap counts both loaded and in-flight avatars. Failed keys are never retried
        // while this screen exists. Set.add returning false stops a second request for a key that
        // is already loading.
        if (!creatorAvatarsDisposed && !failedCreatorAvatars.contains(source.key())
                && creatorAvatars.size() + loadingCreatorAvatars.size() < 128
                && loadingCreatorAvatars.add(source.key())) {
            requestCreatorAvatar(source);
        }
        // Returns null while the avatar is loading or has failed, so the caller draws the
        // fallback.
        return null;
    }

    private void requestCreatorAvatar(final CreatorAvatarSource source) {
        // The supplier cannot throw checked exceptions, so failures are wrapped. An interrupt
        // re-sets the thread flag before the failure is reported.
        CompletableFuture.supplyAsync(() -> {
            try {
                return downloadCreatorAvatar(source);
            } catch (final IOException exception) {
                throw new CompletionException(exception);
            } catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new CompletionException(exception);
            }
        }, class_156.method_27958()).whenCompleteAsync((image, failure) -> {
            // Leaves the loading set on every path, which frees room under the 128 cap after both
            // success and failure.
            loadingCreatorAvatars.remove(source.key());
            if (failure != null || image == null) {
                failedCreatorAvatars.add(source.key());
                return;
            }
            // Rechecked here because the screen may have been disposed, or the cap filled, while
            // the download ran. Nothing else owns the image, so it is closed.
            if (creatorAvatarsDisposed || creatorAvatars.size() >= 128) {
                image.close();
                return;
            }
            // Hashing the key to a name UUID gives every key, including URI-based group keys, a
            // fixed and valid texture path.
            final class_2960 textureId = SybevexResourceIds.id("dynamic/creator_avatar/"
                    + UUID.nameUUIDFromBytes(source.key().getBytes(StandardCharsets.UTF_8)));
            final class_1043 texture;
            try {
                // If construction throws, the image is closed here. After this point, failure
                // paths close only the texture.
                texture = new NativeDynamicTexture(() -> "Sybevex creator avatar " + source.key(), image);
            } catch (final RuntimeException | Error exception) {
                image.close();
                failedCreatorAvatars.add(source.key());
                return;
            }
            // If registration or the cache insert throws, the texture is closed and the key is
            // marked failed. The exception still propagates.
            boolean registered = false;
            try {
                field_22787.method_1531().method_4616(textureId, texture);
                creatorAvatars.put(source.key(),
                        new CreatorAvatar(textureId, image.method_4307(), image.method_4323()));
                registered = true;
            } finally {
                if (!registered) {
                    texture.close();
                    failedCreatorAvatars.add(source.key());
                }
            }
        }, field_44944);
    }

    /**
     * The name is checked against PLAYER_NAME before being joined into the URL, so it cannot add
     * path segments or a query.
     */
    static URI creatorAvatarUri(final String creator) {
        if (creator == null || !PLAYER_NAME.matcher(creator).matches()) {
            throw new IllegalArgumentException("Creator must be a valid Minecraft player name");
        }
        return URI.create("https://mc-heads.net/avatar/" + creator + "/16.png");
    }

    static CreatorAvatarSource creatorAvatarSource(
            final String creator,
            final SybevexWardrobeRuntime.CreatorIdentity identity
    ) {
        // This moderation-test identity always resolves to the fixed SampleStudio avatar.
        if (identity != null && "minecraft".equals(identity.kind())
                && "sybevex:moderation-test".equals(identity.id())) {
            return new CreatorAvatarSource(
                    "minecraft:samplestudio", creatorAvatarUri("SampleStudio"), 16, 64 * 1024);
        }
        // The group key prefers the id and falls back to the icon URI. Group icons must be 256 by
        // 256 pixels and at most 1 MiB.
        if (identity != null && "group".equals(identity.kind())) {
            return new CreatorAvatarSource("group:"
                    + (identity.id() == null ? identity.iconUri() : identity.id()),
                    identity.iconUri(), 256, 1024 * 1024);
        }
        // For non-group identities, creator must be non-null. Names that fail the pattern get no
        // download and use the fallback head.
        if (!PLAYER_NAME.matcher(creator).matches()) {
            return null;
        }
        // The key is lower-cased with Locale.ROOT so name case variants share one cache entry,
        // while the URI keeps the original case.
        return new CreatorAvatarSource("minecraft:" + creator.toLowerCase(Locale.ROOT),
                creatorAvatarUri(creator), 16, 64 * 1024);
    }

    private static class_1011 downloadCreatorAvatar(final CreatorAvatarSource source)
            throws IOException, InterruptedException {
        final HttpRequest request = HttpRequest.newBuilder(source.uri())
                .timeout(CREATOR_AVATAR_TIMEOUT)
                .header("Accept", "image/png")
                .header("User-Agent", "Sybevex-Mod/0.2")
                .GET()
                .build();
        final HttpResponse<InputStream> response = CREATOR_AVATAR_HTTP.send(
                request, HttpResponse.BodyHandlers.ofInputStream());
        // try-with-resources closes the body on every path, including non-200 responses.
        try (final InputStream input = response.body()) {
            if (response.statusCode() != 200) {
                throw new IOException("Creator avatar service returned HTTP " + response.statusCode());
            }
            // Reading one byte past the limit detects oversized bodies without reading them fully.
            // With a 64 KiB limit, up to 65537 bytes are read, and 65537 is rejected. An empty
            // body is rejected too.
            final byte[] bytes = input.readNBytes(source.maximumBytes() + 1);
            if (bytes.length == 0 || bytes.length > source.maximumBytes()) {
                throw new IOException("Creator avatar exceeded its response limit");
            }
            final class_1011 image = class_1011.method_49277(bytes);
            // Both dimensions must equal expectedSize exactly. The decoded image is closed before
            // throwing so it is not leaked.
            if (image.method_4307() != source.expectedSize() || image.method_4323() != source.expectedSize()) {
                final int width = image.method_4307();
                final int height = image.method_4323();
                image.close();
                throw new IOException("Creator avatar must be " + source.expectedSize() + "x"
                        + source.expectedSize() + " pixels, not " + width + "x" + height);
            }
            return image;
        }
    }

    private void renderCardPrice(
            final class_332 graphics,
            final PixelRect card,
            final PixelRect canvas,
            final MarketplaceListing listing,
            final boolean owned
    ) {
        // Prices appear only on the marketplace tab. Owned items show "Owned" even without a
        // listing.
        if (tab != WardrobeTab.MARKETPLACE || (!owned && listing == null)) {
            return;
        }
        final PixelRect priceBox = cardPriceBox(card, canvas, listing);
        backgroundFill(graphics, priceBox, theme.floatingSurface(), theme.floatingSurfaceSprite());
        final PixelRect content = inset(priceBox, layout.cardLayout().pricePaddingPixels());
        if (owned) {
            final String label = "Owned";
            // The "Owned" scale is the smallest of the configured scale, the width fit and the
            // height fit, with text 8 pixels tall. For example, 20 free pixels and a 30-pixel
            // label cap the scale at 0.67. An empty content box gives 0, and nothing is drawn.
            final double scale = Math.min(layout.cardLayout().priceScale(),
                    Math.min((double) content.width() / field_22793.method_1727(label), content.height() / 8.0D));
            if (scale <= 0.0D) {
                return;
            }
            scaledText(graphics, label,
                    content.x() + centeredContentOffset(content.width(),
                            scaledPixels(field_22793.method_1727(label), scale)),
                    content.y() + centeredContentOffset(content.height(), scaledPixels(8, scale)),
                    theme.text(), scale);
        } else {
            renderPrice(graphics, content, listing, true);
        }
    }

    private void renderPrice(
            final class_332 graphics,
            final PixelRect box,
            final MarketplaceListing listing,
            final boolean centered
    ) {
        final boolean compactSale = listing.sale() != null
                && (layout.saleDisplayMode() == dev.sybevex.editor.core.WardrobeUiLayoutStore.SaleDisplayMode.HOVER_INFO
                || layout.saleDisplayMode() == dev.sybevex.editor.core.WardrobeUiLayoutStore.SaleDisplayMode.SLASHED_PRICE);
        // Slashed-price sales use their own single-row layout.
        if (listing.sale() != null && layout.saleDisplayMode()
                == dev.sybevex.editor.core.WardrobeUiLayoutStore.SaleDisplayMode.SLASHED_PRICE) {
            renderSlashedSalePrice(graphics, box, listing, centered);
            return;
        }
        final double requestedScale = layout.cardLayout().priceScale();
        final int infoWidth = compactSale
                ? Math.min(box.width(), scaledPixels(10, layout.cardLayout().discountScale())) : 0;
        // Reserve room for the info circle on both sides so the centred price stays clear of it.
        final MarketplaceListing.Price current = listing.price();
        // The info circle's width plus 1 is reserved on both sides. An info width of 10 removes 22
        // pixels from the fit width.
        final int symmetricInfoSpace = infoWidth == 0 ? 0 : (infoWidth + 1) * 2;
        double scale = fittedPriceScale(current, requestedScale, box.width() - symmetricInfoSpace);
        int currentWidth = priceContentWidth(current, scale);
        int currentX = centered ? box.x() + centeredContentOffset(box.width(), currentWidth) : box.x();
        // Two-line sale layout: current price on top, original 10 scaled pixels below. Both use
        // the smaller of their fitted scales so they match in size.
        if (listing.sale() != null && !compactSale) {
            final MarketplaceListing.Price original = listing.sale().originalPrice();
            scale = Math.min(fittedPriceScale(current, requestedScale, box.width()),
                    fittedPriceScale(original, requestedScale, box.width()));
            currentWidth = priceContentWidth(current, scale);
            currentX = centered ? box.x() + centeredContentOffset(box.width(), currentWidth) : box.x();
            final int originalWidth = priceContentWidth(original, scale);
            final int originalX = centered ? box.x() + centeredContentOffset(box.width(), originalWidth) : box.x();
            final int originalY = box.y() + 1 + scaledPixels(10, scale);
            renderPriceValue(graphics, current, currentX, box.y() + 1, theme.text(), scale);
            final int originalTextX = renderPriceValue(graphics, original, originalX, originalY, theme.muted(), scale);
            final int originalTextY = priceTextY(original, originalY, scale);
            // The strike line covers scaled rows 4 to 5 of the 8-pixel original text.
            graphics.method_25294(originalTextX, originalTextY + scaledPixels(4, scale),
                    originalX + originalWidth, originalTextY + scaledPixels(5, scale), theme.error());
        } else {
            // Centred vertically, but never closer than 1 pixel to the box top.
            renderPriceValue(graphics, current, currentX,
                    box.y() + Math.max(1, (box.height() - scaledPixels(8, scale)) / 2), theme.text(), scale);
        }
    }

    private void renderSalePresentation(
            final class_332 graphics,
            final PixelRect card,
            final PixelRect canvas,
            final MarketplaceListing listing,
            final List<CardVariant> variants,
            final String cardKey,
            final int mouseX,
            final int mouseY
    ) {
        final PixelRect variantBox = cardElementBox(card, layout.cardLayout().variantElement());
        final int paletteHeight = variantPaletteHeight(variantBox, variants, cardKey);
        // Only cards with more than three variants can expand.
        final boolean expanded = expandedVariantCard.equals(cardKey) && variants.size() > 3;
        switch (layout.saleDisplayMode()) {
            case BADGE_LEFT -> renderSaleBadge(graphics, canvas, listing.sale().discountPercent(),
                    false, canvas.y() + 6 + paletteHeight);
            case VARIANT_ADJACENT -> renderSaleBadge(graphics, canvas, listing.sale().discountPercent(),
                    true, expanded ? canvas.y() + 6 + paletteHeight : canvas.y() + 3);
            case BOTTOM_STRIP -> renderSaleStrip(graphics, canvas, listing);
            case HOVER_INFO -> renderSaleInfo(graphics, card,
                    inset(cardPriceBox(card, canvas, listing), layout.cardLayout().pricePaddingPixels()),
                    listing.sale().discountPercent(), mouseX, mouseY);
            // Other modes, such as SLASHED_PRICE, are drawn by the price renderer.
            default -> {
            }
        }
    }

    private PixelRect cardPriceBox(
            final PixelRect card,
            final PixelRect canvas,
            final MarketplaceListing listing
    ) {
        final int x = card.x() + 4;
        final int y = canvas.bottom() + 2;
        final int width = card.width() - 8;
        return cardElementBox(card, layout.cardLayout().priceElement());
    }

    /**
     * Element positions and sizes are fractions of the card. Width is clipped to the card's right
     * edge but never below 4. For example, on a 100-pixel card, x 0.5 and width 0.6 give 60, which
     * is clipped to 50.
     */
    private PixelRect cardElementBox(final PixelRect card, final WardrobeCardLayout.WardrobeCardElement element) {
        final int x = card.x() + (int) Math.round(card.width() * element.x());
        final int y = card.y() + (int) Math.round(card.height() * element.y());
        int width = Math.max(4, (int) Math.round(card.width() * element.width()));
        int height = Math.max(4, (int) Math.round(card.height() * element.height()));
        if (x + width > card.right()) {
            width = Math.max(4, card.right() - x);
        }
        if (y + height > card.bottom()) {
            // Shrink to the card's bottom edge, but never below the minimum height.
            height = Math.max(4, card.bottom() - y);
        }
        return new PixelRect(x, y, width, height);
    }

    private void renderSaleInfo(
            final class_332 graphics,
            final PixelRect card,
            final PixelRect priceBox,
            final int discount,
            final int mouseX,
            final int mouseY
    ) {
        final double scale = layout.cardLayout().discountScale();
        // The circle is 10 scaled pixels, capped by the box height but never smaller than 5.
        final int size = Math.min(scaledPixels(10, scale), Math.max(5, priceBox.height()));
        final PixelRect info = new PixelRect(priceBox.right() - size,
                priceBox.y() + centeredContentOffset(priceBox.height(), size), size, size);
        saleInfoCircle(graphics, info);
        final int infoWidth = scaledPixels(field_22793.method_1727("i"), scale);
        scaledText(graphics, "i", info.x() + (info.width() - infoWidth) / 2,
                info.y() + Math.max(0, (info.height() - scaledPixels(8, scale)) / 2), theme.text(), scale);
        if (!info.contains(mouseX, mouseY)) {
            return;
        }
        final String label = discount + "% OFF";
        final int width = scaledPixels(field_22793.method_1727(label) + 8, scale);
        final int height = scaledPixels(13, scale);
        // The tooltip keeps a 2-pixel margin inside the card. If it is wider than the card, the
        // left margin wins.
        final int x = Math.max(card.x() + 2, Math.min(info.right() - width, card.right() - width - 2));
        int y = info.bottom() + 2;
        // If the tooltip has no room below the circle, it flips above it.
        if (y + height > card.bottom()) {
            y = info.y() - height - 2;
        }
        final PixelRect tooltip = new PixelRect(x, y, width, height);
        backgroundFill(graphics, tooltip, theme.error(), theme.dangerSprite());
        final int labelWidth = scaledPixels(field_22793.method_1727(label), scale);
        scaledText(graphics, label, tooltip.x() + (tooltip.width() - labelWidth) / 2,
                tooltip.y() + Math.max(0, (height - scaledPixels(8, scale)) / 2), theme.text(), scale);
    }

    private void renderSlashedSalePrice(
            final class_332 graphics,
            final PixelRect box,
            final MarketplaceListing listing,
            final boolean centered
    ) {
        double priceScale = layout.cardLayout().priceScale();
        double discountScale = layout.cardLayout().discountScale();
        final MarketplaceListing.Price original = listing.sale().originalPrice();
        final MarketplaceListing.Price current = listing.price();
        final String discount = listing.sale().discountPercent() + "%";
        int originalWidth = priceContentWidth(original, priceScale);
        int currentWidth = priceContentWidth(current, priceScale);
        int circleSize = Math.max(scaledPixels(14, discountScale),
                scaledPixels(field_22793.method_1727(discount) + 4, discountScale));
        int gap = Math.max(2, scaledPixels(3, priceScale));
        int totalWidth = originalWidth + currentWidth + circleSize + gap * 3;
        if (totalWidth > box.width()) {
            // Both scales shrink by the same factor, with a floor of 0.05. For example, a 60-pixel
            // box and a 120-pixel total give 0.5. Widths are then recomputed, and rounding can
            // still leave the total a pixel or two wide.
            final double factor = Math.max(0.05, (double) box.width() / totalWidth);
            priceScale *= factor;
            discountScale *= factor;
            originalWidth = priceContentWidth(original, priceScale);
            currentWidth = priceContentWidth(current, priceScale);
            circleSize = Math.max(scaledPixels(14, discountScale),
                    scaledPixels(field_22793.method_1727(discount) + 4, discountScale));
            gap = Math.max(1, scaledPixels(3, priceScale));
            totalWidth = originalWidth + currentWidth + circleSize + gap * 3;
        }
        final int x = centered ? box.x() + centeredContentOffset(box.width(), totalWidth) : box.x();
        final int y = box.y() + Math.max(1,
                (box.height() - Math.max(circleSize, scaledPixels(8, priceScale))) / 2);
        // Text is centred vertically against the discount circle.
        final int textY = y + Math.max(0, (circleSize - scaledPixels(8, priceScale)) / 2);
        final int originalTextX = renderPriceValue(graphics, original, x, textY, theme.muted(), priceScale);
        final int originalTextY = priceTextY(original, textY, priceScale);
        graphics.method_25294(originalTextX, originalTextY + scaledPixels(4, priceScale),
                x + originalWidth, originalTextY + scaledPixels(5, priceScale), theme.error());
        final int currentX = x + originalWidth + gap;
        renderPriceValue(graphics, current, currentX, textY, theme.text(), priceScale);
        final int circleX = currentX + currentWidth + gap;
        saleInfoCircle(graphics, new PixelRect(circleX, y, circleSize, circleSize));
        final int circleTextWidth = scaledPixels(field_22793.method_1727(discount), discountScale);
        scaledText(graphics, discount, circleX + centeredContentOffset(circleSize, circleTextWidth),
                y + Math.max(0, (circleSize - scaledPixels(8, discountScale)) / 2), theme.text(), discountScale);
    }
}
