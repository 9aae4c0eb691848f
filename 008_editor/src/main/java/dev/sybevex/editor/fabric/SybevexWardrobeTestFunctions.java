/*
 * Registers a client-side /sybevex-test command tree, but only when an environment variable
 * enables it. The commands drive the wardrobe runtime and the emote controller, then report each
 * outcome to chat and the log with a shared SYBEVEX_TEST_FUNCTION prefix. Wardrobe operations
 * return futures, so their results are reported later on the client thread. Emote playback is
 * synchronous and is reported straight away. The public static methods pass straight through to
 * the runtime, so callers can use them without going through the command.
 */
package dev.sybevex.editor.fabric;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;
import dev.sybevex.editor.minecraft.EmoteWheelController;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/**
 * Local client command bridge for Sybevex self-tests.
 *
 * <p>Each command calls the wardrobe runtime and reports the outcome as a chat message and a log line
 * once the operation has completed.</p>
 */
public final class SybevexWardrobeTestFunctions {
    /**
     * Read by enabled(), which accepts only "1" or a case-insensitive "true".
     */
    private static final String ENABLE_ENV = "SYBEVEX_ENABLE_TEST_FUNCTIONS";
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeTestFunctions");

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private SybevexWardrobeTestFunctions() {
    }

    /** Registers /sybevex-test only when the test functions are enabled through the environment. */
    static void initialize() {
        // The environment is read once at registration. When it is disabled, /sybevex-test is never
        // registered at all instead of rejecting calls.
        if (!enabled()) {
            return;
        }
        // Every argument is a single word (StringArgumentType.word), so a cosmetic id containing
        // spaces cannot be typed. The side argument is converted by CosmeticSettings.Side.parse
        // before executeSide runs. refresh passes a null cosmeticId, so its report reads
        // "cosmeticId=null".
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
            ClientCommandManager.literal("sybevex-test")
                .then(ClientCommandManager.literal("equip")
                    .then(ClientCommandManager.argument("cosmeticId", StringArgumentType.word())
                        .executes(command -> execute(command.getSource(), "equip", StringArgumentType.getString(command, "cosmeticId")))))
                .then(ClientCommandManager.literal("unequip")
                    .then(ClientCommandManager.argument("cosmeticId", StringArgumentType.word())
                        .executes(command -> execute(command.getSource(), "unequip", StringArgumentType.getString(command, "cosmeticId")))))
                .then(ClientCommandManager.literal("purchase")
                    .then(ClientCommandManager.argument("cosmeticId", StringArgumentType.word())
                        .executes(command -> execute(command.getSource(), "purchase", StringArgumentType.getString(command, "cosmeticId")))))
                .then(ClientCommandManager.literal("side")
                    .then(ClientCommandManager.argument("cosmeticId", StringArgumentType.word())
                        .then(ClientCommandManager.argument("side", StringArgumentType.word())
                            .executes(command -> executeSide(command.getSource(),
                                StringArgumentType.getString(command, "cosmeticId"),
                            dev.sybevex.editor.core.CosmeticSettings.Side.parse(StringArgumentType.getString(command, "side")))))))
                .then(ClientCommandManager.literal("emote")
                    .then(ClientCommandManager.argument("cosmeticId", StringArgumentType.word())
                        .executes(command -> executeEmote(command.getSource(), StringArgumentType.getString(command, "cosmeticId")))))
                .then(ClientCommandManager.literal("refresh")
                    .executes(command -> execute(command.getSource(), "refresh", null)))));
        // Logged once, and only after the callback has been registered, so its absence in the log
        // means the variable was not set.
        LOGGER.log(System.Logger.Level.INFO, "SYBEVEX_TEST_FUNCTION ready commands=equip,unequip,purchase,side,emote,refresh");
    }

    /** Equips the cosmetic through the wardrobe runtime. */
    public static CompletableFuture<SybevexWardrobeRuntime.Snapshot> equip(String cosmeticId) {
        return SybevexWardrobeRuntime.equip(cosmeticId);
    }

    /** Unequips the cosmetic through the wardrobe runtime. */
    public static CompletableFuture<SybevexWardrobeRuntime.Snapshot> unequip(String cosmeticId) {
        return SybevexWardrobeRuntime.unequip(cosmeticId);
    }

    /** Runs the wardrobe runtime's purchase operation for the cosmetic. */
    public static CompletableFuture<SybevexWardrobeRuntime.Snapshot> purchase(String cosmeticId) {
        return SybevexWardrobeRuntime.purchase(cosmeticId);
    }

    /** Refreshes the wardrobe runtime state. */
    public static CompletableFuture<SybevexWardrobeRuntime.Snapshot> refresh() {
        return SybevexWardrobeRuntime.refresh();
    }

    /** Configures the side on which the cosmetic is worn. */
    public static CompletableFuture<SybevexWardrobeRuntime.Snapshot> side(
        String cosmeticId,
    dev.sybevex.editor.core.CosmeticSettings.Side side
    ) {
        return SybevexWardrobeRuntime.configureSide(cosmeticId, side);
    }

    /** Plays the emote through the emote wheel controller and returns its playback id. */
    public static java.util.UUID emote(String cosmeticId) {
        // Unlike the wardrobe methods, this returns its result directly rather than a future, and
        // any failure surfaces as a thrown exception.
        return EmoteWheelController.playServerVerified(cosmeticId);
    }

    private static int execute(FabricClientCommandSource source, String operation, String cosmeticId) {
        // Only the four literals passed from initialize reach this switch. The default branch
        // throws synchronously, before any future exists, so it is never reported through the chat
        // path below.
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> result = switch (operation) {
            case "equip" -> equip(cosmeticId);
            case "unequip" -> unequip(cosmeticId);
            case "purchase" -> purchase(cosmeticId);
            case "refresh" -> refresh();
            default -> throw new IllegalArgumentException("Unknown wardrobe test operation");
        };
        // The whenComplete callback runs on whichever thread completes the future. Wrapping the
        // callback in the client's execute defers logging and chat messages to the client thread.
        result.whenComplete((snapshot, failure) -> source.getClient().execute(() -> {
            if (failure != null) {
                Throwable cause = failure;
                // Peels nested CompletionException wrappers to report the underlying error. For
                // example, CompletionException(CompletionException(IllegalStateException)) ends at
                // the IllegalStateException. A wrapper with no cause stops the loop and is printed
                // itself.
                while (cause instanceof java.util.concurrent.CompletionException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                String detail = "SYBEVEX_TEST_FUNCTION operation=" + operation + " cosmeticId=" + cosmeticId
                    + " result=error cause=" + cause;
                LOGGER.log(System.Logger.Level.WARNING, detail);
                source.sendError(class_2561.method_43470(detail));
                return;
            }
            // This branch runs only when failure is null, and the success report reads
            // equipmentRevision and equippedCosmeticIds from the completed snapshot.
            String detail = "SYBEVEX_TEST_FUNCTION operation=" + operation + " cosmeticId=" + cosmeticId
                + " result=ok equipmentRevision=" + snapshot.equipmentRevision()
                + " equipped=" + snapshot.equippedCosmeticIds();
            LOGGER.log(System.Logger.Level.INFO, detail);
            source.sendFeedback(class_2561.method_43470(detail));
        }));
        // Returned as soon as the future is created, so a success here only means the request was
        // dispatched; the real outcome appears later in chat.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Emote playback is reported in the same call because emote returns a value directly. Only
     * RuntimeException is caught; the error line embeds the exception's toString.
     */
    private static int executeEmote(FabricClientCommandSource source, String cosmeticId) {
        try {
            java.util.UUID playbackId = emote(cosmeticId);
            String detail = "SYBEVEX_TEST_FUNCTION operation=emote cosmeticId=" + cosmeticId
                + " result=ok playbackId=" + playbackId;
            LOGGER.log(System.Logger.Level.INFO, detail);
            source.sendFeedback(class_2561.method_43470(detail));
        } catch (RuntimeException failure) {
            String detail = "SYBEVEX_TEST_FUNCTION operation=emote cosmeticId=" + cosmeticId
                + " result=error cause=" + failure;
            LOGGER.log(System.Logger.Level.WARNING, detail);
            source.sendError(class_2561.method_43470(detail));
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int executeSide(
        FabricClientCommandSource source,
        String cosmeticId,
    dev.sybevex.editor.core.CosmeticSettings.Side side) {
        // Follows the same unwrap-and-report pattern as execute, and also includes the requested
        // side in both the success and error lines.
        side(cosmeticId, side).whenComplete((snapshot, failure) -> source.getClient().execute(() -> {
            if (failure != null) {
                Throwable cause = failure;
                while (cause instanceof java.util.concurrent.CompletionException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                String detail = "SYBEVEX_TEST_FUNCTION operation=side cosmeticId=" + cosmeticId
                    + " side=" + side + " result=error cause=" + cause;
                LOGGER.log(System.Logger.Level.WARNING, detail);
                source.sendError(class_2561.method_43470(detail));
                return;
            }
            String detail = "SYBEVEX_TEST_FUNCTION operation=side cosmeticId=" + cosmeticId
                + " side=" + side + " result=ok equipmentRevision=" + snapshot.equipmentRevision()
                + " configured=" + snapshot.equippedSides().get(cosmeticId);
            LOGGER.log(System.Logger.Level.INFO, detail);
            source.sendFeedback(class_2561.method_43470(detail));
        }));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * An unset variable gives null from getenv. Both equals checks return false for null, so an
     * absent variable means disabled.
     */
    private static boolean enabled() {
        String value = System.getenv(ENABLE_ENV);
        // "1", "true", "TRUE" and "True" enable the commands; any other value, such as "yes" or
        // "0", leaves them disabled.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
