/*
 * Builds a compact button for account list entries and for the account-switcher header, and paints
 * it in its own render method. The constructor makes the "account-switcher" node 20 tall and every
 * other node 22 tall. The chained setters reserveTrailing, revealWith and danger adjust layout and
 * paint before the button is used. On each draw, MenuUiRuntime.widget first lays the button out
 * against the current screen, and then one of three paths runs: remove- nodes draw only a close
 * icon, danger buttons draw a flat red fill, and the rest draw a themed button with an optional
 * 14-pixel head and a trimmed name. The skin is cached in displayed and skin, so it is only
 * resolved again when the shown UUID changes.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_9296;

/** Compact, theme-painted account button that can show the account's player head. */
public final class MinecraftAccountButton extends class_4185 {
    private final class_437 screen;
    private final String node;
    private final UUID account;
    /**
     * Holds the last UUID whose skin was looked up; each draw compares against it, so
     * NativePlayerSkinRenderCache.unresolved runs only when the account changes.
     */
    private UUID displayed;
    /**
     * Stays null until a non-null UUID is seen; while it is null no head is drawn and the label
     * starts 6 pixels in instead of 24.
     */
    private class_9296 skin;
    /**
     * Holds the pixels subtracted from the label's available width, which leaves that much of the
     * right edge free of text.
     */
    private int trailingInset;
    /**
     * When set, a true method_49606 on this widget also makes a remove- button's icon visible;
     * when null, only this button's own state counts.
     */
    private class_339 revealOwner;
    private boolean danger;
    private final SybevexMenuTextures.HoverUnderline hoverUnderline = new SybevexMenuTextures.HoverUnderline();

    MinecraftAccountButton(class_437 screen, String node, int x, int y, int width, String label, UUID account, class_4185.class_4241 action) {
        // The header ("account-switcher") is 20 tall and every other node is 22.
        super(x, y, width, node.equals("account-switcher") ? 20 : 22, class_2561.method_43470(label), action, field_40754);
        this.screen = screen;
        this.node = node;
        this.account = account;
    }

    /** Header account action occupies a small square in the top-left toolbar. */
    static UiRect headerBounds(int width) {
        return new UiRect(6, 6, 20, 20);
    }

    /** On the account screen the header action expands into a labelled control. */
    static UiRect expandedHeaderBounds(int width) {
        // The width is the screen width minus 68, clamped to the range 1 to 150; for example, a
        // 200-wide screen gives 132 and a 400-wide screen gives 150.
        return new UiRect(6, 6, Math.min(150, Math.max(1, width - 68)), 20);
    }

    MinecraftAccountButton reserveTrailing(int width) {
        trailingInset = width;
        return this;
    }

    MinecraftAccountButton revealWith(class_339 owner) {
        revealOwner = owner;
        return this;
    }

    MinecraftAccountButton danger() {
        danger = true;
        return this;
    }

    /**
     * Only remove- nodes can show the icon, and only while this button reports method_49606 or
     * method_25370, or while revealOwner reports method_49606.
     */
    boolean removeIconVisible() {
        return node.startsWith("remove-")
                && (method_49606() || method_25370()
                || (revealOwner != null && revealOwner.method_49606()));
    }

