/*
 * Chooses the skin drawn for each wardrobe actor: an uploaded texture from the dev state, the
 * account skin, or the skin the caller supplies, with an optional slim or wide model override.
 * applyDevState runs on the render thread. It creates a texture registry only when some actor
 * names a skin file, assigns a texture to each of the 16 actors, and falls back to the account for
 * actors with no file or a failed load. skinFor is consulted during rendering, directly or through
 * applyTo, and reads the state applyDevState left behind. All of this state is static and guarded
 * by the class lock.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_8685;

/**
 * Skin source selection for wardrobe actors.
 */
public final class WardrobeActorSkinRuntime {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeActorSkins");
    /**
     * The actor settings last applied. applyDevState compares against them to skip redundant
     * reloads, and skinFor reads them by actor index.
     */
    private static List<WardrobeDevState.Actor> configuredActors = List.of();
    /**
     * Indices of the actors whose uploaded texture was assigned successfully.
     */
    private static Set<Integer> customActors = Set.of();
    private static ActorSkinTextureRegistry textures;

    private WardrobeActorSkinRuntime() {
    }

    static synchronized void applyDevState(WardrobeDevState state) {
        RenderSystem.assertOnRenderThread();
        Objects.requireNonNull(state, "state");
        if (state.actors().equals(configuredActors)) {
            return;
        }
        boolean needsTextures = state.actors().stream()
            .anyMatch(actor -> !actor.skinAsset().isEmpty());
        // The registry is created lazily, so dev states without uploaded skins never allocate one.
        if (needsTextures && textures == null) {
            textures = new ActorSkinTextureRegistry(class_310.method_1551());
        }
        LinkedHashSet<Integer> loaded = new LinkedHashSet<>();
        for (int actorIndex = 1; actorIndex <= 16; actorIndex++) {
            WardrobeDevState.Actor actor = state.actor(actorIndex);
            if (actor.skinAsset().isEmpty()) {
                if (textures != null) {
                    textures.useAccount(actorIndex);
                }
                continue;
            }
            try {
                Path source = WardrobeDevStateRuntime.resolveAsset(actor.skinAsset());
                if (!Files.isRegularFile(source)) {
                    throw new IOException("Uploaded actor skin is missing");
                }
                // textures is non-null here, because this actor's non-empty asset made
                // needsTextures true.
                textures.assign(actorIndex, source);
                loaded.add(actorIndex);
            } catch (Exception failure) {
                if (textures != null) {
                    textures.useAccount(actorIndex);
                }
                LOGGER.log(System.Logger.Level.WARNING,
                    "Could not load wardrobe actor skin " + actor.skinAsset(),
                    failure);
            }
        }
        // If no upload succeeded, for example because every file was missing, the registry is
        // closed and dropped.
        if (loaded.isEmpty() && textures != null) {
            textures.close();
            textures = null;
        }
        configuredActors = state.actors();
        customActors = Set.copyOf(loaded);
    }

    public static synchronized void applyTo(PlayerRenderState state) {
        Objects.requireNonNull(state, "state");
        // In the development profile, package NPCs keep their own skin untouched.
        if (SybevexBuildProfile.development()
            && WardrobePackageNpcRuntime.owns(state)) {
            return;
        }
        state.skin = skinFor(state.id, state.skin);
    }

    public static synchronized class_8685 skinFor(int entityId,
                                                  class_8685 source) {
        if (SybevexBuildProfile.development()
            && WardrobePackageNpcRuntime.owns(entityId)) {
            return source;
        }
        int actorIndex = WardrobeTemporaryWorld.actorIndex(entityId);
        // Entity ids outside the configured actors keep the supplied skin.
        if (actorIndex < 1 || actorIndex > configuredActors.size()) {
            return source;
        }
        // Actors that use a remote skin keep the given source unchanged.
        if (WardrobeActorCosmeticPreviewRuntime.usesRemoteSkin(actorIndex)) {
            return source;
        }
        WardrobeDevState.Actor actor = configuredActors.get(actorIndex - 1);
        // A skinSource of 1 with no uploaded file switches to the account skin. Otherwise only the
        // preview actor gets cape resolution for the signed-in profile.
        if (actor.skinSource() == 1
            && actor.skinAsset().isEmpty()) {
            source = SybevexSkinRuntime.accountSkin();
        } else if (WardrobeTemporaryWorld.isPreviewActor(entityId)) {
            // The preview actor takes the capes resolved for the signed-in account.
            source = MinecraftCapeRuntime.resolve(
                class_310.method_1551().method_1548().method_44717(),
                source
            );
        }
        class_8685.class_7920 modelType = requestedModel(
            actor.skinModel(),
            source.comp_1629()
        );
        // A successfully loaded upload replaces the source entirely, though it still takes the
        // requested model type.
        if (textures != null && customActors.contains(actorIndex)) {
            return textures.skin(actorIndex, modelType);
        }
        // A new skin object is built only when the model type differs, so an unchanged source is
        // returned as is.
        return source.comp_1629() == modelType
            ? source
            : new class_8685(
                source.comp_1626(),
                source.comp_1911(),
                source.comp_1627(),
                source.comp_1628(),
                modelType,
                source.comp_1630()
            );
    }

    /**
     * "slim" and "wide" force a model. Any other setting keeps the source's model, which must then
     * be non-null.
     */
    static class_8685.class_7920 requestedModel(String setting,
                                                class_8685.class_7920 source) {
        return switch (setting) {
            case "slim" -> class_8685.class_7920.field_41122;
            case "wide" -> class_8685.class_7920.field_41123;
            default -> Objects.requireNonNull(source, "source");
        };
    }

    static synchronized void clear() {
        RenderSystem.assertOnRenderThread();
        if (textures != null) {
            textures.close();
        }
        textures = null;
        customActors = Set.of();
        configuredActors = List.of();
    }
}
