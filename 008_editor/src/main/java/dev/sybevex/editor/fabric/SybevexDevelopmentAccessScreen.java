/*
 * Shows a full-screen result after a failed development sign-in or MFA attempt, built from a fixed
 * Copy chosen by failure type. The static show methods pick the Copy, clean the player name,
 * format the observation once and hand a new screen to method_1507. method_25426 creates the
 * vanilla buttons at a placeholder size. retainedRoot then builds a layout tree whose empty slot
 * panels carry the same identifiers as those buttons. After each layout pass, afterRetainedLayout
 * copies each slot's computed bounds onto its button. Closing the screen or pressing Back always
 * opens a new class_442 instead of going back to the parent.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.SybevexTimeFormat;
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

import java.time.ZoneId;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

/** Development-client authorization result screen without credentials, session IDs or jar hashes. */
final class SybevexDevelopmentAccessScreen extends FabricRetainedUiScreen {
    /**
     * The whole name must be 1 to 16 letters, digits or underscores: "Steve_1" is shown as is,
     * while "a b" or a 17-character name becomes "Unknown Player".
     */
    private static final String MINECRAFT_NAME_PATTERN = "[0-9A-Za-z_]{1,16}";

    /**
     * These identifiers link layout slots to buttons: retainedRoot gives them to the slot panels
     * and afterRetainedLayout looks up bounds by the same values, so both places must use the same
     * constants.
     */
    private static final Identifier FIRST_ACTION_ID = id("development-access/first-action");
    private static final Identifier SECOND_ACTION_ID = id("development-access/second-action");
    /**
     * Values are theme token names resolved by the UI engine, not literal colors or sizes.
     */
    private static final UiStyle PANEL_STYLE = new UiStyle(
            "color.surface", "color.text", "typography.body",
            "metric.radius.large", "metric.shadow.soft", true, 0.98D);
    private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
    private static final UiStyle BODY_STYLE = textStyle("color.text", "typography.body");
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");
    private static final UiStyle ACCENT_STYLE = textStyle("color.accent", "typography.label");

    /**
     * copy is fixed at construction and decides the button labels, the first button's action and
     * whether a second button exists.
     */
    private final Copy copy;
    private final String minecraftName;
    private final String observation;
    /**
     * Created in method_25426; secondAction stays null when the Copy has no second label, which
     * place tolerates.
     */
    private class_4185 firstAction;
    private class_4185 secondAction;

    private SybevexDevelopmentAccessScreen(class_437 parent, Copy copy, String minecraftName,
            SybevexAuthenticationObservation observation) {
        super(class_2561.method_43470(copy.heading), parent);
        this.copy = copy;
        // The name is cleaned once here, so any text that fails the pattern is never drawn.
        this.minecraftName = displayName(minecraftName);
        // Formatted once with the system zone, so the shown time does not change while the screen
        // stays open.
        this.observation = formatObservation(observation, ZoneId.systemDefault());
    }

    /**
     * Uses minecraft.field_1755 as the parent and replaces it through method_1507; any failure
     * value, including null, gets a Copy from copyFor.
     */
    static void show(SybevexAuthenticationStateMachine.Failure failure, String minecraftName,
            SybevexAuthenticationObservation observation) {
        class_310 minecraft = class_310.method_1551();
        minecraft.method_1507(new SybevexDevelopmentAccessScreen(minecraft.field_1755,
                copyFor(failure), minecraftName, observation));
    }

    /** Shows the same Sybevex-owned failure screen for an MFA abort as for an authorization failure. */
    static void showMfaFailure(String minecraftName, SybevexAuthenticationObservation observation) {
        // mfaFailureCopy never offers the JAR page, so this screen only ever has a single Back to
        // Title button.
        class_310 minecraft = class_310.method_1551();
        minecraft.method_1507(new SybevexDevelopmentAccessScreen(minecraft.field_1755,
                mfaFailureCopy(), minecraftName, observation));
    }

    /**
     * Buttons start at (0, 0) with width 1 and height 20; afterRetainedLayout moves and resizes
     * them once the layout has run.
     */
    @Override
    protected void method_25426() {
        firstAction = method_37063(class_4185.method_46430(
                class_2561.method_43470(copy.firstButton), button -> {
                    // Opening the JAR page does not close the screen, so the player can still go
                    // back afterwards.
                    if (copy.openLatestJar) {
                        SybevexClientAuthentication.openDevelopmentJarPage();
                    } else {
                        returnToTitle();
                    }
                }).method_46434(0, 0, 1, 20).method_46431());
        // Without a second label only the first button exists, which matches the single slot that
        // retainedRoot builds.
        if (copy.secondButton != null) {
            secondAction = method_37063(class_4185.method_46430(
                    class_2561.method_43470(copy.secondButton),
                    button -> returnToTitle()).method_46434(0, 0, 1, 20).method_46431());
        }
    }

    /**
     * Always opens a new class_442 rather than returning to the parent given to the constructor.
     */
    private void returnToTitle() {
        field_22787.method_1507(new class_442());
    }

