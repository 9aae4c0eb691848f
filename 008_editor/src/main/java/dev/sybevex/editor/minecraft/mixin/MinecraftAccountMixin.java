/*
 * Implements MinecraftSessionSwitch on class_310 by replacing the client's user, the user API
 * service and every object built from them with ones made for a prepared account. The @Mutable
 * shadows allow these final fields to be reassigned. A switch is allowed only when method_18854()
 * is true and both field_1687 and method_1562() are null. Otherwise IllegalStateException is
 * thrown before any field changes.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import dev.sybevex.editor.minecraft.accounts.MinecraftSessionSwitch;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_5520;
import net.minecraft.class_6628;
import net.minecraft.class_7569;
import net.minecraft.class_7574;
import net.minecraft.class_7853;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_310.class)
abstract class MinecraftAccountMixin implements MinecraftSessionSwitch {
	@Shadow @Final @Mutable
	private class_320 field_1726;

	@Shadow @Final @Mutable
	private UserApiService field_26902;

	@Shadow @Final @Mutable
	private CompletableFuture<ProfileResult> field_45899;

	@Shadow @Final @Mutable
	private CompletableFuture<UserApiService.UserProperties> field_47680;

	@Shadow @Final @Mutable
	private class_5520 field_26842;

	@Shadow @Final @Mutable
	private class_7853 field_39068;

	@Shadow @Final @Mutable
	private class_6628 field_41331;

	@Shadow
	private class_7574 field_39492;

	@Override
	public void sybevex$changeAccount(MinecraftSessionSwitch.Prepared account) {
		final class_310 minecraft = (class_310) (Object) this;
		if (!minecraft.method_18854() || minecraft.field_1687 != null || minecraft.method_1562() != null) {
			throw new IllegalStateException("Return to the title screen before switching accounts.");
		}

		final class_320 replacementUser = account.user();
		final UserApiService replacementApi = account.api();
		// All replacements are built before any field is written. If a constructor or factory
		// throws, the client keeps all of its old objects.
		final class_5520 replacementSocial = new class_5520(minecraft, replacementApi);
		final class_7853 replacementKeys = class_7853.method_46532(replacementApi, replacementUser, minecraft.field_1697.toPath());
		final class_6628 replacementTelemetry = new class_6628(minecraft, replacementApi, replacementUser);
		final class_7574 replacementReports = class_7574.method_44599(class_7569.method_44586(), replacementApi);
		// Both futures are already completed, so anything reading them gets the prepared account's
		// profile and properties at once.
		final CompletableFuture<ProfileResult> replacementProfile = CompletableFuture.completedFuture(account.profile());
		final CompletableFuture<UserApiService.UserProperties> replacementProperties = CompletableFuture.completedFuture(account.properties());

		// Only the old field_41331 is closed, and this happens after every replacement exists. The
		// new one is built from the new user and API.
		field_41331.close();
		field_26902 = replacementApi;
		field_26842 = replacementSocial;
		field_39068 = replacementKeys;
		field_41331 = replacementTelemetry;
		field_39492 = replacementReports;
		field_45899 = replacementProfile;
		field_47680 = replacementProperties;
		// The user field is written last, after every object derived from it has been replaced.
		field_1726 = replacementUser;
	}
}
