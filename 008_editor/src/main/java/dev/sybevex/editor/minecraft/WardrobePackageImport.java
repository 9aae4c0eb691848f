/*
 * Lets a structure file chosen on disk replace the wardrobe scene. choose reads and checks the
 * file, stores it in imported, and closes the wardrobe with a reopen request. When the scene is
 * rebuilt, prepare places the stored structure and sets placing, which committed clears. If
 * loading fails while placing is still set, recover drops the import and requests another reopen.
 * consumeReopen hands the single pending request to its caller and clears it.
 */
package dev.sybevex.editor.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_437;
import net.minecraft.class_5819;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Development builds only: replaces the bundled wardrobe scene with a structure file chosen on
 * disk (Shift-click on Free Roam), or goes back to the bundled scene (Ctrl+Shift-click). The
 * wardrobe closes and reopens to load the change. An imported scene that fails to load is dropped
 * and the wardrobe reopens with the bundled scene.
 */
final class WardrobePackageImport {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobePackageImport");
    /** Written on the client thread, read on the server thread that prepares the scene. */
    private static volatile WardrobeTemporaryWorld.SceneData imported;
    /**
     * True from the start of placement until committed; recover acts only while it is true, so a
     * failure after commit keeps the import.
     */
    private static volatile boolean placing;
    /**
     * One pending request: several reopen calls before consumeReopen collapse into a single true.
     */
    private static boolean reopen;

    private WardrobePackageImport() {
    }

    static boolean shiftDown(class_310 minecraft) {
        return class_437.method_25442();
    }

    /**
     * Reports progress and "Scene rejected: ..." failures through status; nothing changes once
     * open reports false.
     */
    static void choose(class_310 minecraft, Consumer<String> status, BooleanSupplier open) {
        // This branch restores the bundled scene without a file dialog; clearing imported makes
        // the next prepare return null.
        if (class_437.method_25441()) {
            imported = null;
            status.accept("Restoring the bundled wardrobe scene...");
            reopen(minecraft);
            return;
        }
        String selected;
        // The filter pattern is allocated on the LWJGL stack, so the dialog must be called inside
        // this block, before the stack is popped.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.nbt")).flip();
            selected = TinyFileDialogs.tinyfd_openFileDialog("Import a wardrobe scene",
                    minecraft.field_1697.toPath().toString(), filters, "Wardrobe scene (*.nbt)", false);
        }
        // A cancelled dialog gives null; the open check drops the file if the wardrobe is no
        // longer open once the dialog returns.
        if (selected == null || !open.getAsBoolean()) return;
        WardrobeTemporaryWorld.SceneData scene;
        try (InputStream input = Files.newInputStream(Path.of(selected))) {
            scene = WardrobeTemporaryWorld.readScene(input);
            // A missing marker is thrown as an IOException so it reaches the same rejection
            // message as a read failure.
            if (!scene.actors().containsKey("actor_1") || !scene.actors().containsKey("actor_2")) {
                throw new IOException("the scene needs actor_1 and actor_2 markers");
            }
        } catch (IOException | RuntimeException failure) {
            // An exception without a message falls back to its class name, e.g. "Scene rejected:
            // NullPointerException".
            status.accept("Scene rejected: " + (failure.getMessage() == null
                    ? failure.getClass().getSimpleName() : failure.getMessage()));
            return;
        }
        imported = scene;
        status.accept("Importing " + Path.of(selected).getFileName() + "...");
        reopen(minecraft);
    }

    /** Places the imported scene at origin and returns its markers, or null for the bundled scene. */
    static WardrobeTemporaryWorld.SceneData prepare(class_3218 level, class_2338 origin) throws IOException {
        // Read once into a local, so a concurrent choose or recover can't swap the scene between
        // the null check and placement.
        WardrobeTemporaryWorld.SceneData scene = imported;
        if (scene == null) return null;
        // Set before placement, so a throw here or a later load failure leaves it true for
        // recover.
        placing = true;
        class_3499 structure = level.method_14183().method_15090(scene.root());
        boolean placed = structure.method_15172(level, origin, origin,
                new class_3492().method_15133(true).method_27264(true), class_5819.method_43047(), 3);
        if (!placed) throw new IOException("Imported wardrobe scene could not be placed");
        return scene;
    }

    static void committed() {
        placing = false;
    }

    /** Drops an imported scene whose load failed and reopens with the bundled one. */
    static boolean recover(class_310 minecraft) {
        // Returns false when no imported scene is mid-load, leaving the failure to the caller.
        if (!placing) return false;
        placing = false;
        imported = null;
        LOGGER.log(System.Logger.Level.WARNING, "Imported wardrobe scene failed to load; reopening the bundled scene");
        reopen(minecraft);
        return true;
    }

    static boolean consumeReopen() {
        // Read-and-clear, so each request is handed out once.
        boolean requested = reopen;
        reopen = false;
        return requested;
    }

    private static void reopen(class_310 minecraft) {
        // Set before close, so code that runs while closing already sees the request.
        reopen = true;
        WardrobeTemporaryWorld.close(minecraft);
    }
}