    /**
     * On a MinecraftAccountScreen the header uses the expanded bounds and pressing it calls
     * method_25419 on that screen; anywhere else it is the small square and pressing it passes
     * parent to MinecraftAccountScreen.open.
     */
    public static class_4185 header(class_310 minecraft, class_437 parent) {
        var bounds = parent instanceof MinecraftAccountScreen
                ? expandedHeaderBounds(parent.field_22789) : headerBounds(parent.field_22789);
        return new MinecraftAccountButton(parent, "account-switcher",
                (int) bounds.x(), (int) bounds.y(), (int) bounds.width(), "Accounts", null, button -> {
            if (parent instanceof MinecraftAccountScreen) parent.method_25419();
            else MinecraftAccountScreen.open(minecraft, parent);
        });
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        class_310 client = class_310.method_1551();
        final boolean header = node.equals("account-switcher");
        final boolean collapsed = header && !(screen instanceof MinecraftAccountScreen);
        // A collapsed header draws nothing at all while MinecraftAccountScreen.isOpen reports true
        // for this screen.
        if (collapsed && MinecraftAccountScreen.isOpen(screen)) return;
        // Layout is applied on every frame before painting, using the home-screen page for the
        // collapsed header and the accounts page otherwise; only a MinecraftAccountScreen supplies
        // group bounds.
        MenuUiRuntime.widget(collapsed ? "home-screen" : "accounts",
                node, this, screen.field_22789, screen.field_22790,
                screen instanceof MinecraftAccountScreen accounts ? accounts.groups() : Map.of());

        if (node.startsWith("remove-")) {
            // A hidden remove button draws nothing, not even a background.
            if (!removeIconVisible()) return;
            if (method_49606() || method_25370()) {
                graphics.method_25294(method_46426(), method_46427(), method_55442(), method_46427() + method_25364(),
                        SybevexMenuButton.applyOpacity(0xFFD13C3C, field_22765));
            }
            // The icon side is at most 12 and leaves at least 3 pixels on each side; for example,
            // a 16x22 button gives min(12, 10, 16) = 10, centred in both directions.
            int icon = Math.min(12, Math.min(method_25368() - 6, method_25364() - 6));
            NativeBlit.blitSprite(graphics, NativePipeline.GUI_TEXTURED,
                    SybevexMenuTextures.icon("close"),
                    method_46426() + (method_25368() - icon) / 2, method_46427() + (method_25364() - icon) / 2, icon, icon,
                    SybevexMenuButton.applyOpacity(0xFFFFFFFF, field_22765));
            return;
        }

        if (danger) {
            // An inactive button gets a dim fill, and an active one brightens while method_49606
            // or method_25370 holds.
            int fill = !field_22763 ? 0xFF4A3030 : method_49606() || method_25370() ? 0xFFD13C3C : 0xFF8E2929;
            graphics.method_25294(method_46426(), method_46427(), method_55442(), method_46427() + method_25364(),
                    SybevexMenuButton.applyOpacity(fill, field_22765));
        } else SybevexMenuTextures.drawButton(graphics,
                method_46426(), method_46427(), method_25368(), method_25364(), field_22763, method_49606(), method_25370(), field_22765,
                hoverUnderline.update(field_22763, method_49606(), System.nanoTime()));
        UUID uuid;
        String name;
        int inset;
        try (var ignored = MenuUiArtwork.pause()) {
            // The header always reads the current session and rewrites its own message to that
            // name on every frame, so it follows account switches; list entries keep their fixed
            // account and label.
            uuid = header ? client.method_1548().method_44717() : account;
            name = header ? client.method_1548().method_1676() : method_25369().getString();
            if (header) method_25355(class_2561.method_43470(name));
            if (uuid != null && !uuid.equals(displayed)) {
                displayed = uuid;
                skin = NativePlayerSkinRenderCache.unresolved(uuid);
            }
            inset = 6;
            // A head occupies x+5 to x+19, so the label moves from x+6 to x+24.
            if (skin != null) {
                // A collapsed header centres the head horizontally; for example, a 20-wide square
                // places it 3 pixels in.
                int headX = method_46426() + (collapsed ? (method_25368() - 14) / 2 : 5);
                FabricUiCorners.playerHead(graphics, new UiRect(headX, method_46427() + (method_25364() - 14) / 2, 14, 14),
                        () -> FabricPlayerHeadRenderer.draw(graphics, skin, headX,
                                method_46427() + (method_25364() - 14) / 2, 14));
                inset = 24;
            }
            // A collapsed header shows only the head and no text.
            if (collapsed) return;
            class_327 font = client.field_1772;
            // The label is trimmed to the width left after the inset, trailingInset and 5 pixels
            // of right padding, and that width never goes below 0.
            var shown = client.field_1772.method_27523(name, Math.max(0, method_25368() - inset - trailingInset - 5));
            graphics.method_51433(font, shown, method_46426() + inset, method_46427() + (method_25364() - font.field_2000) / 2, SybevexMenuButton.applyOpacity(
                    SybevexMenuTextures.buttonTextColor(field_22763, method_49606(), method_25370()), field_22765), true);
        }
    }
}
