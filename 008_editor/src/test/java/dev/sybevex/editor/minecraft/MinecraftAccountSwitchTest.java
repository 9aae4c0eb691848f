/*
 * Drives four account scenarios of the development game, each in a child JVM started by play,
 * which runs main. main hands the scenario name to SybevexLaunch.inDuckLoader, and the private
 * static methods switching, recovery, refusedRefresh and skins carry out the steps there. Inside
 * the child, start brings up the sign-in server and a CoreServer on free ports, tees standard
 * output into printed, and points the game at both through system properties. Each step presses
 * buttons and then ticks the client until MinecraftAccounts is idle. browse plays the browser on
 * the sign-in URL, found on the clipboard or in the printed output.
 */
package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.exceptions.AuthenticationException;

import dev.sybevex.editor.core.EditorTestFiles;
import dev.sybevex.editor.minecraft.accounts.MinecraftAccountJoinRecovery;
import dev.sybevex.editor.minecraft.accounts.MinecraftAccountJoinRetry;
import dev.sybevex.editor.minecraft.accounts.MinecraftAccountStore;
import dev.sybevex.editor.minecraft.accounts.MinecraftAccounts;
import dev.sybevex.stubs.core.CoreServer;
import dev.sybevex.stubs.launch.SybevexLaunch;
import dev.sybevex.stubs.minecraft.MinecraftSignInStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_642;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The account switcher of a development game against the Minecraft sign-in stand-in and the local
 * web service. The game runs in its own process whose working folder is the game folder, as the
 * game's is, so the saved accounts go there; the test plays the browser on the printed sign-in URL.
 */
class MinecraftAccountSwitchTest {
    /**
     * Redirects are never followed, so browse can walk each Location itself, sending the cookie on
     * every hop and adding login_hint where needed.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Everything the child prints after start; guarded by its own monitor because game threads
     * write to it while url reads it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Set by start; joinServer and skins read its port, and scenarios call expire on it.
     */
    private static MinecraftSignInStandIn signIn;

    @Test
    void accountsAddedInTheBrowserAreSavedAndSwitchingSignsTheModInAsEach(@TempDir Path directory) throws Exception {
        // The scenario name matches a private static method below, which runs in the child
        // process, not in this one.
        play("switching", directory);
    }

    @Test
    void expiredSessionOfAnUnsavedAccountSignsInAgainAndRetriesTheJoin(@TempDir Path directory) throws Exception {
        play("recovery", directory);
    }

    @Test
    void refusedRefreshKeepsTheSessionAndShowsTheError(@TempDir Path directory) throws Exception {
        play("refusedRefresh", directory);
    }

    @Test
    void skinSelectedInTheWardrobeIsPublishedToTheMinecraftAccountAndItsAccountSkinCardClearsIt(@TempDir Path directory) throws Exception {
        play("skins", directory);
    }

    private static void switching(Path game) throws Exception {
        // After the two adds the client is on the account added last, which awaitModSignIn then
        // checks.
        class_310 client = start(game);
        class_320 alex = add(client, "Alex");
        class_320 steve = add(client, "Steve");
        assertEquals(List.of("Alex", "Steve"), MinecraftAccountStore.local().list().stream().map(entry -> entry.name).toList());
        // The relative config path resolves against the game folder only because play starts the
        // child with that folder as its working directory.
        assertTrue(Files.exists(game.resolve("config/sybevex/minecraft_accounts.json")));
        awaitModSignIn(client, "Steve");

        select(client, "Alex");
        // The current account has the same method_44717 as when it was added, so the switch
        // reached that account.
        assertEquals(alex.method_44717(), client.method_1548().method_44717());
        // The saved refresh token was used, so a new Minecraft token came with the switch.
        assertNotEquals(alex.method_1674(), client.method_1548().method_1674());
        awaitModSignIn(client, "Alex");
        select(client, "Steve");
        assertEquals(steve.method_44717(), client.method_1548().method_44717());
        awaitModSignIn(client, "Steve");
    }

