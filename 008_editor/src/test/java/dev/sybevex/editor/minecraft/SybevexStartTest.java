/*
 * Starts the client in the launcher's class loader inside the test JVM and checks what the mod's
 * start registered: all five Fabric events get a new invoker, and the key binding list holds seven
 * entries. It then presses the title screen's Settings, Social and Wardrobe buttons in turn, each
 * on a fresh title screen. The Wardrobe is followed through its temporary world until Escape takes
 * it down again. frames is package-private, so SybevexDevBuildScreensTest uses it to wait on
 * conditions the same way.
 */
package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.StreamSupport;

import dev.sybevex.stubs.launch.SybevexLaunch;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_4264;
import net.minecraft.class_442;
import net.minecraft.class_5125;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.io.TempDir;

/** The start runs the mod through its entrypoints, title screen and the title screen's buttons. */
class SybevexStartTest {
    @Test
    void startRunsBothEntrypointsTheTitleScreenAndItsButtons(@TempDir Path game) throws Exception {
        // The game and mod run in the launcher's class loader, which adds the mixins' interfaces.
        SybevexLaunch.inDuckLoader(SybevexStartTest.class.getName(), "start", game);
    }

    private static void start(Path game) throws Exception {
        // A Fabric development environment skips the update check; the per-user folder goes to the
        // temporary game folder.
        String home = System.getProperty("user.home");
        System.setProperty("fabric.development", "true");
        System.setProperty("user.home", game.resolve("home").toString());
        try {
            List<Event<?>> events = List.of(ClientTickEvents.END_CLIENT_TICK, ClientLifecycleEvents.CLIENT_STARTED,
                    ClientLifecycleEvents.CLIENT_STOPPING, ScreenEvents.AFTER_INIT, HudRenderCallback.EVENT);
            // The invokers are captured before the start, so assertNotSame can tell whether the
            // mod registered a listener on each event.
            List<Object> before = events.stream().map(event -> (Object) event.invoker()).toList();

            class_310 client = SybevexLaunch.start(game);

            // A registration gives an event a new invoker.
            for (int index = 0; index < events.size(); index++) {
                assertNotSame(before.get(index), events.get(index).invoker());
            }
            Field keys = KeyBindingHelper.class.getDeclaredField("REGISTERED");
            keys.setAccessible(true);
            // REGISTERED is private to KeyBindingHelper and is read through reflection. After the
            // start it must hold exactly seven bindings.
            assertEquals(7, ((List<?>) keys.get(null)).size());
            assertInstanceOf(class_442.class, client.field_1755);
            SybevexLaunch.tick(client);
            SybevexLaunch.render(client, 0, 0);

            // press opens a new title screen before each search, so every button is found on the
            // title screen whatever the previous press opened.
            press(client, "Settings");
            assertInstanceOf(SybevexSettingsScreen.class, client.field_1755);
            SybevexLaunch.render(client, 0, 0);
            // Social attaches its drawer to the title screen instead of replacing it.
            press(client, "Social");
            SybevexLaunch.render(client, 0, 0);
            // A rail width above zero shows that the drawer was attached to the screen now open,
            // not opened as a screen of its own.
            assertTrue(SybevexSocialScreen.attachedRailWidth(client.field_1755) > 0);
            // With no world loaded, Wardrobe creates the temporary wardrobe world on an integrated
            // server and opens the wardrobe in it, with the preview actor in the client world.
            press(client, "Wardrobe");
            assertTrue(WardrobeTemporaryWorld.isActive());
            assertTrue(client.method_1496());
            frames(client, () -> client.field_1755 instanceof WardrobeQuickMenuScreen);
            Field overlay = WardrobeQuickMenuScreen.class.getDeclaredField("inGameOverlay");
            overlay.setAccessible(true);
            // inGameOverlay is private and must be false, because this wardrobe was opened from
            // the title screen with no world loaded.
            assertFalse((Boolean) overlay.get(client.field_1755));
            frames(client, () -> StreamSupport.stream(client.field_1687.method_18112().spliterator(), false)
                    .anyMatch(entity -> entity instanceof NativeWardrobeActor && WardrobeTemporaryWorld.isPreviewActor(entity.method_5628())));
            // Closing stops the server, leaves the world and returns to the title screen; the level
            // is unlocked, so the next press replaces it.
            Thread server = client.method_1576().method_3777();
            client.field_1755.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            frames(client, () -> client.field_1755 instanceof class_442);
            assertFalse(WardrobeTemporaryWorld.isActive());
            assertNull(client.field_1687);
            assertFalse(server.isAlive());
            assertFalse(class_5125.method_26804(WardrobeTemporaryWorld.temporaryLevelRoot(game).resolve("sybevex_wardrobe_preview_tmp")));
            // The client is stopped inside try, so the system properties are restored only after
            // the game has stopped.
            SybevexLaunch.stop(client);
        } finally {
            System.clearProperty("fabric.development");
            System.setProperty("user.home", home);
        }
    }

    /** Runs frames as the launcher does until the condition holds. */
    static void frames(class_310 client, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds, longer than until's 20 seconds in the screens test. Starting
        // and stopping the temporary world run within it.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "Timed out");
            SybevexLaunch.tick(client);
            SybevexLaunch.render(client, 0, 0);
            // Keys are released every round, as the launcher does between frames, so an Escape
            // sent before waiting is not held across frames.
            SybevexLaunch.releaseKeys(client);
            Thread.sleep(50);
        }
    }

    private static void press(class_310 client, String label) {
        // A new title screen replaces whatever is open, so the label search always runs over the
        // title screen's own buttons.
        client.method_1507(new class_442());
        class_4264 button = client.field_1755.standInButtons().stream()
                .filter(widget -> widget instanceof class_4264 && label.equals(widget.method_25369().getString()))
                .map(class_4264.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no " + label + " button"));
        button.method_25306();
        // One tick follows the press, so the screen it opens is current before the caller asserts
        // on field_1755.
        SybevexLaunch.tick(client);
    }
}
