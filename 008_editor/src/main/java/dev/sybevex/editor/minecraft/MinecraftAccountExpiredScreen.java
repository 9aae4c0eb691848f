/*
 * Shows a centred panel saying the session for the expected account has expired, with Add Account
 * and Cancel buttons. Add Account calls the signIn routine, which by default is
 * MinecraftAccounts.addForJoin, and hands it open() as a check plus a completion consumer. The
 * consumer ignores results that arrive once the screen is closed, finished or no longer current. A
 * result is accepted only when its UUID matches expected and it is the active session; finished is
 * then set and retry runs. The flags waiting, closed and finished are shared by begin, the tick
 * check and method_25432, which cancels a pending sign-in when the screen is removed.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.accounts.MinecraftAccounts;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Recovery screen offering Microsoft sign-in after the current session has expired. */
public final class MinecraftAccountExpiredScreen extends class_437 implements NativeBackgroundScreen {
    private static final String PAGE = "account-recovery";

    private final class_437 parent;
    private final class_320 expected;
    private final Runnable retry;
    private final BiConsumer<BooleanSupplier, Consumer<class_320>> signIn;
    private class_4185 add;
    /**
     * This is true from begin() until the completion callback runs, so a second click cannot start
     * another sign-in.
     */
    private boolean waiting;
    /**
     * This is set by method_25432 and never cleared, so callbacks that arrive after removal do
     * nothing.
     */
    private boolean closed;
    /**
     * This is set once the expected account is signed in; it keeps Add Account disabled and stops
     * method_25393 from closing the screen.
     */
    private boolean finished;
    /**
     * Holds the text drawn in the status region, which stays empty until a sign-in is attempted.
     */
    private String status = "";

    /**
     * This constructor wires sign-in to MinecraftAccounts.addForJoin for the expected profile,
     * while the package constructor accepts a different routine.
     */
    public MinecraftAccountExpiredScreen(class_437 parent, class_320 expected, Runnable retry) {
        this(parent, expected, retry,
                (current, completed) -> MinecraftAccounts.addForJoin(expected, current, completed));
    }

    MinecraftAccountExpiredScreen(class_437 parent, class_320 expected, Runnable retry,
            BiConsumer<BooleanSupplier, Consumer<class_320>> signIn) {
        super(class_2561.method_43470("Minecraft session expired"));
        this.parent = parent;
        this.expected = expected;
        this.retry = retry;
        this.signIn = signIn;
    }

