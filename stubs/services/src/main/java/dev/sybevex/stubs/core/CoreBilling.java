// Billing stand-in of the local Core replacement: a plain stand-in that answers unpaid.
package dev.sybevex.stubs.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Billing stand-in (a plain stand-in, not a payment service): every account starts with no Stars
 * and nothing here sells Stars, so a purchase that costs Stars is refused as unpaid (not enough
 * Stars) unless a test's own call to {@link #credit} has put Stars on that account. It knows only
 * the promo codes a test's own call to {@link #addPromoCode} gives it; each is redeemed once per
 * account.
 */
public final class CoreBilling {
    private final CoreServer core;
    private final Map<String, PromoCode> promoCodes = new HashMap<>();

    /** A promo code: the cosmetic (or null) and Stars it grants, and the accounts that redeemed it. */
    private record PromoCode(String code, String cosmeticId, long stars, Set<String> redeemedBy) {
    }

    CoreBilling(CoreServer core) {
        this.core = core;
    }

    /** For tests only: adds Stars to the account of a player who has signed in. */
    public void credit(UUID minecraftUuid, long stars) {
        if (stars <= 0) {
            throw new IllegalArgumentException("stars must be positive");
        }
        synchronized (core) {
            CoreServer.User user = core.operatorTarget(minecraftUuid);
            user.balanceStars += stars;
            core.realtime().balanceChanged(user);
        }
    }

    /**
     * For tests only: a gift of a cosmetic bought elsewhere by one player for another, both signed
     * in; it shows in the recipient's gift inbox. Returns its purchase id.
     */
    public String gift(UUID senderUuid, UUID recipientUuid, String cosmeticId) {
        synchronized (core) {
            CoreServer.User from = core.userByUuid(senderUuid);
            CoreServer.User to = core.userByUuid(recipientUuid);
            if (from == null || to == null) {
                throw new IllegalArgumentException("Both players must have signed in");
            }
            CoreServer.Cosmetic cosmetic = core.cosmetic(cosmeticId);
            if (cosmetic.price() == null) {
                throw new IllegalArgumentException("This cosmetic is not for sale");
            }
            return core.addGift(from, to, cosmetic);
        }
    }

    /** For tests only: adds a promo code (1 to 12 letters or digits) granting this cosmetic (or null) and Stars. */
    public void addPromoCode(String code, String cosmeticId, long stars) {
        if (!code.matches("[A-Z0-9]{1,12}") || stars < 0 || cosmeticId == null && stars == 0) {
            throw new IllegalArgumentException("A promo code is 1 to 12 capitals or digits and grants something");
        }
        synchronized (core) {
            if (cosmeticId != null) {
                core.cosmetic(cosmeticId);
            }
            promoCodes.put(code, new PromoCode(code, cosmeticId, stars, new HashSet<>()));
        }
    }

    Map<String, Object> purchaseCosmetic(CoreServer.User user, String cosmeticId) {
        CoreServer.Cosmetic cosmetic = core.cosmetic(cosmeticId);
        if (cosmetic.price() == null) {
            throw new CoreServer.Fail(409, "not_for_sale", "This cosmetic is not for sale");
        }
        if (core.owns(user, cosmetic)) {
            throw new CoreServer.Fail(409, "already_owned", "This cosmetic is already owned");
        }
        return charge(user, List.of(cosmetic));
    }

    Map<String, Object> purchaseMorphPackage(CoreServer.User user, String packageId) {
        List<CoreServer.Cosmetic> members = core.catalogue().values().stream()
                .filter(cosmetic -> packageId.equals(cosmetic.morphPackageId()))
                .toList();
        if (members.isEmpty()) {
            throw new CoreServer.Fail(404, "morph_package_not_found", "No such morph package");
        }
        return charge(user, members.stream().filter(cosmetic -> !core.owns(user, cosmetic)).toList());
    }

    Map<String, Object> purchaseMany(CoreServer.User user, JsonObject body) {
        JsonArray ids = body.getAsJsonArray("cosmeticIds");
        if (ids == null || ids.isEmpty() || ids.size() > 64) {
            throw new CoreServer.Fail(400, "invalid_request", "cosmeticIds must list 1 to 64 cosmetics");
        }
        Set<CoreServer.Cosmetic> cosmetics = new LinkedHashSet<>();
        for (JsonElement id : ids) {
            CoreServer.Cosmetic cosmetic = core.cosmetic(id.getAsString());
            if (cosmetic.price() == null) {
                throw new CoreServer.Fail(409, "not_for_sale", cosmetic.id() + " is not for sale");
            }
            if (!core.owns(user, cosmetic)) {
                cosmetics.add(cosmetic);
            }
        }
        return charge(user, new ArrayList<>(cosmetics));
    }

    Map<String, Object> previewPromoCode(CoreServer.User user, JsonObject body) {
        PromoCode promo = promoCode(body);
        boolean redeemed = promo.redeemedBy().contains(user.id);
        return CoreServer.obj(
                "code", promo.code(),
                "redeemed", redeemed,
                "redeemable", !redeemed,
                "stars", promo.stars(),
                "cosmetic", promo.cosmeticId() == null ? null : core.remoteCosmetic(core.cosmetic(promo.cosmeticId()), user));
    }

    Map<String, Object> redeemPromoCode(CoreServer.User user, JsonObject body) {
        PromoCode promo = promoCode(body);
        if (!promo.redeemedBy().add(user.id)) {
            throw new CoreServer.Fail(409, "promo_code_already_redeemed", "This promo code was already redeemed");
        }
        if (promo.cosmeticId() != null) {
            user.purchased.add(promo.cosmeticId());
        }
        if (promo.stars() > 0) {
            user.balanceStars += promo.stars();
            core.realtime().balanceChanged(user);
        }
        return CoreServer.obj("code", promo.code(), "cosmeticId", promo.cosmeticId(), "stars", promo.stars(),
                "balanceStars", user.balanceStars);
    }

    private PromoCode promoCode(JsonObject body) {
        PromoCode promo = promoCodes.get(CoreServer.string(body, "code", 64).toUpperCase(java.util.Locale.ROOT));
        if (promo == null) {
            throw new CoreServer.Fail(404, "promo_code_not_found", "This promo code does not exist");
        }
        return promo;
    }

    private Map<String, Object> charge(CoreServer.User user, List<CoreServer.Cosmetic> cosmetics) {
        if (cosmetics.isEmpty()) {
            throw new CoreServer.Fail(409, "already_owned", "Everything here is already owned");
        }
        core.requireUnlocked(user, user.lockPaidPurchases);
        long total = cosmetics.stream().mapToLong(cosmetic -> cosmetic.price() == null ? 0L : cosmetic.price()).sum();
        if (user.balanceStars < total) {
            throw new CoreServer.Fail(402, "insufficient_stars", "Not enough Stars",
                    CoreServer.obj("requiredStars", total, "balanceStars", user.balanceStars));
        }
        user.balanceStars -= total;
        cosmetics.forEach(cosmetic -> user.purchased.add(cosmetic.id()));
        core.realtime().balanceChanged(user);
        return CoreServer.obj(
                "purchased", cosmetics.stream().map(CoreServer.Cosmetic::id).toList(),
                "spentStars", total,
                "balanceStars", user.balanceStars);
    }
}
