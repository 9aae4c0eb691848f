/*
 * Starts the launcher as a game server and two client processes of the development build, each
 * writing its own log, then waits for lines in those logs that show one client saw what the other
 * did. Each test calls server first, then launch for each client, and awaitLine polls their logs.
 * This class is also the clients' main class, so main, client and sync run inside the child
 * processes and pick their actions from the role argument. The processes list, filled by launch,
 * is the state shared with stop, which ends every process after each test.
 */
package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.editor.core.BbModelEmoteConverter;
import dev.sybevex.editor.core.EditorTestFiles;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.minecraft.DevelopmentGame;
import dev.sybevex.editor.minecraft.LocalEquippedCosmeticRuntime;
import dev.sybevex.editor.minecraft.LocalPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.RecordedPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;
import dev.sybevex.editor.minecraft.ServerEmoteSyncRuntime;
import dev.sybevex.editor.minecraft.ServerVerifiedEmoteRuntime;
import dev.sybevex.editor.minecraft.SybevexDevMode;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.stubs.core.CoreServer;
import dev.sybevex.stubs.launch.SybevexLaunch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_745;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's game server with two clients of a development build, each its own process (the
 * relay is switched on by the environment): one client's cosmetic reaches the other, who holds
 * the first as a remote player in its world; one client's emote is synced by the other from the
 * emote wheel.
 */
class SybevexGameServerTest {
    /**
     * The hat's id is both the package file name the web-service test serves and the item the
     * equip role asks the wardrobe for.
     */
    private static final String HAT = "hat000000001";
    /**
     * The wave's id names the package file, the assignment both emote roles wait for, and the text
     * of the sync slot and of the expected log lines.
     */
    private static final String WAVE = "wave00000001";

    @TempDir
    Path directory;

