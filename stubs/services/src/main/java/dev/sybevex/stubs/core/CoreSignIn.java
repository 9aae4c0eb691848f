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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in stand-in (a plain stand-in, not a rebuilt sign-in service): it proves nothing about the
 * Minecraft profile. A profile it does not know gets the agreement first; the account exists once
 * the current agreement is accepted. Known accounts get a session for a challenge it issued, or,
 * with protection on, an MFA challenge: the code is time-based (30-second steps, HMAC-SHA1, six
 * digits, as authenticator apps use) from a secret made when protection is turned on, and the
 * current code of each such account is printed on stdout at every step (tests read it with
 * {@link #pendingMfaCode}). It links web access when its link page is opened. It signs its tokens
 * with a key made at start, so a token it did not issue is refused.
 */
final class CoreSignIn {
    private static final Duration CHALLENGE_LIFETIME = Duration.ofSeconds(110);
    private static final Duration SESSION_LIFETIME = Duration.ofHours(12);
    private static final Duration MFA_LIFETIME = Duration.ofMinutes(5);
    private static final Duration LINK_LIFETIME = Duration.ofMinutes(5);
    private static final Duration REGISTRATION_LIFETIME = Duration.ofMinutes(10);
    private static final long MFA_STEP_MILLIS = 30_000L;
    private static final String TERMS_VERSION = "2026-01";
    private static final String GUIDELINES_VERSION = "2026-01";
    private static final String SIGNUP_PROMPTS_VERSION = "1";

    private final CoreServer core;
    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Mfa> mfaChallenges = new HashMap<>();
    private final Map<String, String> assertions = new HashMap<>();
    private final Map<UUID, Link> links = new HashMap<>();
    private final Map<String, Challenge> registrations = new HashMap<>();
    private final Map<CoreServer.User, byte[]> mfaSecrets = new HashMap<>();
    private final ScheduledExecutorService mfaPrinter = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "core-stand-in-mfa-codes");
        thread.setDaemon(true);
        return thread;
    });

    record Session(String token, CoreServer.User user, String sessionId, Instant expiresAt) {
    }

    private record Challenge(UUID uuid, String name, Instant expiresAt) {
    }

    private static final class Mfa {
        final CoreServer.User user;
        final Instant expiresAt;
        int attemptsRemaining = 3;

        Mfa(CoreServer.User user, Instant expiresAt) {
            this.user = user;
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
        mfaPrinter.scheduleAtFixedRate(this::printMfaCodes, MFA_STEP_MILLIS - System.currentTimeMillis() % MFA_STEP_MILLIS,
                MFA_STEP_MILLIS, TimeUnit.MILLISECONDS);
    }

    void close() {
        mfaPrinter.shutdownNow();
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

    Map<String, Object> session(JsonObject body, String origin) {
        Challenge challenge = challenges.remove(CoreServer.string(body, "challenge", 40));
        if (challenge == null || !challenge.expiresAt().isAfter(Instant.now())) {
            throw new CoreServer.Fail(401, "minecraft_proof_invalid", "The challenge was not issued or expired");
        }
        if (core.userByUuid(challenge.uuid()) == null) {
            String token = "cmq_register_v1_" + base64(bytes(32));
            Instant expiresAt = Instant.now().plus(REGISTRATION_LIFETIME);
            registrations.put(token, new Challenge(challenge.uuid(), challenge.name(), expiresAt));
            return CoreServer.obj(
                    "status", "agreement_required",
                    "registrationToken", token,
                    "expiresAt", CoreServer.iso(expiresAt),
                    "termsVersion", TERMS_VERSION,
                    "communityGuidelinesVersion", GUIDELINES_VERSION,
                    "signupPromptsVersion", SIGNUP_PROMPTS_VERSION,
                    "existingAccount", false,
                    "user", CoreServer.obj("minecraftUuid", challenge.uuid().toString(), "minecraftName", challenge.name()));
        }
        CoreServer.User user = core.signedIn(challenge.uuid(), challenge.name());
        return mfaSecrets.containsKey(user) ? mfaChallenge(user, "initial_login", origin) : newSession(user);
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

    /** Protection turned on makes the account's MFA secret (kept while it stays on); turned off drops it. */
    void protect(CoreServer.User user, boolean on) {
        if (!on) {
            mfaSecrets.remove(user);
        } else if (!mfaSecrets.containsKey(user)) {
            mfaSecrets.put(user, bytes(20));
            System.out.println("Core stand-in: protection is on for " + user.name + "; its MFA code is now "
                    + mfaCode(mfaSecrets.get(user), System.currentTimeMillis() / MFA_STEP_MILLIS)
                    + " and changes every 30 seconds");
        }
    }

    private void printMfaCodes() {
        synchronized (core) {
            long step = System.currentTimeMillis() / MFA_STEP_MILLIS;
            mfaSecrets.forEach((user, secret) -> System.out.println(
                    "Core stand-in: MFA code for " + user.name + " is " + mfaCode(secret, step)));
        }
    }

    /** The six-digit code of a time step: HMAC-SHA1 of the step, dynamically truncated. */
    private static String mfaCode(byte[] secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = java.nio.ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Answers like a session completion that needs MFA; the code goes to the authority route. */
    Map<String, Object> mfaChallenge(CoreServer.User user, String reason, String origin) {
        String token = signed(base64(bytes(24)));
        Instant expiresAt = Instant.now().plus(MFA_LIFETIME);
        mfaChallenges.put(token, new Mfa(user, expiresAt));
        return CoreServer.obj(
                "status", "mfa_required",
                "reason", reason,
                "authorityUrl", origin + "api/client/auth/mfa/authority",
                "challengeToken", token,
                "expiresAt", CoreServer.iso(expiresAt),
                "user", CoreServer.obj("minecraftUuid", user.uuid.toString(), "minecraftName", user.name));
    }

    /** The current MFA code of this player's account, or null while its protection is off. */
    public String pendingMfaCode(UUID minecraftUuid) {
        synchronized (core) {
            byte[] secret = mfaSecrets.get(core.userByUuid(minecraftUuid));
            return secret == null ? null : mfaCode(secret, System.currentTimeMillis() / MFA_STEP_MILLIS);
        }
    }

    Map<String, Object> authority(JsonObject body) {
        String token = CoreServer.string(body, "challenge", 4096);
        String code = CoreServer.string(body, "code", 6);
        Mfa mfa = mfaChallenges.get(token);
        if (mfa == null || !verified(token) || !mfa.expiresAt.isAfter(Instant.now())) {
            throw new CoreServer.Fail(401, "mfa_challenge_invalid", "The MFA challenge was not issued or expired");
        }
        byte[] secret = mfaSecrets.get(mfa.user);
        if (secret == null) {
            throw new CoreServer.Fail(403, "mfa_enrollment_required", "Turn on protection to set up MFA",
                    CoreServer.obj("attemptsRemaining", mfa.attemptsRemaining, "locked", false));
        }
        long step = System.currentTimeMillis() / MFA_STEP_MILLIS;
        // The step before and after are accepted too, for clocks and typing that lag.
        if (!code.equals(mfaCode(secret, step)) && !code.equals(mfaCode(secret, step - 1))
                && !code.equals(mfaCode(secret, step + 1))) {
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

    /** Accepting the current agreement creates the account and signs it in. */
    Map<String, Object> agreement(String registrationToken, JsonObject body) {
        Challenge registration = registrationToken == null ? null : registrations.get(registrationToken);
        if (registration == null || !registration.expiresAt().isAfter(Instant.now())) {
            throw new CoreServer.Fail(401, "registration_invalid", "No registration is pending for this token");
        }
        if (!CoreServer.bool(body, "accepted") || !CoreServer.bool(body, "adultAttested")
                || !TERMS_VERSION.equals(CoreServer.string(body, "termsVersion", 64))
                || !GUIDELINES_VERSION.equals(CoreServer.string(body, "communityGuidelinesVersion", 64))) {
            throw new CoreServer.Fail(400, "agreement_not_accepted", "The current agreement must be accepted");
        }
        registrations.remove(registrationToken);
        System.out.println("Core stand-in: " + registration.name() + " accepted the agreement " + TERMS_VERSION);
        return newSession(core.signedIn(registration.uuid(), registration.name()));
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
