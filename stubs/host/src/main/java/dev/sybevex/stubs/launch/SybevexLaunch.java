// Stand-in for the host (the Fabric loader's start of a client): plays the loader's part and no
// more. The loader stand-in reads fabric.mod.json from the mod jar on the class path; this makes
// the `main` and `client` entrypoints and calls them, fires CLIENT_STARTED, opens the title screen,
// runs client ticks and renders frames at 20 a second through the stand-in DrawContext, and ends with
// CLIENT_STOPPING. Mixin injections are not applied; the game and mod run in DuckClassLoader, which
// adds the interfaces, fields and methods the mod's mixins give their targets.
// Arguments: [game folder (default target/sybevex-game)] [frames (default 20)] [address of a server to
// join, or - for none] [input lines, one every fifth frame from halfway through the frames].
// `--username <name>` before them names the session (as the game's launcher argument; else the system
// property minecraft.username, else Player) with the game's offline id. A join gives the client the
// server entry, a connection, a client world with the local player in it, and fires the play
// connection and client command registration events; stopping leaves the world. Only a join to a
// loopback address has a game server behind it (the launcher's --server below, whose other players
// join the client's world as remote players), any other has none. An input line is what a user types
// or presses:
//   @key <translation key>  presses the key bound to that key binding (@key key.sybevex.emote_wheel);
//   @key <GLFW key code>    presses that key (@key 256 is Escape, handled by the open screen);
//                           with a screen open the screen's key handler gets the key, else the key
//                           bindings bound to it count a press; it is let go after that frame's tick;
//   @move <x>,<y>,<z> [<yaw>,<pitch>]  puts the local player there, and turns it to that yaw and pitch
//                           (degrees), as walking and the mouse do in the game;
//   @type <text>            types the text into the open screen;
//   @click <x>,<y> [right]  clicks the left (or right) mouse button there (GUI coordinates of the window);
//   @click <label>          clicks the middle of the open screen's first widget whose text starts with
//                           label, in the widget's own coordinates (it takes the focus);
//                           a trailing shift or ctrl (or both: ctrl shift) holds those keys (left Shift,
//                           left Control) down for the click: pressed before it, let go after the tick;
//   @drop <path> [<path> ...]
//                           drops the files (paths separated by spaces) on the window: the open screen gets them;
//   @wait <frames>          waits that many frames before the next line;
//   anything else           goes to chat, echoed with the session's name: a line starting with / runs a
//                           client command, and a command error is printed as chat shows it.
// Frames after a click render with the pointer where it clicked. The game's stop request (Quit) ends
// the loop after the current frame.
// With the Flashback stand-in (stubs/flashback) on the class path, -Dflashback.record=<name> records the
// run and saves it as <game folder>/flashback/replays/<name>.zip, and -Dflashback.replay=<name> plays
// that replay during the frames.
// With the argument --server it is a Fabric dedicated server instead: --server [game folder (default
// target/sybevex-server)] [port (default 25565)] [ticks (default: until the process is stopped)].
package dev.sybevex.stubs.launch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1041;
import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/**
 * Runs the mod in place of the game. As a client, each frame runs one tick and one render of the
 * open screen at a fixed 50 ms pace, driven by input lines rather than real devices. With
 * --server, it runs a dedicated server that ticks its tasks and the overworld.
 */
public final class SybevexLaunch {
    /** The client commands registered on the last join. */
    private static CommandDispatcher<FabricClientCommandSource> commands;

    private SybevexLaunch() {
    }

