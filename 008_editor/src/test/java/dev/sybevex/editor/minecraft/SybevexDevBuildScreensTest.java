/*
 * Runs each developer-screen scenario in a development game process of its own. A JUnit test calls
 * run, which starts DevelopmentGame's process with this class as the main class, a job name and a
 * game folder, then waits up to 120 seconds for exit code 0. main hands the job name to
 * SybevexLaunch.inDuckLoader, and the job names one of the private static methods below, each of
 * which takes the game folder. Any throwable becomes exit code 1, so the outer assertion fails and
 * shows the game's log. Every job drives the client through SybevexLaunch's render, input and tick
 * calls and waits with until or SybevexStartTest.frames. Private screen state is reached through
 * the reflection helpers at the end.
 */
package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import dev.sybevex.editor.core.BbModelEmoteConverter;
import dev.sybevex.editor.core.EditorTestFiles;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.stubs.launch.SybevexLaunch;

import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_4264;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Developer screens of a development build with dev mode on (the UI editor opened), each job in a game of its own. */
class SybevexDevBuildScreensTest {
    @Test
    void emoteChosenInTheEmotesSectionLandsInTheWheelSlot(@TempDir Path directory) throws Exception {
        run(directory, "assignEmote");
    }

    @Test
    void convertModelFormSavesThePackageWithTheBodySlotChosenByAPress(@TempDir Path directory) throws Exception {
        run(directory, "convertModel");
    }

    @Test
    void wheelSlotAndEmoteRowsChosenByClicksAreAssignedAndCleared(@TempDir Path directory) throws Exception {
        run(directory, "emoteWheelRows");
    }

    @Test
    void animationAndPlayerStateRowsChosenByClicksNameTheEditorButtons(@TempDir Path directory) throws Exception {
        run(directory, "editorRows");
    }

    @Test
    void catalogueRowChosenByAClickSelectsThatCosmetic(@TempDir Path directory) throws Exception {
        run(directory, "catalogueRow");
    }

    @Test
    void wardrobeSceneWithoutActorMarkersIsRefusedAndOneWithThemImportedByAShiftClickOnFreeRoam(@TempDir Path directory)
            throws Exception {
        // Only this job answers a file dialog. The path is directory/scene.nbt, which is the same
        // file wardrobeScene writes with game.resolveSibling("scene.nbt"), since the game folder
        // is directory/game. The dialog stub and the job therefore agree on one file.
        run(directory, "wardrobeScene", directory.resolve("scene.nbt"));
    }

    @Test
    void emotePreviewStillDrawsAfterItsAnimationSettingsCloseWithDone(@TempDir Path directory) throws Exception {
        run(directory, "previewAfterSettings");
    }

    private static void run(Path directory, String job) throws Exception {
        // With no dialog file, ZENITY_FILE becomes an empty string, which the three-argument run
        // treats as a cancelled dialog.
        run(directory, job, null);
    }

    /** The job in a development game of its own; the desktop's file dialogs answer that file (null: cancelled) through stubs/host's zenity. */
    private static void run(Path directory, String job, Path dialogFile) throws Exception {
        Path log = directory.resolve("game.log");
        // The -D option comes before the main class, and the job name and game folder follow it,
        // becoming args[0] and args[1] of main. user.home points inside the temporary folder, so
        // the game's per-user files stay there.
        ProcessBuilder process = DevelopmentGame.process(directory, "-Duser.home=" + directory.resolve("home"),
                SybevexDevBuildScreensTest.class.getName(), job, directory.resolve("game").toString());
        // Map.of rejects null values, so a missing dialog file becomes an empty string. The host
        // stub's bin folder is put ahead of the inherited PATH so that a zenity lookup finds the
        // stub first. That folder is resolved against the working directory the tests run in.
        process.environment().putAll(Map.of("DISPLAY", ":0", "ZENITY_FILE", dialogFile == null ? "" : dialogFile.toString(),
                "PATH", Path.of("../stubs/host/bin").toAbsolutePath().normalize() + ":" + System.getenv("PATH")));
        // Standard error is merged into the log file, so one read of the file gives the game's
        // whole output for the failure message.
        Process game = process.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // This check must come before exitValue, which throws while the process is still alive.
        // waitFor returns false when the 120 seconds run out.
        assertTrue(game.waitFor(120, TimeUnit.SECONDS));
        String output = Files.readString(log);
        assertEquals(0, game.exitValue(), output);
    }

