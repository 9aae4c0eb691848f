/*
 * Draws an age and terms consent panel over another screen instead of replacing it. attach picks
 * or opens a host screen, records the pairing in a static identity map and initializes this screen
 * at the host's size. Static hooks keyed by the host then forward drawing, ticks, clicks and key
 * presses to the overlay, but only while that host is the client's current screen; while it is,
 * they also tell the caller to withhold drags, releases, scrolls and typed characters from the
 * host. Layout is rebuilt every frame from a 480x354 design panel scaled to fit, with each named
 * region passed through MenuUiRuntime so it can be moved. Accepting starts an asynchronous call
 * whose result is applied on the client thread: success detaches the overlay, and failure
 * re-enables the controls and shows a message.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.NativePlayerSkinRenderCache;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_9296;

final class SybevexAgreementScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Maps each host screen instance to its overlay. Identity keys make lookups use reference
     * equality, and every read and write synchronizes on the map itself.
     */
    private static final Map<class_437, SybevexAgreementScreen> ATTACHED = new IdentityHashMap<>();
    private static final int SCRIM = 0x40000000;
    private static final int PANEL = 0xFF0B0B0B;
    private static final int SURFACE = 0xFF191919;
    private static final int BORDER = 0xFF303030;
    private static final int TEXT = 0xFFEDEDED;
    private static final int MUTED = 0xFFAAA7AE;
    private static final int SUBTLE = 0xFF71717A;
    private static final int ACCENT = 0xFF8554B3;
    /**
     * Used as the consent button's label, with " Checked" or " Unchecked" appended in
     * updateControls; the visible consent text is drawn separately, as shorter wrapped lines, in
     * renderConsent.
     */
    private static final String CONSENT = "I confirm I am 13 or older, meet local age rules, and agree to the Terms of Service and Community Guidelines.";
    /**
     * Design size of the panel at scale 1.0; layout only ever shrinks it, never enlarges it.
     */
    private static final int PANEL_WIDTH = 480;
    private static final int PANEL_HEIGHT = 354;
    /**
     * Placed rectangles by id, rewritten by every layout pass. chrome and text look ids up here,
     * so each id they use must be put by layout first.
     */
    private final Map<String, UiRect> regions = new LinkedHashMap<>();
    /**
     * Keyed by the same ids as regions, so layout can position each button from regions.get(id).
     */
    private final Map<String, AgreementButton> controls = new LinkedHashMap<>();
    private double scale = 1.0;
    private class_9296 skin;
    private final class_437 parent;
    private final String minecraftName;
    private final boolean developmentTest;
    private final boolean signupPreview;
    /**
     * Stays false unless show(SybevexRegistrationChallenge) sets it after attach; it switches the
     * heading, the instruction, the identity line and the accept label.
     */
    private boolean existingAccount;
    private String termsVersion;
    private boolean telemetryChecked;
    private static final String TELEMETRY = "(Optional) Send telemetry data, including critical errors, crashes and usage information, to help improve Sybevex.";
    private boolean checked;
    /**
     * True while an acceptance call is outstanding; it disables every control, ignores clicks and
     * blocks closing.
     */
    private boolean pending;
    private boolean attached;
    /**
     * One-way flag set by detach, which makes detach run its body only once.
     */
    private boolean removed;
    private String message = "";

    private SybevexAgreementScreen(class_437 parent, String minecraftName, boolean developmentTest, boolean signupPreview) {
        super(class_2561.method_43470("Sybevex agreement"));
        this.parent = parent;
        this.minecraftName = minecraftName;
        this.developmentTest = developmentTest;
        this.signupPreview = signupPreview;
    }

    static void show(String minecraftName) {
        attach(minecraftName, false, false);
    }

    /**
     * attach may return without attaching when no host exists, so the lookup can be null and the
     * challenge fields are then dropped. updateControls is rerun because init already set the
     * labels from the default field values.
     */
    static void show(SybevexRegistrationChallenge challenge) {
        attach(challenge.minecraftName(), false, false);
        SybevexAgreementScreen agreement = attachmentFor(class_310.method_1551().field_1755);
        if (agreement != null) {
            agreement.existingAccount = challenge.existingAccount();
            agreement.termsVersion = challenge.termsVersion();
            agreement.updateControls();
        }
    }

    static void showForTesting(String minecraftName) {
        attach(minecraftName, true, false);
    }

    static void showSignupPreview(String minecraftName) {
        attach(minecraftName, true, true);
    }

    /**
     * Reuses the current screen as host unless there is none or it is itself an agreement screen.
     * In that case a replacement is opened, choosing one of two screen types by whether field_1687
     * is null.
     */
    private static void attach(String minecraftName, boolean developmentTest, boolean signupPreview) {
        class_310 minecraft = class_310.method_1551();
        class_437 host = minecraft.field_1755;
        if (host == null || host instanceof SybevexAgreementScreen) {
            minecraft.method_1507(minecraft.field_1687 == null ? new class_442() : new class_433(true));
            host = minecraft.field_1755;
        }
        if (host == null) {
            return;
        }
        // Detaches any earlier overlay on the same host without stopping the client, so each host
        // has at most one agreement.
        SybevexAgreementScreen existing = attachmentFor(host);
        if (existing != null) {
            existing.detach(false);
        }
        SybevexAgreementScreen agreement = new SybevexAgreementScreen(host, minecraftName, developmentTest, signupPreview);
        // The map entry and the attached flag are set together under the lock, so attachmentFor
        // never finds the entry without the flag.
        synchronized (ATTACHED) {
            ATTACHED.put(host, agreement);
            agreement.attached = true;
        }
        // Initializes the overlay at the host's current width and height; that runs the init
        // override below, which builds the controls and the first layout.
        agreement.method_49589();
        agreement.method_25423(class_310.method_1551(), host.field_22789, host.field_22790);
    }

    @Override
    protected void method_25426() {
        // Cleared so a re-init does not keep buttons from an earlier pass. Each control is
        // registered as a child widget, which is what lets the superclass draw it and route clicks
        // to it.
        this.controls.clear();
        this.skin = NativePlayerSkinRenderCache.unresolved(
                this.field_22787.method_1548().method_44717());
        // Back and Cancel both go through the close override, which in any mode other than signup
        // preview detaches with stopClient true, and detach then calls method_1592 on the client.
        control("back", "Back", ignored -> method_25419());
        control("legal-notices", "Legal notices", ignored ->
                class_156.method_668().method_670(SybevexCoreSettings.officialLegalHub().toString()));
        control("consent", CONSENT, ignored -> {
            this.checked = !this.checked;
            updateControls();
        });
        control("telemetry", TELEMETRY, ignored -> {
            this.telemetryChecked = !this.telemetryChecked;
            updateControls();
        });
        control("decline", "Cancel", ignored -> method_25419());
        control("accept", "Join Sybevex", ignored -> accept());
        // layout must run before updateControls and before the first frame, so every button has
        // real bounds instead of the 1x20 placeholder set in its constructor.
        layout();
        updateControls();
    }

    private void control(String id, String label, class_4185.class_4241 action) {
        controls.put(id, method_37063(new AgreementButton(id, label, action)));
    }

    /**
     * Clears the message whenever nothing is pending, so a caller that wants a message shown must
     * set it after this call, as accept does in both the start and failure paths.
     */
    private void updateControls() {
        for (AgreementButton button : controls.values()) {
            button.field_22763 = !pending;
        }
        // Accept needs the consent box ticked; the optional telemetry box has no effect on it.
        controls.get("accept").field_22763 = checked && !pending;
        if (!pending) {
            message = "";
        }
        // Example: with no call pending, no existing account, developmentTest true and
        // signupPreview false, the label is "Continue"; a signup preview in the same state reads
        // "Join Sybevex".
        controls.get("accept").method_25355(class_2561.method_43470(pending
                ? "Working..."
                : existingAccount
                ? "Accept and continue"
                : developmentTest && !signupPreview ? "Continue" : "Join Sybevex"));
        controls.get("telemetry").method_25355(class_2561.method_43470(telemetryCopy()
                + " (Optional)"
                + (telemetryChecked ? " Checked" : " Unchecked")));
        controls.get("consent").method_25355(class_2561.method_43470(CONSENT
                + (checked ? " Checked" : " Unchecked")));
    }

    /**
     * Draws nothing unless the host is the current screen and has a live overlay;
     * NativeGui.nextStratum runs before the overlay draws.
     */
    static void extractAttached(class_437 host, class_332 graphics, int mouseX, int mouseY, float partialTick) {
        SybevexAgreementScreen agreement = activeAttachmentFor(host);
        if (agreement == null) {
            return;
        }
        NativeGui.nextStratum(graphics);
        agreement.extractOverlay(graphics, mouseX, mouseY, partialTick);
    }

    static boolean hasAttachment(class_437 host) {
        return activeAttachmentFor(host) != null;
    }

    static void tickAttached(class_437 host) {
        SybevexAgreementScreen agreement = activeAttachmentFor(host);
        if (agreement != null) {
            agreement.method_25393();
        }
    }

    static void removeAttached(class_437 host) {
        SybevexAgreementScreen agreement = attachmentFor(host);
        if (agreement != null) {
            agreement.detach(false);
        }
    }

    /**
     * Returning false tells the caller to keep the click from the host, because the overlay has
     * already handled it.
     */
    static boolean allowMouseClick(class_437 host, NativeInput.MouseButtonEvent event) {
        SybevexAgreementScreen agreement = activeAttachmentFor(host);
        if (agreement == null) {
            return true;
        }
        NativeInput.mouseClicked(agreement, event, false);
        return false;
    }

    /**
     * These allow checks pass input to the host only when no active overlay sits on it.
     */
    static boolean allowMouseDrag(class_437 host) {
        return activeAttachmentFor(host) == null;
    }

    static boolean allowMouseRelease(class_437 host) {
        return activeAttachmentFor(host) == null;
    }

    static boolean allowMouseScroll(class_437 host) {
        return activeAttachmentFor(host) == null;
    }

    static boolean allowKeyPress(class_437 host, NativeInput.KeyEvent event) {
        SybevexAgreementScreen agreement = activeAttachmentFor(host);
        if (agreement == null) {
            return true;
        }
        NativeInput.keyPressed(agreement, event);
        return false;
    }

    static boolean allowCharType(class_437 host) {
        return activeAttachmentFor(host) == null;
    }

    /**
     * Skips entries whose overlay was detached or never flagged as attached, and treats a null
     * host as having no overlay.
     */
    private static SybevexAgreementScreen attachmentFor(class_437 host) {
        if (host == null) {
            return null;
        }
        synchronized (ATTACHED) {
            SybevexAgreementScreen agreement = ATTACHED.get(host);
            return agreement != null && agreement.attached && !agreement.removed ? agreement : null;
        }
    }

    /**
     * Also requires the host to be the client's current screen, so a host covered by another
     * screen keeps its map entry but gets its normal input and drawing back.
     */
    private static SybevexAgreementScreen activeAttachmentFor(class_437 host) {
        SybevexAgreementScreen agreement = attachmentFor(host);
        return agreement != null && agreement.field_22787.field_1755 == host ? agreement : null;
    }

    /**
     * Resizes to the parent when the parent's size changed, for example after the window is
     * resized. Layout then runs every frame so that region changes from MenuUiRuntime show at
     * once. The scrim and panel come first, and the superclass render draws the buttons on top.
     */
    private void extractOverlay(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (field_22789 != parent.field_22789 || field_22790 != parent.field_22790) {
            method_25410(field_22787, parent.field_22789, parent.field_22790);
        }
        layout();
        graphics.method_25294(0, 0, field_22789, field_22790, SCRIM);
        renderPanel(graphics, mouseX, mouseY);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private void renderPanel(class_332 g, int mouseX, int mouseY) {
        chrome(g, "panel", PANEL, BORDER, 0);
        chrome(g, "identity", SURFACE, BORDER, 0);
        chrome(g, "legal-row", SURFACE, BORDER, 0);
        text(g, "heading", heading(), TEXT, 1.22, true, true);
        // The head and name are drawn inside a scope from MenuUiArtwork.pause(), which
        // try-with-resources closes even if drawing throws.
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
            UiRect face = regions.get("player-head");
            FabricUiCorners.playerHead(g, face, () ->
                FabricPlayerHeadRenderer.draw(g, skin, (int) face.x(), (int) face.y(), Math.max(1, (int) Math.min(face.width(), face.height()))));
            text(g, "player-name", minecraftName, TEXT, 1.0, false, false);
        }
        text(g, "identity-detail", developmentTest && !signupPreview ? "Development agreement test"
                : existingAccount ? "Review updated agreements" : "Registering with Sybevex", MUTED, 1.0, false, false);
        text(g, "instruction", instruction(), TEXT, 1.0, false, false);
        UiRect divider = regions.get("legal-divider");
        int center = (int) (divider.x() + divider.width() / 2.0);
        // Leaves a gap around the centered word "Legal". Example: if "Legal" measures 25 font
        // pixels at scale 1.0, the gap is ceil(12.5 + 8) = 21, so each line stops 21 pixels from
        // the center.
        int gap = (int) Math.ceil((field_22793.method_1727("Legal") / 2.0 + 8.0) * scale);
        int y = (int) (divider.y() + divider.height() / 2.0);
        g.method_25294((int) divider.x(), y, center - gap, y + 1, BORDER);
        g.method_25294(center + gap, y, (int) divider.right(), y + 1, BORDER);
        text(g, "legal-divider", "Legal", MUTED, 1.0, false, true);
        text(g, "legal-label", termsVersion == null ? "Terms & community guidelines"
                : "Terms " + termsVersion + " & community guidelines", TEXT, 1.0, false, false);
        UiRect footer = regions.get("footer-divider");
        g.method_25294((int) footer.x(), (int) footer.y(), (int) footer.right(), (int) footer.y() + 1, BORDER);
        if (!message.isBlank()) {
            text(g, "status", message, MUTED, 0.9, false, false);
        }
    }

    /**
     * Paints the rectangle in the border color, then paints the fill inset by 1 pixel with the
     * radius reduced by 1, which leaves a 1-pixel rounded outline. radiusPixels decides the radius
     * and is passed fallbackRadius.
     */
    private void chrome(class_332 g, String id, int fill, int border, int fallbackRadius) {
        UiRect b = regions.get(id);
        int radius = FabricUiCorners.radiusPixels("agreement", id, b, fallbackRadius);
        fillRounded(g, (int) b.x(), (int) b.y(), (int) b.right(), (int) b.bottom(), radius, border);
        fillRounded(g, (int) b.x() + 1, (int) b.y() + 1, (int) b.right() - 1, (int) b.bottom() - 1,
            Math.max(0, radius - 1), fill);
    }

    /**
     * Text wider than its region is cut with fit to the region width divided by the text scale,
     * measured in unscaled font pixels. Example: a 100-pixel region at textScale 0.5 allows 200
     * font pixels.
     */
    private void text(class_332 g, String id, String value, int color, double multiplier, boolean bold, boolean centered) {
        UiRect b = regions.get(id);
        float textScale = (float) (scale * multiplier);
        class_2561 copy = class_2561.method_43470(value).method_27692(bold ? class_124.field_1067 : class_124.field_1070);
        if (field_22793.method_27525(copy) * textScale > b.width()) {
            value = fit(value, Math.max(1, (int) (b.width() / textScale)));
            copy = class_2561.method_43470(value).method_27692(bold ? class_124.field_1067 : class_124.field_1070);
        }
        float x = (float) (b.x() + (centered ? (b.width() - field_22793.method_27525(copy) * textScale) / 2.0 : 0.0));
        // 9 is the font's line height
        float y = (float) (b.y() + (b.height() - 9.0F * textScale) / 2.0);
        // The pose is pushed before the translate and scale and popped in finally, so a failed
        // draw cannot leave them on the stack for later drawing.
        g.method_51448().method_22903();
        try {
            NativeGui.translate(g, x, y);
            NativeGui.scale(g, textScale);
            g.method_51439(field_22793, copy, 0, 0, color, false);
        } finally {
            g.method_51448().method_22909();
        }
    }

    /**
     * Draws either the required consent row or the optional telemetry row, choosing region ids,
     * checked state and text by the telemetry flag.
     */
    private void renderConsent(class_332 g, boolean highlighted, boolean telemetry) {
        String id = telemetry ? "telemetry" : "consent";
        String checkbox = telemetry ? "telemetry-checkbox" : "checkbox";
        boolean selected = telemetry ? telemetryChecked : checked;
        chrome(g, id, highlighted ? 0xFF242424 : SURFACE, highlighted ? 0xFFC5A3E7 : BORDER, 0);
        chrome(g, checkbox, selected ? ACCENT : PANEL, selected ? 0xFFAF8BCF : 0xFF686570, 0);
        if (selected) {
            UiRect box = regions.get(checkbox);
            // Draws a check mark from small blocks on a 20x20 grid
            double pixel = Math.min(box.width(), box.height()) / 20.0;
            // Steps 0 to 3 place blocks at (4,9) through (7,12), forming the short downward
            // stroke; steps 4 to 10 place blocks at (8,11) through (14,5), forming the long upward
            // stroke. Each block covers 2x2 grid cells.
            for (int step = 0; step < 11; step++) {
                int blockX = step < 4 ? 4 + step : 7 + step - 3;
                int blockY = step < 4 ? 9 + step : 12 - (step - 3);
                g.method_25294((int) Math.round(box.x() + blockX * pixel), (int) Math.round(box.y() + blockY * pixel),
                    (int) Math.round(box.x() + (blockX + 2) * pixel), (int) Math.round(box.y() + (blockY + 2) * pixel), TEXT);
            }
        }
        UiRect b = regions.get(telemetry ? "telemetry-copy" : "consent-copy");
        // The wrap width is the region width in unscaled font pixels, because the lines are drawn
        // after the pose is scaled.
        int available = Math.max(1, (int) (b.width() / scale));
        List<String> lines = new ArrayList<>(wrap(telemetry ? telemetryCopy() : "I am 13 or older, meet local age rules, and agree to the", available, 3));
        // Marks where the helper text starts; in the telemetry row, lines from this index on are
        // drawn in the muted color.
        int helperStart = lines.size();
        lines.addAll(wrap(telemetry ? "Withdraw anytime in Settings > Privacy" : "Terms of Service and Community Guidelines.", available, 3));
        double lineHeight = 14.0 * scale;
        g.method_51448().method_22903();
        try {
            // Centers the whole block vertically using 14 pixels per line at the current scale,
            // then moves it down by 2 scaled pixels.
            NativeGui.translate(g, (float) b.x(), (float) (b.y() + (b.height() - lines.size() * lineHeight) / 2.0 + 2.0 * scale));
            NativeGui.scale(g, (float) scale);
            for (int i = 0; i < lines.size(); i++) {
                // While a call is pending every line uses the subtle color, whatever row it
                // belongs to.
                g.method_51433(field_22793, lines.get(i), 0, i * 14, pending ? SUBTLE : telemetry && i >= helperStart ? MUTED : TEXT, false);
            }
        } finally {
            g.method_51448().method_22909();
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        NativeInput.doubleClick(this, event);
        if (!pending && event.button() == 0) {
            super.method_25402(event.x(), event.y(), event.button());
        }
        return true;
    }

    private final class AgreementButton extends class_4185 {
        private final String id;

        AgreementButton(String id, String label, class_4185.class_4241 action) {
            super(0, 0, 1, 20, class_2561.method_43470(label), action, field_40754);
            this.id = id;
        }

        @Override
        protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
            // A button is highlighted only when it is active and the pointer is over it; disabled
            // buttons keep the flat disabled colors.
            boolean highlighted = field_22763 && method_25367();
            // The two checkbox rows skip the generic button look entirely and use renderConsent.
            if (id.equals("consent") || id.equals("telemetry")) {
                renderConsent(g, highlighted, id.equals("telemetry"));
                return;
            }
            boolean primary = id.equals("accept");
            chrome(g, id, !field_22763 ? 0xFF27272A : primary ? highlighted ? 0xFF9968C7 : -8039245 : highlighted ? 0xFF343434 : 0xFF242424,
                !field_22763 ? BORDER : highlighted ? 0xFFC5A3E7 : primary ? -5272625 : 0xFF85858F, 1);
            // The back button shows a single angle-quote glyph at 1.6 times size instead of its
            // "Back" label; the other buttons show their current message, which updateControls
            // rewrites.
            text(g, id, id.equals("back") ? "\u2039" : method_25369().getString(), field_22763 ? TEXT : SUBTLE, id.equals("back") ? 1.6 : 1.0, false, true);
        }
    }

    private String telemetryCopy() {
        return TELEMETRY;
    }

    /**
     * Does nothing unless consent is checked and nothing is pending. A signup preview just closes
     * without calling any service.
     */
    private void accept() {
        if (!checked || pending) {
            return;
        }
        if (signupPreview) {
            detach(false);
            return;
        }
        pending = true;
        updateControls();
        message = developmentTest
            ? "Continuing this development launch..."
            : existingAccount ? "Saving your acceptance..." : "Creating your Sybevex account...";
        // A development launch first stores the telemetry choice as a menu preference ("On" or
        // "Off") and then runs the test acceptance; a normal launch sends the telemetry choice
        // with the acceptance call.
        CompletableFuture<Boolean> acceptance = developmentTest
            ? SybevexWardrobeRuntime.updateMenuPreferences(
                Map.of("privacy.optional_telemetry", telemetryChecked ? "On" : "Off"))
                .thenCompose(updateId ->
                    SybevexClientAuthentication.acceptDevelopmentAgreementForTesting())
            : SybevexClientAuthentication.acceptAgreement(telemetryChecked);
        // The result is applied on the client thread through execute. It is dropped if the overlay
        // was detached or its host stopped being the current screen in the meantime.
        acceptance.whenComplete((accepted, thrown) -> field_22787.execute(() -> {
            if (!isAttachedToCurrentHost()) {
                return;
            }
            // Only a completed call whose result is exactly Boolean.TRUE counts as success; an
            // exception, a false result or a null result all go to the failure branch.
            if (thrown == null && Boolean.TRUE.equals(accepted)) {
                detach(false);
                return;
            }
            pending = false;
            updateControls();
            message = developmentTest
                ? "Could not save your acceptance. Check the Sybevex data directory."
                : "Could not save your acceptance. Check your connection and retry.";
        }));
    }

    private boolean isAttachedToCurrentHost() {
        return attached && !removed && field_22787.field_1755 == parent;
    }

    /**
     * Removes the entry for this overlay's parent, then calls method_25432. When stopClient is
     * true it also calls method_1592 on the client.
     */
    private void detach(boolean stopClient) {
        if (removed) {
            return;
        }
        removed = true;
        attached = false;
        synchronized (ATTACHED) {
            ATTACHED.remove(parent);
        }
        method_25432();
        if (stopClient) {
            field_22787.method_1592();
        }
    }

    @Override
    public void method_25419() {
        if (!pending) {
            detach(!signupPreview);
        }
    }

    @Override
    public boolean method_25422() {
        // Reports true only for a signup preview that is not pending.
        return signupPreview && !pending;
    }

    @Override
    public boolean method_25421() {
        return true;
    }

    private void layout() {
        // Fits the panel inside the screen with 10 pixels of margin per side horizontally and 8
        // vertically, capped at 1.0. Example: on a 400x300 screen, 380/480 = 0.792 and 284/354 =
        // 0.802, so scale = 0.792.
        scale = Math.min(1.0, Math.min(Math.max(1, field_22789 - 20) / (double) PANEL_WIDTH,
            Math.max(1, field_22790 - 16) / (double) PANEL_HEIGHT));
        UiRect natural = new UiRect(
            (field_22789 - PANEL_WIDTH * scale) / 2.0,
            (field_22790 - PANEL_HEIGHT * scale) / 2.0,
            PANEL_WIDTH * scale,
            PANEL_HEIGHT * scale
        );
        // The natural rectangle is the centered, scaled design panel; MenuUiRuntime may return a
        // different placement, and every other region is mapped from natural into that placed
        // panel.
        UiRect panel = MenuUiRuntime.region("agreement", "panel", natural, field_22789, field_22790);
        regions.put("panel", panel);
        region("back", 8, 9, 20, 20, natural, panel);
        region("heading", 38, 10, 404, 20, natural, panel);
        region("identity", 12, 46, 456, 50, natural, panel);
        region("player-head", 20, 54, 34, 34, natural, panel);
        region("player-name", 68, 55, 380, 14, natural, panel);
        region("identity-detail", 68, 70, 380, 14, natural, panel);
        region("instruction", 12, 103, 456, 16, natural, panel);
        region("legal-divider", 12, 128, 456, 16, natural, panel);
        region("legal-row", 12, 151, 456, 36, natural, panel);
        region("legal-label", 22, 151, 310, 36, natural, panel);
        region("legal-notices", 350, 157, 110, 24, natural, panel);
        region("consent", 12, 193, 456, 46, natural, panel);
        // Must repeat the consent coordinates passed to region on the line above, because its
        // children are mapped relative to this rectangle and the placed consent region.
        UiRect consentNatural = local(12, 193, 456, 46, natural);
        // The checkbox and its copy are children of the consent row rather than of the panel, so
        // moving the row moves them with it.
        child("checkbox", local(22, 205, 20, 20, natural), "consent", consentNatural, regions.get("consent"));
        child("consent-copy", local(54, 197, 402, 38, natural), "consent", consentNatural, regions.get("consent"));
        region("telemetry", 12, 243, 456, 56, natural, panel);
        UiRect telemetryNatural = local(12, 243, 456, 56, natural);
        child("telemetry-checkbox", local(22, 261, 20, 20, natural), "telemetry",
            telemetryNatural, regions.get("telemetry"));
        child("telemetry-copy", local(54, 247, 402, 48, natural), "telemetry",
            telemetryNatural, regions.get("telemetry"));
        region("status", 12, 301, 456, 12, natural, panel);
        region("footer-divider", 12, 313, 456, 1, natural, panel);
        region("decline", 272, 323, 76, 24, natural, panel);
        region("accept", 356, 323, 112, 24, natural, panel);
        // Buttons take their bounds from the region with their id, rounded to whole pixels and at
        // least 1 wide and 1 tall, and are then bound to that rectangle.
        controls.forEach((id, button) -> {
            UiRect b = regions.get(id);
            button.method_46421((int) Math.round(b.x()));
            button.method_46419((int) Math.round(b.y()));
            button.method_25358(Math.max(1, (int) Math.round(b.width())));
            button.method_53533(Math.max(1, (int) Math.round(b.height())));
            MenuUiRuntime.bindWidget(button, b);
        });
    }

    /**
     * Converts design coordinates to screen coordinates by scaling them and offsetting them from
     * the given rectangle; the parameter named parent here is that rectangle, not the parent
     * field.
     */
    private UiRect local(int x, int y, int w, int h, UiRect parent) {
        return new UiRect(parent.x() + x * scale, parent.y() + y * scale, w * scale, h * scale);
    }

    private void region(String id, int x, int y, int w, int h, UiRect natural, UiRect placed) {
        child(id, local(x, y, w, h, natural), "panel", natural, placed);
    }

    private void child(String id, UiRect bounds, String parentId, UiRect natural, UiRect placed) {
        regions.put(id, MenuUiRuntime.region("agreement", id, parentId, bounds, natural, placed));
    }

    private String heading() {
        return existingAccount ? "Review updated Sybevex agreements"
            : developmentTest && !signupPreview ? "Sybevex Terms of Service" : "Create your Sybevex account";
    }

    private String instruction() {
        return developmentTest && !signupPreview ? "Accept to continue this development launch."
            : existingAccount ? "Our terms have changed. Please review."
            : "Welcome to Sybevex. Register your account to start your community!";
    }

    /**
     * Breaks text into at most maximumLines lines. Each pass takes the longest prefix that fits
     * the width and, if text remains after it, backs up to the last space. A prefix with no space
     * at an index above 0 is kept as a hard cut.
     */
    private List<String> wrap(String value, int availableWidth, int maximumLines) {
        List<String> lines = new ArrayList<>();
        String remaining = value.strip();
        while (!remaining.isEmpty() && lines.size() < maximumLines) {
            String candidate = field_22793.method_27523(remaining, availableWidth);
            // An empty prefix means not even the first character fits, so wrapping stops to avoid
            // looping forever.
            if (candidate.isEmpty()) {
                break;
            }
            if (candidate.length() < remaining.length()) {
                int breakAt = candidate.lastIndexOf(' ');
                if (breakAt > 0) {
                    candidate = candidate.substring(0, breakAt);
                }
            }
            lines.add(candidate.strip());
            remaining = remaining.substring(candidate.length()).strip();
        }
        // When text is left over after the line limit, the last line gets "..." and is refitted to
        // the width.
        if (!remaining.isEmpty() && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, fit(lines.get(last) + "...", availableWidth));
        }
        return lines;
    }

    private String fit(String value, int availableWidth) {
        // A width of zero or less gives an empty string instead of a lone ellipsis.
        if (availableWidth <= 0) {
            return "";
        }
        if (field_22793.method_1727(value) <= availableWidth) {
            return value;
        }
        String suffix = "...";
        // Keeps the longest prefix that fits in the width minus the width of "...", never less
        // than zero, then appends the suffix.
        return field_22793.method_27523(value, Math.max(0, availableWidth - field_22793.method_1727(suffix))) + suffix;
    }

    /**
     * Fills one 1-pixel row at a time, each inset from both sides by roundedInset; a bottom above
     * top gives a height of zero and draws nothing.
     */
    private static void fillRounded(class_332 graphics, int left, int top, int right, int bottom, int radius, int color) {
        int height = Math.max(0, bottom - top);
        for (int row = 0; row < height; row++) {
            int inset = roundedInset(radius, row, height);
            graphics.method_25294(left + inset, top + row, right - inset, top + row + 1, color);
        }
    }

    // Horizontal inset of a row so that the filled rows form circular corners
    private static int roundedInset(int radius, int row, int height) {
        if (radius <= 0 || height <= 0 || row < 0 || row >= height) {
            return 0;
        }
        // The corner radius is capped at half the height, and at least 1, so the top and bottom
        // corners never overlap.
        int cornerRadius = Math.min(radius, Math.max(1, height / 2));
        int edgeDistance = Math.min(row, height - row - 1);
        if (edgeDistance >= cornerRadius) {
            return 0;
        }
        // Example: radius 4 on a 20-pixel-tall box gives an inset of 2 for row 0 (sqrt(16 - 9) =
        // 2.65, floored to 2), 1 for rows 1 and 2, and 0 from row 3 onward.
        int yOffset = cornerRadius - edgeDistance - 1;
        return Math.max(0, cornerRadius - (int) Math.floor(Math.sqrt((double) cornerRadius * cornerRadius
            - (double) yOffset * yOffset)));
    }
}