    static UiRect panelBounds(int screenWidth, int screenHeight) {
        // The panel is at most 350x180 and keeps a 12-pixel margin on every side, never shrinking
        // below 1; for example, a 300x150 screen gives a 276x126 panel at (12,12).
        int width = Math.max(1, Math.min(350, screenWidth - 24));
        int height = Math.max(1, Math.min(180, screenHeight - 24));
        return new UiRect((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
    }

    @Override
    protected void method_25426() {
        var panel = panelBounds(field_22789, field_22790);
        int x = (int) panel.x() + 12;
        int y = (int) panel.bottom() - 34;
        // The two cells split the panel width minus 32, which leaves 12-pixel side margins and an
        // 8-pixel gap; the row sits 34 above the bottom, leaving 12 pixels below the 22-tall
        // buttons.
        int cellWidth = ((int) panel.width() - 32) / 2;
        add = method_37063(new SybevexMenuButton(x, y, cellWidth, 22,
                class_2561.method_43470("Add Account"), null, "", ignored -> begin(),
                "Sign in with Microsoft and rejoin"));
        method_37063(new SybevexMenuButton(x + cellWidth + 8, y, cellWidth, 22,
                class_2561.method_43470("Cancel"), null, "", ignored -> method_25419(),
                "Return without adding an account"));
        layoutControls();
        // The new button starts enabled, so it is disabled again here if a sign-in is pending or
        // already done.
        add.field_22763 = !waiting && !finished;
    }

    private boolean open() {
        // This also becomes false once another screen has replaced this one as
        // field_22787.field_1755.
        return !closed && !finished && field_22787.field_1755 == this;
    }

    private void begin() {
        // A sign-in starts only if the screen is open, no sign-in is already waiting, and the
        // current session is still the same expected object, compared by identity.
        if (!open() || waiting || field_22787.method_1548() != expected) return;
        waiting = true;
        add.field_22763 = false;
        status = "Complete Microsoft sign-in in your browser.";
        signIn.accept((BooleanSupplier) this::open, user -> {
            if (!open()) return;
            waiting = false;
            // A null user means the sign-in did not complete; the status shows
            // MinecraftAccounts.status() when it has text, and the button is re-enabled.
            if (user == null) {
                status = MinecraftAccounts.status().isBlank()
                        ? "Sign-in did not finish. Try again."
                        : MinecraftAccounts.status();
                add.field_22763 = true;
                return;
            }
            // A different account, or one that did not become the active session, is rejected, and
            // the button is re-enabled so the user can try again.
            if (!user.method_44717().equals(expected.method_44717()) || field_22787.method_1548() != user) {
                status = "Sign in with the Minecraft account shown above.";
                add.field_22763 = true;
                return;
            }
            // finished is set before retry runs, so method_25393 no longer closes the screen when
            // the session changes.
            finished = true;
            retry.run();
        });
    }

    @Override
    public void method_25393() {
        // The screen leaves if the session is switched away from expected, unless sign-in has
        // already finished.
        if (!finished && field_22787.method_1548() != expected) method_25419();
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        closed = true;
        // MinecraftAccounts.cancel is called only while a sign-in is still pending.
        if (waiting) MinecraftAccounts.cancel();
    }

    private void layoutControls() {
        var groups = Map.of("panel", panelBounds(field_22789, field_22790));
        MenuUiRuntime.widget(PAGE, "add-account", add, field_22789, field_22790, groups);
        // Cancel is fetched as the second child, which depends on the order in which method_25426
        // adds the buttons.
        MenuUiRuntime.widget(PAGE, "cancel", (class_4185) method_25396().get(1), field_22789, field_22790, groups);
    }

    private UiRect textRegion(String id, int yOffset, int regionHeight) {
        var natural = panelBounds(field_22789, field_22790);
        // A text region starts 14 pixels inside the natural panel on each side and is then
        // resolved by MenuUiRuntime relative to the panel as laid out for this page.
        return MenuUiRuntime.region(PAGE, id, "panel",
                new UiRect(natural.x() + 14, natural.y() + yOffset, natural.width() - 28, regionHeight),
                natural, MenuUiRuntime.region(PAGE, "panel", natural, field_22789, field_22790));
    }

    private void text(class_332 graphics, String id, String value, int yOffset, int regionHeight, int color) {
        var bounds = textRegion(id, yOffset, regionHeight);
        int y = (int) bounds.y();
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(value), Math.max(1, (int) bounds.width()))) {
            // Wrapped lines that would cross the bottom of the region are dropped, so long text is
            // clipped instead of overflowing; lines are spaced by the font height plus 2.
            if (y + field_22793.field_2000 > bounds.bottom()) break;
            graphics.method_51430(field_22793, line, (int) bounds.x(), y, color, false);
            y += field_22793.field_2000 + 2;
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xFF101014);
        var panel = MenuUiRuntime.region(PAGE, "panel", panelBounds(field_22789, field_22790), field_22789, field_22790);
        FabricUiCorners.region(graphics, PAGE, "panel", panel,
                () -> graphics.method_25294((int) panel.x(), (int) panel.y(), (int) panel.right(), (int) panel.bottom(), 0xFF1B1B1F));
        // The buttons are laid out again on every frame, just before the text regions are
        // resolved.
        layoutControls();
        text(graphics, "heading", field_22785.getString(), 14, 18, 0xFFFFFFFF);
        text(graphics, "message",
                "Add this account to Sybevex with Microsoft sign-in to refresh its login and rejoin the server.",
                51, 42, 0xFFE7E4EA);
        try (var ignored = MenuUiArtwork.pause()) {
            // The account name sits between the heading at offset 14 and the message at offset 51.
            text(graphics, "account-name", expected.method_1676(), 33, 16, 0xFFBCA5E8);
            text(graphics, "status", status, 97, 36, 0xFFBCA5E8);
        }
        // The buttons are drawn last, on top of the panel and the text.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