    /**
     * Holds every process launch starts, the server included, so that stop can end them whether
     * the test passed or failed.
     */
    private final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stop() throws InterruptedException {
        // Each process gets up to 10 seconds to exit after destroy; the wait's result is not
        // checked, so a process that lingers does not fail the test.
        for (Process process : processes) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void relayCarriesALocallyEquippedPackageToTheOtherClient() throws Exception {
        Path alice = directory.resolve("alice");
        // Only Alice's game folder gets the package, under the developer cosmetics folder that the
        // local role scans; Bob's folder starts empty.
        Files.write(Files.createDirectories(alice.resolve("sybevex/dev/cosmetics")).resolve("hat.sybevex"),
                EditorTestFiles.cosmeticPackage());
        // The same environment map goes to the server and to both clients, so every process sees
        // the relay switched on.
        Map<String, String> relay = Map.of("SYBEVEX_TEST_RELAY", "1");
        String address = "127.0.0.1:" + server(relay);
        launch("alice", relay, List.of(), "local", alice.toString(), address, "Alice");
        // Bob is given Alice's name as the fifth client argument, from which client derives her
        // player id to look for.
        Path bob = launch("bob", relay, List.of(), "watch", directory.resolve("bob").toString(), address, "Bob", "Alice");
        awaitLine(bob, Pattern.compile("Bob holds Alice as a remote player wearing her loadout"));
    }

    @Test
    void webServiceRoomCarriesEquipmentToTheOtherClientOnTheSameServer() throws Exception {
        Path packages = Files.createDirectories(directory.resolve("packages/head"));
        Files.write(packages.resolve(HAT + ".sybevex"), EditorTestFiles.cosmeticPackage());
        // Port 0 lets the stub pick a free port, and it serves the packages folder holding the hat
        // under head; the stub is closed when the try block ends.
        try (CoreServer core = CoreServer.start(0, directory.resolve("packages"), null)) {
            List<String> options = List.of("-Dsybevex.coreUrl=http://127.0.0.1:" + core.port());
            String address = "127.0.0.1:" + server(Map.of());
            launch("alice", Map.of(), options, "equip", directory.resolve("alice").toString(), address, "Alice");
            // Bob joins as a friend's Join Server does, through the game's connect screen.
            Path bob = launch("bob", Map.of(), options, "connect", directory.resolve("bob").toString(), address, "Bob", "Alice");
            awaitLine(bob, Pattern.compile("Bob holds Alice as a remote player wearing her loadout"));
        }
    }

    @Test
    void emoteWheelSyncsTheEmoteOfThePlayerInFrontAtItsPoint() throws Exception {
        Map<String, Object> draft = EditorTestFiles.emoteDraft();
        // A looping wave, so that it still plays when the other player syncs.
        ((Map<String, Object>) ((List<?>) draft.get("animations")).getFirst()).put("loop", "loop");
        // The edited draft is written as a .bbmodel file, converted into a package, and copied
        // into the stub's emote folder under the wave's id.
        Path emote = new BbModelEmoteConverter().convertToDirectory(EditorTestFiles.write(directory.resolve("Wave.bbmodel"), draft),
                Files.createDirectories(directory.resolve("converted"))).packageFile();
        Files.copy(emote, Files.createDirectories(directory.resolve("packages/emote")).resolve(WAVE + ".sybevex"));
        try (CoreServer core = CoreServer.start(0, directory.resolve("packages"), null)) {
            List<String> options = List.of("-Dsybevex.coreUrl=http://127.0.0.1:" + core.port());
            String address = "127.0.0.1:" + server(Map.of());
            // Alice plays the wave and waits for Bob's playback, while Bob waits for hers and then
            // syncs; both use the same server and stub.
            Path alice = launch("alice", Map.of(), options, "emote", directory.resolve("alice").toString(), address, "Alice", "Bob");
            Path bob = launch("bob", Map.of(), options, "sync", directory.resolve("bob").toString(), address, "Bob", "Alice");
            // These three lines arrive in this order in Bob's log: the sync slot's label printed
            // by sync, the action-bar line, then the measured point.
            awaitLine(bob, Pattern.compile("Sync " + WAVE + " with Alice"));
            awaitLine(bob, Pattern.compile("\\[Actionbar\\] Synced " + WAVE + " with Alice"));
            // Bob joins at Alice's point as his world ticked it: 20 ticks after he first saw it, one tick more for the key.
            Matcher point = awaitLine(bob, Pattern.compile("Bob synced (\\d+) ms after the first sight"));
            // sync measures how far Alice's playback advanced between Bob first seeing it and
            // pressing the slot: 20 ticks of 50 ms plus the key's tick make 21 × 50 = 1050 ms, so
            // readings from 950 to 1150 ms pass.
            assertTrue(Math.abs(Long.parseLong(point.group(1)) - 21 * 50) <= 100, point.group());
            awaitLine(alice, Pattern.compile("Alice holds Bob's playback"));
        }
    }

    /** Starts the launcher as a game server on a free port and returns the port. */
    private int server(Map<String, String> environment) throws Exception {
        // With no role the launcher's own main runs; the final argument 0 lets it take a free
        // port, which it then prints.
        Path log = launch("server", environment, List.of(), null, "--server", directory.resolve("server").toString(), "0");
        // The first listening line of the server log carries the real port, which the group
        // captures.
        Matcher listening = awaitLine(log, Pattern.compile("listening on 127\\.0\\.0\\.1:(\\d+)"));
        return Integer.parseInt(listening.group(1));
    }

    /**
     * Starts a process of the development build: the launcher for the server, or one of this
     * class's client roles. Returns its log.
     */
    private Path launch(String name, Map<String, String> environment, List<String> options, String role, String... args)
            throws IOException {
        // Each process gets its own home folder named after it, so the server's and the clients'
        // home data stay apart.
        List<String> arguments = new ArrayList<>(List.of("-Duser.home=" + directory.resolve(name + "-home"),
                "-Dfabric.development=true"));
        arguments.addAll(options);
        // A client runs this class's main with the role as its first argument, followed by game
        // folder, address and names; the server runs the launcher directly with args alone.
        arguments.add(role == null ? SybevexLaunch.class.getName() : getClass().getName());
        if (role != null) {
            arguments.add(role);
        }
        arguments.addAll(List.of(args));
        Path log = directory.resolve(name + ".log");
        // Standard error is merged into the log file, so awaitLine and its failure message see
        // everything the process wrote.
        ProcessBuilder builder = DevelopmentGame.process(directory, arguments.toArray(String[]::new))
                .redirectErrorStream(true).redirectOutput(log.toFile());
        // These entries are added on top of the inherited environment, which is how the relay
        // variable reaches a process.
        builder.environment().putAll(environment);
        processes.add(builder.start());
        return log;
    }

    /** Waits up to two minutes for a line of the log that the pattern finds. */
    private Matcher awaitLine(Path log, Pattern pattern) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        // The whole log is re-read from its start on every 200 ms poll, so the earliest matching
        // line wins even if it was written before the call.
        while (System.nanoTime() < deadline) {
            if (Files.exists(log)) {
                for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        return matcher;
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no line matching " + pattern + " in " + log + ":\n" + Files.readString(log));
    }

    /** A client process: role, game folder, server address, player name, the other player's name. */
    public static void main(String[] args) throws Exception {
        // args[3] is the player name, set as a property before the loader starts the game.
        System.setProperty("minecraft.username", args[3]);
        // The (Object) cast passes the whole array as a single argument instead of spreading it
        // over the varargs.
        SybevexLaunch.inDuckLoader(SybevexGameServerTest.class.getName(), "client", (Object) args);
        // Exiting ends the process after client returns, even if game threads are still running.
        System.exit(0);
    }

    /**
     * Joins the server ("connect" through the game's connect screen with a private server's entry,
     * as the mod's Join Server does); "local" then equips the first package of the game folder's
     * developer cosmetics, "equip" the web service's hat once signed in, and "watch" and "connect"
     * tick until the other player is a remote player of its world with a loadout; "emote" plays the
     * wave once it owns it and ticks until it holds the other player's playback, and "sync" syncs the
     * other player's wave from the emote wheel. A new account accepts the agreement.
     */
    private static void client(String[] args) throws Exception {
        Path game = Path.of(args[1]);
        class_310 client = SybevexLaunch.start(game);
        // Only the connect role goes through the connect screen with a private server's entry;
        // every other role joins the address directly.
        if (args[0].equals("connect")) {
            class_412.method_36877(new class_442(), client, class_639.method_2950(args[2]),
                    new class_642("Private server", args[2], class_642.class_8678.field_45611), false, null);
        } else {
            SybevexLaunch.join(client, args[2]);
        }
        if (args[0].equals("local")) {
            SybevexDevMode.openUiEditor(client);
            // The first package the catalogue finds in the game folder is equipped; getFirst
            // throws on an empty list, so the folder must hold at least one package.
            LocalEquippedCosmeticRuntime.equip(new LocalCosmeticCatalogue().scanPackages(game).getFirst());
        }
        // The other player's id is the name-based UUID of "OfflinePlayer:" plus the name. It is
        // null when no other name is given, as for Alice in the cosmetic tests, whose roles never
        // use it and tick all 2400 ticks.
        UUID other = args.length > 4 ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[4]).getBytes(StandardCharsets.UTF_8)) : null;
        boolean accepted = false;
        boolean equipped = false;
        boolean played = false;
        // 2400 ticks with a 50 ms sleep each last at least two minutes, matching awaitLine's
        // limit; roles that wait for something break out once it holds.
        for (int tick = 0; tick < 2400; tick++) {
            SybevexLaunch.tick(client);
            // A new account accepts the agreement, as its screen's Join button does.
            if (!accepted && SybevexClientAuthentication.snapshot().state()
                    == SybevexAuthenticationStateMachine.State.AGREEMENT_REQUIRED) {
                accepted = true;
                SybevexClientAuthentication.acceptAgreement(false);
            }
            if (args[0].equals("equip") && !equipped && SybevexClientAuthentication.snapshot().state()
                    == SybevexAuthenticationStateMachine.State.AUTHENTICATED) {
                equipped = true;
                // The hat is equipped only after the wardrobe refresh completes; the future is not
                // awaited, so ticking goes on meanwhile.
                SybevexWardrobeRuntime.refresh().thenCompose(snapshot -> SybevexWardrobeRuntime.equip(HAT));
            }
            // Alice plays the wave once, on the first tick an assignment for it is present.
            if (args[0].equals("emote") && !played && ServerVerifiedEmoteRuntime.assignment(WAVE).isPresent()) {
                played = true;
                SybevexWardrobeTestFunctions.emote(WAVE);
            }
            // Alice's loop ends only when Bob's recorded playback plays in her world, that is,
            // after his sync.
            if (args[0].equals("emote") && RecordedPlayerEmoteRuntime.isPlaying(other)) {
                System.out.println("Alice holds Bob's playback");
                break;
            }
            // Bob needs both Alice's playback in his world and his own assignment of the wave
            // before the wheel can offer the sync slot.
            if (args[0].equals("sync") && RecordedPlayerEmoteRuntime.isPlaying(other)
                    && ServerVerifiedEmoteRuntime.assignment(WAVE).isPresent()) {
                sync(client, other);
                break;
            }
            // The success line needs both the other's loadout and a class_745 entity with the
            // other's id in the world's player list.
            if ((args[0].equals("watch") || args[0].equals("connect")) && RemotePlayerCosmeticRuntime.hasLoadout(other)
                    && client.field_1687.method_18456().stream().anyMatch(player -> player instanceof class_745
                    && player.method_5667().equals(other))) {
                System.out.println(args[3] + " holds " + args[4] + " as a remote player wearing her loadout");
                break;
            }
            Thread.sleep(50);
        }
        // The client is stopped whether the loop broke on success or ran out of ticks.
        SybevexLaunch.stop(client);
    }