    public static void main(String[] args) throws Exception {
        if (!(SybevexLaunch.class.getClassLoader() instanceof DuckClassLoader)) {
            inDuckLoader(SybevexLaunch.class.getName(), "main", (Object) args);
            return;
        }
        if (args.length > 0 && args[0].equals("--server")) {
            serve(args);
            return;
        }
        if (args.length > 1 && args[0].equals("--username")) {
            System.setProperty("minecraft.username", args[1]);
            args = java.util.Arrays.copyOfRange(args, 2, args.length);
        }
        Path gameDir = Path.of(args.length > 0 ? args[0] : "target/sybevex-game");
        int frames = args.length > 1 ? Integer.parseInt(args[1]) : 20;
        class_310 client = start(gameDir);
        if (args.length > 2 && !args[2].equals("-")) {
            join(client, args[2]);
        }
        flashback(client, true);
        int frame = 0;
        int resume = 0;
        for (int line = 3; frame < frames && client.standInRunning(); frame++) {
            // A user's pace: one line every fifth frame (a quarter of a second).
            if (frame >= frames / 2 && (frame - frames / 2) % 5 == 0 && frame >= resume && line < args.length) {
                String next = args[line++];
                if (next.startsWith("@wait ")) {
                    resume = frame + Integer.parseInt(next.substring(6).strip());
                } else {
                    input(client, next);
                }
            }
            tick(client);
            render(client, (int) pointerX, (int) pointerY);
            releaseKeys(client);
            // The game's pace: 20 ticks a second.
            Thread.sleep(50);
        }
        flashback(client, false);
        stop(client);
        System.out.println("Sybevex ran " + frame + " ticks and frames in " + gameDir.toAbsolutePath());
    }

