package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.stubs.launch.SybevexLaunch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a user types, clicks and presses, through the start and the launcher's input lines. */
class SybevexInputTest {
    @Test
    void settingsSliderMovesAndIsSavedAndTheWheelKeyOpensTheEmoteWheel(@TempDir Path game) throws Exception {
        SybevexLaunch.inDuckLoader(SybevexInputTest.class.getName(), "run", game);
    }

    private static void run(Path game) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("fabric.development", "true");
        System.setProperty("user.home", game.resolve("home").toString());
        try {
            class_310 client = SybevexLaunch.start(game);
            for (String line : List.of("@click Settings", "@click Search", "@type Actionbar", "@click Emote Actionbar",
                    "@key 262", "@click Save & Done")) {
                SybevexLaunch.input(client, line);
                SybevexLaunch.tick(client);
            }
            // A click in the middle of the 0-61 s range, then one step right.
            String saved = Files.readString(game.resolve("config/sybevex/settings-preferences.json"));
            assertTrue(saved.contains("\"emotes.actionbar\":\"31\""), saved);

            // In a world, with no screen open, R opens the wheel.
            client.field_1687 = new class_638();
            client.field_1724 = new class_746();
            client.method_1507(null);
            SybevexLaunch.tick(client);
            assertNull(client.field_1755);
            SybevexLaunch.input(client, "@key key.sybevex.emote_wheel");
            SybevexLaunch.tick(client);
            assertInstanceOf(EmoteWheelScreen.class, client.field_1755);
            SybevexLaunch.stop(client);
        } finally {
            System.clearProperty("fabric.development");
            System.setProperty("user.home", home);
        }
    }
}
