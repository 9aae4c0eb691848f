/*
 * Static factories build the class_5676 selectors for the logic screen, each bound to a shared
 * EmoteLogicScreenState. Each factory takes position and width from the caller and fixes the
 * height at 20. Each starts from the state's current value and passes every pick back through the
 * matching one-argument state method. So the state object, not the widget, holds the selection,
 * and widgets rebuilt from the same state show the same values.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EmoteClipDescriptor;
import dev.sybevex.editor.core.EmoteLogicProgram;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_5676;

final class EmoteLogicWidgets {
    private EmoteLogicWidgets() {
    }

    /**
     * The raw state ids serve as both the values and their labels. The starting value is
     * state.stateId().
     */
    static class_5676<String> states(
            final int x,
            final int y,
            final int width,
            final EmoteLogicScreenState state) {
        return class_5676.<String>method_32606(class_2561::method_43470)
                .method_32619(state.stateId())
                .method_32620(state.states())
                .method_32617(x, y, width, 20, class_2561.method_43470("State"),
                        (button, value) -> state.stateId(value));
    }

    /**
     * Offers all four trigger choices in declaration order, labelled by EmoteLogicUiChoice.label.
     */
    static class_5676<EmoteLogicUiChoice> triggers(
            final int x,
            final int y,
            final int width,
            final EmoteLogicScreenState state) {
        return class_5676.<EmoteLogicUiChoice>method_32606(
                        EmoteLogicUiChoice::label)
                .method_32619(state.trigger())
                .method_32620(List.of(EmoteLogicUiChoice.values()))
                .method_32617(x, y, width, 20,
                        class_2561.method_43470("Next-state trigger"),
                        (button, value) -> state.trigger(value));
    }

    /**
     * Labels each clip by its source name. The value list and starting clip come from the state.
     */
    static class_5676<EmoteClipDescriptor> clips(
            final int x,
            final int y,
            final int width,
            final EmoteLogicScreenState state) {
        return class_5676.<EmoteClipDescriptor>method_32606(
                        value -> class_2561.method_43470(value.sourceName()))
                .method_32619(state.clip())
                .method_32620(state.clips())
                .method_32617(x, y, width, 20, class_2561.method_43470("Animation clip"),
                        (button, value) -> state.clip(value));
    }

    /**
     * Offers the same three modes, in the same order and with the same labels, as
     * EmoteAnimationSettingsScreen.
     */
    static class_5676<EmoteLogicProgram.AnimationMode> modes(
            final int x,
            final int y,
            final int width,
            final EmoteLogicScreenState state) {
        return class_5676.<EmoteLogicProgram.AnimationMode>method_32606(
                        EmoteAnimationSettingsLabels::mode)
                .method_32619(state.mode())
                .method_32620(List.of(
                        EmoteLogicProgram.AnimationMode.ONCE,
                        EmoteLogicProgram.AnimationMode.LOOP_UNTIL_INTERRUPTED,
                        EmoteLogicProgram.AnimationMode.LOOP_FOR))
                .method_32617(x, y, width, 20, class_2561.method_43470("New-state playback"),
                        (button, value) -> state.mode(value));
    }

    /**
     * Offers every LogicalInput value, labelled by its schemaValue string.
     */
    static class_5676<EmoteLogicProgram.LogicalInput> inputs(
            final int x,
            final int y,
            final int width,
            final EmoteLogicScreenState state) {
        return class_5676.<EmoteLogicProgram.LogicalInput>method_32606(
                        input -> class_2561.method_43470(input.schemaValue()))
                .method_32619(state.input())
                .method_32620(List.of(EmoteLogicProgram.LogicalInput.values()))
                .method_32617(x, y, width, 20, class_2561.method_43470("Logical input"),
                        (button, value) -> state.input(value));
    }
}
