/*
 * Routes class_635's session join through MinecraftAccountJoinRetry and records any account that
 * cannot be refreshed. The redirect in method_2892 sets sybevex$missingAccount when refreshForJoin
 * runs its missing-account callback. Later, the HEAD hook of method_10839 captures a recovery
 * attempt from that account. The TAIL hook then passes both values to
 * MinecraftAccountJoinRecovery.offer. The capture happens at HEAD, before the original body of
 * method_10839 runs.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import dev.sybevex.editor.minecraft.accounts.MinecraftAccountJoinRecovery;
import dev.sybevex.editor.minecraft.accounts.MinecraftAccountJoinRetry;
import dev.sybevex.editor.minecraft.accounts.MinecraftAccounts;

import java.util.UUID;

import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_635;
import net.minecraft.class_9812;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_635.class)
abstract class MinecraftAccountJoinMixin {
	@Shadow @Final
	private class_310 field_3708;

	@Shadow @Final
	private class_2535 field_3707;

	/**
	 * Only the refresh callback in sybevex$refreshExpiredJoin sets this field, and nothing in this
	 * class clears it. Null means no account was reported missing.
	 */
	@Unique
	private volatile class_320 sybevex$missingAccount;

	@Unique
	private MinecraftAccountJoinRecovery.Attempt sybevex$failedJoin;

	@Inject(method = "method_10839", at = @At("HEAD"))
	private void sybevex$captureExpiredJoin(class_9812 details, CallbackInfo callback) {
		// When no account was reported missing, this stays null, and offer receives null for both
		// the account and the attempt.
		sybevex$failedJoin = sybevex$missingAccount == null
				? null
				: MinecraftAccountJoinRecovery.capture(field_3708, sybevex$missingAccount);
	}

	@Inject(method = "method_10839", at = @At("TAIL"))
	private void sybevex$offerAccount(class_9812 details, CallbackInfo callback) {
		MinecraftAccountJoinRecovery.offer(field_3708, sybevex$missingAccount, sybevex$failedJoin);
	}

	@Redirect(method = "method_2892", at = @At(value = "INVOKE", target = "Lcom/mojang/authlib/minecraft/MinecraftSessionService;joinServer(Ljava/util/UUID;Ljava/lang/String;Ljava/lang/String;)V"))
	private void sybevex$refreshExpiredJoin(MinecraftSessionService service, UUID profileId, String accessToken, String serverId) throws AuthenticationException {
		final class_320 user = field_3708.method_1548();
		// The retry path handles only a join that uses the current user's exact profile id and
		// access token. Any other pair is sent straight to joinServer, as the original did.
		if (!user.method_44717().equals(profileId) || !user.method_1674().equals(accessToken)) {
			service.joinServer(profileId, accessToken, serverId);
			return;
		}

		// join receives four pieces. The first calls joinServer with a refreshed user's id and
		// token for the same serverId. The second asks refreshForJoin for a refreshed user,
		// passing field_3707::method_10758 and a callback that marks this user missing. The third
		// is the current user. The last accepts a refreshed user only while
		// field_3707.method_10758() holds and the client's current user is that same object.
		MinecraftAccountJoinRetry.join(
				user,
				refreshed -> service.joinServer(refreshed.method_44717(), refreshed.method_1674(), serverId),
				() -> MinecraftAccounts.refreshForJoin(user, field_3707::method_10758, () -> sybevex$missingAccount = user),
				refreshed -> field_3707.method_10758() && field_3708.method_1548() == refreshed);
	}
}