    /**
     * Column of five rows inside a panel sized by percentSize(0.50, 0.48), with padding 18 and gap
     * 9, centered. The preferred heights add up to 18 + 26 + 22 + 18 + 20 = 104, plus 4 gaps of 9
     * = 36 and 2 × 18 padding = 36, giving 176. With one button the action row is a plain 20-high
     * slot; with two it is a row of two growing slots.
     */
    @Override
    protected UiNode retainedRoot() {
        UiNode actions = copy.secondButton == null
                ? slot(FIRST_ACTION_ID, 20.0D)
                : UiComponents.panel(id("development-access/actions"), rowLayout(20.0D),
                        UiStyle.none(), growingSlot(FIRST_ACTION_ID), growingSlot(SECOND_ACTION_ID));
        return UiComponents.panel(id("development-access/panel"), LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(0.50D, 0.48D).padding(Insets.all(18.0D)).gap(9.0D)
                        .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER).build(),
                PANEL_STYLE,
                text("development-access/player", minecraftName, 18.0D, ACCENT_STYLE),
                text("development-access/heading", copy.heading, 26.0D, HEADING_STYLE),
                text("development-access/detail", copy.face, 22.0D, BODY_STYLE),
                text("development-access/observation", observation, 18.0D, MUTED_STYLE),
                actions);
    }

    /**
     * Runs after each layout pass so the buttons follow resizes. With one button SECOND_ACTION_ID
     * has no slot, and place returns early for the null button and bounds.
     */
    @Override
    protected void afterRetainedLayout(UiFrame frame) {
        place(firstAction, retainedHost().bounds(FIRST_ACTION_ID));
        place(secondAction, retainedHost().bounds(SECOND_ACTION_ID));
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    /**
     * Routes this callback to returnToTitle, so closing behaves like Back to Title.
     */
    @Override
    public void method_25419() {
        returnToTitle();
    }

    @Override
    public boolean method_25421() {
        return true;
    }

    /**
     * Uses identity comparison only, so null or any failure not listed here falls through to the
     * final "Sybevex unavailable" copy, which has one Back button and openLatestJar false.
     * DEVELOPMENT_JAR_REQUIRED builds the same button pair that latestJarCopy gives the next three
     * cases.
     */
    static Copy copyFor(SybevexAuthenticationStateMachine.Failure failure) {
        if (failure == SybevexAuthenticationStateMachine.Failure.DEVELOPMENT_JAR_REQUIRED) {
            return new Copy("Active development JAR required",
                    "This signed JAR is inactive or has been revoked.",
                    "Open Latest JAR Page", "Back to Title", true);
        }
        if (failure == SybevexAuthenticationStateMachine.Failure.DEVELOPMENT_ACCESS_DENIED) {
            return latestJarCopy("Development access disabled",
                    "An admin must restore access before you install the latest JAR.");
        }
        if (failure == SybevexAuthenticationStateMachine.Failure.CLIENT_UPGRADE_REQUIRED) {
            return latestJarCopy("Latest development JAR required",
                    "This version is no longer supported. Install the newest JAR.");
        }
        if (failure == SybevexAuthenticationStateMachine.Failure.INVALID_CREDENTIALS) {
            return latestJarCopy("Minecraft account verification failed",
                    "Return to the title screen and try the Minecraft account again.");
        }
        return new Copy("Sybevex unavailable",
                "The game can continue while online Sybevex features retry later.",
                "Back to Title", null, false);
    }

    static Copy mfaFailureCopy() {
        return new Copy("MFA verification failed",
                "Return to the title screen and request a new verification code.",
                "Back to Title", null, false);
    }

    private static Copy latestJarCopy(String heading, String detail) {
        return new Copy(heading, detail, "Open Latest JAR Page", "Back to Title", true);
    }

    /**
     * matches needs the entire string to fit the pattern, so " Steve" with a leading space is
     * replaced.
     */
    static String displayName(String minecraftName) {
        return minecraftName != null && minecraftName.matches(MINECRAFT_NAME_PATTERN)
                ? minecraftName
                : "Unknown Player";
    }

    /**
     * Yields "clientIp | formatted time"; observation must not be null because it is read without
     * a check.
     */
    static String formatObservation(SybevexAuthenticationObservation observation, ZoneId zoneId) {
        return observation.clientIp() + " | " + SybevexTimeFormat.format(observation.observedAt(), zoneId);
    }

    /**
     * face is the detail line under the heading; a null secondButton means a single-button layout,
     * and openLatestJar selects the first button's action.
     */
    record Copy(String heading, String face, String firstButton, String secondButton,
            boolean openLatestJar) {
    }

    /**
     * Adds an 8-unit gap between the two growing action slots.
     */
    private static LayoutSpec rowLayout(double height) {
        return LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1.0D, height).gap(8.0D).build();
    }

    /**
     * Each text row gets a fixed preferred height, which sets the panel's vertical rhythm.
     */
    private static UiNode text(String path, String value, double height, UiStyle style) {
        return UiComponents.text(id(path), value, LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(-1.0D, height).build(), style);
    }

    private static UiNode slot(Identifier identifier, double height) {
        return UiComponents.panel(identifier, LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(-1.0D, height).build(), UiStyle.none());
    }

    /**
     * Zero preferred width with grow 1 makes two slots split the row evenly whatever their labels
     * are.
     */
    private static UiNode growingSlot(Identifier identifier) {
        return UiComponents.panel(identifier, LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(0.0D, 20.0D).grow(1.0D).build(), UiStyle.none());
    }

    /**
     * Text-only style with no surface, radius or shadow tokens.
     */
    private static UiStyle textStyle(String color, String typography) {
        return new UiStyle(null, color, typography, null, null, false, 1.0D);
    }

    /**
     * Rounds layout doubles to whole pixels and clamps width and height to at least 1. A width of
     * 0.4 rounds to 0 and becomes 1. The widget is then bound to the unrounded bounds through
     * MenuUiRuntime.
     */
    private static void place(class_339 widget, UiRect bounds) {
        if (widget == null || bounds == null) {
            return;
        }
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    /**
     * Every layout node of this screen uses the "sybevex" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.of("sybevex", path);
    }
}
