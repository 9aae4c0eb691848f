/*
 * Writes a program as canonical rules text, then enforces line and byte limits. Each state becomes
 * a "state <id>" header, marked initial where it matches, followed by one two-space-indented line
 * per rule. A rule line reads "when <event> -> <action>", or "enter -> <action>" for enter rules.
 * States are separated by blank lines, and text over either limit throws IllegalStateException
 * instead of being returned.
 */
package dev.sybevex.editor.core;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class EmoteLogicSourceWriter {
    public static final int MAXIMUM_LINES = 256;
    public static final int MAXIMUM_BYTES = 16 * 1024;

    public String encode(EmoteLogicProgram program) {
        EmoteLogicProgram checked = Objects.requireNonNull(program, "program");
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < checked.states().size(); index++) {
            EmoteLogicProgram.State state = checked.states().get(index);
            // A blank line goes between states but not before the first one.
            if (index > 0) {
                output.append('\n');
            }
            output.append("state ").append(state.id());
            if (state.id().equals(checked.initialState())) {
                output.append(" initial");
            }
            output.append('\n');
            for (EmoteLogicProgram.Rule rule : state.rules()) {
                output.append("  ");
                if (!(rule.event() instanceof EmoteLogicProgram.EnterEvent)) {
                    output.append("when ");
                }
                output.append(EmoteLogicSourceEvents.encode(rule.event()))
                    .append(" -> ")
                    .append(EmoteLogicSourceActions.encode(rule.action()))
                    .append('\n');
            }
        }
        String source = output.toString();
        // The -1 limit keeps the trailing empty piece, so the final newline counts as a line. For
        // example, "state a\n  enter -> complete()\n" counts as 3.
        int lines = source.isEmpty() ? 0 : source.split("\\n", -1).length;
        if (lines > MAXIMUM_LINES
            || source.getBytes(StandardCharsets.US_ASCII).length > MAXIMUM_BYTES) {
            throw new IllegalStateException("Canonical Sybevex Rules source exceeds its limit");
        }
        return source;
    }
}