    /**
     * Calls the static method of the named class, loaded with the game and mod by a new DuckClassLoader
     * over the thread's context class path; the methods of this class run there through main or this.
     */
    public static Object inDuckLoader(String className, String method, Object... args) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        ClassLoader loader = new DuckClassLoader(context);
        thread.setContextClassLoader(loader);
        try {
            for (java.lang.reflect.Method each : Class.forName(className, true, loader).getDeclaredMethods()) {
                if (each.getName().equals(method) && each.getParameterCount() == args.length) {
                    each.setAccessible(true);
                    return each.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(className + "." + method);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    /** Calls both entrypoints, fires CLIENT_STARTED and opens the title screen. */
    public static class_310 start(Path gameDir) throws IOException {
        Files.createDirectories(gameDir);
        System.setProperty("fabric.gameDir", gameDir.toAbsolutePath().toString());
        FabricLoader loader = FabricLoader.getInstance();
        ModContainer mod = loader.getModContainer("sybevex")
                .orElseThrow(() -> new IllegalStateException("no fabric.mod.json with id sybevex on the class path"));
        System.out.println("Sybevex " + mod.getMetadata().getVersion().getFriendlyString() + " from " + mod.getRootPaths());
        class_310 client = class_310.method_1551();
        client.method_22683().standInHandle(openWindow());
        for (ModInitializer entrypoint : loader.getEntrypoints("main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.method_1507(new class_442());
        return client;
    }

    /**
     * The game's window: hidden, on GLFW's null platform with an EGL context made current on this
     * thread, so the mod's own GL calls have a context. Returns 0 where the machine has none.
     */
    private static long openWindow() {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) {
            return 0;
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_CREATION_API, GLFW.GLFW_EGL_CONTEXT_API);
        class_1041 window = class_310.method_1551().method_22683();
        long handle = GLFW.glfwCreateWindow(window.method_4480(), window.method_4507(), "Sybevex", 0, 0);
        if (handle != 0) {
            GLFW.glfwMakeContextCurrent(handle);
            GL.createCapabilities();
        }
        return handle;
    }

    /** Connects to the server at this address with an entry of the server list. */
    public static void join(class_310 client, String address) throws IOException {
        class_642 entry = new class_642(address, address, null);
        // As the server list shows it after its ping: the game server's default MOTD.
        entry.field_3757 = class_2561.method_43470("A Minecraft Server");
        join(client, entry, address);
    }

    /** Connects to the server at this address with this entry: no screen, a world and player, the play connection events and the client commands. */
    public static void join(class_310 client, class_642 entry, String address) throws IOException {
        client.method_1507(null);
        client.standInJoin(entry, connect(client, address));
        // The server's command tree arrives after the join.
        commands = new CommandDispatcher<>();
        // The registry access argument is null here, where Fabric API passes the game's command
        // registry access.
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
        client.standInConnection.standInReceive(client);
    }

    /**
     * The connection for a join: to the game server at a loopback address (port 25565 unless the
     * address gives one), which is told the client's profile and channels and answers with its own
     * channels; any other address has no game server behind it.
     */
    private static class_2535 connect(class_310 client, String address) throws IOException {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 || address.endsWith("]") ? address : address.substring(0, colon);
        if (!List.of("127.0.0.1", "localhost", "[::1]").contains(host)) {
            return new class_2535((Object) null);
        }
        int port = host.equals(address) ? 25565 : Integer.parseInt(address.substring(colon + 1));
        class_2535 connection = new class_2535(new Socket(InetAddress.getLoopbackAddress(), port));
        GameProfile profile = client.method_53462();
        class_2540 hello = class_2535.standInFrame(class_2535.STAND_IN_HELLO);
        hello.method_10797(profile.getId()).method_10788(profile.getName(), 16);
        class_2535.standInWriteChannels(hello, ClientPlayNetworking.standInChannels());
        connection.standInSend(hello);
        class_2540 welcome = connection.standInRead();
        if (welcome == null || welcome.method_10816() != class_2535.STAND_IN_WELCOME) {
            throw new IOException("The server at " + address + " did not let the client join");
        }
        connection.standInReadChannels(welcome);
        return connection;
    }

    /**
     * The launcher as a Fabric dedicated server: the `main` entrypoints, SERVER_STARTING, listening
     * on the loopback port, SERVER_STARTED, then 20 ticks a second (the tasks handed to the server,
     * then the overworld's entities) until the ticks are done or the process is stopped, and SERVER_STOPPED after the players are
     * disconnected.
     */
    private static void serve(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 1 ? args[1] : "target/sybevex-server");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 25565;
        long ticks = args.length > 3 ? Long.parseLong(args[3]) : Long.MAX_VALUE;
        Files.createDirectories(gameDir);
        System.setProperty("fabric.side", "server");
        System.setProperty("fabric.gameDir", gameDir.toAbsolutePath().toString());
        for (ModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        System.out.println("Sybevex server listening on 127.0.0.1:" + server.standInListen(port));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        Thread serverThread = Thread.currentThread();
        AtomicBoolean running = new AtomicBoolean(true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            running.set(false);
            try {
                serverThread.join(5000);
            } catch (InterruptedException ignored) {
                // Exits without waiting further.
            }
        }));
        long tick = 0;
        for (; tick < ticks && running.get(); tick++) {
            server.standInRunTasks();
            server.method_30002().standInTick();
            // This is a fixed sleep, with no allowance for the time the tick took, unlike the game
            // server, which paces its ticks by elapsed time.
            Thread.sleep(50);
        }
        server.standInStop();
        // SERVER_STOPPING is never fired here. The game server fires it before shutting down and
        // SERVER_STOPPED after.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        System.out.println("Sybevex server ran " + tick + " ticks in " + gameDir.toAbsolutePath());
    }

    /**
     * A line typed into chat: one starting with / runs as a client command, with its messages printed;
     * a command's syntax error is printed as chat shows it and the run goes on.
     */
    public static void chat(class_310 client, String line) {
        System.out.println("<" + client.method_1548().method_1676() + "> " + line);
        if (commands != null && line.startsWith("/")) {
            try {
                commands.execute(line.substring(1), new FabricClientCommandSource() {
                    @Override public void sendFeedback(class_2561 message) { System.out.println("[Chat] " + message.getString()); }
                    @Override public void sendError(class_2561 message) { System.out.println("[Chat] " + message.getString()); }
                    @Override public class_310 getClient() { return client; }
                    @Override public class_746 getPlayer() { return client.field_1724; }
                    @Override public class_638 getWorld() { return client.field_1687; }
                });
            } catch (CommandSyntaxException e) {
                // An unknown command also ends up here as an error. With Fabric API in the game, a
                // command the client dispatcher does not know goes on to the server.
                System.out.println("[Chat] " + e.getMessage());
            }
        }
    }

    /** Keys pressed by input lines, let go after the tick. */
    private static final java.util.List<Integer> heldKeys = new java.util.ArrayList<>();

    /** Whether an input line holds the key down (the host's key state of the window). */
    public static boolean keyDown(int key) {
        return heldKeys.contains(key);
    }

    /** Where the pointer is: where the last click was. */
    private static double pointerX;
    private static double pointerY;

    /** One input line (see the top of this file). */
    public static void input(class_310 client, String line) {
        class_437 screen = client.field_1755;
        if (line.startsWith("@key ")) {
            String key = line.substring(5).strip();
            int code = key.matches("-?\\d+") ? Integer.parseInt(key) : class_304.standInBoundKey(key);
            if (code == -1) {
                System.out.println("No key bound to " + key);
            }
            pressKey(client, code);
        } else if (line.startsWith("@move ")) {
            String[] to = line.substring(6).strip().split("[,\\s]+");
            if (client.field_1724 == null) {
                System.out.println("No player to move");
                return;
            }
            client.field_1724.method_5814(Double.parseDouble(to[0]), Double.parseDouble(to[1]), Double.parseDouble(to[2]));
            if (to.length > 4) {
                client.field_1724.method_36456(Float.parseFloat(to[3]));
                client.field_1724.method_36457(Float.parseFloat(to[4]));
            }
        } else if (line.startsWith("@type ")) {
            for (char typed : line.substring(6).toCharArray()) {
                if (screen != null) {
                    screen.method_25400(typed, 0);
                }
            }
        } else if (line.startsWith("@click ")) {
            String target = line.substring(7).strip();
            int button = 0;
            // Trailing words: right for the right button; shift and ctrl are held down for the click.
            while (target.matches(".+ (right|shift|ctrl)")) {
                String word = target.substring(target.lastIndexOf(' ') + 1);
                target = target.substring(0, target.lastIndexOf(' '));
                if (word.equals("right")) {
                    button = 1;
                } else {
                    pressKey(client, word.equals("shift") ? GLFW.GLFW_KEY_LEFT_SHIFT : GLFW.GLFW_KEY_LEFT_CONTROL);
                }
            }
            String label = target;
            double x, y;
            if (target.matches("[\\d.]+,[\\d.]+")) {
                x = Double.parseDouble(target.substring(0, target.indexOf(',')));
                y = Double.parseDouble(target.substring(target.indexOf(',') + 1));
            } else {
                class_339 widget = screen == null ? null : screen.standInButtons().stream()
                        .filter(each -> each.field_22764 && each.method_25369().getString().startsWith(label)).findFirst().orElse(null);
                if (widget == null) {
                    System.out.println("No widget " + target + " on " + (screen == null ? "no screen" : screen.getClass().getName()));
                    return;
                }
                // The widget's own coordinates: a screen may draw its widgets on a scaled canvas.
                screen.method_25395(widget);
                x = widget.method_46426() + widget.method_25368() / 2.0;
                y = widget.method_46427() + widget.method_25364() / 2.0;
                pointerX = x;
                pointerY = y;
                // The widget gets the press and release directly. The screen's own mouse handlers
                // and the ScreenMouseEvents hooks that the game's mouse handler runs are bypassed.
                widget.method_25402(x, y, 0);
                widget.method_25406(x, y, 0);
                return;
            }
            pointerX = x;
            pointerY = y;
            // As the game's mouse handler does with Fabric API: the screen's allow hooks may take the click.
            if (screen != null && ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, x, y, button)) {
                screen.method_25402(x, y, button);
            }
            if (screen != null && ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, x, y, button)) {
                screen.method_25406(x, y, button);
            }
        } else if (line.startsWith("@drop ")) {
            // As the window's drop callback does: the open screen gets the dropped files.
            if (screen != null) {
                screen.method_29638(java.util.Arrays.stream(line.substring(6).strip().split("\\s+")).map(Path::of).toList());
            }
        } else {
            chat(client, line);
        }
    }

