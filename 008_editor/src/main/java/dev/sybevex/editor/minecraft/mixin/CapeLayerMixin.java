/*
 * Routes the player cape layer's method_4177 through the per-player state that NativeRenderStates
 * resolves. An outer wrapper first lets PlayerCapeVisibilityRuntime hide the cape and
 * PlayerCapeRenderRuntime draw one itself; the vanilla body runs only when neither happens. Inside
 * that body, the hooks read the skin and the field_7559 part visibility from the state rather than
 * the player. PlayerBodyFeatureBridge adjusts poseStack after method_22903. Each
 * class_591.method_2823 draw is then recorded with PlayerCapeTextureRuntime.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PlayerBodyFeatureBridge;
import dev.sybevex.editor.minecraft.PlayerCapeRenderRuntime;
import dev.sybevex.editor.minecraft.PlayerCapeTextureRuntime;
import dev.sybevex.editor.minecraft.PlayerCapeVisibilityRuntime;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1664;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.minecraft.class_972;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_972.class)
abstract class CapeLayerMixin {
    /**
     * Skips the vanilla cape for players whose cape is hidden by {@link PlayerCapeVisibilityRuntime}.
     * Otherwise {@link PlayerCapeRenderRuntime} may draw the cape itself; if it does not, the
     * vanilla cape is rendered.
     */
    @WrapMethod(method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V")
    private void sybevex$cape(class_4587 poseStack, class_4597 bufferSource, int light,
            class_742 player, float walk, float speed, float partialTick, float age, float yaw,
            float pitch, Operation<Void> original) {
        // The state is resolved once and shared by both checks below; the inner hooks resolve it
        // again from the same player when the vanilla body runs.
        final PlayerRenderState state = NativeRenderStates.player(player);
        // Returning here also skips the torso, skin, visibility and record hooks, because they
        // only fire inside the wrapped body.
        if (PlayerCapeVisibilityRuntime.hidesVanillaCape(state)) return;
        // The cast goes through Object and a wildcard type because the mixin class is not
        // statically a class_3887; it lets this layer's method_17165 result be handed to the cape
        // runtime.
        @SuppressWarnings("unchecked")
        final class_3887<class_742, class_591<class_742>> layer =
                (class_3887<class_742, class_591<class_742>>) (class_3887<?, ?>) (Object) this;
        // A true result means the runtime already drew the cape, so the vanilla body is not called
        // and nothing is drawn twice.
        if (PlayerCapeRenderRuntime.render(
                state,
                layer.method_17165(),
                poseStack,
                bufferSource,
                light
        )) return;
        original.call(poseStack, bufferSource, light, player, walk, speed, partialTick, age, yaw, pitch);
    }

    /**
     * With no ordinal, this fires after every method_22903 call in method_4177, so the bridge's
     * pose changes apply to whatever the layer draws after that point.
     */
    @Inject(
        method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4587;method_22903()V",
            shift = At.Shift.AFTER
        )
    )
    private void sybevex$torso(
        class_4587 poseStack,
        class_4597 bufferSource,
        int light,
        class_742 player,
        float walk,
        float speed,
        float partialTick,
        float age,
        float yaw,
        float pitch,
        CallbackInfo info
    ) {
        PlayerBodyFeatureBridge.apply(
                NativeRenderStates.player(player),
                poseStack
        );
    }

    @WrapOperation(
        method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_742;method_52814()Lnet/minecraft/class_8685;"
        )
    )
    private class_8685 sybevex$skin(class_742 player, Operation<class_8685> original) {
        return NativeRenderStates.player(player).skin;
    }

    @WrapOperation(
        method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_742;method_7348(Lnet/minecraft/class_1664;)Z"
        )
    )
    private boolean sybevex$showCape(class_742 player, class_1664 part, Operation<Boolean> original) {
        // Only part field_7559 is redirected to the state's showCape flag; any other part still
        // goes to the player through the original call.
        return part == class_1664.field_7559
                ? NativeRenderStates.player(player).showCape
                : original.call(player, part);
    }

    /**
     * Renders the cape model, then records the submission for the player currently being rendered.
     */
    @WrapOperation(
        method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_591;method_2823(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;II)V"
        )
    )
    private void sybevex$record(
        class_591<?> model,
        class_4587 poseStack,
        class_4588 buffer,
        int light,
        int overlay,
        Operation<Void> original
    ) {
        // The model draw runs first, so the submission is recorded after it; when no player is
        // current, nothing is recorded.
        original.call(model, poseStack, buffer, light, overlay);

        PlayerRenderState state = NativeRenderStates.currentPlayer();
        if (state != null)
            PlayerCapeTextureRuntime.recordRemoteSubmission(state);
    }
}
