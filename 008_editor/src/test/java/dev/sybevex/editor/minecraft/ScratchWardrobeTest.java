package dev.sybevex.editor.minecraft;

import java.nio.file.Path;

import dev.sybevex.stubs.launch.SybevexLaunch;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScratchWardrobeTest {
    @Test
    void scratch(@TempDir Path game) throws Exception {
        SybevexLaunch.inDuckLoader(ScratchWardrobeTest.class.getName(), "run", game);
    }

    private static void run(Path game) throws Exception {
        System.setProperty("user.home", game.resolve("home").toString());
        class_310 client = SybevexLaunch.start(game);
        client.field_1687 = new class_638();
        WardrobeQuickMenuScreen.openEmotes(client, -1);
        System.out.println("SCREEN " + client.field_1755);
        for (int i = 0; i < 5; i++) { SybevexLaunch.tick(client); SybevexLaunch.render(client, 0, 0); }
        System.out.println("SCREEN " + client.field_1755);
        client.field_1755.standInButtons().forEach(b -> System.out.println("BTN " + b.method_25369().getString() + " " + b.method_46426() + "," + b.method_46427()));
    }
}
