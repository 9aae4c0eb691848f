package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.WardrobeSounds;

import net.minecraft.class_1144;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_339.class)
public abstract class AbstractWidgetSoundsMixin {
    @Shadow protected float field_22765;
    @Unique private boolean sybevex$wasHovered;

    /**
     * A control is owned when the widget class or the open screen is in dev.sybevex. The screen is
     * null when no screen is open.
     */
    @Unique private boolean sybevex$ownsControl() {
        class_437 screen = class_310.method_1551().field_1755;
        return getClass().getName().startsWith("dev.sybevex.")
            || screen != null && screen.getClass().getName().startsWith("dev.sybevex.");
    }

    @Inject(method = "method_25354", at = @At("HEAD"), cancellable = true)
    private void sybevex$click(class_1144 sounds, CallbackInfo ci) {
        // Widgets that are not owned keep vanilla's click sound.
        if (!sybevex$ownsControl()) return;
        WardrobeSounds.click(class_310.method_1551());
        // Cancelling stops vanilla's sound, so only the wardrobe click plays.
        ci.cancel();
    }

    /**
     * TAIL runs only if the render returns normally.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void sybevex$hover(class_332 graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_339 widget = (class_339) (Object) this;
        // Only visible, active widgets with a positive `field_22765` under the cursor count as hovered;
        // the hover sound plays once when that state is entered.
        boolean hovered = sybevex$ownsControl() && widget.field_22764 && widget.field_22763
            && field_22765 > 0f && widget.method_25405(mouseX, mouseY);
        if (hovered && !sybevex$wasHovered) WardrobeSounds.hover(class_310.method_1551());
        // This is updated every frame, including for widgets that are not owned, so the sound can
        // fire again after the cursor leaves and re-enters.
        sybevex$wasHovered = hovered;
    }
}
