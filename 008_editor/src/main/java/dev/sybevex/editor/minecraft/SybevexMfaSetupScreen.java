/*
 * Shows a prompt asking the player to set up multi-factor protection, with a "Set up MFA" button
 * that runs the supplied website action and a Cancel button. The two buttons are created as
 * widgets in method_25426. The retained panel built by retainedRoot reserves two empty slot panels
 * for them. After each layout pass, afterRetainedLayout copies each slot's bounds onto its button.
 * The set-up button's online-dependent state is applied when it is created and again in every
 * method_25393 call.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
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
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.engine.UiFrame;

import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_437;

final class SybevexMfaSetupScreen extends FabricRetainedUiScreen {
    /**
     * These identifiers link each layout slot to its button: actionSlot gives the slot panel this
     * id, and afterRetainedLayout reads the slot's bounds back by the same id.
     */
    private static final Identifier SETUP = id("setup");
    private static final Identifier CANCEL = id("cancel");

    private final Runnable websiteAction;
    private SybevexMenuButton setupButton;
    private SybevexMenuButton cancelButton;

    SybevexMfaSetupScreen(class_437 parent, Runnable websiteAction) {
        super(class_2561.method_43470("Protect your account"), parent);
        // Fails fast with a NullPointerException whose message is "websiteAction".
        this.websiteAction = Objects.requireNonNull(websiteAction, "websiteAction");
    }

    @Override
    protected void method_25426() {
        // The 0, 0, 1, 22 geometry is temporary, because place overwrites position and size from
        // the laid-out slot.
        setupButton = method_37063(new SybevexMenuButton(
                0,
                0,
                1,
                22,
                class_2561.method_43470("Set up MFA"),
                null,
                "",
                button -> {
                    // Checks again at click time, so an offline click does nothing: the action
                    // does not run and the screen stays open.
                    if (!SybevexOnlineControls.online()) {
                        return;
                    }
                    // The website action runs before method_25419.
                    websiteAction.run();
                    method_25419();
                },
                "Open your Sybevex account's Security tab"
        ).textureSkin());
        cancelButton = method_37063(new SybevexMenuButton(
                0,
                0,
                1,
                22,
                class_2561.method_43470("Cancel"),
                null,
                "",
                button -> method_25419(),
                "Return to Settings"
        ).textureSkin());
        // Only the set-up button depends on being online, so Cancel stays usable offline.
        SybevexOnlineControls.update(setupButton, true, "Open your Sybevex account's Security tab");
    }

    @Override
    protected UiNode retainedRoot() {
        // Muted body style, used by the detail paragraph.
        var copy = new UiStyle(null, "color.text.muted", "typography.body", null, null, false, 1.0D);
        // The panel is capped at 380 by 214. For example, 76 percent of a 600-wide area is 456,
        // and the cap reduces it to 380. The 16 padding then leaves 348 for the children.
        return UiComponents.panel(
                id("panel"),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(0.76D, 0.72D)
                        .maximumSize(380.0D, 214.0D)
                        .padding(Insets.all(16.0D))
                        .gap(10.0D)
                        .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER)
                        .build(),
                SybevexSettingsScreen.panelStyle(),
                UiComponents.text(
                        id("heading"),
                        "Protect your account",
                        LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0D, 24.0D).build(),
                        new UiStyle(null, "color.text", "typography.heading", null, null, false, 1.0D)
                ),
                UiComponents.text(
                        id("detail"),
                        "Use an authenticator to protect purchases and sensitive actions. Set up MFA or"
                                + " manage your existing protection on the Sybevex website.",
                        LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0D, 0.0D).grow(1.0D).build(),
                        copy
                ),
                UiComponents.panel(
                        id("actions"),
                        LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1.0D, 22.0D).gap(8.0D).build(),
                        UiStyle.none(),
                        actionSlot(SETUP),
                        actionSlot(CANCEL)
                )
        );
    }

    /**
     * Called again on every method_25393 call so the set-up button follows changes in the online
     * state while the screen is open.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        SybevexOnlineControls.update(setupButton, true, "Open your Sybevex account's Security tab");
    }

    @Override
    protected UiTheme retainedTheme() {
        // The theme is rebuilt from the current field_22789 and field_22790 values, so typography
        // follows the screen's present dimensions.
        var tokens = SettingsUiResponsiveTokens.resolve(field_22789, field_22790, SettingsUiLayoutRuntime.layout());
        return SybevexSettingsScreen.settingsRetainedTheme(tokens.typography());
    }

    @Override
    protected int retainedScrimArgb() {
        return 0x4009090b;
    }

    @Override
    protected void afterRetainedLayout(UiFrame frame) {
        // place dereferences the button, so this depends on method_25426 having assigned both
        // fields before a layout pass reaches this point.
        place(setupButton, retainedHost().bounds(SETUP));
        place(cancelButton, retainedHost().bounds(CANCEL));
    }

    // The game keeps running while this screen is open.
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Each slot has zero preferred width and grow 1, so the two slots in the actions row get the
     * same weight for the row's width.
     */
    private static UiNode actionSlot(Identifier id) {
        return UiComponents.panel(
                id,
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0.0D, 22.0D).grow(1.0D).build(),
                UiStyle.none()
        );
    }

    private static void place(SybevexMenuButton button, UiRect bounds) {
        button.method_46421((int) Math.round(bounds.x()));
        button.method_46419((int) Math.round(bounds.y()));
        // Rounding can give 0 for slots narrower than half a pixel, so width and height are
        // clamped to at least 1. For example, 0.4 becomes 1.
        button.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        button.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        // Binding happens after the widget is positioned, with the same bounds.
        MenuUiRuntime.bindWidget(button, bounds);
    }

    private static Identifier id(String path) {
        return Identifier.of("sybevex", "security-setup/" + path);
    }
}
