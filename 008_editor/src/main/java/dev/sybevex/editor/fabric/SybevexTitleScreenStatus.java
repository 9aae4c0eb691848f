/*
 * Registers one AFTER_INIT hook for the process, and that hook attaches an afterRender listener to
 * each class_442 screen as it is set up. The listener rebuilds the text on every frame, so the
 * connection state follows changes without any further wiring.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexBuildProfile;
import dev.sybevex.editor.minecraft.SybevexConnectionControl;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_442;

/**
 * One line above the game version on the title screen: the Sybevex version, the development
 * profile when it is on, and whether Sybevex is connected.
 */
final class SybevexTitleScreenStatus {
    private static final int COLOR = 0xFFA0A0A0;
    private static String version;

    private SybevexTitleScreenStatus() {
    }

    static synchronized void initialize(FabricLoader loader) {
        // A non-null version marks the hooks as registered, and synchronized keeps two calls from
        // registering them twice.
        if (version != null) {
            return;
        }
        // orElseThrow throws when no mod with the id sybevex is loaded.
        version = loader.getModContainer("sybevex").orElseThrow().getMetadata().getVersion().getFriendlyString();
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            if (screen instanceof class_442) {
                ScreenEvents.afterRender(screen).register((host, graphics, mouseX, mouseY, delta) ->
                        graphics.method_51433(Screens.getTextRenderer(host), text(), 2, host.field_22790 - 20, COLOR, true));
            }
        });
    }

    static String text() {
        // Offline takes precedence over the token, so an offline client shows "Offline" even while
        // it holds a token.
        String state = SybevexConnectionControl.offline() ? "Offline"
                : SybevexClientAuthentication.accessToken() != null ? "Connected" : "Not connected";
        return "Sybevex " + version + (SybevexBuildProfile.development() ? " (development)" : "") + " · " + state;
    }
}
