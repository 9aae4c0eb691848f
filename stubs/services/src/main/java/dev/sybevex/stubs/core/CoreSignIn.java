// Sign-in stand-in of the local Core replacement: a plain stand-in, not a sign-in service.
package dev.sybevex.stubs.core;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in stand-in (a plain stand-in, not a rebuilt sign-in service): it proves nothing about the
 * Minecraft profile and holds no real accounts or second factor. It issues a session for a
 * challenge it issued, a one-time code (printed on stdout, or read with {@link #pendingMfaCode})
 * for the MFA challenges it issues, and links web access when its link page is opened. It signs
 * its tokens with a key made at start, so a token it did not issue is refused.
 */
final class CoreSignIn {
    private static final Duration CHALLENGE_LIFETIME = Duration.ofSeconds(110);
    private static final Duration SESSION_LIFETIME = Duration.ofHours(12);
    private static final Duration MFA_LIFETIME = Duration.ofMinutes(5);
    private static final Duration LINK_LIFETIME = Duration.ofMinutes(5);

    private final CoreServer core;
    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Mfa> mfaChallenges = new HashMap<>();
    private final Map<String, String> assertions = new HashMap<>();
    private final Map<UUID, Link> links = new HashMap<>();

    record Session(String token, CoreServer.User user, String sessionId, Instant expiresAt) {
    }

    private record Challenge(UUID uuid, String name, Instant expiresAt) {
    }

    private static final class Mfa {
        final CoreServer.User user;
        final String code;
        final Instant expiresAt;
        int attemptsRemaining = 3;

        Mfa(CoreServer.User user, String code, Instant expiresAt) {
            this.user = user;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Link {
        final CoreServer.User user;
        final String pollToken;
        final Instant expiresAt;
        String status = "pending";
        boolean sessionIssued;

        Link(CoreServer.User user, String pollToken, Instant expiresAt) {
            this.user = user;
            this.pollToken = pollToken;
            this.expiresAt = expiresAt;
        }
    }

    CoreSignIn(CoreServer core) {
        this.core = core;
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        this.key = new SecretKeySpec(secret, "HmacSHA256");
    }

    Map<String, Object> challenge(JsonObject body) {
        JsonObject profile = CoreServer.object(body, "profile");
        CoreServer.object(body, "client");
        UUID uuid = CoreServer.uuid(CoreServer.string(profile, "uuid", 36));
        String name = CoreServer.string(profile, "name", 16);
        if (!name.matches("[0-9A-Za-z_]{1,16}")) {
            throw new CoreServer.Fail(400, "invalid_profile", "Minecraft profile name is invalid");
        }
        String challenge = HexFormat.of().formatHex(bytes(20));
        Instant expiresAt = Instant.now().plus(CHALLENGE_LIFETIME);
        challenges.put(challenge, new Challenge(uuid, name, expiresAt));
        return CoreServer.obj("challenge", challenge, "expiresAt", CoreServer.iso(expiresAt));
    }

    Map<String, Object> session(JsonObject body) {
        Challenge challenge = challenges.remove(CoreServer.string(body, "challenge", 40));
        if (challenge == null || !challenge.expiresAt().isAfter(Instant.now())) {
            throw new CoreServer.Fail(401, "minecraft_proof_invalid", "The challenge was not issued or expired");
        }
        return newSession(core.signedIn(challenge.uuid(), challenge.name()));
    }

    Map<String, Object> newSession(CoreServer.User user) {
        String token = "cst_" + base64(bytes(32));
        Session session = new Session(token, user, UUID.randomUUID().toString(), Instant.now().plus(SESSION_LIFETIME));
        sessions.put(token, session);
        return CoreServer.obj(
                "accessToken", token,
                "tokenType", "Bearer",
                "expiresAt", CoreServer.iso(session.expiresAt()),
                "user", CoreServer.obj(
                        "id", user.id,
                        "minecraftUuid", user.uuid.toString(),
                        "minecraftName", user.name,
                        "hasWebAccess", user.webAccess));
    }

    Session session(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || !session.expiresAt().isAfter(Instant.now())) {
            throw new CoreServer.Fail(401, "session_invalid", "The client session is not valid");
        }
        return session;
    }

    void revoke(String token) {
        if (token == null || sessions.remove(token) == null) {
            throw new CoreServer.Fail(401, "session_invalid", "The client session is not valid");
        }
    }

    /** Answers like a session completion that needs MFA; the code goes to the authority route. */
    Map<String, Object> mfaChallenge(CoreServer.User user, String reason, String origin) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        String token = signed(base64(bytes(24)));
        Instant expiresAt = Instant.now().plus(MFA_LIFETIME);
        mfaChallenges.put(token, new Mfa(user, code, expiresAt));
        System.out.println("Core stand-in: MFA code for " + user.name + " is " + code);
        return CoreServer.obj(
                "status", "mfa_required",
                "reason", reason,
                "authorityUrl", origin + "api/client/auth/mfa/authority",
                "challengeToken", token,
                "expiresAt", CoreServer.iso(expiresAt),
                "user", CoreServer.obj("minecraftUuid", user.uuid.toString(), "minecraftName", user.name));
    }

    /** The code of the newest open MFA challenge of this player, or null. */
    public String pendingMfaCode(UUID minecraftUuid) {
        synchronized (core) {
            return mfaChallenges.values().stream()
                    .filter(mfa -> mfa.user.uuid.equals(minecraftUuid) && mfa.expiresAt.isAfter(Instant.now()))
                    .max(java.util.Comparator.comparing(mfa -> mfa.expiresAt))
                    .map(mfa -> mfa.code).orElse(null);
        }
    }

    Map<String, Object> authority(JsonObject body) {
        String token = CoreServer.string(body, "challenge", 4096);
        String code = CoreServer.string(body, "code", 6);
        Mfa mfa = mfaChallenges.get(token);
        if (mfa == null || !verified(token) || !mfa.expiresAt.isAfter(Instant.now())) {
            throw new CoreServer.Fail(401, "mfa_challenge_invalid", "The MFA challenge was not issued or expired");
        }
        if (!mfa.code.equals(code)) {
            mfa.attemptsRemaining--;
            boolean locked = mfa.attemptsRemaining <= 0;
            if (locked) {
                mfaChallenges.remove(token);
            }
            throw new CoreServer.Fail(401, "mfa_verification_failed", "The code is not correct",
                    CoreServer.obj("attemptsRemaining", Math.max(mfa.attemptsRemaining, 0), "locked", locked));
        }
        mfaChallenges.remove(token);
        String assertion = signed(base64(bytes(24)));
        assertions.put(assertion, mfa.user.id);
        return CoreServer.obj("assertion", assertion);
    }

    /** The user an assertion was issued for; it can be used once. */
    CoreServer.User redeemAssertion(String assertion) {
        String userId = assertion == null || !verified(assertion) ? null : assertions.remove(assertion);
        CoreServer.User user = userId == null ? null : core.userById(userId);
        if (user == null) {
            throw new CoreServer.Fail(401, "mfa_assertion_invalid", "The MFA assertion was not issued");
        }
        return user;
    }

    Map<String, Object> agreement(String registrationToken) {
        // This stand-in signs players straight in and so never issues a registration token.
        throw new CoreServer.Fail(401, "registration_invalid", "No registration is pending for this token");
    }

    Map<String, Object> startWebAccess(CoreServer.User user, String origin) {
        UUID transactionId = UUID.randomUUID();
        Link link = new Link(user, base64(bytes(32)), Instant.now().plus(LINK_LIFETIME));
        links.put(transactionId, link);
        return CoreServer.obj(
                "transactionId", transactionId.toString(),
                "browserUrl", origin + "web-access/" + transactionId,
                "pollToken", link.pollToken,
                "expiresAt", CoreServer.iso(link.expiresAt));
    }

    /** The browser side of a web-access link: opening the page links the account. */
    String openLink(UUID transactionId) {
        Link link = links.get(transactionId);
        if (link == null || !"pending".equals(status(link))) {
            throw new CoreServer.Fail(404, "link_not_found", "This link is not pending");
        }
        link.status = "linked";
        link.user.webAccess = true;
        return "Web access linked for " + link.user.name + ". You can return to the game.";
    }

    Map<String, Object> pollWebAccess(UUID transactionId, String pollToken) {
        Link link = links.get(transactionId);
        if (link == null || !link.pollToken.equals(pollToken)) {
            throw new CoreServer.Fail(401, "poll_token_invalid", "The poll token is not valid");
        }
        String status = status(link);
        if ("linked".equals(status) && !link.sessionIssued) {
            link.sessionIssued = true;
            return CoreServer.obj("status", status, "userId", link.user.id, "session", newSession(link.user));
        }
        return "linked".equals(status) ? CoreServer.obj("status", status, "userId", link.user.id)
                : CoreServer.obj("status", status);
    }

    private static String status(Link link) {
        if ("pending".equals(link.status) && !link.expiresAt.isAfter(Instant.now())) {
            link.status = "expired";
        }
        return link.status;
    }

    /** A token of the form payload "." signature, with a 43-character HMAC-SHA256 signature. */
    String signed(String payload) {
        return payload + "." + base64(mac(payload));
    }

    boolean verified(String token) {
        int dot = token.lastIndexOf('.');
        return dot > 0 && java.security.MessageDigest.isEqual(
                base64(mac(token.substring(0, dot))).getBytes(StandardCharsets.US_ASCII),
                token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII));
    }

    String randomToken() {
        return base64(bytes(32));
    }

    private byte[] mac(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private byte[] bytes(int count) {
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    static String base64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