    /**
     * A key goes down: the open screen's key handler gets it, or with no screen open Escape opens the
     * pause screen in a world and the key bindings bound to any other key count a press and are held
     * until releaseKeys.
     */
    public static void pressKey(class_310 client, int key) {
        if (key == -1) {
            return;
        }
        heldKeys.add(key);
        class_437 screen = client.field_1755;
        if (screen != null) {
            // As the game's keyboard handler does with Fabric API: allow, before, the screen, after.
            if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, key, 0, 0)) {
                ScreenKeyboardEvents.beforeKeyPress(screen).invoker().beforeKeyPress(screen, key, 0, 0);
                // Scan code and modifiers are always 0 here. A Shift or Control held by a click
                // line therefore never shows in the modifiers, as GLFW would report it in the
                // game.
                screen.method_25404(key, 0, 0);
                ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, key, 0, 0);
            }
        } else if (key == GLFW.GLFW_KEY_ESCAPE && client.field_1687 != null) {
            // As the game's keyboard does: Escape in a world opens the pause screen.
            client.method_20539(false);
        } else {
            class_304.method_1416(class_3675.method_15985(key, 0), true);
            class_304.method_1420(class_3675.method_15985(key, 0));
        }
    }

    /** The keys pressed since the last call go up: the open screen hears it, and their key bindings are let go. */
    public static void releaseKeys(class_310 client) {
        for (int key : heldKeys) {
            if (client.field_1755 != null) {
                // The release reaches the screen without Fabric API's allow, before and after key
                // release events, which the game's keyboard handler fires.
                client.field_1755.method_16803(key, 0, 0);
            }
            class_304.method_1416(class_3675.method_15985(key, 0), false);
        }
        heldKeys.clear();
    }

    /** One client tick: the tasks other threads handed to the client, then the tick events around the open screen's and the joined world's tick. */
    public static void tick(class_310 client) {
        client.standInRunTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        class_437 screen = client.field_1755;
        if (screen != null) {
            ScreenEvents.beforeTick(screen).invoker().beforeTick(screen);
            screen.method_25393();
            ScreenEvents.afterTick(screen).invoker().afterTick(screen);
        }
        // As the game does after each tick of a joined world.
        if (client.field_1687 != null) {
            // Only END_WORLD_TICK fires, and the world itself never ticks. The game also fires
            // START_WORLD_TICK before ticking its world.
            ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(client.field_1687);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** One frame of the open screen, with the mouse at (mouseX, mouseY). */
    public static void render(class_310 client, int mouseX, int mouseY) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            return;
        }
        class_332 context = new class_332();
        ScreenEvents.beforeRender(screen).invoker().beforeRender(screen, context, mouseX, mouseY, 0.0F);
        // The delta is fixed at 0 in every frame, where the game passes the tick time that has
        // elapsed.
        screen.method_47413(context, mouseX, mouseY, 0.0F);
        ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, mouseX, mouseY, 0.0F);
    }

    /**
     * The Flashback buttons, by the system properties flashback.record and flashback.replay (a replay
     * name): at the start (start true) a recording starts or the replay opens; at the end the
     * recording is finished and saved under that name.
     */
    public static void flashback(class_310 client, boolean start) throws Exception {
        String record = System.getProperty("flashback.record");
        String replay = System.getProperty("flashback.replay");
        if (record == null && replay == null) {
            return;
        }
        Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
        if (start && record != null) {
            flashback.getMethod("startRecordingReplay").invoke(null);
        } else if (start) {
            Path file = FabricLoader.getInstance().getGameDir().resolve("flashback/replays").resolve(replay + ".zip");
            flashback.getMethod("openReplay", Path.class).invoke(null, file);
            System.out.println("Flashback replay " + file);
        } else if (record != null) {
            Object folder = flashback.getMethod("finishRecordingReplay").invoke(null);
            Class<?> screen = Class.forName("com.moulberry.flashback.screen.SaveReplayScreen");
            screen.getMethod("saveReplay").invoke(screen.getConstructor(Path.class, String.class).newInstance(folder, record));
            System.out.println("Flashback recording " + folder + " saved as " + record);
        }
    }

    public static void stop(class_310 client) {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        if (client.field_1687 != null) {
            client.method_18096(null, false);
        }
        long handle = client.method_22683().method_4490();
        if (handle != 0) {
            GLFW.glfwDestroyWindow(handle);
            client.method_22683().standInHandle(0);
        }
    }
}
