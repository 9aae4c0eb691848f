/*
 * Decides which cape and elytra compatibility mixins load by matching exact pairs of Minecraft
 * version and mod version. For each mixin, shouldApplyMixin maps the target class to a mod id.
 * installed then reads that mod's version from Fabric and checks it with supports. getMixins adds
 * ElytraPhysicsLayerScopeMixin only on the versions inlineSelection lists. Nothing is cached, so
 * every answer is recomputed from the loader.
 */
package dev.sybevex.editor.minecraft.compat;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies cape physics compatibility mixins only for exactly listed mod builds. */
public final class CapePhysicsMixinPlugin implements IMixinConfigPlugin {
    /**
     * Uses exact string equality, and any null, unknown mod id or unlisted Minecraft version gives
     * false. For example, waveycapes at 1.21.9 needs exactly 1.8.0, so 1.11.1 is refused there but
     * accepted at 1.21.8.
     */
    public static boolean supports(final String minecraftVersion, final String modId, final String version) {
        if(minecraftVersion == null || modId == null || version == null)
            return false;
        return switch(modId) {
            case "waveycapes" -> switch(minecraftVersion) {
                case "1.21", "1.21.6", "1.21.7" -> version.equals("1.6.2");
                case "1.21.1", "1.21.3", "1.21.4", "1.21.5", "1.21.8", "1.21.10", "1.21.11" -> version.equals("1.11.1");
                case "1.21.9" -> version.equals("1.8.0");
                default -> false;
            };
            case "elytra_physics" -> switch(minecraftVersion) {
                case "1.21", "1.21.1" -> version.equals("2.6.2_mc1.21.1");
                case "1.21.2", "1.21.3", "1.21.4" -> version.equals("2.2_mc1.21.2+");
                case "1.21.5", "1.21.6", "1.21.7", "1.21.8" -> version.equals("2.3_mc1.21.5-6");
                case "1.21.9", "1.21.10" -> version.equals("2.4_mc1.21.9-10");
                case "1.21.11" -> version.equals("2.5_mc1.21.11");
                default -> false;
            };
            case "cloth-cloaks" -> minecraftVersion.equals("1.21.11") && version.equals("1.0.0");
            default -> false;
        };
    }

    /**
     * Falls back to the empty string when no minecraft container exists, and no case in supports
     * or inlineSelection matches that.
     */
    private static String minecraft() {
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("");
    }

    /**
     * True only for 1.21.2 through 1.21.8.
     */
    private static boolean inlineSelection() {
        return switch(minecraft()) {
            case "1.21.2", "1.21.3", "1.21.4", "1.21.5", "1.21.6", "1.21.7", "1.21.8" -> true;
            default -> false;
        };
    }

    private static boolean installed(final String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> supports(minecraft(), modId, container.getMetadata().getVersion().getFriendlyString()))
                .orElse(Boolean.FALSE);
    }

    @Override public void onLoad(final String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Checked by mixin name before the target mapping, so this mixin also needs the
        // inlineSelection range.
        if(mixinClassName.endsWith(".ElytraPhysicsLayerScopeMixin"))
            return inlineSelection() && installed("elytra_physics");
        // Any other target maps to the empty id, for which installed returns false, because
        // supports has no case for it.
        final String modId = targetClassName.startsWith("dev.tr7zw.waveycapes.") ? "waveycapes"
                : targetClassName.startsWith("pheological.clothcloaks.") ? "cloth-cloaks"
                : targetClassName.equals("me.ImJoshh.elytra_physics.ElytraPhysics")
                        || targetClassName.equals("me.ImJoshh.elytra_physics.ElytraPhysicsTransformations") ? "elytra_physics" : "";
        return installed(modId);
    }

    @Override public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {}

    /**
     * Matches the shouldApplyMixin condition, so the extra mixin is only registered where it would
     * also be applied.
     */
    @Override public List<String> getMixins() {
        return inlineSelection() && installed("elytra_physics") ? List.of("ElytraPhysicsLayerScopeMixin") : List.of();
    }

    @Override public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}
    @Override public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}
}
