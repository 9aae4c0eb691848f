/*
 * Drives the static SybevexClientAuthentication sign-in against an HttpServer on loopback whose
 * replies come from a table keyed by method and path, so each test scripts only the Core answers
 * it needs. start builds the server, resets and re-initializes the driver against the server's
 * origin, and seeds the challenge and session-delete answers. Each test then overrides table
 * entries and calls tick through signIn. answer records every request body and Authorization
 * header so tests can check what the client sent, and prove records each challenge passed to the
 * proof callback. Because the driver works asynchronously, tests poll its state with await before
 * asserting.
 */
package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sign-in against a small Core made here on loopback: challenge, proof, then each session answer. */
class SybevexClientAuthenticationTest {
    /**
     * Returned by the seeded challenge answer and expected back twice: once in proofs and once in
     * the session request body.
     */
    private static final String CHALLENGE = "0123456789abcdef0123456789abcdef01234567";
    /**
     * Two dot-separated segments of 40 and 43 characters. It serves both as the MFA challengeToken
     * and as the authority's assertion, and the mfa request body must carry it verbatim.
     */
    private static final String SIGNED = "a".repeat(40) + "." + "b".repeat(43);
    /**
     * Every session answer carries this token, so accessToken() is compared against it to prove a
     * sign-in finished.
     */
    private static final String TOKEN = "session-token-" + "x".repeat(32);

