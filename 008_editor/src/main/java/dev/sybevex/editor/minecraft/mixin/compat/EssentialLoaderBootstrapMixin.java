/*
 * Registers a second mixin configuration after Essential's pre-launch step, when Essential's
 * player class is present. The TAIL hook on onPreLaunch claims the REGISTERED flag and checks that
 * the UI3DPlayer class file can be found. It then adds STAGE_TWO_CONFIG and, by reflection, calls
 * select on the active transformer's processor so the late configuration is applied. Any failure
 * resets the flag so a later call can try again.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
    targets = "gg/essential/loader/stage0/EssentialSetupPreLaunch",
    remap = false
)
abstract class EssentialLoaderBootstrapMixin {
    private static final String STAGE_TWO_CONFIG = "sybevex.essential.stage2.mixins.json";
    private static final String ESSENTIAL_PLAYER = "gg.essential.gui.common.UI3DPlayer";
    /**
     * Guards against registering twice. It is true while a registration is running or has
     * succeeded.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static final System.Logger LOGGER = System.getLogger("Sybevex/EssentialCompat");

    /**
     * Runs after Essential's preLaunch work and, once Essential's player class is reachable, chain-loads the
     * suppression mixin configuration.
     */
    @Inject(method = "onPreLaunch", at = @At("TAIL"), require = 0, remap = false)
    private void sybevex$loadSuppressionAfterEssential(CallbackInfo callback) {
        // compareAndSet lets only one caller through, across threads as well. After a success,
        // every later call returns at once.
        if (!REGISTERED.compareAndSet(false, true)) return;
        try {
            // Checks for the class file as a resource instead of loading the class, so the class
            // is neither loaded nor initialized here.
            if (!stageTwoAvailable(getClass().getClassLoader())) {
                // Allow a later invocation to retry.
                REGISTERED.set(false);
                return;
            }
            Mixins.addConfiguration(STAGE_TWO_CONFIG);
            selectPendingMixins();
            LOGGER.log(System.Logger.Level.INFO, "Loaded title-player suppression after Essential");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Resetting covers both the configuration and the reflective step, so a later call
            // retries the whole sequence.
            REGISTERED.set(false);
            LOGGER.log(System.Logger.Level.WARNING, "Could not chain-load Essential suppression", exception);
        }
    }

    private static boolean stageTwoAvailable(ClassLoader loader) {
        // Example: gg.essential.gui.common.UI3DPlayer becomes
        // gg/essential/gui/common/UI3DPlayer.class.
        return loader.getResource(ESSENTIAL_PLAYER.replace('.', '/') + ".class") != null;
    }

    /**
     * Invokes the active transformer's processor selection so the configuration added late gets picked up.
     */
    private static void selectPendingMixins() throws ReflectiveOperationException {
        MixinEnvironment environment = MixinEnvironment.getDefaultEnvironment();
        Object transformer = environment.getActiveTransformer();
        // getDeclaredField sees only fields declared on the transformer's own class. A missing
        // field throws NoSuchFieldException, which the caller catches.
        Field processorField = transformer.getClass().getDeclaredField("processor");
        processorField.setAccessible(true);
        Object processor = processorField.get(transformer);
        Method select = processor.getClass().getDeclaredMethod("select", MixinEnvironment.class);
        select.setAccessible(true);
        select.invoke(processor, environment);
    }
}
