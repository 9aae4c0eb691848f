/*
 * Offers every clip in the catalogue to the logic editors without filtering, and maps a clip's
 * scope to the target string a play action uses.
 */
package dev.sybevex.editor.core;

import java.util.List;

/** Which clips the logic editors offer, and which target a clip plays on. */
final class EmoteClipTargets {
    private EmoteClipTargets() {
    }

    static List<EmoteClipDescriptor> selectable(EmoteClipCatalog catalog) {
        return catalog.clips();
    }

    /** Scene clips play on every participant ("all"); actor clips play on the host. */
    static String target(EmoteClipDescriptor clip) {
        // Any scope other than SCENE yields "host".
        return clip.scope() == EmoteClipDescriptor.Scope.SCENE ? "all" : "host";
    }
}
