/*
 * Prepares a server for multi-client testing. A start hook sets two game rules, and a join hook
 * lines all online players up two blocks apart, each standing at the world's height at their
 * column.
 */
package dev.sybevex.editor.fabric;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1928;
import net.minecraft.class_2183;
import net.minecraft.class_2902;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Test-server automation that adjusts game rules on start and places joining
 * players next to each other.
 */
final class SybevexMultiClientTestServer {
    private static boolean initialized;

    private SybevexMultiClientTestServer() {
    }

    /**
     * Synchronized and guarded, so repeated calls register the hooks only once.
     */
    static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Arrangement is run through server.execute after each join. Every join re-places all
        // online players, not just the newcomer.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> arrangePlayers(server)));
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            server.method_30002().method_8450().method_20746(class_1928.field_19403).method_35236(0, server);
            server.method_30002().method_8450().method_20746(class_1928.field_19390).method_20758(false, server);
        });
        initialized = true;
    }

    private static void arrangePlayers(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();
        for (int index = 0; index < players.size(); index++) {
            // Index 0 goes to x=0.5, index 1 to x=2.5 and so on. Every player shares z=0.5, the
            // middle of a block.
            double x = 0.5D + index * 2.0D;
            double z = 0.5D;
            // Height is looked up at the floored block column. For example, x=2.5 reads column 2.
            double y = server.method_30002().method_8624(
                    class_2902.class_2903.field_13203,
                    (int) Math.floor(x),
                    (int) Math.floor(z)
            );
            players.get(index).method_5859(x, y, z);
        }
        // With exactly two players, each is passed to the other's method_14222. Any other count
        // gets no such call.
        if (players.size() == 2) {
            players.get(0).method_14222(class_2183.class_2184.field_9851, players.get(1), class_2183.class_2184.field_9851);
            players.get(1).method_14222(class_2183.class_2184.field_9851, players.get(0), class_2183.class_2184.field_9851);
        }
    }
}
