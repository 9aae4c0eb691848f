/*
 * Changes how class_1007 renders players, driven by the PlayerRenderState that NativeRenderStates
 * holds for each player. The constructor hook registers the model for occlusion handling and adds
 * two extra layers. The whole render call is wrapped in a state scope, so nested hooks such as the
 * name hook can read the current state. Other hooks replace the skin, adjust the render offset,
 * set preview arm poses, apply animation root transforms and reset the first-person arm parts.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.editor.minecraft.FinalPlayerEmotePose;
import dev.sybevex.editor.minecraft.NativeCosmeticRenderLayer;
import dev.sybevex.editor.minecraft.NativePlayerModels;
import dev.sybevex.editor.minecraft.NativePreviewPlayer;
import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PlayerAnimationRenderRegistry;
import dev.sybevex.editor.minecraft.PlayerAnimationTransforms;
import dev.sybevex.editor.minecraft.PlayerModelOcclusion;
import dev.sybevex.editor.minecraft.PrecisePlayerRenderLayer;
import dev.sybevex.editor.minecraft.WardrobeTemporaryWorld;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.List;

import net.minecraft.class_1007;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4722;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 900 is below Mixin's default of 1000, which orders this mixin ahead of default-priority
 * ones.
 */
@Mixin(value = class_1007.class, priority = 900)
abstract class AvatarRendererMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void sybevex$registerLayers(class_5617.class_5618 context, boolean slim, CallbackInfo callback) {
        // The constructor hook runs once per renderer instance, so the model and layers are
        // registered for each renderer built.
        class_1007 renderer = (class_1007) (Object) this;
        LivingEntityRendererAccessor accessor = (LivingEntityRendererAccessor) this;
        PlayerModelOcclusion.registerPrimaryModel((class_591) (Object) renderer.method_4038());
        // The precise layer is added before the cosmetic layer and receives a part looked up from
        // the context with class_4722.field_42071.
        accessor.sybevex$addLayer(new PrecisePlayerRenderLayer(
            (class_3883) renderer, context.method_48481().method_24153(class_4722.field_42071)));
        accessor.sybevex$addLayer(new NativeCosmeticRenderLayer((class_3883) renderer));
    }

    /**
     * Wrapping the whole render keeps the render state open for the nested hooks, such as
     * sybevex$displayName. Model visibility is restored first and the state scope closed last, even
     * if rendering throws.
     */
    @WrapMethod(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V")
    private void sybevex$renderScope(class_742 player, float entityYaw, float partialTick, class_4587 poseStack,
                                    class_4597 bufferSource, int packedLight, Operation<Void> original) {
        // The state is fetched before the scope opens, so that it can be passed to open.
        PlayerRenderState state = NativeRenderStates.player(player);
        class_591<class_742> model = ((class_1007) (Object) this).method_4038();
        try (NativeRenderStates.Scope ignored = NativeRenderStates.open(state, player);
             NativePlayerModels.Visibility ignoredVisibility = NativePlayerModels.preserve(model)) {
            original.call(player, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    @Inject(method = "method_4216(Lnet/minecraft/class_742;)Lnet/minecraft/class_2960;",
        at = @At("RETURN"), cancellable = true)
    private void sybevex$skin(class_742 player, CallbackInfoReturnable<class_2960> callback) {
        // The vanilla result is always replaced with the state's skin.comp_1626(), with no
        // fallback.
        callback.setReturnValue(NativeRenderStates.player(player).skin.comp_1626());
    }

    @ModifyVariable(method = "method_4213(Lnet/minecraft/class_742;Lnet/minecraft/class_2561;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IF)V",
        at = @At("HEAD"), argsOnly = true)
    private class_2561 sybevex$displayName(class_2561 name) {
        // currentPlayer returns the state opened by sybevex$renderScope.
        PlayerRenderState state = NativeRenderStates.currentPlayer();
        // Outside sybevex$renderScope, or when no name tag is set, the vanilla name is kept.
        return state == null || state.nameTag == null ? name : state.nameTag;
    }

    @Inject(method = "method_23206(Lnet/minecraft/class_742;F)Lnet/minecraft/class_243;",
        at = @At("RETURN"), cancellable = true)
    private void sybevex$ground(class_742 player, float partialTick, CallbackInfoReturnable<class_243> callback) {
        PlayerRenderState state = NativeRenderStates.player(player);
        // The grounded offset is computed from the vanilla offset first, and the emote pose then
        // adjusts that result, so the order of the two calls matters.
        class_243 offset = WardrobeTemporaryWorld.groundedRenderOffset(state, callback.getReturnValue());
        callback.setReturnValue(FinalPlayerEmotePose.renderOffset(state, offset));
    }

    @Inject(method = "method_4218", at = @At("RETURN"))
    private void sybevex$previewProperties(class_742 player, CallbackInfo callback) {
        // Only NativePreviewPlayer instances get their arm poses overwritten, and other players
        // keep the vanilla poses.
        if (!((Object) player instanceof NativePreviewPlayer)) { return; }
        PlayerRenderState state = NativeRenderStates.player(player);
        class_591<class_742> model = ((class_1007) (Object) this).method_4038();
        // This runs at RETURN, so the state's poses override whatever the vanilla method assigned.
        model.field_3399 = state.leftArmPose;
        model.field_3395 = state.rightArmPose;
    }

    @Inject(method = "method_4217(Lnet/minecraft/class_742;Lnet/minecraft/class_4587;F)V",
        at = @At("TAIL"))
    private void sybevex$root(class_742 player, class_4587 poseStack, float partialTick, CallbackInfo callback) {
        // This runs at TAIL, after the vanilla pose-stack setup, so the animation root transform
        // is applied on top of it.
        PlayerRenderState state = NativeRenderStates.player(player);
        List<Transform> layers = PlayerAnimationRenderRegistry.findRootLayers(state);
        // A null root layer list means no per-layer data, and the single transform from find is
        // applied instead.
        if (layers == null) {
            PlayerAnimationTransforms.applyRoot(poseStack, PlayerAnimationRenderRegistry.find(state));
        } else {
            // Apply per-layer pivot offsets when the registry provides them.
            List<Vector3> pivots = PlayerAnimationRenderRegistry.findRootPivotOffsets(state);
            if (pivots == null) PlayerAnimationTransforms.applyRootLayers(poseStack, layers);
            else PlayerAnimationTransforms.applyRootLayers(poseStack, layers, pivots);
        }
    }

    /**
     * This runs at HEAD of the first-person arm render, so geometry is restored and the arm and
     * sleeve parts cleared before vanilla draws them.
     */
    @Inject(method = "method_23205", at = @At("HEAD"))
    private void sybevex$firstPerson(class_4587 poseStack, class_4597 bufferSource, int packedLight, class_742 player,
                                    class_630 arm, class_630 sleeve, CallbackInfo callback) {
        PlayerModelOcclusion.restoreRenderGeometry(((class_1007) (Object) this).method_4038());
        NativePlayerModels.clearArm(arm);
        NativePlayerModels.clearArm(sleeve);
    }
}
