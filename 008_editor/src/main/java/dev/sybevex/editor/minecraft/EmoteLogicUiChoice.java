/*
 * Lists the next-state triggers offered in the player UI, each with a display label, and turns a
 * choice into an EmoteLogicProgram event. nextStateId derives an unused state id from a clip's
 * source name.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EmoteClipDescriptor;
import dev.sybevex.editor.core.EmoteLogicProgram;
import dev.sybevex.editor.core.EmoteLogicProgramEditor;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;

/// Fixed next-state triggers the ordinary player UI exposes.
enum EmoteLogicUiChoice {
    ANIMATION_FINISHED("When state animation finishes"),
    PARTNER_JOINED("When partner joins"),
    FIVE_SECONDS("After 5 seconds"),
    CANCELLED("When emote is cancelled");

    private final String label;

    EmoteLogicUiChoice(final String label) {
        this.label = label;
    }

    class_2561 label() {
        return class_2561.method_43470(label);
    }

    /**
     * ANIMATION_FINISHED waits on the clip of the source state's entry animation, so it reads the
     * program. The other choices build fixed events: participant "partner", a 5000 ms timer, or a
     * cancel.
     */
    EmoteLogicProgram.Event event(
            final EmoteLogicProgram program,
            final String sourceState) {
        return switch (this) {
            case ANIMATION_FINISHED -> new EmoteLogicProgram.AnimationFinishedEvent(
                    EmoteLogicProgramEditor.entryAnimation(
                            program, sourceState).clipId());
            case PARTNER_JOINED -> new EmoteLogicProgram.ParticipantJoinedEvent(
                    "partner");
            case FIVE_SECONDS -> new EmoteLogicProgram.TimerElapsedEvent(5_000L);
            case CANCELLED -> new EmoteLogicProgram.CancelEvent();
        };
    }

    /**
     * Lowercases the name and replaces runs of disallowed characters with "_". It prefixes
     * "state_" unless the result starts with a-z, cuts to 56 characters, then appends _2, _3 and
     * so on until the id is unused. For example, "Wave Hello!" gives "wave_hello_", or
     * "wave_hello__2" if that is taken, and "3d spin" gives "state_3d_spin". The suffix can push
     * the id past 56 characters.
     */
    static String nextStateId(
            final EmoteClipDescriptor clip,
            final EmoteLogicProgram program) {
        String base = clip.sourceName().strip().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "_");
        if (base.isEmpty() || base.charAt(0) < 'a' || base.charAt(0) > 'z') {
            base = "state_" + base;
        }
        base = base.substring(0, Math.min(56, base.length()));
        final Set<String> used = new HashSet<>();
        program.states().forEach(state -> used.add(state.id()));
        String candidate = base;
        int suffix = 2;
        while (used.contains(candidate)) {
            candidate = base + '_' + suffix++;
        }
        return candidate;
    }
}
