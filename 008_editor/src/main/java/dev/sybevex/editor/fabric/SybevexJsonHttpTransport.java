/*
 * Sends a request whose body is read as a UTF-8 string limited to maximumBytes, and returns a copy
 * of the transfer future that fails after the request's own timeout. Any failure of the returned
 * future, whether a timeout or a body-limit error, cancels the underlying transfer future.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.fabric.compat.BoundedBodyHandler;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/// Applies the request timeout to the whole transfer, body included, and
/// cancels the underlying transfer when the returned future fails.
final class SybevexJsonHttpTransport {
    private SybevexJsonHttpTransport() {}

    static CompletableFuture<HttpResponse<String>> send(
        HttpClient client,
        HttpRequest request,
        int maximumBytes
    ) {
        // The request must carry a timeout; without one, orElseThrow throws NoSuchElementException
        // before anything is sent.
        long timeoutNanos = request.timeout().orElseThrow().toNanos();
        CompletableFuture<HttpResponse<String>> transfer = client.sendAsync(
            request,
            BoundedBodyHandler.limiting(
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8),
                maximumBytes
            )
        );
        // The timeout is put on a copy, so the timer completes only the returned future. The
        // failure handler below then cancels the original.
        CompletableFuture<HttpResponse<String>> result =
            transfer.copy().orTimeout(timeoutNanos, TimeUnit.NANOSECONDS);
        result.whenComplete((response, failure) -> {
            if (failure != null) transfer.cancel(true);
        });
        return result;
    }
}
