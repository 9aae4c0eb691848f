/*
 * Enables a mixin configuration only when the installed JEGN version is on an exact-match
 * allowlist. onLoad looks up the mod under the id jeg and sets the supported flag.
 * shouldApplyMixin returns that flag for every mixin in the configuration. If the mod is absent,
 * the flag stays false and nothing is logged.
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

public final class JegnMixinPlugin implements IMixinConfigPlugin {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/JegnCompat");
    /**
     * Compared with the friendly version string by plain equality, so "1.8.0" enables the mixins
     * while "1.8.1" disables them.
     */
    private static final Set<String> SUPPORTED_VERSIONS = Set.of("1.8.0");
    private boolean supported;

    @Override
    public void onLoad(String mixinPackage) {
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer("jeg");
        if (container.isEmpty()) {
            return;
        }
        String version = container.orElseThrow().getMetadata().getVersion().getFriendlyString();
        supported = SUPPORTED_VERSIONS.contains(version);
        // Logs at INFO when enabled and at WARNING when the installed version is not listed, so a
        // skipped compatibility path shows up in the log.
        LOGGER.log(supported ? System.Logger.Level.INFO : System.Logger.Level.WARNING,
                supported
                        ? "Enabled first-person arm compatibility for JEGN " + version
                        : "JEGN " + version + " was not audited; arm compatibility is disabled");
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String target, String mixin) { return supported; }
    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
}
