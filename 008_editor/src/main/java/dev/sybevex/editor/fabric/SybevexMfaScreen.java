/*
 * Screen shown during Sybevex sign-in in one of two modes: a verifying mode with only a back
 * button, or an MFA mode with a six-digit code field, a Verify button and the client IP.
 * method_25426 creates the vanilla widgets, retainedRoot builds the retained UI tree with empty
 * slot panels, and afterRetainedLayout moves each widget onto its slot's laid-out bounds. submit
 * sends the code through SybevexClientAuthentication.submitMfa and handles the result on the
 * client executor. It then either returns to the title screen, restores the field with a status
 * message, or hands off to the development access screen.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

/// Asks for an MFA code, or shows progress while the Minecraft account is verified.
final class SybevexMfaScreen extends FabricRetainedUiScreen {
    private static final class_2561 TITLE = class_2561.method_43470("Sybevex verification");
    private static final Identifier CODE_SLOT_ID = id("mfa/code-slot");
    private static final Identifier BACK_SLOT_ID = id("mfa/back-slot");
    private static final Identifier VERIFY_SLOT_ID = id("mfa/verify-slot");
    private static final Identifier EYE_ID = id("mfa/ip-eye");
    private static final UiStyle PANEL_STYLE = new UiStyle(
        "color.surface",
        "color.text",
        "typography.body",
        "metric.radius.large",
        "metric.shadow.soft",
        true,
        0.98);
    private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
    private static final UiStyle BODY_STYLE = textStyle("color.text", "typography.body");
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");

    private final String minecraftName;
    private final boolean verifyingMinecraft;
    private final SybevexAuthenticationObservation observation;
    private final String reason;

    private class_342 codeInput;
    private class_4185 enterButton;
    private class_4185 backButton;
    /**
     * Status line text. It is set by submit and restoreInput and drawn at the bottom of the MFA
     * panel.
     */
    private String message = "";
    /**
     * True while a submitted code awaits its result. It blocks further submits and Enter handling.
     */
    private boolean pending;
    /**
     * Starts at -1 so no hover is detected before the first render records a real mouse position.
     */
    private int retainedMouseX = -1;
    private int retainedMouseY = -1;

    private SybevexMfaScreen(
        class_437 parent,
        String minecraftName,
        boolean verifyingMinecraft,
        String reason,
        SybevexAuthenticationObservation observation
    ) {
        super(TITLE, parent);
        this.minecraftName = minecraftName;
        this.verifyingMinecraft = verifyingMinecraft;
        this.reason = reason;
        this.observation = observation;
    }

    static void showVerifying(String minecraftName) {
        class_310 minecraft = class_310.method_1551();
        minecraft.method_1507(new SybevexMfaScreen(minecraft.field_1755, minecraftName, true, "initial_login", SybevexAuthenticationObservation.unavailable()));
    }

    static void show(String minecraftName, String reason, SybevexAuthenticationObservation observation) {
        class_310 minecraft = class_310.method_1551();
        minecraft.method_1507(new SybevexMfaScreen(minecraft.field_1755, minecraftName, false, reason, observation));
    }

    static void closeVerifying() {
        class_310 minecraft = class_310.method_1551();
        // Only a screen in verifying mode is replaced, so an open MFA prompt is left alone.
        if (minecraft.field_1755 instanceof SybevexMfaScreen screen && screen.verifyingMinecraft) {
            minecraft.method_1507(new class_442());
        }
    }

    @Override
    protected void method_25426() {
        // In verifying mode codeInput and enterButton stay null. submit and place both return
        // early on null.
        if (!verifyingMinecraft) {
            codeInput = new class_342(this.field_22793, 0, 0, 1, 22, class_2561.method_43470("MFA code"));
            codeInput.method_1880(6);
            codeInput.method_47404(class_2561.method_43470("6 digit code"));
            codeInput.method_1863(value -> {
                // Verify is enabled only for exactly six ASCII digits: "123456" passes, while
                // "12345" and "12a456" do not.
                if (enterButton != null) enterButton.field_22763 = value.matches("[0-9]{6}");
            });
            this.method_37063(codeInput);
            method_48265(codeInput);
            enterButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Verify MFA"), button -> submit())
                .method_46434(0, 0, 1, 20).method_46431());
            // Starts disabled because the field starts empty.
            enterButton.field_22763 = false;
        }
        // Back always opens a new title screen rather than returning to the parent screen.
        backButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Back to Title"),
            button -> this.field_22787.method_1507(new class_442())).method_46434(0, 0, 1, 20).method_46431());
    }

    private void submit() {
        // Rejects a second submit while one is pending, and any code that is not six digits. This
        // also covers Enter presses.
        if (pending || codeInput == null || !codeInput.method_1882().matches("[0-9]{6}")) return;
        pending = true;
        enterButton.field_22763 = false;
        // The field is turned off while the request runs. restoreInput turns it back on.
        codeInput.method_1888(false);
        message = "Verifying…";
        SybevexClientAuthentication.submitMfa(codeInput.method_1882()).whenComplete((result, thrown) ->
            this.field_22787.execute(() -> {
                // If another screen has replaced this one, the result is ignored.
                if (this.field_22787.field_1755 != this) return;
                pending = false;
                if (thrown != null || result == null) {
                    restoreInput("Verification is temporarily unavailable.");
                    return;
                }
                switch (result.status()) {
                    case VERIFIED -> this.field_22787.method_1507(new class_442());
                    // The count drives the wording: 1 gives "Incorrect code. 1 attempt remaining."
                    // and 2 gives "Incorrect code. 2 attempts remaining."
                    case INCORRECT -> restoreInput("Incorrect code. " + result.attemptsRemaining()
                        + (result.attemptsRemaining() == 1 ? " attempt remaining." : " attempts remaining."));
                    case ENROLLMENT_REQUIRED -> restoreInput("Set up MFA on your production Sybevex account first.");
                    case UNAVAILABLE -> restoreInput("Verification is temporarily unavailable.");
                    // Expired and failed attempts leave this screen for the development access
                    // screen, passing along the same name and observation.
                    case EXPIRED, FAILED -> verificationFailed();
                }
            }));
    }

    private void restoreInput(String status) {
        message = status;
        codeInput.method_1852("");
        codeInput.method_1888(true);
        method_48265(codeInput);
    }

    private void verificationFailed() {
        SybevexDevelopmentAccessScreen.showMfaFailure(minecraftName, observation);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        NativeInput.KeyEvent event = new NativeInput.KeyEvent(keyCode, scanCode, modifiers);
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. They submit only in MFA mode
        // and only when nothing is pending.
        if (!verifyingMinecraft && !pending && (event.key() == 257 || event.key() == 335)) {
            submit();
            return true;
        }
        return super.method_25404(event.key(), event.scancode(), event.modifiers());
    }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The mouse position is kept so that the next retainedRoot build can test hover over the
        // eye icon.
        retainedMouseX = mouseX;
        retainedMouseY = mouseY;
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected UiNode retainedRoot() {
        UiNode actions = verifyingMinecraft ? slot(BACK_SLOT_ID, 20)
            : UiComponents.panel(id("mfa/actions"), rowLayout(20), UiStyle.none(),
            growingSlot(BACK_SLOT_ID), growingSlot(VERIFY_SLOT_ID));
        if (verifyingMinecraft) {
            return panel(
                text("mfa/player", "Hello " + minecraftName, 22, HEADING_STYLE),
                text("mfa/verifying", "Verifying your Minecraft account…", 20, BODY_STYLE),
                text("mfa/wait", "Sybevex is checking the current launcher identity.", 18, MUTED_STYLE),
                actions);
        }
        // Uses the eye bounds from the previous layout. On the first build these are null, so the
        // IP starts masked.
        UiRect eyeBounds = retainedHost().bounds(EYE_ID);
        boolean eyeHovered = eyeBounds != null && eyeBounds.contains(retainedMouseX, retainedMouseY);
        // The full address is shown only while the pointer is over the eye icon.
        String ip = eyeHovered ? observation.clientIp() : maskedIp(observation.clientIp());
        return panel(
            text("mfa/player", "Hello " + minecraftName, 22, HEADING_STYLE),
            text("mfa/prompt", "Enter your MFA code", 20, BODY_STYLE),
            text("mfa/reason", disclaimer(reason), 18, MUTED_STYLE),
            text("mfa/recheck", "Changing IP or Minecraft account requires MFA again.", 18, MUTED_STYLE),
            UiComponents.panel(id("mfa/ip-row"), rowLayout(18), UiStyle.none(),
                growingText("mfa/ip", "Your IP: " + ip, BODY_STYLE),
                UiComponents.text(EYE_ID, "◉", LayoutSpec.fixed(18, 18),
                    eyeHovered ? BODY_STYLE : MUTED_STYLE)),
            slot(CODE_SLOT_ID, 22),
            actions,
            text("mfa/status", message.isBlank() ? " " : message, 18,
                message.startsWith("Incorrect") ? BODY_STYLE : MUTED_STYLE));
    }

    @Override
    protected void afterRetainedLayout(UiFrame frame) {
        // In verifying mode the code and verify slots are not in the tree, and their widgets are
        // null, so place skips them.
        place(codeInput, retainedHost().bounds(CODE_SLOT_ID));
        place(backButton, retainedHost().bounds(BACK_SLOT_ID));
        place(enterButton, retainedHost().bounds(VERIFY_SLOT_ID));
    }

    @Override
    public void method_25419() { this.field_22787.method_1507(new class_442()); }

    @Override public boolean method_25421() { return true; }

    static String disclaimer(String reason) {
        // Any reason other than these two, including "initial_login" from showVerifying, gets the
        // generic text.
        return switch (reason) {
            case "ip_changed" -> "Your IP changed. Verify once to remember this network.";
            case "username_changed" -> "Your Minecraft username changed. Verify once to refresh access.";
            default -> "Verify this protected action with your account MFA.";
        };
    }

    /// Masks every hexadecimal digit of the address except the last three.
    static String maskedIp(String address) {
        // Both null and the literal "unknown" come back as "unknown".
        if (address == null || "unknown".equals(address)) return "unknown";
        int remaining = 3;
        StringBuilder masked = new StringBuilder(address);
        for (int index = address.length() - 1; index >= 0; index--) {
            char value = address.charAt(index);
            // Scans from the end and keeps the first three hex digits it meets. Hex letters count
            // as digits, and separators are never masked. For example, "12.34" becomes "*2.34".
            if (Character.digit(value, 16) >= 0) {
                if (remaining > 0) remaining--;
                else masked.setCharAt(index, '*');
            }
        }
        return masked.toString();
    }

    private UiNode panel(UiNode... children) {
        // The verifying panel is shorter: 50% of the height, clamped between 140 and 240. The MFA
        // panel uses 80%, clamped between 234 and 380. The width is always 52%, clamped between
        // 280 and 580.
        return UiComponents.panel(id("mfa/panel"),
            LayoutSpec.builder(LayoutDirection.COLUMN)
                .percentSize(0.52, verifyingMinecraft ? 0.50 : 0.80)
                .minimumSize(280, verifyingMinecraft ? 140 : 234)
                .maximumSize(580, verifyingMinecraft ? 240 : 380)
                .padding(Insets.all(14)).gap(7)
                .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER).build(),
            PANEL_STYLE, children);
    }

    private static LayoutSpec rowLayout(double height) {
        return LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1, height).gap(8).build();
    }

    private static UiNode text(String path, String value, double height, UiStyle style) {
        return UiComponents.text(id(path), value,
            LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1, height).build(), style);
    }

    private static UiNode growingText(String path, String value, UiStyle style) {
        return UiComponents.text(id(path), value,
            LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0, 18).grow(1).build(), style);
    }

    private static UiNode slot(Identifier identifier, double height) {
        return UiComponents.panel(identifier,
            LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1, height).build(),
            UiStyle.none());
    }

    private static UiNode growingSlot(Identifier identifier) {
        return UiComponents.panel(identifier,
            LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0, 20).grow(1).build(),
            UiStyle.none());
    }

    private static UiStyle textStyle(String color, String typography) {
        return new UiStyle(null, color, typography, null, null, false, 1);
    }

    private static void place(class_339 widget, UiRect bounds) {
        if (widget == null || bounds == null) return;
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        // Bounds are rounded to whole pixels. Width and height are kept at least 1, so a slot 0.4
        // wide still yields a 1-pixel widget.
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    private static Identifier id(String path) { return Identifier.of("sybevex", path); }
}
