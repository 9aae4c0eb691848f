/*
 * Enables two compatibility mixins for wildfire_gender only when its installed version equals the
 * one build listed for the running Minecraft version. onLoad computes and logs this once.
 * shouldApplyMixin then admits just the exact target and mixin pairs for the gender layer and
 * breast physics classes.
 */
package dev.sybevex.editor.minecraft.compat;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class FemaleGenderMixinPlugin implements IMixinConfigPlugin {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/FemaleGenderCompat");
    private static final String MOD_ID = "wildfire_gender";
    /**
     * Written only by onLoad; stays false when the mod is absent.
     */
    private boolean supported;

    public static boolean isInstalled() { return FabricLoader.getInstance().isModLoaded(MOD_ID); }

    @Override
    public void onLoad(final String mixinPackage) {
        final FabricLoader loader = FabricLoader.getInstance();
        final Optional<ModContainer> container = loader.getModContainer(MOD_ID);
        if(container.isEmpty())
            return;
        // orElseThrow throws NoSuchElementException if no minecraft container exists.
        final String minecraft = loader.getModContainer("minecraft").orElseThrow().getMetadata().getVersion()
                .getFriendlyString();
        final String installed = container.orElseThrow().getMetadata().getVersion().getFriendlyString();
        // Several Minecraft versions can share one build; for example, 1.21.6, 1.21.7 and 1.21.8
        // all expect 4.3.4+1.21.7. Unlisted versions map to the empty string.
        final String expected = switch(minecraft) {
            case "1.21", "1.21.1" -> "3.2.1+1.21";
            case "1.21.2" -> "4.2.1+1.21.2";
            case "1.21.3" -> "4.3+1.21.3";
            case "1.21.4" -> "4.3.3+1.21.4";
            case "1.21.5" -> "4.3.4+1.21.5";
            case "1.21.6", "1.21.7", "1.21.8" -> "4.3.4+1.21.7";
            case "1.21.9" -> "5.0.0-Beta.1+1.21.9";
            case "1.21.10" -> "5.0.0-Beta.2+1.21.10";
            case "1.21.11" -> "5.0.0-Beta.3+1.21.11";
            default -> "";
        };
        // The isEmpty check keeps an unlisted Minecraft version disabled whatever the installed
        // string is.
        supported = !expected.isEmpty() && expected.equals(installed);
        // Logs at INFO when enabled and WARNING otherwise, filling the MessageFormat slots with
        // the Minecraft version, the mod version and the verdict.
        LOGGER.log(supported ? System.Logger.Level.INFO : System.Logger.Level.WARNING,
                "Female Gender animation compatibility for Minecraft {0}, mod {1}: {2}",
                minecraft, installed, supported ? "enabled" : "disabled (unlisted exact pair)");
    }

    @Override public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(final String target, final String mixin) {
        if(!supported)
            return false;
        // && binds tighter than ||, so this reads as two target-and-mixin pairs; a right mixin on
        // a wrong target is refused.
        return target.equals("com.wildfire.render.GenderLayer")
                && mixin.equals("dev.sybevex.editor.minecraft.mixin.compat.FemaleGenderLayerMixin")
                || target.equals("com.wildfire.physics.BreastPhysics")
                && mixin.equals("dev.sybevex.editor.minecraft.mixin.compat.FemaleGenderBreastPhysicsMixin");
    }

    @Override public void acceptTargets(final Set<String> mine, final Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(final String target, final ClassNode node, final String mixin,
            final IMixinInfo info) {}
    @Override public void postApply(final String target, final ClassNode node, final String mixin,
            final IMixinInfo info) {}
}