    private static void recovery(Path game) throws Exception {
        class_310 client = start(game);
        class_320 alex = add(client, "Alex");
        // Alex stays signed in to the game but is no longer saved, and the session expires.
        class_437 accounts = accountScreen(client);
        press(accounts, "Remove");
        press(accounts, "Confirm");
        // Waiting for an idle, empty saved list makes sure the account is unsaved before its
        // session expires.
        tick(client, () -> !MinecraftAccounts.busy() && MinecraftAccounts.saved().isEmpty(), "removal");
        signIn.expire("Alex");

        // What the connect and join mixins do: remember the connection, join through the retry
        // with the refresh, and on the disconnect offer the recovery.
        class_437 parent = new class_442();
        // The remembered connection is the target that the recovery retries after signing in
        // again.
        MinecraftAccountJoinRecovery.remember(parent, client, null, new class_642("Play", "play.example.net", null), false, null);
        // A one-element array lets the lambda below record which account the refresh reported
        // missing.
        class_320[] missing = new class_320[1];
        // The join runs on another thread while this thread keeps ticking the client; it is
        // expected to end with AuthenticationException because the session has expired and the
        // account is no longer saved.
        CompletableFuture<Void> join = CompletableFuture.runAsync(() -> assertThrows(AuthenticationException.class,
                () -> MinecraftAccountJoinRetry.join(alex, MinecraftAccountSwitchTest::joinServer,
                        () -> MinecraftAccounts.refreshForJoin(alex, () -> true, () -> missing[0] = alex),
                        refreshed -> client.method_1548() == refreshed)));
        tick(client, join::isDone, "the refused join");
        // join() rethrows on this thread, as a CompletionException, any assertion that failed
        // inside the async join.
        join.join();
        // The refresh called back with this very account, which is what the recovery offer below
        // is built from.
        assertSame(alex, missing[0]);
        MinecraftAccountJoinRecovery.offer(client, missing[0], MinecraftAccountJoinRecovery.capture(client, missing[0]));
        // One tick lets the offered recovery replace the current screen.
        SybevexLaunch.tick(client);
        MinecraftAccountExpiredScreen expired = assertInstanceOf(MinecraftAccountExpiredScreen.class, client.field_1755);

        press(expired, "Add Account");
        // Adding the account again from the expiry screen goes through the same browser sign-in as
        // add.
        assertTrue(browse(client, "Alex").contains("Account linked"));
        // The join is retried without further input once signed in; the wait ends when field_1755
        // becomes a class_412.
        tick(client, () -> client.field_1755 instanceof class_412, "the retried join");
        assertEquals(alex.method_44717(), client.method_1548().method_44717());
        assertEquals(List.of("Alex"), MinecraftAccounts.saved().stream().map(entry -> entry.name).toList());
        // Throws AuthenticationException unless the current token is live, so reaching the end
        // shows that the retried session works.
        joinServer(client.method_1548());
    }

    private static void refusedRefresh(Path game) throws Exception {
        // Starts on the launch's own account, adds a second one, switches back by name, then
        // expires the second so that a click on it must refresh and fail.
        class_310 client = start(game);
        class_320 player = client.method_1548();
        add(client, "Alex");
        select(client, player.method_1676());
        signIn.expire("Alex");

        class_437 accounts = accountScreen(client);
        press(accounts, "Alex");
        tick(client, () -> !MinecraftAccounts.busy(), "the refresh");
        assertEquals("Microsoft/Minecraft login failed. Sign in again or check the application's desktop login settings.",
                MinecraftAccounts.status());
        // The same instance as before the click: a failed refresh leaves the current session
        // untouched.
        assertSame(player, client.method_1548());
        // One render with the error status must complete without throwing.
        SybevexLaunch.render(client, 0, 0);
    }

