/*
 * Turns a mixin configuration on or off depending on whether the Flashback mod is loaded. Mixin
 * calls onLoad first, which records Flashback's presence in the supported flag. shouldApplyMixin
 * then answers from that flag for every mixin, so the whole set is applied or skipped together.
 * Any installed version is accepted.
 */
package dev.sybevex.editor.minecraft.compat;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Loads the replay snapshot bridges only when Flashback is installed. */
public final class FlashbackMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/FlashbackCompat");
    private static final String MOD_ID = "flashback";
    private boolean supported;

    /**
     * Asks the loader on each call and ignores the supported flag, so it also works outside the
     * mixin lifecycle.
     */
    public static boolean isInstalled() {
        return FabricLoader.getInstance().isModLoaded(MOD_ID);
    }

    @Override
    public void onLoad(String mixinPackage) {
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(MOD_ID);
        if (container.isEmpty()) {
            return;
        }
        // Set before the version is read, so any installed Flashback version enables the bridges;
        // the version only appears in the debug log. When the mod is absent, the flag keeps its
        // default of false.
        supported = true;
        String installedVersion = container.orElseThrow().getMetadata().getVersion().getFriendlyString();
        LOGGER.debug("Enabling capability-checked replay snapshots for Flashback {}", installedVersion);
    }

    /**
     * Null selects the default refmap, and the null from getMixins adds no mixins beyond those the
     * configuration lists.
     */
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return supported; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
