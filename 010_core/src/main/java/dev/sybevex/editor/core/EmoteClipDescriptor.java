/*
 * Holds one parsed animation binding, and Scope.parse maps the binding's scope text to the enum.
 */
package dev.sybevex.editor.core;

/** One animation target the creator can bind to an emote state. */
public record EmoteClipDescriptor(String sourceUuid, String id, String sourceName, Scope scope,
    int actorIndex, int keyframeCount) {
    public enum Scope {
        SCENE,
        ACTOR;

        /**
         * Matching is exact and case-sensitive, so "Scene" throws.
         */
        static Scope parse(String value) throws EditorImportException {
            return switch (value) {
                case "scene" -> Scope.SCENE;
                case "actor" -> Scope.ACTOR;
                default -> throw new EditorImportException("Animation scope must be scene or actor");
            };
        }
    }
}
