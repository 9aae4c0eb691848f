/*
 * Decides at load time whether Traveler's Backpack compatibility mixins apply, by checking the
 * installed mod version against an allowlist. onLoad runs first and stores the result in
 * supported. shouldApplyMixin then returns that one flag for every target and mixin pair, so the
 * set is applied or skipped as a whole. When the mod is missing, nothing is logged and the flag
 * stays false.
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

public final class TravelersBackpackMixinPlugin implements IMixinConfigPlugin {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/TravelersBackpackCompat");
    private static final String MOD_ID = "travelersbackpack";
    /**
     * Matched exactly against the friendly version string: "11.3.1" enables the mixins, while
     * "11.3.2" logs a warning and disables them.
     */
    private static final Set<String> SUPPORTED_VERSIONS = Set.of("11.3.1");

    /**
     * Written only in onLoad and read in shouldApplyMixin, so the answer relies on Mixin calling
     * onLoad before asking about any mixin.
     */
    private boolean supported;

    @Override
    public void onLoad(String mixinPackage) {
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(MOD_ID);
        if (container.isEmpty()) {
            return;
        }
        String installedVersion = container.orElseThrow().getMetadata().getVersion().getFriendlyString();
        supported = SUPPORTED_VERSIONS.contains(installedVersion);
        if (supported) {
            LOGGER.log(System.Logger.Level.INFO,
                    "Enabled animation compatibility for Traveler's Backpack " + installedVersion);
        } else {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Traveler's Backpack " + installedVersion
                            + " was not audited; Sybevex animation compatibility is disabled");
        }
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return supported; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
