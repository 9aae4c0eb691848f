/*
 * Enables the EMF/ETF compatibility mixins only when Entity Model Features has a version in
 * SUPPORTED_VERSIONS and Entity Texture Features is also loaded. onLoad runs first and stores the
 * result in supported. shouldApplyMixin then returns that flag for every mixin, and one mixin also
 * requires ETF 7.1.1.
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

/** Enables EMF/ETF compatibility mixins only for an audited Entity Model Features build. */
public final class EmfMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/EmfCompat");
    private static final String MOD_ID = "entity_model_features";
    private static final String ETF_MOD_ID = "entity_texture_features";
    private static final Set<String> SUPPORTED_VERSIONS = Set.of("3.2.6");
    /**
     * Written only by onLoad and read by shouldApplyMixin; it stays false when either mod is
     * missing.
     */
    private boolean supported;

    /** Returns whether both Entity Model Features and Entity Texture Features are loaded. */
    public static boolean isInstalled() {
        FabricLoader loader = FabricLoader.getInstance();
        return loader.isModLoaded(MOD_ID) && loader.isModLoaded(ETF_MOD_ID);
    }

    /** Validates the exact EMF build whose renderer contracts were audited. */
    @Override
    public void onLoad(String mixinPackage) {
        FabricLoader loader = FabricLoader.getInstance();
        Optional<ModContainer> container = loader.getModContainer(MOD_ID);
        // Returning here also skips logging, so a missing mod stays silent while an unlisted
        // version is warned about.
        if (container.isEmpty() || !loader.isModLoaded(ETF_MOD_ID))
            return;
        String installedVersion = container.orElseThrow().getMetadata().getVersion()
                .getFriendlyString();
        // Exact match on the friendly version string, so a suffixed build such as 3.2.6+1 is not
        // accepted.
        supported = SUPPORTED_VERSIONS.contains(installedVersion);
        if (supported)
            LOGGER.debug("Enabled EMF/ETF preview compatibility for Entity Model Features {}",
                    installedVersion);
        else
            LOGGER.warn("Entity Model Features {} was not audited; Sybevex EMF/ETF compatibility is disabled",
                    installedVersion);
    }

    @Override public String getRefMapperConfig() { return null; }

    /** Disables every targeted mixin on an unverified EMF build. */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Needs a second exact version, ETF's, in addition to the EMF check; a missing ETF
        // container gives false.
        if (mixinClassName.endsWith("EtfSkinImportPreviewMixin"))
            return supported && FabricLoader.getInstance().getModContainer(ETF_MOD_ID)
                    .map(mod -> "7.1.1".equals(mod.getMetadata().getVersion().getFriendlyString()))
                    .orElse(false);
        return supported;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
