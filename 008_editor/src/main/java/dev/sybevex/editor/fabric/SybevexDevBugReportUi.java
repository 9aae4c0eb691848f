package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexSettingsScreen;

/** Registers the bug report screen as the settings screen's report action, once. */
final class SybevexDevBugReportUi {
    private static boolean initialized;

    private SybevexDevBugReportUi() {
    }

    /**
     * The flag and the synchronized method together make repeated or concurrent calls register the
     * action once.
     */
    static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        SybevexSettingsScreen.configureReportBugAction(SybevexDevBugReportScreen::new);
    }
}
