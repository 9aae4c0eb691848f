/*
 * Tests DiscordIpcClient against a socket path in a temporary directory. One test checks that a
 * published presence payload reaches the listener started by DiscordIpcStandIn and that the status
 * becomes "Published". The other checks that bad input sets a status without any listening socket.
 */
package dev.sybevex.editor.core;

import dev.sybevex.stubs.discord.DiscordIpcStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DiscordIpcClientTest {
    private static final String APPLICATION = "123456789012345678";

    @TempDir
    Path directory;

    @Test
    void publishesPresenceOverTheLocalSocket() throws Exception {
        Path socket = directory.resolve("discord-ipc-0");
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // received::add hands each payload the listener gets to the queue, so this thread can wait
        // for it.
        try (DiscordIpcStandIn discord = DiscordIpcStandIn.start(socket, received::add);
             DiscordIpcClient client = new DiscordIpcClient(
                     new DiscordIpcTransport.NativeConnector(false, List.of(socket)), System::nanoTime)) {
            client.publish(APPLICATION, "{\"details\":\"Using Sybevex\"}",
                    System.nanoTime() + TimeUnit.SECONDS.toNanos(30));

            assertEquals("{\"details\":\"Using Sybevex\"}", received.poll(5, TimeUnit.SECONDS));
            // The status is polled every 10 ms for up to five seconds after the payload arrives,
            // since it may be set only after delivery.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (!"Published".equals(client.status()) && System.nanoTime() < deadline) {
                Thread.sleep(10);
            }
            assertEquals("Published", client.status());
        }
    }

    @Test
    void refusesInvalidPublications() {
        // The path "none" has no listener, and each status below is checked right after publish
        // returns.
        try (DiscordIpcClient client = new DiscordIpcClient(
                new DiscordIpcTransport.NativeConnector(false, List.of(directory.resolve("none"))), System::nanoTime)) {
            long soon = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            // An application id this short is refused.
            client.publish("12345", "{}", soon);
            assertEquals("Invalid configuration", client.status());
            // A payload that is a JSON array rather than an object is refused.
            client.publish(APPLICATION, "[1]", soon);
            assertEquals("Invalid configuration", client.status());
            // A deadline 61 seconds ahead is refused, while the 30-second deadline used elsewhere
            // is accepted.
            client.publish(APPLICATION, "{}", System.nanoTime() + TimeUnit.SECONDS.toNanos(61));
            assertEquals("Invalid configuration", client.status());
            // A null payload switches publishing off instead of counting as invalid.
            client.publish(APPLICATION, null, soon);
            assertEquals("Disabled", client.status());
        }
    }
}
