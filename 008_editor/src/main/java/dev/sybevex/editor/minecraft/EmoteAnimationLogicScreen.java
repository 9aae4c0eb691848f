/*
 * Opens a screen that edits an emote's animation logic loaded from a source path, laid out as a
 * retained UI tree whose named slots position ordinary widgets. method_25426 loads the
 * EmoteLogicScreenState. Only when loading succeeds does it add the five selectors from
 * EmoteLogicWidgets and the duration, add and bind buttons; the Done button is added either way.
 * retainedRoot reads the resulting loaded flag to choose between a short status panel and the full
 * editor. afterRetainedLayout copies each slot's computed rectangle onto its widget through place,
 * and all widgets act directly on the one shared state.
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
import dev.sybevex.ui.engine.UiFrame;

import java.nio.file.Path;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class EmoteAnimationLogicScreen extends FabricRetainedUiScreen {
    /**
     * Each slot identifier links a layout node in retainedRoot to a widget in afterRetainedLayout;
     * renaming one side alone leaves that widget unplaced.
     */
    private static final Identifier STATES_SLOT_ID = id("animation-logic/states-slot");
    private static final Identifier TRIGGERS_SLOT_ID = id("animation-logic/triggers-slot");
    private static final Identifier CLIPS_SLOT_ID = id("animation-logic/clips-slot");
    private static final Identifier MODES_SLOT_ID = id("animation-logic/modes-slot");
    private static final Identifier INPUTS_SLOT_ID = id("animation-logic/inputs-slot");
    private static final Identifier DURATION_SLOT_ID = id("animation-logic/duration-slot");
    private static final Identifier ADD_SLOT_ID = id("animation-logic/add-slot");
    private static final Identifier BIND_SLOT_ID = id("animation-logic/bind-slot");
    private static final Identifier DONE_SLOT_ID = id("animation-logic/done-slot");
    private static final UiStyle PANEL_STYLE = new UiStyle("color.surface", "color.text", "typography.body", "metric.radius.large", "metric.shadow.soft", true, 0.98);
    private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");

    /**
     * Kept so method_25419 can return to it.
     */
    private final class_437 parent;
    private final EmoteLogicScreenState state;
    /**
     * Set on every method_25426 call and read by retainedRoot to pick the layout.
     */
    private boolean loaded;
    /**
     * These stay null when loading fails, and place skips null widgets.
     */
    private class_339 statesWidget;
    private class_339 triggersWidget;
    private class_339 clipsWidget;
    private class_339 modesWidget;
    private class_339 inputsWidget;
    private class_4185 durationButton;
    private class_4185 addButton;
    private class_4185 bindButton;
    private class_4185 doneButton;

    EmoteAnimationLogicScreen(class_437 parent, Path source) {
        super(class_2561.method_43470("Animation Logic"), parent);
        this.parent = Objects.requireNonNull(parent, "parent");
        this.state = new EmoteLogicScreenState(Objects.requireNonNull(source, "source"));
    }

    @Override
    protected void method_25426() {
        // Loading comes first because every widget below reads from state.
        loaded = state.load();
        if (loaded) {
            // Widgets start at the origin with width 1; place gives them their real position and
            // size after layout.
            statesWidget = method_37063(EmoteLogicWidgets.states(0, 0, 1, state));
            triggersWidget = method_37063(EmoteLogicWidgets.triggers(0, 0, 1, state));
            clipsWidget = method_37063(EmoteLogicWidgets.clips(0, 0, 1, state));
            modesWidget = method_37063(EmoteLogicWidgets.modes(0, 0, 1, state));
            inputsWidget = method_37063(EmoteLogicWidgets.inputs(0, 0, 1, state));
            // The button relabels itself from state.loopMillis right after cycleDuration, so its
            // text follows the stored duration.
            durationButton = method_37063(class_4185.method_46430(EmoteAnimationSettingsLabels.duration(state.loopMillis()), button -> {
                state.cycleDuration();
                button.method_25355(EmoteAnimationSettingsLabels.duration(state.loopMillis()));
            }).method_46434(0, 0, 1, 20).method_46431());
            // After state.addState, method_41843 is called.
            addButton = method_37063(class_4185.method_46430(class_2561.method_43470("Add next state"), button -> {
                state.addState();
                method_41843();
            }).method_46434(0, 0, 1, 20).method_46431());
            bindButton = method_37063(class_4185.method_46430(class_2561.method_43470("Bind input clip"), button -> state.bindInput()).method_46434(0, 0, 1, 20).method_46431());
        }
        // Created even when loading fails, so the fallback panel can still close the screen.
        doneButton = method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419()).method_46434(0, 0, 1, 20).method_46431());
    }

    @Override
    protected UiNode retainedRoot() {
        // The fallback shows only the heading, the state's status message and the Done slot.
        if (!loaded) {
            return panel(
                    text("animation-logic/heading", "Animation Logic", 26, HEADING_STYLE),
                    text("animation-logic/status", state.status(), 54, MUTED_STYLE),
                    slot(DONE_SLOT_ID, 20)
            );
        }
        // The full layout is the heading, an intro line, three rows of paired slots, an actions
        // row for Add, Bind and Done, and the status text at the bottom.
        return panel(
                text("animation-logic/heading", "Animation Logic", 26, HEADING_STYLE),
                text("animation-logic/intro", "Build bounded state transitions without executable code.", 18, MUTED_STYLE),
                fieldRow("animation-logic/row-one", STATES_SLOT_ID, TRIGGERS_SLOT_ID),
                fieldRow("animation-logic/row-two", CLIPS_SLOT_ID, MODES_SLOT_ID),
                fieldRow("animation-logic/row-three", INPUTS_SLOT_ID, DURATION_SLOT_ID),
                UiComponents.panel(
                        id("animation-logic/actions"),
                        LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1, 20).gap(8).build(),
                        UiStyle.none(),
                        growingSlot(ADD_SLOT_ID),
                        growingSlot(BIND_SLOT_ID),
                        growingSlot(DONE_SLOT_ID)
                ),
                text("animation-logic/status", state.status(), 22, MUTED_STYLE)
        );
    }

    @Override
    protected void afterRetainedLayout(UiFrame frame) {
        // Each widget is placed from its slot's bounds; in the fallback tree only DONE_SLOT_ID
        // exists, and the other widgets are null, so place skips them.
        place(statesWidget, retainedHost().bounds(STATES_SLOT_ID));
        place(triggersWidget, retainedHost().bounds(TRIGGERS_SLOT_ID));
        place(clipsWidget, retainedHost().bounds(CLIPS_SLOT_ID));
        place(modesWidget, retainedHost().bounds(MODES_SLOT_ID));
        place(inputsWidget, retainedHost().bounds(INPUTS_SLOT_ID));
        place(durationButton, retainedHost().bounds(DURATION_SLOT_ID));
        place(addButton, retainedHost().bounds(ADD_SLOT_ID));
        place(bindButton, retainedHost().bounds(BIND_SLOT_ID));
        place(doneButton, retainedHost().bounds(DONE_SLOT_ID));
    }

    @Override
    public void method_25419() {
        // Passes the parent screen to field_22787.method_1507 instead of keeping this screen.
        field_22787.method_1507(parent);
    }

    /**
     * A centred column sized at 72% by 84%, kept within 280 by 216 and 760 by 460, with 14-pixel
     * padding and a 7-pixel gap between children.
     */
    private static UiNode panel(UiNode... children) {
        return UiComponents.panel(
                id("animation-logic/panel"),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(0.72, 0.84).minimumSize(280, 216).maximumSize(760, 460)
                        .padding(Insets.all(14)).gap(7)
                        .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER).build(),
                PANEL_STYLE,
                children
        );
    }

    private static UiNode text(String path, String value, double height, UiStyle style) {
        return UiComponents.text(id(path), value, LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1, height).build(), style);
    }

    /**
     * An empty, unstyled node that reserves room for a widget under the given identifier.
     */
    private static UiNode slot(Identifier identifier, double height) {
        return UiComponents.panel(identifier, LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1, height).build(), UiStyle.none());
    }

    /**
     * Every slot in a row starts at zero preferred width with grow 1, so all siblings get the same
     * grow weight.
     */
    private static UiNode growingSlot(Identifier identifier) {
        return UiComponents.panel(identifier, LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(0, 20).grow(1).build(), UiStyle.none());
    }

    /**
     * Two growing slots side by side with an 8-pixel gap, 20 pixels tall to match the buttons.
     */
    private static UiNode fieldRow(String path, Identifier left, Identifier right) {
        return UiComponents.panel(
                id(path),
                LayoutSpec.builder(LayoutDirection.ROW).preferredSize(-1, 20).gap(8).build(),
                UiStyle.none(),
                growingSlot(left),
                growingSlot(right)
        );
    }
    /**
     * Text styles set only a color token and a typography token; the other style fields are null
     * or fixed.
     */
    private static UiStyle textStyle(String color, String typography) {
        return new UiStyle(null, color, typography, null, null, false, 1);
    }

    private static void place(class_339 widget, UiRect bounds) {
        if (widget == null || bounds == null) {
            return;
        }
        // Fractional bounds are rounded, and width and height are floored at 1. For example, a
        // width of 0.4 rounds to 0 and becomes 1.
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        // The widget and its final bounds are handed to MenuUiRuntime.bindWidget after its
        // geometry is set.
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    /**
     * Every identifier in this screen uses the "sybevex" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.of("sybevex", path);
    }
}