    private HttpServer server;
    private String origin;
    /**
     * Maps "METHOD /path" to a reply body, optionally prefixed by a three-digit status and a
     * space. It is concurrent because the server thread reads it while tests rewrite entries in
     * the middle of a test.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Holds "METHOD /path body" entries, plus "METHOD /path authorization" when that header is
     * sent. The server thread appends while the test thread reads, hence the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> proofs = new CopyOnWriteArrayList<>();
    /**
     * Random per test instance and echoed as minecraftUuid in the session, MFA and agreement
     * answers, matching the profile passed to tick.
     */
    private final UUID profile = UUID.randomUUID();

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        // The driver is static, so a session left by an earlier test is cleared before it is
        // initialized against this test's server.
        SybevexClientAuthentication.stop();
        SybevexCoreSettings settings = SybevexCoreSettings.resolve(origin, null);
        SybevexClientAuthentication.initialize(new SybevexClientAuthApi(
                HttpClient.newHttpClient(), settings, "1.0.0", "1.21.5"), settings);
        // The challenge expires 60 seconds ahead, well past the 5-second waits, so it stays valid
        // for the whole test.
        answers.put("POST /api/client/auth/challenge",
                "{\"challenge\":\"" + CHALLENGE + "\",\"expiresAt\":\"" + in(60) + "\"}");
        // An empty answer makes answer() reply 204 with no body for the session DELETE.
        answers.put("DELETE /api/client/auth/session", "");
    }

    @AfterEach
    void stop() {
        SybevexClientAuthentication.stop();
        server.stop(0);
    }

    @Test
    void challengeProofAndSessionSignIn() throws Exception {
        answers.put("POST /api/client/auth/session", session());
        // The generation is read first so the wait checks for an increase rather than for a fixed
        // value.
        long before = SybevexClientAuthentication.credentialGeneration();
        signIn();
        // The new token is published to the other clients just after the session is stored.
        await(() -> SybevexClientAuthentication.credentialGeneration() > before);
        // The proof callback received exactly one challenge, the one Core issued.
        assertEquals(List.of(CHALLENGE), proofs);
        assertEquals(TOKEN, SybevexClientAuthentication.accessToken());
        SybevexClientAuthentication.Snapshot snapshot = SybevexClientAuthentication.snapshot();
        assertEquals(SybevexAuthenticationStateMachine.State.AUTHENTICATED, snapshot.state());
        assertEquals("Steve", snapshot.minecraftName());
        assertTrue(requests.contains("POST /api/client/auth/session {\"challenge\":\"" + CHALLENGE + "\"}"));
    }

    @Test
    void mfaAnswerWaitsForTheCode() throws Exception {
        // authorityUrl points back at this server, so the code submission is answered from the
        // same table.
        answers.put("POST /api/client/auth/session", "{\"status\":\"mfa_required\",\"reason\":\"ip_changed\","
                + "\"authorityUrl\":\"" + origin + "/api/client/auth/mfa/authority\",\"challengeToken\":\"" + SIGNED
                + "\",\"expiresAt\":\"" + in(300) + "\",\"user\":{\"minecraftUuid\":\"" + profile
                + "\",\"minecraftName\":\"Steve\"}}");
        // The first code attempt gets a 409 with attemptsRemaining 2, which submitMfa must turn
        // into INCORRECT with 2 attempts left and no token.
        answers.put("POST /api/client/auth/mfa/authority",
                "409 {\"code\":\"mfa_verification_failed\",\"attemptsRemaining\":2,\"locked\":false}");
        signIn();
        await(() -> SybevexClientAuthentication.snapshot().state() == SybevexAuthenticationStateMachine.State.MFA_REQUIRED);
        assertNull(SybevexClientAuthentication.accessToken());

        SybevexClientAuthentication.MfaResult wrong = SybevexClientAuthentication.submitMfa("111111").get(5, TimeUnit.SECONDS);
        assertEquals(SybevexClientAuthentication.MfaStatus.INCORRECT, wrong.status());
        assertEquals(2, wrong.attemptsRemaining());

        // Entries are replaced between submissions: the authority now returns an assertion, the
        // client forwards it to /api/client/auth/mfa, and that answer is a full session.
        answers.put("POST /api/client/auth/mfa/authority", "{\"assertion\":\"" + SIGNED + "\"}");
        answers.put("POST /api/client/auth/mfa", session());
        SybevexClientAuthentication.MfaResult right = SybevexClientAuthentication.submitMfa("123456").get(5, TimeUnit.SECONDS);
        assertEquals(SybevexClientAuthentication.MfaStatus.VERIFIED, right.status());
        assertEquals(TOKEN, SybevexClientAuthentication.accessToken());
        assertTrue(requests.contains("POST /api/client/auth/mfa {\"assertion\":\"" + SIGNED + "\"}"));
    }

    @Test
    void agreementAnswerSignsInOnAcceptance() throws Exception {
        // The registration token must come back as the Authorization header of the agreement
        // request, as checked below.
        String registration = "cmq_register_v1_" + "r".repeat(43);
        answers.put("POST /api/client/auth/session", "{\"status\":\"agreement_required\",\"registrationToken\":\""
                + registration + "\",\"termsVersion\":\"2026-01\",\"communityGuidelinesVersion\":\"3\","
                + "\"signupPromptsVersion\":\"1\",\"existingAccount\":true,\"expiresAt\":\"" + in(300)
                + "\",\"user\":{\"minecraftUuid\":\"" + profile + "\",\"minecraftName\":\"Steve\"}}");
        answers.put("POST /api/client/auth/agreement", session());
        signIn();
        await(() -> SybevexClientAuthentication.snapshot().state()
                == SybevexAuthenticationStateMachine.State.AGREEMENT_REQUIRED);

        assertTrue(SybevexClientAuthentication.acceptAgreement(false).get(5, TimeUnit.SECONDS));
        assertEquals(TOKEN, SybevexClientAuthentication.accessToken());
        // The Authorization entry, not the body entry, proves the token went as a Bearer header.
        assertTrue(requests.contains("POST /api/client/auth/agreement Bearer " + registration));
    }

    @Test
    void refusedChallengeWaitsForTheNextAttempt() throws Exception {
        // The "503 " prefix makes answer() reply with status 503 and the rest as body.
        answers.put("POST /api/client/auth/challenge", "503 {\"code\":\"unavailable\"}");
        signIn();
        await(() -> SybevexClientAuthentication.snapshot().state()
                == SybevexAuthenticationStateMachine.State.TRANSIENT_FAILURE);
        assertTrue(SybevexClientAuthentication.snapshot().retryAvailable());
        // A tick straight after the failure neither leaves TRANSIENT_FAILURE nor calls prove
        // again, so the retry is not taken at once.
        SybevexClientAuthentication.tick(profile, "Steve", System.currentTimeMillis(), true, this::prove);
        assertEquals(SybevexAuthenticationStateMachine.State.TRANSIENT_FAILURE, SybevexClientAuthentication.snapshot().state());
        assertTrue(proofs.isEmpty());
    }

    private void signIn() {
        SybevexClientAuthentication.tick(profile, "Steve", System.currentTimeMillis(), true, this::prove);
    }

    /**
     * Completing at once lets the driver go on to the session request without delay.
     */
    private CompletableFuture<Void> prove(String challenge) {
        proofs.add(challenge);
        return CompletableFuture.completedFuture(null);
    }

    private String session() {
        return "{\"accessToken\":\"" + TOKEN + "\",\"tokenType\":\"Bearer\",\"expiresAt\":\"" + in(3600)
                + "\",\"user\":{\"id\":\"user_1\",\"minecraftUuid\":\"" + profile
                + "\",\"minecraftName\":\"Steve\",\"hasWebAccess\":false}}";
    }

    private static String in(long seconds) {
        return Instant.now().plusSeconds(seconds).toString();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Only the path enters the key, so a query string would not change which answer is picked.
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(key + " " + body);
        if (authorization != null) {
            requests.add(key + " " + authorization);
        }
        // Keys with no entry get a 404 with a not_found code.
        String answer = answers.getOrDefault(key, "404 {\"code\":\"not_found\"}");
        int status = 200;
        // For "409 {...}" the status becomes 409 and the body starts at index 4, after the space.
        if (answer.matches("[0-9]{3} .*")) {
            status = Integer.parseInt(answer.substring(0, 3));
            answer = answer.substring(4);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // A zero-length body always gets 204 with length -1, which HttpServer takes as no body;
        // any status prefix is ignored then.
        exchange.sendResponseHeaders(bytes.length == 0 ? 204 : status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Polls every 10 ms for up to 5 seconds and fails the test with an AssertionError once the
     * deadline passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for sign-in");
            }
            Thread.sleep(10);
        }
    }
}
