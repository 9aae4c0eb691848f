package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.sybevex.editor.minecraft.SybevexBlockedUsers;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.PlayerTagComponents;

import net.minecraft.class_1657;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_1657.class)
abstract class PlayerDisplayNameMixin {
    @ModifyReturnValue(method = "method_5476", at = @At("RETURN"))
    private class_2561 sybevex$prependTags(class_2561 original) {
        class_1657 player = (class_1657) (Object) this;
        // Blocking takes priority over everything else. A blocked user's name is replaced
        // outright, even with features disabled, and no tags are added.
        if (SybevexBlockedUsers.contains(player.method_5667())) {
            return class_2561.method_43470("[blocked user]");
        }
        // Tags need both the global feature switch and the nameplate preference. Otherwise the
        // original name is returned untouched.
        if (LocalClientSettingsRuntime.featuresEnabled()
                && LocalClientSettingsRuntime.preferenceEnabled("preferences.nameplate_tags")) {
            return PlayerTagComponents.prepend(player.method_5667(), player.method_7334().getName(), original);
        }
        return original;
    }
}