    /** The game: the named job in the launcher's class loader; exit code 1 on any failure. */
    public static void main(String[] args) {
        // Throwable is caught rather than Exception, so a failed assertion, which is an Error,
        // also prints its stack trace into the log and yields exit code 1.
        try {
            SybevexLaunch.inDuckLoader(SybevexDevBuildScreensTest.class.getName(), args[0], Path.of(args[1]));
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
        // The exit code is the only result run reads besides the log, and System.exit ends the
        // process whatever threads the game still has running.
        System.exit(0);
    }

    /** A converted emote in the developer emotes folder, chosen in the Emotes section opened for slot 3. */
    private static void assignEmote(Path game) throws Exception {
        class_310 client = devMode(game);
        Path draft = EditorTestFiles.write(game.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft());
        // The converted package is written into sybevex/dev/emotes under the game folder, which is
        // where the Emotes section is expected to find it.
        new BbModelEmoteConverter().convertToDirectory(draft, Files.createDirectories(game.resolve("sybevex/dev/emotes")));
        client.field_1687 = new class_638();
        // Slot index 2 is the third slot, zero-based. The assertions below read slot(2), while the
        // method comment calls it slot 3.
        WardrobeQuickMenuScreen.openEmotes(client, 2);
        WardrobeQuickMenuScreen wardrobe = assertInstanceOf(WardrobeQuickMenuScreen.class, client.field_1755);
        // hotspot returns null until the wardrobe has drawn a SELECT_CARD control, so the click
        // waits for one. click then takes its coordinates from that hotspot's rect.
        until(client, () -> hotspot(wardrobe, "SELECT_CARD") != null);
        click(wardrobe, "SELECT_CARD");
        // until keeps ticking and drawing frames until slot 2 reports an assignment. Only then is
        // the file name read, which is Wave.bbmodel converted to Wave.sybevex.
        until(client, () -> LocalEmoteWheelRuntime.instance().snapshot().orElseThrow().slot(2).assigned());
        assertEquals("Wave.sybevex", LocalEmoteWheelRuntime.instance().snapshot().orElseThrow().slot(2)
                .assignment().orElseThrow().fileName());
    }

    /**
     * A legacy .bbmodel dropped on the pause screen's Developer editor, then Convert Model: a press on
     * the Body slot button moves it from Body / torso to Back, and Save writes that slot.
     */
    private static void convertModel(Path game) throws Exception {
        class_310 client = devMode(game);
        client.method_1507(new class_433(true));
        press(client, "Developer");
        Path model = EditorTestFiles.write(game.resolve("TestHat.bbmodel"), EditorTestFiles.cosmeticModel());
        // The @drop input line hands the model's path to the open screen as a dropped file, the
        // Developer editor opened by the press above.
        SybevexLaunch.input(client, "@drop " + model);
        press(client, "Convert Model");
        assertInstanceOf(LegacyCosmeticMetadataScreen.class, client.field_1755);
        // One frame is drawn before the label clicks that follow, as lines does before each of its
        // input lines.
        SybevexLaunch.render(client, 0, 0);
        SybevexLaunch.input(client, "@click Creator name");
        SybevexLaunch.input(client, "@type Tester");
        press(client, "Next: slot & fit");
        // The label is the button's text before the press. The press moves the slot to Back, and
        // the assertion below checks that Save wrote that slot and not Body.
        press(client, "Body slot: Body / torso");
        press(client, "Save .sybevex");
        until(client, () -> !(client.field_1755 instanceof LegacyCosmeticMetadataScreen));
        // ISO-8859-1 maps every byte to one char, so the package reads without decoding errors
        // whatever bytes it holds, and its JSON text can still be searched.
        String saved = new String(Files.readAllBytes(game.resolve("sybevex/dev/cosmetics/TestHat.sybevex")), StandardCharsets.ISO_8859_1);
        // The failure message shows at most the first 600 characters. Math.min keeps substring in
        // range for shorter files.
        assertTrue(saved.contains("\"bodySlots\":[\"sybevex:slot/back\"]"), saved.substring(0, Math.min(saved.length(), 600)));
    }

    /**
     * Two converted emotes in the developer emotes folder; the development wardrobe's Emotes: the third slot's row and
     * the second emote's row (Wave) by clicks, Assign, then Clear.
     */
    private static void emoteWheelRows(Path game) throws Exception {
        class_310 client = devMode(game);
        Path emotes = Files.createDirectories(game.resolve("sybevex/dev/emotes"));
        for (String name : List.of("Bow", "Wave")) {
            // Both emotes are converted from the same draft, so the two rows differ only by name:
            // Bow first, Wave second.
            new BbModelEmoteConverter().convertToDirectory(EditorTestFiles.write(game.resolve(name + ".bbmodel"), EditorTestFiles.emoteDraft()), emotes);
        }
        client.method_1507(new LocalCosmeticWardrobeScreen(new class_433(true)));
        SybevexLaunch.input(client, "@click Emotes");
        // The setup screen counts as ready once one of its EditorSelectionList widgets holds both
        // converted emotes as two rows.
        until(client, () -> client.field_1755 instanceof EmoteWheelSetupScreen setup && !setup.standInButtons().stream()
                .filter(widget -> widget instanceof EditorSelectionList<?> list && list.method_25396().size() == 2).toList().isEmpty());
        // As the method comment says, the first click picks the third slot's row and the second
        // picks Wave's row; Assign then writes the slot.
        lines(client, "@click 202,182", "@click 578,152", "@click Assign");
        Path wheel = game.resolve("config/sybevex/emote_wheel.json");
        // Clear is on once the saved slot is shown.
        until(client, () -> client.field_1755.standInButtons().stream().anyMatch(widget -> widget.field_22763
                && widget.method_25369().getString().equals("Clear")));
        // The key "2" is the zero-based third slot, the same index assignEmote reads.
        assertTrue(read(wheel).contains("\"2\":{\"fileName\":\"Wave.sybevex\""), read(wheel));
        lines(client, "@click Clear");
        // Clearing the only assigned slot leaves an empty slots object, so the whole file is
        // compared and not just a part of it.
        until(client, () -> read(wheel).equals("{\"slots\":{}}"));
    }

    /** The editor's Animation list and player state list, each row chosen by a click, name their buttons. */
    private static void editorRows(Path game) throws Exception {
        class_310 client = devMode(game);
        client.method_1507(new class_433(true));
        press(client, "Developer");
        SybevexLaunch.input(client, "@drop " + EditorTestFiles.write(game.resolve("TestHat.bbmodel"), EditorTestFiles.cosmeticModel()));
        // Each button press is followed by a click on one row of the list that button opened. The
        // asserted labels name the rows those clicks chose.
        lines(client, "@click Animation", "@click 427,154", "@click State", "@click 427,122");
        // The labels are read from standInButtons after the last tick, so they are the button
        // texts the screen holds at that point.
        List<String> labels = client.field_1755.standInButtons().stream().map(widget -> widget.method_25369().getString()).toList();
        assertTrue(labels.contains("Animation: spin") && labels.contains("State: Walking"), labels.toString());
    }

    /** Two development cosmetics; a click on the second row of the development wardrobe's catalogue selects it. */
    private static void catalogueRow(Path game) throws Exception {
        class_310 client = devMode(game);
        Path cosmetics = Files.createDirectories(game.resolve("sybevex/dev/cosmetics"));
        Files.write(cosmetics.resolve("Cap.sybevex"), EditorTestFiles.cosmeticPackage());
        // Both files hold the same package bytes, so the rows differ only by file name: Cap first,
        // Hat second. The selection is checked by its source path.
        Files.write(cosmetics.resolve("Hat.sybevex"), EditorTestFiles.cosmeticPackage());
        client.method_1507(new LocalCosmeticWardrobeScreen(new class_433(true)));
        // The click waits until the catalogue has loaded both packages. A click before that could
        // land on an empty row.
        until(client, () -> catalogue(client).method_25396().size() == 2);
        lines(client, "@click 709,195");
        assertEquals(cosmetics.resolve("Hat.sybevex"), catalogue(client).selectedSource().orElseThrow());
    }

    /**
     * The title screen's Wardrobe with dev mode on: a Shift-click on Free Roam opens the dialog, whose file first
     * holds a scene with no actor markers, refused, then the bundled scene with actor_1 moved, imported.
     */
    private static void wardrobeScene(Path game) throws Exception {
        class_310 client = devMode(game);
        // A gzip NBT compound with a three-entry size list and no entities.
        Path scene = game.resolveSibling("scene.nbt");
        // Closing the stream writes the gzip trailer, so the file is complete before the
        // Shift-click that makes the dialog answer it.
        try (GZIPOutputStream nbt = new GZIPOutputStream(Files.newOutputStream(scene))) {
            nbt.write(new byte[] {10, 0, 0, 9, 0, 4, 's', 'i', 'z', 'e', 3, 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0});
        }
        lines(client, "@click Wardrobe");
        // Free Roam shows once a section is chosen on the entry scene.
        SybevexStartTest.frames(client, () -> client.field_1755 instanceof WardrobeQuickMenuScreen entry && hotspot(entry, "SECTION_ACCESSORIES") != null);
        WardrobeQuickMenuScreen wardrobe = (WardrobeQuickMenuScreen) client.field_1755;
        // where turns the section control's rect into GUI coordinates for the launcher's @click
        // line.
        lines(client, "@click " + where(wardrobe, "SECTION_ACCESSORIES"));
        // scenePhase is a private field read through reflection. Free Roam is clicked only once
        // its name reads WORKSPACE.
        SybevexStartTest.frames(client, () -> field(wardrobe, "scenePhase").toString().equals("WORKSPACE"));
        // The trailing shift word makes the launcher send the click with Shift held, which opens
        // the scene dialog instead of a plain Free Roam.
        lines(client, "@click " + where(wardrobe, "FREE_ROAM") + " shift");
        assertEquals("Scene rejected: the scene needs actor_1 and actor_2 markers", field(wardrobe, "status"));
        // The bundled scene with its actor_1 marker moved from x 1.5 to 2.5.
        String bundled = new String(new GZIPInputStream(WardrobeTemporaryWorld.class
                .getResourceAsStream("/data/sybevex/structure/wardrobe_background.nbt")).readAllBytes(), StandardCharsets.ISO_8859_1);
        try (GZIPOutputStream nbt = new GZIPOutputStream(Files.newOutputStream(scene))) {
            // replace swaps every run of the 24 bytes for the doubles 1.5, 1 and 3.5. The check
            // for an x of 2.5 below confirms that the run was actor_1's position.
            nbt.write(bundled.replace(doubles(1.5, 1, 3.5), doubles(2.5, 1, 3.5)).getBytes(StandardCharsets.ISO_8859_1));
        }
        lines(client, "@click " + where(wardrobe, "FREE_ROAM") + " shift");
        assertEquals("Importing scene.nbt...", field(wardrobe, "status"));
        // The wardrobe closes and opens again in a new temporary world, its preview actor on the imported actor_1.
        SybevexStartTest.frames(client, () -> client.field_1755 instanceof WardrobeQuickMenuScreen reopened && reopened != wardrobe);
        // The comparison with 2.5 is exact. That works because 2.5 was written into the scene as
        // an exact double.
        SybevexStartTest.frames(client, () -> StreamSupport.stream(client.field_1687.method_18112().spliterator(), false)
                .anyMatch(entity -> WardrobeTemporaryWorld.isPreviewActor(entity.method_5628()) && entity.method_23317() == 2.5));
    }

    /** An emote draft dropped on the emote preview; its Animation settings, then Done, leave the preview drawing it. */
    private static void previewAfterSettings(Path game) throws Exception {
        // Unlike the other jobs, this one starts without devMode, so the UI editor is never
        // opened.
        class_310 client = SybevexLaunch.start(game);
        client.field_1687 = new class_638();
        EmotePreviewScreen preview = new EmotePreviewScreen(new class_433(true));
        client.method_1507(preview);
        lines(client, "@drop " + EditorTestFiles.write(game.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft()));
        press(client, "Animation settings");
        press(client, "Done");
        // A frame is drawn after Done, so the status shows whether the preview still loads the
        // draft once its settings have closed.
        SybevexLaunch.render(client, 0, 0);
        String status = (String) field(preview, "status");
        assertTrue(status.startsWith("Loaded Wave"), status);
    }

    /** Doubles as NBT writes them, one character a byte. */
    private static String doubles(double... values) {
        // ByteBuffer writes big-endian by default, the byte order NBT uses. Eight bytes per value
        // means doubles(1.5, 1, 3.5) gives a 24-character string.
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(8 * values.length);
        java.util.Arrays.stream(values).forEach(bytes::putDouble);
        return new String(bytes.array(), StandardCharsets.ISO_8859_1);
    }

    private static WardrobeCosmeticList catalogue(class_310 client) {
        // The first WardrobeCosmeticList among the screen's standInButtons is taken. orElseThrow
        // throws when the open screen has none.
        return client.field_1755.standInButtons().stream().filter(WardrobeCosmeticList.class::isInstance)
                .map(WardrobeCosmeticList.class::cast).findFirst().orElseThrow();
    }

    private static String read(Path file) {
        // The checked IOException is wrapped because read runs inside BooleanSupplier lambdas
        // passed to until, which cannot throw checked exceptions.
        try {
            return Files.readString(file);
        } catch (java.io.IOException unreadable) {
            throw new java.io.UncheckedIOException(unreadable);
        }
    }

    private static class_310 devMode(Path game) throws Exception {
        class_310 client = SybevexLaunch.start(game);
        // The test port setting is made before openUiEditor. The assertion then confirms that
        // opening the editor turned dev mode on.
        WardrobeLayoutDevServer.useEphemeralPortForTests();
        SybevexDevMode.openUiEditor(client);
        assertTrue(SybevexDevMode.enabled());
        return client;
    }

    private static void press(class_310 client, String label) {
        // Only class_4264 widgets whose text equals the label exactly are matched, and the first
        // match is pressed on the screen as it stands. SybevexStartTest.press differs: it opens a
        // new title screen first.
        client.field_1755.standInButtons().stream()
                .filter(widget -> widget instanceof class_4264 && label.equals(widget.method_25369().getString()))
                .map(class_4264.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no " + label + " button")).method_25306();
        // One tick follows the press, so a screen change it causes is processed before the next
        // step looks at field_1755.
        SybevexLaunch.tick(client);
    }

    /** Each input line after a frame, as the launcher gives them, then a tick; the keys it pressed go up. */
    private static void lines(class_310 client, String... lines) {
        for (String line : lines) {
            SybevexLaunch.render(client, 0, 0);
            SybevexLaunch.input(client, line);
            SybevexLaunch.tick(client);
            // Keys are released after each line, so a key pressed by one line is not still held
            // when the next line runs.
            SybevexLaunch.releaseKeys(client);
        }
    }

    /** Runs ticks and frames until the condition holds. */
    private static void until(class_310 client, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds. A condition that already holds returns at once, without a
        // tick or a frame.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "Timed out");
            SybevexLaunch.tick(client);
            SybevexLaunch.render(client, 0, 0);
            // The 50 ms pause between rounds gives time-based work in the game a chance to finish
            // before the condition is checked again.
            Thread.sleep(50);
        }
    }

    /** Clicks the middle of the wardrobe's last drawn control for this action, as the mouse would. */
    private static void click(WardrobeQuickMenuScreen wardrobe, String action) throws Exception {
        String[] at = where(wardrobe, action).split(",");
        // A press and then a release at the same point with button 0 make one left click.
        wardrobe.method_25402(Double.parseDouble(at[0]), Double.parseDouble(at[1]), 0);
        wardrobe.method_25406(Double.parseDouble(at[0]), Double.parseDouble(at[1]), 0);
    }

    /** The GUI coordinates (x,y) of the middle of the wardrobe's last drawn control for this action. */
    private static String where(WardrobeQuickMenuScreen wardrobe, String action) throws Exception {
        // rect is in the wardrobe's pixel space. Its middle, for example x 100 with width 50,
        // gives 125, and the viewport then converts that to GUI coordinates.
        WardrobeQuickMenuScreen.PixelRect rect = (WardrobeQuickMenuScreen.PixelRect) accessor(hotspot(wardrobe, action), "rect");
        // viewport is private, so it is called through reflection to use the screen's own scaling
        // for the current window.
        Method viewport = WardrobeQuickMenuScreen.class.getDeclaredMethod("viewport");
        viewport.setAccessible(true);
        WardrobeUiScale.Viewport view = (WardrobeUiScale.Viewport) viewport.invoke(wardrobe);
        // The result is returned as "x,y" so it can be appended to an @click input line or split
        // again by click.
        return view.guiXCoordinate(rect.x() + rect.width() / 2.0) + "," + view.guiYCoordinate(rect.y() + rect.height() / 2.0);
    }

    private static Object field(Object screen, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found.
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError(failure);
        }
    }

    private static Object hotspot(WardrobeQuickMenuScreen wardrobe, String action) {
        try {
            java.lang.reflect.Field hotspots = WardrobeQuickMenuScreen.class.getDeclaredField("hotspots");
            hotspots.setAccessible(true);
            // Each hotspot's action accessor is compared by its toString. When nothing matches,
            // null is returned and not an exception, so until can poll with it.
            for (Object hotspot : (List<?>) hotspots.get(wardrobe)) {
                if (action.equals(accessor(hotspot, "action").toString())) return hotspot;
            }
            return null;
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError(failure);
        }
    }

    private static Object accessor(Object record, String name) throws ReflectiveOperationException {
        // setAccessible is needed because the record type and its accessor may not be public to
        // this package's test class.
        Method method = record.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(record);
    }
}
