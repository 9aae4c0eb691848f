/*
 * Drives the mod's sign-in and web-access exchanges with the core service over HTTP, and turns
 * each JSON reply into a checked value or an exception. Requests are built from settings endpoints
 * and sent asynchronously through the given HttpClient. Every reply is read under a size cap and
 * parsed by a strict streaming parser that rejects unknown fields, duplicate fields, trailing
 * content and expiry times outside a fixed window. The login path runs requestChallenge, then
 * completeSession, which yields a session, an MFA challenge for verifyMfa, or a registration
 * challenge for acceptAgreement. The web-access path runs startWebAccess and then repeated
 * pollWebAccess calls. HTTP failures become SybevexCoreApiException, with a kind chosen from the
 * status and the reply's error code.
 */
package dev.sybevex.editor.fabric;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadConstraints;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

final class SybevexClientAuthApi {
  /**
   * Caps a reply in characters at 16384. The same number bounds both readBounded and the parser's
   * maxDocumentLength below.
   */
  private static final int MAXIMUM_RESPONSE_CHARS = 16 * 1024;
  /**
   * Exactly 40 lowercase hex characters. completeSession checks a challenge against it before
   * sending, and parseChallenge checks it on the reply.
   */
  private static final Pattern CHALLENGE = Pattern.compile("[0-9a-f]{40}");
  /**
   * Poll tokens are 32 to 512 characters from letters, digits and the four marks shown.
   * pollWebAccess sends one as a bearer credential.
   */
  private static final Pattern CAPABILITY = Pattern.compile("[0-9A-Za-z._~-]{32,512}");
  /**
   * A fixed literal prefix followed by exactly 43 base64url characters.
   */
  private static final Pattern REGISTRATION_TOKEN = Pattern.compile("cmq_register_v1_[A-Za-z0-9_-]{43}");
  private static final Pattern AGREEMENT_VERSION = Pattern.compile("[0-9A-Za-z._-]{1,64}");
  /**
   * A 32-to-2048-character base64url segment, a dot, then exactly 43 base64url characters. It
   * checks both MFA challenge tokens and MFA assertions.
   */
  private static final Pattern SIGNED_TOKEN = Pattern.compile("[A-Za-z0-9_-]{32,2048}\\.[A-Za-z0-9_-]{43}");
  private static final Pattern MFA_CODE = Pattern.compile("[0-9]{6}");
  /**
   * Upper bounds for validFuture. An expiry further ahead than its bound is rejected, just like
   * one already past.
   */
  private static final Duration MAXIMUM_CHALLENGE_LIFETIME = Duration.ofMinutes(2);
  private static final Duration MAXIMUM_SESSION_LIFETIME = Duration.ofHours(13);
  private static final Duration MAXIMUM_LINK_LIFETIME = Duration.ofMinutes(6);
  private static final Duration MAXIMUM_REGISTRATION_LIFETIME = Duration.ofMinutes(11);
  /**
   * The closed set of poll statuses. Any other value makes parseWebAccessPoll reject the reply.
   */
  private static final Set<String> WEB_STATUSES = Set.of("pending", "linked", "conflict", "cancelled", "expired", "failed");
  /**
   * Shared by every parser and generator here. Strings are capped at 4096 chars, nesting at 4
   * levels and numbers at 32 digits. The deepest shape read, a user inside a session inside a poll
   * reply, is three objects deep.
   */
  private static final JsonFactory JSON = JsonFactory.builder()
      .streamReadConstraints(StreamReadConstraints.builder()
          .maxDocumentLength(MAXIMUM_RESPONSE_CHARS)
          .maxStringLength(4096)
          .maxNestingDepth(4)
          .maxNumberLength(32)
          .build())
      .build();

  private final HttpClient client;
  private final SybevexCoreSettings settings;
  private final String userAgent;
  private final String modVersion;
  private final String minecraftVersion;
  /**
   * May be null. When null, challengeBody leaves the field out of the request.
   */
  private final String developmentJarToken;

  /**
   * Rejects null or malformed versions at construction, so every later request can put them in
   * JSON and in the User-Agent header unchecked. The development token is loaded once here.
   */
  SybevexClientAuthApi(
      HttpClient client,
      SybevexCoreSettings settings,
      String modVersion,
      String minecraftVersion) {
    this.client = Objects.requireNonNull(client, "client");
    this.settings = Objects.requireNonNull(settings, "settings");
    // requireClientValue allows 1 to 64 characters of letters, digits and . + _ -, and throws
    // IllegalArgumentException otherwise.
    this.modVersion = requireClientValue(modVersion, "modVersion");
    this.minecraftVersion = requireClientValue(minecraftVersion, "minecraftVersion");
    this.developmentJarToken = SybevexDevelopmentJarMarker.load(getClass().getClassLoader());
    this.userAgent = "Sybevex-Mod/" + this.modVersion;
  }

  /**
   * No bearer header is sent. The returned Challenge keeps the header-derived observation of this
   * reply. challengeBody runs before the request is sent, so a bad profile name throws from this
   * method itself rather than failing the future.
   */
  CompletableFuture<Challenge> requestChallenge(UUID profileId, String profileName) {
    return sendObserved("api/client/auth/challenge", challengeBody(profileId, profileName), null)
        .thenApply(response -> parseChallenge(response.body(), response.observation()));
  }

  /**
   * A malformed challenge gives a failed future and no request. The reply can take any of the
   * three SessionCompletion shapes.
   */
  CompletableFuture<SessionCompletion> completeSession(String challenge) {
    if (!CHALLENGE.matcher(challenge).matches()) {
      return CompletableFuture.failedFuture(new IllegalArgumentException("Minecraft challenge is invalid"));
    }
    return sendObserved("api/client/auth/session", singleStringBody("challenge", challenge), null)
        .thenApply(response -> parseSessionCompletion(response.body(), settings, response.observation()));
  }