    /**
     * Bob, at Alice's feet, sees her wave out of reach behind him and beyond 8 blocks; three blocks in
     * front of her and facing her, 20 ticks on, R shows the wheel's sync slot and 8 syncs.
     */
    private static void sync(class_310 client, UUID alice) throws Exception {
        // The playback's age at Bob's first sight is the zero from which the synced point is
        // measured.
        long seen = age(alice);
        // The accepted agreement leaves the pause screen open over the world: back to the game.
        client.method_1507(null);
        // The first position leaves Alice behind Bob and the second puts him beyond 8 blocks;
        // findTarget must find nothing at either.
        for (String line : List.of("@move 0,0,3 0,0", "@move 0,0,10 180,0")) {
            SybevexLaunch.input(client, line);
            assertTrue(ServerEmoteSyncRuntime.findTarget(client).isEmpty(), line);
        }
        // Three blocks in front of Alice and facing her, Bob waits 20 ticks, which with the key's
        // tick make the 21 ticks the test expects.
        SybevexLaunch.input(client, "@move 0,0,3 180,0");
        for (int tick = 0; tick < 20; tick++) {
            SybevexLaunch.tick(client);
            Thread.sleep(50);
        }
        SybevexLaunch.input(client, "@key key.sybevex.emote_wheel");
        SybevexLaunch.tick(client);
        // Keys are released after one tick so the wheel key is not still held when the slot key is
        // pressed.
        SybevexLaunch.releaseKeys(client);
        // The eighth slot names the emote and the player.
        System.out.println(client.field_1755.standInButtons().stream().map(class_339::method_25369)
                .map(text -> text.getString()).filter(text -> text.startsWith("Sync ")).findFirst().orElseThrow());
        // Taken after the wheel opens and before the slot key, so it spans the 20 waiting ticks
        // and the key's tick.
        long point = age(alice) - seen;
        SybevexLaunch.input(client, "@key 56");
        // Picking the slot must start Bob's own playback at once.
        assertTrue(LocalPlayerEmoteRuntime.isPlaying());
        System.out.println("Bob synced " + point + " ms after the first sight");
        // About five more seconds of ticks keep Bob in the world, so Alice's client can receive
        // his playback before this client stops.
        for (int tick = 0; tick < 100; tick++) {
            SybevexLaunch.tick(client);
            Thread.sleep(50);
        }
    }

    /** How long the player's playback has played in this client's world. */
    private static long age(UUID player) {
        // Throws if this client holds no playback of that player, which sync avoids because it is
        // only called once one is playing.
        return RecordedPlayerEmoteRuntime.activeRecordingPlaybacks().stream().filter(each -> each.playerId().equals(player))
                .findFirst().orElseThrow().playbackAgeMillis();
    }
}
