/*
 * Shows an accounts popup on top of another screen without replacing it. open stores the instance
 * in ATTACHED under its host, and the static hooks (hostInitialized, extractAttached,
 * tickAttached, the allow* input filters and removeAttached) pass the host's sizing, drawing,
 * ticking and input on to that instance. method_25426 builds the row list from the saved accounts
 * plus the current and initial sessions. It then lays out either the login prompt or a paged list
 * of account buttons, with remove confirmation shown inside the list. Button callbacks change
 * fields such as page, pendingRemoval or addPrompt and then call method_41843, while method_25393
 * calls method_41843 when MinecraftAccounts no longer matches what was built. detach removes the
 * map entry and runs method_25432 at most once per instance.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.accounts.MinecraftAccounts;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class MinecraftAccountScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Keyed by host identity, so two equal hosts never share an overlay; every access is inside a
     * synchronized block on the map itself.
     */
    private static final Map<class_437, MinecraftAccountScreen> ATTACHED = new IdentityHashMap<>();
    /**
     * saved is false for rows taken from the live or initial session rather than
     * MinecraftAccounts.saved(); such rows get no remove button and are never offered for removal.
     */
    private record Row(UUID uuid, String name, boolean saved) {}

    private final class_437 parent;
    private List<Row> rows = List.of();
    private boolean wasBusy;
    /**
     * UUID of the session at the last build; method_25393 compares it with the live session.
     */
    private UUID displayed;
    /**
     * UUID of the saved row whose confirm and cancel buttons replace its normal row; null when no
     * removal is being confirmed.
     */
    private UUID pendingRemoval;
    private boolean addPrompt;
    private String removalPrompt;
    /**
     * -1 together with a null removalPrompt means no removal text is drawn.
     */
    private int removalPromptY = -1;
    private int page, left, panelWidth, panelBottom, pageSize;
    private UiRect panel, loginPrompt;
    private boolean attached, removed;

    /**
     * Natural bounds for the two regions that MenuUiRuntime may adjust; the panel height uses
     * panelBottom from the last build.
     */
    Map<String, UiRect> groups() {
        return Map.of(
                "panel", naturalPanelBounds(field_22789, panelBottom),
                "login-prompt", naturalLoginPromptBounds(field_22789, field_22790));
    }

    /**
     * The panel sits two pixels under the expanded header and takes its x and width; the height is
     * clamped to zero when bottom lies above that top.
     */
    static UiRect naturalPanelBounds(int width, int bottom) {
        UiRect header = MinecraftAccountButton.expandedHeaderBounds(width);
        double top = header.bottom() + 2.0;
        return new UiRect(header.x(), top, header.width(), Math.max(0.0, bottom - top));
    }

    /**
     * The width is clamped to 180..300 after a 12-pixel margin on each side: width 400 gives 300,
     * and width 150 gives 180, which is wider than the screen, so x = (150 - 180) / 2 = -15. The
     * fixed 116 height is centred vertically the same way.
     */
    static UiRect naturalLoginPromptBounds(int width, int height) {
        int promptWidth = Math.min(300, Math.max(180, width - 24));
        int promptHeight = 116;
        return new UiRect(
                (width - promptWidth) / 2,
                (height - promptHeight) / 2,
                promptWidth,
                promptHeight);
    }

    MinecraftAccountScreen(class_437 parent) {
        super(class_2561.method_43470("Your Accounts"));
        this.parent = parent;
        // The account list is reloaded before the first build, so that method_25426 reads fresh
        // saved entries.
        MinecraftAccounts.reload();
    }

    public static void open(class_310 minecraft, class_437 parent) {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(parent, "parent");
        // Attaches only to the screen currently held in field_1755; any other parent is ignored
        // silently.
        if (minecraft.field_1755 != parent) {
            return;
        }
        // A second open on a host that already has a live overlay closes it, so the caller acts as
        // a toggle.
        var existing = attachmentFor(parent);
        if (existing != null) {
            existing.detach();
            return;
        }
        var accounts = new MinecraftAccountScreen(parent);
        // The overlay is registered before method_49589 and method_25423 run, so that the failure
        // path below can unregister it through detach.
        synchronized (ATTACHED) {
            ATTACHED.put(parent, accounts);
            accounts.attached = true;
        }
        try {
            accounts.method_49589();
            accounts.method_25423(class_310.method_1551(), parent.field_22789, parent.field_22790);
        } catch (RuntimeException | Error failure) {
            accounts.detach();
            throw failure;
        }
    }

    public static boolean isOpen(class_437 host) {
        return attachmentFor(host) != null;
    }

    static MinecraftAccountScreen attachmentFor(class_437 host) {
        if (host == null) return null;
        synchronized (ATTACHED) {
            var accounts = ATTACHED.get(host);
            // Entries that are detached or already removed count as absent even while still in the
            // map.
            return accounts == null || !accounts.attached || accounts.removed ? null : accounts;
        }
    }

    /**
     * Live only while the host is the current screen or SettingsOverlayLifecycle reports that it
     * is rendering that host as a parent; otherwise drawing, ticking and input pass through to the
     * host untouched.
     */
    private static MinecraftAccountScreen activeAttachmentFor(class_437 host) {
        var accounts = attachmentFor(host);
        return accounts == null
                || accounts.field_22787.field_1755 != host && !SettingsOverlayLifecycle.isRenderingParent(host)
                ? null
                : accounts;
    }

    public static void hostInitialized(class_437 host) {
        var accounts = attachmentFor(host);
        // method_25410 is called with the host's size only when it differs from the size of the
        // last layout.
        if (accounts != null && (accounts.field_22789 != host.field_22789 || accounts.field_22790 != host.field_22790)) {
            accounts.method_25410(class_310.method_1551(), host.field_22789, host.field_22790);
        }
    }

    public static void extractAttached(
            class_437 host,
            class_332 graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        var accounts = activeAttachmentFor(host);
        if (accounts == null) return;
        // The graphics move to the next stratum before the overlay draws, which happens after the
        // host's own hook point.
        NativeGui.nextStratum(graphics);
        accounts.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    public static void tickAttached(class_437 host) {
        var accounts = activeAttachmentFor(host);
        if (accounts != null) accounts.method_25393();
    }

    public static void removeAttached(class_437 host) {
        var accounts = attachmentFor(host);
        if (accounts != null) accounts.detach();
    }

    /**
     * While the overlay is active every click goes to it and false is returned, so the host never
     * receives the click, even outside the popup.
     */
    public static boolean allowMouseClick(class_437 host, NativeInput.MouseButtonEvent event) {
        var accounts = activeAttachmentFor(host);
        if (accounts == null) return true;
        NativeInput.mouseClicked(accounts, event, false);
        return false;
    }

    public static boolean allowMouseScroll(class_437 host, double mouseX, double mouseY) {
        var accounts = activeAttachmentFor(host);
        // Scrolling is blocked only over the popup; scrolls elsewhere still reach the host.
        return accounts == null || !accounts.insidePopup(mouseX, mouseY);
    }

    public static boolean allowKeyPress(class_437 host, NativeInput.KeyEvent event) {
        var accounts = activeAttachmentFor(host);
        if (accounts == null) return true;
        // Escape first closes an open login prompt, and only otherwise closes the overlay; all
        // keys are kept from the host.
        if (event.isEscape() && accounts.addPrompt) accounts.dismissLoginPrompt();
        else if (event.isEscape()) accounts.method_25419();
        else NativeInput.keyPressed(accounts, event);
        return false;
    }

    @Override
    protected void method_25426() {
        // A bottom of 30 is passed only to read x and width; the real bottom is computed at the
        // end of the build.
        var naturalPanel = naturalPanelBounds(field_22789, 30);
        panelWidth = (int) naturalPanel.width();
        left = (int) naturalPanel.x();
        // The rows that fit below the header, clamped to 1..6: height 300 gives 166/26 = 6, height
        // 200 gives 2, and height 120 gives a negative value and so 1.
        pageSize = Math.max(1, Math.min(6, (field_22790 - 134) / 26));
        List<Row> next = new ArrayList<>();
        for (var entry : MinecraftAccounts.saved()) {
            next.add(new Row(entry.uuid, entry.name, true));
        }
        // The live session is prepended when it is not saved, so it lists first.
        var current = field_22787.method_1548();
        if (next.stream().noneMatch(row -> row.uuid.equals(current.method_44717()))) {
            next.addFirst(new Row(current.method_44717(), current.method_1676(), false));
        }
        var initial = MinecraftAccounts.initial();
        // The initial session is appended only if it matches neither a saved row nor the live
        // session.
        if (initial != null && next.stream().noneMatch(row -> row.uuid.equals(initial.method_44717()))) {
            next.add(new Row(initial.method_44717(), initial.method_1676(), false));
        }
        rows = List.copyOf(next);
        // A pending removal is dropped if its saved row no longer exists, for example after it was
        // removed.
        if (pendingRemoval != null && rows.stream()
                .noneMatch(row -> row.saved && row.uuid.equals(pendingRemoval))) {
            pendingRemoval = null;
        }
        displayed = current.method_44717();
        wasBusy = MinecraftAccounts.busy();
        // Keeps the page in range: 13 rows with pageSize 6 give a last page of 12/6 = 2, so page 3
        // becomes 2; an empty list gives (0 - 1) / 6 = 0.
        page = Math.min(page, Math.max(0, (rows.size() - 1) / pageSize));
        // In prompt mode only the two prompt buttons are built; panelBottom is kept at 126 or more
        // so the panel still draws behind the dimmed prompt.
        if (addPrompt) {
            panelBottom = Math.max(panelBottom, 126);
            loginPrompt = MenuUiRuntime.region("accounts", "login-prompt",
                    naturalLoginPromptBounds(field_22789, field_22790), field_22789, field_22790);
            int promptX = (int) loginPrompt.x();
            int promptY = (int) loginPrompt.y();
            int gap = 8;
            // 12-pixel side margins, with the second button taking the remainder: width 300 gives
            // inner 276, half 134, and a second button of 276 - 134 - 8 = 134.
            int inner = (int) loginPrompt.width() - 24;
            int half = (inner - gap) / 2;
            method_37063(new MinecraftAccountButton(this, "cancel-login",
                    promptX + 12, promptY + (int) loginPrompt.height() - 34, half, "Cancel", null,
                    button -> dismissLoginPrompt()));
            method_37063(new MinecraftAccountButton(this, "open-login",
                    promptX + 12 + half + gap, promptY + (int) loginPrompt.height() - 34,
                    inner - half - gap, "Open Browser", null, button -> {
                // addPrompt is cleared before add() and method_41843, so the prompt does not come
                // back.
                addPrompt = false;
                MinecraftAccounts.add();
                method_41843();
            }));
            return;
        }
        loginPrompt = null;
        method_37063(MinecraftAccountButton.header(field_22787, this));

        // Rows start at y 52 and step 26 pixels apiece.
        int y = 52;
        // The removal text is reset on every build and set again only when the pending row is on
        // the current page.
        removalPrompt = null;
        removalPromptY = -1;
        for (int index = page * pageSize; index < Math.min(rows.size(), (page + 1) * pageSize); index++) {
            Row row = rows.get(index);
            boolean selected = row.uuid.equals(displayed);
            // The confirm block replaces the row: text at y + 5 and buttons 18 lower, 44 pixels in
            // total.
            if (row.saved && row.uuid.equals(pendingRemoval)) {
                removalPrompt = "Remove " + row.name + "?";
                removalPromptY = y + 5;
                y += 18;
                int inner = panelWidth - 12;
                int gap = 4;
                int half = (inner - gap) / 2;
                method_37063(new MinecraftAccountButton(this, "cancel-remove",
                        left + 6, y, half, "Cancel", null, button -> {
                    pendingRemoval = null;
                    method_41843();
                }));
                method_37063(new MinecraftAccountButton(this, "confirm-remove",
                        left + 6 + half + gap, y, inner - half - gap, "Confirm", null,
                        button -> {
                    pendingRemoval = null;
                    MinecraftAccounts.remove(row.uuid);
                    method_41843();
                }).danger());
                y += 26;
                continue;
            }
            MinecraftAccountButton remove = null;
            if (row.saved) {
                // Ids use index % pageSize, so each id names a slot on the page. The remove button
                // goes through method_25429 first and reaches method_37060 only via revealWith,
                // after its row button exists.
                remove = method_25429(new MinecraftAccountButton(this, "remove-" + (index % pageSize),
                        left + panelWidth - 30, y, 24, "Remove", null, button -> {
                    pendingRemoval = row.uuid;
                    method_41843();
                }));
                // All remove and row buttons are disabled while a sign-in is busy.
                remove.field_22763 = !wasBusy;
            }
            MinecraftAccountButton button = method_37063(new MinecraftAccountButton(this, "row-" + (index % pageSize),
                    left + 6, y, panelWidth - 12, row.name, row.uuid,
                    ignored -> MinecraftAccounts.select(row.uuid)).reserveTrailing(row.saved ? 26 : 0));
            // The row of the account in use is disabled so it cannot be selected again.
            button.field_22763 = !wasBusy && !selected;
            if (remove != null) method_37060(remove.revealWith(button));
            y += 26;
        }
        // Paging appears only when there is more than one page and wraps at both ends: with 3
        // pages, previous from page 0 gives (0 + 2) % 3 = 2.
        if (rows.size() > pageSize) {
            int pages = (rows.size() + pageSize - 1) / pageSize;
            method_37063(new MinecraftAccountButton(this, "previous",
                    left + 6, y, 60, "<", null, button -> {
                page = (page + pages - 1) % pages;
                method_41843();
            }));
            method_37063(new MinecraftAccountButton(this, "next",
                    left + panelWidth - 66, y, 60, ">", null, button -> {
                page = (page + 1) % pages;
                method_41843();
            }));
            y += 26;
        }
        // The label comes from wasBusy at build time, but the action checks busy() live, so a
        // stale label still does the right thing.
        method_37063(new MinecraftAccountButton(this, "add-account",
                left + 6, y, panelWidth - 12,
                wasBusy ? "Cancel sign-in" : "+ Add Account",
                null, ignored -> {
            if (MinecraftAccounts.busy()) {
                MinecraftAccounts.cancel();
            } else {
                addPrompt = true;
                method_41843();
            }
        }));
        // Leaves 48 pixels under the last button; the status line is drawn 18 above the panel
        // bottom.
        panelBottom = y + 48;
    }

    @Override
    public void method_25393() {
        // Calls method_41843 when busy flips, when the session UUID changes, or, while idle, when
        // the number of saved rows differs from the saved list.
        if (wasBusy != MinecraftAccounts.busy()
                || !displayed.equals(field_22787.method_1548().method_44717())
                || !MinecraftAccounts.busy()
                && rows.stream().filter(row -> row.saved).count() != MinecraftAccounts.saved().size()) {
            method_41843();
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The panel region is recomputed every frame from groups() and stored for insidePopup's
        // hit tests.
        panel = MenuUiRuntime.region("accounts", "panel",
                groups().get("panel"), field_22789, field_22790);
        int x = (int) panel.x();
        int y = (int) panel.y();
        int right = (int) (panel.x() + panel.width());
        int bottom = (int) (panel.y() + panel.height());
        FabricUiCorners.region(graphics, "accounts", "panel", panel,
                () -> graphics.method_25294(x, y, right, bottom, 0xF018181C));
        graphics.method_51439(field_22793, field_22785, x + 7, y + 7, -1, false);
        if (addPrompt && loginPrompt != null) {
            // Dims the whole screen with translucent black before the prompt box is drawn.
            graphics.method_25294(0, 0, field_22789, field_22790, 0xA8000000);
            int promptX = (int) loginPrompt.x();
            int promptY = (int) loginPrompt.y();
            int promptRight = promptX + (int) loginPrompt.width();
            int promptBottom = promptY + (int) loginPrompt.height();
            FabricUiCorners.region(graphics, "accounts", "login-prompt", loginPrompt,
                    () -> graphics.method_25294(promptX, promptY, promptRight, promptBottom, 0xFF1B1B1F));
            graphics.method_25294(promptX, promptY, promptRight, promptY + 1, 0xFF77777D);
            class_2561 promptTitle = class_2561.method_43470("Add Microsoft Account");
            // Centres the title: promptX + (prompt width - text width) / 2.
            graphics.method_51439(field_22793, promptTitle,
                    promptX + ((int) loginPrompt.width() - field_22793.method_27525(promptTitle)) / 2,
                    promptY + 12, -1, false);
            graphics.method_51439(field_22793, class_2561.method_43470("Log into your account on the local Sybevex page"),
                    promptX + 14, promptY + 40, 0xFFE7E4EA, false);
            graphics.method_51439(field_22793, class_2561.method_43470("to securely add it in-game."),
                    promptX + 14, promptY + 53, 0xFFE7E4EA, false);
        }
        // Children draw after the panel and prompt backgrounds, so buttons land on top of them.
        super.method_25394(
                graphics, mouseX, mouseY, delta);
        // The removal text and the status line are drawn inside MenuUiArtwork.pause(), each passed
        // through method_27523 with panelWidth - 12.
        try (var ignored = MenuUiArtwork.pause()) {
        if (removalPrompt != null) {
            graphics.method_51433(field_22793, field_22793.method_27523(removalPrompt, panelWidth - 12),
                    x + 6, removalPromptY, -1, false);
        }
        graphics.method_51433(field_22793, field_22793.method_27523(MinecraftAccounts.status(), panelWidth - 12),
                x + 6, bottom - 18, 0xFFBCA5E8, false);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        var event = NativeInput.mouse(mouseX, mouseY, button);
        // NativeInput.doubleClick sees every click before any routing or early return.
        NativeInput.doubleClick(this, event);
        // While the prompt is shown, clicks outside it are consumed and do nothing.
        if (addPrompt && loginPrompt != null && !loginPrompt.contains(event.x(), event.y())) return true;
        // A click outside the panel, the prompt and all children closes the overlay.
        if (!insidePopup(event.x(), event.y())) {
            method_25419();
            return true;
        }
        return super.method_25402(event.x(), event.y(), event.button());
    }

    @Override
    public void method_25419() {
        // Closing only detaches the overlay; the host stays the current screen.
        detach();
    }

    @Override
    public void method_25432() {
        // Any sign-in in progress is cancelled; detach guarantees this runs once.
        MinecraftAccounts.cancel();
    }

    @Override
    public void method_25420(
            class_332 graphics,
            int mouseX,
            int mouseY,
            float delta) {
        // The host screen renders the background.
    }

    private boolean insidePopup(double mouseX, double mouseY) {
        // True over the prompt, the panel or any child widget.
        return loginPrompt != null && loginPrompt.contains(mouseX, mouseY)
                || panel != null && panel.contains(mouseX, mouseY)
                || method_25396().stream().anyMatch(child -> child.method_25405(mouseX, mouseY));
    }

    private void dismissLoginPrompt() {
        addPrompt = false;
        method_41843();
    }

    private void detach() {
        synchronized (ATTACHED) {
            // The entry is removed only if it still maps to this instance, so a newer overlay on
            // the same parent survives.
            if (ATTACHED.get(parent) == this) ATTACHED.remove(parent);
            attached = false;
        }
        // The removed flag keeps cleanup to a single run even if detach is called repeatedly.
        if (removed) return;
        removed = true;
        method_25432();
    }
}
