/*
 * Validates an emote logic program before use and reports problems as EditorImportException.
 * requireResolved checks each clip named by an animation-finished event or a play action against
 * the catalog. It relies on clips.require throwing IllegalArgumentException, which it wraps.
 * requireLocalExecutable rejects programs that would need several actors or participant handling.
 */
package dev.sybevex.editor.core;

public final class EmoteLogicResolver {
    private EmoteLogicResolver() {
    }

    public static void requireResolved(EmoteLogicProgram program, EmoteClipCatalog clips)
        throws EditorImportException {
        // A single catch covers the whole scan, so the first unknown clip stops the check.
        try {
            for (EmoteLogicProgram.State state : program.states()) {
                for (EmoteLogicProgram.Rule rule : state.rules()) {
                    if (rule.event() instanceof EmoteLogicProgram.AnimationFinishedEvent finished) {
                        clips.require(finished.clipId());
                    }
                    if (rule.action() instanceof EmoteLogicProgram.PlayAnimationAction play) {
                        clips.require(play.clipId());
                    }
                }
            }
        } catch (IllegalArgumentException exception) {
            throw new EditorImportException("Emote logic references an animation outside this draft", exception);
        }
    }

    public static void requireLocalExecutable(EmoteLogicProgram program, int actorCount)
        throws EditorImportException {
        // Any count other than one is rejected, zero included, before any rule is examined.
        if (actorCount != 1) {
            throw new EditorImportException("Collaborative emote logic requires multiplayer authority");
        }
        for (EmoteLogicProgram.State state : program.states()) {
            for (EmoteLogicProgram.Rule rule : state.rules()) {
                if (rule.event() instanceof EmoteLogicProgram.ParticipantJoinedEvent) {
                    throw new EditorImportException("Participant events require multiplayer authority");
                }
                // Only "host" and "all" targets pass. Calling equals on the literal means a null
                // target is rejected the same way instead of failing on the call.
                if (rule.action() instanceof EmoteLogicProgram.PlayAnimationAction play
                    && !"host".equals(play.target()) && !"all".equals(play.target())) {
                    throw new EditorImportException("Participant role targets require multiplayer authority");
                }
            }
        }
    }
}