    /**
     * Alex, with a skin stored on the service and none active, picks it in the wardrobe world's Body section, Skins,
     * then goes back to the account's skin.
     */
    private static void skins(Path game) throws Exception {
        class_310 client = start(game);
        add(client, "Alex");
        awaitModSignIn(client, "Alex");
        // A 64 by 64 PNG is uploaded with the wide model and awaited, so the service holds a
        // stored skin before the wardrobe opens.
        SybevexSkinRuntime.upload(Files.write(game.resolve("skin.png"), EditorTestFiles.png(64, 64)), "wide").get(10, TimeUnit.SECONDS);
        // The agreement overlay of Alex's sign-in (accepted above) opens, and closes with its title screen.
        pause(client, 5);
        // A fresh class_442 gives the scripted Wardrobe click a known screen to start from.
        client.method_1507(new class_442());
        SybevexLaunch.input(client, "@click Wardrobe");
        SybevexStartTest.frames(client, () -> client.field_1755 instanceof WardrobeQuickMenuScreen);
        pause(client, 40);
        // These clicks are positional and depend on the quick menu's layout; each is followed by a
        // pause or a status wait so the target has been drawn.
        SybevexLaunch.input(client, "@click 724,148");
        pause(client, 20);
        SybevexLaunch.input(client, "@click 791,89");
        SybevexStartTest.frames(client, () -> "Skin slots refreshed.".equals(status(client)));
        // The cards are laid out by the next frames.
        pause(client, 10);
        SybevexLaunch.input(client, "@click 535,183");
        // Waits past both the earlier status and the in-progress one, then checks which final
        // status arrived.
        SybevexStartTest.frames(client, () -> !List.of("Skin slots refreshed.", "Syncing skins...").contains(status(client)));
        assertEquals("Skin equipped in Minecraft and synced to Sybevex players.", status(client));
        // The Minecraft profile now wears it (the stand-in lists only an uploaded skin, wide arms as CLASSIC).
        HttpResponse<String> profile = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + signIn.port() + "/minecraft/profile"))
                .header("Authorization", "Bearer " + client.method_1548().method_1674()).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(profile.body().contains("CLASSIC"), profile.body());
        // The Minecraft Skin card (after the current and the previous skin's cards) clears the Sybevex skin on the service.
        SybevexLaunch.input(client, "@click 650,183");
        SybevexStartTest.frames(client, () -> !List.of("Skin equipped in Minecraft and synced to Sybevex players.", "Syncing skins...")
                .contains(status(client)));
        assertEquals("Minecraft account skin equipped.", status(client));
        // A fresh refresh from the service shows no active skin, so the card cleared it on the
        // service, not only on screen.
        assertNull(SybevexSkinRuntime.refresh().get(10, TimeUnit.SECONDS).activeSkinId());
    }

    private static void pause(class_310 client, int frames) throws InterruptedException {
        // Counts down on each check: with 5 the supplier is false for 5 through 1 and true on the
        // sixth check.
        int[] left = {frames};
        SybevexStartTest.frames(client, () -> left[0]-- <= 0);
    }

    private static String status(class_310 client) {
        try {
            // Reads the private status field from whichever screen is current, so it must be a
            // WardrobeQuickMenuScreen; Field.get throws IllegalArgumentException for any other
            // type.
            Field status = WardrobeQuickMenuScreen.class.getDeclaredField("status");
            status.setAccessible(true);
            return String.valueOf(status.get(client.field_1755));
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Starts the stand-ins and the game, with the settings pointing at them. */
    private static class_310 start(Path game) throws Exception {
        // Keeps the real console so output still reaches the log that play captures.
        PrintStream console = System.out;
        // Each byte goes both to the console and to printed, the latter under printed's monitor;
        // autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        // Port 0 lets each server take a free port, read back through port().
        signIn = MinecraftSignInStandIn.start(0, List.of());
        CoreServer core = CoreServer.start(0, Files.createDirectories(game.resolve("packages")), null);
        // These properties point the game's sign-in, services and Core traffic at the two local
        // servers, and are set before SybevexLaunch.start.
        System.setProperty("sybevex.minecraftSignInUrl", "http://127.0.0.1:" + signIn.port());
        System.setProperty("sybevex.minecraftServicesUrl", "http://127.0.0.1:" + signIn.port());
        System.setProperty("sybevex.coreUrl", "http://127.0.0.1:" + core.port());
        return SybevexLaunch.start(game);
    }

    /** Adds the account from the title screen's account overlay, the browser signing in as name. */
    private static class_320 add(class_310 client, String name) throws Exception {
        class_437 accounts = accountScreen(client);
        // Asks the overlay to open the browser, then browse completes the sign-in as name.
        press(accounts, "+ Add Account");
        press(accounts, "Open Browser");
        assertTrue(browse(client, name).contains("Account linked"));
        // A successful add also switches the client to the new account.
        assertEquals("Account switched", MinecraftAccounts.status());
        assertEquals(name, client.method_1548().method_1676());
        return client.method_1548();
    }

    private static void select(class_310 client, String name) throws Exception {
        press(accountScreen(client), name);
        tick(client, () -> !MinecraftAccounts.busy(), "the switch");
        assertEquals("Account switched", MinecraftAccounts.status());
        assertEquals(name, client.method_1548().method_1676());
    }

    /** Opens the title screen's account overlay once it has loaded the saved accounts. */
    private static class_437 accountScreen(class_310 client) throws InterruptedException {
        // A new class_442 each time, so the Accounts button sits on a freshly opened title screen
        // whatever was showing before.
        client.method_1507(new class_442());
        press(client.field_1755, "Accounts");
        tick(client, () -> !MinecraftAccounts.busy(), "the saved accounts");
        // The overlay is fetched through attachmentFor on the title screen rather than from
        // field_1755.
        return MinecraftAccountScreen.attachmentFor(client.field_1755);
    }

    /**
     * The browser: waits for the sign-in URL (printed, or copied when no browser opens), opens it,
     * continues to the login page, signs in as name and follows the redirects back while the game
     * ticks. Returns the last page.
     */
    private static String browse(class_310 client, String name) throws Exception {
        // Either status means the URL is ready: one when it was printed for a browser to open, the
        // other when it was copied to the clipboard.
        tick(client, () -> MinecraftAccounts.status().startsWith("Click Login") || MinecraftAccounts.status().endsWith("link copied."),
                "the sign-in URL");
        URI next = URI.create(url(client));
        HttpResponse<String> page = HTTP.send(HttpRequest.newBuilder(next).build(), HttpResponse.BodyHandlers.ofString());
        // The first page's session cookie is kept without its attributes and sent on every later
        // hop.
        String cookie = page.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // The first href on that page is the link followed to the login page.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page.body());
        assertTrue(link.find(), page.body());
        URI first = next.resolve(link.group(1));
        // The redirect chain runs off the test thread so the tick loop below can keep the game
        // running until both sides finish.
        CompletableFuture<String> browser = CompletableFuture.supplyAsync(() -> {
            try {
                URI at = first;
                while (true) {
                    HttpResponse<String> reply = HTTP.send(HttpRequest.newBuilder(at).header("Cookie", cookie).build(),
                            HttpResponse.BodyHandlers.ofString());
                    String location = reply.headers().firstValue("Location").orElse(null);
                    // A response with no Location is the final page, returned for the caller's
                    // Account linked check.
                    if (location == null) return reply.body();
                    at = at.resolve(location);
                    // At the authorize step the account name is added as login_hint, so the
                    // sign-in server signs in that account.
                    if (at.getPath().endsWith("/authorize")) at = URI.create(at + "&login_hint=" + name);
                }
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        });
        // Both the browser and MinecraftAccounts must be done, so the returned page and the
        // switched account are checked together.
        tick(client, () -> browser.isDone() && !MinecraftAccounts.busy(), "the sign-in");
        return browser.join();
    }

    private static String url(class_310 client) {
        // A non-empty value from client.field_1774.method_1460() wins over the printed output.
        String copied = client.field_1774.method_1460();
        if (copied != null && !copied.isEmpty()) return copied;
        Matcher opening;
        synchronized (printed) {
            opening = Pattern.compile("Opening (\\S+)").matcher(printed.toString());
        }
        // The loop keeps the last Opening match, so a second add uses its own URL rather than the
        // first account's; the result stays null when nothing was printed.
        String url = null;
        while (opening.find()) url = opening.group(1);
        return url;
    }

    /** The server's session check: the profile service answers only a live Minecraft token. */
    private static void joinServer(class_320 user) throws AuthenticationException {
        try {
            HttpResponse<Void> profile = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + signIn.port() + "/minecraft/profile"))
                    .header("Authorization", "Bearer " + user.method_1674()).build(), HttpResponse.BodyHandlers.discarding());
            // Any status other than 200 counts as a refused session, the failure that the join
            // retry reacts to.
            if (profile.statusCode() != 200) throw new AuthenticationException();
        } catch (java.io.IOException | InterruptedException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * The mod's own sign-in to the web service (its state is the Core client's); a new account
     * accepts the agreement first, as its screen's Join button does.
     */
    private static void awaitModSignIn(class_310 client, String name) throws Exception {
        // The authentication class and its snapshot accessors are reached by name through
        // reflection with setAccessible.
        Class<?> authentication = Class.forName("dev.sybevex.editor.fabric.SybevexClientAuthentication");
        Method snapshot = authentication.getDeclaredMethod("snapshot");
        snapshot.setAccessible(true);
        Method minecraftName = snapshot.getReturnType().getDeclaredMethod("minecraftName");
        minecraftName.setAccessible(true);
        Method state = snapshot.getReturnType().getDeclaredMethod("state");
        state.setAccessible(true);
        Method acceptAgreement = authentication.getDeclaredMethod("acceptAgreement", boolean.class);
        acceptAgreement.setAccessible(true);
        // Each check takes a fresh snapshot; when the state is AGREEMENT_REQUIRED the agreement is
        // accepted and awaited within that check, and the wait ends once the snapshot's
        // minecraftName equals name.
        tick(client, () -> {
            try {
                if ("AGREEMENT_REQUIRED".equals(String.valueOf(state.invoke(snapshot.invoke(null))))) {
                    ((CompletableFuture<?>) acceptAgreement.invoke(null, false)).join();
                }
                return name.equals(minecraftName.invoke(snapshot.invoke(null)));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }, "the mod's sign-in as " + name);
    }

    private static void press(class_437 screen, String label) {
        // Finds the first class_4185 in standInButtons whose label text equals label exactly and
        // calls its method_25306; when none matches, the test fails naming the label.
        screen.standInButtons().stream()
                .filter(widget -> widget instanceof class_4185 && label.equals(widget.method_25369().getString()))
                .map(class_4185.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no " + label + " button")).method_25306();
    }

    /** Runs client ticks, as the game's loop does, until done. */
    private static void tick(class_310 client, BooleanSupplier done, String what) throws InterruptedException {
        // Thirty seconds per wait, measured with nanoTime; on timeout the message names what was
        // awaited and the current status.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "Timed out waiting for " + what + "; status: " + MinecraftAccounts.status());
            // The condition is checked before each tick, so a condition that is already true runs
            // no tick.
            SybevexLaunch.tick(client);
            Thread.sleep(20);
        }
    }

    private static void play(String scenario, Path directory) throws Exception {
        // Writes the same dev build profile as DevelopmentGame.process, and its dev folder leads
        // the class path below.
        Path profile = directory.resolve("dev/assets/sybevex/build-profile.properties");
        Files.createDirectories(profile.getParent());
        Files.writeString(profile, "profile=dev\n");
        Path game = Files.createDirectories(directory.resolve("game"));
        Path log = directory.resolve("game.log");
        // user.home points into the temporary folder and the working directory is the game folder,
        // so saved accounts and settings stay inside the test's folder; output and errors both go
        // to game.log.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", directory.resolve("dev") + File.pathSeparator + System.getProperty("java.class.path"),
                "-Dfabric.development=true", "-Duser.home=" + directory.resolve("home"),
                MinecraftAccountSwitchTest.class.getName(), scenario, game.toString())
                .directory(game.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Up to two minutes for the whole scenario; a child still running then fails this
        // assertion.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        // On a non-zero exit the child's log becomes the failure message, or the read error if the
        // log cannot be read.
        assertEquals(0, process.exitValue(), () -> {
            try {
                return Files.readString(log);
            } catch (java.io.IOException failure) {
                return failure.toString();
            }
        });
    }

    /** The game's process: runs the scenario in the launcher's class loader and exits 0 when it passes. */
    public static void main(String[] args) {
        int status = 0;
        try {
            // args[0] is the scenario name and args[1] the game folder, in the order play passes
            // them.
            SybevexLaunch.inDuckLoader(MinecraftAccountSwitchTest.class.getName(), args[0], Path.of(args[1]));
        } catch (Throwable failure) {
            // Any Throwable, assertion errors included, is printed to the log and turns into exit
            // status 1.
            failure.printStackTrace();
            status = 1;
        }
        // System.exit ends the child even if the game left non-daemon threads running, and its
        // status is what play asserts.
        System.exit(status);
    }
}
