/*
 * Sends one bug report per call as an authenticated JSON POST to the Core bug-reports endpoint and
 * exposes the outcome as a CompletableFuture. create wires together a fixed HttpClient, settings
 * loaded once, and the client access token. submit reads the token again on each call and fails at
 * once, without contacting the server, when settings or token are missing.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/** Posts Dev Mode bug reports to the Core service using the client access token. */
final class SybevexDevBugReportClient {
    private final HttpClient httpClient;
    private final SybevexCoreSettings settings;
    private final Supplier<String> sessionProvider;

    SybevexDevBugReportClient(HttpClient httpClient, SybevexCoreSettings settings,
            Supplier<String> sessionProvider) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        // May be null: create passes null when the settings fail to load, and submit then fails
        // every report.
        this.settings = settings;
        this.sessionProvider = Objects.requireNonNull(sessionProvider, "sessionProvider");
    }

    static SybevexDevBugReportClient create() {
        // Redirects are not followed, so a 3xx response reaches the status check and fails the
        // report like any other non-2xx code.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
        try {
            return new SybevexDevBugReportClient(client, SybevexCoreSettings.load(),
                    SybevexClientAuthentication::accessToken);
        } catch (RuntimeException invalidConfiguration) {
            // An invalid configuration still yields a client, but one whose submissions all fail
            // with IllegalStateException.
            return new SybevexDevBugReportClient(client, null, SybevexClientAuthentication::accessToken);
        }
    }

    CompletableFuture<Void> submit(SybevexDevBugReportPolicy.Report report, UUID idempotencyKey) {
        Objects.requireNonNull(report, "report");
        Objects.requireNonNull(idempotencyKey, "idempotencyKey");
        String session = sessionProvider.get();
        // Neither failure throws; both come back as an already failed future.
        if (settings == null || session == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Sybevex authentication is required"));
        }
        // The caller's UUID is sent unchanged as the Idempotency-Key header, so retrying with the
        // same UUID repeats the same key.
        HttpRequest request = HttpRequest.newBuilder(settings.endpoint("api/client/bug-reports"))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + session)
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Idempotency-Key", idempotencyKey.toString())
                .POST(HttpRequest.BodyPublishers.ofString(
                        SybevexDevBugReportPolicy.encode(report), StandardCharsets.UTF_8))
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> {
                    // The body is closed without being read because only the status matters; a
                    // failure to close it fails the future.
                    try { response.body().close(); } catch (IOException failure) {
                        throw new CompletionException(failure);
                    }
                    int status = response.statusCode();
                    // Any 2xx status completes normally with null.
                    if (status >= 200 && status < 300) return null;
                    // HTTP 429 becomes an IOException with the message "rate limited"; any other
                    // status gives one naming the code, such as "Bug report service returned HTTP
                    // 503". Callers see it wrapped in CompletionException.
                    throw new CompletionException(new IOException(status == 429
                            ? "rate limited" : "Bug report service returned HTTP " + status));
                });
    }
}