  /**
   * Takes two hops. The code goes to the challenge's own authority URI rather than a settings
   * endpoint, and that reply must carry a signed assertion. The assertion is then posted to the
   * core, whose reply must be a full session. A rejected code surfaces as MfaVerificationException
   * from the first hop.
   */
  CompletableFuture<SybevexClientSession> verifyMfa(MfaChallenge challenge, String code) {
    Objects.requireNonNull(challenge, "challenge");
    if (!MFA_CODE.matcher(code).matches()) {
      return CompletableFuture.failedFuture(new IllegalArgumentException("MFA code must contain six digits"));
    }
    // Built by hand because the target is the authority URI, and sendObserved only builds requests
    // for settings endpoints.
    HttpRequest authorityRequest = baseRequest(challenge.authorityUri())
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(
            twoStringBody("challenge", challenge.challengeToken(), "code", code),
            StandardCharsets.UTF_8))
        .build();
    return sendMfaAuthority(authorityRequest)
        .thenApply(SybevexClientAuthApi::parseAssertion)
        .thenCompose(assertion -> send("api/client/auth/mfa", singleStringBody("assertion", assertion), null))
        .thenApply(SybevexClientAuthApi::parseSession);
  }

  /**
   * The expiry is checked locally first, so an expired registration token is never sent. The
   * registration token, not a session token, is the bearer credential.
   */
  CompletableFuture<SybevexClientSession> acceptAgreement(SybevexRegistrationChallenge registration) {
    Objects.requireNonNull(registration, "registration");
    if (!registration.isValidAt(Instant.now())) {
      return CompletableFuture.failedFuture(new IllegalArgumentException("The registration challenge expired"));
    }
    return send("api/client/auth/agreement", agreementBody(registration), registration.registrationToken())
        .thenApply(SybevexClientAuthApi::parseSession);
  }

  /**
   * The reply body is closed without being read. Status 401 counts as success just like 204, so a
   * token the core no longer accepts still ends the call normally. Any other status fails with a
   * code of http_<status>. Transport errors reach the caller as thrown by the HttpClient, not as
   * SybevexCoreApiException.
   */
  CompletableFuture<Void> revokeSession(String accessToken) {
    HttpRequest request = baseRequest(settings.endpoint("api/client/auth/session"))
        .header("Authorization", "Bearer " + accessToken)
        .DELETE()
        .build();
    return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
        .thenApply(response -> {
          closeWithoutReading(response.body());
          if (response.statusCode() == 204 || response.statusCode() == 401) {
            return null;
          }
          throw failureFor(response.statusCode(), null);
        });
  }

  /**
   * Posts an empty JSON object with the session access token as the bearer. parseWebAccessStart
   * checks the browser URL against settings.
   */
  CompletableFuture<WebAccessStart> startWebAccess(String accessToken) {
    return send("api/client/web-access", "{}", accessToken)
        .thenApply(body -> parseWebAccessStart(body, settings));
  }

  /**
   * Uses the poll token from startWebAccess as the bearer, not the session token. currentSession
   * is passed on so a flattened reply without a user can be turned into a replacement session.
   */
  CompletableFuture<WebAccessPoll> pollWebAccess(
      UUID transactionId,
      String pollToken,
      SybevexClientSession currentSession) {
    if (!CAPABILITY.matcher(pollToken).matches()) {
      return CompletableFuture.failedFuture(
          new IllegalArgumentException("Web Access poll token is invalid"));
    }
    String path = "api/client/web-access/" + transactionId;
    HttpRequest request = baseRequest(settings.endpoint(path))
        .header("Authorization", "Bearer " + pollToken)
        .GET()
        .build();
    return send(request).thenApply(body -> parseWebAccessPoll(body, currentSession));
  }

  /**
   * Overload for callers without response headers. The challenge carries an unavailable
   * observation.
   */
  static Challenge parseChallenge(String text) {
    return parseChallenge(text, SybevexAuthenticationObservation.unavailable());
  }

  /**
   * Accepts only a top-level object with at most the fields challenge and expiresAt, each once,
   * and nothing after it. An expiresAt three minutes ahead is rejected because the bound is two
   * minutes.
   */
  private static Challenge parseChallenge(String text, SybevexAuthenticationObservation observation) {
    String challenge = null;
    Instant expiresAt = null;
    Set<String> fields = new HashSet<>();
    try (JsonParser parser = JSON.createParser(text)) {
      require(parser.nextToken() == JsonToken.START_OBJECT);
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = uniqueField(parser, fields);
        JsonToken value = parser.nextToken();
        if ("challenge".equals(field)) {
          challenge = string(parser, value);
        } else if ("expiresAt".equals(field)) {
          expiresAt = instant(parser, value);
        } else {
          throw invalidResponse();
        }
      }
      // A null next token proves nothing follows the closing brace. For example, a second object
      // appended to the text is rejected.
      require(parser.nextToken() == null);
    } catch (IOException failure) {
      throw invalidResponse(failure);
    }
    if (challenge == null || !CHALLENGE.matcher(challenge).matches()
        || !validFuture(expiresAt, MAXIMUM_CHALLENGE_LIFETIME)) {
      throw invalidResponse();
    }
    return new Challenge(challenge, expiresAt, observation);
  }

  /**
   * The whole reply must be one session object. toSession applies the token type, expiry and user
   * checks.
   */
  static SybevexClientSession parseSession(String text) {
    SessionFields session = parseSessionObject(text);
    return session.toSession();
  }

  static SessionCompletion parseSessionCompletion(String text, SybevexCoreSettings settings) {
    return parseSessionCompletion(text, settings, SybevexAuthenticationObservation.unavailable());
  }

  /**
   * One reply, three outcomes, keyed by status. No status means an authenticated session,
   * agreement_required means a registration challenge, and mfa_required means an MFA challenge.
   * Any other status is rejected. Fields may arrive in any order, so cross-field rules are checked
   * only after the whole object is read.
   */
  private static SessionCompletion parseSessionCompletion(
      String text,
      SybevexCoreSettings settings,
      SybevexAuthenticationObservation observation) {
    String status = null;
    // Defaults to initial_login when the field is absent, which is one of the reasons the MFA
    // branch accepts.
    String reason = "initial_login";
    URI authorityUri = null;
    String challengeToken = null;
    String registrationToken = null;
    String termsVersion = null;
    String communityGuidelinesVersion = null;
    String signupPromptsVersion = null;
    Boolean existingAccount = null;
    Instant expiresAt = null;
    UUID minecraftUuid = null;
    String minecraftName = null;
    SessionFields session = new SessionFields();
    Set<String> fields = new HashSet<>();
    try (JsonParser parser = JSON.createParser(text)) {
      require(parser.nextToken() == JsonToken.START_OBJECT);
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = uniqueField(parser, fields);
        JsonToken value = parser.nextToken();
        if ("status".equals(field)) {
          status = string(parser, value);
        } else if ("reason".equals(field)) {
          reason = string(parser, value);
        } else if ("authorityUrl".equals(field)) {
          // Settings checks the authority URL while parsing. The exception it throws for a
          // rejected URL is rethrown or wrapped by the catch below.
          authorityUri = settings.requireMfaAuthorityUri(string(parser, value));
        } else if ("challengeToken".equals(field)) {
          challengeToken = string(parser, value);
        } else if ("registrationToken".equals(field)) {
          registrationToken = string(parser, value);
        } else if ("termsVersion".equals(field)) {
          termsVersion = string(parser, value);
        } else if ("communityGuidelinesVersion".equals(field)) {
          communityGuidelinesVersion = string(parser, value);
        } else if ("signupPromptsVersion".equals(field)) {
          signupPromptsVersion = string(parser, value);
        } else if ("existingAccount".equals(field)) {
          existingAccount = bool(parser, value);
        } else if ("expiresAt".equals(field)) {
          // The top-level expiresAt is taken here, so session.read never sees it in this method.
          // That is why the authenticated branch copies it into the session.
          expiresAt = instant(parser, value);
        } else if ("user".equals(field)
            && ("mfa_required".equals(status) || "agreement_required".equals(status))) {
          require(value == JsonToken.START_OBJECT);
          Set<String> userFields = new HashSet<>();
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            String userField = uniqueField(parser, userFields);
            JsonToken userValue = parser.nextToken();
            if ("minecraftUuid".equals(userField)) {
              minecraftUuid = uuid(parser, userValue);
            } else if ("minecraftName".equals(userField)) {
              minecraftName = string(parser, userValue);
            } else {
              throw invalidResponse();
            }
          }
        } else if (!session.read(field, value, parser)) {
          throw invalidResponse();
        }
      }
      require(parser.nextToken() == null);
    } catch (IOException | RuntimeException failure) {
      if (failure instanceof IllegalArgumentException invalid) {
        throw invalid;
      }
      throw invalidResponse(failure);
    }
    // With no status the reply must be a plain session, and registration-only fields make it
    // invalid.
    if (status == null) {
      if (registrationToken != null || termsVersion != null || communityGuidelinesVersion != null) {
        throw invalidResponse();
      }
      session.expiresAt = expiresAt;
      return SessionCompletion.authenticated(session.toSession());
    }
    // A registration needs no session or MFA fields, a well-formed token, an expiry within 11
    // minutes, and a user whose name is 3 to 16 word characters. The terms and guidelines versions
    // must match AGREEMENT_VERSION. signupPromptsVersion may be absent, and an absent
    // existingAccount becomes false.
    if ("agreement_required".equals(status)) {
      if (!session.empty() || authorityUri != null || challengeToken != null
          || registrationToken == null || !REGISTRATION_TOKEN.matcher(registrationToken).matches()
          || !validFuture(expiresAt, MAXIMUM_REGISTRATION_LIFETIME) || minecraftUuid == null
          || minecraftName == null || termsVersion == null
          || !AGREEMENT_VERSION.matcher(termsVersion).matches()
          || communityGuidelinesVersion == null
          || !AGREEMENT_VERSION.matcher(communityGuidelinesVersion).matches()
          || !minecraftName.matches("[A-Za-z0-9_]{3,16}")) {
        throw invalidResponse();
      }
      return SessionCompletion.registration(new SybevexRegistrationChallenge(
          registrationToken,
          expiresAt,
          minecraftUuid,
          minecraftName,
          termsVersion,
          communityGuidelinesVersion,
          signupPromptsVersion,
          Boolean.TRUE.equals(existingAccount)));
    }
    // The status test comes first, so any status that is neither agreement_required nor
    // mfa_required fails here. For MFA, the token must be signed-token shaped, the expiry within 6
    // minutes, and the reason one of four known values.
    if (!"mfa_required".equals(status) || !session.empty() || authorityUri == null
        || challengeToken == null || registrationToken != null || termsVersion != null
        || communityGuidelinesVersion != null
        || !SIGNED_TOKEN.matcher(challengeToken).matches()
        || !validFuture(expiresAt, MAXIMUM_LINK_LIFETIME) || minecraftUuid == null
        || minecraftName == null
        || !Set.of("initial_login", "ip_changed", "protected_action", "username_changed").contains(reason)
        || !minecraftName.matches("[A-Za-z0-9_]{3,16}")) {
      throw invalidResponse();
    }
    return SessionCompletion.mfa(new MfaChallenge(
        authorityUri,
        challengeToken,
        expiresAt,
        minecraftUuid,
        minecraftName,
        reason,
        observation));
  }

  /**
   * The authority reply must be an object whose only field is assertion, matching SIGNED_TOKEN. An
   * empty object leaves the assertion null and is rejected.
   */
  static String parseAssertion(String text) {
    String assertion = null;
    Set<String> fields = new HashSet<>();
    try (JsonParser parser = JSON.createParser(text)) {
      require(parser.nextToken() == JsonToken.START_OBJECT);
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = uniqueField(parser, fields);
        JsonToken value = parser.nextToken();
        if (!"assertion".equals(field)) {
          throw invalidResponse();
        }
        assertion = string(parser, value);
      }
      require(parser.nextToken() == null);
    } catch (IOException failure) {
      throw invalidResponse(failure);
    }
    if (assertion == null || !SIGNED_TOKEN.matcher(assertion).matches()) {
      throw invalidResponse();
    }
    return assertion;
  }

  /**
   * Only IOException is caught. Whatever settings.requireBrowserUri throws propagates unchanged.
   * The poll token must match CAPABILITY, and the expiry must fall within 6 minutes.
   */
  static WebAccessStart parseWebAccessStart(String text, SybevexCoreSettings settings) {
    UUID transactionId = null;
    URI browserUri = null;
    String pollToken = null;
    Instant expiresAt = null;
    Set<String> fields = new HashSet<>();
    try (JsonParser parser = JSON.createParser(text)) {
      require(parser.nextToken() == JsonToken.START_OBJECT);
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = uniqueField(parser, fields);
        JsonToken value = parser.nextToken();
        if ("transactionId".equals(field)) {
          transactionId = uuid(parser, value);
        } else if ("browserUrl".equals(field)) {
          browserUri = settings.requireBrowserUri(string(parser, value));
        } else if ("pollToken".equals(field)) {
          pollToken = string(parser, value);
        } else if ("expiresAt".equals(field)) {
          expiresAt = instant(parser, value);
        } else {
          throw invalidResponse();
        }
      }
      require(parser.nextToken() == null);
    } catch (IOException failure) {
      throw invalidResponse(failure);
    }
    if (transactionId == null || browserUri == null || pollToken == null
        || !CAPABILITY.matcher(pollToken).matches()
        || !validFuture(expiresAt, MAXIMUM_LINK_LIFETIME)) {
      throw invalidResponse();
    }
    return new WebAccessStart(transactionId, browserUri, pollToken, expiresAt);
  }

  /**
   * Session data may come nested under "session" or flattened at the top level, never both. A
   * nested object or a flattened one with a user gives a full session. A flattened one without a
   * user borrows identity from currentSession, and no session fields means no replacement.
   */
  static WebAccessPoll parseWebAccessPoll(String text, SybevexClientSession currentSession) {
    String status = null;
    String resultCode = null;
    String resultUserId = null;
    SessionFields session = new SessionFields();
    SessionFields nestedSession = null;
    Set<String> fields = new HashSet<>();
    try (JsonParser parser = JSON.createParser(text)) {
      require(parser.nextToken() == JsonToken.START_OBJECT);
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = uniqueField(parser, fields);
        JsonToken value = parser.nextToken();
        if ("status".equals(field)) {
          status = string(parser, value);
        } else if ("resultCode".equals(field)) {
          resultCode = string(parser, value);
        } else if ("userId".equals(field)) {
          resultUserId = string(parser, value);
        } else if ("session".equals(field)) {
          nestedSession = readSession(parser, value);
        } else if (!session.read(field, value, parser)) {
          throw invalidResponse();
        }
      }
      require(parser.nextToken() == null);
    } catch (IOException failure) {
      throw invalidResponse(failure);
    }
    // && binds tighter than ||. So resultCode is checked only when present, and nestedSession only
    // when present, and each clause alone can reject.
    if (status == null || !WEB_STATUSES.contains(status)
        || resultCode != null && !resultCode.matches("[a-z0-9_]{1,64}")
        || nestedSession != null && !session.empty()) {
      throw invalidResponse();
    }
    SybevexClientSession replacement;
    if (nestedSession != null) {
      replacement = nestedSession.toSession();
    } else if (session.empty()) {
      replacement = null;
    } else if (session.hasUser()) {
      replacement = session.toSession();
    } else {
      replacement = session.toReplacement(currentSession, resultUserId);
    }
    // A replacement is allowed only with status linked, must carry web access, and must match any
    // userId given. For example, linked with a session for user a but userId b is rejected.
    if (replacement != null && !"linked".equals(status)) {
      throw invalidResponse();
    }
    if (replacement != null && !replacement.hasWebAccess()) {
      throw invalidResponse();
    }
    if (replacement != null && resultUserId != null
        && !replacement.userId().equals(resultUserId)) {
      throw invalidResponse();
    }
    // Linked with no session fields but a userId must name the current user. Linked with neither
    // session fields nor a userId is accepted with no replacement.
    if (replacement == null && "linked".equals(status) && resultUserId != null
        && (currentSession == null
            || !currentSession.userId().equals(resultUserId))) {
      throw invalidResponse();
    }
    return new WebAccessPoll(status, replacement);
  }

  /**
   * Same request as sendObserved but drops the header-derived observation, for steps that do not
   * keep it.
   */
  private CompletableFuture<String> send(String path, String body, String accessToken) {
    return sendObserved(path, body, accessToken).thenApply(CoreResponse::body);
  }

  /**
   * Every core POST goes through here with a JSON body. The bearer header is added only when a
   * token is given, so the challenge and session steps go out unauthenticated.
   */
  private CompletableFuture<CoreResponse> sendObserved(
      String path, String body, String accessToken) {
    HttpRequest.Builder builder = baseRequest(settings.endpoint(path))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
    if (accessToken != null) {
      builder.header("Authorization", "Bearer " + accessToken);
    }
    return sendObserved(builder.build());
  }

  private CompletableFuture<String> send(HttpRequest request) {
    return sendObserved(request).thenApply(CoreResponse::body);
  }

  private CompletableFuture<CoreResponse> sendObserved(HttpRequest request) {
    return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
        .handle((response, thrown) -> {
          // Transport failures are wrapped in CompletionException so the future fails with
          // SybevexCoreApiException as the direct cause, not doubly wrapped.
          if (thrown != null) {
            throw new CompletionException(new SybevexCoreApiException(
                SybevexCoreApiException.Kind.TRANSIENT,
                "core_unavailable",
                unwrap(thrown)));
          }
          // The body is read in full before the status check so an error code can be pulled from a
          // failure reply. An oversized body throws IllegalArgumentException from readBounded,
          // which fails the future rather than mapping to TRANSIENT.
          try (InputStream body = response.body()) {
            String text = readBounded(body);
            SybevexAuthenticationObservation observation =
                SybevexAuthenticationObservation.from(response.headers());
            // Any status outside 200 to 299 becomes a typed failure that carries the first valid
            // code or error field and the observation.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
              throw failureFor(
                  response.statusCode(), errorCode(text), observation);
            }
            return new CoreResponse(text, observation);
          } catch (IOException failure) {
            throw new SybevexCoreApiException(
                SybevexCoreApiException.Kind.TRANSIENT,
                "core_response_unavailable",
                failure);
          }
        });
  }

  /**
   * Mirrors sendObserved but for the authority host. On failure it parses the error leniently. The
   * two MFA codes become MfaVerificationException whatever the status, and other failures go
   * through failureFor without an observation.
   */
  private CompletableFuture<String> sendMfaAuthority(HttpRequest request) {
    return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
        .handle((response, thrown) -> {
          if (thrown != null) {
            throw new CompletionException(new SybevexCoreApiException(
                SybevexCoreApiException.Kind.TRANSIENT,
                "mfa_authority_unavailable",
                unwrap(thrown)));
          }
          try (InputStream body = response.body()) {
            String text = readBounded(body);
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
              return text;
            }
            MfaError error = parseMfaError(text);
            if (error != null && ("mfa_verification_failed".equals(error.code())
                || "mfa_enrollment_required".equals(error.code()))) {
              throw new MfaVerificationException(error.code(), error.attemptsRemaining(), error.locked());
            }
            throw failureFor(response.statusCode(), error == null ? null : error.code());
          } catch (IOException failure) {
            throw new SybevexCoreApiException(
                SybevexCoreApiException.Kind.TRANSIENT,
                "mfa_authority_response_unavailable",
                failure);
          }
        });
  }

  /**
   * Every request gets a 5-second timeout, asks for JSON, and identifies itself as
   * Sybevex-Mod/<modVersion>.
   */
  private HttpRequest.Builder baseRequest(URI endpoint) {
    return HttpRequest.newBuilder(endpoint)
        .timeout(Duration.ofSeconds(5))
        .header("Accept", "application/json")
        .header("User-Agent", userAgent);
  }

  /**
   * Validates inputs before writing. Produces a profile object with uuid and name, and a client
   * object with both versions, loader fabric and, when loaded, the development token.
   */
  private String challengeBody(UUID profileId, String profileName) {
    Objects.requireNonNull(profileId, "profileId");
    requireProfileName(profileName);
    try {
      StringWriter output = new StringWriter();
      try (JsonGenerator generator = JSON.createGenerator(output)) {
        generator.writeStartObject();
        generator.writeObjectFieldStart("profile");
        generator.writeStringField("uuid", profileId.toString());
        generator.writeStringField("name", profileName);
        generator.writeEndObject();
        generator.writeObjectFieldStart("client");
        generator.writeStringField("modVersion", modVersion);
        generator.writeStringField("minecraftVersion", minecraftVersion);
        generator.writeStringField("loader", "fabric");
        if (developmentJarToken != null) {
          generator.writeStringField("developmentJarToken", developmentJarToken);
        }
        generator.writeEndObject();
        generator.writeEndObject();
      }
      return output.toString();
    } catch (IOException impossible) {
      throw new IllegalStateException("Could not create authentication request", impossible);
    }
  }

  private static String singleStringBody(String name, String value) {
    try {
      StringWriter output = new StringWriter();
      try (JsonGenerator generator = JSON.createGenerator(output)) {
        generator.writeStartObject();
        // The generator escapes the value, so a quote or backslash in it cannot break the JSON.
        generator.writeStringField(name, value);
        generator.writeEndObject();
      }
      return output.toString();
    } catch (IOException impossible) {
      throw new IllegalStateException("Could not create authentication request", impossible);
    }
  }

  private static String twoStringBody(String firstName, String firstValue, String secondName, String secondValue) {
    try {
      StringWriter output = new StringWriter();
      try (JsonGenerator generator = JSON.createGenerator(output)) {
        generator.writeStartObject();
        generator.writeStringField(firstName, firstValue);
        generator.writeStringField(secondName, secondValue);
        generator.writeEndObject();
      }
      return output.toString();
    } catch (IOException impossible) {
      throw new IllegalStateException("Could not create MFA request", impossible);
    }
  }

  /**
   * Always declares acceptance and adult attestation as true. The two versions are echoed from the
   * registration challenge.
   */
  private static String agreementBody(SybevexRegistrationChallenge registration) {
    try {
      StringWriter output = new StringWriter();
      try (JsonGenerator generator = JSON.createGenerator(output)) {
        generator.writeStartObject();
        generator.writeBooleanField("accepted", true);
        generator.writeBooleanField("adultAttested", true);
        generator.writeStringField("termsVersion", registration.termsVersion());
        generator.writeStringField("communityGuidelinesVersion",
            registration.communityGuidelinesVersion());
        generator.writeEndObject();
      }
      return output.toString();
    } catch (IOException impossible) {
      throw new IllegalStateException("Could not create agreement request", impossible);
    }
  }

  /**
   * Pairs the reply text with the header-derived observation so the challenge and MFA results can
   * keep it.
   */
  private record CoreResponse(String body, SybevexAuthenticationObservation observation) {}

  /**
   * Lenient scan over every token at any depth, where a later matching field overwrites an earlier
   * one. A missing attemptsRemaining becomes -1. For example, an error of mfa_verification_failed
   * with attemptsRemaining 2 gives code, 2 and unlocked. A count of 5, an invalid code or
   * unparseable text gives null, and the caller then falls back to failureFor.
   */
  private static MfaError parseMfaError(String text) {
    String code = null;
    Integer attemptsRemaining = null;
    Boolean locked = null;
    try (JsonParser parser = JSON.createParser(text)) {
      while (parser.nextToken() != null) {
        if (parser.currentToken() != JsonToken.FIELD_NAME) {
          continue;
        }
        String field = parser.currentName();
        JsonToken value = parser.nextToken();
        if (("error".equals(field) || "code".equals(field)) && value == JsonToken.VALUE_STRING) {
          code = parser.getValueAsString();
        } else if ("attemptsRemaining".equals(field) && value == JsonToken.VALUE_NUMBER_INT) {
          attemptsRemaining = parser.getIntValue();
        } else if ("locked".equals(field) && (value == JsonToken.VALUE_TRUE || value == JsonToken.VALUE_FALSE)) {
          locked = parser.getBooleanValue();
        }
      }
    } catch (IOException | RuntimeException ignored) {
      return null;
    }
    if (code == null || !code.matches("[a-z0-9_]{1,64}")) {
      return null;
    }
    int remaining = attemptsRemaining == null ? -1 : attemptsRemaining;
    if (remaining < -1 || remaining > 3) {
      return null;
    }
    return new MfaError(code, remaining, Boolean.TRUE.equals(locked));
  }

  /**
   * Top-level form of readSession, which also requires that nothing follows the object.
   */
  private static SessionFields parseSessionObject(String text) {
    SessionFields session = new SessionFields();
    Set<String> fields = new HashSet<>();
    try (JsonParser parser = JSON.createParser(text)) {
      require(parser.nextToken() == JsonToken.START_OBJECT);
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = uniqueField(parser, fields);
        JsonToken value = parser.nextToken();
        if (!session.read(field, value, parser)) {
          throw invalidResponse();
        }
      }
      require(parser.nextToken() == null);
    } catch (IOException failure) {
      throw invalidResponse(failure);
    }
    return session;
  }

  /**
   * Reads the four user fields, each at most once. complete() later requires all four, and
   * webAccess stays a Boolean so an absent flag can be told apart from false.
   */
  private static UserFields readUser(JsonParser parser, JsonToken token) throws IOException {
    require(token == JsonToken.START_OBJECT);
    UserFields user = new UserFields();
    Set<String> fields = new HashSet<>();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = uniqueField(parser, fields);
      JsonToken valueToken = parser.nextToken();
      if ("id".equals(field)) {
        user.id = string(parser, valueToken);
      } else if ("minecraftUuid".equals(field)) {
        user.minecraftUuid = uuid(parser, valueToken);
      } else if ("minecraftName".equals(field)) {
        user.minecraftName = string(parser, valueToken);
      } else if ("hasWebAccess".equals(field)) {
        user.webAccess = bool(parser, valueToken);
      } else {
        throw invalidResponse();
      }
    }
    return user;
  }

  /**
   * Reads a nested session object with the same field rules as a top-level one. Its own expiresAt
   * is read here by session.read.
   */
  private static SessionFields readSession(JsonParser parser, JsonToken token) throws IOException {
    require(token == JsonToken.START_OBJECT);
    SessionFields session = new SessionFields();
    Set<String> fields = new HashSet<>();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = uniqueField(parser, fields);
      JsonToken value = parser.nextToken();
      if (!session.read(field, value, parser)) {
        throw invalidResponse();
      }
    }
    return session;
  }

  /**
   * Mutable accumulator where each field stays null until its name is seen. It lets parsers
   * collect session fields in any order and check them together afterwards.
   */
  private static final class SessionFields {
    private String accessToken;
    private String tokenType;
    private Instant expiresAt;
    private UserFields user;

    /**
     * Consumes the value, including a whole nested user object. It returns false for an unknown
     * name so the caller can reject it.
     */
    boolean read(String field, JsonToken value, JsonParser parser) throws IOException {
      if ("accessToken".equals(field)) {
        accessToken = string(parser, value);
        return true;
      }
      if ("tokenType".equals(field)) {
        tokenType = string(parser, value);
        return true;
      }
      if ("expiresAt".equals(field)) {
        expiresAt = instant(parser, value);
        return true;
      }
      if ("user".equals(field)) {
        user = readUser(parser, value);
        return true;
      }
      return false;
    }

    /**
     * True when none of the four fields appeared. Parsers use it to forbid session data next to a
     * challenge or a nested session.
     */
    boolean empty() {
      return accessToken == null && tokenType == null && expiresAt == null && user == null;
    }

    boolean hasUser() {
      return user != null;
    }

    /**
     * Requires the exact, case-sensitive token type Bearer, an expiry within 13 hours, and a user
     * with all four fields.
     */
    SybevexClientSession toSession() {
      if (accessToken == null || !"Bearer".equals(tokenType)
          || !validFuture(expiresAt, MAXIMUM_SESSION_LIFETIME) || user == null
          || !user.complete()) {
        throw invalidResponse();
      }
      return new SybevexClientSession(
          accessToken,
          expiresAt,
          user.id,
          user.minecraftUuid,
          user.minecraftName,
          user.webAccess);
    }

    /**
     * Builds a session for a flattened poll reply that has no user. It takes userId from the reply
     * and Minecraft identity from the current session, and sets web access to true. A constructor
     * failure becomes an invalid response.
     */
    SybevexClientSession toReplacement(SybevexClientSession currentSession, String userId) {
      if (accessToken == null || !"Bearer".equals(tokenType)
          || !validFuture(expiresAt, MAXIMUM_SESSION_LIFETIME) || user != null
          || currentSession == null || userId == null) {
        throw invalidResponse();
      }
      try {
        return new SybevexClientSession(
            accessToken,
            expiresAt,
            userId,
            currentSession.minecraftUuid(),
            currentSession.minecraftName(),
            true);
      } catch (RuntimeException failure) {
        throw invalidResponse(failure);
      }
    }
  }

  private static final class UserFields {
    private String id;
    private UUID minecraftUuid;
    private String minecraftName;
    private Boolean webAccess;

    boolean complete() {
      return id != null && minecraftUuid != null && minecraftName != null && webAccess != null;
    }
  }

  /**
   * Returns the first code or error field holding a string, at any depth, as long as it matches
   * [a-z0-9_]{1,64}. A non-string value is skipped and the scan continues. Unparseable text gives
   * null.
   */
  private static String errorCode(String text) {
    try (JsonParser parser = JSON.createParser(text)) {
      while (parser.nextToken() != null) {
        if (parser.currentToken() == JsonToken.FIELD_NAME
            && ("code".equals(parser.currentName()) || "error".equals(parser.currentName()))
            && parser.nextToken() == JsonToken.VALUE_STRING) {
          String code = parser.getValueAsString();
          return code.matches("[a-z0-9_]{1,64}") ? code : null;
        }
      }
    } catch (IOException | RuntimeException ignored) {
      return null;
    }
    return null;
  }

  /**
   * Overload without an observation, used for failures where no header-derived observation is
   * kept.
   */
  static SybevexCoreApiException failureFor(int status, String responseCode) {
    return failureFor(status, responseCode, null);
  }

  /**
   * Order decides the kind: status 429 or 5xx wins first, so a 503 with client_upgrade_required is
   * TRANSIENT. A 401 with identity_conflict is INVALID_CREDENTIALS because that test comes
   * earlier. A 400 with no code becomes http_400 and OTHER.
   */
  private static SybevexCoreApiException failureFor(
      int status,
      String responseCode,
      SybevexAuthenticationObservation observation) {
    String code = responseCode == null ? "http_" + status : responseCode;
    SybevexCoreApiException.Kind kind;
    if (status == 429 || status >= 500) {
      kind = SybevexCoreApiException.Kind.TRANSIENT;
    } else if ("client_channel_access_denied".equals(code)) {
      kind = SybevexCoreApiException.Kind.DEVELOPMENT_ACCESS_DENIED;
    } else if (code.startsWith("development_jar_")) {
      kind = SybevexCoreApiException.Kind.DEVELOPMENT_JAR_REQUIRED;
    } else if (status == 426 || "client_upgrade_required".equals(code)) {
      kind = SybevexCoreApiException.Kind.CLIENT_UPGRADE_REQUIRED;
    } else if ("minecraft_proof_invalid".equals(code) || status == 401) {
      kind = SybevexCoreApiException.Kind.INVALID_CREDENTIALS;
    } else if (status == 409 || "identity_conflict".equals(code)) {
      kind = SybevexCoreApiException.Kind.IDENTITY_CONFLICT;
    } else {
      kind = SybevexCoreApiException.Kind.OTHER;
    }
    return new SybevexCoreApiException(kind, code, observation);
  }

  /**
   * Decodes UTF-8 in 1024-char chunks and rejects before appending once the total would pass
   * 16384. Memory therefore stays bounded. Closing the reader also closes the stream.
   */
  private static String readBounded(InputStream input) throws IOException {
    try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
      StringBuilder output = new StringBuilder();
      char[] buffer = new char[1024];
      int read;
      while ((read = reader.read(buffer)) != -1) {
        if (output.length() + read > MAXIMUM_RESPONSE_CHARS) {
          throw invalidResponse();
        }
        output.append(buffer, 0, read);
      }
      return output.toString();
    }
  }

  /**
   * Closes the reply body without draining it. A failure to close is ignored because the result no
   * longer depends on the body.
   */
  private static void closeWithoutReading(InputStream input) {
    try {
      if (input != null) {
        input.close();
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * Each object level has its own set, so a repeated name such as a second accessToken is rejected
   * instead of overriding the first.
   */
  private static String uniqueField(JsonParser parser, Set<String> fields) throws IOException {
    require(parser.currentToken() == JsonToken.FIELD_NAME);
    String field = parser.currentName();
    if (!fields.add(field)) {
      throw invalidResponse();
    }
    return field;
  }

  /**
   * Accepts only JSON strings, so a number, boolean or null in a string field is rejected.
   */
  private static String string(JsonParser parser, JsonToken token) throws IOException {
    require(token == JsonToken.VALUE_STRING);
    return parser.getValueAsString();
  }

  /**
   * Accepts only text in the form Instant.parse understands. A parse failure becomes an invalid
   * response.
   */
  private static Instant instant(JsonParser parser, JsonToken token) throws IOException {
    try {
      return Instant.parse(string(parser, token));
    } catch (RuntimeException failure) {
      throw invalidResponse(failure);
    }
  }

  private static UUID uuid(JsonParser parser, JsonToken token) throws IOException {
    try {
      return UUID.fromString(string(parser, token));
    } catch (RuntimeException failure) {
      throw invalidResponse(failure);
    }
  }

  private static boolean bool(JsonParser parser, JsonToken token) throws IOException {
    require(token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE);
    return parser.getBooleanValue();
  }

  /**
   * Strictly after now and no later than now plus the bound. With a 2-minute bound, 90 seconds
   * ahead passes, while exactly now or 121 seconds ahead fails. A null expiry fails, which covers
   * an absent field.
   */
  private static boolean validFuture(Instant expiresAt, Duration maximumLifetime) {
    if (expiresAt == null) {
      return false;
    }
    Instant now = Instant.now();
    return expiresAt.isAfter(now) && !expiresAt.isAfter(now.plus(maximumLifetime));
  }

  private static void require(boolean condition) {
    if (!condition) {
      throw invalidResponse();
    }
  }

  private static String requireClientValue(String value, String label) {
    Objects.requireNonNull(value, label);
    if (!value.matches("[0-9A-Za-z.+_-]{1,64}")) {
      throw new IllegalArgumentException(label + " is invalid");
    }
    return value;
  }

  /**
   * 1 to 16 letters, digits or underscores, checked before the value is sent.
   */
  private static void requireProfileName(String name) {
    if (name == null || !name.matches("[0-9A-Za-z_]{1,16}")) {
      throw new IllegalArgumentException("Minecraft profile name is invalid");
    }
  }

  /**
   * Strips CompletionException and ExecutionException layers until a non-wrapper appears or a
   * wrapper has no cause.
   */
  static Throwable unwrap(Throwable thrown) {
    Throwable current = thrown;
    while ((current instanceof CompletionException || current instanceof ExecutionException)
        && current.getCause() != null) {
      current = current.getCause();
    }
    return current;
  }

  /**
   * Every parse rejection uses this one message and type, so callers tell a malformed reply apart
   * from transport failures by the exception type alone.
   */
  private static IllegalArgumentException invalidResponse() {
    return new IllegalArgumentException("Sybevex Core response is invalid");
  }

  private static IllegalArgumentException invalidResponse(Throwable cause) {
    return new IllegalArgumentException("Sybevex Core response is invalid", cause);
  }

  /**
   * Holds a checked challenge and its expiry. toString leaves out the challenge value.
   */
  static final class Challenge {
    private final String value;
    private final Instant expiresAt;
    private final SybevexAuthenticationObservation observation;

    private Challenge(
        String value,
        Instant expiresAt,
        SybevexAuthenticationObservation observation) {
      this.value = value;
      this.expiresAt = expiresAt;
      this.observation = Objects.requireNonNull(observation, "observation");
    }

    String value() {
      return value;
    }

    Instant expiresAt() {
      return expiresAt;
    }

    SybevexAuthenticationObservation observation() {
      return observation;
    }

    @Override
    public String toString() {
      return "Challenge[expiresAt=" + expiresAt + "]";
    }
  }

  /**
   * The factories make exactly one of the three fields non-null. Callers branch on which accessor
   * returns a value.
   */
  static final class SessionCompletion {
    private final SybevexClientSession session;
    private final MfaChallenge mfaChallenge;
    private final SybevexRegistrationChallenge registrationChallenge;

    private SessionCompletion(
        SybevexClientSession session,
        MfaChallenge mfaChallenge,
        SybevexRegistrationChallenge registrationChallenge) {
      this.session = session;
      this.mfaChallenge = mfaChallenge;
      this.registrationChallenge = registrationChallenge;
    }

    static SessionCompletion authenticated(SybevexClientSession session) {
      return new SessionCompletion(Objects.requireNonNull(session), null, null);
    }

    static SessionCompletion mfa(MfaChallenge challenge) {
      return new SessionCompletion(null, Objects.requireNonNull(challenge), null);
    }

    static SessionCompletion registration(SybevexRegistrationChallenge challenge) {
      return new SessionCompletion(null, null, Objects.requireNonNull(challenge));
    }

    SybevexClientSession session() {
      return session;
    }

    MfaChallenge mfaChallenge() {
      return mfaChallenge;
    }

    SybevexRegistrationChallenge registrationChallenge() {
      return registrationChallenge;
    }
  }

  /**
   * Built only after parseSessionCompletion has checked every field. toString leaves out the token
   * and the authority URI.
   */
  static final class MfaChallenge {
    private final URI authorityUri;
    private final String challengeToken;
    private final Instant expiresAt;
    private final UUID minecraftUuid;
    private final String minecraftName;
    private final String reason;
    private final SybevexAuthenticationObservation observation;

    private MfaChallenge(
        URI authorityUri,
        String challengeToken,
        Instant expiresAt,
        UUID minecraftUuid,
        String minecraftName,
        String reason,
        SybevexAuthenticationObservation observation) {
      this.authorityUri = authorityUri;
      this.challengeToken = challengeToken;
      this.expiresAt = expiresAt;
      this.minecraftUuid = minecraftUuid;
      this.minecraftName = minecraftName;
      this.reason = reason;
      this.observation = observation;
    }

    URI authorityUri() {
      return authorityUri;
    }

    String challengeToken() {
      return challengeToken;
    }

    Instant expiresAt() {
      return expiresAt;
    }

    UUID minecraftUuid() {
      return minecraftUuid;
    }

    String minecraftName() {
      return minecraftName;
    }

    String reason() {
      return reason;
    }

    SybevexAuthenticationObservation observation() {
      return observation;
    }

    @Override
    public String toString() {
      return "MfaChallenge[minecraftUuid=" + minecraftUuid + ", expiresAt=" + expiresAt + "]";
    }
  }

  /**
   * Raised by sendMfaAuthority for the two MFA codes. attemptsRemaining is -1 when the reply gave
   * no count, and locked is false when absent.
   */
  static final class MfaVerificationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final int attemptsRemaining;
    private final boolean locked;

    private MfaVerificationException(String code, int attemptsRemaining, boolean locked) {
      super("MFA verification failed: " + code);
      this.code = code;
      this.attemptsRemaining = attemptsRemaining;
      this.locked = locked;
    }

    String code() {
      return code;
    }

    int attemptsRemaining() {
      return attemptsRemaining;
    }

    boolean locked() {
      return locked;
    }
  }

  /**
   * Interim result of parseMfaError, with a count already limited to the range -1 to 3.
   */
  private record MfaError(String code, int attemptsRemaining, boolean locked) {}

  /**
   * Holds a checked transaction, browser URL, poll token and expiry. toString leaves out the poll
   * token and the URL.
   */
  static final class WebAccessStart {
    private final UUID transactionId;
    private final URI browserUri;
    private final String pollToken;
    private final Instant expiresAt;

    private WebAccessStart(
        UUID transactionId,
        URI browserUri,
        String pollToken,
        Instant expiresAt) {
      this.transactionId = transactionId;
      this.browserUri = browserUri;
      this.pollToken = pollToken;
      this.expiresAt = expiresAt;
    }

    UUID transactionId() {
      return transactionId;
    }

    URI browserUri() {
      return browserUri;
    }

    String pollToken() {
      return pollToken;
    }

    Instant expiresAt() {
      return expiresAt;
    }

    @Override
    public String toString() {
      return "WebAccessStart[transactionId=" + transactionId + ", expiresAt=" + expiresAt + "]";
    }
  }

  /**
   * status is one of WEB_STATUSES. replacementSession is non-null only when status is linked.
   */
  static final class WebAccessPoll {
    private final String status;
    private final SybevexClientSession replacementSession;

    private WebAccessPoll(String status, SybevexClientSession replacementSession) {
      this.status = status;
      this.replacementSession = replacementSession;
    }

    String status() {
      return status;
    }

    SybevexClientSession replacementSession() {
      return replacementSession;
    }
  }
}
