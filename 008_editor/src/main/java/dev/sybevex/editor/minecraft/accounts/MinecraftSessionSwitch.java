/*
 * Prepares a Minecraft account for switching by fetching its user API properties and profile in
 * advance, then passes the bundle to an implementer's sybevex$changeAccount. prepare performs the
 * network calls and throws on a missing or mismatched profile, so only a checked account reaches
 * the switch.
 */
package dev.sybevex.editor.minecraft.accounts;

public interface MinecraftSessionSwitch {
    record Prepared(net.minecraft.class_320 user, com.mojang.authlib.yggdrasil.ProfileResult profile,
                    com.mojang.authlib.minecraft.UserApiService api, com.mojang.authlib.minecraft.UserApiService.UserProperties properties) {
        @Override public String toString() { return "PreparedMinecraftAccount[credentials redacted]"; }
    }

    static Prepared prepare(net.minecraft.class_320 user) throws Exception {
        var client = net.minecraft.class_310.method_1551();
        var api = new com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService(client.method_1487())
            .createUserApiService(user.method_1674());
        var properties = api.fetchProperties();
        var profile = client.method_1495().fetchProfile(user.method_44717(), true);
        // The fetched profile id must equal the id that was requested. Otherwise the user sees a
        // retry message and no switch takes place.
        if (profile == null || !profile.profile().getId().equals(user.method_44717())) {
            throw new MinecraftMicrosoftLogin.IOExceptionSafe("Minecraft profile could not be loaded. Try again.");
        }
        return new Prepared(user, profile, api, properties);
    }

    void sybevex$changeAccount(Prepared prepared);
}
