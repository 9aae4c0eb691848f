/*
 * Registers with Mod Menu so its config button opens the Sybevex settings screen, built fresh on
 * each request.
 */
package dev.sybevex.editor.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.sybevex.editor.minecraft.SybevexSettingsScreen;

/** Exposes the Sybevex settings screen through Mod Menu. */
public final class SybevexModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference serves as the factory, so the constructor takes the parent
        // screen passed in by Mod Menu.
        return SybevexSettingsScreen::new;
    }
}
