package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.sybevex.editor.minecraft.SybevexBlockedUsers;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.PlayerTagComponents;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_355.class)
abstract class PlayerTabOverlayMixin {
    /**
     * Mirrors the nameplate hook but takes UUID and name from the entry's profile and uses the
     * separate tablist preference, so the two toggle independently.
     */
    @ModifyReturnValue(method = "method_1918", at = @At("RETURN"))
    private class_2561 sybevex$prependTags(class_2561 original, class_640 playerInfo) {
        // The blocked check runs first and ignores the feature settings.
        if (SybevexBlockedUsers.contains(playerInfo.method_2966().getId())) {
            return class_2561.method_43470("[blocked user]");
        }
        if (LocalClientSettingsRuntime.featuresEnabled()
                && LocalClientSettingsRuntime.preferenceEnabled("preferences.tablist_tags")) {
            return PlayerTagComponents.prepend(
                    playerInfo.method_2966().getId(), playerInfo.method_2966().getName(), original);
        }
        return original;
    }
}
