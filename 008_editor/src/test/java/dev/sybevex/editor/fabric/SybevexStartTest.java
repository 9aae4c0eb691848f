package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import dev.sybevex.editor.minecraft.SybevexSettingsScreen;
import dev.sybevex.editor.minecraft.SybevexSocialScreen;
import dev.sybevex.editor.minecraft.WardrobeQuickMenuScreen;
import dev.sybevex.stubs.launch.SybevexLaunch;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start runs the mod through its entrypoints, title screen and the title screen's buttons. */
class SybevexStartTest {
    @Test
    void startRunsBothEntrypointsTheTitleScreenAndItsButtons(@TempDir Path game) throws Exception {
        // A Fabric development environment skips the update check; the per-user folder goes to the
        // temporary game folder.
        String home = System.getProperty("user.home");
        System.setProperty("fabric.development", "true");
        System.setProperty("user.home", game.resolve("home").toString());
        try {
            List<Event<?>> events = List.of(ClientTickEvents.END_CLIENT_TICK, ClientLifecycleEvents.CLIENT_STARTED,
                    ClientLifecycleEvents.CLIENT_STOPPING, ScreenEvents.AFTER_INIT, HudRenderCallback.EVENT);
            List<Object> before = events.stream().map(event -> (Object) event.invoker()).toList();

            class_310 client = SybevexLaunch.start(game);

            // A registration gives an event a new invoker.
            for (int index = 0; index < events.size(); index++) {
                assertNotSame(before.get(index), events.get(index).invoker());
            }
            Field keys = KeyBindingHelper.class.getDeclaredField("REGISTERED");
            keys.setAccessible(true);
            assertEquals(7, ((List<?>) keys.get(null)).size());
            assertInstanceOf(class_442.class, client.field_1755);
            SybevexLaunch.tick(client);
            SybevexLaunch.render(client, 0, 0);

            press(client, "Settings", SybevexSettingsScreen.class);
            press(client, "Social", SybevexSocialScreen.class);
            press(client, "Wardrobe", WardrobeQuickMenuScreen.class);
            SybevexLaunch.stop(client);
        } finally {
            System.clearProperty("fabric.development");
            System.setProperty("user.home", home);
        }
    }

    private static void press(class_310 client, String label, Class<? extends class_437> opens) {
        client.method_1507(new class_442());
        class_339 button = client.field_1755.standInButtons().stream()
                .filter(widget -> label.equals(widget.method_25369().getString()))
                .findFirst().orElseThrow(() -> new AssertionError("no " + label + " button"));
        button.method_25306();
        SybevexLaunch.tick(client);
        assertInstanceOf(opens, client.field_1755);
        SybevexLaunch.render(client, 0, 0);
    }
}
